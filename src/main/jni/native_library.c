/*
 * Native light accumulation for aspiration.studio.ui.ArtPreview: NV21 preview frames are
 * converted to RGB and kept as a running exposure of frame_count frames per channel.
 */
#include <jni.h>
#include <string.h>

static int clamp(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT void JNICALL Java_aspiration_studio_ui_ArtPreview_ImageClear(JNIEnv *env, jobject self,
		jint w, jint h, jintArray acc_red, jintArray acc_green, jintArray acc_blue) {
	jintArray accs[3] = { acc_red, acc_green, acc_blue };
	int c, n;
	for(c = 0; c < 3; c++) {
		if(accs[c] == NULL)
			continue;
		n = (*env)->GetArrayLength(env, accs[c]);
		if(n > w * h)
			n = w * h;
		jint *acc = (*env)->GetPrimitiveArrayCritical(env, accs[c], NULL);
		memset(acc, 0, n * sizeof(jint));
		(*env)->ReleasePrimitiveArrayCritical(env, accs[c], acc, 0);
	}
}

JNIEXPORT void JNICALL Java_aspiration_studio_ui_ArtPreview_ImageAdd(JNIEnv *env, jobject self,
		jint w, jint h, jbyteArray image_data, jintArray acc_red, jintArray acc_green,
		jintArray acc_blue, jintArray output, jint frame_count) {
	jbyte *yuv;
	jint *red, *green, *blue, *out;
	int x, y, i, lum, u, v, r, g, b;

	if(image_data == NULL || acc_red == NULL || acc_green == NULL || acc_blue == NULL || output == NULL)
		return;
	if(frame_count <= 0)
		frame_count = 1;

	yuv = (*env)->GetPrimitiveArrayCritical(env, image_data, NULL);
	red = (*env)->GetPrimitiveArrayCritical(env, acc_red, NULL);
	green = (*env)->GetPrimitiveArrayCritical(env, acc_green, NULL);
	blue = (*env)->GetPrimitiveArrayCritical(env, acc_blue, NULL);
	out = (*env)->GetPrimitiveArrayCritical(env, output, NULL);

	for(y = 0; y < h; y++) {
		/* NV21: w*h luma bytes, then one V,U pair for each 2x2 block */
		const unsigned char *vu = (const unsigned char *) yuv + w * h + (y / 2) * w;
		for(x = 0; x < w; x++) {
			i = y * w + x;
			lum = ((const unsigned char *) yuv)[i];
			v = vu[x & ~1] - 128;
			u = vu[(x & ~1) + 1] - 128;
			/* full-range YUV to RGB, as camera frames are */
			r = clamp(lum + ((91881 * v) >> 16));
			g = clamp(lum - ((22554 * u + 46802 * v) >> 16));
			b = clamp(lum + ((116130 * u) >> 16));

			red[i] = red[i] - red[i] / frame_count + r;
			green[i] = green[i] - green[i] / frame_count + g;
			blue[i] = blue[i] - blue[i] / frame_count + b;

			out[i] = (jint) (0xFF000000u | (clamp(red[i] / frame_count) << 16)
					| (clamp(green[i] / frame_count) << 8) | clamp(blue[i] / frame_count));
		}
	}

	(*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, acc_blue, blue, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, acc_green, green, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, acc_red, red, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, image_data, yuv, JNI_ABORT);
}
