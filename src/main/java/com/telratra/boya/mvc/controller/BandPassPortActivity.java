/*
 * Binds a student passport and edits the student profile, then optionally signs the student up for
 * an event. initIntentParam reads the follow-up mode, initView registers with EventBus and finds
 * the read-only views, and setViewStatus runs init, which fills both the editable and the
 * read-only views from the current User. The title bar send button validates the form and calls
 * doQuery, which posts "place_bindPassport" through YibanAsyTask with this activity as the Qry
 * callback. showSuggestMsg clears the loading dialog and the submit guard. showResult writes the
 * fields to the shared user store, reloads the current user, then finishes, signs up for the event
 * through QueryApplied, opens MyPavilionActivity or returns result 100, depending on transType.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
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
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.ActionEvent;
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @Description: 绑定护照页面activity
 */
public class BandPassPortActivity extends BaseActivity implements Qry {

    /**
     * Placeholder labels for the two pickers; the send handler compares the picker text against
     * them to detect that no school type or grade was chosen.
     */
    private static final String SCHOOL_TYPE = "学校种类:请选择";
    private static final String GRADE_TYPE = "年级:请选择";
    /**
     * Set in showResult when the event has more than one screening; QueryApplied.doQuery reads it
     * to decide whether to send "ac_id".
     */
    private boolean isMultiact = false;
    /**
     * True when the current user's schoolCard is neither "" nor "0". It selects the read-only
     * layout, the shorter validation and the source of name and school in doQuery.
     */
    private boolean flagCard;
    /**
     * Double-submit guard. The send click sets it, and it is cleared when validation fails or in
     * showSuggestMsg, so a second tap while a request is running does nothing.
     */
    private boolean flagLoad;
    private EditText et_passport_num, et_student_name,
            et_student_school, et_student_class, et_student_qq, et_student_address, et_student_postcode,
            et_parent_name, et_parent_phone;
    private TextView tv_student_phone, tv_student_email;
    private TextView tvStuNameNotedit, tvStuSchoolNotedit;

    private RelativeLayout relaStuNameNotEdit, relaStuNameEdit,
            relaStuSchoolNotEdit;
    private View mCategoryView;
    private View mGradeView;
    private TextView tvCategory, tvGrade;
    private TextView tvStuClassNotedit, tvStuGradeNotedit, tvStuSchoolTypeNotedit;
    private LinearLayout linearStuCanEdit;
    private ListView lvCategory, lvGrade;
    private AlertDialog categoryDialog, gradeDialog;
    private CategoryAdapter categoryAdapter;
    private GradeAdapter gradeAdapter;
    /**
     * School type code, from Util.getCategory on a picked label or from user.schoolType in init;
     * the grade picker refuses to open while it is null or empty.
     */
    private String schoolType;
    /**
     * Grade labels for the current schoolType, loaded just before GradeAdapter is attached,
     * because GradeAdapter reads this list directly.
     */
    private List<String> listGrade;
    private CustomTitleBar mTitleBar;
    private Context mContext;
    private Dialog mDialog;
    private String selectGrade; // 提交时服务器年级
    private String selectGradeTmp; // 当前选择的年级
    private String tmpGrade; // 用户年级
    private int transType=0;// 来自intent的"type"，决定绑定成功后的操作
    private Event mEvent;
    private List<Screening> mScreenings;
    private AlertDialog acDialog;
    /**
     * Position of the chosen screening in mScreenings; set to -1 when the picker is cancelled and
     * after the sign-up response.
     */
    private int mIndex;
    private QueryApplied mApplied;

    @Override
    public void initIntentParam(Intent intent) {
        // Only type 1 carries an Event under "event"; for types 0, 2 and 4, mEvent stays null.
        transType = intent.getIntExtra("type", 0);
        if(transType==1)
            mEvent = (Event) intent.getSerializableExtra("event");
    }


