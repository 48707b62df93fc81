/*
 * Builds and parses the binary messages of an authentication and key-exchange handshake. It uses
 * ukey for the device id, randoms, signing and decryption, and CPKApi with the pubmatrix file for
 * encryption and verification. Outgoing messages start with a type byte and a 2-byte little-endian
 * length. Received ones begin with a 4-byte msgId and a length-prefixed sender id. Fields keep the
 * last built or parsed values, and CertifyTure needs the rb stored by CertifyReq, so one instance
 * must serve the whole handshake.
 */
package com.ixribex.cpkapi;

import cpk.com.api.CPKApi;
import cpk.com.api.TCardApi;

import java.io.IOException;
import java.util.Arrays;

/**
 * 消息组装拆解
 */

public class CpkMsg {
	
	public TCardApi ukey = new TCardApi();
	
	public final byte type_CertifyReq = 0x11;
	public final byte type_CertifyRst = 0x12;
	public final byte type_CertifyConfirm = 0x13;
	public final byte type_KeyExchange = 0x21;
	
	public byte[] msgId = new byte[4];	//4字节
	public byte msgType;	//1字节
	public String entityIdData;
	public byte[] byteentityId;
	public int byteIdLen;
	public short msgLen;		//2字节	低在前，高在后
	public byte[] rb = new byte[8];	//8字节
	public String rbVal;
	public String reqStrId;
	public String rstStrId;
	public byte[] signval;
	public int signvalLen;
	public String pubKeyStr;
	public byte[] byteKey;
	public int byteKeyLen;
	
	public String pubmatrix = "/mnt/sdcard/stecgp.cn.pkm";
	public byte[] cipher;//KeyExchange cipher 
	public int cipherLen;
	public String cipherString;//KeyExchange cipher 
	public String alg = "AES-256-CBC";
	public String reqSigBody;
	public String reqSigVal;
	public String rstSigBody;
	public String rstSigVal;

	/**
	 * The low byte is masked to 0..255 and the high byte is shifted left 8. For example,
	 * {0x34,0x12} gives 0x1234.
	 */
	public static short ByteToShort(int begin, byte[] array){
		return (short) ((array[begin + 0] & 0xff) + (array[begin+1] << 8));	
	} 
	/**
	 * The low byte is written first, so 0x1234 becomes {0x34,0x12} at begin and begin+1.
	 */
	public static void ShortToByte(int begin, byte[] array, short value) {
		array[begin + 0] = (byte) (value & 0xff);
		array[begin + 1] = (byte) (value >> 8);
	}//高在后，低在前

	/**
	 * Both bytes are masked, so {0xFF,0x01} gives 255+256 = 511.
	 */
	public static int ByteToInt(int begin, byte[] array) {//共用体实现整型字节转换
		return (array[begin + 0] & 0xff) + ((array[begin + 1] & 0xff) << 8);
	};

	/**
	 * The test is written as offset > data.length - length so that offset + length cannot overflow
	 * int.
	 */
	private static void checkRange(byte[] data, int offset, int length) throws IOException {
		if (data == null || offset < 0 || length < 0 || offset > data.length - length) {
			throw new IOException("Malformed message");
		}
	}

	/**
	 * Little-endian 4-byte encoding: 0x01020304 gives {4,3,2,1}.
	 */
	public byte[] intToByteArray(int value) {//共用体实现整型字节转换
		byte[] dataBuf = new byte[4];
		dataBuf[0] = (byte) (value & 0xff);
		dataBuf[1] = (byte) ((value >> 8) & 0xff);
		dataBuf[2] = (byte) ((value >> 16) & 0xff);
		dataBuf[3] = (byte) ((value >> 24) & 0xff);
		return dataBuf;
	}
	
