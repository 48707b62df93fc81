// Stand-in for the fs and ps servers: each has its own ID, card and key; it answers a certify request by signing its random,
// accepts the client whose certify confirm verifies, and sends its key to that client in a key exchange.
package com.mdsoft.ndksocket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cpk.com.api.CPKApi;
import cpk.com.api.TCardApi;

class CpkServer {

	final String id;
	private final TCardApi card;
	private final String key;
	private String rb;
	private String client;

	CpkServer(String id) {
		this.id = id;
		card = new TCardApi(id);
		key = card.GetRandom(16);
	}

	byte[] answer(byte[] msg) {
		switch (msg[0]) {
		case 0x11: {
			String clientId = new String(msg, 12, msg[11], StandardCharsets.UTF_8);
			rb = new String(msg, 3, 8, StandardCharsets.UTF_8);
			byte[] sig = card.SignString(0, rb + clientId + id);
			return message(0x12, rb.getBytes(StandardCharsets.UTF_8), sized(clientId.getBytes(StandardCharsets.UTF_8)),
					sized(id.getBytes(StandardCharsets.UTF_8)), sized(sig));
		}
		case 0x13: {
			String clientId = new String(msg, 12, msg[11], StandardCharsets.UTF_8);
			int sigLen = msg[13 + msg[11] + msg[12 + msg[11]]];
			byte[] body = (rb + clientId + id).getBytes(StandardCharsets.UTF_8);
			byte[] sig = Arrays.copyOfRange(msg, msg.length - sigLen, msg.length);
			client = CPKApi.VerifyData(null, body, body.length, sig, sigLen) == 0 ? clientId : null;
			return null;
		}
		case 0x21:
			if (client != null && card.Decrypt(0, Arrays.copyOfRange(msg, 3, msg.length), msg.length - 3) != null) {
				return message(0x21, CPKApi.EncryptData(null, client, key));
			}
			return null;
		default:
			return null;
		}
	}

	private static byte[] sized(byte[] field) {
		byte[] out = new byte[1 + field.length];
		out[0] = (byte) field.length;
		System.arraycopy(field, 0, out, 1, field.length);
		return out;
	}

	private static byte[] message(int type, byte[]... fields) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] field : fields) {
			body.write(field, 0, field.length);
		}
		return ByteBuffer.allocate(3 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) type).putShort((short) body.size()).put(body.toByteArray()).array();
	}
}
