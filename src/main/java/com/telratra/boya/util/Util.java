/*
 * Shared constants and static helpers for the Android app. The integer and string fields are codes
 * that other classes compare against, such as event-bus message ids, request and result codes,
 * list flags and preference keys. Most validators read an EditText, show a Toast when the input
 * fails and return false. The school-category and grade lookups read maps held on the application
 * singleton, so they return their defaults until those maps are filled. The remaining helpers
 * compute distances, convert between dp and px, build a loading dialog, rewrite HTML image widths
 * and report network state; the Wi-Fi check also stores its result on the application singleton.
 */
package com.telratra.boya.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.widget.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @describe 项目中使用的一些获取接口返回字段变量、表标识变量等
 */
public class Util {

    public static final String TABLE_NAME = "pavis";
    public static final String TABLE_GUIDE = "guide";
    public static final String TABLE_PUSH = "push";
    public static final String SERVICE_GETUI = "com.boya.service.getui";
    public static final String PAVIS_LIST = "pavis";
    public static final String PAVIS_LONTITUDE = "longitude";
    public static final String PAVIS_LATITUDE = "latitude";
    /**
     * Route-mode codes: drive is 0, transit is 1 and walk is 2, so the numeric order differs from
     * the order of declaration.
     */
    public static final int TRANSIT_TYPE = 1;               //1 换乘
    public static final int WALK_TYPE = 2;                //2 步行
    public static final int DRIVE_TYPE = 0;                 //0 驾车
    public static final int TIME_CONN = 20000;


    public static final int EVENT_ADD = 1;                      //提交活动
    public static final int EVENTFRAGMENT_ADD = 2;
    public static final String MSG_SYS = "systemNum";           //系统消息接口字段
    public static final String MSG_PRI = "privateNum";
    public static final String MSG_CARD = "mark";               //约排卡模块接口字段

    public static final String SHOW_PAVILION = "pavilion";      //展馆列表标识
    public static final String SHOW_EVENT = "event";            //事件列表标识


    /**
     * Home-page section ids run from 1 to 5 in the order declared here.
     */
    public static final int INDEX_SCORE = 1;                //主页-积分
    public static final int INDEX_PAVILION = 2;             //主页-展馆
    public static final int INDEX_EVENT = 3;                //主页-事件
    public static final int INDEX_REVELENT = 4;             //主页-相关活动
    public static final int INDEX_FOUND = 5;                //主页-发现

    public static final int PAGE_FROMINDEX = 1;             //展馆列表里调用的展馆详情
    public static final int PAVIDETAIL_SIGNLOCAL = 2;       //从展馆详情跳转到签到界面
    public static final int PAVIDETAIL_ADDCOMMENT = 3;      //从展馆详情跳转到添加评论界面
    public static final String PAVIS_PUSH_YEAR = "pyear";
    public static final String PAVIS_PUSH_MONTH = "pmonth";

    /**
     * TYPE_PERSONAL_PAVILION (2) is declared after STATE_BINDED, so the TYPE_ codes 1 to 4 are not
     * grouped together in the source.
     */
    public static final int TYPE_EVENT = 1;                 //从“校园活动”进入活动详情
    public static final int TYPE_PERSONAL_EVENT = 3;        //个人中心“已办的活动”
    public static final int TYPE_PERSONAL_PAVILIONFROMRELA = 4;
    public static final int STATE_BINDED = 1;               //已绑定手机号
    public static final int TYPE_PERSONAL_PAVILION = 2;     //个人中心“已办的展览”

    /**
     * STATE_SUCCESS and STATE_APPLIED_START both hold 2, so code comparing a state against either
     * constant gets the same result.
     */
    public static final int STATE_APPLIED = 1;              //报名事件成功
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_APPLIED_START = 2;        //事件开始的状态码
    public static final int STATE_APPLIED_NOTSTART = 4;    //事件未开始的状态码

    /**
     * STATE_WILL and STATE_OVERDUE both hold 3, so a card state of 3 matches both names.
     */
    public static final int STATE_EXPILE = 0;               //约排卡已到期
    public static final int STATE_NORMAL = 1;               //约排卡可以使用
    public static final int STATE_WILL = 3;                 //约排卡为将到期
    public static final int STATE_OVERDUE = 3;              //约排卡过期状态码
    public static final int STATE_USED = 2;                 //约排卡已经使用

