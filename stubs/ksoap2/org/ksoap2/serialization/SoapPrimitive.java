/*
 * Stand-in for the ksoap2 library, which is not served here (see README, stubs/).
 */
package org.ksoap2.serialization;

/**
 * A simple value of a reply; toString gives its text.
 */
public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
