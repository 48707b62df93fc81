/*
 * Handles socket callbacks to drive the handshake. When the network goes from status 2 or 3 to
 * connected, it sends an authentication request to fs on channel 1 and ps on channel 2. A verified
 * 0x12 reply makes it send that server a confirm and a key exchange and set the server's status to
 * 0x10. A 0x21 message accepted in status 0x10 stores the server's key and sets status 0x30, which
 * Clearph requires.
 */
package com.ixribex.cpkapi;

import com.mdsoft.ndksocket.IReceivecpk;
import com.mdsoft.ndksocket.NDKSocketAPI;

import java.io.IOException;

/**
 * 数据接收，解析，认证，密钥分配
 * 发送不同类型报文
  */
public class Receivecpk implements IReceivecpk {

		Global dm = Global.getInstance();
		NDKSocketAPI api = NDKSocketAPI.getInstance();
		/**
		 * A single CpkMsg serves every callback, so replies from both servers are checked against
		 * the rb of the one shared request.
		 */
		CpkMsg msg = new CpkMsg();
		
		public void receivecpkData(int type, int status, byte[] datas, int len,
				long timestamp) throws IOException {
			
			switch(type)
			{
			case 1: //网络状态变化通知接收
				switch(status)
				{
				case 2: //网络未连接
					dm.OldStatus = status;
					break;
				case 1: //外网连接上
				case 0: //网络已连接
					// Only a change from status 2 or 3 sends requests, so repeated connected
					// notices do not resend them.
					if(dm.OldStatus > 1)
					{
						byte[] reqdata = msg.CertifyReq(); //认证请求组包
						api.SendCPK(1, reqdata, 0);
						api.SendCPK(2, reqdata, 0);
						dm.OldStatus = status;
					}else{
						dm.OldStatus = status;
					}
					break;
				case 3: //网络状态未知
					dm.OldStatus = status;
					break;
				default:
					break;
				}
				break;
			case 2: //fs服务器齐搜数据通知接收通知
				byte msgtype = msg.Msgtype(datas); //取消息类型
				switch(msgtype)
				{
				case 0x11: //认证请求类型
					break;
				case 0x12: //认证请求应答类型
					if(msg.CertifyTure(datas) == 0){
						dm.fsCpkId = msg.Fromid(datas);//取发送方ID
						byte[] data = msg.CertifyConfirm(datas); //认证证实请求组包
						api.SendCPK(1, data, 0);
						// phKey from CpkInit.init is encrypted for the fs server's id and sent as
						// the key exchange.
						data = msg.KeyExchange(dm.fsCpkId, dm.phKey);//密钥交换请求组包
						api.SendCPK(1, data, 0);
						dm.fsCpkStatus = 0x10;
					}
					break;
				case 0x13: //认证证实请求类型
					break;
				case 0x21: //密钥交换类型
					// A 0x21 message arriving before this server's confirm has been sent is
					// ignored.
					if(dm.fsCpkStatus  == 0x10){
						dm.fsKey = msg.PubKeyStr(datas);//取对称密钥
						dm.fsCpkStatus = 0x30;
					}
					break;
				default:
					break;
				}
				break;
			case 3: //ps服务器齐搜数据通知接收通知
				byte msgtype1 = msg.Msgtype(datas);
				switch(msgtype1)
				{
				case 0x11: //认证请求消息类型
					break;
				case 0x12: //认证请求应答消息类型
					if(msg.CertifyTure(datas) == 0){
						dm.psCpkId = msg.Fromid(datas);//取发送方ID
						byte[] data = msg.CertifyConfirm(datas); //认证证实请求组包
						api.SendCPK(2, data, 0);
						// Same exchange as for fs, but sent on channel 2 to the ps server's id.
						data = msg.KeyExchange(dm.psCpkId, dm.phKey);//密钥交换请求组包
						api.SendCPK(2, data, 0);
						dm.psCpkStatus = 0x10;
					}
					break;
				case 0x13: //认证证实消息类型
					break;
				case 0x21: //密钥交换类型
					if(dm.psCpkStatus == 0x10){
						dm.psKey = msg.PubKeyStr(datas); //取对称密钥
						dm.psCpkStatus = 0x30;
					}
					break;
					default:
						break;
				}
				break;
			default:
				break;
			}
		}

}
