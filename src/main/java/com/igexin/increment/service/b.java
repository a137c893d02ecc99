/*
 * Periodic task that runs under the notifier's lock. When no downloads are tracked it stops its
 * own timer. Otherwise it replaces the notification of each download whose last progress stamp is
 * more than c ms old.
 */
package com.igexin.increment.service;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

final class b extends TimerTask
{
    final a b;
    final NotificationManager a_4;

    b(a paramNotifier, NotificationManager paramNotificationManager)
    {
      this.b = paramNotifier;
      this.a_4 = paramNotificationManager;
    }

    @Override
    public void run()
    {
      synchronized (this.b)
      {
        // Setting g to null lets the next update in a start a fresh timer.
        if (this.b.e_2.size() == 0)
        {
          this.b.g.cancel();
          this.b.g = null;
        }
        else
        {
          Iterator localIterator = this.b.e_2.entrySet().iterator();
          while (localIterator.hasNext())
          {
            Map.Entry localEntry = (Map.Entry)localIterator.next();
            int i = ((Integer)localEntry.getKey()).intValue();
            long l = ((Long)localEntry.getValue()).longValue();
            // With c at 300000, a stamp from 300001 ms ago counts as stale.
            if (System.currentTimeMillis() - l > this.b.c)
              this.b.f.add(Integer.valueOf(i));
          }
          if (this.b.f.size() > 0)
          {
            Iterator localIterator2 = this.b.f.iterator();
            while (localIterator2.hasNext())
            {
              int j = ((Integer)localIterator2.next()).intValue();
              // Removing the id means each stall is reported once; f is cleared at the end for the
              // next run.
              this.b.e_2.remove(Integer.valueOf(j));
              com.igexin.download.a localDownloadInfo = this.b.a(j);
              if (localDownloadInfo != null)
              {
                Notification localNotification = this.b.a(this.a_4, localDownloadInfo);
                this.a_4.notify(com.igexin.download.e.a(j), localNotification);
              }
            }
            this.b.f.clear();
          }
        }
      }
    }
}
