/*
 * Drives CpkInit and Receivecpk through the shared Global singleton, which reset clears before
 * each test so none starts with keys, IDs or statuses left by another. handshake runs init and
 * polls until both fs and ps reach 0x30, and the key tests build on it. fromFs frames a server
 * message the way the socket layer hands it to Receivecpk, so the certify and key exchange checks
 * can feed crafted messages straight to receivecpkData without init. The last test calls CpkMsg's
 * parsers directly on truncated frames.
 */
package com.ixribex.cpkapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cpk.com.api.CPKApi;
import cpk.com.api.TCardApi;

class CpkInitTest {

	static final String FS = "fs.server";
	Global dm = Global.getInstance();

	@BeforeEach
	void reset() {
		dm.phKey = dm.fsKey = dm.psKey = dm.fsCpkId = dm.psCpkId = null;
		dm.fsCpkStatus = dm.psCpkStatus = 0;
		dm.OldStatus = 2;
	}

	void handshake() throws InterruptedException {
		CpkInit.getInstance().init();
		// Caps the wait at 250 × 20 ms, about 5 s, and then asserts both statuses, so a stalled
		// handshake fails here rather than in a later step.
		for (int i = 0; i < 250 && (dm.fsCpkStatus != 0x30 || dm.psCpkStatus != 0x30); i++) {
			Thread.sleep(20);
		}
		assertEquals(0x30, dm.fsCpkStatus);
		assertEquals(0x30, dm.psCpkStatus);
	}

