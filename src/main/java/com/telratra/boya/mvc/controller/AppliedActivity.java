/*
 * Runs the event sign-up form. It reads the Event from the launching Intent and prefills the
 * fields from the server's stored user info, or from User.getCurrentUser() if that request fails.
 * Tapping the title bar's send button validates the form and submits it through YibanAsyTask.
 * Events whose multi flag is 1 need a session index: with several screenings the user picks one
 * from a dialog, and with exactly one the index is forced to 0. flagEdit, set by the prefill
 * callbacks, decides whether name, school and class are read from the TextViews or the EditTexts.
 * A successful sign-up posts ActionEvent(1) on EventBus and closes the screen.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.AppliedUserInfo;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Screening;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 活动报名页
 */
public class AppliedActivity extends BaseActivity{

    private EditText mNameText;
    private EditText mPhoneText;
    private EditText mSchoolText;
    private EditText mClassText;
    private EditText mHomeText;
    private LinearLayout nameNotEditLinearLayout;
    private LinearLayout schoolNotEditLinearLayout;
    private LinearLayout classNotEditLinearLayout;
    private LinearLayout linearName;
    private LinearLayout linearSchool;
    private LinearLayout linearClass;
    private TextView tvName;
    private TextView tvSchool;
    private TextView tvClass;


    /**
     * Sign-up request, built in beforeInitView and run from the send button.
     */
    private QueryApplied mAppliedQuery;

    private CustomTitleBar mTitleBar;

    private Event mEvent;

    private Context mContext;
    private Dialog mDialog;
    //多活动详情页
    private RelativeLayout multipleActRelativeLayout;
    private TextView multipleact_tv;
    //活动详情数据list
    private List<Screening> mScreenings;
    // 活动索引
    private int mIndex = -1;
    /**
     * True for campus-card users; their name, school and class sit in the tv* TextViews, and both
     * validation and submission read them from there.
     */
    private boolean flagEdit;
    private boolean flagPassport;
    private QueryAppliedUserInfo queryAppliedUserInfo;
    /**
     * Session picker dialog; a new one is built on each tap and dismissed once a row is chosen.
     */
    private AlertDialog actDialog;
    /**
     * Mirrors the event's multi flag; when true, the request adds ac_id taken from mScreenings at
     * mIndex.
     */
    private boolean isMultiact = false;
    /**
     * Submit gate, cleared when a request is sent and set back to true in
     * QueryApplied.showSuggestMsg, so repeated taps while waiting send nothing.
     */
    private boolean isBack = true;
    /**
     * Current user, captured in setViewStatus; its schoolCard decides which set of fields the
     * prefill fills.
     */
    private User user;

    @Override
    public void initIntentParam(Intent intent) {
        // Every later step dereferences mEvent, so the Intent must carry a serializable "event"
        // extra.
        mEvent = (Event) intent.getSerializableExtra("event");
    }

    @Override
    public void beforeInitView() {
        mAppliedQuery = new QueryApplied();
    }

