/*
 * Service that holds app-wide resources while the UI is hidden. onCreate publishes the application
 * context through the static getAppContext, which CksNativeLibrary and UpdateChecker read. It also
 * registers a CallStateReceiver for connectivity, data-state and phone-state broadcasts, and
 * acquires a wake lock and a Wi-Fi lock. onStartCommand turns the intent's state code and base
 * time into a notification via a lazily built NotificationHelper. onDestroy unregisters the
 * receiver, releases the locks, cancels the notification and clears the context.
 */
package com.ci.connectdialer.core.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

/**
 * Controls a background service that allows the app to perform 
 * certain things while the UI is hidden
 * 
 *
 */

public class CksTabService extends Service 
{
	/**
	 * Static so that code without a Context can reach it. It is null before onCreate and after
	 * onDestroy.
	 */
	private static Context appContext;
	/**
	 * Static and not cleared in onDestroy, so a later onCreate reuses the same helper.
	 */
	private static NotificationHelper notifier;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	private CallStateReceiver receiver;
	
	public static Context getAppContext()
	{
		return appContext;		
	}

	private static NotificationHelper getNotifier()
	{
		// Builds the helper only once appContext is set; before onCreate this returns null.
		if(notifier == null && appContext != null)
		{	
			notifier = new NotificationHelper((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
		}
		return notifier;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused.
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		// On Android 8.0 and later the service runs in the foreground with notification id 1, on a
		// channel that is created first because notifications there need one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelId = "channel_connect_speed";
			String channelName = "Connect Dialer Speed Notification Channel";
			NotificationChannel notificationChannel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(notificationChannel);
			}

			Notification notification = new Notification.Builder(this, channelId)
					.setContentTitle(getString(R.string.app_name))
					.setContentText("Running")
					.setAutoCancel(true)
					.build();
			startForeground(1, notification);
		}

		// Must be set before getNotifier, which builds the helper only when appContext is
		// non-null.
		CksTabService.appContext = getApplicationContext();
		notifier = getNotifier();
		
		if(receiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
		
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);			
			intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

			try
			{
				receiver = new CallStateReceiver();
				// If registration throws, the locks are not acquired and the error is only logged.
				registerReceiver(receiver, intentFilter);
				
				// A partial wake lock and a high-performance Wi-Fi lock keep the CPU and Wi-Fi
				// active while the screen is off. Both are acquired together; each one held is
				// released in onDestroy.
				if(wakeLock == null && wifiLock == null)
				{
					PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
					WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "connectspeed.Receiver");
					wakeLock.acquire();
					
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "connectspeed.Receiver");
					wifiLock.acquire();			
				}	
			}catch(Exception e)
			{
				Log.e("", e.toString());
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
				
		if(receiver != null)
		{
			unregisterReceiver(receiver);
			// Nulled so that the null check above stays accurate for this instance.
			receiver = null;
		}
		
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if(wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
			
		notifier.cancelNotification();
		// From here on, getAppContext returns null to every caller.
		appContext = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if(intent != null && intent.getExtras() != null)
		{
			if(notifier != null)
			{
				// Missing extras default to 0, so state code 0 and base time 0 are used.
				int state = intent.getExtras().getInt("state");
				long time = intent.getExtras().getLong("base");
				notifier.showNotification(DialerState.fromCode(state), time);
			}
		}

		// After the process is killed, the system does not restart the service until it is started
		// again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		// Cancels the notification when the task is removed from recents; the service itself is
		// not stopped here.
		notifier.cancelNotification();
		super.onTaskRemoved(rootIntent);
	}
	
}
