/*
 * Serializable row for a chat contact list, pairing a contact's nickname, avatar URL and
 * slaveUserKey with a summary of the latest message. Accessors only; values are stored exactly as
 * given.
 */
package com.raltalia.buy.bean;

import java.io.Serializable;

public class ChatUserBean implements Serializable{
	
	private String nickname;
	private String headPortraitUrl;
	private String slaveUserKey;
	private String lastMessage;
	/**
	 * Stored as text, not a parsed date, so ordering by this field compares strings.
	 */
	private String lastMessageDatetime;
	/**
	 * The unread count is a String, so callers must parse it before any arithmetic or comparison.
	 */
	private String unreadQty;
	private String messageType;
	
	
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getHeadPortraitUrl() {
		return headPortraitUrl;
	}
	public void setHeadPortraitUrl(String headPortraitUrl) {
		this.headPortraitUrl = headPortraitUrl;
	}
	public String getSlaveUserKey() {
		return slaveUserKey;
	}
	public void setSlaveUserKey(String slaveUserKey) {
		this.slaveUserKey = slaveUserKey;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	public String getLastMessageDatetime() {
		return lastMessageDatetime;
	}
	public void setLastMessageDatetime(String lastMessageDatetime) {
		this.lastMessageDatetime = lastMessageDatetime;
	}
	public String getUnreadQty() {
		return unreadQty;
	}
	public void setUnreadQty(String unreadQty) {
		this.unreadQty = unreadQty;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
