/*
 * An Android screen that binds a student card to the current user by collecting name, ID number,
 * card number, class, phone and two verification codes. On start it fetches an image code; the
 * server returns an ssid and a Base64 image. Tapping the SMS-code label first checks the typed
 * image code with that ssid through user_verify, and only a response of 1 goes on to request the
 * SMS code, which starts a 60-second countdown on the label. The title bar's send button validates
 * every field, shows a loading dialog and posts the card data; a successful result fills the
 * current User and closes the screen. The shared fields ssid, flagProcess and
 * isFirstGetImageVerifyCode link the query classes, and several failure paths fetch a fresh image
 * code.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyStudycardActivity extends BaseActivity {

    private CustomTitleBar mTitleBar;
    private List<Integer> mList;
    private ClassAdapter mAdapter;
    private AlertDialog classDialog;
    private ListView lvClass;
    private View mClassView;
    private TextView tvClass;
    /**
     * Class number chosen in the picker dialog, 0 until a row is tapped, and sent as the "class"
     * parameter on submit.
     */
    private int classNum;
    private Context mContext;
    private RelativeLayout relaClass;

    private EditText etName, etPass, etStudy;
    private EditText etPhoneNum;

    private EditText etValidate;
    private TextView getVerifyCodeTv;
    private GetVerifyCodeQry getVerifyCodeQry;

    private Dialog mDialog;
    /**
     * Set just before the submit request and cleared in EditStudyCard.showSuggestMsg; while it is
     * true, taps on the send button return at once, so only one submission runs at a time.
     */
    private boolean flagProcess;
    private GetImageVerifyCodeQry getImageVerifyCodeQry;
    private VerifyImageCodeQry verifyImageCodeQry;
    private int width, height;

    private Bitmap imageBitmap;

    private EditText imgVerifyCode;

    private ImageView imgValidate;

    /**
     * The first image-code request sends no ssid. After the first image arrives this turns false,
     * so later requests send the stored ssid, and each new image shows a reset toast and clears
     * the typed image code.
     */
    private boolean isFirstGetImageVerifyCode = true;

    /**
     * Session id from the last user_getCode result. user_verify and Mobile_textcode both send it,
     * tying the typed code to the image that was shown.
     */
    private String ssid = "";

    /**
     * Seconds left before another SMS code may be requested; the handler resets it to 60.
     */
    private int time = 60;
    /**
     * Each run decrements time, shows it and reposts itself one second later. Starting from 60,
     * the first run shows 59. The run that takes time below 0 has already queued its repost, so
     * removeCallbacks must follow the post to cancel it; message 1 then restores the label and the
     * counter.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getVerifyCodeTv.setText(String.valueOf(--time));
            mhandler.postDelayed(runnable, 1000);
            if (time < 0) {
                mhandler.removeCallbacks(runnable);
                mhandler.sendEmptyMessage(1);
                getVerifyCodeTv.setEnabled(true);
            }
        }
    };

    /**
     * Runs on the thread that created the activity, so message 1 can change the label directly. It
     * restores the label text, sets time back to 60 and turns the text black again.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    getVerifyCodeTv.setText("获取验证码");
                    time = 60;
                    getVerifyCodeTv.setTextColor(getResources().getColor(R.color.black));
                    break;

                default:
                    break;
            }
        }

    };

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
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown, so the runnable does not keep reposting itself and touching
        // the label after the activity is destroyed.
        mhandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_stucard);
        mContext = this;
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);
        initBar();

        // Class numbers 1 through 99; the picker row at position p shows p + 1. The null checks
        // keep the existing list and adapter if initView runs again.
        if (mList == null) {
            mList = new ArrayList<Integer>();
            for (int i = 1; i < 100; i++) {
                mList.add(i);
            }
        }
        if (mAdapter == null) {
            mAdapter = new ClassAdapter();
        }
        etName = (EditText) findViewById(R.id.etName);
        etPass = (EditText) findViewById(R.id.etPass);
        etStudy = (EditText) findViewById(R.id.etStudy);

        etValidate = (EditText) findViewById(R.id.etValidate);

        tvClass = (TextView) findViewById(R.id.tvClass);
        relaClass = (RelativeLayout) findViewById(R.id.relaClass);

        imgValidate = (ImageView) findViewById(R.id.imgValidate);

        getVerifyCodeTv = (TextView) findViewById(R.id.get_verifycode_tv);

        etPhoneNum = (EditText) findViewById(R.id.etphonenum);
        getVerifyCodeQry = new GetVerifyCodeQry();

        imgVerifyCode = (EditText) findViewById(R.id.imgverifycode);
        getImageVerifyCodeQry = new GetImageVerifyCodeQry();
        verifyImageCodeQry = new VerifyImageCodeQry();

        // The first image-code request: isFirstGetImageVerifyCode is still true, so no ssid is
        // sent.
        getImageVerifyCodeQry.doQuery();

    }

    @Override
    public void setViewStatus() {
        super.setViewStatus();
        // A new dialog and list view are built on each tap. classDialog always points at the
        // latest one, which the item listener dismisses.
        relaClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                mClassView = LayoutInflater.from(mContext).inflate(R.layout.dialog_class, null);
                lvClass = (ListView) mClassView.findViewById(R.id.lvClass);
                lvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position indexes mList; for example, position 0 gives class 1 and the
                        // label "（1）班".
                        if (classDialog != null) {
                            classDialog.dismiss();
                            tvClass.setText("（" + String.valueOf(mList.get(position)) + "）班");
                            classNum = mList.get(position);
                        }

                    }
                });
                lvClass.setAdapter(mAdapter);
                builder.setView(mClassView).setCancelable(true);
                classDialog = builder.create();
                classDialog.show();
            }
        });

        getVerifyCodeTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The phone number must pass and the image code must be non-empty before the
                // server check starts. The SMS request is sent only from VerifyImageCodeQry when
                // that check succeeds.
                if (Util.isInputPhoneNumValid(etPhoneNum) && Util.isEmptyValid(imgVerifyCode, "图形验证码")) {
                    verifyImageCodeQry.doQuery();
                }
            }
        });

        // Tapping the picture requests a new image code with the current ssid.
        imgValidate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getImageVerifyCodeQry.doQuery();
            }
        });
    }

    /**
     * Lists the numbers in mList, each with the 班 suffix; the item id is simply the position.
     */
    private class ClassAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Integer getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A row layout is inflated only when there is no recycled view; a recycled view keeps
            // its holder in its tag, so findViewById runs once per row view.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class, null);
                mHolder.tvClass = (TextView) convertView.findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.tvClass.setText(getItem(position) + "班");
            return convertView;
        }

        class ViewHolder {
            TextView tvClass;

        }
    }

    private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle("学籍卡认证");
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_send);
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 轻轻的连续点点点
                if (flagProcess) {
                    return;
                }

                // Field checks come before the flag is set, so a failed check leaves the button
                // usable.
                if (!validUserInput()) {
                    return;
                }
                if (Util.isEmptyValid(etValidate, "手机验证码")) {

                    // The flag is set before the dialog and request, so taps during submission are
                    // ignored until showSuggestMsg clears it.
                    flagProcess = true;
                    mDialog = Util.createLoadingDialog(MyStudycardActivity.this, getResources().getString(R.string.msg_submiting));
                    mDialog.show();

                    EditStudyCard editStudyCard = new EditStudyCard();
                    editStudyCard.doQuery();
                } else {
                    Toast.makeText(MyStudycardActivity.this, "手机验证码输入错误", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Posts the card details to ClassCard_post and copies the returned identity data into the
     * current User.
     */
    final class EditStudyCard implements Qry {

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("real_name", etName.getText().toString());
            params.put("classcardIdentity", etPass.getText().toString());
            params.put("class_card_id", etStudy.getText().toString());
            params.put("phone", etPhoneNum.getText().toString());
            params.put("code", etValidate.getText().toString());
            // The class is sent as an int, not as the label text.
            params.put("class", classNum);

            YibanAsyTask mAsync = new YibanAsyTask(MyStudycardActivity.this, this);
            mAsync.execute(new HttpQry("ClassCard_post", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Hides the loading dialog and clears flagProcess so the send button works again; it
            // returns false.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            flagProcess = false;
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                User user = User.getCurrentUser();
                user.schoolCard = "" + jsonObj.optJSONObject("data").optString("class_card_id");// 学籍卡号
                user.urealname = "" + jsonObj.optJSONObject("data").optString("realname");// 真实姓名
                user.school = "" + jsonObj.optJSONObject("data").optString("school");// 学校
                String other = "" + jsonObj.optJSONObject("data").optString("other");// 其它信息

                // "other" holds '#'-separated parts. With three parts, for example "A#3#2",
                // schoolType is A, grade is 3 and cls is 2. With two parts, for example "X#5",
                // only cls is set, to 5. Any other count, or blank text, leaves these fields as
                // they were.
                if (!TextUtils.isEmpty(other.trim())) {
                    String[] strs = other.split("#");
                    if (strs.length == 3) {
                        user.schoolType = strs[0];
                        user.grade = strs[1];
                        user.cls = strs[2];

                    } else if (strs.length == 2) {
                        // 只有班级信息

                        user.cls = strs[1];
                    }
                }

                // The screen closes only after a non-null result.
                Toast.makeText(MyStudycardActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            // After a failed submission, a new image code is fetched. Because it is no longer the
            // first fetch, the typed image code is also cleared.
            getImageVerifyCodeQry.doQuery();
            Toast.makeText(MyStudycardActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the SMS code for the typed phone and sends the trimmed image code and the ssid. It
     * is started from VerifyImageCodeQry.
     */
    final class GetVerifyCodeQry implements Qry {

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("phone", etPhoneNum.getText().toString());
            params.put("code", "" + imgVerifyCode.getText().toString().trim());
            params.put("ssid", ssid);
            YibanAsyTask mAsync = new YibanAsyTask(MyStudycardActivity.this, this);
            mAsync.execute(new HttpQry("Mobile_textcode", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Response 1 starts the countdown at once and greys out and disables the label until
            // the handler re-enables it. Any other response fetches a new image code instead.
            if (result.response == 1) {
                mhandler.post(runnable);

                getVerifyCodeTv.setEnabled(false);
                getVerifyCodeTv.setTextColor(getResources().getColor(R.color.navi_grey));
                Toast.makeText(MyStudycardActivity.this, result.message, Toast.LENGTH_SHORT).show();
            } else {
                getImageVerifyCodeQry.doQuery();

            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                Toast.makeText(MyStudycardActivity.this, "手机验证码发送成功", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void showError(int errCode, String msg) {
            Toast.makeText(MyStudycardActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取图形验证码信息
     */
    final class GetImageVerifyCodeQry implements Qry {

        @Override
        public void doQuery() {
            // The first request sends an empty map; later requests carry the current ssid.
            Map<String, Object> params = new HashMap<String, Object>();

            if (!isFirstGetImageVerifyCode) {
                params.put("ssid", ssid);
            }

            YibanAsyTask mAsync = new YibanAsyTask(MyStudycardActivity.this, this);
            mAsync.execute(new HttpQry("user_getCode", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            if (jsonObj != null) {
                // ssid is replaced on every result, so later checks use the session of the image
                // now on screen.
                ssid = jsonObj.optString("ssid");

                String imageString = jsonObj.optString("img");
                // Keeps only the text after the first comma; for example, "head,QUJD" becomes
                // "QUJD". With no comma, indexOf gives -1, so the whole string is kept.
                imageString = imageString.substring(imageString.indexOf(",") + 1);
                // stringtoBitmap returns null when decoding fails, and the image view is then set
                // to null.
                imageBitmap = stringtoBitmap(imageString);
                imgValidate.setImageBitmap(imageBitmap);
                if (isFirstGetImageVerifyCode) {
                    isFirstGetImageVerifyCode = false;
                } else {
                    Toast.makeText(MyStudycardActivity.this, "重置图形验证码", Toast.LENGTH_SHORT).show();
                    imgVerifyCode.setText("");
                }
            }

        }

        @Override
        public void showError(int errCode, String msg) {
            Toast.makeText(MyStudycardActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证图形验证码
     */
    final class VerifyImageCodeQry implements Qry {

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ssid", ssid);
            params.put("code", "" + imgVerifyCode.getText().toString().trim());

            YibanAsyTask mAsync = new YibanAsyTask(MyStudycardActivity.this, this);
            mAsync.execute(new HttpQry("user_verify", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Only here does the flow go on to the SMS request; other responses just dismiss the
            // dialog.
            if (result.response == 1) {
                getVerifyCodeQry.doQuery();
            }

            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {

        }

        @Override
        public void showError(int errCode, String msg) {
            Toast.makeText(MyStudycardActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure because of the && short-circuit. Any
     * failure returns false before the student number check runs.
     */
    private boolean validUserInput() {

        if (Util.isEmptyValid(etName, "姓名") && Util.isEmptyValid(etPass, "证件号") && Util.isEmptyValid(etStudy, "学籍号")
                && Util.isEmptyValid(tvClass, "班级") && Util.isEmptyValid(imgVerifyCode, "图形验证码") && Util.isInputPhoneNumValid(etPhoneNum)
                && Util.isEmptyValid(etValidate, "手机验证码")) {
        } else {
            return false;
        }

        // After trimming, the student number must be non-empty and must pass Util.isNumber, or a
        // toast is shown and the submit is refused.
        String etstudyNum = etStudy.getText().toString().trim();

        if (etstudyNum == null || "".equals(etstudyNum) || !Util.isNumber(etstudyNum)) {
            Toast.makeText(mContext, "学籍号输入有误", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    /**
     * Decodes Base64 text with the DEFAULT flags and builds a Bitmap from the bytes. An exception
     * during decoding is printed and null is returned; BitmapFactory also returns null for bytes
     * that are not an image.
     */
    public Bitmap stringtoBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

}
