/*
 * Wraps the JDK's AES/CBC/PKCS5Padding cipher, with static helpers that turn a UTF-8 string into
 * lowercase hex ciphertext and back. Each instance holds one key and IV, set by init, and builds
 * its encrypting and decrypting Cipher lazily on the first encrypt or decrypt call, then reuses
 * it. The static encode and decode methods create a fresh instance per call, so their key and IV
 * come only from their arguments. The one-argument forms pass a fixed 16-byte key and IV. Failures
 * inside the three-argument forms surface as IllegalArgumentException.
 */
package org.torvorix.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.torvorix.encoding.Base16;

public class AES {

	/**
	 * Both specs must be set by init before the first encrypt or decrypt, because the lazily built
	 * ciphers read them only once.
	 */
	private IvParameterSpec ivSpec;
	private SecretKeySpec keySpec;

	/**
	 * Each cipher is created on first use and kept, so a later init does not reach an existing
	 * cipher, which keeps the key and IV it was built with.
	 */
	private Cipher enc;
	private Cipher dec;

	public static void main(String[] args) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException {

		String party = "jsample";

		String res = AES.encode(party);

		System.out.println("加密后：" + res);

	}

	public static String encode(String party, byte[] key, byte[] xIV) {

		String processIdEnc = "";
		try {
			AES aes = new AES();
			aes.init(key, xIV);
			byte[] enc = aes.encrypt(party.getBytes("UTF-8"));
			// Hex doubles the length: a 5-byte input pads to 16 bytes and yields 32 hex
			// characters.
			processIdEnc = Base16.encode(enc).toLowerCase();
		} catch (Exception ex) {
			// a failure is no ciphertext
			throw new IllegalArgumentException(ex);
		}
		return processIdEnc;
	}

	public static String encode(String party) {
		String processIdEnc = "";
		try {
			// Each 16-character ASCII string gives 16 UTF-8 bytes, which makes an AES-128 key and
			// a full CBC IV.
			processIdEnc = AES.encode(party, "8888888888888888".getBytes("UTF-8"),
					"6666666666666666".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {

		}
		return processIdEnc;
	}

	public static String decode(String enCodedCipherText, byte[] key, byte[] xIV) {

		String processIdDec = "";
		try {
			byte[] procesId = Base16.decode(enCodedCipherText);

			AES aes = new AES();
			aes.init(key, xIV);
			byte[] dec = aes.decrypt(procesId);
			// Decryption strips the PKCS5 padding, so these bytes are exactly the original UTF-8
			// text.
			processIdDec = new String(dec, "UTF-8");
		} catch (Exception ex) {
			// a malformed or tampered text is not taken for an empty one
			throw new IllegalArgumentException(ex);
		}
		return processIdDec;
	}

	public static String decode(String enCodedCipherText) {

		String processIdDec = "";
		try {
			processIdDec = AES.decode(enCodedCipherText, "8888888888888888".getBytes("UTF-8"),
					"6666666666666666".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {

		}
		return processIdDec;
	}

	public static void dump(String name, byte data[]) {
		String enc = Base16.encode(data);
		System.out.println(name + "=" + enc);
	}

	/**
	 * The IV is always the 16 bytes starting at ivOff. kLen selects AES-128, 192 or 256, and any
	 * other length fails only when the cipher is built.
	 */
	public void init(byte k[], int kOff, int kLen, byte iv[], int ivOff) {

		keySpec = new SecretKeySpec(k, kOff, kLen, "AES");
		ivSpec = new IvParameterSpec(iv, ivOff, 16);
	}

	public void init(byte[] k, byte[] iv) {

		keySpec = new SecretKeySpec(k, "AES");
		ivSpec = new IvParameterSpec(iv);
	}

	// PKCS5 padding always adds between 1 and 16 bytes
	public int getCipherLen(int len) {
		// Rounds up to the next multiple of 16: len 20 gives tag 4 and returns 32, while len 32
		// returns 48 because a full padding block is added.
		int tag = len % 16;
		if (tag == 0) {
			return len + 16;
		} else {
			return (len - tag) + 16;
		}
	}

	public int getPlainLen(int len) {
		// The ciphertext length serves as an upper bound, since removing the padding leaves a
		// plaintext 1 to 16 bytes shorter.
		return len;
	}

	public void encrypt(byte plain[], int plainOff, int plainLen, byte cipher[], int cipherOff)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

		initEncryptor();
		// cipher needs getCipherLen(plainLen) free bytes from cipherOff, or doFinal throws
		// ShortBufferException.
		enc.doFinal(plain, plainOff, plainLen, cipher, cipherOff);
	}

	public byte[] encrypt(byte plain[], int offset, int len)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

		initEncryptor();
		// doFinal returns the cipher to its initialized state, so every call starts again from the
		// same IV and equal inputs give equal ciphertext.
		return enc.doFinal(plain, offset, len);
	}

	public byte[] encrypt(byte data[]) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		initEncryptor();
		return enc.doFinal(data);
	}

	public void decrypt(byte cipher[], int cipherOff, int cipherLen, byte plain[], int plainOff)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

		initDecryptor();
		// cipherLen must be a multiple of 16 and end in valid padding, or doFinal throws.
		dec.doFinal(cipher, cipherOff, cipherLen, plain, plainOff);
	}

	public byte[] decrypt(byte cipher[], int cipherOff, int cipherLen)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, ShortBufferException, InvalidAlgorithmParameterException {

		initDecryptor();
		return dec.doFinal(cipher, cipherOff, cipherLen);

	}

	public byte[] decrypt(byte data[]) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		initDecryptor();
		return dec.doFinal(data);

	}

	private void initEncryptor() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		// The null check makes setup happen once per instance, on whichever encrypt overload runs
		// first.
		if (enc == null) {
			enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
			enc.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
	}

	private void initDecryptor() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (dec == null) {
			dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dec.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		}

	}
}
