/*
 * Row model for the t_jpush table of alarm pushes, mapped by xUtils annotations.
 * JpushMessageReceiver fills one per SAFE_ALARM message, and JPushDao either saves it or merges it
 * into a stored row for the same terminal and user. The class is Serializable because the receiver
 * puts it into a notification Bundle. isRead (0 unread, 1 read) is what JPushDao counts for the
 * unread total.
 */
package com.torlatec.ironking.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

@Table(name = "t_jpush")
public class JPushTable implements Serializable {

	@Column(column = "_id")
	private int id;

	@Column(column = "title")
	private String title;

	@Column(column = "msg")
	private String msg;

	@Column(column = "originalId")
	private String originalId;

	@Column(column = "msgType")
	private String msgType;

	@Column(column = "expTime")
	private String expTime;

	@Column(column = "username")
	private String username;

	/**
	 * Holds a bracketed, comma-separated list as text, e.g. "[1,2]". JPushDao.updateMessageAttras
	 * appends a new push's list to it by plain string editing, so it relies on the brackets
	 * sitting at the ends.
	 */
	@Column(column = "attrs")
	private String attrs;

	/**
	 * Together with username, this is the key JPushDao uses to find the stored row that a new
	 * alarm merges into.
	 */
	@Column(column = "terminalId")
	private String terminalId;

	/**
	 * Filled from the push extra. The receiver uses 1 when the extra lacks this key, while an
	 * object built here without it starts at 0.
	 */
	@Column(column = "energyFlag")
	private int energyFlag;

	@Column(column = "monitorId")
	private String monitorId;

	/**
	 * JpushMessageReceiver never sets this, so rows saved from pushes keep 0.0.
	 */
	@Column(column = "level")
	private double level;
	
	@Column(column = "terminalName")
	private String terminalName;

	/** 默认未读 */
	public static final int DEFAULT_READ_VALUE = 0;
	/** 已读状态 */
	public static final int BEEN_READED_VALUE = 1;

	/**
	 * Starts unread, so a freshly built row counts toward JPushDao.getNoReadCount until it is set
	 * to BEEN_READED_VALUE.
	 */
	@Column(column = "isRead")
	private int isRead = DEFAULT_READ_VALUE;

	@Transient
	private boolean isChecked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getExpTime() {
		return expTime;
	}

	public void setExpTime(String expTime) {
		this.expTime = expTime;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public double getLevel() {
		return level;
	}

	public void setLevel(double level) {
		this.level = level;
	}

	public String getAttrs() {
		return attrs;
	}

	public void setAttrs(String attrs) {
		this.attrs = attrs;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public int getEnergyFlag() {
		return energyFlag;
	}

	public void setEnergyFlag(int energyFlag) {
		this.energyFlag = energyFlag;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}
	
	

}
