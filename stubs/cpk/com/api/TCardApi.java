// Stand-in for the UKey device: a card whose ID and PIN are the system properties tcard.id and tcard.pin,
// or, for a stand-in server, a card of its own; its key is the one CPKApi keeps for its ID.
package cpk.com.api;

import java.nio.charset.StandardCharsets;

public class TCardApi {

	private final String id;
	private final String pin;

	public TCardApi() {
		this(System.getProperty("tcard.id"), System.getProperty("tcard.pin"));
	}

	public TCardApi(String id) {
		this(id, null);
	}

	private TCardApi(String id, String pin) {
		this.id = id;
		this.pin = pin;
	}

	public int[] Open(int type, String pin) {
		return new int[] { pin != null && pin.equals(this.pin) ? 0 : 0x6983 };
	}

	public String GetRandom(int n) {
		byte[] bytes = new byte[n];
		CPKApi.random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public String GetKeyId(int index) {
		return id;
	}

	public byte[] SignString(int index, String text) {
		byte[] byteId = id.getBytes(StandardCharsets.UTF_8);
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		byte[] sig = new byte[1 + byteId.length + 32];
		sig[0] = (byte) byteId.length;
		System.arraycopy(byteId, 0, sig, 1, byteId.length);
		System.arraycopy(CPKApi.mac(CPKApi.idKey(id), body, body.length), 0, sig, 1 + byteId.length, 32);
		return sig;
	}

	public byte[] Decrypt(int index, byte[] cipher, int len) {
		return CPKApi.decrypt(CPKApi.idKey(id), cipher, len);
	}
}
