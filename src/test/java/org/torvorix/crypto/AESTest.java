/*
 * Checks AES from the same package. main must print the label and the known hex encoding of
 * jsample. decode must undo encode, including for non-ASCII text. A key of the wrong length and a
 * shortened input must each throw IllegalArgumentException.
 */
package org.torvorix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AESTest {
	/** openssl enc -aes-128-cbc of "jsample", key "8888888888888888", iv "6666666666666666" */
	static final String JSAMPLE = "8d7dbd666217e1dc41529cc4e08d1b3c";

	@Test
	public void mainPrintsTheEncodingOfJsample() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			AES.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("加密后：" + JSAMPLE, out.toString("UTF-8").trim());
	}

	@Test
	public void decodeInvertsEncode() {
		assertEquals("jsample", AES.decode(JSAMPLE));
		assertEquals("云盘 data 123", AES.decode(AES.encode("云盘 data 123")));
		// failures are not returned as an empty text
		assertThrows(IllegalArgumentException.class, () -> AES.encode("jsample", new byte[5], new byte[16]));
		assertThrows(IllegalArgumentException.class, () -> AES.decode(JSAMPLE.substring(2)));
	}
}