    @Override
    public void onPageResume() {
        super.onPageResume();
        // Umeng page tracking; the start/resume here is paired with the end/pause in onPagePause
        // using the same TAG.
        MobclickAgent.onPageStart(TAG); // 统计页面
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void beforeInitView() {

        super.beforeInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView so the bus no longer holds this activity after
        // destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView() {
        // Registering here makes onEventMainThread receive ActionEvent posts, including the one
        // QueryApplied posts on a successful sign-up.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_band_pass_port);

        SystemBarTintManager mSystemBarTintManager = new SystemBarTintManager(
                this);
        Util.systemBarTint(mSystemBarTintManager,R.color.navi_green);
        mContext = this;

        relaStuNameNotEdit = (RelativeLayout) findViewById(R.id.relaStuNameNotEdit);
        relaStuNameEdit = (RelativeLayout) findViewById(R.id.relaStuNameEdit);
        linearStuCanEdit = (LinearLayout) findViewById(R.id.linearStuCanEdit);
        relaStuSchoolNotEdit = (RelativeLayout) findViewById(R.id.relaStuSchoolNotEdit);
        tvStuNameNotedit = (TextView) findViewById(R.id.tv_student_nameNotEdit);
        tvStuSchoolNotedit = (TextView) findViewById(R.id.tv_student_schoolNotEdit);
        tvStuSchoolTypeNotedit = (TextView) findViewById(R.id.tv_student_schooltypeNotEdit);
        tvStuGradeNotedit = (TextView) findViewById(R.id.tv_student_gradeNotEdit);
        tvStuClassNotedit = (TextView) findViewById(R.id.tv_student_classNotEdit);

    }

    @Override
    public void setViewStatus() {
        // Starts as an empty list; showResult replaces it with the event's screenings before
        // MultiactAdapter reads it.
        mScreenings = new ArrayList<Screening>();
        init();
    }

    private void initBar() {
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources()
                .getString(R.string.page_person_info));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayBackBtn(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_send);
        // The send handler branches on flagCard: the read-only mode checks only contact fields,
        // while the editable mode also requires a school type and a grade to be picked.
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the guard is already set, the tap is ignored; every failing branch below
                // must clear it again or the button stays dead.
                if (!flagLoad) {
                    flagLoad = true;
                    if (flagCard) {
                        if (validUserNotEditInput()) {
                            doQuery();
                        } else {
                            flagLoad = false;
                        }

                    } else {
                        if (validUserInput()) {
                            // Still showing the placeholder means the picker was never used; a
                            // toast is shown and the guard is released without sending.
                            if (SCHOOL_TYPE.equals(tvCategory.getText()
                                    .toString())) {
                                Toast.makeText(mContext, "请选择学校种类",
                                        Toast.LENGTH_SHORT).show();
                                flagLoad = false;
                            } else if (GRADE_TYPE.equals(tvGrade.getText()
                                    .toString())) {
                                Toast.makeText(mContext, "请选择年级",
                                        Toast.LENGTH_SHORT).show();
                                flagLoad = false;

                            } else if (GRADE_TYPE.equals(tvGrade.getText()
                                    .toString())) {
                                Toast.makeText(mContext, "请选择年级",
                                        Toast.LENGTH_SHORT).show();
                                flagLoad = false;
                            } else {
                                doQuery();

                            }
                        } else {
                            flagLoad = false;
                        }
                    }
                }
            }
        });

    }

    private void init() {
        initBar();

        et_passport_num = (EditText) findViewById(R.id.et_passport_num);
        et_student_name = (EditText) findViewById(R.id.et_student_name);
        tv_student_phone = (TextView) findViewById(R.id.tv_student_phone);
        et_student_school = (EditText) findViewById(R.id.et_student_school);
        et_student_class = (EditText) findViewById(R.id.et_student_class);
        et_student_qq = (EditText) findViewById(R.id.et_student_qq);
        tv_student_email = (TextView) findViewById(R.id.tv_student_email);
        et_student_address = (EditText) findViewById(R.id.et_student_address);
        et_student_postcode = (EditText) findViewById(R.id.et_student_postcode);
        et_parent_name = (EditText) findViewById(R.id.et_parent_name);
        et_parent_phone = (EditText) findViewById(R.id.et_parent_phone);

        categoryAdapter = new CategoryAdapter();
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvCategory.setText(SCHOOL_TYPE);
        // Each click inflates a fresh dialog and ListView, but the same categoryAdapter is reused,
        // so the category list comes from Util.getDataCategory every time.
        tvCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                mCategoryView = LayoutInflater.from(mContext).inflate(
                        R.layout.dialog_category, null);
                lvCategory = (ListView) mCategoryView
                        .findViewById(R.id.lvCategory);
                lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (categoryDialog != null) {
                            categoryDialog.dismiss();
                            TextView tvCate = (TextView) view
                                    .findViewById(R.id.tvText);
                            // The code is derived from the tapped row's label, so the row text
                            // must be a label Util.getCategory knows.
                            schoolType = Util.getCategory(tvCate.getText()
                                    .toString());
                            tvCategory.setText("学校种类:" + tvCate.getText());
                            // The grade label is reset because the list of valid grades depends on
                            // the school type just chosen.
                            tvGrade.setText(GRADE_TYPE);

                        }
                    }
                });
                lvCategory.setAdapter(categoryAdapter);
                builder.setView(mCategoryView).setCancelable(true);
                categoryDialog = builder.create();
                categoryDialog.show();
            }
        });

        gradeAdapter = new GradeAdapter();
        tvGrade = (TextView) findViewById(R.id.tvGrade);
        tvGrade.setText(GRADE_TYPE);
        tvGrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grade list needs a school type; without one, only a toast is shown.
                if (schoolType != null && !"".equals(schoolType)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    mGradeView = LayoutInflater.from(mContext).inflate(
                            R.layout.dialog_category, null);
                    lvGrade = (ListView) mGradeView
                            .findViewById(R.id.lvCategory);
                    lvGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            if (gradeDialog != null) {
                                gradeDialog.dismiss();
                                TextView tvGradeTmp = (TextView) view
                                        .findViewById(R.id.tvText);
                                // Holds the display label of the grade; doQuery converts it to the
                                // server value with Util.getGradeParams.
                                selectGradeTmp = tvGradeTmp.getText()
                                        .toString();
                                tvGrade.setText("年级:"
                                        + tvGradeTmp.getText().toString());

                            }
                        }
                    });
                    // Must run before setAdapter, since GradeAdapter.getCount reads listGrade.
                    listGrade = Util.getDataGrade(schoolType);
                    lvGrade.setAdapter(gradeAdapter);
                    builder.setView(mGradeView).setCancelable(true);
                    gradeDialog = builder.create();
                    gradeDialog.show();
                } else {
                    Toast.makeText(mContext, "请先选择学校种类", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        User user = User.getCurrentUser();
        // Example: schoolCard "" or "0" gives flagCard false and the editable layout; any other
        // value, such as "12", gives the read-only layout.
        if (user.schoolCard.equals("") || user.schoolCard.equals("0")) {
            flagCard = false;
        } else {
            flagCard = true;
        }
        Log.d(TAG, "flagCard===="+flagCard);
        if (flagCard) {
            showNotEdit();
        } else {
            showEdit();
        }

        // Prefills the picker state from the saved profile so an unchanged user can submit without
        // reopening the pickers.
        if (!TextUtils.isEmpty(user.schoolType.trim())) {

            tvStuSchoolTypeNotedit.setText(Util.getCategoryFromType(user.schoolType));
            tvCategory.setText("学校种类:"+Util.getCategoryFromType(user.schoolType));
            schoolType=user.schoolType; //设置全局的schoolType

            Log.d("BandPassPortActivity", "schoolType===" + schoolType);
            if(!TextUtils.isEmpty(user.grade.trim())){
                // Converts the stored grade code to its label using the stored type;
                // selectGradeTmp is seeded with it so doQuery can convert it back to the server
                // value.
                tmpGrade=Util.getGradeName(user.schoolType,user.grade);
                selectGradeTmp = tmpGrade;
                Log.d("BandPassPortActivity", "selectGradeTmp===" + selectGradeTmp);
                tvStuGradeNotedit.setText(tmpGrade);
                tvGrade.setText("年级:"+tmpGrade);

            }

        }

        // Both the editable and the read-only views get the same values, so whichever layout
        // flagCard chose shows the saved data, and QueryApplied can read the editable fields even
        // in read-only mode.
        et_student_class.setText("" + user.cls.trim());
        tvStuClassNotedit.setText(""+user.cls.trim());
        tv_student_phone.setText("" + user.phone.trim());
        tv_student_email.setText("" + user.mail.trim());
        et_student_name.setText("" + user.urealname.trim());
        tvStuNameNotedit.setText("" + user.urealname.trim());
        et_student_school.setText("" + user.school.trim());
        tvStuSchoolNotedit.setText("" + user.school.trim());
        et_student_qq.setText("" + user.qq.trim());
        et_student_address.setText("" + user.address.trim());
        et_student_postcode.setText("" + user.postcode.trim());
        et_parent_name.setText("" + user.parentname.trim());
        et_parent_phone.setText("" + user.parentphone.trim());

    }

    private boolean validUserInput() {

        // The && chain stops at the first failing check, so isNumber runs only once the class
        // field has passed the empty check, and later checks are skipped.
        if (Util.isEmptyValid(et_passport_num, "护照编码")
                && Util.isEmptyValid(et_student_name, "学生姓名")
                && Util.isEmptyValid(et_student_school, "学生学校")
                && Util.isEmptyValid(et_student_class, "学生班级")
                && isNumber(et_student_class)
                && Util.isEmptyValid(et_student_qq, "学生qq")
                && Util.isEmptyValid(et_student_address, "学生地址")
                && Util.isPostcode(et_student_postcode)
                && Util.isEmptyValid(et_parent_name, "家长姓名")
                && Util.isInputPhoneNumValid(et_parent_phone) ) {
            // isNumber runs earlier in the chain, so only digits reach the BigInteger parse, which
            // accepts any length. For example, "31" is rejected with a toast and "30" passes.
            if(new BigInteger(et_student_class.getText().toString()).compareTo(BigInteger.valueOf(30))>0){
                // Falls through to return false, so the send handler releases its guard.
                Toast.makeText(mContext, "班级不能大于30", Toast.LENGTH_SHORT).show();
            }else{
              return true;
            }

        }

        return false;
    }

    private boolean validUserNotEditInput() {

        // In read-only mode name, school, grade and class are not editable, so only the contact
        // fields are checked; the passport number is not checked on this path.
        if (Util.isEmptyValid(et_student_qq, "学生qq")
                && Util.isEmptyValid(et_student_address, "学生地址")
                && Util.isPostcode(et_student_postcode)
                && Util.isEmptyValid(et_parent_name, "家长姓名")
                && Util.isInputPhoneNumValid(et_parent_phone) ) {
            return true;
        }
        return false;
    }

    @Override
    public void doQuery() {

        // The loading dialog is stored in mDialog so showSuggestMsg can dismiss it when the
        // response arrives.
        mDialog = Util.createLoadingDialog(this, getResources()
                .getString(R.string.msg_submiting));
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();

        // Fields sent in both modes; phone and email come from TextViews the user cannot type
        // into, holding the values loaded in init.
        params.put("sn", et_passport_num.getText().toString());
        params.put("stuPhone", tv_student_phone.getText().toString());
        params.put("QQ", et_student_qq.getText().toString());
        params.put("email", tv_student_email.getText().toString());
        params.put("address", et_student_address.getText().toString());
        params.put("postCode", et_student_postcode.getText().toString());
        params.put("parentName", et_parent_name.getText().toString());
        params.put("parentPhone", et_parent_phone.getText().toString());

        // The editable mode sends the typed name, school and class, the picked type and the grade
        // converted from its label. The read-only mode sends only name and school, taken from the
        // read-only views.
        if (!flagCard) {
            params.put("stuName", et_student_name.getText().toString());
            params.put("school", et_student_school.getText().toString());
            params.put("schoolType", schoolType);
            selectGrade = Util.getGradeParams(schoolType, selectGradeTmp);
            params.put("grade", selectGrade);
            params.put("class", et_student_class.getText().toString());
        } else {
            params.put("stuName", tvStuNameNotedit.getText().toString());
            params.put("school", tvStuSchoolNotedit.getText().toString());
        }

        // Response callbacks come back to this activity's showSuggestMsg, showResult and
        // showError.
        new YibanAsyTask(this, this).execute(new HttpQry("place_bindPassport",
                params));
    }

    @Override
    public boolean showSuggestMsg(Jresp result) {
        // Dismissed before anything else so the dialog does not stay up after a failed response.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        Log.d(TAG, "result.response===="+result.response+"----result.message===="+result.message+"----result.data===="+result.data);
        // Re-enables the send button whatever the outcome.
        flagLoad = false;
        // Response 1 shows the server message and stores the submitted passport number both on the
        // in-memory user and in the shared store under "sncode".
        if (result.response == 1) {
            showToast(result.message);
            User.getCurrentUser().sncode = et_passport_num.getText()
                    .toString(); // 更新
            YibanApp.getInstance().setShareUser("sncode",
                    User.getCurrentUser().sncode);

        }

        return false;
    }


    @Override
    public void showResult(JSONObject jsonObj) {

        // The profile fields are saved only in editable mode; the school type code is stored under
        // both "category" and "schoolType".
        if (!flagCard) {
            YibanApp.getInstance().setShareUser("urealname",
                    et_student_name.getText().toString());
            YibanApp.getInstance().setShareUser("class",
                    et_student_class.getText().toString());
            YibanApp.getInstance().setShareUser("school",
                    et_student_school.getText().toString());
            YibanApp.getInstance().setShareUser("category", schoolType);
            YibanApp.getInstance().setShareUser("schoolType", schoolType);
            YibanApp.getInstance().setShareUser("grade",
                    selectGrade);
        }

        // Records the bound state independently of the mode.
        YibanApp.getInstance().setShareUser("bindpassport", 1);

        YibanApp.getInstance().setShareUser("phone",
                tv_student_phone.getText().toString());
        YibanApp.getInstance().setShareUser("QQ",
                et_student_qq.getText().toString());
        YibanApp.getInstance().setShareUser("email",
                tv_student_email.getText().toString());
        if (jsonObj != null){
            // The stored passport number is the "sn" value inside the response's "data" object,
            // not the typed field.
            YibanApp.getInstance().setShareUser("passportnum",
                    ""+ jsonObj.optJSONObject("data").optString("sn"));
        }

        YibanApp.getInstance().setShareUser("address",
                et_student_address.getText().toString());
        YibanApp.getInstance().setShareUser("postcode",
                et_student_postcode.getText().toString());
        YibanApp.getInstance().setShareUser("parentname",
                et_parent_name.getText().toString());
        YibanApp.getInstance().setShareUser("parentphone",
                et_parent_phone.getText().toString());

        // Rebuilds the current user from the shared store so later screens read the values just
        // saved.
        User.setCurrentUserFromSharePreference();

        // transType picks the follow-up: 0 closes, 1 signs up for mEvent, 4 opens the pavilion
        // screen, 2 returns result 100; any other value leaves the activity open.
        if (transType == 0) finish();
        else if(transType==1){
            // With no event passed in, type 1 does nothing further and the activity stays open.
            if(mEvent!=null) {
                mScreenings = mEvent.getScreening();
                // Example: with 3 screenings a picker with 3 rows appears, and tapping the second
                // row sets mIndex to 1 before the sign-up. With 0 or 1 screenings the sign-up is
                // sent at once without "ac_id".
                if(mScreenings!=null&&mScreenings.size()>1){
                    isMultiact=true;
                    View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_multiact,null);
                    ListView lvMultiact = (ListView)view.findViewById(R.id.lvMultiact);
                    lvMultiact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // mIndex must be set before QueryApplied.doQuery runs, because that
                            // method reads it to choose the screening id.
                            mIndex = position;
                            if(acDialog != null && acDialog.isShowing()){
                                acDialog.dismiss();
                            }
                            // Reuses mDialog, which the bind response has already dismissed, for
                            // the sign-up request; QueryApplied.showSuggestMsg dismisses it.
                            mDialog = Util.createLoadingDialog(mContext, getResources().getString(R.string.msg_submiting));
                            mDialog.show();
                            mApplied = new QueryApplied();
                            mApplied.doQuery();
                        }
                    });
                    MultiactAdapter mAdapter = new MultiactAdapter();
                    lvMultiact.setAdapter(mAdapter);
                    acDialog = new AlertDialog.Builder(mContext).setView(view).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling sends no sign-up, and the activity stays open.
                            mIndex = -1;
                            dialog.dismiss();
                        }
                    }).create();
                    acDialog.show();

                }else{
                    isMultiact=false;
                    mApplied = new QueryApplied();
                    mApplied.doQuery();
                }

            }

        } else if(transType == 4){
            // The pavilion screen is told what to show through the "type" extra "pavilion".
            Intent pIntent = new Intent(this,MyPavilionActivity.class);
            pIntent.putExtra("type", "pavilion");
            startActivity(pIntent);
            finish();
        } else if (transType == 2)
        {
            setResult(100);
            finish();
        }
    }

    @Override
    public void showError(int errCode, String msg) {
        // Error code 1 produces no toast; every other code shows the message.
        if (errCode != 1) {
            showToast(msg);
        }
    }

    public boolean isNumber(EditText et) {
        String str = et.getText().toString();

        // "[0-9]*" also matches an empty string. Example: "12" returns true, and "1a" shows the
        // toast and returns false.
        Pattern pattern = Pattern.compile("[0-9]*");

        Matcher match = pattern.matcher(str);

        if (match.matches()) {
            return true;
        }else {
            Toast.makeText(et.getContext(), "班级只能输入数字!", Toast.LENGTH_SHORT)
                .show();
        }
        return false;
    }

    /**
     * Editable mode hides the read-only name and school rows and shows the editable name row and
     * the editable block.
     */
    private void showEdit() {
        relaStuNameNotEdit.setVisibility(View.GONE);
        relaStuSchoolNotEdit.setVisibility(View.GONE);
        relaStuNameEdit.setVisibility(View.VISIBLE);
        linearStuCanEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Exact inverse of showEdit.
     */
    private void showNotEdit() {
        relaStuNameNotEdit.setVisibility(View.VISIBLE);
        relaStuSchoolNotEdit.setVisibility(View.VISIBLE);
        relaStuNameEdit.setVisibility(View.GONE);
        linearStuCanEdit.setVisibility(View.GONE);
    }

    class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the category list from Util on every call rather than caching it.
            return Util.getDataCategory().size();
        }

        @Override
        public String getItem(int position) {
            return Util.getDataCategory().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Standard holder pattern: a row view is inflated only when the list has none to
            // recycle, and the holder is kept in the view's tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_category, null);
                mHolder.tvName = (TextView) convertView
                        .findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.tvName.setText(getItem(position));

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }

    class GradeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Depends on listGrade having been loaded in the grade click handler before this
            // adapter is attached.
            return listGrade.size();
        }

        @Override
        public String getItem(int position) {
            return listGrade.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_category, null);
                mHolder.tvGrade = (TextView) convertView
                        .findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.tvGrade.setText(getItem(position));

            return convertView;
        }

        class ViewHolder {
            TextView tvGrade;
        }
    }

    /**
     * Row holder for MultiactAdapter; the category and grade adapters use their own nested
     * holders.
     */
    private class ViewHolder {
        TextView tvAct;
    }

    private class MultiactAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One row per screening of the event; getItem and getItemId carry no data, so rows are
            // identified only by position.
            return mScreenings.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if(convertView == null){
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_multiact_item,null);
                mHolder.tvAct = (TextView)convertView.findViewById(R.id.tvAct);

                convertView.setTag(mHolder);
            }else{
                mHolder = (ViewHolder)convertView.getTag();
            }

            // The row text fills the page_event_time3 string resource with the screening's start
            // and end times.
            mHolder.tvAct.setText(mContext.getResources().getString(R.string.page_event_time3,mScreenings.get(position).getAcTime(),mScreenings.get(position).getAcEndTime()));

            return convertView;
        }
    }

    /**
     * A separate Qry, so the sign-up response goes to these callbacks instead of the activity's
     * bind callbacks.
     */
    final class QueryApplied implements Qry{

        @Override
        public void doQuery() {
            Map<String,Object> params = new HashMap<String,Object>();
            // Sign-up details come from the editable fields, which init filled from the saved
            // profile even when they are hidden.
            params.put("activeid", mEvent.getEid());
            params.put("name",et_student_name.getText().toString());
            params.put("phone",tv_student_phone.getText().toString());
            params.put("school",et_student_school.getText().toString());
            params.put("class",et_student_class.getText().toString());
            params.put("addr",et_student_address.getText().toString());
            if(isMultiact){
                // Only in multi-screening mode; mIndex then holds the position picked in the
                // dialog.
                params.put("ac_id",mScreenings.get(mIndex).getSid());
            }

            new YibanAsyTask(getActivity(),this).execute(new HttpQry("active_signUp",params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Cleared so a stale position is not reused by a later sign-up.
            mIndex = -1;
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            // On success, posts ActionEvent(1) on the bus and closes the activity.
            if(result != null && result.response == 1){
                EventBus.getDefault().post(new ActionEvent(1));
                finish();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {

        }

        @Override
        public void showError(int errCode, String msg) {
            // Code 300 shows the message in a dialog that needs an OK tap; other codes show a
            // toast.
            if(errCode == 300){
                Dialog dialog = new AlertDialog.Builder(mContext).setMessage(""+msg).setPositiveButton(R.string.common_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();
            }else{
                showToast(msg);
            }
        }
    }

    /**
     * Being registered on the bus, this activity also receives its own ActionEvent from
     * QueryApplied; it only logs it.
     */
    public void onEventMainThread(ActionEvent action){
        Log.d("eventbus","BandPassPortActivity");
    }
}