    /**
     * Event-bus message ids, each distinct within this group from 1 to 20, which lets one
     * subscriber switch on the id to tell the messages apart.
     */
    public static final int EVENTBUS_INDEX_DATA = 1;        //首页数据获取成功
    public static final int EVENTBUS_TOPTEN = 2;            //首页前十回去成功
    public static final int EVENTBUS_PAVILION = 3;          //首页展馆获取成功
    public static final int EVENTBUS_EVENT = 4;             //事件获取成功
    public static final int EVENTBUS_MORE = 5;              //更多事件获取成功
    public static final int EVENTBUS_PAVIDETAILE = 6;       //展馆详情获取成功
    public static final int EVENTBUS_ACTISHARE = 7;         //分享过后做刷新操作
    public static final int EVENTBUS_ACTISIGN = 8;          //签到成功做刷新操作
    public static final int EVENTBUS_COMMENT = 9;           //提交评论成功做刷新操作
    public static final int EVENTBUS_LOTTERY = 10;          //提交抽奖
    public static final int EVENTBUS_MYPAVI = 11;           //个人中心已办展览
    public static final int EVENTBUS_MYACTI = 12;           //个人中心为我发现
    public static final int EVENTBUS_ACTIFOUND = 13;        //首页发现的活动
    public static final int EVENTBUS_PAVILION_MORE = 14;    //更多展馆
    public static final int EVENTBUS_EVENT_MORE = 15;       //更多活动
    public static final int EVENTBUS_MYPAVI_MORE = 16;      //更多已办展览
    public static final int EVENTBUS_MYACTI_MORE = 17;      //更多为我发现
    public static final int EVENTBUS_REGIS_SUCCE = 18;      //注册成功
    public static final int EVENTBUS_LOGIN_SUCCE = 19;      //登录成功
    public static final int EVENTBUS_CLOSE_CAMERA = 20;      //关闭相机

    /**
     * Event-state codes come in several small groups whose numbers overlap, for example
     * EVENTFLAG_START and EVENTSTATE_SINGLEFULL are both 1. Check them only against a value from
     * the same group.
     */
    public static final int STATE_FULL_PEOPLE = 5;          //人数满
    public static final int EVENTFLAG_ACTING = 2;           //事件进行中标识状态码
    public static final int EVENTFLAG_START = 1;            //事件开始的状态码
    public static final int EVENTFLAG_END = 3;              //事件结束的状态码
    public static final int EVENTFLAG_FULL = 4;              //事件已满员
    public static final int STATE_EVENT_END = 6;
    public static final int EVENTSTATE_SINGLEFULL = 1;
    public static final int EVENTSTATE_MUTLIFULL = 2;

    /**
     * Login and refresh codes form a contiguous range from 101 to 109, which keeps them apart from
     * the small state codes above.
     */
    public static final int LOGIN_FROM_BIND = 101;            //登录跳转过来的标识
    public static final int LOGIN_FROM_SIGNSCORE = 102;       //登录跳转过来的标识
    public static final int LOGIN_FROM_SIGNPLACE = 103;       //签到
    public static final int LOGIN_FROM_ADDCOUPON = 104;
    public static final int LOGIN_FROM_EVENTDETAILE = 105;       //活动详情
    public static final int REFRESH_EVENTLIST = 106;           //事件列表刷新
    public static final int REFRESH_PAVILIST = 107;           //展馆列表刷新
    public static final int LOGIN_FROM_PAVIETAILE = 108;       //展馆详情
    public static final int LOGIN_CANCEL = 109;       //取消登录跳转


    /**
     * Ad-slot ids overlap: ADV_PAVILION and ADV_LOCONE are both 1, ADV_EVENT equals ADV_LOCTWO,
     * ADV_MESSAGE equals ADV_LOCTRD, and ADV_SCAN equals ADV_LOCFOUR. Only the context of use
     * tells them apart.
     */
    public static final int ADV_PAVILION = 1;
    public static final int ADV_LOCONE = 1;                 //首页广告位左侧顶部
    public static final int ADV_LOCTWO = 2;                 //首页广告位中间顶部
    public static final int ADV_LOCTRD = 3;                 //首页广告位左侧底部
    public static final int ADV_LOCFOUR = 4;                 //首页广告位右侧底部
    public static final int ADV_LOTTERY = 5;                 //个人中心广告位
    public static final int ADV_PASSPORT = 6;                 //个人中心约排卡广告位
    public static final int ADV_WECHAT = 7;                 //个人中心微信公众号广告位
    public static final int ADV_SCAN = 4;                   //扫一扫
    public static final int ADV_MESSAGE = 3;                 //获得信息
    public static final int ADV_EVENT = 2;

