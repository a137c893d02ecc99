/*
 * Feeds a ListView with one pavilion's page: a title row with image and sign-in buttons, a
 * description row, one row per event, one per coupon, a route row, then comment rows added page by
 * page. setPavilion must run before any row is shown, because getView reads mPavilion for every
 * row type; it builds mDataTypeHashMap, which maps each list position to a row type and so also
 * gives getCount, and addData appends comment positions after it. Row views are reused through
 * ViewHolder, and click listeners start login, sign-in, event, coupon, dialing and quiz screens. A
 * quiz code is checked by QuestionValid, which then runs QuestionQuery to fetch the paper;
 * showBaiduMap scans installed packages on a worker thread, then mHandler opens a map app or
 * RoutePlanActivity.
 */
package com.telratra.boya.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.controller.BandPassPortActivity;
import com.telratra.boya.mvc.controller.CommentActivity;
import com.telratra.boya.mvc.controller.CouponDetailActivity;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.QuestionActivity;
import com.telratra.boya.mvc.controller.RoutePlanActivity;
import com.telratra.boya.mvc.model.ActionLocation;
import com.telratra.boya.mvc.model.Comment;
import com.telratra.boya.mvc.model.Coupon;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.Question;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.little_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends BaseImageAdapter, which supplies the imageLoader and optionsComment fields used below,
 * since neither is declared in this class.
 */
public class PavilionDetailAdapter extends BaseImageAdapter{

