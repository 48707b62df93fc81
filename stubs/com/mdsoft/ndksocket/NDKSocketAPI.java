// Stand-in for the NDK socket library: one receive thread delivers, in order, the network report
// and the answers of the stand-in fs (1) and ps (2) servers.
package com.mdsoft.ndksocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NDKSocketAPI {

	private static final NDKSocketAPI instance = new NDKSocketAPI();

	private final ExecutorService receiveThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ndksocket-receive");
		t.setDaemon(true);
		return t;
	});
	private final CpkServer[] servers = { new CpkServer("fs.server"), new CpkServer("ps.server") };
	private volatile IReceivecpk receiver;
	private int msgId;

	public static NDKSocketAPI getInstance() {
		return instance;
	}

	public void setIReceivecpkData(IReceivecpk r) {
		receiver = r;
		receiveThread.execute(() -> deliver(1, null));
	}

	public void SendCPK(int server, byte[] data, int flag) {
		CpkServer to = servers[server - 1];
		receiveThread.execute(() -> {
			byte[] answer = to.answer(data);
			if (answer != null) {
				byte[] id = to.id.getBytes(StandardCharsets.UTF_8);
				deliver(server + 1, ByteBuffer.allocate(5 + id.length + answer.length)
						.putInt(++msgId).put((byte) id.length).put(id).put(answer).array());
			}
		});
	}

	private void deliver(int type, byte[] datas) {
		try {
			receiver.receivecpkData(type, 0, datas, datas == null ? 0 : datas.length, System.currentTimeMillis());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
