/*
 * Shows the current user's student and parent profile, lets each section switch between a
 * read-only view and an edit form, and submits changes as a "user_infoModify" request. initView
 * binds the views and loads the user. setViewStatus wires the section toggles, the school-type and
 * grade pickers and the send button, then fills both sections through setStuUi and setParUi. On
 * send, input is validated and QueryBand posts the values; on success they are written to shared
 * user storage, the user is reloaded and both sections are refreshed and collapsed. The fields
 * flagEdit, schoolType, selectGradeTmp and isMultiact are shared by the listeners, the validators
 * and QueryBand, and they decide what is editable, what is sent and whether another submit is
 * allowed.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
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
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 功能: 个人中心修改页面
 */

public class BandEditActivity extends BaseActivity {
    private TextView btnEditPar; //toggle 家长编辑按钮
    private TextView btnEditStu;  //toggle 学生编辑按钮
    private RelativeLayout linearStudent; //学生非编辑模块
    private RelativeLayout linearParent; //家长非编辑模块
    private LinearLayout linearStuEdit; //学生编辑模块
    private LinearLayout linearParEdit; //家长编辑模块
    private EditText et_student_name; //学生姓名
    private EditText et_student_school; //学生学校
    private EditText et_student_class;//学生班级
    private EditText et_student_qq;//学生qq
    private EditText et_student_address;//学生地址
    private EditText et_student_postcode; //学生邮政编码
    private EditText et_parent_name; //家长姓名
    private EditText et_parent_phone; //家长电话

    private TextView tvParentName; //家长姓名非编辑
    private TextView tvParentPhone;//家长电话非编辑
    private TextView tvStuName;//学生姓名
    private TextView tvStuPhone;//学生电话
    private TextView tvStuSchool;//学生学校
    private TextView tvStuClass;//学生班级信息
    private TextView tvStuSchoolType;//学生学校种类
    private TextView tvPassport;//护照号
    private TextView tvStuQq;//学生qq
    private TextView tvStuEmail;//学生邮箱
    private TextView tvStuAddress;//学生地址
    private TextView tvStuPostcode;//邮政编码

    private TextView tvStuNameNotedit; //护照关联，不可编辑学生姓名
    private TextView tvStuSchoolNotedit;  //护照关联，不可编辑学生学校
    private TextView tvStuPhoneNot; //护照关联，不可编辑学生电话
    private TextView tvStuEmailNot; //护照关联，不可编辑学生邮箱
    private RelativeLayout relaStuNameNotEdit;//关联，不可编辑学生姓名
    private RelativeLayout relaStuNameEdit;//未关联学生姓名
    private LinearLayout linearStuCanEdit;//关联不可编辑模块
    private RelativeLayout relaStuSchoolNotEdit; //关联，不可编辑学生学校
    private TextView tvStuSchoolTypeNotedit; //关联，不可编辑学生学校种类
    private TextView tvStuGradeNotedit;//关联，不可编辑学生年纪
    private TextView tvStuClassNotedit;//关联，不可编辑学生班级

    /**
     * Content of the grade picker dialog; it is inflated again on every tap of the grade selector.
     */
    private View mGradeView;
    private AlertDialog gradeDialog; //选择年纪弹出框
    private View mCategoryView; //选择学校种类view
    private AlertDialog categoryDialog;  //选择种类弹出框
    private ListView lvCategory;  //选择学校类型listview
    private CategoryAdapter categoryAdapter; //适配器
    private GradeAdapter gradeAdapter; //选择年级适配器
    private ListView lvGrade; //选择年级列表
    private List<String> listGrade; //年级列表
    private TextView tvCategory; //学校种类选择
    private TextView tvGrade; //学校年级选择

    private boolean isStuShow = false; //学生模块编辑toggle
    private boolean isParShow = false; //家长模块编辑toggle

    private User user;
    private Context mContext;
    /**
     * Grade value sent to the server, worked out in doQuery from schoolType and selectGradeTmp;
     * kept as a field so showSuggestMsg saves the same value that was sent.
     */
    private  String selectGrade;//选中年级

