// Stand-in for the NDK socket library's receive callback, as Receivecpk implements it.
package com.mdsoft.ndksocket;

import java.io.IOException;

public interface IReceivecpk {
	void receivecpkData(int type, int status, byte[] datas, int len, long timestamp) throws IOException;
}