	public byte[] CertifyReq() throws IOException{
		
		entityIdData = ukey.GetKeyId(0);//得到设备ID
		byteentityId = entityIdData.getBytes("utf-8");//得到设备ID长度
		byteIdLen = byteentityId.length;
		
		String random = ukey.GetRandom(4);//获取4个随机数;
		byte[] rbBytes = random.getBytes("utf-8");//String转为byte[];
				
		// The length counts everything after the 3-byte type/length prefix. For example, a 10-byte
		// id gives msgLen 19 and a 22-byte message.
		msgLen =(short)(9+byteIdLen);		//认证请求消息总长度
		byte[] header = new byte[12];
		header[0] = type_CertifyReq;
		
		ShortToByte(1, header, msgLen);//报文长度低字节在前
		// This needs at least 8 bytes in rbBytes, otherwise arraycopy throws.
		System.arraycopy(rbBytes, 0, header, 3, 8);//报文随机数8字节;
		// Kept so that CertifyTure can reject a reply that does not echo this random.
		rb = Arrays.copyOf(rbBytes, 8);//留存随机数，与应答比对
		// The id length is stored in one byte, so it must stay within 0..255.
		header[11] = (byte)byteIdLen;//报文认证中设备ID长度;
		
		byte[] CertifyReq 	= new byte[12+byteIdLen];
		System.arraycopy(header, 0, CertifyReq, 0, 12);
		System.arraycopy(byteentityId, 0, CertifyReq, 12, byteIdLen);
		
		return  CertifyReq;
}
	
	public byte[] CertifyConfirm(byte[] CertifyRst) throws IOException{//接收到12消息后，回复
		
		// The reply is read as: msgId(4), sender id length and id, type, length(2), random(8),
		// requester id length and id, server id length and id, signature. Each length is checked
		// before use, and a negative length byte makes checkRange throw.
		checkRange(CertifyRst, 4, 1);
		int IdLen = CertifyRst[4]; 	   //设备id长度位置
		checkRange(CertifyRst, 5, IdLen);
		checkRange(CertifyRst, 16+IdLen, 1);
		byteIdLen = CertifyRst[16+IdLen]; 	      //接收到的设备id长度;
		checkRange(CertifyRst, 17+IdLen, byteIdLen);
		checkRange(CertifyRst, 17+IdLen+byteIdLen, 1);
		int bRstIdLen = CertifyRst[17+IdLen+byteIdLen];//服务器设备的id长度位置
		checkRange(CertifyRst, 18+IdLen+byteIdLen, bRstIdLen);
	
		byteentityId = new byte[byteIdLen];     //接收到的设备id;
		for(int i=0;i<byteIdLen;i++)  byteentityId[i] = CertifyRst[17+IdLen+i];
		entityIdData = new String(byteentityId,"utf-8");
		
		byte[] bRstId = new byte[bRstIdLen];    //接收服务器id
		for(int i=0;i<bRstIdLen;i++)   bRstId[i] = CertifyRst[18+IdLen+byteIdLen+i];
		rstStrId = new String(bRstId,"utf-8");
		
		// The echoed random is decoded and re-encoded, and rb then supplies the header random of
		// the 0x13 confirm.
		rbVal = new String(CertifyRst,8+IdLen,8,"utf-8");
		rb = rbVal.getBytes("utf-8");
		
		// The UKey signs random + requester id + server id, the same order that CertifyTure
		// checks.
		reqSigBody = rbVal+entityIdData+rstStrId;
		signval = ukey.SignString(0,reqSigBody);//注意*******此处与服务器协商使用char类型还是byte[]
		signvalLen = signval.length;

		// Example: ids of 10 and 6 bytes with a 64-byte signature give msgLen 91 and a 94-byte
		// message.
		msgLen =(short)(11+byteIdLen + bRstIdLen+signvalLen);//此处长度需加上签名值长度;
		
		byte[] header0 = new byte[12];                
		header0[0] = type_CertifyConfirm;
		ShortToByte(1, header0, msgLen);          //报文长度;
		System.arraycopy(rb, 0, header0, 3, 8);   //报文随机数8字节;
		header0[11] = (byte)this.byteIdLen;              //报文中设备ID长度;
			
		byte[] bTemp0 = new byte[13+byteIdLen];         //将头和ID组装一起;
		System.arraycopy(header0, 0, bTemp0, 0, 12);
		System.arraycopy(byteentityId, 0, bTemp0, 12, byteIdLen);
		
		bTemp0[12+byteIdLen] = (byte)bRstIdLen;          //服务器ID长度写入;
		
		byte[] bTemp1 = new byte[14+byteIdLen + bRstIdLen];   //将头、ID、服务器ID组装一起;
		System.arraycopy(bTemp0, 0, bTemp1, 0, 13+byteIdLen);
		System.arraycopy(bRstId, 0, bTemp1, 13+byteIdLen, bRstIdLen);
		
		// The cast keeps only the low 8 bits of signvalLen.
		bTemp1[13+byteIdLen + bRstIdLen] = (byte)signvalLen;//签名值长度写入
		
		byte[] CertifyConfirm  = new byte[14+byteIdLen + bRstIdLen+signvalLen];//将header ID 服务器ID +签名写入	
		System.arraycopy(bTemp1, 0, CertifyConfirm, 0, 14+byteIdLen + bRstIdLen);
		
		System.arraycopy(signval, 0, CertifyConfirm, 14+byteIdLen + bRstIdLen, signvalLen );//将签名值写入报文中
		
		return CertifyConfirm;
	}
	
