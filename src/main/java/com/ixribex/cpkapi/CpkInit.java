/*
 * Prepares the UKey, creates the local symmetric key and registers the receive callback so socket
 * data reaches Receivecpk. It also encrypts with the local key and decrypts with a server's
 * exchanged key. All keys and statuses live in the Global singleton, so init must run first.
 */
package com.ixribex.cpkapi;

import com.mdsoft.ndksocket.IReceivecpk;
import com.mdsoft.ndksocket.NDKSocketAPI;

import cpk.com.api.CPKApi;
import cpk.com.api.TCardApi;

/**
 * 初始化函数
 * 初始化UKey，打开、获取对称密钥、注册数据通知接口
 * 对称密钥加解密
  */

public class CpkInit {

	Global dm = Global.getInstance();
			
	private static CpkInit _cpkinit;   //单例
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static CpkInit getInstance()   //单例
	{
		if (_cpkinit == null)
		{
			_cpkinit = new CpkInit();
		}
		return _cpkinit;
	}

	public void init(){   //初始化，获取密钥，注册接收数据通知接口
		//判断UKey是否接入，获取UKey私钥保护口令 
		String pin = "<UKEY_PIN>";
		TCardApi ukey=new TCardApi();
		// Element 0 of the returned array is a status. Only 0 goes on to key creation and callback
		// registration; any other value makes init do nothing more.
		int[] rs = ukey.Open(2, pin);
		
		//取随机数，生成对称密钥
		if(rs[0] == 0){
			// This 16-byte random value becomes phKey, the local key that is later sent to each
			// server during key exchange.
			dm.phKey = ukey.GetRandom(16);
			
			//注册接收数据通知接口
			NDKSocketAPI api = NDKSocketAPI.getInstance();
			// The callback is registered only after phKey exists, because its key-exchange
			// handling reads dm.phKey.
			IReceivecpk receivecpk = new Receivecpk();
			api.setIReceivecpkData(receivecpk);
		} 
	}
	
	public byte[] SymEncrypt(byte[] data){//数据用对称密钥加密
		
		return CPKApi.SymEncrypt(dm.alg, data, data.length, dm.phKey);
	}
	
	/**
	 * fsorps 1 selects the fs key and 2 the ps key. Any other value, or a server whose status is
	 * not yet 0x30, returns null.
	 */
	public byte[] Clearph(byte[] data,int fsorps){//用对方的CPKKEY解密，若是做备用服务器，用备用服务器的CPKKEY解密
		
		byte[] byteclear = null;
		if(fsorps == 1 && dm.fsCpkStatus == 0x30){
			byteclear = CPKApi.SymDecrypt(dm.alg, data, data.length, dm.fsKey);
		}else if(fsorps == 2 && dm.psCpkStatus == 0x30){
			byteclear = CPKApi.SymDecrypt(dm.alg, data, data.length, dm.psKey);
		}
		return byteclear;
	}
}
