/*
 * Keeps the RemarkServer service running while the widget exists. Each onUpdate registers a
 * time-tick receiver on the application context, takes a partial wake lock, and starts a timer
 * that fires every second. Both the receiver and the timer post message 1 to the handler, which
 * starts the service if it is not among the running services. The wake lock and timer are static
 * so they outlive each short-lived provider instance, and onDeleted releases both and stops the
 * service. The handler reads the context field that onUpdate sets, so it depends on onUpdate
 * having run on that instance.
 */
package com.normevia.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

	private String userName;
	private String psw;

	// 闹铃
	private AlarmManager mAlarmManager = null;
	private PendingIntent mPendingIntent = null;
	private Context context = null;

	// 系统每次广播都新建一个WidgetProvider，唤醒锁和定时器要跨实例保存
	private static WakeLock wakeLock = null;
	private static Timer timer = null;

	private RemoteViews remoteView = null;

	private SharedPreferences preferences = null;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}

			if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
				handler.sendEmptyMessage(1);
			}
		}

	};
	/**
	 * Only the code 1 is acted on; both the minute tick and the one-second timer send it, so the
	 * check normally runs once per second.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 可以后台定时工作
				if (!isServiceRunning("com.normevia.main.RemarkServer")) {
					// 开启启动服务
					context.startService(new Intent(context, RemarkServer.class));
				}
			}
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		context.getApplicationContext().registerReceiver(receiver, filter);
		// Only the first update acquires the lock; later updates see the static reference as
		// non-null and skip, so one acquire is held until onDeleted.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
		}
		if (timer == null) {
			timer = new Timer();
			// Delay 0 and period 1000 ms: the first message is posted at once, then one every
			// second on the timer's own thread, handed to the handler.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(1);
				}
			}, 0, 1000);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (wakeLock != null) {
			// With reference counting off, a single release frees the lock however many acquires
			// it has had.
			wakeLock.setReferenceCounted(false);
			wakeLock.release();
			wakeLock = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The service is stopped even if it was never started by this provider.
		context.stopService(new Intent(context, RemarkServer.class));
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

	}

	/**
	 * Compares each running service's fully qualified class name exactly against the argument,
	 * scanning all entries (limit Integer.MAX_VALUE); returns false when none match or the list is
	 * empty.
	 */
	public boolean isServiceRunning(String strServiceName) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : list) {
			String allServiceName = service.service.getClassName();
			if (allServiceName.equals(strServiceName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}

}