	public byte[] KeyExchange(String toid,String key) throws IOException{

		// key is encrypted for the identity toid, and the ciphertext size becomes msgLen.
		byteKey = CPKApi.EncryptData(pubmatrix, toid, key); 
		byteKeyLen =byteKey.length;
		
		msgLen =(short) (byteKeyLen);		//密钥交换消息长度
		byte[] header = new byte[3];
		header[0] = type_KeyExchange;
		
		ShortToByte(1, header, msgLen);//报文长度低字节在前
		
		byte[] KeyExchange 	= new byte[3+byteKeyLen];
		System.arraycopy(header, 0, KeyExchange, 0, 3);
		System.arraycopy(byteKey, 0, KeyExchange, 3, byteKeyLen);
		
		return KeyExchange;
	}
	/**
	 * 解析源ID
	 */
	public String Fromid(byte[] data) throws IOException{//解析出发送方ID

		// Walks the same layout as CertifyConfirm and returns the server id that follows the
		// requester id.
		checkRange(data, 4, 1);
		int uuidlen = data[4]; 	   //设备id长度位置
		checkRange(data, 5, uuidlen);
		checkRange(data, 16+uuidlen, 1);
		int reqLen = data[16+uuidlen]; 	      //给的请求cpk的设备id长度;
		checkRange(data, 17+uuidlen, reqLen);
		checkRange(data, 17+uuidlen+reqLen, 1);
		int idlen = data[17+uuidlen+reqLen];//cpk的设备id的长度位置
		checkRange(data, 18+uuidlen+reqLen, idlen);
	
		byte[] cpkId = new byte[idlen];     //cpk的设备id;
		for(int i=0;i<idlen;i++)  cpkId[i] = data[18+uuidlen+reqLen+i];
		String fromId = new String(cpkId,"utf-8");
		return fromId;
		
	}
	/**
	 * 取得MSGID
	 */
	public byte[] MsgId(byte[] data){
			
		// Fills the shared msgId array and returns it, so each call overwrites the previous
		// result. Data shorter than 4 bytes throws.
		for(int i= 0;i<4;i++){
			msgId[i] = data[i];
		} 
		return msgId;
	}
	/**
	 * 取得Msgtype
	 */
	public byte Msgtype(byte[] data){              

		// Returns 0, which Receivecpk ignores, for null, short or malformed data.
		if (data == null || data.length < 5) {
			return 0;
		}
		int fromIdLen = data[4];
		if (fromIdLen < 0 || 5+fromIdLen >= data.length) {
			return 0;
		}
		// The type byte follows the sender id. For example, data[4]=3 puts it at index 8.
		msgType = data[5+fromIdLen];

		return msgType; 
	}
	/**
	 * 取得Msglen
	 */
	public int Msglen(byte[] data){              
                       
		if (data == null || data.length < 5) {
			return -1;
		}
		int fromIdLen = data[4];
		// Both length bytes, at 6+fromIdLen and 7+fromIdLen, must lie inside data.
		if (fromIdLen < 0 || 7+fromIdLen >= data.length) {
			return -1;
		}
		int Len = ByteToShort(6+fromIdLen, data);
		return 	Len;
	}
	/**
	 * 解密报文中的密钥
	 */
	public String PubKeyStr(byte[] data) throws IOException{    //取出消息总数据长度、报文消息部分的长度。
		
	    int len = Msglen(data);		
		// If Msglen returned -1, the negative length makes checkRange throw.
		checkRange(data, 4, 1);
		// The ciphertext starts at data[4]+8: 4 msgId bytes, the id length byte, the id, the type
		// byte and 2 length bytes.
		checkRange(data, data[4]+6+2, len);
		cipher = new byte[len];
						
		for(int i=0 ;i<len;i++){       
			cipher[i] = data[data[4]+6+2+i];    
		}
		byte[] clear = ukey.Decrypt(0,cipher,len);//服务器报文内容byte[]解密
		pubKeyStr = new String(clear,"utf-8");//解密内容byte->String
		
		return pubKeyStr;		
	}
			
