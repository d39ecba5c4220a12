package mylib.utils;

import java.io.IOException;

/**
 * An HTTP reply other than 200.
 */
public class BadHttpStatusException extends IOException {
	public final int mRetCode;

	public BadHttpStatusException(int retCode) {
		super("HTTP " + retCode);
		mRetCode = retCode;
	}
}
