// Stand-in for the CPK SDK: AES-CBC with javax.crypto, and in place of the public key matrix
// a random 32-byte key for each ID, made on first use and kept in this process.
package cpk.com.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CPKApi {

	static final SecureRandom random = new SecureRandom();
	private static final Map<String, byte[]> idKeys = new ConcurrentHashMap<>();

	static byte[] idKey(String id) {
		return idKeys.computeIfAbsent(id, k -> {
			byte[] key = new byte[32];
			random.nextBytes(key);
			return key;
		});
	}

	static byte[] mac(byte[] key, byte[] data, int len) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(data, 0, len);
			return mac.doFinal();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// IV, cipher text, then an HMAC over both, so that a wrong key is told from the right one
	static byte[] encrypt(byte[] key, byte[] data, int len) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] body = aes.doFinal(data, 0, len);
			byte[] out = Arrays.copyOf(iv, 16 + body.length + 32);
			System.arraycopy(body, 0, out, 16, body.length);
			System.arraycopy(mac(key, out, 16 + body.length), 0, out, 16 + body.length, 32);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] decrypt(byte[] key, byte[] data, int len) {
		if (data == null || len < 64 || len > data.length) {
			return null;
		}
		byte[] tag = Arrays.copyOfRange(data, len - 32, len);
		if (!MessageDigest.isEqual(tag, mac(key, data, len - 32))) {
			return null;
		}
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			return aes.doFinal(data, 16, len - 48);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] SymEncrypt(String alg, byte[] data, int len, String key) {
		return encrypt(key.getBytes(StandardCharsets.UTF_8), data, len);
	}

	public static byte[] SymDecrypt(String alg, byte[] data, int len, String key) {
		return decrypt(key.getBytes(StandardCharsets.UTF_8), data, len);
	}

	public static byte[] EncryptData(String pubmatrix, String toid, String text) {
		byte[] clear = text.getBytes(StandardCharsets.UTF_8);
		return encrypt(idKey(toid), clear, clear.length);
	}

	// a signature is the signer's ID (one length byte, then the ID), then an HMAC under that ID's key
	public static int VerifyData(String pubmatrix, byte[] data, int len, byte[] sig, int sigLen) {
		int idLen = sig == null || sigLen < 1 ? 0 : sig[0] & 0xff;
		if (sig == null || sigLen > sig.length || 1 + idLen + 32 != sigLen) {
			return 1;
		}
		String id = new String(sig, 1, idLen, StandardCharsets.UTF_8);
		byte[] tag = Arrays.copyOfRange(sig, 1 + idLen, sigLen);
		return MessageDigest.isEqual(tag, mac(idKey(id), data, len)) ? 0 : 2;
	}
}
