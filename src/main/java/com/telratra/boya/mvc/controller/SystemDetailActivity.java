/*
 * Shows one system push message and lets the user delete it, or marks it read on the server when
 * asked. The message comes from the launching intent or a later one. Type "2" is an appointment
 * notice built only from a "msg" text. Any other non-empty type carries a serialized SystemPush
 * whose sid is the server id. initIntentParam and onNewIntent fill mPush and msgType, showMsg
 * copies them into the views and title bar, and two Qry classes send the read and delete requests
 * through YibanAsyTask.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.SystemPush;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 系统消息推送详情
 * */
public class SystemDetailActivity extends BaseActivity{

    private CustomTitleBar mTitleBar;
    private TextView tvContent;
    private TextView tvDate;
    
	//记录推送消息
	private SystemPush mPush; 
	//消息类型,"2" 为预约通知
	private String msgType = "";
	//是否需要标记为已读
	private boolean flagMarkAct;
	private Context mContext;
	
    //删除提示
  	private AlertDialog mDeleteDialog;
  	private Dialog msgDialog;
  	private boolean isDeleteing;
  	
  	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		if(intent != null){
			// The same extras are read again in onNewIntent, so keep the two parsers in step when
			// adding an extra.
			msgType = intent.getStringExtra("type");
			flagMarkAct = intent.getBooleanExtra("flagMarkAct", false);
			
			Log.d(TAG, "initIntentParam()----msgType===" + msgType + "---flagMarkAct====" + flagMarkAct);
			
			if(!TextUtils.isEmpty(msgType)){
				// An appointment notice has only content, so its SystemPush carries no time and no
				// sid. showMsg later hides the delete button for this type.
				if(msgType.equals("2")){
				    //预约通知
					mPush = new SystemPush();
					mPush.setContent(intent.getStringExtra("msg"));
					
				}else {
					mPush = (SystemPush)intent.getSerializableExtra("message");
					// The read request goes out as soon as the intent is parsed, before the views
					// exist, and uses the sid of the serialized message.
					if(flagMarkAct){
						NotifySystemRead notifySystemRead = new NotifySystemRead(mPush.getSid());
						notifySystemRead.doQuery();
					}
				}
			}
		}
	}
  	
  	@Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG);  // 统计页面       
        MobclickAgent.onResume(getActivity());
    }
    
    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG);    // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(getActivity());
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()");
		
		// Unlike initIntentParam, this path calls showMsg itself, because the views and title bar
		// already exist when a new intent reaches a running page.
		msgType = intent.getStringExtra("type");
		flagMarkAct = intent.getBooleanExtra("flagMarkAct", false);

		Log.d(TAG, "onNewIntent()----msgType===" + msgType + "---flagMarkAct====" + flagMarkAct);
		
		if(!TextUtils.isEmpty(msgType)){
			if(msgType.equals("2")){
				mPush = new SystemPush();
				mPush.setContent(intent.getStringExtra("msg"));
				showMsg();
			}else {
				mPush = (SystemPush)intent.getSerializableExtra("message");
				showMsg();
				if(flagMarkAct){
					NotifySystemRead notifySystemRead = new NotifySystemRead(mPush.getSid());
					notifySystemRead.doQuery();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_system_detail);
		
		/**
         * 设置系统颜色
         * */
        SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
        Util.systemBarTint(systemBarTintManager,R.color.navi_green);
		
		// Kept for the dialog builders and Qry callbacks, which run inside anonymous and inner
		// classes where this is not the activity.
		mContext = this;
		
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvDate = (TextView) findViewById(R.id.tvDate);
	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();
		// initBar must run before showMsg, because showMsg toggles buttons on mTitleBar and
		// initBar is where mTitleBar is looked up.
		initBar();
		showMsg();
	}
	
	//显示推送通知
	private void showMsg(){
	     if(mPush != null){
	         tvDate.setText(mPush.getTime());
	         tvContent.setText(mPush.getContent());
	     }
	     if("2".equals(msgType)){
	         //预约通知
	         mTitleBar.displayRightItem(false);
	         mTitleBar.displayRightBtn(false);
	     }else {
	         mTitleBar.displayRightItem(true);
	         mTitleBar.displayRightBtn(true);
	     }
	}
	
	/**
	 * 初始化标题
	 * */
	private void initBar(){
	    
	    
	     mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_push_systemdetail));
        mTitleBar.setActivity(this);
        mTitleBar.displayRightItem(true);
        mTitleBar.displayRightBtn(true);
        mTitleBar.setRightBtnIcon(R.drawable.icon_trash);
        mTitleBar.displayBackBtn(true);
        // Each tap on the trash icon builds a fresh confirm dialog, and its positive button starts
        // the delete.
        mTitleBar.setRightBtnOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDeleteDialog = new AlertDialog.Builder(mContext)
                .setMessage(R.string.push_delete_one)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //确认删除
                        if (!isDeleteing) {
                            isDeleteing = true;
                            
                            msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.delete_photo_ing));
                            msgDialog.show();
                            
                            DeleteSystemPush mDeleteSystemPush = new DeleteSystemPush();
                            mDeleteSystemPush.doQuery();
                        }
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

                mDeleteDialog.show();
            }
        });
	}
	
	/**
	 * Delete SystemPush
	 * */
	final class DeleteSystemPush implements Qry {
        public DeleteSystemPush() {
        }
        
        public void doQuery() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", mPush.getSid());
            new YibanAsyTask(getActivity(), this).execute(new HttpQry("message_systemDelete", params));
            
        }
        @Override
        public boolean showSuggestMsg(Jresp result) {
            // Both the loading dialog and the confirm dialog are closed here, whatever the
            // outcome.
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.dismiss();
            }
            
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            return false;
        }
        @Override
        public void showResult(JSONObject jsonObj) {
            
            showToast(mContext.getResources().getString(R.string.page_msg_message_delete_success));
            
            isDeleteing = false;
            finish();
        }
        @Override
        public void showError(int errCode, String msg) {
            isDeleteing = false;
            showToast(mContext.getResources().getString(R.string.push_delete_failed));
            
        }
    }
	
	/**
	 * 标志已经阅读
	 * */
	final class NotifySystemRead implements Qry {
		private int readId;
		
		public NotifySystemRead(int id) {
			readId = id;
		}
		
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", readId);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("message_systemRead", params));
		}
		@Override
		public boolean showSuggestMsg(Jresp result) {
			flagMarkAct = false;
			return false;
		}
		@Override
		public void showResult(JSONObject jsonObj) {
		
		}
		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}
}
