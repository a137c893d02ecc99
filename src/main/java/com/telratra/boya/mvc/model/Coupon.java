package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coupon, in two uses: a place coupon inside a Pavilion (id is what a download sends as
 * couponId) and a user coupon of the my-coupon lists (markId is the user-coupon id). The same
 * parser reads both; keys a use does not send stay 0 or "". phone is never null after parsing.
 */
public class Coupon extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int id;
	private String markId;
	private String title;
	private String beginDate;
	private String endDate;
	private String content;
	private String extra;
	private String client;
	private int price;
	private int state;
	private String icon;
	private String paviAddress;
	private List<String> phone;

	public int getId() {
		return id;
	}

	public String getMarkId() {
		return markId;
	}

	public String getTitle() {
		return title;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	public String getClient() {
		return client;
	}

	public int getPrice() {
		return price;
	}

	public int getState() {
		return state;
	}

	public String getIcon() {
		return icon;
	}

	public String getPaviAddress() {
		return paviAddress;
	}

	public List<String> getPhone() {
		return phone;
	}

	/**
	 * A null array gives an empty list. An element that is not an object becomes a null entry, so
	 * the list size always equals the array length.
	 */
	public static List<Coupon> getMyCouponsFromJsonArray(JSONArray jsonArray) {
		List<Coupon> list = new ArrayList<Coupon>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getCouponFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	private static Coupon getCouponFromJsonObj(JSONObject jsonObj) {
		Coupon coupon = null;
		if (jsonObj == null) {
			coupon = null;
		} else {
			coupon = new Coupon();
			coupon.id = jsonObj.optInt("id");
			coupon.markId = jsonObj.optString("markId");
			coupon.title = jsonObj.optString("title");
			coupon.beginDate = jsonObj.optString("beginDate");
			coupon.endDate = jsonObj.optString("endDate");
			coupon.content = jsonObj.optString("content");
			coupon.extra = jsonObj.optString("extra");
			coupon.client = jsonObj.optString("client");
			// price > 0 is shown as a price, anything else as free.
			coupon.price = jsonObj.optInt("price");
			coupon.state = jsonObj.optInt("state");
			coupon.icon = jsonObj.optString("icon");
			coupon.paviAddress = jsonObj.optString("paviAddress");
			coupon.phone = new ArrayList<String>();
			JSONArray phoneArray = jsonObj.optJSONArray("phone");
			if (phoneArray != null) {
				for (int i = 0; i < phoneArray.length(); i++) {
					coupon.phone.add(phoneArray.optString(i));
				}
			}
		}
		return coupon;
	}

	@Override
	public String toString() {
		return "Coupon";
	}

	@Override
	public boolean equals(Object paramObject) {
		return false;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
