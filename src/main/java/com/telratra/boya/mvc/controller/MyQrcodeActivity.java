/*
 * Shows the current user's name and a QR code of the "card" string passed in the launching intent.
 * The code can't be drawn until imgQrcode has been laid out. setViewStatus therefore registers a
 * global-layout listener, which records the view's width and height and calls createQRImage once
 * before removing itself. createQRImage encodes the string at exactly that size, turns each module
 * into a black or white pixel and sets the resulting bitmap on the view.
 */
package com.telratra.boya.mvc.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.Hashtable;

/**
 * 我的二维码
 *
 */
public class MyQrcodeActivity extends BaseActivity {
	
	private TextView tvTitle;
	private ImageView imgQrcode;
	/**
	 * Read from the "card" extra. If it is absent or empty, no QR image is drawn.
	 */
	private String cardNum;
	/**
	 * Filled in by the layout listener and used as both the QR matrix size and the bitmap size, so
	 * the image matches the view one to one.
	 */
	private int width;
	private int height;
	private Context mContext;

	private CustomTitleBar mTitleBar;
	
	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(getActivity()); 
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用
		// 统计时长
		MobclickAgent.onPause(getActivity()); 

	}
	
	
	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
		cardNum = intent.getStringExtra("card");
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_stuqr);
		mContext = this;
		initBar();
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgQrcode = (ImageView) findViewById(R.id.imgQrcode);
	}
	
	@Override
	public void setViewStatus() {
		super.setViewStatus();
		// Formats the name, trimmed, into the stu_qrcode_name string resource.
		tvTitle.setText(""+mContext.getResources().getString(R.string.stu_qrcode_name,User.getCurrentUser().urealname.trim()));
		// 布局完成后才能取得控件的宽高
			ViewTreeObserver vto = imgQrcode.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
					 //获取高和宽
			        width = imgQrcode.getWidth();
			        height = imgQrcode.getHeight();
		            createQRImage(cardNum);
			        // Removed after the first layout, so later layout passes don't encode and
			        // redraw the image again.
			        imgQrcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
			});
	}


	private void createQRImage(String url)
	{
	    try {
	        //判断URL合法性
	        if (url == null || "".equals(url) || url.length() < 1) {
	            // Returning early leaves imgQrcode without an image.
	            return ;
	        }
	        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
	        // Tells ZXing to encode the text as UTF-8, so non-ASCII characters are encoded as
	        // UTF-8 bytes.
	        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
	        //生成二维矩阵,编码时指定大小
	        BitMatrix matrix = new QRCodeWriter().encode(url,
	                BarcodeFormat.QR_CODE, width, height, hst);
	        //二维矩阵转为一维像素数组,也就是一直横着排了
	        int[] pixels = new int[width * height];
	        // Fills the pixels row by row at index y * width + x. With width 300, module (2,1)
	        // lands at index 302. Set modules become opaque black and unset ones opaque white.
	        for (int y = 0; y < height; y++) {
	            for (int x = 0; x < width; x++) {
	                if(matrix.get(x, y)){
	                    pixels[y * width + x] = 0xff000000;
	                } else {
		                pixels[y * width + x] = 0xffffffff;
	                }
	            }
	        }
	        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        // A stride of width matches the row-major layout of the pixels array.
	        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            imgQrcode.setImageBitmap(bitmap);
	    } catch (WriterException e) {
	        e.printStackTrace();
	    }
	}
	
	  /**
	   * Sets the title bar text to the study-card string and links the bar to this activity.
	   */
	  private void initBar() {
			mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
			mTitleBar.setCenterTitle(getResources().getString(R.string.mystudy_card));
			mTitleBar.setActivity(this);
			
		}


}// end class