	/**
	 * The two values mState takes; each tap on imgMore switches from one to the other.
	 */
	private static final int SHRINK_UP_STATE=1;
	private static final int SPREAD_STATE=2;
	/**
	 * The expanded or collapsed state of this adapter's description.
	 */
	private int mState=SHRINK_UP_STATE;
	/**
	 * Sign-in image of the most recently inflated title row; the title bind and changeBtnState
	 * both write to it, so a title row must have been created before changeBtnState is called.
	 */
	private ImageView imgSignLocal;
	private Pavilion mPavilion;
	private LayoutInflater mInflater;
	/**
	 * Title image options: the no-picture drawable covers empty URIs and failed loads, RGB_565
	 * halves bitmap memory, and results are cached both in memory and on disk.
	 */
	private DisplayImageOptions optionsPaviDetail = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pavi_detail_nopic) 
			.showImageOnFail(R.drawable.pavi_detail_nopic) 
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true)
			.build();
	/**
	 * Row type codes returned by getItemViewType; ListView needs each one in
	 * 0..getViewTypeCount()-1, so they must stay below TYPE_COUNT. TYPE_EVENT has the same value 2
	 * as TYPE_HEAD, so event rows are inflated and bound by the TYPE_HEAD branches.
	 */
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_DESC = 1;
	private static final int TYPE_HEAD = 2;
	private static final int TYPE_EVENT = 2;
	private static final int TYPE_COUPON = 3;
	private static final int TYPE_ROAD = 4;
	private static final int TYPE_COMMENT = 5;
	private static final int TYPE_COUNT = 6;
	/**
	 * Position-to-row-type table whose size is getCount, so keys must run 0..size-1 with no gaps;
	 * e.g. 2 events and 1 coupon give 0 title, 1 description, 2-3 events, 4 coupon, 5 route, and
	 * comments from 6.
	 */
	private HashMap<Integer,Integer> mDataTypeHashMap;
	private Context mContext;
	/**
	 * Coupon and event counts saved by setPavilion; getView subtracts them from a position to find
	 * coupon and comment indexes.
	 */
	private int couponNum=0;
	private int eventNum=0;
	//是否提交了评论
	private boolean isSubmiting=false;
	/**
	 * Set true whenever a click here starts LoginActivity and exposed through isFlagLogin and
	 * setFlagLogin; this class never clears it itself.
	 */
	private boolean flagLogin;
	private boolean flagPaviLocal;
	/**
	 * True while the question dialog is showing; its cancel and dismiss listeners set it back to
	 * false.
	 */
	private boolean flagQuest;
	//保存评论条目的位置，便于清空时删除
	private ArrayList<Integer> cList;
	/**
	 * Used only as the Intent context for CaptureActivity, so setMyActivity must be called before
	 * the passport sign-in is tapped.
	 */
	private Activity activity;
	/**
	 * Last coupon and event bound by getView; each bind overwrites them.
	 */
	private Coupon mCoupon;
	private Event mEvent;
	/**
	 * Comment data behind the comment rows, indexed by position minus (eventNum+couponNum+3);
	 * addData keeps the first list it receives by reference and appends later lists into it.
	 */
	private List<Comment> mData;
	//创建dialog
	private Dialog questionDialog;
	//加载提示对话框
	private Dialog msgDialog;
	/**
	 * Built the first time a user without a school type submits a code, then reused; its button
	 * opens BandPassPortActivity.
	 */
	private AlertDialog dialogSchool;
	
	
	/**
	 * Rebuilt on each click on a pavilion with several numbers and kept in a field so a list item
	 * click can dismiss it.
	 */
	private AlertDialog phoneDialog;
	
	public boolean isFlagLogin() {
		return flagLogin;
	}

	public void setFlagLogin(boolean flagLogin) {
		this.flagLogin = flagLogin;
	}
	
	public boolean isFlagQuest() {
		return flagQuest;
	}
	/**
	 * Only prepares the inflater and empty tables; no rows exist until setPavilion adds them.
	 * mHandler is created during field initialisation with the no-argument Handler constructor, so
	 * it binds to the Looper of the thread that builds the adapter, which therefore needs one.
	 */
	public PavilionDetailAdapter(Context context){
		mContext=context;
		mInflater=LayoutInflater.from(context);
		mDataTypeHashMap=new HashMap<Integer, Integer>();
		cList=new ArrayList<Integer>();
	}
	
	public void setMyActivity(Activity mActivity){
		this.activity=mActivity;
	}
	
	/**
	 * Every type must be counted here so ListView keeps a separate recycle pool per type and never
	 * hands one type's view to another.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Unboxes the map value, so a position missing from mDataTypeHashMap throws
		// NullPointerException; getCount is the map size, which keeps ListView positions inside
		// it.
		return mDataTypeHashMap.get(position);
	}
	// 全部评论数
	public void getTotal(int count) {
	}

	@Override
	public int getCount() {
		return mDataTypeHashMap.size();
	}

	/**
	 * Rows have no item objects; getView reads mPavilion and mData directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//获取视图操作
	@Override
	public View getView(final int position,View converView,ViewGroup parent) {
			final ViewHolder mViewHolder;
			final int phoneNum;
			// A view is inflated and its position-independent listeners wired only when ListView
			// passes no recycled view; data is bound on every call. ListView only recycles a view
			// of the same type, so the holder fields filled for this type are the ones read below.
			final int type=getItemViewType(position);
			if(converView==null){
				mViewHolder=new ViewHolder();
				switch(type){
				case TYPE_TITLE:
					converView=mInflater.inflate(R.layout.paviliondetail_item_list, null);
					mViewHolder.detail_tv_pavilion_name=(TextView)converView.findViewById(R.id.tv_pavilion_name);
					mViewHolder.spinner = (LinearLayout) converView.findViewById(R.id.loading);
					mViewHolder.detail_iv_image=(ImageView)converView.findViewById(R.id.iv_image);
					mViewHolder.imageQuest=(ImageView)converView.findViewById(R.id.imageQuest);
					// Logged-in users, meaning a non-empty uname, get the question dialog;
					// everyone else is sent to LoginActivity.
					mViewHolder.imageQuest.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!"".equals(User.getCurrentUser().uname)) {
								// The dialog and its view are built once and reused on later
								// clicks, so the text field keeps whatever was typed before.
								if (questionDialog == null) {
									View view = mInflater
											.inflate(R.layout.dialog_question, null);
									final EditText etQuestion=(EditText)view.findViewById(R.id.et_question);
									TextView tvValid=(TextView)view.findViewById(R.id.tv_question);
									tvValid.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// An empty code only shows a toast and leaves the
											// dialog open.
											if(etQuestion.getText().toString().length()<=0){
												Toast.makeText(mContext, mContext.getResources().getString(R.string.question_valid_error), Toast.LENGTH_SHORT).show();
											}else{
												if(questionDialog!=null&&questionDialog.isShowing()){
													questionDialog.dismiss();
												}
												// The code is sent for checking only when the user
												// has a school type; otherwise a dialog is shown
												// that leads to BandPassPortActivity.
												if(!"".equals(User.getCurrentUser().schoolType)){
													QuestionValid questionValid=new QuestionValid(etQuestion.getText().toString());
													questionValid.doQuery();
												}else{
													if(dialogSchool==null){
														dialogSchool=new AlertDialog.Builder(mContext) 
														.setMessage(mContext.getResources().getString(R.string.question_no_school)) 
														.setPositiveButton(mContext.getResources().getString(R.string.common_confirm), new DialogInterface.OnClickListener() { 
															@Override 
															public void onClick(DialogInterface dialog, int whichButton) { 
																dialog.dismiss();
																Intent mIntent=new Intent(mContext,BandPassPortActivity.class);
																mContext.startActivity(mIntent);
															} 
														}).create();
													}
													dialogSchool.show();
												}
											}
										}
									});
									
									questionDialog = new Dialog(mContext, R.style.dialog);
									questionDialog.setContentView(view);
									questionDialog
											.setOnCancelListener(new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface arg0) {
													flagQuest=false;
												}
											});
									questionDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface arg0) {
													flagQuest=false;
												}
											});
								}
								// flagQuest is set after show(); the listeners above set it back
								// to false on cancel or dismiss.
								questionDialog.show();
								flagQuest=true;
							}else{
								// Records the login redirect before starting LoginActivity;
								// FLAG_ACTIVITY_NEW_TASK lets the start work when mContext is not
								// an Activity.
								flagLogin=true;
								Intent mIntent=new Intent(mContext,LoginActivity.class);
								mIntent.putExtra("loginType", 108);
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mContext.startActivity(mIntent);
							}
						}
					});
					mViewHolder.imgSignPassport = (ImageView) converView.findViewById(R.id.imgSignPassport);
					mViewHolder.imgSignPavi = (ImageView) converView.findViewById(R.id.imgSignPavi);
					// Kept for changeBtnState and for the signed mark set when binding; if several
					// title views exist, only the latest one is kept.
					imgSignLocal=mViewHolder.imgSignPavi;
					break;
				case TYPE_DESC:
					converView=mInflater.inflate(R.layout.pavilion_detail_desc, null);
					mViewHolder.tvDesc=(TextView)converView.findViewById(R.id.tv_pavilion_detail_des_content);
					mViewHolder.tvDate=(TextView)converView.findViewById(R.id.tv_pavi_time);
					mViewHolder.tvLocation=(TextView)converView.findViewById(R.id.tv_pavi_map);
					mViewHolder.linearPhone=(LinearLayout)converView.findViewById(R.id.linearPhone);
					mViewHolder.tvPhone=(TextView)converView.findViewById(R.id.tv_pavi_telephone);
					mViewHolder.imgMore=(ImageView)converView.findViewById(R.id.imgMore);
					mViewHolder.linearMore=(LinearLayout)converView.findViewById(R.id.linearMore);
					break;
				case TYPE_HEAD:
					converView=mInflater.inflate(R.layout.pavilion_detail_actives, null);
					mViewHolder.llActives=(LinearLayout)converView.findViewById(R.id.llActivesAll);
					// The listener is set once per view and reads the position from the tag
					// written at bind time, so a recycled view opens the event of the row it
					// currently shows; tag 3 gives event index 1.
					mViewHolder.llActives.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							//进入活动/奖项详情界面
							Intent intent=new Intent(mContext,EventDetailActivity.class);
							// Event index = position - 2, taken from the position stored on the
							// view at bind time.
							intent.putExtra("eventId", ((Event)mPavilion.getmEvents().get(((Integer)arg0.getTag())-2)).getEid());
							mContext.startActivity(intent);
						}
					});
					mViewHolder.tvActivesTitle=(TextView)converView.findViewById(R.id.tvActives);
					mViewHolder.imgActivesBottom=(ImageView)converView.findViewById(R.id.imgActivesLines);
					break;
				case TYPE_COUPON:
					converView=mInflater.inflate(R.layout.pavilion_detail_couponitem, null);
					mViewHolder.llCoupon=(LinearLayout)converView.findViewById(R.id.llCouponAll);
					// Subtracts the two fixed rows and all event rows: with 2 events, tag 4 gives
					// coupon index 0. The whole pavilion is passed along with that index.
					mViewHolder.llCoupon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent=new Intent(mContext,CouponDetailActivity.class);
							intent.putExtra("pavilion", mPavilion);
							intent.putExtra("index", ((Integer)arg0.getTag())-2-mPavilion.getmEvents().size());
							mContext.startActivity(intent);
						}
					});
					mViewHolder.tvCouponTitle=(TextView)converView.findViewById(R.id.tvCoupon);
					mViewHolder.imgCouponBottom=(ImageView)converView.findViewById(R.id.imgCouponLines);
					break;
				case TYPE_ROAD:
					converView=mInflater.inflate(R.layout.pavilion_detail_bus, null);
					mViewHolder.tvBus=(TextView)converView.findViewById(R.id.tvBus);
					mViewHolder.tvCar=(TextView)converView.findViewById(R.id.tvCar);
					mViewHolder.tvWalk=(TextView)converView.findViewById(R.id.tvWalk);
					mViewHolder.imgRoadLine=(ImageView)converView.findViewById(R.id.imgRoadLine);
					break;
				case TYPE_COMMENT:
					converView=mInflater.inflate(R.layout.pavilion_detail_comment, null);
					mViewHolder.spinnerComment=(LinearLayout)converView.findViewById(R.id.loadingComment);
					mViewHolder.tvTime=(TextView)converView.findViewById(R.id.tv_comment_time);
					mViewHolder.comment_tv_name=(TextView)converView.findViewById(R.id.tv_pavilion_detail_comment_name);
					mViewHolder.comment_iv_star_01=(ImageView)converView.findViewById(R.id.star_01);
					mViewHolder.comment_iv_star_02=(ImageView)converView.findViewById(R.id.star_02);
					mViewHolder.comment_iv_star_03=(ImageView)converView.findViewById(R.id.star_03);
					mViewHolder.comment_iv_star_04=(ImageView)converView.findViewById(R.id.star_04);
					mViewHolder.comment_iv_star_05=(ImageView)converView.findViewById(R.id.star_05);
					mViewHolder.comment_starplus_01=(ImageView)converView.findViewById(R.id.star_plus_01);
					mViewHolder.comment_starplus_02=(ImageView)converView.findViewById(R.id.star_plus_02);
					mViewHolder.comment_starplus_03=(ImageView)converView.findViewById(R.id.star_plus_03);
					mViewHolder.comment_starplus_04=(ImageView)converView.findViewById(R.id.star_plus_04);
					mViewHolder.comment_starplus_05=(ImageView)converView.findViewById(R.id.star_plus_05);
					mViewHolder.comment_tv_time=(TextView)converView.findViewById(R.id.tv_comment_time);
					mViewHolder.comment_tv_content=(TextView)converView.findViewById(R.id.tv_pavilion_detail_comment_content);
					mViewHolder.relaCommentMsg=(RelativeLayout)converView.findViewById(R.id.relaCommentMsg);
					mViewHolder.imgAuthor=(ImageView)converView.findViewById(R.id.imgAuthor);
					mViewHolder.tvClientFrom=(TextView)converView.findViewById(R.id.tvClientFrom);
					mViewHolder.tvScore=(TextView)converView.findViewById(R.id.tvScore);
					break;
			}
			// The holder is stored on the view so the else branch can reuse it instead of calling
			// findViewById again.
			converView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) converView.getTag();
		}
		switch (type) {
		case TYPE_TITLE:
			//准备加载场馆的图像
			mViewHolder.detail_tv_pavilion_name.setText(mPavilion.getPname());
			// Image URLs containing "nopic" are not loaded; the placeholder drawable is set
			// directly.
			if(!mPavilion.getImage().contains("nopic")){
				// The spinner shows while the image loads and hides again on failure or on
				// completion.
				imageLoader.displayImage(mPavilion.getImage(),mViewHolder.detail_iv_image,optionsPaviDetail,new SimpleImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	            	mViewHolder.spinner.setVisibility(View.VISIBLE);
	            	
	            }
	            
	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            	mViewHolder.spinner.setVisibility(View.GONE);
	            }
	
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	mViewHolder.spinner.setVisibility(View.GONE);
	            }
				});
			}else{
				mViewHolder.detail_iv_image.setImageResource(R.drawable.pavi_detail_nopic);
			}
			
			// A pavilion that is already signed gets the signed image and sets both guards, so the
			// location sign-in click below does nothing.
			if(mPavilion.getFlagSign()==1){
				isSubmiting=true;
				flagPaviLocal=true;
				imgSignLocal.setImageResource(R.drawable.signed_right);
			}
			//点击证件签到
			mViewHolder.imgSignPassport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent=new Intent(activity,CaptureActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(mIntent);
				}
			});
			//点击本地位置签到
			mViewHolder.imgSignPavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!"".equals(User.getCurrentUser().uname)){
						// Location sign-in proceeds only when there has been no earlier sign, no
						// pending submit, and the pavilion's sign flag is still 0.
						if(!flagPaviLocal&&!isSubmiting&&mPavilion.getFlagSign()==0){
							// Util.getDistatce takes the two latitudes, then the two longitudes; a
							// result above 0.5 only shows a toast, otherwise CommentActivity opens
							// with the pavilion and flagsign set to true.
							if(Util.getDistatce(YibanApp.getInstance().getLatitude(),mPavilion.getLatitude(),YibanApp.getInstance().getLongitude(),mPavilion.getLongitude())>0.5){
								Toast.makeText(mContext, "请至该场馆内进行签到", Toast.LENGTH_SHORT).show();
							}else{
								Intent intent=new Intent(mContext,CommentActivity.class);
								intent.putExtra("pavilion", mPavilion);
								intent.putExtra("flagsign", true);
								mContext.startActivity(intent);
							}
						}
					}else{
						flagLogin=true;
						Intent mIntent=new Intent(mContext,LoginActivity.class);
						mIntent.putExtra("loginType", 108);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(mIntent);
					}
				}
			});
			break;
		case TYPE_DESC:
			mViewHolder.tvDesc.setText(mPavilion.getContent());
			
			mViewHolder.tvDesc.requestLayout();
			// The line count is read 500 ms later so the TextView has been laid out by then; the
			// expand button appears only when the text fills exactly 5 lines.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mViewHolder.tvDesc.getLineCount()==5){
						mViewHolder.imgMore.setVisibility(View.VISIBLE);
					}else{
						mViewHolder.imgMore.setVisibility(View.GONE);
					}
				}
			}, 500);
			// mState is a single field for the whole adapter, not one per view; each tap switches
			// between 5 lines and unlimited lines and swaps the arrow image.
			mViewHolder.imgMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mState==SPREAD_STATE){
						mViewHolder.tvDesc.setMaxLines(5);
						mViewHolder.tvDesc.requestLayout();
						mViewHolder.imgMore.setImageResource(R.drawable.bt_desc_down);
						mState=SHRINK_UP_STATE;
					}else if(mState==SHRINK_UP_STATE){
						mViewHolder.tvDesc.setMaxLines(Integer.MAX_VALUE);//展开全部内容
						mViewHolder.tvDesc.requestLayout();
						mViewHolder.imgMore.setImageResource(R.drawable.bt_desc_up);
						mState=SPREAD_STATE;
					}
				}
			});
			//填充开放时间
			mViewHolder.tvDate.setText(mPavilion.getTime());
			//填充地理位置
			if("".equals(mPavilion.getAddress())||mPavilion.getAddress()==null){
				mViewHolder.tvLocation.setText(mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}else{
				mViewHolder.tvLocation.setText(mPavilion.getAddress());
			}
			// getPhone is dereferenced here, so it must not return null; its size is stored in a
			// final variable so the click listener below can read it.
			phoneNum= mPavilion.getPhone().size();
			//显示联系电话
			if(phoneNum>0){
				// Only the first number is shown; an empty first entry shows the no-data text
				// instead.
				if("".equals((mPavilion.getPhone().get(0)))){
					mViewHolder.tvPhone.setText(""+mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
				}else{
					mViewHolder.tvPhone.setText(""+mPavilion.getPhone().get(0));
				}
			}else{
				mViewHolder.tvPhone.setText(""+mContext.getResources().getString(R.string.xlistview_footer_hint_nodata));
			}
			
			//拨打电话
			mViewHolder.linearPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no numbers the click does nothing, with one it dials that number, and
					// with several a dialog lists them all and a tap dials the chosen one.
					if(phoneNum!=0){
						if(phoneNum==1){
							transToPhone((String)mPavilion.getPhone().get(0));
						}else{
							View view=LayoutInflater.from(mContext).inflate(R.layout.dialog_multiphone, null);
							// Each map holds a single "phone" key, which the SimpleAdapter binds
							// to R.id.tvPhone in the item layout.
							final List<Map<String,String>> filterItems=new ArrayList<Map<String,String>>(); 
							for(int i=0;i<mPavilion.getPhone().size();i++){
								Map<String,String> filterItem=new HashMap<String,String>();
								filterItem.put("phone", (String)mPavilion.getPhone().get(i));
								filterItems.add(filterItem);
							}
							SimpleAdapter simpleAdapter=new SimpleAdapter(mContext, filterItems, R.layout.dialog_multiphone_item, 
									                     new String[]{"phone"}, new int[]{R.id.tvPhone});
							ListView lvMultiPhone=(ListView)view.findViewById(R.id.lvMultiphone);
							lvMultiPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
									transToPhone(filterItems.get(position).get("phone"));
									if(phoneDialog!=null&&phoneDialog.isShowing()){
										phoneDialog.dismiss();
									}
								}
							});
							lvMultiPhone.setAdapter(simpleAdapter);
							phoneDialog=new AlertDialog.Builder(mContext)
									.setView(view)
									.setNegativeButton(R.string.common_cancel, 
											new DialogInterface.OnClickListener() {
			                         public void onClick(DialogInterface dialog,
			                                     int whichButton) {
			                        	 dialog.dismiss();
			                              }
			                        }).create();
							phoneDialog.show(); 
						}
						}
					}
			});
			break;
		case TYPE_HEAD:
			// Event rows start after the two fixed rows, so position 2 binds event index 0.
			mEvent=(Event)mPavilion.getmEvents().get(position-2);
			// Stores the position as the tag that the click listener wired at creation reads.
			mViewHolder.llActives.setTag(position);
			if(mEvent!=null){
				mViewHolder.tvActivesTitle.setText(mEvent.getTitle());
				// The divider under the last event is hidden only when no coupon rows follow it.
				if(position-2==mPavilion.getmEvents().size()-1&&mPavilion.getCoupon().size()==0){
					mViewHolder.imgActivesBottom.setVisibility(View.GONE);
				}else{
					mViewHolder.imgActivesBottom.setVisibility(View.VISIBLE);
				}
			}
			break;
		case TYPE_COUPON:
			// Coupon rows follow the events, so position minus 2 minus eventNum is the coupon
			// index; with 2 events, position 4 is coupon 0.
			mCoupon=(Coupon)mPavilion.getCoupon().get(position-2-eventNum);
			mViewHolder.llCoupon.setTag(position);
			if(mCoupon!=null){
				mViewHolder.tvCouponTitle.setText(mCoupon.getTitle());
				// The last coupon row hides its divider.
				if(position-2-eventNum==mPavilion.getCoupon().size()-1){
					mViewHolder.imgCouponBottom.setVisibility(View.GONE);
				}else{
					mViewHolder.imgCouponBottom.setVisibility(View.VISIBLE);
				}
			}
			break;
		case TYPE_ROAD:
			// The route row's divider shows only when event or coupon rows sit above it.
			if(mPavilion.getCoupon().size()==0&&mPavilion.getmEvents().size()==0){
				mViewHolder.imgRoadLine.setVisibility(View.GONE);
			}else{
				mViewHolder.imgRoadLine.setVisibility(View.VISIBLE);
			}
			mViewHolder.tvBus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YibanApp.getInstance().getLocation(6, 1);
				}
			});
			mViewHolder.tvCar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YibanApp.getInstance().getLocation(6, 0);
				}
			});
			mViewHolder.tvWalk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YibanApp.getInstance().getLocation(6, 2);
				}
			});
			break;
		case TYPE_COMMENT:
			// Only the first comment row, at couponNum+eventNum+3, shows the relaCommentMsg block;
			// with 2 events and 1 coupon, that is position 6.
			if(position==couponNum+2+eventNum+1){
				mViewHolder.relaCommentMsg.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.relaCommentMsg.setVisibility(View.GONE);
			}
			// position-(couponNum+3+eventNum) is the mData index, so position 6 with the counts
			// above reads comment 0.
			imageLoader.displayImage(mData.get(position-(couponNum+3+eventNum)).getAvatar(),mViewHolder.imgAuthor,optionsComment,new SimpleImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	            	mViewHolder.spinnerComment.setVisibility(View.VISIBLE);
	            }
	
	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            	mViewHolder.spinnerComment.setVisibility(View.GONE);
	            }
	
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	mViewHolder.spinnerComment.setVisibility(View.GONE);
	            }
			});
			//综合评分
			mViewHolder.tvScore.setText(""+mPavilion.getScore());
			mViewHolder.tvTime.setText(mPavilion.getTime());
			mViewHolder.comment_tv_name.setText(mData.get(position-(couponNum+3+eventNum)).getName());
			// The starplus row is filled from the pavilion's overall score, while the star row
			// below uses the comment's own star value.
			setRating(mViewHolder.comment_starplus_01, mViewHolder.comment_starplus_02, 
					mViewHolder.comment_starplus_03, mViewHolder.comment_starplus_04, 
					mViewHolder.comment_starplus_05, mPavilion.getScore());
			//设置星级
			setRating(mViewHolder.comment_iv_star_01, mViewHolder.comment_iv_star_02, mViewHolder.comment_iv_star_03,
					mViewHolder.comment_iv_star_04, mViewHolder.comment_iv_star_05, mData.get(position-(couponNum+3+eventNum)).getStar());
			mViewHolder.comment_tv_time.setText(mData.get(position-(couponNum+3+eventNum)).getTime());
			mViewHolder.comment_tv_content.setText(mData.get(position-(couponNum+3+eventNum)).getContent());
			mViewHolder.tvClientFrom.setText(mData.get(position-(couponNum+3+eventNum)).getClient());
			break;
		}
		return converView;
	}
	
	//初始化星级评分
	private void setRating(ImageView star_01, ImageView star_02,
			ImageView star_03, ImageView star_04, ImageView star_05,
			int star) {
		// Lights the first star images up to the given count; a value outside 0 to 5 matches no
		// case and leaves the images unchanged, which on a recycled row means the previous row's
		// stars.
		switch (star) {
		case 0:
			star_01.setImageResource(R.drawable.star_comment_default);
			star_02.setImageResource(R.drawable.star_comment_default);
			star_03.setImageResource(R.drawable.star_comment_default);
			star_04.setImageResource(R.drawable.star_comment_default);
			star_05.setImageResource(R.drawable.star_comment_default);
			break;
		case 1:
			star_01.setImageResource(R.drawable.star_comment_focus);
			star_02.setImageResource(R.drawable.star_comment_default);
			star_03.setImageResource(R.drawable.star_comment_default);
			star_04.setImageResource(R.drawable.star_comment_default);
			star_05.setImageResource(R.drawable.star_comment_default);
			break;
		case 2:
			star_01.setImageResource(R.drawable.star_comment_focus);
			star_02.setImageResource(R.drawable.star_comment_focus);
			star_03.setImageResource(R.drawable.star_comment_default);
			star_04.setImageResource(R.drawable.star_comment_default);
			star_05.setImageResource(R.drawable.star_comment_default);
			break;
		case 3:
			star_01.setImageResource(R.drawable.star_comment_focus);
			star_02.setImageResource(R.drawable.star_comment_focus);
			star_03.setImageResource(R.drawable.star_comment_focus);
			star_04.setImageResource(R.drawable.star_comment_default);
			star_05.setImageResource(R.drawable.star_comment_default);
			break;
		case 4:
			star_01.setImageResource(R.drawable.star_comment_focus);
			star_02.setImageResource(R.drawable.star_comment_focus);
			star_03.setImageResource(R.drawable.star_comment_focus);
			star_04.setImageResource(R.drawable.star_comment_focus);
			star_05.setImageResource(R.drawable.star_comment_default);
			break;
		case 5:
			star_01.setImageResource(R.drawable.star_comment_focus);
			star_02.setImageResource(R.drawable.star_comment_focus);
			star_03.setImageResource(R.drawable.star_comment_focus);
			star_04.setImageResource(R.drawable.star_comment_focus);
			star_05.setImageResource(R.drawable.star_comment_focus);
			break;
		}
	}
	
	//向适配器中添加评论
	public void addData(List<Comment> dataList){
		// New comment rows take the positions right after the current last row; with 6 rows, 3
		// comments get positions 6, 7 and 8, which are also recorded in cList for clearData.
		int j=mDataTypeHashMap.size();
		for(int i=0;i<dataList.size();i++){
			mDataTypeHashMap.put(j, TYPE_COMMENT);
			cList.add(j);
			j++;
		}
		if(mData==null){
			mData=dataList;
		}else{
			mData.addAll(mData.size(), dataList);
		}
		notifyDataSetChanged();
	}
	//填充场馆信息
	public void setPavilion(Pavilion pavilion){
		// Rebuilds the position table from scratch, so it must run before rows are shown and
		// before addData appends comments. Events and coupons are each put at the current map size
		// after the two fixed rows, followed by a single route row.
		this.mPavilion=pavilion;
		mDataTypeHashMap.clear();
		mDataTypeHashMap.put(0, TYPE_TITLE);
		mDataTypeHashMap.put(1, TYPE_DESC);
		// A null event or coupon list adds no rows of that kind.
		if(mPavilion.getmEvents()!=null){
			eventNum=mPavilion.getmEvents().size();
			for(int i=0;i<eventNum;i++){
				mDataTypeHashMap.put(mDataTypeHashMap.size(), TYPE_EVENT);
			}
		}
		if(mPavilion.getCoupon()!=null){
			couponNum=mPavilion.getCoupon().size();
			for(int i=0;i<mPavilion.getCoupon().size();i++){
				mDataTypeHashMap.put(mDataTypeHashMap.size(), TYPE_COUPON);
			}
		}
		mDataTypeHashMap.put(mDataTypeHashMap.size(), TYPE_ROAD);
		notifyDataSetChanged();
	}
	//清空数据用于刷新
	public void clearData(){
		// Removes only the comment positions recorded by addData and leaves the pavilion rows;
		// nothing happens if no comments were ever added.
		if(mData!=null){
			mData.clear();
			for(int i=0;i<cList.size();i++){
				mDataTypeHashMap.remove(cList.get(i));
			}
			cList.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks location sign-in as done so later taps do nothing; imgSignLocal is set only when a
	 * title row is inflated, so one must already exist.
	 */
	public void changeBtnState(){
		flagPaviLocal=true;
		imgSignLocal.setImageResource(R.drawable.signed_right);
		isSubmiting=true;
	}
	
	/**
	 * One holder per row view with references for every row type; only the fields for that view's
	 * own type are filled, and the rest stay null.
	 */
	static final class ViewHolder{
		TextView detail_tv_pavilion_name;
		LinearLayout spinner;
		ImageView detail_iv_image;
		TextView tvDesc;
		TextView tvDate;
		TextView tvLocation;
		TextView tvPhone;
		ImageView imgMore;
		LinearLayout linearMore;
		LinearLayout linearPhone;
		ImageView imgSignPassport;
		ImageView imgSignPavi;
		LinearLayout llActives;
		TextView tvActivesTitle;
		ImageView imgActivesBottom;
		LinearLayout llCoupon;
		TextView tvCouponTitle;
		ImageView imgCouponBottom;
		TextView tvBus;
		TextView tvCar;
		TextView tvWalk;
		ImageView imgRoadLine;
		LinearLayout spinnerComment;
		TextView tvTime;
		TextView comment_tv_name;
		ImageView comment_iv_star_01;
		ImageView comment_iv_star_02;
		ImageView comment_iv_star_03;
		ImageView comment_iv_star_04;
		ImageView comment_iv_star_05;
		ImageView comment_starplus_01;
		ImageView comment_starplus_02;
		ImageView comment_starplus_03;
		ImageView comment_starplus_04;
		ImageView comment_starplus_05;
		TextView comment_tv_content;
		TextView comment_tv_time;
		RelativeLayout relaCommentMsg;
		ImageView imgAuthor;
		TextView tvClientFrom;
		TextView tvScore;
		ImageView imageQuest;
	}

	/**
	 * Route mode taken from ActionLocation in showBaiduMap and passed to RoutePlanActivity as
	 * searchType.
	 */
	private int planType;
	/**
	 * True from the start of a package scan until mHandler handles its message; a showRoutePlan
	 * call in between is ignored.
	 */
	private boolean isProcess=false;
	/**
	 * Filled by the scan thread and read by mHandler on its Looper thread; in this class only its
	 * size is read, to choose the branch.
	 */
	private ArrayList<PInfo> installApps=new ArrayList<PInfo>();
	/**
	 * Runs after the scan finishes: clears isProcess, then opens an installed map app if one was
	 * found, or the in-app route planner if none was.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			isProcess=false;
			Log.d("PavilionDetailAdapter", "===="+installApps.size());
			if(installApps.size()!=0){
				//调用已安装的地图应用
				String la=String.valueOf(mPavilion.getLatitude());
				String lo=String.valueOf(mPavilion.getLongitude());
				Log.d("PavilionDetailAdapter", "===="+la+"-----lo==="+lo);
				// Uses the pavilion coordinates as both the map centre and the query; with
				// latitude 39.9 and longitude 116.4 the URI is geo:39.9,116.4?q=39.9,116.4, and
				// ACTION_VIEW lets the system pick a handling app.
				Uri mUri = Uri.parse("geo:" + la + "," + lo + "?q=" + la + "," + lo);
				Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);   
				mContext.startActivity(mIntent);
			}else{
				//调用路线规划界面 展示路线
				Intent mapIntent=new Intent(mContext,RoutePlanActivity.class);
				// The in-app planner receives the mode plus start coordinates from YibanApp's
				// current fix and end coordinates from the pavilion.
				mapIntent.putExtra("searchType", planType);
				mapIntent.putExtra("startlo", YibanApp.getInstance().getLongitude());
				mapIntent.putExtra("startla", YibanApp.getInstance().getLatitude());
				mapIntent.putExtra("endlo", mPavilion.getLongitude());
				mapIntent.putExtra("endla", mPavilion.getLatitude());
				mContext.startActivity(mapIntent);
			}
		};
	};
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
	 */
	private void transToPhone(String phone){
		Uri uri = Uri.parse("tel:" + phone); 
    	Intent intent = new Intent(Intent.ACTION_DIAL, uri); 
    	mContext.startActivity(intent); 
	}
	
	//查找已安装的地图应用后展示路线
	private void showRoutePlan(){
		// The guard stops a second scan from starting while one is still running; the scan runs on
		// a new thread because listing installed packages can be slow.
		if(!isProcess){
			isProcess=true;
			 new Thread(){
	    		 @Override
	    		public void run() {
	    			installApps.clear();
	    			 // getInstalledPackages(0) returns installed packages without extra details;
	    			 // entries with no version name or no package name are skipped.
	    			 List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
	    				for(int i = 0; i < packs.size(); i++) {
	    					PackageInfo p = packs.get(i);
	    					if ((p.versionName == null) || (p.packageName == null)) {
	    						continue;
	    					}else if(p.packageName.equals("com.autonavi.minimap")||p.packageName.equals("com.baidu.BaiduMap")||p.packageName.equals("com.google.android.apps.maps")){
	    						PInfo newInfo = new PInfo();
	    						newInfo.appname = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
	    						newInfo.pname = p.packageName;
	    						newInfo.icon = p.applicationInfo.loadIcon(mContext.getPackageManager());
	    						installApps.add(newInfo);
	    					}
	    				}
		    			// The empty message only signals completion; handleMessage ignores its
		    			// content.
		    			Message msg=new Message();
		    			mHandler.sendMessage(msg);
	    		}
	    	 }.start();
		}
	}
	 
	 
	 
	/**
	 * Stores the route mode and starts the installed-app scan, whose result reaches mHandler.
	 */
	public void showBaiduMap(ActionLocation action){
		planType=action.getMapType();
		showRoutePlan();
	}
	
	
	//封装已安装地图数据
	class PInfo{

		/**
		 * Label, package name and icon of one matched map app.
		 */
		private String appname = "";
		private String pname = "";
		private Drawable icon;
		public String getAppname() {
			return appname;
		}
		public void setAppname(String appname) {
			this.appname = appname;
		}
		public String getPname() {
			return pname;
		}
		public void setPname(String pname) {
			this.pname = pname;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		
	}
	
	/**
	 * Second step of the quiz flow, started by QuestionValid.showResult: it requests
	 * Knowledge_testPaper for this pavilion. The cast to Activity requires the adapter to have
	 * been built with an Activity context.
	 */
	final class QuestionQuery implements Qry{
		
		@Override
		public void doQuery() {
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("place_id", mPavilion.getPid());
			YibanAsyTask task=new YibanAsyTask((Activity)mContext,this);
			task.execute(new HttpQry("Knowledge_testPaper",params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Closes the loading dialog opened by QuestionValid.showResult; it returns false for
			// every response.
			if(msgDialog!=null&&msgDialog.isShowing()){
				msgDialog.dismiss();
			}
			return false;
		}
		@Override
		public void showResult(JSONObject jsonObj){
			// A null reply, or a paper list of size 0, opens nothing.
			if(jsonObj!=null){
				Question mQuestion=Question.getQuestionFromJsonObj(jsonObj.optJSONObject("info"));
				if(mQuestion.getPaperList().size()>0){
					//进入答题页面
					Intent mIntent=new Intent(mContext, QuestionActivity.class);
					Bundle mBundle=new Bundle();
					// The parsed Question travels as a Serializable extra, together with the place
					// id.
					mBundle.putSerializable("mQuestion", mQuestion);
					mIntent.putExtras(mBundle);
					mIntent.putExtra("placeId", mPavilion.getPid());
					mContext.startActivity(mIntent);
				}
			}
			
		}
		@Override
		public void showError(int errCode, String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the code typed in the question dialog to Knowledge_checkCode along with this
	 * pavilion's id.
	 */
	final class QuestionValid implements Qry{
		private String msg;
		
		public QuestionValid(String msgCode){
			this.msg=msgCode;
		}

		@Override
		public void doQuery() {
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("place_id", mPavilion.getPid());
			params.put("code", msg);
			YibanAsyTask task=new YibanAsyTask((Activity)mContext,this);
			task.execute(new HttpQry("Knowledge_checkCode",params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}


		@Override
		public void showResult(JSONObject jsonObj) {
			// After a reply, the question dialog closes and a loading dialog stays up until
			// QuestionQuery answers; a pid of 0 skips the paper request.
			if(questionDialog!=null&&questionDialog.isShowing()){
				questionDialog.dismiss();
			}
			msgDialog=Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
			msgDialog.show();
			if(mPavilion.getPid()!=0){
				QuestionQuery questionQuery=new QuestionQuery();
				questionQuery.doQuery();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
