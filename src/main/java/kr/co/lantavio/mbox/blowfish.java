package kr.co.lantavio.mbox;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, no padding) over the 80-byte discovery frame of network. The device's key is not
 * part of this code base: KEY is a placeholder and must be replaced by the device's key before
 * encrypted discovery can talk to a real device.
 */
public class blowfish {
	private static final byte[] KEY = "PLACEHOLDER-KEY".getBytes();

	public byte[] encodeBuffer(byte[] buf) {
		return run(Cipher.ENCRYPT_MODE, buf);
	}

	public byte[] decodeBuffer(byte[] buf) {
		return run(Cipher.DECRYPT_MODE, buf);
	}

	private byte[] run(int mode, byte[] buf) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "Blowfish"));
			return cipher.doFinal(buf);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
