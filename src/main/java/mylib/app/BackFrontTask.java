package mylib.app;

/**
 * A job in two parts for AndroidApp.post: runBack off the main thread, then runFront on it.
 */
public interface BackFrontTask {
	void runBack();

	void runFront();
}
