package javax.microedition.khronos.egl;

/**
 * Robolectric leaves javax classes to the test's own class loader, so the device's EGL classes load
 * there: this loads the test EGL library into that loader, before an EGL10 test double is used.
 */
public final class EglTestLibrary {
	public static void load() {
		System.loadLibrary("egltest");
	}
}
