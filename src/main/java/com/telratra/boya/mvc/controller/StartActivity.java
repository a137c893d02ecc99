/*
 * Launch screen that decides where the app goes next. The choice depends on whether the installed
 * version code differs from the one saved in the "guide" preferences, whether a user is cached,
 * and whether the intent carried a pavilion list. toHome runs from setViewStatus and starts an
 * automatic login through AutoLoginQry, or opens the guide, the push page or, after a two-second
 * delay, the home page. AutoLoginQry's callbacks finish the routing once the server answers,
 * reading the flagFirst, shareGuide, mList and credential fields that toHome set. initView must
 * run before setViewStatus because toHome reads cal.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.db.DBHelper;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {

    /**
     * Preferences file "guide", holding the saved version code, the year and month of the last
     * first run, and the new-user flag. It is assigned in toHome before any login query starts,
     * and AutoLoginQry relies on that.
     */
    private SharedPreferences shareGuide;
    /**
     * True when this launch is the first after an install or version change; AutoLoginQry uses it
     * to send an old user straight to the big-data page.
     */
    private boolean flagFirst;
    /**
     * Credentials read from the app preferences before an automatic login and written back by
     * AutoLoginQry after it succeeds.
     */
    private String userName;
    private String userPwd;
    private Calendar cal;
    /**
     * Pavilions passed in the "pavis" extra. When non-null, the non-first-run branches and a
     * successful automatic login open PushPaviAcitivity with this list instead of the home, guide
     * or big-data page.
     */
    private List<Pavilion> mList;


    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
        if(intent.getExtras() != null){
            // Left null when the intent has no extras, which selects the normal routing in toHome.
            mList = (List<Pavilion>) intent.getExtras().getSerializable("pavis");
        }
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_start);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);//状态栏背景
        // Created once per instance; toHome takes the current year and month from it.
        if (cal == null) {
            cal = Calendar.getInstance();
        }
    }

    @Override
    public void setViewStatus() {
        // Routing starts as soon as the view status is set, so this screen shows only while the
        // version check, the login query or the two-second delay runs.
        toHome();
    }

    @Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onPageDestroy() {
        // mHandler is static and shared, so this drops every pending callback, including a delayed
        // jump to HomeActivity posted less than two seconds earlier, so it cannot start after this
        // screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onPageDestroy();
    }


    private void toHome(){
        int versionCode;
         //检测是否首次使用，或者更新了软件版本
            PackageManager pm = getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (pinfo != null) {
                versionCode = pinfo.versionCode;    //当前版本code
                shareGuide = getSharedPreferences("guide", MODE_PRIVATE);
                final SharedPreferences.Editor editor = shareGuide.edit();
                int versionCodeLocal = shareGuide.getInt("versionCode", 0);    //然后再读取本地版本code
                Log.d(TAG, "versionCodeLocal====" + versionCodeLocal + "----versionCode====" + versionCode);
                // True when no version was saved (the default 0) or the saved one differs. For
                // example, a saved 12 with 13 installed takes this first-run branch, while 13 and
                // 13 falls to the else branch.
                if (versionCodeLocal == 0 || versionCodeLocal != versionCode) {    //如果versionCode与本地版本versionCodeLocal不一致，或者本地不存在该值
                    flagFirst = true;
                    //修改自动登录状态为true
                    SharedPreferences shareAutoLogin = YibanApp.getInstance().getShareAutoLogin();
                    SharedPreferences.Editor editorAuto = shareAutoLogin.edit();
                    // Auto-login is switched on for every first run, so a cached user below is
                    // logged in whatever the earlier setting was.
                    editorAuto.putBoolean(YibanApp.getInstance().AUTO_LOGIN, true);
                    editorAuto.commit();
                    // Calendar.MONTH is zero-based, hence the +1, so January is saved as 1.
                    editor.putInt("pyear", cal.get(Calendar.YEAR));
                    editor.putInt("pmonth", cal.get(Calendar.MONTH) + 1);
                    editor.putInt("versionCode", versionCode);
                    editor.putBoolean("flagnew", false);//新用户标志为false，默认非新用户
                    // commit writes synchronously, so the new version code is stored before the
                    // login query or the guide starts.
                    editor.commit();
                    // Loads the cached user into the current-user slot; an empty uname means there
                    // is no cached user.
                    User.setCurrentUserFromSharePreference();
                    if (!"".equals(User.getCurrentUser().uname)) {    //有缓存，则自动登录
                        //检测用户是不是老用户，如果是老用户，则进入大数据页面
                        Log.d(TAG, "有储存用户数据，还没进入过大数据页面，则先自动登录，判断是否老用户");
                        userName = YibanApp.getInstance().getShareApp().getString(YibanApp.getInstance().USER_NAME, "");
                        userPwd = YibanApp.getInstance().getShareApp().getString(YibanApp.getInstance().PASS_WORD, "");
                        // On this path routing continues in AutoLoginQry's callbacks once the
                        // server answers; toHome does nothing more.
                        AutoLoginQry mLoginQry = new AutoLoginQry();
                        //开始登錄
                        mLoginQry.doQuery();
                    } else {
                        Log.d(TAG, "没有用户数据，直接进新引导页面");
                        // A first run without a cached user always shows the guide, even when a
                        // pavilion list was passed in.
                        Intent intent = new Intent(getActivity(), GuideActivity.class);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    flagFirst = false;
                    // Auto-login defaults to off when the flag was never saved, which sends the
                    // user to the push or home page without logging in.
                    if (YibanApp.getInstance().getShareAutoLogin().getBoolean(YibanApp.getInstance().AUTO_LOGIN, false)) {//检测自动登录状态
                        User.setCurrentUserFromSharePreference();
                        if (!"".equals(User.getCurrentUser().uname)) {    //有缓存，则自动登录
                            //检测用户是不是老用户，如果是老用户，则进入大数据页面
                            Log.d(TAG, "AutoLoginQry");
                            userName = YibanApp.getInstance().getShareApp().getString(YibanApp.getInstance().USER_NAME, "");
                            userPwd = YibanApp.getInstance().getShareApp().getString(YibanApp.getInstance().PASS_WORD, "");
                            AutoLoginQry mLoginQry = new AutoLoginQry();
                            mLoginQry.doQuery();
                        } else {
                            Log.d(TAG, "111====login");
                            // A passed-in list takes priority over the home page and opens at
                            // once, without the delay.
                            if(this.mList != null){
                                Log.d(TAG, "push");
                                Intent pushIntent = new Intent(this,PushPaviAcitivity.class);
                                pushIntent.putExtra("pavis", (Serializable) mList);
                                startActivity(pushIntent);
                                finish();
                            }else{
                                // The two-second delay keeps the launch screen visible before
                                // home; onPageDestroy removes the runnable if the page is
                                // destroyed first.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000); // 2000是延时时长
                            }
                        }
                    } else {
                        Log.d(TAG, "222====login");
                        // Same choice as the branch above, taken when auto-login is off.
                        if(this.mList != null){
                            Log.d(TAG, "push");
                            Intent pushIntent = new Intent(this,PushPaviAcitivity.class);
                            pushIntent.putExtra("pavis", (Serializable) mList);
                            startActivity(pushIntent);
                            finish();
                        }else{
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000); // 2000是延时时长
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, no navigation happens and this screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * Static, so every StartActivity instance shares this handler and its message queue.
     */
    private static Handler mHandler = new Handler() {
    };

    /**
     * Query object handed to YibanAsyTask together with the activity. As an inner class, its
     * callbacks read StartActivity's fields and navigate from it.
     */
    final class AutoLoginQry implements Qry {

        public AutoLoginQry() {

        }

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the user_autoLogin request with an empty parameter map; the answer is handled
            // in the callbacks below.
            new YibanAsyTask(StartActivity.this, this).execute(new HttpQry("user_autoLogin", params));

        }

        @Override
        public boolean showSuggestMsg(Jresp result) {

            // Only a response of 1 is acted on; any other value skips all routing in this method.
            if (result.response == 1) {
                //統計登陸用戶
                MobclickAgent.onProfileSignIn(userName);
                showToast(result.message);
                // The current user is replaced only when the response carries non-empty data;
                // otherwise the user loaded from preferences in toHome stays current.
                if (result.jsonData != null && result.jsonData.toString().length() > 0) {
                    User user = User.getUserFromLoginJson(result.jsonData);
                    User.setCurrentUser(user);
                }
                User mUser = User.getCurrentUser();
                //统计登陆用户
                MobclickAgent.onProfileSignIn(mUser.uname);
                // Writes the credentials read in toHome back into the app preferences.
                YibanApp.getInstance().setShareApp(userName, userPwd);
                if(mList != null){
                    Log.d(TAG, "push");
                    Intent pushIntent = new Intent(StartActivity.this,PushPaviAcitivity.class);
                    pushIntent.putExtra("pavis", (Serializable) mList);
                    startActivity(pushIntent);
                    finish();
                }else{
                    // flagUser marks an old user. The big-data page opens on a first run, or later
                    // when DBHelper has no guide record for this uname; otherwise the home page
                    // opens.
                    if (mUser.flagUser) {//老用戶，則判斷是不是第一次進入，如果是，則進入大數據頁面
                        if (flagFirst) {
                            //是第一次進入，則進入大數據頁面
                            Log.d(TAG, "第一次启动应用后，发现是老用户，还没进入过大数据页面，则进入大数据页面");
                            Intent intent = new Intent(getActivity(), BigDataActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                            if (!dbHelper.queryHasGuides(mUser.uname)) {
                                Log.d(TAG, "不是第一次启动应用,而且之前没有显示过大数据页面，则进入大数据页面");
                                Intent intent = new Intent(getActivity(), BigDataActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Log.d(TAG, "不是第一次启动应用，之前已经显示了大数据页面，则直接进首页");
                                Intent intent = new Intent(getActivity(), HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } else {
                        // New users go to the home page only when flagnew is true. toHome resets
                        // it to false on each first run, so a first run always leads a new user to
                        // the guide.
                        if (shareGuide.getBoolean("flagnew", false)) {
                            //新用戶，而且不是第一次啟動應用，則直接進首頁
                            Log.d(TAG, "新用户，而且不是第一次启动应用，则直接进首页");
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            //新用戶則進入新的引導頁面
                            Log.d(TAG, "登陆后发现是新用户，进入新的引导页面");
                            Intent intent = new Intent(getActivity(), GuideActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
            // Returns false on every path, including after navigating.
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {

        }

        @Override
        public void showError(int errCode, String msg) {
            Log.d(TAG, "自动登录失败，直接进入主页");
            // A failed automatic login goes to home even when a pavilion list was passed in.
            Intent intent = new Intent(StartActivity.this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, so pressing back on the home page
            // does not return to this or any earlier screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

}
