/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no package registry
 * serves, including the project's own additions setFlagLottery and setHandler. show() shares the
 * title, text and link through Android's share sheet (Intent.ACTION_SEND in
 * Intent.createChooser). For a lottery share it then reports success to the handler: message 3
 * with the lottery count raised by one in arg1 (the count LotteryActivity keeps in the "pushmsg"
 * preferences), then message 4 to resume the page.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class OnekeyShare {

	/** Handler messages that LotteryActivity handles. */
	private static final int MSG_LOTTERY_NUM = 3;
	private static final int MSG_RESUME = 4;

	private String shareContent;
	private String mobileShareContent;
	private int notificationIcon;
	private String notificationTitle;
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private float latitude;
	private float longitude;
	private boolean silent;
	private OnekeyShareTheme theme = OnekeyShareTheme.CLASSIC;
	private boolean flagLottery;
	private Handler handler;

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setMobileShareContent(String mobileShareContent) {
		this.mobileShareContent = mobileShareContent;
	}

	public void setNotification(int icon, String title) {
		this.notificationIcon = icon;
		this.notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	/** Marks a share made for an extra lottery spin. */
	public void setFlagLottery(boolean flagLottery) {
		this.flagLottery = flagLottery;
	}

	/** Receives the lottery messages after the share. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
		context.startActivity(Intent.createChooser(send, title));

		if (flagLottery && handler != null) {
			int lotteryNum = context.getSharedPreferences("pushmsg", Context.MODE_PRIVATE)
					.getInt("lotteryNum", 0) + 1;
			handler.obtainMessage(MSG_LOTTERY_NUM, lotteryNum, 0).sendToTarget();
			handler.sendEmptyMessage(MSG_RESUME);
		}
	}
}
