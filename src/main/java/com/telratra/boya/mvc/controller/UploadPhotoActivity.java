/*
 * Shows an event's user photos in a selectable grid and lets the user add or delete photos through
 * server requests. Each request is a Qry object handed to YibanAsyTask: PersonalPhotoQuery pages
 * the list in, ValidUpload checks whether uploading is allowed and opens the picker dialog,
 * UploadPhoto sends the prepared file path, and DeletePhoto sends the selected ids. The adapter,
 * the click handlers and the query callbacks all share the photo list mList and the selected
 * positions mIndex. Busy flags stop a second check, upload or delete from starting while one is
 * running. A captured or picked image is downsampled into a file under picPath before the upload
 * button accepts it.
 */
package com.telratra.boya.mvc.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.UserPhoto;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadPhotoActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	
	private GridView gvPhoto;	
	private List<UserPhoto> mList = new ArrayList<UserPhoto>();	
	/**
	 * Adapter positions of the selected cells, in click order. DeletePhoto maps them to ids
	 * through mList, so they must match mList's order until they are cleared after a delete.
	 */
	private List<Integer> mIndex = new ArrayList<Integer>();
	private ImageAdapter mAdapter;
	
	private LinearLayout linearNoData;
	private LinearLayout linearDelete;
	private LinearLayout linearUpload;
	
	private PersonalPhotoQuery mPhotoQuery;
	
	/**
	 * Set by doQuery or queryMore and read when a response arrives, so it tells showResult whether
	 * to replace or append. It reflects whichever of the two calls ran last.
	 */
	private int mCurrentMode = MODE_REFRESH;
	private static final int MODE_REFRESH = 0;
	private static final int MODE_MORE = 1;	
	/**
	 * Page size. queryMore uses the current list size as its offset, so with 40 photos loaded the
	 * next request asks for offset 40, limit 20.
	 */
	private static final int limit = 20;
	
	/**
	 * True while a next-page request is out. It is set in onScroll and cleared only in
	 * PersonalPhotoQuery.showSuggestMsg, which blocks repeated loads while the grid keeps
	 * scrolling.
	 */
	private boolean isQuery;
	/**
	 * Guards the upload check: set when ValidUpload starts and cleared in its showSuggestMsg.
	 */
	private boolean flagNetting;
	
	private Context mContext;
	private Event mEvent;
	
	private AlertDialog mDeleteDialog;
	private AlertDialog mUploadDialog;
	private Dialog msgDialog;
	/**
	 * isUploading and isDeleteing stop a second confirm tap from starting another upload or
	 * delete. Each is reset in the matching showSuggestMsg.
	 */
	private boolean isUploading;
	private boolean isDeleteing;
	
	private static final int FROM_PHOTO = 1;
	private static final int FROM_LOCAL = 2;
	
	private Bitmap photoBmp;
	private ImageView imageIcon;
	private ImageView imgDelete;
	
	/**
	 * Folder on external storage where captured photos and copies of picked photos are written.
	 * The dialog buttons create it on demand.
	 */
	private String picPath = Environment.getExternalStorageDirectory()+"/boya";
	/**
	 * Path of the photo being prepared. The camera button or the gallery result sets it, gallery
	 * picks replace it with a new file path, it is sent as the upload path, and it is emptied
	 * after an upload answer.
	 */
	private String photoName = "";
	
	/**
	 * Refreshes the grid after UploadPhoto or DeletePhoto changes mList. The message content is
	 * ignored: any message shows either the grid or the empty view, depending on whether mList is
	 * empty.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mList.size() != 0) {
				gvPhoto.setVisibility(View.VISIBLE);
				linearNoData.setVisibility(View.GONE);
			} else {
				linearNoData.setVisibility(View.VISIBLE);
				gvPhoto.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		};
	};
	
	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
	}
	
	@Override
	public void onPageResume() {
		super.onPageResume();
		// Umeng page tracking. onPageStart and onResume here pair with onPageEnd and onPause in
		// onPagePause.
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
		// Every query below reads the event id from mEvent, so this extra has to be present.
		mEvent = (Event) intent.getExtras().getSerializable("myevent");
	}
	
	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}
	
	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_upload);
		SystemBarTintManager mTintManager = new SystemBarTintManager(this);
		Util.systemBarTint(mTintManager, R.color.navi_green);
		mContext = this;
		mPhotoQuery = new PersonalPhotoQuery();
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		gvPhoto = (GridView) findViewById(R.id.gvPhoto);
		linearNoData = (LinearLayout) findViewById(R.id.linearNoData);
		linearUpload = (LinearLayout) findViewById(R.id.linearUpload);
		linearDelete = (LinearLayout) findViewById(R.id.linearDelete);
		imgDelete = (ImageView) findViewById(R.id.imgDelete);
		mAdapter = new ImageAdapter();
	}
	
	@Override
	public void setViewStatus() {
		super.setViewStatus();
		linearDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no selection nothing happens, so the delete dialog opens only when at least
				// one cell is marked.
				if (mIndex.size() != 0) {
					mDeleteDialog = new AlertDialog.Builder(mContext)
					.setMessage(R.string.title_photo_msgdel)
					.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if (!isDeleteing) {
								isDeleteing = true;
								msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.delete_photo_ing));
								msgDialog.show();
								DeletePhoto mDeletePhoto = new DeletePhoto();
								mDeletePhoto.doQuery();
							}
						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					mDeleteDialog.show();
				}
			}
		});

		linearUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploads are offered only while the event's state equals 6; otherwise a toast
				// explains why. While a check is in flight, another toast is shown instead of a
				// second request.
				if (mEvent.getState() == 6) {
					if (!flagNetting) {
						flagNetting = true;
						ValidUpload validUpload = new ValidUpload();
						validUpload.doQuery();
					} else Toast.makeText(mContext, R.string.valid_upload_phote, Toast.LENGTH_SHORT).show();
				}else Toast.makeText(mContext, R.string.not_upload_photo, Toast.LENGTH_SHORT).show();
			}
		});
		
		mTitleBar.displayRightItem(false);
		mTitleBar.setActivity(this);
		mTitleBar.displayBackBtn(true);
		mTitleBar.setCenterTitle(R.string.page_uploadphoto_title);

		// PauseOnScrollListener halts image loading during scrolls and flings, then forwards
		// scroll events to the inner listener.
		gvPhoto.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Paging starts when the last visible cell is exactly two short of the end. For
				// example, with 20 items and 8 visible from index 10, 10 + 8 = 18 = 20 - 2.
				if (firstVisibleItem + visibleItemCount == totalItemCount - 2) {
					// The zero check skips the empty grid. isQuery stops a repeat request until
					// the response clears it.
					if (totalItemCount != 0 && isQuery == false) {
						isQuery = true;
						mPhotoQuery.queryMore();
					}
				}
			}
		}));
		
		gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each cell's overlays carry position-based tags set in getView, so the clicked
				// view can find its own shade and check mark.
				ImageView imgShade = (ImageView) view.findViewWithTag("shade"+position);
				ImageView imgSelect = (ImageView) view.findViewWithTag("select"+position);
				// The check mark's visibility is the selection state. If it is hidden, the
				// position is added to mIndex; if it is shown, the overlays are hidden and the
				// position is dropped.
				if (imgSelect.getVisibility() == View.GONE) {
					imgShade.setVisibility(View.VISIBLE);
					imgSelect.setVisibility(View.VISIBLE);
					mIndex.add(position);
				} else if(imgSelect.getVisibility() == View.VISIBLE){
					imgShade.setVisibility(View.GONE);
					imgSelect.setVisibility(View.GONE);
					if (mIndex.size() != 0) {
						for (int i = 0; i < mIndex.size(); i++) {
							if (mIndex.get(i) == position) {
								mIndex.remove(i);
							}
						}
					}
				}
				// The delete button's look follows whether anything is selected.
				if (mIndex.size() > 0) {
					linearDelete.setBackgroundResource(R.drawable.bt_delete_focus);
					imgDelete.setImageResource(R.drawable.icon_delete_focus);
				} else {
					linearDelete.setBackgroundResource(R.drawable.bt_delete_unfocus);
					imgDelete.setImageResource(R.drawable.icon_delete_unfocus);
				}
			}
		});
		gvPhoto.setAdapter(mAdapter);
		// The first page loads once the adapter is attached.
		mPhotoQuery.doQuery();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		Log.d(TAG, "data==" + data + "-----requestCode====" + requestCode);
		String sdStatus = Environment.getExternalStorageState();
		// The request code decides the source. FROM_LOCAL reads the chosen image path from the
		// returned data, while FROM_PHOTO relies on the camera having written to photoName.
		switch (requestCode) {
		case FROM_LOCAL:				
			if (data != null) {
				photoName = getAbsoluteImagePath(data.getData());
				compressImageToFile(true);
			}
			break;
		case FROM_PHOTO:
			// A camera photo is processed only when external storage is mounted, because the file
			// was written there.
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {  
				Log.d(TAG, "内存卡错误,请检查您的内存卡");
				break;  
			}
			compressImageToFile(false);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Decodes photoName at a quarter of each side (inSampleSize 4, so 4000x3000 becomes about
	 * 1000x750), shows it in the dialog preview, and writes it back as JPEG on a background
	 * thread. With isLocal true, the write goes to a new file under picPath that keeps the source
	 * extension, so the gallery file itself is left as is; camera photos are rewritten in place.
	 * An empty path does nothing, and an undecodable file only closes the loading dialog.
	 */
	private void compressImageToFile(boolean isLocal) {
		if (photoName != null && !"".equals(photoName)) {
			msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.msg_loading));
			msgDialog.show();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Log.d(TAG, "photoName===" + photoName);
			photoBmp = BitmapFactory.decodeFile(photoName, options);
			if (photoBmp == null) {
				if (msgDialog != null && msgDialog.isShowing()) {
					msgDialog.dismiss();
				}
			} else {
				imageIcon.setImageBitmap(photoBmp);
				// Tag "1" tells the upload button a picture is ready. It is reset to "0" if
				// writing the file fails.
				imageIcon.setTag("1");
				if (isLocal) {
					// For /sdcard/DCIM/a.png the extension is .png, and the new name becomes
					// picPath/<current millis>.png.
					int index = photoName.lastIndexOf(".");
					String lastHotfix = photoName.substring(index);
					photoName = picPath + "/" + System.currentTimeMillis() + lastHotfix;
				}
				new Thread() {
					@Override
					public void run() {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(photoName);
							photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							// The dialog is touched only on the main thread, so the worker posts
							// its dismissal through mHandler.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (msgDialog != null && msgDialog.isShowing()) {
										msgDialog.dismiss();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									imageIcon.setTag("0");
									if (msgDialog != null && msgDialog.isShowing()) {
										msgDialog.dismiss();
									}
								}
							});
						} finally {
							try {
								if (fos != null) {
									fos.flush();
									fos.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * Finds the file-system path of a gallery URI by reading the MediaStore DATA column of the
	 * first row.
	 */
	private String getAbsoluteImagePath(Uri uri) {
		String [] proj={MediaStore.Images.Media.DATA};  
        Cursor cursor = managedQuery( uri, proj, null, null, null); 
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
        cursor.moveToFirst();  
        return cursor.getString(column_index);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the decoded preview bitmap's pixels when the screen is destroyed.
		if (photoBmp != null && !photoBmp.isRecycled()) {
			photoBmp.recycle();
			photoBmp = null;
		}
	}
		
	/**
	 * View holder cached as each grid cell's tag, so recycled cells skip findViewById.
	 */
	class GalleryHolder {
		ImageView imgPic;
		ImageView imgShade;
		ImageView imgSelect;
		RelativeLayout relaPhoto;
	}
	
	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryHolder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.event_myphoto_item, null);
				mHolder = new GalleryHolder();
				mHolder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
				mHolder.imgShade = (ImageView) convertView.findViewById(R.id.imgShade);
				mHolder.imgSelect = (ImageView) convertView.findViewById(R.id.imgSelect);
				mHolder.relaPhoto = (RelativeLayout) convertView.findViewById(R.id.relaPhoto);
				convertView.setTag(mHolder);
			} else {
				mHolder = (GalleryHolder) convertView.getTag();
			}
			// Tags are rewritten on every bind because recycled cells move between positions. The
			// overlays are reset first and then shown only for positions in mIndex.
			mHolder.imgShade.setTag("shade"+position);
			mHolder.imgSelect.setTag("select"+position);
			mHolder.imgSelect.setVisibility(View.GONE);
			mHolder.imgShade.setVisibility(View.GONE);
			if (mIndex.size() != 0) {
				if (mIndex.contains(position)) {
					mHolder.imgShade.setVisibility(View.VISIBLE);
					mHolder.imgSelect.setVisibility(View.VISIBLE);
				} else {
					mHolder.imgShade.setVisibility(View.GONE);
					mHolder.imgSelect.setVisibility(View.GONE);
				}
			}
			// Loads the thumbnail URL asynchronously with the inherited loader and display
			// options.
			imageLoader.displayImage(mList.get(position).getThumbUrl(), mHolder.imgPic,
					options, animateFirstListener);
			return convertView;
		}	
	}
	
	/**
	 * Pages in the event's photos with the active_userPhoto call. doQuery fetches from offset 0,
	 * and queryMore continues from the current list size.
	 */
	private class PersonalPhotoQuery implements Qry {
		@Override
		public void doQuery() {
			mCurrentMode = MODE_REFRESH;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("offset", 0);
			params.put("limit", limit);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_userPhoto", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Clearing isQuery here lets the scroll listener request the next page again.
			isQuery = false;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				JSONArray jsonArray = jsonObj.optJSONArray("photoList");
				List<UserPhoto> mData = UserPhoto.getUserPhotoListFromJsonObj(jsonArray);
				// An empty or missing page leaves mList unchanged. A refresh replaces the list,
				// and a more-page is appended at the end.
				if (mData != null && mData.size() != 0) {
					switch (mCurrentMode) {
					case MODE_REFRESH:
						mList = mData;
						mAdapter.notifyDataSetChanged();
						break;

					case MODE_MORE:
						mList.addAll(mList.size(), mData);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
				// Switches between the grid and the empty placeholder, depending on whether any
				// photos are held.
				if (mList.size() != 0) {
					gvPhoto.setVisibility(View.VISIBLE);
					linearNoData.setVisibility(View.GONE);
				} else {
					linearNoData.setVisibility(View.VISIBLE);
					gvPhoto.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
		
		public void queryMore() {
			mCurrentMode = MODE_MORE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("offset", mList.size());
			params.put("limit", limit);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_userPhoto", params));
		}
	}
	
	/**
	 * Sends the prepared file path for the event through active_uploadPhoto. On success, the
	 * returned pic object is appended to mList and the grid is refreshed through mHandler.
	 */
	final class UploadPhoto implements Qry {
		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			params.put("path", photoName);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_uploadPhoto", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			showToast(result.message);
			// Clears the prepared path and the busy flag and closes both dialogs, so the next
			// upload starts from an empty picker.
			photoName = "";
			isUploading = false;
			if (msgDialog != null && msgDialog.isShowing()) {
				msgDialog.dismiss();
			}
			if (mUploadDialog != null && mUploadDialog.isShowing()) {
				mUploadDialog.dismiss();
			}
			return false;
		}

		@Override
		public void showResult(final JSONObject jsonObj) {
			if (jsonObj != null) {
				UserPhoto userPhoto = UserPhoto.getUserPhotoFromJsonObj(jsonObj.optJSONObject("pic"));
				mList.add(userPhoto);
				mHandler.sendMessage(new Message());
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}
	
	/**
	 * Asks the server with active_uploadPhotoCheck whether this event accepts a photo. A result
	 * opens the upload dialog, which has camera and gallery buttons and a preview.
	 */
	class ValidUpload implements Qry {

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("active_id", mEvent.getEid());
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_uploadPhotoCheck", params));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			flagNetting = false;
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_upload_pic, null);
			Button btnPhoto = (Button) mView.findViewById(R.id.btnPhoto);
			Button btnLocal = (Button) mView.findViewById(R.id.btnLocal);
			imageIcon = (ImageView) mView.findViewById(R.id.imgPhoto);
			// "0" marks the fresh dialog as having no picture, so the upload button refuses until
			// compressImageToFile sets "1".
			imageIcon.setTag("0");
			btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The capture is named after the current time in milliseconds, and the camera
					// writes straight to it via EXTRA_OUTPUT. onActivityResult then reads the same
					// photoName.
					photoName = picPath + "/" + System.currentTimeMillis() + ".jpg";
					File file = new File(picPath);
					if (!file.exists()) {
						// mkdir creates only the last folder level under the external storage
						// root.
						file.mkdir();
					}
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
					photoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(photoIntent, FROM_PHOTO);
				}
			});
			
			btnLocal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File file = new File(picPath);
					if (!file.exists()) {
						file.mkdir();
					}
					Intent localIntent = new Intent(Intent.ACTION_PICK, null);
					localIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(localIntent, FROM_LOCAL);
					
				}
			});
			
			
			mUploadDialog = new AlertDialog.Builder(mContext)
			.setView(mView)
			.setPositiveButton(R.string.photo_upload_btn, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The preview's tag, not photoName, decides whether a picture is ready to
					// send.
					if (String.valueOf(imageIcon.getTag()).equals("0")) {
						Toast.makeText(mContext, R.string.photo_null_info, Toast.LENGTH_SHORT).show();
					} else if (!isUploading) {
						isUploading = true;
						msgDialog = Util.createLoadingDialog(mContext, mContext.getResources().getString(R.string.upload_photo_ing));
						msgDialog.show();
						UploadPhoto mUploadPhoto = new UploadPhoto();
						mUploadPhoto.doQuery();
					}
				}
			}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			mUploadDialog.show();
		}

		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}
	
	/**
	 * Deletes the selected photos with active_deletePhoto and removes from mList the ids the
	 * server reports as deleted.
	 */
	class DeletePhoto implements Qry {
		@Override
		public void doQuery() {
			String deleteId = "";
			// No selection means no request is sent.
			if (mIndex == null || mIndex.size() == 0) {
				return;
			}
			// selected photo ids are joined with "|"
			for (int i = 0; i < mIndex.size(); i++) {
				deleteId += mList.get(mIndex.get(i)).getPid()+"|";
			}
			// Drops the trailing separator: pids 5 and 9 give "5|9|", which becomes "5|9".
			deleteId = deleteId.substring(0, deleteId.length()-1);
			Map<String, Object> params = new HashMap<String, Object>();
			Log.d(TAG, "deleteId======"+deleteId);
			params.put("photo_ids", deleteId);
			new YibanAsyTask(getActivity(), this).execute(new HttpQry("active_deletePhoto", params));
		}
	
		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Resets the delete button to its idle look and clears the busy flag before showing
			// the server message.
			linearDelete.setBackgroundResource(R.drawable.bt_delete_unfocus);
			imgDelete.setImageResource(R.drawable.icon_delete_unfocus);
			isDeleteing = false;
			showToast(result.message);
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
			if (jsonObj != null) {
				final JSONArray jsonArray = jsonObj.optJSONArray("delete_photo_ids");
				if (jsonArray.length() != 0) {
					// Removed on the main thread: a grid laid out between a removal on another
					// thread and the refresh asks its adapter for a row that is gone.
					mHandler.post(new Runnable() {
						public void run() {
							// Each reported id is matched against every photo id in mList, and
							// matching entries are removed. The selection is then cleared because
							// its positions no longer line up, and the handler refreshes the grid.
							for (int i = 0; i < jsonArray.length(); i++) {
								for (int j = 0; j < mList.size(); j++) {
									if (mList.get(j).getPid() == jsonArray.optInt(i)) {
										mList.remove(j);
									}
								}
							}
							mIndex.clear();
							mHandler.sendMessage(new Message());
						};
					});
				}
			}
		}
	
		@Override
		public void showError(int errCode, String msg) {
			showToast(msg);
		}
	}
}
