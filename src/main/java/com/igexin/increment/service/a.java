/*
 * Turns download-status callbacks into status-bar notifications and watches for downloads that
 * stop making progress. a(Collection) takes the download list and handles at most one update per 5
 * s, unless a download has status 200. For each unfinished download it records a progress time in
 * e_2, then posts or cancels a notification according to the status, keeping each notification in
 * the static map a. It lazily starts timer task b, which shares e_2, f and g under this object's
 * lock. Task b swaps in the notification from a(NotificationManager, ...) for any download idle
 * longer than c, and uses a(int) to find that download in the last list received.
 */
package com.igexin.increment.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.igexin.increment.data.Consts;
import com.igexin.increment.view.IncrementDialogView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class a implements com.igexin.download.c {
	
	private Context b_3;
	public a(Context context) {
		this.b_3 = context;
	}
	
	/**
	 * Maps download id to its current Notification; static, so every instance shares it. It is
	 * read before each status switch, written whenever a notification is posted, and cleared for
	 * an id on status 193 with i equal to 1.
	 */
	public static Map a = new HashMap();
	
	// time after which a download without progress is treated as stale
	long c = 300000L;
	/**
	 * Time of the last update that got past the 5 s throttle; starting at 0 lets the first call
	 * through.
	 */
	private long d_3 = 0;
	/**
	 * Maps download id to the last time progress was seen. An entry is added on first sighting and
	 * refreshed whenever t is nonzero. It is removed on status 200, on the default branch, or when
	 * b finds it stale.
	 */
	Map e_2 = new HashMap();
	/**
	 * Scratch list that b fills with stale ids, so it can remove them from e_2 after the entry-set
	 * iteration has finished.
	 */
	List f = new ArrayList();
	Timer g = null;
	private Collection h = null;
	/**
	 * Starts true and is set false after the toast. A failing check therefore shows the toast
	 * once, and later updates are ignored until the check passes again.
	 */
	private boolean i = true;

	 /**
	  * Marks the download as handled, clears its id through d, and cancels its old status-bar
	  * entry. It then returns a notification built from field d, for the caller to post.
	  */
	 final Notification a(NotificationManager nManager, com.igexin.download.a download)
	{
		download.M = true;

		Notification localNotification = com.igexin.download.e.a(this.b_3, download.d);
		com.igexin.download.d.a(this.b_3).b(download.a);
		nManager.cancel(com.igexin.download.e.a(download.a));

		return localNotification;
	}

	/**
	 * Builds the install notification only on the first call for a download. M guards it, so later
	 * status-200 updates return null and post nothing.
	 */
	private Notification a(com.igexin.download.a download, NotificationManager nManager, Notification n)
	{
		Notification localNotification = null;
		if (!download.M)
		{
			download.M = true;
			Intent localIntent = new Intent("com.igexin.increment");
			localIntent.putExtra("action", "install");
			localIntent.putExtra("filepath", download.e);
			localIntent.putExtra("downloadId", download.a);
			localIntent.putExtra("verifyCode", Consts.verifyCode);

			IncrementDialogView.updateProcessBarStatus(download.a, 100, download.e);

			localNotification = com.igexin.increment.util.b.a(this.b_3, download, localIntent, n);
		}
		return localNotification;
	}

	 /**
	  * Linear search of the last received list by id; returns null if no list has arrived yet or
	  * nothing matches.
	  */
	 com.igexin.download.a a(int paramInt)
	{
		if (this.h != null)
		{
			for (com.igexin.download.a info : (Collection<com.igexin.download.a>) this.h) {
					if (info.a == paramInt)
					{
						return info;
					}
			}
		}
		return null;
	}

	@Override
	public synchronized void a(Collection downloads)
	{
		// Only an empty, non-null list is dropped here; null continues.
		if ((downloads != null) && (downloads.size() == 0))
		{
			return;
		}

		boolean bool = com.igexin.increment.util.b.a();
		if ((bool) || (this.i))
		{
			if (!bool)
			{
				Toast.makeText(b_3, "当前SD卡不可用，请检查设置。", 0).show();
				this.i = false;
			}
			else
			{
				this.i = true;
			}
			this.h = downloads;
			// within 5 s of the last update, only go on if a download has finished
			if (System.currentTimeMillis() - this.d_3 < 5000L)
			{
				System.out.println("mDownloads size = " + this.h.size());
				boolean isCurrentdownloadedfile = false;
				Iterator localIterator = this.h.iterator();

				while (localIterator.hasNext())
					if (((com.igexin.download.a)localIterator.next()).j == 200)
					{
						isCurrentdownloadedfile = true;
						break;
					}

				if (!isCurrentdownloadedfile)
					return;
			}
			// Example: after a processed update at time T, an update at T+3000 is skipped unless
			// some download has status 200, while one at T+6000 runs.
			this.d_3 = System.currentTimeMillis();
			NotificationManager localNotificationManager = (NotificationManager)this.b_3.getSystemService("notification");
			for (com.igexin.download.a info : (Collection<com.igexin.download.a>) downloads) {
				info.a();
				if (info.j == 200)
				{
					e_2.remove(info.a);
				}
				else
				{
					if (e_2.get(info.a) == null)
					{
						e_2.put(info.a, System.currentTimeMillis());
					}
					if (info.t != 0L)
					{
						e_2.put(info.a, System.currentTimeMillis());
					}
				}
				// The timer first fires 100 ms after creation and then every 5 s; b cancels it and
				// sets g to null once e_2 is empty.
				if (g == null)
				{
					g = new Timer();
					g.schedule(new b(this, localNotificationManager), 100L, 5000L);
				}

				Notification n = (Notification) a.get(info.a);

				switch (info.j)
				{
				case 192:
					n = com.igexin.increment.util.b.a(this.b_3, n, info);
					break;
				case 193:
					if (info.i == 1)
					{
						localNotificationManager.cancel(com.igexin.download.e.a(info.a));
						a.remove(info.a);
						info.N = true;
					}

					n = null;
					break;
				case 200:
					n = a(info, localNotificationManager, n);
					com.igexin.download.d.a(this.b_3).b(info.a);

					new com.igexin.increment.a.a(IncrementService.basicDataHelper).b(info.a);
					com.igexin.increment.data.b localBasicData = (com.igexin.increment.data.b)IncrementService.notificationInfoMap.get(info.a);
					if ((localBasicData != null) && (localBasicData.k() != null) && (!localBasicData.k().equals("")))
					{
						IncrementService.notifyDownloadSuccess(localBasicData.k());
					}
					break;
				default:
					if (!info.M)
					{
						n = a(localNotificationManager, info);
						e_2.remove(info.a);
					}
					else
					{
						n = null;
					}
					break;
				}
				// Only a non-null result is cached and posted, so branches that return null leave
				// the previous notification in place.
				if (n != null)
				{
					a.put(info.a,n);
					localNotificationManager.notify(com.igexin.increment.util.b.a(info.a), n);
				}
			}
		}
	}
}
