/*
 * Turns the server's event JSON into Event objects for display. getEventListFromJsonObj walks an
 * array and hands each element to getEventFromJsonObj, which Pavilion also reaches when it parses
 * its "events" array. getEventFromJsonObj builds a fresh Event, reads every key with org.json's
 * opt getters, and passes the "screening" array to Screening's list parser. After parsing, only
 * sigup_num and state can be changed, through their setters.
 */
package com.telratra.boya.mvc.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event (activity). flag: 1 upcoming, 2 ongoing, 3 ended. eventState: 1 full, 2 not full. state
 * is per user: 1 signed up, 2 can sign up, 3 overdue, 4 not started, 5 full, 6 ended. The dates
 * come as display strings: a day (time, endtime, siguptime, regtime) and its clock
 * (ac_time_time, ac_endtime_time, ac_siguptime_time, regtimeOther).
 */
public class Event extends BaseObject {
	private static final long serialVersionUID = 1L;
	private int eid;
	private String title;
	private String image;
	private String desc;
	private String address;
	/**
	 * Reads NaN, not 0, when the key is missing or not a number, because optDouble falls back to
	 * NaN; check with Double.isNaN before using the position.
	 */
	private double latitude;
	private double longitude;
	private String phones;
	private String time;
	private String ac_time_time;
	private String endtime;
	private String ac_endtime_time;
	private String siguptime;
	private String ac_siguptime_time;
	private String regtime;
	private String regtimeOther;
	private int sigup_num;
	private int flag;
	private int eventState;
	private int state;
	private int multiFlag;
	private List<Screening> screening;
	private int placeId;
	private String userLevel;
	private int eventScore;
	private String shareUrl;
	private String mobileShareUrl;
	private String shareContent;
	private String mobileShareContent;
	private int orderid;

	public int getEid() {
		return eid;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getDesc() {
		return desc;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getPhones() {
		return phones;
	}

	public String getTime() {
		return time;
	}

	public String getAc_time_time() {
		return ac_time_time;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getAc_endtime_time() {
		return ac_endtime_time;
	}

	public String getSiguptime() {
		return siguptime;
	}

	public String getAc_siguptime_time() {
		return ac_siguptime_time;
	}

	public String getRegtime() {
		return regtime;
	}

	public String getRegtimeOther() {
		return regtimeOther;
	}

	public int getSigup_num() {
		return sigup_num;
	}

	/**
	 * Together with setState, the only way to change a parsed Event. Every other field is set once
	 * in getEventFromJsonObj.
	 */
	public void setSigup_num(int sigup_num) {
		this.sigup_num = sigup_num;
	}

	public int getFlag() {
		return flag;
	}

	public int getEventState() {
		return eventState;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getMultiFlag() {
		return multiFlag;
	}

	public List<Screening> getScreening() {
		return screening;
	}

	public int getPlaceId() {
		return placeId;
	}

	public String getUserLevel() {
		return userLevel;
	}

	public int getEventScore() {
		return eventScore;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getMobileShareUrl() {
		return mobileShareUrl;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getMobileShareContent() {
		return mobileShareContent;
	}

	public int getOrderid() {
		return orderid;
	}

	/**
	 * A null array gives an empty list. An element that is not an object becomes a null entry, so
	 * the list size always equals the array length.
	 */
	public static List<Event> getEventListFromJsonObj(JSONArray jsonArray) {
		List<Event> list = new ArrayList<Event>();
		if (jsonArray != null) {
			// Keeps the array order and does not skip anything. For example, [{...}, 5, {...}]
			// gives a list of size 3 whose index 1 is null, so adapters must handle null rows.
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(getEventFromJsonObj(jsonArray
						.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Returns null for a null object. screening is never null (empty without the key).
	 */
	public static Event getEventFromJsonObj(JSONObject jsonObj) {
		Event event = null;
		if (jsonObj == null) {
			event = null;
		} else {
			// A new instance on each call, so two parses of the same JSON share no state.
			event = new Event();
			// optInt yields 0 and optString yields "" for a missing or unconvertible key, so an
			// absent eid reads as 0 and an absent title as an empty string, not null.
			event.eid = jsonObj.optInt("eid");
			event.title = jsonObj.optString("title");
			event.image = jsonObj.optString("image");
			event.desc = jsonObj.optString("desc");
			event.address = jsonObj.optString("address");
			event.latitude = jsonObj.optDouble("latitude");
			event.longitude = jsonObj.optDouble("longitude");
			event.phones = jsonObj.optString("phones");
			event.time = jsonObj.optString("time");
			event.ac_time_time = jsonObj.optString("ac_time_time");
			event.endtime = jsonObj.optString("endtime");
			event.ac_endtime_time = jsonObj.optString("ac_endtime_time");
			event.siguptime = jsonObj.optString("siguptime");
			event.ac_siguptime_time = jsonObj.optString("ac_siguptime_time");
			event.regtime = jsonObj.optString("regtime");
			event.regtimeOther = jsonObj.optString("regtimeOther");
			event.sigup_num = jsonObj.optInt("sigup_num");
			event.flag = jsonObj.optInt("flag");
			event.eventState = jsonObj.optInt("eventState");
			event.state = jsonObj.optInt("state");
			event.multiFlag = jsonObj.optInt("multiFlag");
			// optJSONArray returns null when "screening" is missing or not an array. The list
			// parser turns that into an empty list.
			event.screening = Screening.getScreeningListFromJsonObj(jsonObj.optJSONArray("screening"));
			event.placeId = jsonObj.optInt("placeId");
			event.userLevel = jsonObj.optString("userLevel");
			event.eventScore = jsonObj.optInt("eventScore");
			event.shareUrl = jsonObj.optString("shareUrl");
			event.mobileShareUrl = jsonObj.optString("mobileShareUrl");
			event.shareContent = jsonObj.optString("shareContent");
			event.mobileShareContent = jsonObj.optString("mobileShareContent");
			event.orderid = jsonObj.optInt("orderid");
		}
		return event;
	}

	@Override
	public String toString() {
		return "Event";
	}

	/**
	 * Returns false even for the same instance, so List.contains, indexOf and remove(Object) never
	 * match an Event; find events by eid instead.
	 */
	@Override
	public boolean equals(Object paramObject) {
		return false;
	}

	/**
	 * A constant 0 puts every Event in the same bucket of a HashMap or HashSet.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
}
