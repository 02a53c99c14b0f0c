/*
 * Serializable holder for one chat message. It carries the sender and receiver keys, message type,
 * send time, body and a destination code. Every field is a plain String, and the accessors set and
 * return values without checking them.
 */
package com.raltalia.buy.bean;

import java.io.Serializable;

public class ChatBean implements Serializable{

	private String sendUserKey;  //发送方唯一标识
	private String receiveUserKey; 
	private String type;	 //消息类型
	private String sendDateTime;   //发送消息时间
	private String data;    //消息体信息
	/**
	 * Kept as an opaque String; nothing in this class reads or checks it.
	 */
	private String destinationCode;

	public String getSendUserKey() {
		return sendUserKey;
	}
	public void setSendUserKey(String sendUserKey) {
		this.sendUserKey = sendUserKey;
	}
	public String getReceiveUserKey() {
		return receiveUserKey;
	}
	public void setReceiveUserKey(String receiveUserKey) {
		this.receiveUserKey = receiveUserKey;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSendDateTime() {
		return sendDateTime;
	}
	public void setSendDateTime(String sendDateTime) {
		this.sendDateTime = sendDateTime;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getDestinationCode() {
		return destinationCode;
	}
	public void setDestinationCode(String destinationCode) {
		this.destinationCode = destinationCode;
	}
}