	// a message from fs as the socket library delivers it: message id, fs's ID, then fs's message
	static byte[] fromFs(int type, byte[]... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] field : fields) {
			body.write(field);
		}
		byte[] id = FS.getBytes(StandardCharsets.UTF_8);
		// Frame layout is a 4-byte big-endian message id, one ID length byte, the ID, the type
		// byte, then a little-endian 2-byte body length and the body; 8 counts the fixed bytes, so
		// an empty body with the 9-byte FS gives 17 bytes.
		return ByteBuffer.allocate(8 + id.length + body.size()).putInt(1).put((byte) id.length).put(id).put((byte) type)
				.order(ByteOrder.LITTLE_ENDIAN).putShort((short) body.size()).put(body.toByteArray()).array();
	}

	@Test
	void initOpensTheUKeyThenAuthenticatesAndSwapsKeysWithFsAndPs() throws Exception {
		// The wrong PIN is put back in finally, so the handshake below opens the UKey even if init
		// throws.
		String pin = System.getProperty("tcard.pin");
		System.setProperty("tcard.pin", "wrong");
		try {
			CpkInit.getInstance().init();
		} finally {
			System.setProperty("tcard.pin", pin);
		}
		assertNull(dm.phKey);
		Thread.sleep(300);
		// After 300 ms with no open UKey, neither status has moved from 0, so a failed open starts
		// no handshake.
		assertEquals(0, dm.fsCpkStatus + dm.psCpkStatus);

		handshake();
		assertEquals(FS, dm.fsCpkId);
		assertEquals("ps.server", dm.psCpkId);
		// The set's size of 3 shows that the fs, ps and own keys are all different.
		assertEquals(3, new HashSet<>(Arrays.asList(dm.fsKey, dm.psKey, dm.phKey)).size());
		for (String key : Arrays.asList(dm.fsKey, dm.psKey, dm.phKey)) {
			assertEquals(32, key.length());
		}
	}

	@Test
	void symEncryptUsesOwnKeyAndClearphTheServersKey() throws Exception {
		handshake();
		CpkInit cpk = CpkInit.getInstance();
		byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
		byte[] sent = cpk.SymEncrypt(text);
		// Only phKey decrypts what SymEncrypt gives, so the app encrypts under its own key.
		assertArrayEquals(text, CPKApi.SymDecrypt(dm.alg, sent, sent.length, dm.phKey));

		byte[] fromFs = CPKApi.SymEncrypt(dm.alg, text, text.length, dm.fsKey);
		byte[] fromPs = CPKApi.SymEncrypt(dm.alg, text, text.length, dm.psKey);
		dm.fsCpkStatus = 0x10;
		// While fs is only at 0x10, before its key exchange, Clearph refuses to decrypt even with
		// fsKey set.
		assertNull(cpk.Clearph(fromFs, 1));
		dm.fsCpkStatus = 0x30;
		assertArrayEquals(text, cpk.Clearph(fromFs, 1));
		// Server 2 decrypts with psKey, so text encrypted under fsKey gives null.
		assertNull(cpk.Clearph(fromFs, 2));
		assertArrayEquals(text, cpk.Clearph(fromPs, 2));
	}

	@Test
	void certifyResultWithOldRandomOrChangedSignatureIsDropped() throws Exception {
		String client = System.getProperty("tcard.id");
		dm.phKey = "0123456789abcdef0123456789abcdef";
		Receivecpk receiver = new Receivecpk();
		// CertifyReq carries the 8-character random at bytes 3 to 10, after the type byte and the
		// 2-byte length.
		String rb = new String(receiver.msg.CertifyReq(), 3, 8, StandardCharsets.UTF_8);
		TCardApi fs = new TCardApi(FS);
		byte[] sig = fs.SignString(0, rb + client + FS);
		byte[] changed = sig.clone();
		changed[sig.length - 1] ^= 1;
		// Case 0 is a valid signature over another random, case 1 the right random with its last
		// signature bit flipped, and case 2 the genuine result; only case 2 may set fsCpkStatus to
		// 0x10 and fsCpkId.
		String[] rbs = { "0123abcd", rb, rb };
		byte[][] sigs = { fs.SignString(0, rbs[0] + client + FS), changed, sig };
		for (int i = 0; i < 3; i++) {
			// The certify result body is the 8-byte random, then the client ID, the fs ID and the
			// signature, each after one length byte.
			byte[] rst = fromFs(0x12, rbs[i].getBytes(StandardCharsets.UTF_8), new byte[] { (byte) client.length() },
					client.getBytes(StandardCharsets.UTF_8), new byte[] { (byte) FS.length() },
					FS.getBytes(StandardCharsets.UTF_8), new byte[] { (byte) sigs[i].length }, sigs[i]);
			// Type 2 is how the socket layer tags messages from fs, server 1.
			receiver.receivecpkData(2, 0, rst, rst.length, 0);
			assertEquals(i == 2 ? 0x10 : 0, dm.fsCpkStatus);
			assertEquals(i == 2 ? FS : null, dm.fsCpkId);
		}
	}

	@Test
	void keyExchangeBeforeCertifyResultIsIgnored() throws Exception {
		String key = "fedcba9876543210fedcba9876543210";
		// The fs key travels encrypted to the client's ID, the tcard.id property.
		byte[] exchange = fromFs(0x21, CPKApi.EncryptData(null, System.getProperty("tcard.id"), key));
		Receivecpk receiver = new Receivecpk();
		receiver.receivecpkData(2, 0, exchange, exchange.length, 0);
		assertNull(dm.fsKey);
		// With fs still at 0, the key exchange is dropped: no key is stored and the status stays
		// unchanged.
		assertEquals(0, dm.fsCpkStatus);
		dm.fsCpkStatus = 0x10;
		// The same message, once fs has reached 0x10, stores the key and moves fs to 0x30.
		receiver.receivecpkData(2, 0, exchange, exchange.length, 0);
		assertEquals(key, dm.fsKey);
		assertEquals(0x30, dm.fsCpkStatus);
	}

	@Test
	void shortOrMalformedMessagesAreRefused() {
		CpkMsg msg = new CpkMsg();
		byte[] tooShort = { 0, 0, 0, 1 };
		// idPastEnd claims a 9-byte ID but only one byte follows, and noLength has an empty ID and
		// a type but no 2-byte body length.
		byte[] idPastEnd = { 0, 0, 0, 1, 9, 0x12 };
		byte[] noLength = { 0, 0, 0, 1, 0, 0x12 };
		assertEquals(0, msg.Msgtype(tooShort));
		assertEquals(0, msg.Msgtype(idPastEnd));
		// Msglen gives -1, and Msgtype 0, for a frame too short to hold the field they read.
		assertEquals(-1, msg.Msglen(tooShort));
		assertEquals(-1, msg.Msglen(noLength));
		for (byte[] data : Arrays.asList(tooShort, noLength)) {
			assertEquals("Malformed message", assertThrows(IOException.class, () -> msg.CertifyTure(data)).getMessage());
			assertEquals("Malformed message", assertThrows(IOException.class, () -> msg.CertifyConfirm(data)).getMessage());
			assertEquals("Malformed message", assertThrows(IOException.class, () -> msg.Fromid(data)).getMessage());
			assertEquals("Malformed message", assertThrows(IOException.class, () -> msg.PubKeyStr(data)).getMessage());
		}
	}
}
