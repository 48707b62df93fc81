/*
 * A process-wide singleton that holds the connection status, the local key, and each server's
 * exchanged key, id and handshake status, shared by CpkInit and Receivecpk.
 */
package com.ixribex.cpkapi;

public class Global {
	
	/**
	 * It starts at 2, the disconnected status, so the first connect event sends authentication
	 * requests.
	 */
	public int OldStatus = 2;
	public String phKey; //自身的对称密钥
	public int fsCpkStatus; //fs服务器认证状态和密钥交换状态
	public int psCpkStatus;
	public String psKey; //ps服务器的对称密钥
	public String fsKey; //fs服务器的对称密钥
	public String fsCpkId ;
	public String psCpkId;
	
	public String alg = "AES-256-CBC";
	
	private static Global singleton = null;
	
	public static Global getInstance()
	{
		if (singleton == null)
		{
			singleton = new Global();
		}
		return singleton;
	}
}
