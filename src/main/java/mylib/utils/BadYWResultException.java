package mylib.utils;

import java.io.IOException;

/**
 * The server answered with result 0; data is its message.
 */
public class BadYWResultException extends IOException {
	public final String data;

	public BadYWResultException(String data) {
		super(data);
		this.data = data;
	}
}