    /**
     * Request and result code pair for the comment screen; 1000 is the value passed out and 1001
     * is the value expected back.
     */
    public static final int COMMENT_REQUEST_CODE = 1000;    //提交评论请求吗
    public static final int COMMENT_RESULT_CODE = 1001;     //提交评论返回码
    /**
     * Label texts for the pull-to-refresh and chat-history list headers, kept as literals rather
     * than string resources.
     */
    public static final String PULLUPLABEL = "上拉刷新";
    public static final String RELEASELABEL = "松开刷新";
    public static final String PULLLABEL = "下拉刷新";
    public static final String CHATRELEASELABEL = "松开查看历史消息";
    public static final String CHATPULLUPLABEL = "上拉查看更多历史消息";
    public static final String CHATPULLLABEL = "下拉查看历史消息";
    public static final String REFRESHINGLABEL = "正在刷新...";
    public static final String CHATREFRESHINGLABEL = "加载中...";
    /**
     * Shared character limit of 20 for nickname and password input.
     */
    public static final int INPUT_LIMIT = 20;               //昵称和密码输入字符个数限制
    public static final int ERROR_NOPASSPORT = 212;         //约派卡绑定失败
    public static final int ERROR_SIGN_ILLEGAL = 300;         //签到不合法
    public static final String FLAG_NEWGUIDE = "flagnew";  //新手指导标示
    public static final String FLAG_SIGNLOCAL = "flagsign";  //签到标示
    public static final String ACTION = "com.lql.service.ServiceDemo";

    public static final String SYSTEM_DELETE = "1";
    public static final String SYSTEM_NODEL = "2";
    public static final String URL_NOPIC = "nopic";
    public static final String BONUS_ERROR = "奖品已经发完了";

    public static final int FLAG_PAVI_COUPON = 1;           //展馆详情里，广告详情
    public static final int FLAG_PAVI_SEARCH = 2;            //展馆详情里，展馆详情
    public static final int FLAG_PAVI_NORMER = 3;            //展馆详情里，正常结束
    public static final int FLAG_PAVI_ERROR = 4;              //展馆详情里，展馆出现异常结束

    public static final int FLAG_EVENT_FAMILY = 1;          //亲子
    public static final int FLAG_EVENT_AROUND = 2;          //周边
    public static final int FLAG_EVENT_TEAM = 3;            //团队

    public static final int FLAG_LOTTERY_WECHAT = 1;        //朋友圈
    public static final int FLAG_LOTTERY_WEFRIENDS = 2;     //微信
    public static final int FLAG_LOTTERY_QZONE = 3;         //QQ空间
    public static final int FLAG_LOTTERY_SINA = 4;          //新浪微博
    public static final int FLAG_LOTTERY_TECENT = 5;        //腾讯微博
    public static final int FLAG_BIND = 1;                  //绑定标志
    public static final int FLAG_SHARE_ANIM = 4;            //分享跳转动画标识
    public static final String UPLOADPHOTO = "active_uploadPhoto";
    public static final String TAG_BAND = "http://m.host.example/dianping/app/phone2.html";
    public static final String TAG_SEATLITE = "clone";
    /**
     * SharedPreferences key under which showWifiDialog stores the user's choice as a boolean.
     */
    public static final String FLAG_WIFI = "wifi";


    /**
     * Question-type codes are strings ("1" to "3"), so they must be compared with equals and not
     * as ints.
     */
    public static final String PAPER_TYPE_CHOICE = "1";     //选择题
    public static final String PAPER_TYPE_DEAD = "2";       //排序题
    public static final String PAPER_TYPE_WRITE = "3";      //问答题

    /**
     * Matches exactly one character in the range U+0391 to U+FFE5; isTextLengthValid counts each
     * such character as two length units.
     */
    private static final String CHINESE = "[\u0391-\uFFE5]";


    /**
     * 系统bar染色
     *
     * @param mTintManager
     * @param res
     */
    public static void systemBarTint(SystemBarTintManager mTintManager, int res) {
        // Tinting is switched on first, then the colour resource res is applied; only the status
        // bar is touched here.
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintResource(res);
    }

    /**
     * description:返回刷新的时间
     */
    public static String getLastUpdateLabel() {
        String label;
        // A new formatter is built on each call, so callers on different threads share no
        // formatter state; it uses the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        String date = format.format(new Date());
        // Example: at 14:05 on 3 March the result is the prefix followed by "03-03 14:05".
        label = "更新于:" + date;
        return label;
    }

    /**
     * description:通过学校类型名称返回编号值
     */
    public static String getCategory(String tmp) {
        // Reverse lookup from display name to category key. The result is "a" when the map is
        // absent or no value matches.
        String category = "a";
        if (YibanApp.getInstance().schoolInfo != null) {
            // The loop does not stop at the first match, so if two keys share a name, the last one
            // in the map's iteration order wins.
            for (String key : YibanApp.getInstance().schoolInfo.keySet()) {
                // Each map value must be non-null, because equals is called on the value and not
                // on tmp.
                if (YibanApp.getInstance().schoolInfo.get(key).equals(tmp)) {
                    category = key;
                }
            }
        }
        return category;
    }

