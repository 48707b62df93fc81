/*
 * Runs the host flow once: init opens the UKey and starts the fs and ps handshakes, the loop polls
 * the shared Global until both statuses reach 0x30, then each argument is encrypted under the
 * app's own key, and a copy encrypted under fs's key is read back through Clearph.
 */
import java.nio.charset.StandardCharsets;

import com.ixribex.cpkapi.CpkInit;
import com.ixribex.cpkapi.Global;

import cpk.com.api.CPKApi;

/**
 * What a host app does: init, wait for the handshakes with fs and ps, then encrypt and decrypt each argument
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		Global dm = Global.getInstance();
		CpkInit cpk = CpkInit.getInstance();
		cpk.init();
		if (dm.phKey == null) {
			System.out.println("UKey did not open: wrong PIN or no UKey");
			System.exit(1);
		}
		// Waits at most 50 × 100 ms, about 5 s, and carries on even if a handshake has not
		// finished, so the printed statuses show which server stopped short of 0x30.
		for (int i = 0; i < 50 && (dm.fsCpkStatus != 0x30 || dm.psCpkStatus != 0x30); i++) {
			Thread.sleep(100);
		}
		System.out.printf("fs %s status 0x%x%n", dm.fsCpkId, dm.fsCpkStatus);
		System.out.printf("ps %s status 0x%x%n", dm.psCpkId, dm.psCpkStatus);
		for (String arg : args) {
			byte[] text = arg.getBytes(StandardCharsets.UTF_8);
			System.out.println(arg + ": SymEncrypt gives " + cpk.SymEncrypt(text).length + " bytes");
			// Encrypting under fsKey imitates a message from fs, so Clearph with 1 recovers the
			// text while Clearph with 2, which uses psKey, gives null.
			byte[] fromFs = CPKApi.SymEncrypt(dm.alg, text, text.length, dm.fsKey);
			System.out.println("  Clearph(fs) -> " + new String(cpk.Clearph(fromFs, 1), StandardCharsets.UTF_8));
			System.out.println("  Clearph(ps) -> " + cpk.Clearph(fromFs, 2));
		}
	}
}
