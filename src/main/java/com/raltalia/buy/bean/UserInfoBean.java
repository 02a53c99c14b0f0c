/*
 * Serializable profile of the signed-in user: nickname, id, avatar URL, pay-password marker,
 * userMixId and a distribution value. All fields except isDistribution are Strings.
 */
package com.raltalia.buy.bean;

import java.io.Serializable;

public class UserInfoBean implements Serializable {
    private String nickName;
    private String userId;
    private String headIvUrl;
    /**
     * Kept as a String rather than a boolean, so callers compare its text.
     */
    private String hasPayPwd;
    private String userMixId;
    /**
     * A primitive int, so it reads 0 until set, and it can never be null.
     */
    private int  isDistribution;

    public int getIsDistribution() {
		return isDistribution;
	}

	public void setIsDistribution(int isDistribution) {
		this.isDistribution = isDistribution;
	}

	public String getHasPayPwd() {
        return hasPayPwd;
    }

    public void setHasPayPwd(String hasPayPwd) {
        this.hasPayPwd = hasPayPwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeadIvUrl() {
        return headIvUrl;
    }

    public void setHeadIvUrl(String headIvUrl) {
        this.headIvUrl = headIvUrl;
    }

    public String getUserMixId() {
        return userMixId;
    }

    public void setUserMixId(String userMixId) {
        this.userMixId = userMixId;
    }

}
