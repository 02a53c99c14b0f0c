package com.raltalia.buy.bean;

/** 提供给网页的系统与版本信息 */
public class AppInfoBean {
	private String systemType;
	private String appVersion;
	private String systemVersion;
	private String model;

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