	/**
	 * 验证认证应答的签名
	 */
	public int CertifyTure(byte[] data) throws IOException{
		
		// Rebuilds the signed content random(8) + requester id + server id. It returns -1 if the
		// random differs from rb; otherwise it returns VerifyData's result, and callers treat 0 as
		// success.
		checkRange(data, 4, 1);
		int IdLen = data[4];       	   //设备id长度位置
		checkRange(data, 5, IdLen);
		checkRange(data, 16+IdLen, 1);
		int reqLen = data[16+IdLen]; 	   //发送方设备的id长度;
		checkRange(data, 17+IdLen, reqLen);
		checkRange(data, 17+IdLen+reqLen, 1);
		int rstLen = data[17+IdLen+reqLen];//服务器设备的id长度位置
		checkRange(data, 18+IdLen+reqLen, rstLen);
		checkRange(data, 18+IdLen+reqLen+rstLen, 1);
		
		byte[] rstSig = new byte[8+rstLen+reqLen];     //签名对象
		for(int i=0;i<8+rstLen+reqLen;i++){
			if (i<8){
				rstSig[i] = data[8+IdLen+i];
			}else if (i<8+reqLen){
				// Here i already counts the 8 random bytes, so the offset also skips the requester
				// length byte. For example, i=8 reads data[17+IdLen].
				rstSig[i] = data[8+1+IdLen+i] ;   //发送方的ID
			}else {
				// One more byte is skipped for the server length byte, so i=8+reqLen reads
				// data[18+IdLen+reqLen].
				rstSig[i] = data[8+1+IdLen+1+i];            //服务器的ID
				}
		}	
		if (!Arrays.equals(Arrays.copyOf(rstSig, 8), rb)) {
			return -1;//应答随机数不是本次请求的
		}
		int sigValLen = data[18+IdLen+reqLen+rstLen];
		// The signature is read as the final sigValLen bytes of data.
		checkRange(data, data.length-sigValLen, sigValLen);
		byte[] sigVal = new byte[sigValLen];     //签名值
		for(int i=0;i<sigValLen;i++) sigVal[i] = data[data.length-sigValLen+i];
		
		int rv = CPKApi.VerifyData(pubmatrix,rstSig,rstSig.length,sigVal,sigValLen);
		return rv;
	}	
}
