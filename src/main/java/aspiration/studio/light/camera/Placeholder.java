/*
 * An empty final class with no fields, methods or behavior.
 */
package aspiration.studio.light.camera;

public final class Placeholder {
}
