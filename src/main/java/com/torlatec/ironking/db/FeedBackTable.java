/*
 * Row model for the t_feedback table, mapped by xUtils annotations: each @Column field is stored
 * under the column name it names, and the class is Serializable so rows can be passed between
 * Android components. FeedBackDao selects rows by userid and orders and pages them by _id.
 */
package com.torlatec.ironking.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "t_feedback")
public class FeedBackTable implements Serializable {

	@Column(column = "direct")
	private int direct;

	public int getDirect() {
		return direct;
	}

	public void setDirect(int direct) {
		this.direct = direct;
	}

	/** 发送状态 */
	public static final int FEEDBACK_SEND_VALUE = 0;
	/** 已读状态 */
	public static final int FEEDBACK_READED_VALUE = 1;
	/** 头部标志位 */
	public static final int FEEDBACK_HEAD_VALUE = 2;

	/**
	 * FeedBackDao sorts and pages by this _id column, so it sets the order in which rows come
	 * back.
	 */
	@Column(column = "_id")
	private int id;

	/**
	 * FeedBackDao compares this against the name it is given with an exact match.
	 */
	@Column(column = "userid")
	private String userId;

	@Column(column = "apptype")
	private int appType;

	@Column(column = "msginfo")
	private String msgInfo;

	@Column(column = "pubtime")
	private String pubTime;

	@Column(column = "msgtype")
	private int msgType;

	public int getId() {
		return id;
	}

	public void setId(int fid) {
		id = fid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userid) {
		userId = userid;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getMsgInfo() {
		return msgInfo;
	}

	public void setMsgInfo(String msgInfo) {
		this.msgInfo = msgInfo;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

}
