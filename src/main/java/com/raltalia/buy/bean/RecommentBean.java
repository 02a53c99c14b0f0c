/*
 * One recommended shop. AppStart joins the shopMixId, shopStrokesUrl and shopName of a list of
 * these into three comma-separated strings.
 */
package com.raltalia.buy.bean;

public class RecommentBean {

	private String shopName;
	private String shopMixId;
	private String shopStrokesUrl;

	/**
	 * Joined as the urlString entry of the cached recommendation list.
	 */
	public String getShopStrokesUrl() {
		return shopStrokesUrl;
	}

	public void setShopStrokesUrl(String shopStrokesUrl) {
		this.shopStrokesUrl = shopStrokesUrl;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopMixId() {
		return shopMixId;
	}

	public void setShopMixId(String shopMixId) {
		this.shopMixId = shopMixId;
	}

}
