/*
 * Shows and edits the current user's student card: real name, identity, card id, class, and a QR
 * code opened in MyQrcodeActivity. setViewStatus shows a loading dialog, wires the class picker
 * and QR row, and sends "ClassCard_get" through GetStudyCard, whose result fills both the display
 * labels and the edit fields. The title bar's right button toggles between modes: the first tap
 * swaps the display rows for edit rows, and the second sends "ClassCard_put" through
 * EditStudyCard. On success, EditStudyCard updates User.getCurrentUser().cls, the labels and
 * qrCode, then switches back. classNum and qrCode are shared fields written by the picker and both
 * query callbacks.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class MycardEditActivity extends BaseActivity{

    private Dialog mDialog;
    /**
     * 全局Context
     */
    private Context mContext;

    private CustomTitleBar mTitleBar;

    private RelativeLayout relaPic;
    private RelativeLayout relaClass;

    private EditText etStudy;
    private TextView tvClassSel;
    private TextView tvName;
    private TextView tvCard;
    private TextView tvClass;
    private TextView tvPort;

    private LinearLayout linearCardEdit;
    private LinearLayout linearClassEdit;
    private LinearLayout linearCard;
    private LinearLayout linearClass;

    private boolean flagProcess;
    /**
     * True while the edit rows are visible. It is set by the first title-button tap and cleared
     * only in EditStudyCard.showResult, so after a failed submit the edit rows stay and the next
     * tap resends.
     */
    private boolean flagEdit=false;

    private View mClassView;
    private ListView lvClass;

    /**
     * A new dialog is built on each tap of the class row; the item click handler acts only once it
     * exists.
     */
    private AlertDialog classDialog;
    private List<Integer> mList;

    private ClassAdapter mAdapter;

    /**
     * Filled from the "QRcode" field of either response and passed as the "card" extra. It is
     * still null if the QR row is tapped before the first result.
     */
    private String qrCode;

    /**
     * The class sent by EditStudyCard. It is loaded with optInt, so it is 0 when "class" is
     * absent, and it is overwritten by the picker.
     */
    private int classNum;
    private String cardNum;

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
    public void initView() {
        super.initView();

        setContentView(R.layout.activity_editcard);

        mContext = this;

        // Fills the picker with class numbers 1 through 99; the loop stops before 100.
        if (mList==null){
            mList = new ArrayList<Integer>();
            for (int i = 1; i < 100; i++) {
                mList.add(i);
            }
        }

        if (mAdapter==null){
            mAdapter = new ClassAdapter();
        }

        //通知栏染色
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        Util.systemBarTint(tintManager, R.color.navi_green);
        initBar();

        tvClassSel=(TextView)findViewById(R.id.tvClassSel);
        relaPic = (RelativeLayout)findViewById(R.id.relaPic);
        etStudy = (EditText) findViewById(R.id.et_student_card);

        relaClass = (RelativeLayout)findViewById(R.id.rela_student_class);

        linearCardEdit = (LinearLayout)findViewById(R.id.linearCardEdit);
        linearClassEdit = (LinearLayout)findViewById(R.id.linearClassEdit);

        linearCard = (LinearLayout)findViewById(R.id.linearCard);
        linearClass = (LinearLayout)findViewById(R.id.linearClass);

        tvName = (TextView)findViewById(R.id.tv_student_name);
        tvPort = (TextView)findViewById(R.id.tv_student_port);
        tvCard = (TextView)findViewById(R.id.tv_student_card);
        tvClass = (TextView)findViewById(R.id.tv_student_class);
    }

    @Override
    public void setViewStatus() {
        super.setViewStatus();

        // Closed by whichever query's showSuggestMsg runs first; later calls find it not showing
        // and skip.
        mDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
        mDialog.show();

        /**
         * 班级选择
         */
        relaClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a fresh view and ListView but reuses the same ClassAdapter
                // over mList.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                mClassView = LayoutInflater.from(mContext).inflate(R.layout.dialog_class,null);
                lvClass = (ListView)mClassView.findViewById(R.id.lvClass);
                lvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (classDialog!=null){
                            classDialog.dismiss();
                            // The chosen row maps to mList.get(position), e.g. position 0 gives
                            // class 1 and the label "（1）班".
                            tvClassSel.setText("（"+mList.get(position)+"）班");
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

        /**
         * 二维码获取
         */
        relaPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever qrCode holds at tap time, so after a successful edit the updated
                // code is shown.
                Intent mIntent = new Intent(mContext,MyQrcodeActivity.class);
                mIntent.putExtra("card",qrCode);
                startActivity(mIntent);
            }
        });

        GetStudyCard getStudyCard =new GetStudyCard();
        // The initial load has no parameters; its result seeds both the labels and the edit
        // fields.
        getStudyCard.doQuery();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // 私有函数
    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * 初始化标题栏
     */
    private void initBar() {
        mTitleBar = (CustomTitleBar) this.findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.mystudy_card));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_write_pavilion);
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the edit rows, the second sends them.
                if (flagEdit) {
                    new EditStudyCard().doQuery();
                    return;
                }
                flagEdit = true;
                // Copies the current labels into the edit fields, so leaving a field untouched
                // resubmits the shown value.
                etStudy.setText(tvCard.getText());
                tvClassSel.setText(tvClass.getText());
                linearCard.setVisibility(View.GONE);
                linearClass.setVisibility(View.GONE);
                linearCardEdit.setVisibility(View.VISIBLE);
                linearClassEdit.setVisibility(View.VISIBLE);
            }
        });
    }

    private class ClassAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Always 99, because mList is filled once in initView and never changed.
            return mList.size();
        }

        @Override
        public Integer getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return  position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView==null){
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class,null);
                mHolder.tvClass = (TextView)convertView.findViewById(R.id.tvText);
                convertView.setTag(mHolder);
            }else {
                mHolder = (ViewHolder)convertView.getTag();
            }
            // Labels each row with the number followed by "班", e.g. "5班".
            mHolder.tvClass.setText(getItem(position)+"班");
            return convertView;
        }

        class ViewHolder{
            TextView tvClass;
        }
    }

    /*******
     * 修改
     * 修改提交
     */
    final class EditStudyCard implements Qry{

        @Override
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The class is sent from classNum, not parsed from tvClassSel's text, so only a picker
            // choice or a loaded value changes it.
            params.put("class_card_id",etStudy.getText().toString());
            params.put("class",classNum);

            YibanAsyTask mTask =new YibanAsyTask(MycardEditActivity.this,this);
            mTask.execute(new HttpQry("ClassCard_put",params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            // The loading dialog is usually already closed by this point, so the dismiss does
            // nothing. A toast with the server message appears only when response equals 1.
            flagProcess = false;
            if (result.response == 1) {
                Toast.makeText(MycardEditActivity.this,result.message,Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            // Cleared before the views are refreshed, so the next tap re-enters edit mode instead
            // of resubmitting.
            flagEdit=false;

            User user = User.getCurrentUser();
            // Keeps the cached current user's class in step with the value the server returned.
            user.cls=""+jsonObj.optJSONObject("data").optString("class");
            tvCard.setText(""+jsonObj.optJSONObject("data").optString("class_card_id"));
            tvClass.setText("（"+jsonObj.optJSONObject("data").optString("class")+"）班");

            // Refreshed so the QR row opens the code matching the edited card.
            qrCode=jsonObj.optJSONObject("data").optString("QRcode");

            linearCardEdit.setVisibility(View.GONE);
            linearClassEdit.setVisibility(View.GONE);

            linearCard.setVisibility(View.VISIBLE);
            linearClass.setVisibility(View.VISIBLE);
        }

        @Override
        public void showError(int errCode, String msg) {
            // Only shows the message: flagEdit stays true and the edit rows remain for another
            // try.
            Toast.makeText(MycardEditActivity.this,msg,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * 我的学生证获取请求
     */
    final class GetStudyCard implements Qry{

        @Override
        public void doQuery() {
            // The request carries an empty parameter map.
            Map<String, Object> params = new HashMap<String, Object>();

            YibanAsyTask mTask =new YibanAsyTask(MycardEditActivity.this,this);
            mTask.execute(new HttpQry("ClassCard_get",params));
        }

        @Override
        public boolean showSuggestMsg(Jresp result) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            return false;
        }

        @Override
        public void showResult(JSONObject jsonObj) {
            qrCode=jsonObj.optJSONObject("data").optString("QRcode");
            tvName.setText(""+jsonObj.optJSONObject("data").optString("realname"));
            // Read as an int and shown in both the display label and the picker label, so both
            // modes start from the same class.
            classNum= jsonObj.optJSONObject("data").optInt("class");
            tvClass.setText("（"+classNum+"）班");
            tvClassSel.setText("（"+classNum+"）班");
            cardNum=jsonObj.optJSONObject("data").optString("class_card_id");
            tvCard.setText(""+cardNum);
            // Also seeds the edit field, so entering edit mode before any tap on the labels still
            // shows the loaded card id.
            etStudy.setText(""+cardNum);
            tvPort.setText(""+jsonObj.optJSONObject("data").optString("identity"));
        }

        @Override
        public void showError(int errCode, String msg) {
            // Failures only show a toast; the fields keep their layout defaults.
            Toast.makeText(MycardEditActivity.this,msg,Toast.LENGTH_SHORT).show();
        }
    }

}