    /**
     * description:通过学校类型返回类型名称
     */
    public static String getCategoryFromType(String tmp) {
        // Forward lookup from category key to display name, with the literal "小学" as the fallback
        // when the map is absent or the key is not found.
        String school = "小学";
        if (YibanApp.getInstance().schoolInfo != null) {
            for (String key : YibanApp.getInstance().schoolInfo.keySet()) {
                if (key.equals(tmp)) {
                    school = YibanApp.getInstance().schoolInfo.get(key);
                }
            }
        }
        return school;
    }

    /**
     * description:为学校类型列表框设置数据
     */
    public static List<String> getDataCategory() {
        // Items come out in the map's iteration order, so the list order is not guaranteed to
        // match any fixed sequence.
        List<String> data = new ArrayList<String>();
        if (YibanApp.getInstance().schoolInfo != null) {
            for (String key : YibanApp.getInstance().schoolInfo.keySet()) {
                data.add(YibanApp.getInstance().schoolInfo.get(key));
            }
        }
        return data;
    }

    /**
     * description:根据学校类型返回年级名称列表
     */
    public static List<String> getDataGrade(String tmp) {
        List<String> listGrade = new ArrayList<String>();
        if (YibanApp.getInstance().gradeInfo != null) {
            // gradeInfo maps a category key to its own map of grade code to grade name. An unknown
            // category gives null and leaves the list empty.
            HashMap<String, String> hashGrade = YibanApp.getInstance().gradeInfo.get(tmp);
            if (hashGrade != null) {
                for (String key : hashGrade.keySet()) {
                    listGrade.add(hashGrade.get(key));
                }
            }
        }
        return listGrade;
    }

    /**
     * description:根据学校类型和年级编号返回年级值
     */
    public static String getGradeName(String category, String grade) {
        // Returns "" when the category or grade code is not found; grade must be non-null, since
        // equals is called on it.
        String gradeName = "";
        if (YibanApp.getInstance().gradeInfo != null) {
            for (String key : YibanApp.getInstance().gradeInfo.keySet()) {
                if (key.equals(category)) {
                    for (String tmp : YibanApp.getInstance().gradeInfo.get(key).keySet()) {
                        if (grade.equals(tmp)) {
                            gradeName = YibanApp.getInstance().gradeInfo.get(key).get(tmp);
                        }
                    }
                }
            }
        }
        return gradeName;
    }

    /**
     * description:通过学校类型和年级返回年级编号
     */
    public static String getGradeParams(String category, String grade) {
        // Reverse of getGradeName: finds the grade code whose name equals grade, returning "" if
        // there is none. If names repeat, the last match in iteration order wins.
        String gradeParams = "";
        if (YibanApp.getInstance().gradeInfo != null) {
            for (String key : YibanApp.getInstance().gradeInfo.keySet()) {
                if (key.equals(category)) {
                    for (String tmp : YibanApp.getInstance().gradeInfo.get(key).keySet()) {
                        if (grade.equals(YibanApp.getInstance().gradeInfo.get(key).get(tmp))) {
                            gradeParams = tmp;
                        }
                    }
                }
            }
        }
        return gradeParams;
    }