    /**
     * Loading dialog shown when a submit starts and dismissed in showSuggestMsg.
     */
    private Dialog mDialog;

    private CustomTitleBar mTitleBar; //头部

    /**
     * Also used as a marker: the send handler compares tvCategory's text with this string to
     * detect that no school type was chosen.
     */
    private static final String SCHOOL_TYPE = "学校种类:请选择"; //默认获取学校种类
    /**
     * Same role for tvGrade; the category click handler writes the identical literal, so choosing
     * a new type forces a new grade choice before submit.
     */
    private static final String GRADE_TYPE = "年级:请选择"; //默认获取年级

    /**
     * Filled either by the category picker through Util.getCategory or from user.schoolType in
     * setStuUi; the grade picker will not open while it is null or empty.
     */
    private String schoolType; //学校种类 传参用的参数
    /**
     * Display name of the chosen grade, converted into the request value only at submit time.
     */
    private String selectGradeTmp; //选中需要显示的年级

    /**
     * Recomputed on every setStuUi from user.schoolCard; when true, name, school, type, grade and
     * class are shown read-only, are not validated, and are sent from the labels instead of the
     * edit fields.
     */
    private boolean flagEdit = false; //未关联护照

    /**
     * Set when a submit starts and cleared on a validation failure or in any QueryBand callback,
     * so further taps on send are ignored while a request is pending.
     */
    private boolean isMultiact = false;

    /**
     * Grade display name from the last setStuUi; it is only overwritten when the user has both a
     * school type and a grade, otherwise it keeps its earlier value.
     */
    private String tmpGrade ="";

