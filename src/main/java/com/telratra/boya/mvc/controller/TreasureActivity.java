/*
 * Plays a chest-opening animation and, one second later, shows a dialog announcing the prize
 * passed in the intent. initIntentParam reads the Prize and the count signNum. initView starts the
 * frame animation and posts a delayed message, and the Handler builds the bonus dialog once and
 * shows it. Both dialog buttons close the dialog and finish the page, and one of them first opens
 * MyWinActivity. onPageDestroy drops the pending message and stops the animation.
 */
package com.telratra.boya.mvc.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.mvc.model.Prize;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

/**
 * 开启宝箱
 * */
public class TreasureActivity extends BaseActivity{
	
	private int signNum;
    private CustomTitleBar mTitleBar;
    private ImageView imgBox;
    private TextView tvScoreNum;
    //开箱动画
    private AnimationDrawable animationDrawable;
    
    private Dialog bonusDialog;
    
    private Context mContext;
    
    private Prize prize;
    
    /**
     * These codes match the prize states tested in the handler: 1 score, 2 coupon, 3 good.
     */
    private static final int BONUS_SCORE = 1;
    private static final int BONUS_COUPON = 2;
    private static final int BONUS_GOOD = 3;

    @Override
    public void onPageResume() {
        super.onPageResume();
        MobclickAgent.onPageStart(TAG);  //统计页面
        MobclickAgent.onResume(getActivity());
    }
    
    @Override
    public void onPagePause() {
        super.onPagePause();
        MobclickAgent.onPageEnd(TAG); //保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(getActivity());
    }
    
    @Override
    public void initIntentParam(Intent intent){
        super.initIntentParam(intent);
        // The caller must supply a Prize, because the handler reads its state and name.
        prize = (Prize)intent.getSerializableExtra("prize");
        // Defaults to 0 when the extra is absent.
        signNum = intent.getIntExtra("signNum", 0);
    }

    @Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_treasure);
		
		tvScoreNum = (TextView)findViewById(R.id.tvScoreNum);
		
		mContext = this;
		
		SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
		
		Util.systemBarTint(systemBarTintManager,R.color.navi_green);
		
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
        mTitleBar.setActivity(this);
        mTitleBar.setCenterTitle(getResources().getString(R.string.title_treasure));
        
        imgBox = (ImageView)findViewById(R.id.imgBox);	
        
        // The image's drawable in the layout must be an AnimationDrawable, or this cast fails.
        animationDrawable = (AnimationDrawable) imgBox.getDrawable();
        animationDrawable.start();
        
        // The 1000 ms delay lets the opening animation play before the prize dialog covers it. The
        // handler does not check the message what value 0.
        mHandler.sendEmptyMessageDelayed(0, 1000);
	}
    
    @Override
    public void setViewStatus() {
        super.setViewStatus();
        
        // Concatenating with "" passes a String. setText with a bare int would look the number up
        // as a string resource id.
        tvScoreNum.setText(signNum+"");
    }
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		   // The dialog is built only on the first message, so later messages just show it again.
		   if(bonusDialog == null){
               View cardView = LayoutInflater.from(mContext).inflate(R.layout.dialog_bonus, null);
               ImageView imgBonusTop = (ImageView)cardView.findViewById(R.id.imgBonusTop);
               TextView tvBonus = (TextView)cardView.findViewById(R.id.tvBonus);
               ImageView imgSee = (ImageView)cardView.findViewById(R.id.imgSee);
               
               // The state picks the prize text color. For example, state 2 gives bonus_coupon,
               // and any value outside 1 to 3 falls back to bonus_good, like state 3.
               if(prize.getState() == 3){
                   tvBonus.setTextColor(mContext.getResources().getColor(R.color.bonus_good));
               }else if(prize.getState() == 2){
                   tvBonus.setTextColor(mContext.getResources().getColor(R.color.bonus_coupon));
               }else if(prize.getState() == 1){
                   tvBonus.setTextColor(mContext.getResources().getColor(R.color.bonus_score));
               }else{
                   tvBonus.setTextColor(mContext.getResources().getColor(R.color.bonus_good));
               }
               
               tvBonus.setText(prize.getName()+"");
               
               imgBonusTop.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    bonusDialog.dismiss();
                    finish();
                
                
                }
               });
               
               imgSee.setOnClickListener(new View.OnClickListener() {
                   
                   @Override
                   public void onClick(View v) {
                       // Starting MyWinActivity before finish leaves it on top once this page
                       // closes.
                       Intent intent = new Intent(mContext,MyWinActivity.class);
                       startActivity(intent);
                       
                       bonusDialog.dismiss();
                       finish();
                   }
               });
               
               bonusDialog = new Dialog(mContext,R.style.dialog);
               bonusDialog.setContentView(cardView);
               // Cancelable, so back dismisses only the dialog. The page stays open until a button
               // is tapped.
               bonusDialog.setCancelable(true);
           }
            bonusDialog.show();
		}
	};
	
	@Override
    public void onPageDestroy() {
        super.onPageDestroy();
        
        // Removing every pending message stops the delayed dialog from appearing after the page is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}
