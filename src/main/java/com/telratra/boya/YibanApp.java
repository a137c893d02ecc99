/*
 * Application subclass that holds process-wide state for the app. onCreate stores the singleton,
 * initialises the map SDK, analytics and image loader, and configures a location client. Before
 * that, getInstance() returns null and getLocation has no client to use. Setters write through
 * getInstance(). Each SharedPreferences file is opened lazily and cached in a public field by
 * whichever accessor touches it first. Location results from AllLocation update longitude and
 * latitude, fill one shared ActionLocation, and post it on the default EventBus.
 */
package com.telratra.boya;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class YibanApp extends Application {
	
	/**
	 * Assigned at the start of onCreate and returned by getInstance(); null before that.
	 */
	private static YibanApp mInstance;
	
	/**
	 * Stays null until the first addActivity call creates it.
	 */
	private Stack<Activity> activityStack;
	
	/**
	 * Filled from Util.getAppuuid in onCreate.
	 */
	public String UUID;
	
	/**
	 * Filled from Util.getVersionName in onCreate.
	 */
	public String VERSON_CODE;
	
	/**
	 * Cached preference handles. Each is null until its accessor first opens the file, so code
	 * that reads these public fields directly may see null.
	 */
	public SharedPreferences ShareApp, ShareAutoLogin, shareUser, ShareGuide,
			ShareMessage, ShareWifi, PushMessage;

	public List<String> newList = new ArrayList<String>();
	
	public HashMap<String, String> schoolInfo;
	
	public HashMap<String, HashMap<String, String>> gradeInfo;
	
	public boolean flagQuti = false;
	
	public boolean flagWif = false;
	
	public boolean flagGPRS = false;
	
	/**
	 * SHAREWIFI, SHAREUSER, SHAREAPP, SHAREMESSAGE and SHAREFIRSTSTARTAPP name preference files.
	 * USER_NAME and PASS_WORD are keys inside the SHAREAPP file.
	 */
	public String SHAREWIFI = "wificontrol";
	
	public String SHAREUSER = "shareuser";
	
	public String SHAREAPP = "shareapp";
	public String AUTO_LOGIN = "auto_login";
	public String USER_NAME = "user_name";
	public String PASS_WORD = "pass_word";

	public String SHAREMESSAGE = "sharemsg";
	public String PUSHMESSAGE = "pushmsg";
	
	public String SHAREFIRSTSTARTAPP = "sharefirststartapp";
	
	public int densityDpi;
	
	private boolean flagRefreshPavi;
	
	private boolean flagRefreshEvent;
	
	public boolean isFlagRefreshPavi() {
		return flagRefreshPavi;
	}

	public void setFlagRefreshPavi(boolean flagRefreshPavi) {
		this.flagRefreshPavi = flagRefreshPavi;
	}
	
	public boolean isFlagRefreshEvent() {
		return flagRefreshEvent;
	}

	public void setFlagRefreshEvent(boolean flagRefreshEvent) {
		this.flagRefreshEvent = flagRefreshEvent;
	}


	public int screenWidth,screenHeight;
	public int flagPavi;
	public boolean eventInit = true;
	
	
	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * Set by getLocation(int, int); copied into the posted ActionLocation only when the location
	 * type is 6.
	 */
	private int mapType;
	
	public double getLongitude() {
		return longitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}
	

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Updated only on GPS, network or offline fixes, so a failed fix leaves the last good
	 * coordinates in place.
	 */
	private double longitude ;
	private double latitude;
	public boolean isChangeWifiNotify = true;

	public void setSchoolInfo(HashMap<String, String> schoolInfoMap) {
		// Writes through getInstance() rather than this, so it throws if called before onCreate
		// has stored the instance.
		getInstance().schoolInfo = schoolInfoMap;
	}
	
	public void setGradeInfo(HashMap<String, HashMap<String, String>> gradeInfoMap) {
		getInstance().gradeInfo = gradeInfoMap;
	}
	
	public boolean isFlagQuti() {
		return flagQuti;
	}

	public void setFlagQuti(boolean flagQuti) {
		getInstance().flagQuti = flagQuti;
	}
	
    public int getFlagPavi() {
		return flagPavi;
	}

	public void setFlagPavi(int flagPavi) {
		getInstance().flagPavi = flagPavi;
	}

	public static YibanApp getInstance() {
		return mInstance;
	}
	
    public boolean isEventInit() {
		return eventInit;
	}

	public void setEventInit(boolean flagEvent) {
		getInstance().eventInit = flagEvent;
	}

	public boolean isFlagWif() {
		return flagWif;
	}

	public void setFlagWif(boolean flagWif) {
		getInstance().flagWif = flagWif;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		getInstance().densityDpi = densityDpi;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		getInstance().screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		getInstance().screenHeight = screenHeight;
	}
	

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		getInstance().clientId = clientId;
	}


	public boolean isChangeWifiNotify() {
		return isChangeWifiNotify;
	}

	public void setChangeWifiNotify(boolean isChangeWifiNotify) {
		this.isChangeWifiNotify = isChangeWifiNotify;
	}

	private ActionLocation actionLocation;
	private int locaType;
	private LocationClient mClient;
	private AllLocation myListener;
	public  String clientId ;
	public SharedPreferences shareWifiNotifyTime;
	
	
	/**
	 * Appends without a duplicate check; an activity added twice appears twice in the stack.
	 */
	public void addActivity(Activity activity) {
		if(activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}
	
	
	public void finishActivity(Activity activity) {
		if(activity != null) {
			// Stack.remove drops only the first occurrence. A null activity is ignored.
			activityStack.remove(activity);
			activity.finish();
		}
	}
	
	public void finishAllActivity(){
	     // Finishes activities in the order they were added, skipping null entries, then empties
	     // the stack.
	     for(int i = 0, size = activityStack.size(); i < size; i++){
	                  if (null != activityStack.get(i)){
	                          activityStack.get(i).finish();
	                    }
	            }
	            activityStack.clear();
	 }
	    /**
	     * 退出应用程序
	     */
	public void AppExit() {
	        // Any exception from finishAllActivity, for example when no activity was ever added
	        // and the stack is still null, is swallowed here.
	        try {
	            finishAllActivity();
	       } catch (Exception e) {
	        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Stored first, so getContext and the getInstance()-based setters work for everything
		// later in startup.
		mInstance = this;
		SDKInitializer.initialize(this);
		// Turns off the analytics library's automatic activity-duration tracking.
		MobclickAgent.openActivityDurationTrack(false);

		UUID = Util.getAppuuid(this);
		VERSON_CODE = Util.getVersionName(this);

		// ImageLoader must be initialised here before any screen asks it to display an image.
		initImageLoader(getApplicationContext());
		myListener = new AllLocation();
		// The listener is registered before any start call, so the first fix delivered after
		// getLocation reaches AllLocation.
		mClient = new LocationClient(getApplicationContext());
		mClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		// Configures GPS on, high-accuracy mode, address and device-direction data, and the given
		// address and coordinate type strings.
		mClient.setLocOption(option);

		// A single ActionLocation is reused for every fix, so each EventBus post carries the same
		// object with updated fields.
		actionLocation = new ActionLocation();

	}
	
	public Context getContext(){
		return mInstance.getApplicationContext();
	}
	
	/**
	 * Handles are cached, so the open mode only matters on the first open of a file. For example,
	 * pushmsg is opened with mode 0 by getSharePush but with MODE_APPEND by clearSharePush.
	 */
	public SharedPreferences getShareAutoLogin(){
		if(ShareAutoLogin==null){
			ShareAutoLogin = getContext().getSharedPreferences("autologin", Activity.MODE_APPEND);
		}
		return ShareAutoLogin;
	}
	
	public SharedPreferences getShareGuide() {
		if (ShareGuide == null) {
			ShareGuide = getContext().getSharedPreferences("guide", 0);
		}

		return ShareGuide;
	}
	
	public SharedPreferences getShareWifi() {
        if (ShareWifi == null) {
            ShareWifi = getContext().getSharedPreferences(SHAREWIFI, 0);
        }

        return ShareWifi;
    }
	
	public SharedPreferences getSharePush() {
        if (PushMessage == null) {
            // The literal matches PUSHMESSAGE, so this is the same file that clearSharePush
            // empties.
            PushMessage = getContext().getSharedPreferences("pushmsg", 0);
        }

        return PushMessage;
    }
	public boolean clearSharePush() {
	    if(PushMessage==null){
	        PushMessage = getContext().getSharedPreferences("pushmsg",
	        Activity.MODE_APPEND);
	    }
	    Editor shareEditor = PushMessage.edit();
	    shareEditor.clear();
	    // Returns the result of commit(), which is true only if the write to storage succeeded.
	    return shareEditor.commit();
	}
	public SharedPreferences getShareMsg() {
        if (ShareMessage == null) {
            ShareMessage = getContext().getSharedPreferences(SHAREMESSAGE, Activity.MODE_APPEND);
        }

        return ShareMessage;
    }
	
	public boolean clearShareMsg(){
		if(ShareMessage==null){
			ShareMessage = getContext().getSharedPreferences(SHAREMESSAGE, Activity.MODE_APPEND);
		}
		Editor shareEditor = ShareMessage.edit();
		shareEditor.clear();
		return shareEditor.commit();
	}
	
	public boolean setShareMsg(String key,int value){
		if(ShareMessage==null){
			ShareMessage = getContext().getSharedPreferences(SHAREMESSAGE, Activity.MODE_APPEND);
		}
		Editor shareEditor = ShareMessage.edit();
		shareEditor.putInt(key, value);
		return shareEditor.commit();
	}
	
    /**
     * Writes both values in one editor, so a single commit() stores the user name and password
     * together.
     */
    public boolean setShareApp(String username, String password) {
        if (ShareApp == null) {
            ShareApp = getContext().getSharedPreferences(SHAREAPP, Activity.MODE_APPEND);
        }

        Editor editor = ShareApp.edit();
        editor.putString(USER_NAME, username);
        editor.putString(PASS_WORD, password);

        return editor.commit();
    }
    
	public SharedPreferences getShareApp() {
        if (ShareApp == null) {
            ShareApp = getContext().getSharedPreferences(SHAREAPP, Activity.MODE_APPEND);
        }

        return ShareApp;
    }
	
	public SharedPreferences getShareUser() {
        if (shareUser == null) {
            shareUser = getContext().getSharedPreferences(SHAREUSER, Activity.MODE_APPEND);
        }

        return shareUser;
    }
   
	/**
	 * Overwrites only the PASS_WORD entry and keeps USER_NAME.
	 */
	public boolean clearShareApp(){
	    if(ShareApp==null){
	        ShareApp = getContext().getSharedPreferences(SHAREAPP,
	        Activity.MODE_APPEND);
	    }
	    Editor shareEditor = ShareApp.edit();
	    shareEditor.putString(PASS_WORD, "");
	    return shareEditor.commit();
	}
	
	public boolean clearShareUser(){
	    if(shareUser==null){
	        shareUser = getContext().getSharedPreferences(SHAREUSER,
	        Activity.MODE_APPEND);
	    }
	    // Resets the in-memory current user before clearing the stored user file.
	    User.setCurrentUser(new User());
	    Editor shareEditor = shareUser.edit();
	    shareEditor.clear();
	    return shareEditor.commit();
	}
	
	public boolean clearShareWifi(){
	    if(ShareWifi==null){
	        ShareWifi = getContext().getSharedPreferences(SHAREWIFI,
	        Activity.MODE_APPEND);
	    }
	    Editor shareEditor = ShareWifi.edit();
	    shareEditor.clear();
	    return shareEditor.commit();
	}

	/**
	 * The String, boolean and int overloads differ only in the typed put call; each commits
	 * synchronously.
	 */
	public boolean setShareUser(String key, String value) {
		if (shareUser == null) {
			shareUser = getContext().getSharedPreferences(SHAREUSER, Activity.MODE_APPEND);
		}
		Editor shareEditor = shareUser.edit();
		shareEditor.putString(key, value);
		return shareEditor.commit();
	}
	
	public boolean setShareUser(String key, boolean value) {
        if (shareUser == null) {
            shareUser = getContext().getSharedPreferences(SHAREUSER, Activity.MODE_APPEND);
        }
        Editor shareEditor = shareUser.edit();
        shareEditor.putBoolean(key, value);
        return shareEditor.commit();
    }
	
	public boolean setShareUser(String key, int value) {
        if (shareUser == null) {
            shareUser = getContext().getSharedPreferences(SHAREUSER, Activity.MODE_APPEND);
        }
        Editor shareEditor = shareUser.edit();
        shareEditor.putInt(key, value);
        return shareEditor.commit();
    }
	
	/**
	 * 初始化ImageLoader
	 * @see {@link ImageLoaderConfiguration}
	 */
	public void initImageLoader(Context context) {
		// Settings are 3 loader threads at priority NORM_PRIORITY - 2 (3 on the 1–10 scale), one
		// cached size per image in memory, MD5-hashed disk-cache file names, and LIFO task order
		// so the most recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
    /**
     * The type goes into locaType for AllLocation to read. The first call starts the client, later
     * calls request a fresh fix, and mapType is left unchanged.
     */
    public void getLocation(int type) {
    	locaType = type;
		if(!mClient.isStarted()){
			mClient.start();
		}else{
			mClient.requestLocation();
		}
    }
    
    /**
     * Same as getLocation(int), but sets mapType first so a type-6 result carries it.
     */
    public void getLocation(int type , int mapType) {
    	setMapType(mapType);
    	locaType = type;
		if(!mClient.isStarted()){
			mClient.start();
		}else{
			mClient.requestLocation();
		}
    }
    
    public void clearLocation() {
    	// Does nothing if onCreate has not built the client or if the client is not running.
    	if(mClient!=null && mClient.isStarted()){
    		mClient.stop();
    	}
    }
    
    /**
     * Receives every fix from mClient on the client's callback and always ends by posting
     * actionLocation.
     */
    private class AllLocation implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);
			int locType = location.getLocType();
			// Only GPS, network and offline results update the coordinates; any other type clears
			// the address.
			if(locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
					|| locType == BDLocation.TypeOffLineLocation){
				setLongitude(location.getLongitude());
				setLatitude(location.getLatitude());
			}else{
				actionLocation.setAddr(null);
			}
			// Map type is copied only for type 6, so other types keep whatever map type the shared
			// object already held.
			if(locaType == 6){
				actionLocation.setMapType(getMapType());
			}
			actionLocation.setType(locaType);
			// GPS and network fixes set the address. An offline fix changes nothing here, so the
			// address from the previous callback stays.
			if(location.getLocType() == BDLocation.TypeGpsLocation){
				actionLocation.setAddr(location.getAddrStr());
			}else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
				actionLocation.setAddr(location.getAddrStr());
			}else if (location.getLocType() == BDLocation.TypeOffLineLocation){
				
			}else if (location.getLocType() == BDLocation.TypeServerError){
				sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
				Toast.makeText(getApplicationContext(), sb.toString()+"", Toast.LENGTH_SHORT).show();
			}else if (location.getLocType() == BDLocation.TypeNetWorkException){
				sb.append("网络不同导致定位失败，请检查网络是否通畅");
				Toast.makeText(getApplicationContext(), sb.toString()+"", Toast.LENGTH_SHORT).show();
			}else if (location.getLocType() == BDLocation.TypeCriteriaException){
				sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
				Toast.makeText(getApplicationContext(), sb.toString()+"", Toast.LENGTH_SHORT).show();
			}else {
				sb.append("网络异常，请稍候再试！");
				Toast.makeText(getApplicationContext(), sb.toString()+"", Toast.LENGTH_SHORT).show();
			}
			// Posted for every callback, including failures, where the address has been set to
			// null.
			EventBus.getDefault().post(actionLocation);
		}
    }


	public SharedPreferences getShareFirstStartAPP() {
		// Uses the same lazy open-and-cache pattern as the other preference accessors;
		// shareFirstStartApp is declared below.
		if (shareFirstStartApp == null) {
			shareFirstStartApp = getContext().getSharedPreferences(SHAREFIRSTSTARTAPP, Activity.MODE_APPEND);
		}

		return shareFirstStartApp;
	}

	public SharedPreferences shareFirstStartApp;
	public boolean setShareFirstStartAPP(String key, boolean value) {
		if (shareFirstStartApp == null) {
			shareFirstStartApp = getContext().getSharedPreferences(SHAREFIRSTSTARTAPP, Activity.MODE_APPEND);
		}
		Editor shareEditor = shareFirstStartApp.edit();
		shareEditor.putBoolean(key, value);
		return shareEditor.commit();
	}

	public SharedPreferences shareSearchHistoryItems;

	/**
	 * Stores the list as one JSON array string under key, for example the list [a, b] becomes the
	 * text ["a","b"].
	 */
	public boolean setShareSearchHistroyItems(String key,ArrayList<String> items){
		if(shareSearchHistoryItems == null){
			shareSearchHistoryItems = getContext().getSharedPreferences(SHARESEARCHHISTORYITEMS, Activity.MODE_APPEND);
		}
		JSONArray mJsonArray = new JSONArray();
		for (int i=0; i<items.size(); i++) {
			String item = items.get(i);
			mJsonArray.put(item);
		}
		Editor shareEditor = shareSearchHistoryItems.edit();
		shareEditor.putString(key, mJsonArray.toString());
		return shareEditor.commit();
	}

	/**
	 * Returns a new list on every call, never null.
	 */
	public List<String> getShareSearchHistroyItems(String key) {

		List <String> datas = new ArrayList<String>();

		if(shareSearchHistoryItems == null){
			shareSearchHistoryItems = getContext().getSharedPreferences(SHARESEARCHHISTORYITEMS, Activity.MODE_APPEND);
		}

		String result = shareSearchHistoryItems.getString(key, "");


		JSONArray array = null;
		String temp = null;
		try {
			// Text that does not parse as a JSON array, including the default used when the key is
			// missing, throws JSONException. That exception is caught, and the empty list is
			// returned.
			array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				temp = array.getString(i);
				datas.add(temp);
			}
		} catch (JSONException e) {

		}

		return datas;
	}


	/**
	 * Instance field initialisers run before any method, so this preference file name is set
	 * before the accessors above use it.
	 */
	public String SHARESEARCHHISTORYITEMS="sharesearchhistoryitems";
}