    @Override
    public void onPageResume() {
        super.onPageResume();
        // Umeng page tracking; this onPageStart pairs with onPageEnd in onPagePause under the same
        // page name.
        MobclickAgent.onPageStart("AppliedActivity");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd("AppliedActivity");
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void initView() {
        // Paired with unregister in onDestroy; posted ActionEvents arrive at onEventMainThread.
        EventBus.getDefault().register(this);
        mScreenings = new ArrayList<Screening>();
        setContentView(R.layout.activity_applied);

        // 设置沉浸式状态栏（着色）
        Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);

        mContext = this;

        mNameText = (EditText) findViewById(R.id.et_name);
        mPhoneText = (EditText) findViewById(R.id.et_phone);
        mSchoolText = (EditText) findViewById(R.id.et_school);
        mClassText = (EditText) findViewById(R.id.et_class);
        // The class number is limited to two characters, and the submit check also rejects values
        // above 30.
        mClassText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        mHomeText = (EditText) findViewById(R.id.et_address);

        tvName = (TextView) findViewById(R.id.tv_student_name_unchange);
        tvSchool = (TextView) findViewById(R.id.tv_student_school_unchange);
        tvClass = (TextView) findViewById(R.id.tv_student_class_unchange);

        linearName = (LinearLayout) findViewById(R.id.linearNameNotedit);
        linearSchool = (LinearLayout) findViewById(R.id.linearSchoolNotedit);
        linearClass = (LinearLayout) findViewById(R.id.linearClassNotedit);
        multipleActRelativeLayout = (RelativeLayout) findViewById(R.id.multipleact_layout);
        multipleact_tv = (TextView) findViewById(R.id.multipleact_txt);

        nameNotEditLinearLayout = (LinearLayout) findViewById(R.id.nameNotEdit);
        schoolNotEditLinearLayout = (LinearLayout) findViewById(R.id.schoolNotEdit);
        classNotEditLinearLayout = (LinearLayout) findViewById(R.id.classNotEdit);

        // Replaces the empty list created above with the event's own screenings, which may be
        // null.
        mScreenings = mEvent.getScreening();
        //获取后台多活动标识
        if (mEvent.getMultiFlag() == 1) {
            //有多个活动详情可以选择
            isMultiact = true;
            // The picker row appears only with two or more screenings; with exactly one, the send
            // handler selects it automatically.
            if (mScreenings != null && mScreenings.size() > 1) {
                multipleActRelativeLayout.setVisibility(View.VISIBLE);

                multipleact_tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                            // Inflated anew on every tap, so each dialog gets a fresh list and
                            // adapter.
                            View mView = (View) LayoutInflater.from(mContext).inflate(R.layout.dialog_multiactiveapply, null);
                            ListView lvMultiact = (ListView) mView.findViewById(R.id.lvMultiact);
                            lvMultiact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Records the chosen screening; the send handler requires
                                    // mIndex above -1 before it submits a multi-session event.
                                    mIndex = position;
                                    multipleact_tv.setText(mContext.getResources().getString(R.string.page_event_time3, mScreenings.get(position).getAcTime(),
                                        mScreenings.get(position).getAcEndTime()));
                                    multipleact_tv.setTextColor(Color.parseColor("#666666"));
                                    multipleact_tv.setTextSize(16);

                                    if (actDialog != null && actDialog.isShowing()) {
                                        actDialog.dismiss();
                                    }
                                }

                            });

