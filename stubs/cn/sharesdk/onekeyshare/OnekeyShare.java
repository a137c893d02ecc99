/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no package registry
 * serves, including the project's own additions setFlagLottery and setHandler. show() shares the
 * title, text and link through Android's share sheet (Intent.ACTION_SEND in
 * Intent.createChooser). For a lottery share it then sends the handler message 4 to resume the page,
 * and tells the server through the app's own request path (user_shareLottery, which gives one more
 * free spin): the handler gets message 3 with the spin count the server answers in arg1, or a
 * refusal shows the server's message as a toast.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;

import java.util.HashMap;

import org.json.JSONObject;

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
			handler.sendEmptyMessage(MSG_RESUME);
			if (context instanceof Activity) {
				new ShareLotteryQry((Activity) context).doQuery();
			}
		}
	}

	/** Asks the server for the share's extra spin and hands its count to the lottery page. */
	private final class ShareLotteryQry implements Qry {
		private final Activity activity;

		ShareLotteryQry(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void doQuery() {
			new YibanAsyTask(activity, this).execute(new HttpQry("user_shareLottery", new HashMap<String, Object>()));
		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			return false;
		}

		@Override
		public void showResult(JSONObject jsonObj) {
			if (jsonObj != null) {
				handler.obtainMessage(MSG_LOTTERY_NUM, jsonObj.optInt("cnt"), 0).sendToTarget();
			}
		}

		@Override
		public void showError(int errCode, String msg) {
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
