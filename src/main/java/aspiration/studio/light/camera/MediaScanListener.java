/*
 * Registers one file with the media scanner: the constructor opens the connection, the connected
 * callback starts the scan with a null MIME type, and the completion callback disconnects, so
 * callers only need to construct it.
 */
package aspiration.studio.light.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
	private File file;
	private MediaScannerConnection connection;
	
	//Scan the given file so it shows up in the gallery
	public MediaScanListener(Context context, File f) {
		file = f;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}
	
	@Override
	public final void onMediaScannerConnected() {
		connection.scanFile(file.getAbsolutePath(), null);
	}
	
	@Override
	public final void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