                            MultiactAdapter mAdapter = new MultiactAdapter();
                            lvMultiact.setAdapter(mAdapter);
                            actDialog = new AlertDialog.Builder(mContext).setView(mView).create();
                        actDialog.show();

                    }
                });

            } else {
                multipleActRelativeLayout.setVisibility(View.GONE);
            }
        } else {
            isMultiact = false;
        }
    }

    @Override
    public void setViewStatus() {
        initBar();
        //获取用户信息
        user = User.getCurrentUser();
        // Without a logged-in user no prefill request runs, and the form stays as laid out.
        if (user != null) {
            if (user.bindpassport == 1) {
                flagPassport = true;
            } else  {
                flagPassport = false;
            }
            queryAppliedUserInfo = new QueryAppliedUserInfo();
            // The request's callbacks fill the form and set flagEdit.
            queryAppliedUserInfo.doQuery();
        }
    }

    private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.event_join));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayBackBtn(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_send);
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mEvent != null) {
                    // Screenings are re-read on each tap, so the session rules follow the current
                    // event data.
                    mScreenings = mEvent.getScreening();
                    //获取后台多活动标识
                    if (mEvent.getMultiFlag() == 1) {
                        //有多个活动详情可以选择
                        isMultiact = true;
                        // A single screening has no picker, so it is selected here; for example,
                        // size 1 gives mIndex 0 and the query runs at once.
                        if (mScreenings != null && mScreenings.size() == 1) {
                            mIndex = 0;
                        }

                        if (mIndex > -1) {
                            mAppliedQuery.doQuery();
                        } else {
                            // With no session chosen (mIndex still -1), nothing is sent and a
                            // toast asks the user to pick one.
                            Toast.makeText(mContext, "请选择活动场次", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        isMultiact = false;
                        mAppliedQuery.doQuery();
                    }
                }
            }
        });
    }

    private void showLoading() {
        // A new loading dialog is created for each submit, and hideLoading dismisses only the
        // latest one, and only if it is showing.
        mDialog = Util.createLoadingDialog(this, mContext.getResources().getString(R.string.msg_submiting));
        mDialog.show();
    }

    private void hideLoading() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Used for users without a campus card: hides the linear*Notedit rows and shows the *NotEdit
     * containers; showNotEdit does the reverse.
     */
    private void showEdit() {
        linearName.setVisibility(View.GONE);
        linearSchool.setVisibility(View.GONE);
        linearClass.setVisibility(View.GONE);
        nameNotEditLinearLayout.setVisibility(View.VISIBLE);
        schoolNotEditLinearLayout.setVisibility(View.VISIBLE);
        classNotEditLinearLayout.setVisibility(View.VISIBLE);
    }

    private void showNotEdit() {
        linearName.setVisibility(View.VISIBLE);
        linearSchool.setVisibility(View.VISIBLE);
        linearClass.setVisibility(View.VISIBLE);
        nameNotEditLinearLayout.setVisibility(View.GONE);
        schoolNotEditLinearLayout.setVisibility(View.GONE);
        classNotEditLinearLayout.setVisibility(View.GONE);
    }

    /**
     * EventBus finds this method by its name and delivers ActionEvent posts here on the main
     * thread; this screen only logs them.
     */
    public void onEventMainThread(ActionEvent action) {
        Log.d("eventbus", "AppliedActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Validates the form and then posts it to active_signUp; the checks run in order: phone, then
     * class, then the isBack gate.
     */
    final class QueryApplied implements Qry {

        public void doQuery() {
            // A validation failure returns before isBack is touched, so the user can correct the
            // field and tap again.
            if (!Util.isPhoneNumValid(mPhoneText.getText().toString())) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                return;
            } else {

                if (flagEdit) {
                    // The class comes from the TextView or the EditText according to flagEdit; for
                    // example, "31" parses to 31, exceeds 30 and stops the submission, while an
                    // empty field passes.
                    if (tvClass.getText().length() > 0 && Integer.valueOf(tvClass.getText().toString()) > 30) {
                        Toast.makeText(mContext, "班级不能大于30", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    if (mClassText.getText().length() > 0 && Integer.valueOf(mClassText.getText().toString()) > 30) {
                        Toast.makeText(mContext, "班级不能大于30", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if(isBack) {
                    isBack = false;
                    showLoading();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("activeid", mEvent.getEid());
                    params.put("phone", mPhoneText.getText().toString());
                    params.put("addr", mHomeText.getText().toString());
                    // Name, school and class come from the same source that flagEdit chose for
                    // validation.
                    if (flagEdit) {
                        params.put("name", tvName.getText().toString());
                        params.put("school", tvSchool.getText().toString());
                        params.put("class", tvClass.getText().toString());
                    } else {
                        params.put("name", mNameText.getText().toString());
                        params.put("school", mSchoolText.getText().toString());
                        params.put("class", mClassText.getText().toString());
                    }
                    // ac_id comes from the chosen screening; mIndex was set by the picker or
                    // forced to 0 in the send handler.
                    if (isMultiact) {
                        if (mScreenings.size() != 0) {
                            Log.d(TAG,mScreenings.get(mIndex).getSid()+"");
                            params.put("ac_id", mScreenings.get(mIndex).getSid());
                        }
                    }
                    new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_signUp", params));
                }

            }
        }

        public boolean showSuggestMsg(Jresp result) {
            // Reopening the gate and hiding the loader lets the user try again after the server's
            // message is shown.
            isBack = true;
            hideLoading();
            showToast(result.message);
            return false;
        }

        public void showResult(JSONObject jsonObj) {
            // Notifies EventBus subscribers with ActionEvent(1), then closes the sign-up screen.
            EventBus.getDefault().post(new ActionEvent(1));
            finish();
        }

        public void showError(int errCode, String msg) {

            // Error code 300 shows no toast; every other code shows its message.
            if (errCode != 300) {
                showToast(msg);
            }
        }
    }
    final class QueryAppliedUserInfo implements Qry {

        @Override
        public void doQuery() {
            // Sends an empty parameter map.
            Map<String, Object> params = new HashMap<String, Object>();
            new YibanAsyTask(getActivity(), this).execute(new HttpQry(
                "active_getUserInformation", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // A null result leaves the form untouched.
            if (jsonObj != null ) {
                AppliedUserInfo appliedUserInfo = new AppliedUserInfo();
                appliedUserInfo = AppliedUserInfo.getAppliedUserInfoJson(jsonObj);

                // An empty or "0" schoolCard marks a user without a campus card: the values go to
                // the EditTexts and flagEdit is false. Any other value fills the TextViews and
                // sets flagEdit to true.
                if (user.schoolCard.equals("") || user.schoolCard.equals("0")) {
                    flagEdit = false;
                        //非校园卡用户
                    showEdit();
                    mNameText.setText(""+ appliedUserInfo.getUc_realname());
                    // 设置学校  班级
                    mSchoolText.setText("" + appliedUserInfo.getUc_school().trim());
                    mClassText.setText((appliedUserInfo.getUcClass().length() == 0) ? "" : appliedUserInfo.getUcClass());
                } else {
                    //校园卡用户
                    flagEdit = true;
                    showNotEdit();
                    tvName.setText("" + appliedUserInfo.getUc_realname());
                    tvSchool.setText("" + appliedUserInfo.getUc_school().trim());
                    tvClass.setText((appliedUserInfo.getUcClass().length() == 0) ? "" : appliedUserInfo.getUcClass());
                }
                // The stored phone is filled in only if it passes the same check used on submit;
                // otherwise the field keeps its current text.
                if (Util.isPhoneNumValid(appliedUserInfo.getUc_mobile().trim())) {
                    mPhoneText.setText("" + appliedUserInfo.getUc_mobile());
                }
                //设置家庭地址
                mHomeText.setText( "" + appliedUserInfo.getUc_addr());

            }
        }

        @Override
        public void showError(int errCode, String msg) {
            // After showing the message, the same branching fills the form from
            // User.getCurrentUser() instead of the server record.
            showToast(msg);

            if (user.schoolCard.equals("") || user.schoolCard.equals("0")) {
                flagEdit = false;
                //非校园卡用户
                showEdit();
                mNameText.setText(""+ User.getCurrentUser().urealname);
                // 设置学校  班级
                mSchoolText.setText("" + User.getCurrentUser().school);
                mClassText.setText((User.getCurrentUser().cls.length() == 0) ? "" : User.getCurrentUser().cls);
            } else {
                //校园卡用户
                flagEdit = true;
                showNotEdit();
                tvName.setText("" + User.getCurrentUser().urealname);
                tvSchool.setText("" + User.getCurrentUser().school);
                tvClass.setText((User.getCurrentUser().cls.length() == 0) ? "" : User.getCurrentUser().cls);
            }
            if (Util.isPhoneNumValid(User.getCurrentUser().phone.trim())) {
                mPhoneText.setText("" + User.getCurrentUser().phone);
            }
            //设置家庭地址
            mHomeText.setText( "" + User.getCurrentUser().address);
        }

    }

    /**
     * Shows each screening as one row with its start and end time, for the picker dialog.
     */
    private class MultiactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mScreenings.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Rows are recycled: a new view and holder are made only when none is passed in;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {

                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_multiactiveapply_item, null);
                mHolder.tvAct = (TextView) convertView.findViewById(R.id.tvAct);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();

            }
            mHolder.tvAct.setText(mContext.getResources().getString(R.string.page_event_time3, mScreenings.get(position).getAcTime(),
                mScreenings.get(position).getAcEndTime()));

            return convertView;
        }
    }

    /**
     * Holds the row's text view so a recycled row skips findViewById.
     */
    static class ViewHolder {

        TextView tvAct;

    }
}