    /**
     * description:根据两点的经纬度计算距离（公里）
     */
    public static double getDistatce(double lat1, double lat2, double lon1,
                                     double lon2) {
        // Haversine great-circle distance on a sphere of radius 6371 km. Note the parameter order:
        // both latitudes come first, then both longitudes, all in degrees.
        double R = 6371; // km
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1-a) gives the central angle in radians; multiplying by R
        // turns it into kilometres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        // Rounds to two decimals: 1.23456 becomes 123.456, which rounds to 123 and then divides
        // back to 1.23.
        d = Math.round(d * 100) / 100.0;
        return d;
    }

    /**
     * Phone numbers must be exactly this many characters. The value is stored as a byte but
     * compared with an int length.
     */
    private static final byte PHONE_NUM_LENGTH = 11;
    private static final char EMAIL_FLAG = '@';
    private static final String NUMS_STRING = "0123456789";

    /**
     * 判断手机号码的格式是否正确.
     * 必须同时满足三个条件：1 不为null;2 长度为11位;3 只包含数字
     * 注意：所检测的手机号码中绝对不能含空格，否则会返回false
     *
     * @param txt 需要检查的字符串
     * @return
     */
    public static boolean isPhoneNumValid(String txt) {
        // Needs text that is non-empty, exactly 11 characters and all ASCII digits: "12345678901"
        // passes, while "1234567890" and "1234567890a" fail.
        if (!TextUtils.isEmpty(txt)
                && (txt.length() == PHONE_NUM_LENGTH)
                && isStringNumeric(txt))
            return true;
        else
            return false;
    }

    /**
     * 检查输入框中的手机号码格式是否正确.
     * 必须同时满足三个条件：1 不为null;2 长度为11位;3 只包含数字
     * 注意：所检测的手机号码中绝对不能含空格，否则会返回false
     *
     * @param et 需要检查的字符串
     * @return
     */
    public static boolean isInputPhoneNumValid(EditText et) {
        // Applies the same rules as isPhoneNumValid to the field's text, but also shows the
        // invalid-phone Toast when the check fails.
        boolean result = false;
        String txt = et.getText().toString();
        if (!TextUtils.isEmpty(txt)
                && (txt.length() == PHONE_NUM_LENGTH)
                && isStringNumeric(txt))
            result = true;
        else {
            Context ctx = et.getContext();
            String msg = ctx.getString(R.string.common_phone_is_invalid);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
        return result;
    }


    /**
     * 判断字符串中是否只含有数字.
     * 注意：所检测的字符串中绝对不能含空格，否则会返回false
     *
     * @param str 需要检查的字符串
     * @return false:含有非数字字符
     */
    public static boolean isStringNumeric(String str) {
        boolean result = true;
        char temp;
        // Scans from the last character backwards and stops at the first one not found in
        // "0123456789". An empty string never enters the loop, so it returns true.
        for (int i = str.length() - 1; i >= 0; i--) {
            temp = str.charAt(i);
            if (-1 == NUMS_STRING.indexOf(temp)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 从一个对象中能解析出一个long值
     *
     * @param obj 对象
     * @return 0:传入的对象为null
     */
    public static long parseLongFromObj(Object obj) {
        // Works through toString, so an Integer 5 or the text "5" both give 5. Text that is not a
        // valid long, such as "12a", throws NumberFormatException.
        if (null == obj)
            return 0;
        return Long.parseLong(obj.toString());
    }

    /**
     * 从一个对象中能解析出一个int值
     *
     * @param obj 对象
     * @return 0:传入的对象为null
     */
    public static int parseIntFromObj(Object obj) {
        // Same as parseLongFromObj, but values outside the int range also throw
        // NumberFormatException.
        if (null == obj)
            return 0;
        return Integer.parseInt(obj.toString());
    }

    /**
     * 检查昵称的正确性
     *
     * @param et           界面中的编辑框组件
     * @param min          昵称的最小允许长度，单位：字节
     * @param max          昵称的最大允许长度，单位：字节
     * @param checkChinese true:长度不符时按中文字数提示错误
     * @return true:输入内容满足条件
     */
    public static boolean isValidNick(EditText et, int min, int max, boolean checkChinese) {
        boolean result = false;
        // The length check runs first and shows its own Toast on failure, so at most one message
        // appears per call.
        if (isTextLengthValid(et, min, max, checkChinese)) {
            // The anchors ^ and $ make find() succeed only when every character of the text is a
            // \w word character.
            String reg = "^[\\w]+$";
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(et.getText().toString());
            if (matcher.find())
                result = true;
            else {
                Context ctx = et.getContext();
                String msg = ctx.getString(R.string.common_nickname_error);
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }


    /**
     * 检查邮政编码的正确性
     *
     * @param et 界面中用于输入邮政编码的EditText控件
     * @return true:输入的内容满足要求
     */
    public static boolean isPostcode(EditText et) {
        boolean result = false;
        String txt = et.getText().toString();
        // String.matches needs the whole text to match, so only six digits with a first digit from
        // 1 to 9 pass: 100080 passes, while 012345 and 1000801 fail.
        if (txt.matches("[1-9]\\d{5}(?!\\d)"))
            result = true;
        else {
            Context ctx = et.getContext();
            String msg = ctx.getString(R.string.common_postcode_error);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * 验证是否是中文
     *
     * @param c
     * @return
     */
    private static boolean isChinese(char c) {
        // Besides ideographs, this counts CJK punctuation, general punctuation and half-width and
        // full-width forms, so a full-width comma or a curly quote also returns true.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * 判断字符串中是否包含中文
     *
     * @param strName 字符串
     * @return true:包含中文
     */
    public static boolean isChinese(String strName) {
        // Returns true at the first character that falls in one of those blocks; an empty string
        // returns false.
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (Util.isChinese(c)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 正则验证密码是否合法
     *
     * @param str
     * @return 真正则符合匹配，否则不匹配
     */
    public static boolean checkPassword(String str) {
        // Needs one or more ASCII letters, digits or underscores over the whole string; an empty
        // string fails.
        String regEx = "^[A-Za-z0-9_]+$"; // 正则表达式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    public static boolean isNumber(String str){
        // The * quantifier lets an empty string match, so isNumber("") is true while
        // isNumber("1a") is false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher match = pattern.matcher(str);
        return match.matches();
    }


    /**
     * 检查输入的密码
     *
     * @param et 用于输入密码的EditText控件
     * @return true:输入的内容满足要求
     */
    public static boolean isPasswordVaild(EditText et) {
        boolean result = false;
        String  text=et.getText().toString();
        // Rejects text only when it holds a character from isChinese's blocks; empty text and text
        // with spaces or symbols are accepted.
        if (!Util.isChinese(text))
        {
            result = true;
        }
        else
        {
            Context ctx = et.getContext();
            String msg = ctx.getString(com.telratra.boya.R.string.common_password_error);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * 检查输入的密码
     *
     * @param et 用于输入密码的EditText控件
     * @return true:输入的内容满足要求
     */
    public static boolean isPasswordVaild(EditText et, int min, int max) {
        boolean result = false;
        String text = et.getText().toString();
        int textlength = text.length();
        // The character set is checked before the length, so text that fails both checks shows
        // only the character-set message.
        if (Util.checkPassword(text)) {
            if (textlength <= max && textlength >= min) {
                result = true;
            } else {
                // The message text is fixed and does not include the min and max actually passed
                // in.
                Toast.makeText(et.getContext(), "密码长度为6~16位", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(et.getContext(), "密码只能使用英文和数字", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * 检查输入文本的长度是否合法
     *
     * @param et           用于输入昵称的EditText控件
     * @param min          输入内容允许的最小长度，单位：字节
     * @param max          输入内容允许的最大长度，单位：字节
     * @param checkChinese true:长度不符时按中文字数提示错误
     * @return true:输入的内容满足要求
     */
    public static boolean isTextLengthValid(EditText et, int min, int max, boolean checkChinese) {
        boolean result;
        int valueLength = 0;
        String text = et.getText().toString();
        // Length units count each CHINESE-range character as 2 and every other character as 1:
        // "ab中" gives 1 + 1 + 2 = 4.
        int textLength = text.length();

        // 中文字符按两个字节计算
        for (int i = 0; i < textLength; i++) {
            String temp = text.substring(i, i + 1);
            if (temp.matches(CHINESE)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        // Because && binds tighter than ||, passing min and max both as -1 switches to a non-empty
        // check: any text with at least one unit passes.
        if ((valueLength >= min && valueLength <= max)
                || min == -1 && max == -1 && valueLength != 0) {
            result = true;
        } else {
            String msg = null;
            // This empty-text message is kept only when no later branch overwrites it. With min
            // and max both -1, none of the later conditions hold, so it stays.
            if (min == -1 && max == -1 && valueLength == 0) {
                msg = et.getContext().getString(R.string.common_edittext_empty_error);
            }
            if (checkChinese && min > valueLength) {
                // The hint gives the limit as half the units for Chinese characters plus the full
                // count: min 4 gives the arguments 2 and 4.
                msg = et.getContext().getString(R.string.common_text_length_chinese_min, min / 2, min);
            } else if (checkChinese && max < valueLength && valueLength != 0) {
                msg = et.getContext().getString(R.string.common_text_length_chinese_max, max / 2, max);
            } else if (min != -1 && max != -1) {
                // Chosen when checkChinese is false and both bounds are set; it states the raw
                // unit range.
                msg = et.getContext().getString(R.string.common_text_length_min_max, min, max);
            }
            Toast.makeText(et.getContext(), msg, Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }

    /**
     * 检查输入文本的长度是否合法
     *
     * @param et           用于输入昵称的EditText控件
     * @param min          输入内容允许的最小长度，单位：字节
     * @param max          输入内容允许的最大长度，单位：字节
     * @param R_string_msg 错误时的提示字符串地址
     * @return true:输入的内容满足要求
     */
    public static boolean isTextLengthValid(EditText et, int min, int max, int R_string_msg) {
        // Unlike the overload above, this one counts String.length(), so each character is one
        // unit. A null field returns false and shows no Toast.
        boolean result = false;
        if (et != null) {
            String text = et.getText().toString();
            int textLength = text.length();
            if (textLength <= max && textLength >= min)
                result = true;
            else {
                String msg = et.getContext().getString(R_string_msg);
                Context ctx = et.getContext();
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }

    /**
     * 检查编辑框中的文本长度是否为0
     *
     * @param et  界面中的文本编辑框控件
     * @param msg 文本为空时提示中显示的字段名
     * @return true:字符串有效
     */
    public static boolean isEmptyValid(EditText et, String msg) {
        boolean result = false;
        // The text is not trimmed, so a field holding only spaces counts as filled.
        if (et.getText().toString().length() > 0)
            result = true;
        else {
            Context ctx = et.getContext();
            // The field name from msg is joined directly with the fixed suffix to form the
            // warning.
            Toast.makeText(ctx, msg + "不能为空", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * 检查文本框中的文本长度是否为0
     *
     * @param tv  界面中的文本框控件
     * @param msg 文本为空时提示中显示的字段名
     * @return true:字符串有效
     */
    public static boolean isEmptyValid(TextView tv, String msg) {
        boolean result = false;
        // TextView version of the check above, with the same rules: no trimming, and msg is used
        // as the field name.
        if (tv.getText().toString().length() > 0)
            result = true;
        else {
            Context ctx = tv.getContext();
            Toast.makeText(ctx, msg + "不能为空", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Uses the same 2-or-1 unit weighting as isTextLengthValid but shows nothing. Both bounds are
     * inclusive, and value must be non-null.
     */
    public static boolean lengthValid(String value, int min, int max) {
        int valueLength = 0;
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }

        // Example: "中文a" is 2 + 2 + 1 = 5 units, so it passes for bounds 4 and 6 and fails for
        // bounds 1 and 4.
        if (valueLength < min || valueLength > max)
            return false;
        else
            return true;
    }

    /**
     * 判断文本是否为有效的邮箱格式，该方法只进行简单的字符串位置判断
     *
     * @param et 界面中的文本编辑框控件
     * @return true:邮箱格式有效
     */
    public static boolean isTextEmailFormat(EditText et) {
        boolean result = false;
        String text = et.getText().toString();
        int length = text.length();
        // Only the first '@' is checked. "a@b" passes, "@b" and "a@" fail, and "a@@" passes
        // because the first '@' is at index 1, which is not the last index of 2.
        int index = text.indexOf(EMAIL_FLAG);

        if (index != -1 && index != 0 && index != length - 1)
            result = true;
        else {
            Context ctx = et.getContext();
            String msg = ctx.getString(R.string.common_email_is_invalid);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     *
     * @param context 上下文
     * @param dip     dp
     * @return px
     */
    public static int convertDipOrPx(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds ±0.5 before the cast, which truncates toward zero, so rounding goes half away from
        // zero. At density 1.5, 3 dp gives 4.5 + 0.5 = 5 and -3 dp gives -5.
        return (int) (dip * scale + (dip >= 0 ? 1 : -1) * 0.5f);
    }

    /**
     * 根据手机的分辨率从 显示的px 转成为 传进来的为dp
     *
     * @param context 上下文
     * @param px      px
     * @return dp
     */
    public static int convertPxOrDip(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding the other way: 10 px at density 3 gives 3.33 + 0.5 = 3.83, which truncates
        // to 3.
        return (int) (px / scale + (px >= 0 ? 1 : -1) * 0.5f);
    }


    /**
     * 获取手机的IEMI码
     *
     * @param ctx 上下文对象
     * @return IEMI码，获取不到时返回"No machine code"
     */
    public static String getAppuuid(Context ctx) {
        String appuuid;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission; a null or empty result
        // falls through to the fixed placeholder text.
        appuuid = tm.getDeviceId();
        if (TextUtils.isEmpty(appuuid)) {
            appuuid = "No machine code";
        }

        return appuuid;
    }

    public static String getVersionName(Context ctx) {
        // Stays null when the package lookup throws, so callers must handle a null version name.
        String versionName = null;
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // Flags 0 request the basic PackageInfo, which is enough to read versionName.
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 创建自定义等待框
     *
     * @param context 上下文对象
     * @param msg     显示的文本
     * @return 等待框对象，需调用show()显示
     */
    public static Dialog createLoadingDialog(Context context, String msg) {

        // Inflated with no parent; the dialog's size comes from the LayoutParams passed to
        // setContentView below.
        View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // The animation is started and the text set before the dialog exists, so the spinner is
        // already running when the caller calls show().
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // This blocks only outside touches; a Dialog stays cancelable by default, so the back key
        // can still close it.
        loadingDialog.setCanceledOnTouchOutside(false); // 点击外部不可取消
        // The content is sized as a square, with both sides set to the custom_dialog_size
        // dimension in pixels.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.custom_dialog_size),
                context.getResources().getDimensionPixelSize(R.dimen.custom_dialog_size)));// 设置布局

        return loadingDialog;

    }

    /**
     * description:判断内容字数（去掉空格后不少于10个字）
     */
    public static boolean validContent(CharSequence msg) {
        // j counts only the non-space characters copied into chars.
        int j = 0;
        if (msg != null && !"".equals(msg.toString())) {
            char temp[] = msg.toString().toCharArray();
            char chars[] = new char[temp.length];
            for (int i = 0; i < temp.length; i++) {
                // Only ASCII spaces are dropped; tabs and newlines inside the text are kept and
                // counted.
                if (temp[i] != ' ')
                    chars[j++] = temp[i];

            }
            // Example: "a b c d e f g h i j" keeps 10 letters and returns true; a null or empty
            // msg returns false.
            if (String.valueOf(chars).trim().length() >= 10) {
                return true;
            }

        }
        return false;
    }

    /**
     * description:计算内容长度
     */
    public static int caucalContent(CharSequence msg) {
        // Counts characters after the same space removal and trimming as validContent: "ab c "
        // gives 3.
        int j = 0;
        if (msg != null && !"".equals(msg.toString())) {
            char temp[] = msg.toString().toCharArray();
            char chars[] = new char[temp.length];
            for (int i = 0; i < temp.length; i++) {
                if (temp[i] != ' ')
                    chars[j++] = temp[i];

            }
            return String.valueOf(chars).trim().length();
        } else {
            return 0;
        }
    }

    /**
     * description:解析显示内容，图片宽度设为100%
     */
    public static String transHtml(String msg) {
        // Jsoup.parse wraps a fragment in html, head and body elements, so the returned string is
        // a whole document and not just the input fragment.
        Document doc_Dis = Jsoup.parse(msg);// 解析HTML字符串返回一个Document实现
        Elements ele_Img = doc_Dis.getElementsByTag("img");
        if (ele_Img.size() != 0) {
            for (Element element : ele_Img) {
                // Replaces any existing style attribute on the image entirely with the full-width
                // rule.
                element.attr("style", "width:100%");
            }
        }
        return doc_Dis.toString();
    }

    /**
     * description:判断wifi是否打开
     */
    public static boolean isWifiDataEnable(Context context) {
        boolean isWifiDataEnable = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo, returned when the device has no Wi-Fi network type, counts as not
        // connected.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        isWifiDataEnable = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        // The result is also stored on the application singleton, so calling this check updates
        // shared state.
        YibanApp.getInstance().setFlagWif(isWifiDataEnable);
        return isWifiDataEnable;
    }

    /**
     * description:判断3G网络是否打开
     */
    public static boolean isGPRSDataEnable(Context context) {
        boolean isGPRSDataEnable = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Unlike the Wi-Fi check, this one stores nothing; it only reports whether a mobile
        // connection is connected or connecting.
        isGPRSDataEnable = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        return isGPRSDataEnable;
    }

    /**
     * description:当手机不是在WIFI状态下弹出对话框
     */
    public static void showWifiDialog(Context context) {
        // The positive button stores true and the neutral button stores false under FLAG_WIFI, and
        // each then dismisses the dialog. Closing with the back key writes nothing, so the earlier
        // stored value stays.
        AlertDialog wifi_dialog = new AlertDialog.Builder(context)
                .setMessage(
                        context.getResources()
                                .getString(R.string.title_nowifi))
                .setPositiveButton(R.string.nowifi_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences.Editor edi = YibanApp
                                        .getInstance().getShareWifi().edit();
                                edi.putBoolean(FLAG_WIFI, true);
                                // commit() writes the preference synchronously before the dialog
                                // is dismissed; its boolean result is not checked.
                                edi.commit();
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(R.string.nowifi_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences.Editor edi = YibanApp
                                        .getInstance().getShareWifi().edit();
                                edi.putBoolean(FLAG_WIFI, false);
                                edi.commit();
                                dialog.dismiss();

                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        boolean isKeyBackDown = false;
                        // Only a back-key event with a repeat count of 0 dismisses the dialog;
                        // held-key repeats fall through to the default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getRepeatCount() == 0) {
                            dialog.dismiss();
                            isKeyBackDown = true;
                        }
                        return isKeyBackDown;
                    }
                }).create();
        // The dialog was just created and is not yet showing, so this check always passes and
        // show() runs on every call.
        if (!wifi_dialog.isShowing()) {
            wifi_dialog.show();
        }

    }
}
