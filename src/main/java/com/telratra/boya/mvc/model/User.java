/*
 * Holds the profile of the signed-in user and keeps one shared instance in the static CurrentUser
 * field. A user is built from a login response by getUserFromLoginJson. setCurrentUser installs it
 * and writes each field to the application's user preferences. setCurrentUserFromSharePreference
 * rebuilds a user from those same keys, so the two methods must agree on key names. Login parsing
 * also hands school category and grade tables to the application object as a side effect, rather
 * than storing them on the user. The static accessors are synchronized on the class, so they never
 * run at the same time.
 */
package com.telratra.boya.mvc.model;

import android.text.TextUtils;
import android.util.Log;

import com.telratra.boya.YibanApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class User extends BaseObject {
	private static final long serialVersionUID = 1L;
	/**
	 * The shared current user. It is replaced only through the synchronized methods below, but
	 * being public it can also be read or assigned directly.
	 */
	public static User CurrentUser = null;
	
	/**
	 * Lazily creates a blank User with the field defaults when none is set, so this method never
	 * returns null. Synchronization keeps two threads from each creating their own instance.
	 */
	public static synchronized User getCurrentUser() {
		if (CurrentUser == null) {
			CurrentUser = new User();
		}
		return CurrentUser;
	}
	
	/**
	 * Replaces the current user with a fresh instance read entirely from stored preferences. Keys
	 * never saved fall back to "" for strings, 0 for the int fields and false for flagUser, so an
	 * empty store yields a blank user rather than null. Keys must match those written by
	 * setCurrentUser, e.g. "QQ" for qq, "class" for cls, "uc_head" for userIcon and
	 * "classcardSchoolRollId" for schoolCard.
	 */
	public static synchronized void setCurrentUserFromSharePreference() {
		CurrentUser = new User();
		// Refreshes the application's cached preferences handle before any read, so the values
		// below come from the handle getShareUser returns now.
		YibanApp.getInstance().shareUser = YibanApp.getInstance().getShareUser();
		CurrentUser.uid = YibanApp.getInstance().shareUser.getString("uid", "");
		CurrentUser.uname = YibanApp.getInstance().shareUser.getString("uname", "");
		CurrentUser.urealname = YibanApp.getInstance().shareUser.getString("urealname", "");
		CurrentUser.mail = YibanApp.getInstance().shareUser.getString("mail", "");
		CurrentUser.phone = YibanApp.getInstance().shareUser.getString("phone", "");
		CurrentUser.sex = YibanApp.getInstance().shareUser.getString("sex", "");
		CurrentUser.sexname = YibanApp.getInstance().shareUser.getString("sexname", "");
		CurrentUser.area = YibanApp.getInstance().shareUser.getString("area", "");
		CurrentUser.areaname = YibanApp.getInstance().shareUser.getString("areaname", "");
		CurrentUser.qq = YibanApp.getInstance().shareUser.getString("QQ", "");
		CurrentUser.cls = YibanApp.getInstance().shareUser.getString("class", "");
		CurrentUser.grade = YibanApp.getInstance().shareUser.getString("grade", "");
		CurrentUser.school = YibanApp.getInstance().shareUser.getString("school", "");
		CurrentUser.schoolType = YibanApp.getInstance().shareUser.getString("schoolType", "");
		CurrentUser.bindpassport = YibanApp.getInstance().shareUser.getInt("bindpassport", 0);
		CurrentUser.yearFlag = YibanApp.getInstance().shareUser.getInt("yearFlag", 0);
		CurrentUser.logincode = YibanApp.getInstance().shareUser.getString("logincode", "");
		CurrentUser.grade = YibanApp.getInstance().shareUser.getString("grade", "");
		CurrentUser.category = YibanApp.getInstance().shareUser.getString("category", "");
		CurrentUser.passportnum = YibanApp.getInstance().shareUser.getString("passportnum", "");
		CurrentUser.address = YibanApp.getInstance().shareUser.getString("address", "");
		CurrentUser.postcode = YibanApp.getInstance().shareUser.getString("postcode", "");
		CurrentUser.parentname = YibanApp.getInstance().shareUser.getString("parentname", "");
		CurrentUser.parentphone = YibanApp.getInstance().shareUser.getString("parentphone", "");
		CurrentUser.schoolCard = YibanApp.getInstance().shareUser.getString("classcardSchoolRollId", "");
		CurrentUser.userIcon = YibanApp.getInstance().shareUser.getString("uc_head", "");
		CurrentUser.activeNum = YibanApp.getInstance().shareUser.getString("activeNum", "");
		CurrentUser.dayNum = YibanApp.getInstance().shareUser.getString("dayNum", "");
		CurrentUser.allScore = YibanApp.getInstance().shareUser.getString("allScore", "");
		CurrentUser.ucOnline = YibanApp.getInstance().shareUser.getString("ucOnline", "");
		CurrentUser.flagUser = YibanApp.getInstance().shareUser.getBoolean("flagUser", false);
		CurrentUser.sncode = YibanApp.getInstance().shareUser.getString("sncode", "");
	}
	
	/**
	 * Makes the passed object itself the shared user (the same reference, not a copy), then
	 * persists each field under the keys that setCurrentUserFromSharePreference reads back. The
	 * user must be non-null, because the first field access would otherwise throw after
	 * CurrentUser has already been replaced.
	 */
	public static synchronized void setCurrentUser(User user) {
		if (CurrentUser == null) {
			CurrentUser = new User();
		}
		CurrentUser = user;
		YibanApp.getInstance().setShareUser("uid", user.uid);
		YibanApp.getInstance().setShareUser("uname", user.uname);
		YibanApp.getInstance().setShareUser("urealname", user.urealname);
		YibanApp.getInstance().setShareUser("mail", user.mail);
		YibanApp.getInstance().setShareUser("phone", user.phone);
		YibanApp.getInstance().setShareUser("sex", user.sex);
		YibanApp.getInstance().setShareUser("sexname", user.sexname);
		YibanApp.getInstance().setShareUser("area", user.area);
		YibanApp.getInstance().setShareUser("areaname", user.areaname);
		YibanApp.getInstance().setShareUser("QQ", user.qq);
		YibanApp.getInstance().setShareUser("class", user.cls);
		YibanApp.getInstance().setShareUser("grade", user.grade);
		YibanApp.getInstance().setShareUser("school", user.school);
		YibanApp.getInstance().setShareUser("schoolType", user.schoolType);
		// The int fields and, below, the boolean flagUser also go through setShareUser. On load
		// they are read back with getInt and getBoolean.
		YibanApp.getInstance().setShareUser("bindpassport", user.bindpassport);
		YibanApp.getInstance().setShareUser("yearFlag", user.yearFlag);
		YibanApp.getInstance().setShareUser("logincode", user.logincode);
		YibanApp.getInstance().setShareUser("category", user.category);
		YibanApp.getInstance().setShareUser("passportnum", user.passportnum);
		YibanApp.getInstance().setShareUser("address", user.address);
		YibanApp.getInstance().setShareUser("postcode", user.postcode);
		YibanApp.getInstance().setShareUser("parentname", user.parentname);
		YibanApp.getInstance().setShareUser("parentphone", user.parentphone);
		YibanApp.getInstance().setShareUser("classcardSchoolRollId", user.schoolCard);
		YibanApp.getInstance().setShareUser("uc_head", user.userIcon);
		YibanApp.getInstance().setShareUser("activeNum", user.activeNum);
		YibanApp.getInstance().setShareUser("dayNum", user.dayNum);
		YibanApp.getInstance().setShareUser("allScore", user.allScore);
		YibanApp.getInstance().setShareUser("ucOnline", user.ucOnline);
		YibanApp.getInstance().setShareUser("flagUser", user.flagUser);
		YibanApp.getInstance().setShareUser("sncode", user.sncode);
	}

	/**
	 * 通过用户登录接口返回的json构造User 对象
	 */
	public static User getUserFromLoginJson(JSONObject json) {
		// Returns null for a null JSON or one whose text is empty. Otherwise a user is always
		// returned, even when "uinfo" is missing, in which case only logincode is filled.
		if (null == json || json.toString().length() <= 0) {
			return null;
		}
		User user = new User();
		// The session id comes from the top-level "ssid", outside the "uinfo" object.
		user.logincode = json.optString("ssid");
		JSONObject userdata = json.optJSONObject("uinfo");
		if (null != userdata) {
			// isNull is true both for a JSON null and for an absent key, so either case stores ""
			// instead of whatever optString would return.
			user.uid = userdata.isNull("uid") ? "" : userdata.optString("uid");
			user.uname = userdata.isNull("uname") ? "" : userdata.optString("uname");
			user.urealname = userdata.isNull("urealname") ? "" : userdata.optString("urealname");
			user.mail = userdata.isNull("mail") ? "" : userdata.optString("mail");
			user.phone = userdata.isNull("phone") ? "" : userdata.optString("phone");
			user.sex = userdata.isNull("sex") ? "" : userdata.optString("sex");
			user.sexname = userdata.isNull("sexname") ? "" : userdata.optString("sexname");
			user.area = userdata.isNull("area") ? "" : userdata.optString("area");
			user.areaname = userdata.isNull("areaname") ? "" : userdata.optString("areaname");
			user.qq = userdata.isNull("QQ") ? "" : userdata.optString("QQ");
			user.school = userdata.isNull("school") ? "" : userdata.optString("school");
			// The JSON keys differ from the preference keys: "bindPassport" and "year_flag" here,
			// versus "bindpassport" and "yearFlag" on save. A missing key gives 0.
			user.bindpassport = userdata.optInt("bindPassport");
			user.yearFlag = userdata.optInt("year_flag");
			// Unlike the fields above, these two have no isNull guard, so a JSON null here is
			// stored as whatever optString yields for it rather than "".
			user.schoolCard = userdata.optString("classcardSchoolRollId");
			user.userIcon = userdata.optString("uc_head");
			
			String other = userdata.isNull("other") ? "" : userdata.optString("other");
			Log.d("zja", "other===" + other);
			// "other" packs school type, grade and class joined by '#'. For example, "A#B#C" gives
			// schoolType A, grade B and cls C. Two parts such as "X#Y" set only cls to Y. Any
			// other count leaves all three untouched. split drops trailing empty parts, so "A#B#"
			// counts as two parts and sets cls to B.
			if (!TextUtils.isEmpty(other.trim())) {
				String[] strs = other.split("#");
				if(strs.length == 3) {
					user.schoolType = strs[0];
					user.grade = strs[1];
					user.cls = strs[2];
				} else if(strs.length == 2) {
					user.cls = strs[1];
				}
			}
			
			// Passport details come from a nested "passport" object. When it is absent, these
			// fields keep their "" defaults.
			JSONObject extraData = userdata.optJSONObject("passport");
			if (null != extraData) {
				user.passportnum = extraData.isNull("passportsn") ? "" : extraData.optString("passportsn");
				user.address = extraData.isNull("address") ? "" : extraData.optString("address");
				user.postcode = extraData.isNull("post_code") ? "" : extraData.optString("post_code");
				user.parentname = extraData.isNull("parent_name") ? "" : extraData.optString("parent_name");
				user.parentphone = extraData.isNull("parent_phone") ? "" : extraData.optString("parent_phone");
				user.sncode = extraData.isNull("sncode") ? "" : extraData.optString("sncode");
			}

			// Copies every key of "SchoolsInfo" with its value as a string into a fresh map, which
			// replaces the application's school info rather than being kept on the user.
			JSONObject categoryData = userdata.optJSONObject("SchoolsInfo");
			if (null != categoryData) {
				HashMap<String, String> schoolInfo = new HashMap<String, String>();
				Iterator<String> keys = categoryData.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					schoolInfo.put(key, categoryData.optString(key));
				}
				YibanApp.getInstance().setSchoolInfo(schoolInfo);
			}
			// "Schools" is two levels deep: each outer key is a school stage mapping to an object
			// of grade keys to names. Stage entries whose value is not an object are left out of
			// gradeMap.
			JSONObject gradeData = userdata.optJSONObject("Schools");
			if (null != gradeData) {
				HashMap<String, HashMap<String, String>> gradeMap = new HashMap<String, HashMap<String,String>>();
				Iterator<String> keys = gradeData.keys();
				// 学段
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject gradeTmp = gradeData.optJSONObject(key);
					HashMap<String, String> grade = null;
					// 年级
					if (null != gradeTmp) {
						grade = new HashMap<String, String>();
						Iterator<String> keysGrade = gradeTmp.keys();
						while (keysGrade.hasNext()) {
							String keyGrade = keysGrade.next();
							grade.put(keyGrade, gradeTmp.optString(keyGrade));
						}
						gradeMap.put(key, grade);
					}
				}
				YibanApp.getInstance().setGradeInfo(gradeMap);
			}
			
			// When "bigData" is absent, these four string fields stay null because they have no
			// default.
			JSONObject bigData = userdata.optJSONObject("bigData");
			if (null != bigData) {
				user.activeNum = bigData.optString("activeNums");
				user.allScore = bigData.optString("allscore");
				user.dayNum= bigData.optString("day_num");
				user.ucOnline = bigData.optString("uc_online");
				// flagUser becomes true only when "flag" is exactly "old". A missing flag reads as
				// "", which gives false.
				String oldFlag = bigData.optString("flag");
				if(oldFlag.equals("old")){
					user.flagUser=true;
				}else{
					user.flagUser=false;
				}
			}
		}
		return user;
	}
	
	/**
	 * Most string fields start as "" so readers need no null checks. Exceptions: userIcon,
	 * ucOnline, allScore, dayNum and activeNum start null, while sex and area start as "1" and
	 * sexname as its matching label.
	 */
	public String uid = "";
	public String uname = "";
	public String mail = "";
	//手机号码
	public String phone = "";
	public String sex = "1";
	public String sexname = "男";
	//城市
	public String area = "1";
	//如 北京市-北京市
	public String areaname = "";
	//是否绑定柏芽
	public int bindpassport = 0;
	//是否是今年入学的
	public int yearFlag = 0;
	//用户登录SESSION
	public String logincode = "";
	//班级
	public String cls = "";
	//真实姓名
	public String urealname = "";
	//qq
	public String qq = "";
	//所在学校
	public String school = "";
	//年级
	public String grade = "";
	//分类
	public String category = "";
	//学校类型
	public String schoolType = "";
	public String passportnum = "";
	public String address = "";
	public String postcode = "";
	public String parentname = "";
	public String parentphone = "";
	//学籍号
	public String schoolCard = "";
	//用户头像
	public String userIcon;
	public String sncode = "";
	public List<String> content = new ArrayList<String>();
	public boolean flagUser;
	public String ucOnline;
	public String allScore;
	public String dayNum;
	public String activeNum;

	@Override
	public boolean equals(Object paramObject) {
		return false;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "USER";
	}
	
}