    @Override
    public void onPageResume() {
        super.onPageResume();
        // Page start and session resume for analytics, paired with the end and pause calls in
        // onPagePause.
        MobclickAgent.onPageStart("BandEditActivity");
        MobclickAgent.onResume(BandEditActivity.this.getActivity());
    }

    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd("BandEditActivity");
        MobclickAgent.onPause(BandEditActivity.this.getActivity());
    }

    @Override
    public void initIntentParam(Intent intent) {
        super.initIntentParam(intent);
    }

    @Override
    public void beforeInitView() {
        super.beforeInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_bandedit);
        // Tints the system bar to the navigation green.
        Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
        // Kept for the adapters, dialogs and toasts created later in inner classes.
        mContext = this;
        relaStuNameNotEdit=(RelativeLayout)findViewById(R.id.relaStuNameNotEdit);
        relaStuNameEdit=(RelativeLayout)findViewById(R.id.relaStuNameEdit);
        linearStuCanEdit=(LinearLayout)findViewById(R.id.linearStuCanEdit);
        relaStuSchoolNotEdit=(RelativeLayout)findViewById(R.id.relaStuSchoolNotEdit);
        tvStuNameNotedit=(TextView)findViewById(R.id.tv_student_nameNotEdit);
        tvStuSchoolNotedit=(TextView)findViewById(R.id.tv_student_schoolNotEdit);
        tvStuSchoolTypeNotedit=(TextView)findViewById(R.id.tv_student_schooltypeNotEdit);
        tvStuGradeNotedit=(TextView)findViewById(R.id.tv_student_gradeNotEdit);
        tvStuClassNotedit=(TextView)findViewById(R.id.tv_student_classNotEdit);
        tvPassport=(TextView)findViewById(R.id.tv_passport_num);
        tvStuName = (TextView) findViewById(R.id.tv_student_name);
        tvStuPhone=(TextView)findViewById(R.id.tv_student_phone);
        tvStuPhoneNot=(TextView)findViewById(R.id.tv_stuphone_notedit);
        tvStuSchool=(TextView)findViewById(R.id.tv_student_school);
        tvStuClass=(TextView)findViewById(R.id.tv_student_class);
        tvStuSchoolType=(TextView)findViewById(R.id.tv_student_schooltype);
        tvStuQq=(TextView)findViewById(R.id.tv_student_qq);
        tvStuEmail=(TextView)findViewById(R.id.tv_student_email);
        tvStuEmailNot=(TextView)findViewById(R.id.tv_stuemail_notedit);
        tvStuAddress=(TextView)findViewById(R.id.tv_student_address);
        tvStuPostcode=(TextView)findViewById(R.id.tv_student_postcode);
        tvParentName=(TextView)findViewById(R.id.tv_parent_name);
        tvParentPhone=(TextView)findViewById(R.id.tv_parent_phone);

        linearStudent=(RelativeLayout)findViewById(R.id.linearStudent);
        linearParent=(RelativeLayout)findViewById(R.id.linearParent);

        btnEditStu=(TextView)findViewById(R.id.btnEditStudent);
        btnEditPar=(TextView)findViewById(R.id.btnEditParent);
        linearStuEdit=(LinearLayout)findViewById(R.id.linearStudentEdit);
        linearParEdit=(LinearLayout)findViewById(R.id.linearParentEdit);

        et_student_name=(EditText)findViewById(R.id.et_student_name);
        et_student_school=(EditText)findViewById(R.id.et_student_school);
        et_student_class=(EditText)findViewById(R.id.et_student_class);
        et_student_qq=(EditText)findViewById(R.id.et_student_qq);
        et_student_address=(EditText)findViewById(R.id.et_student_address);
        et_student_postcode=(EditText)findViewById(R.id.et_student_postcode);

        et_parent_name=(EditText)findViewById(R.id.et_parent_name);
        et_parent_phone=(EditText)findViewById(R.id.et_parent_phone);

        // Loaded last; setStuUi, setParUi and QueryBand all read this object, so it must be set
        // before setViewStatus fills the screen.
        user=User.getCurrentUser();
    }

    @Override
    public void setViewStatus() {
        initBar();
        // Student section toggle; opening refills the form from user, which discards unsaved edits
        // from an earlier open.
        btnEditStu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击编辑按钮，学生模块，家长模块编辑是否打开
                if (!isStuShow) {
                    // Must run before the flagEdit check below, because setStuUi recomputes
                    // flagEdit from the current user.
                    setStuUi();
                    linearStuEdit.setVisibility(View.VISIBLE);
                    linearStudent.setVisibility(View.GONE);
                    isStuShow=true;
                    //是否关联护照
                    if(flagEdit){
                        showNotEdit();
                    }else{
                        showEdit();
                    }
                } else {
                    // Closing only swaps visibility; typed text stays in the edit fields until the
                    // next open resets it.
                    linearStuEdit.setVisibility(View.GONE);
                    linearStudent.setVisibility(View.VISIBLE);
                    isStuShow=false;
                }

            }
        });
        // Parent section toggle, the same open/close pattern as the student one, refilled by
        // setParUi.
        btnEditPar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isParShow) {
                    setParUi();
                    linearParEdit.setVisibility(View.VISIBLE);
                    linearParent.setVisibility(View.GONE);
                    isParShow=true;
                } else {
                    linearParEdit.setVisibility(View.GONE);
                    linearParent.setVisibility(View.VISIBLE);
                    isParShow=false;
                }

            }
        });
        // Created once and reused by each new category dialog; it reads its items from Util on
        // every call.
        categoryAdapter = new CategoryAdapter();
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every tap builds a new dialog and view, and categoryDialog is replaced so the
                // item listener dismisses the one now showing.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                mCategoryView = LayoutInflater.from(mContext)
                        .inflate(R.layout.dialog_category, null);
                lvCategory = (ListView) mCategoryView
                        .findViewById(R.id.lvCategory);
                // 选择种类的 点击事件
                lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (categoryDialog != null) {
                            categoryDialog.dismiss();
                            // The tapped row's text is the category display name; Util.getCategory
                            // turns it into the value stored in schoolType.
                            TextView tvCate = (TextView) view.findViewById(R.id.tvText);
                            //保存选择种类的值
                            schoolType=Util.getCategory(tvCate.getText().toString());
                            tvCategory.setText("学校种类:" + tvCate.getText());
                            // A new school type makes any earlier grade choice meaningless, so the
                            // grade label goes back to its placeholder.
                            tvGrade.setText("年级:请选择");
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
        // 选择年级的点击事件
        tvGrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grade list depends on the school type, so the picker refuses to open without
                // one.
                if (schoolType == null|| "".equals(schoolType)) {
                    Toast.makeText(mContext, "请先选择学校种类", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    mGradeView = LayoutInflater.from(mContext).inflate(
                            R.layout.dialog_category, null);
                    // Reuses the category dialog layout, so the grade list lives under the
                    // lvCategory id.
                    lvGrade = (ListView) mGradeView.findViewById(R.id.lvCategory);
                 // 点击事件
                    lvGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            if (gradeDialog != null) {
                                gradeDialog.dismiss();
                                TextView tvGradeTmp = (TextView) view.findViewById(R.id.tvText);
                                selectGradeTmp=tvGradeTmp.getText().toString();//保存选择年级的字符串
                                tvGrade.setText("年级:"+ tvGradeTmp.getText().toString());
                            }
                        }
                    });
                    // 初始化年级列表
                    listGrade = Util.getDataGrade(schoolType);
                    // listGrade is assigned just above, before the adapter is attached, because
                    // GradeAdapter reads that field for its count and items.
                    lvGrade.setAdapter(gradeAdapter);
                    builder.setView(mGradeView).setCancelable(true);
                    gradeDialog = builder.create();
                    gradeDialog.show();
                }
            }

        });
        //设置学校模块原始数据
        setStuUi();
        //设置家长模块原始数据
        setParUi();
    }
    /*
     *设置学生模块原始数据
     **/
    private void setStuUi(){
        //重置学校种类，年级
        tvCategory.setText(SCHOOL_TYPE);
        // Both pickers start at their placeholders; the branches below overwrite them when the
        // user record already has a type and grade.
        tvGrade.setText(GRADE_TYPE);
        // 是否关联护照
        if(!user.schoolCard.equals("")&&!user.schoolCard.equals("0")){
            // Read-only mode is chosen when schoolCard is neither "" nor "0"; for example "0"
            // gives false and the full edit form.
            flagEdit=true;
        }else{
            flagEdit=false;
        }
        // The phone has no edit field; doQuery reads it back from tvStuPhone, so the stored number
        // is sent unchanged.
        tvStuPhone.setText(""+user.phone.trim());
        tvStuPhoneNot.setText("" + user.phone.trim());

        tvStuSchoolNotedit.setText("" + user.school.trim());
        tvStuSchool.setText("" + user.school.trim());
        et_student_school.setText("" + user.school.trim());

        tvStuNameNotedit.setText("" + user.urealname.trim());
        tvStuName.setText("" + user.urealname.trim());
        et_student_name.setText("" + user.urealname.trim());

        // The passport number is only displayed, never sent from here.
        tvPassport.setText(""+user.sncode.trim());

        if(!TextUtils.isEmpty(user.schoolType.trim())){
            tvStuSchoolType.setText(Util.getCategoryFromType(user.schoolType));
            tvStuSchoolTypeNotedit.setText(Util.getCategoryFromType(user.schoolType));
            // Seeding schoolType lets the grade picker open and lets doQuery send the existing
            // type without the user choosing it again.
            schoolType=user.schoolType;
            tvCategory.setText("学校种类:"+Util.getCategoryFromType(user.schoolType));
            if(!TextUtils.isEmpty(user.grade.trim())){
                // Turns the stored grade code into its display name; selectGradeTmp is seeded too,
                // so a submit without touching the grade picker sends the same grade back through
                // getGradeParams.
                tmpGrade=Util.getGradeName(user.schoolType,user.grade);
                selectGradeTmp=tmpGrade;
                tvGrade.setText("年级:" + tmpGrade);
                tvStuGradeNotedit.setText(tmpGrade);
            }else{
                tvGrade.setText(GRADE_TYPE);
            }
        }else{
            tvCategory.setText(SCHOOL_TYPE);
        }
        if(!TextUtils.isEmpty(tmpGrade)&&!TextUtils.isEmpty(user.cls.trim())){
            // Builds the class line from the grade name and class, e.g. grade name G and class "3"
            // give "G(3)班"; when either is empty tvStuClass keeps its earlier text.
            tvStuClass.setText(tmpGrade+"(" +user.cls.trim()+")班");
        }
        tvStuClassNotedit.setText(""+user.cls.trim());
        et_student_class.setText(""+user.cls.trim());
        tvStuQq.setText(""+user.qq.trim());
        et_student_qq.setText(""+user.qq.trim());
        // The email is shown but not editable; doQuery sends it back from tvStuEmail.
        tvStuEmail.setText(""+user.mail.trim());
        tvStuEmailNot.setText("" + user.mail.trim());
        tvStuAddress.setText(""+user.address.trim());
        et_student_address.setText(""+user.address.trim());
        tvStuPostcode.setText(""+user.postcode.trim());
        et_student_postcode.setText(""+user.postcode.trim());
    }
    /*
    * 设置家长模块原始数据
    */
    private void setParUi(){
        // Parent name and phone fill both the read-only labels and the edit fields, so opening the
        // form starts from the saved values.
        tvParentName.setText(""+user.parentname.trim());
        et_parent_name.setText(""+user.parentname.trim());
        tvParentPhone.setText(""+user.parentphone.trim());
        et_parent_phone.setText(""+user.parentphone.trim());

    }

    // 学校种类适配器
    class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Count and items come from Util.getDataCategory() on each call; the item texts are
            // the display names the click handler passes to Util.getCategory.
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
            // View holder pattern: a new row is inflated once and its TextView stored in the tag,
            // and recycled rows reuse it.
            ViewHolder mHolder = null;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_category, null);
                mHolder.tvName = (TextView) convertView.findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.tvName.setText(getItem(position));
            return convertView;
        }

        class ViewHolder {
            public TextView tvName;
        }

    }

    //年级种类适配器
    class GradeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads listGrade at call time, so it always shows the list loaded by the latest grade
            // picker tap.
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
            // Same view holder reuse as CategoryAdapter, over the grade names.
            ViewHolder mHolder = null;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_category, null);
                mHolder.tvGrade = (TextView) convertView.findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.tvGrade.setText(getItem(position));
            return convertView;
        }

        class ViewHolder {
            public TextView tvGrade;
        }

    }

    /*
    * 初始化 title bar
    */
    private void initBar(){
        mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        // Shows the back button and a send icon on the right; the icon triggers the submit logic
        // below.
        mTitleBar.setCenterTitle(getResources().getString(R.string.page_person_info));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayBackBtn(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_send);
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // A submit is only possible while at least one section is in edit mode; otherwise
                 // the tap does nothing.
                 if(isStuShow||isParShow){
                     if(!isMultiact){
                         isMultiact=true;
                         // In read-only mode only the contact and parent fields are validated, and
                         // no type or grade check is made.
                         if(flagEdit){
                             //如果关联护照，则显示更新
                             if(validUserNotEditInput()){
                                 mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_submiting));
                                 mDialog.show();
                                 QueryBand mBand = new QueryBand();
                                 mBand.doQuery();
                             }else {
                                 // Clearing the guard after a failed check lets the user fix the
                                 // input and tap send again.
                                 isMultiact=false;
                             }
                         }else{
                             if(validUserInput()){
                                 //判断类别
                                 if(SCHOOL_TYPE.equals(tvCategory.getText().toString())){
                                     Toast.makeText(mContext, "请选择学校种类", Toast.LENGTH_SHORT).show();
                                     isMultiact=false;
                                 }else if (GRADE_TYPE.equals(tvGrade.getText().toString())) {
                                     Toast.makeText(mContext, "请选择年级", Toast.LENGTH_SHORT).show();
                                     isMultiact=false;
                                 }else{
                                     // Both paths show the loading dialog before starting the
                                     // request; it is dismissed in showSuggestMsg.
                                     mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_submiting));
                                     mDialog.show();
                                     QueryBand mBand = new QueryBand();
                                     mBand.doQuery();
                                 }
                             }else {
                                 isMultiact=false;
                             }
                         }
                     }
                 }
            }
        });
    }
    /*
     * 判断所有信息的输入是否合法
     *
     * **/
    private boolean validUserInput(){
        // The && chain stops at the first failing check, so only one problem is reported per tap;
        // isNumber shows its own toast for non-digit class input.
        if(Util.isEmptyValid(et_student_name,"学生姓名") && Util.isEmptyValid(et_student_school,"学生学校")
                && Util.isEmptyValid(et_student_class,"学生班级")&&isNumber(et_student_class)&&  Util.isEmptyValid(et_student_qq,"学生qq") && Util.isEmptyValid(et_student_address,"学生地址")
                && Util.isPostcode(et_student_postcode) && Util.isEmptyValid(et_parent_name,"家长姓名") && Util.isInputPhoneNumValid(et_parent_phone)){
            // Only a non-empty, digits-only string reaches this parse, which accepts any length.
            BigInteger gradeParams=new BigInteger(et_student_class.getText().toString());

            // Class numbers above 30 are rejected, e.g. "31" compares greater and fails while "30"
            // passes; BigInteger avoids overflow on long digit strings.
            if(gradeParams.compareTo(BigInteger.valueOf(30))>0){
                Toast.makeText(mContext, "班级不能大于30", Toast.LENGTH_SHORT).show();
                return false;
            }else{
                return true;
            }

        }else{
            return false;
        }
    }
    /*
    *
    * 已经关联护照，判断用户修改信息是否合法
    * **/
    private boolean validUserNotEditInput(){
        // Only QQ, address, postcode, parent name and parent phone are checked here, because name,
        // school and class are sent from read-only labels in this mode.
        if( Util.isEmptyValid(et_student_qq,"学生qq") && Util.isEmptyValid(et_student_address,"学生地址")
                && Util.isPostcode(et_student_postcode) && Util.isEmptyValid(et_parent_name,"家长姓名") && Util.isInputPhoneNumValid(et_parent_phone)){
            return true;
        }else{
            return false;
        }
    }
    /*
    * 判断班级是否合法
    * **/
    public boolean isNumber(EditText et) {
        boolean result=false;
        String str=et.getText().toString();
        // matches() requires the whole text to fit the pattern, and "*" also accepts an empty
        // string, so "" gives true while "3a" gives false with a toast.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches() ) {
            result=true;
        }else{
            Toast.makeText(et.getContext(), "班级只能输入数字!", Toast.LENGTH_SHORT).show();
            result=false;
        }
        return result;
    }
    /*
    * 显示可编辑UI（未关联护照）
    * **/
    private void showEdit(){
        // Hides the read-only name and school rows and shows the editable name row and the block
        // holding school, type, grade and class.
        relaStuNameNotEdit.setVisibility(View.GONE);
        relaStuSchoolNotEdit.setVisibility(View.GONE);
        relaStuNameEdit.setVisibility(View.VISIBLE);
        linearStuCanEdit.setVisibility(View.VISIBLE);
    }
    /*
     *显示不可编辑UI（关联护照）
     **/
    private void showNotEdit(){
        // Reverse of showEdit: only the fixed name and school rows stay visible, and the editable
        // block is hidden.
        relaStuNameNotEdit.setVisibility(View.VISIBLE);
        relaStuSchoolNotEdit.setVisibility(View.VISIBLE);
        relaStuNameEdit.setVisibility(View.GONE);
        linearStuCanEdit.setVisibility(View.GONE);
    }

    /**
     * 用户个人信息修改请求接口
     * doQuery： 提交查询信息数据
     * showSuggestMsg ： 查询结果呈现
     * showError ： 错误提示
     *
     */
    final class QueryBand implements Qry{

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The "sn" key takes user.passportnum; phone and email come from the read-only labels
            // because they have no edit fields.
            params.put("sn",user.passportnum);
            params.put("stuPhone", tvStuPhone.getText().toString());
            params.put("QQ", et_student_qq.getText().toString());
            params.put("email", tvStuEmail.getText().toString());
            params.put("address", et_student_address.getText().toString());
            params.put("postCode",et_student_postcode.getText().toString());
            params.put("parentName",et_parent_name.getText().toString());
            params.put("parentPhone",et_parent_phone.getText().toString());
            //判断是否关联护照
            if(!flagEdit){
                params.put("stuName",  et_student_name.getText().toString());
                params.put("school", et_student_school.getText().toString());
                params.put("schoolType",schoolType);
                // Stored in the field rather than a local variable so showSuggestMsg can save the
                // same grade value.
                selectGrade=Util.getGradeParams(schoolType,selectGradeTmp);
                params.put("grade", selectGrade);
                params.put("class", et_student_class.getText().toString());
            }else{
                // For read-only profiles name and school come from the labels, and no schoolType,
                // grade or class keys are sent.
                params.put("stuName", tvStuNameNotedit.getText().toString());
                params.put("school", tvStuSchoolNotedit.getText().toString());
            }

            // The request runs asynchronously, with this QueryBand passed as the callback target
            // for the result.
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("user_infoModify", params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            // The guard is cleared first so that a later submit is possible whatever the response
            // was.
            isMultiact=false;
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            // Only response 1 counts as success; any other value just dismisses the dialog with no
            // message and leaves the form open.
            if (result.response == 1) {
                showToast(result.message);
                // Name, class, school, type and grade are saved only when they were editable;
                // schoolType is stored under both the "category" and "schoolType" keys.
                if(!flagEdit){
                    YibanApp.getInstance().setShareUser("urealname", et_student_name.getText().toString());
                    YibanApp.getInstance().setShareUser("class", et_student_class.getText().toString());
                    YibanApp.getInstance().setShareUser("school", et_student_school.getText().toString());
                    YibanApp.getInstance().setShareUser("category",schoolType);
                    YibanApp.getInstance().setShareUser("schoolType", schoolType);
                    YibanApp.getInstance().setShareUser("grade", selectGrade);
                }
                YibanApp.getInstance().setShareUser("phone", tvStuPhone.getText().toString());
                YibanApp.getInstance().setShareUser("QQ", et_student_qq.getText().toString());
                YibanApp.getInstance().setShareUser("mail", tvStuEmail.getText().toString());
                YibanApp.getInstance().setShareUser("address", et_student_address.getText().toString());
                YibanApp.getInstance().setShareUser("postcode", et_student_postcode.getText().toString());
                YibanApp.getInstance().setShareUser("parentname", et_parent_name.getText().toString());
                YibanApp.getInstance().setShareUser("parentphone", et_parent_phone.getText().toString());
                // Every successful submit marks the passport as bound.
                YibanApp.getInstance().setShareUser("bindpassport",1);
                //设置当前用户信息
                User.setCurrentUserFromSharePreference();
                user=User.getCurrentUser();
                setStuUi();
                setParUi();
                //还原界面
                isStuShow=false;
                isParShow=false;
                linearStuEdit.setVisibility(View.GONE);
                linearStudent.setVisibility(View.VISIBLE);
                linearParEdit.setVisibility(View.GONE);
                linearParent.setVisibility(View.VISIBLE);
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // Only clears the submit guard.
            isMultiact=false;
        }

        @Override
        public void showError(int errCode, String msg) {
            // Shows the error text and clears the guard so the user can retry.
            showToast(msg);
            isMultiact=false;
        }
    }
}
