/*
 * Holds one venue: the list parser turns each element of a JSON array into a Pavilion through the
 * public single-object parser, which also reads the nested phone, coupon and events arrays.
 * Setters exist only for pid, pname, the coordinates and flagSign, so those are the only fields a
 * caller can fill or change after parsing.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Venue (place). The lists phone, coupon and events are never null after parsing (empty when the
 * key is missing); a Pavilion built by hand from the local table holds only pid, pname and the
 * coordinates.
 */
public class Pavilion extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int pid;
	private String pname;
	private String image;
	private String time;
	private String commentNum;
	private String address;
	private String content;
	private double latitude;
	private double longitude;
	private List<String> phone;
	private List<Coupon> coupon;
	private List<Event> mEvents;
	private int flagSign;
	private int score;
	private int orderid;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getImage() {
		return image;
	}

	public String getTime() {
		return time;
	}

	public String getCommentNum() {
		return commentNum;
	}

	public String getAddress() {
		return address;
	}

	public String getContent() {
		return content;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public List<String> getPhone() {
		return phone;
	}

	public List<Coupon> getCoupon() {
		return coupon;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it also changes this venue's
	 * events.
	 */
	public List<Event> getmEvents() {
		return mEvents;
	}

	public int getFlagSign() {
		return flagSign;
	}

	public void setFlagSign(int flagSign) {
		this.flagSign = flagSign;
	}

	public int getScore() {
		return score;
	}

	public int getOrderid() {
		return orderid;
	}

	/**
	 * A null array gives an empty list; an element that is not an object gives a null entry in its
	 * slot.
	 */
	public static List<Pavilion> getPavilionListFromJsonObj(JSONArray jsonArray) {
		List<Pavilion> list = new ArrayList<Pavilion>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getPavilionFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Returns null for a null object (the detail page shows "not found" then).
	 */
	public static Pavilion getPavilionFromJsonObj(JSONObject jsonObj) {
		Pavilion pavilion = null;
		if (jsonObj == null) {
			pavilion = null;
		} else {
			pavilion = new Pavilion();
			pavilion.pid = jsonObj.optInt("pid");
			pavilion.pname = jsonObj.optString("pname");
			pavilion.image = jsonObj.optString("image");
			pavilion.time = jsonObj.optString("time");
			// commentNum is kept as text, so a numeric 7 is stored as "7".
			pavilion.commentNum = jsonObj.optString("commentNum");
			pavilion.address = jsonObj.optString("address");
			pavilion.content = jsonObj.optString("content");
			// optDouble returns NaN for a missing or non-numeric latitude or longitude, not 0, so
			// a check against 0 does not catch an absent coordinate.
			pavilion.latitude = jsonObj.optDouble("latitude");
			pavilion.longitude = jsonObj.optDouble("longitude");
			pavilion.phone = new ArrayList<String>();
			JSONArray phoneArray = jsonObj.optJSONArray("phone");
			// A missing phone key leaves the list empty; each entry is taken as text, so numbers
			// become strings.
			if (phoneArray != null) {
				for (int i = 0; i < phoneArray.length(); i++) {
					pavilion.phone.add(phoneArray.optString(i));
				}
			}
			// The coupons go through Coupon's own parser, which yields an empty list when the key
			// is missing.
			pavilion.coupon = Coupon.getMyCouponsFromJsonArray(jsonObj.optJSONArray("coupon"));
			pavilion.mEvents = Event.getEventListFromJsonObj(jsonObj.optJSONArray("events"));
			pavilion.flagSign = jsonObj.optInt("flagSign");
			pavilion.score = jsonObj.optInt("score");
			pavilion.orderid = jsonObj.optInt("orderid");
		}
		return pavilion;
	}

	@Override
	public String toString() {
		return "Pavilion";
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
