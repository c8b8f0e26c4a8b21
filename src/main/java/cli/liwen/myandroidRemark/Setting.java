/*
 * Settings screen that loads five on/off switches from the private "settings" preferences, shows
 * them, and writes each change back under the same key. Turning on the pinned-message switch posts
 * an ongoing notification with id 1 that opens MainActivity, and turning it off cancels that id.
 * Tapping the setSys text copies a bundled APK from assets into app storage and, if RootCmd
 * reports root, hands it a shell script that places the APK under /system/app. The ActionBar home
 * button returns to MainActivity.
 */
package cli.liwen.myandroidRemark;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.clearedittext.CheckSwitchButton;
import com.torvarel.zalmeto.tool.RootCmd;
import com.normevia.main.R;

import java.io.IOException;
import java.io.InputStream;

import zalmeto.com.server.DataInfo;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Setting extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private ActionBar mActionBar;
	private SharedPreferences preferences = null;
	private CheckSwitchButton switchIfofenOpen, switchIfOpenSound,
			switchIfOpenSpeech, switchIfOpenRecordSound, switchIfOpenVibrator;
	/**
	 * Defaults mirror the getBoolean defaults in onCreate: pinned message off; sound, speech,
	 * record and vibrate on.
	 */
	private Boolean switchIfofenOpenB = false, switchIfOpenSoundB = true,
			switchIfOpenSpeechB = true, switchIfOpenRecordSoundB = true,
			switchIfOpenVibratorB = true;
	/**
	 * One editor from onCreate is reused by every toggle, and each change is committed at once.
	 */
	SharedPreferences.Editor editor;
	private NotificationManager mNotificationManager = null;
	/**
	 * Built once in onCreate; onCheckedChanged fills in its event info before each post.
	 */
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	private TextView setSys = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/**
		 * 设置全局设置按钮
		 */
		mActionBar = getActionBar(); // 暂时只有3.0及以上版本才有actionBar
		// Shows the app icon as an up button; its taps arrive in onMenuItemSelected as
		// android.R.id.home.
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.settings);
		// 实例化SharedPreferences
		preferences = getApplicationContext().getSharedPreferences("settings",
				MainActivity.MODE_PRIVATE);

		editor = preferences.edit(); // 获取编辑器

		setSys = (TextView) findViewById(R.id.setSys);
		setSys.setOnClickListener(this);

		// 初始化项的值
		switchIfofenOpenB = preferences.getBoolean("switchIfofenOpen", false);
		switchIfOpenSoundB = preferences.getBoolean("switchIfOpenSound", true);
		switchIfOpenSpeechB = preferences
				.getBoolean("switchIfOpenSpeech", true);
		switchIfOpenRecordSoundB = preferences.getBoolean(
				"switchIfOpenRecordSound", true);
		switchIfOpenVibratorB = preferences.getBoolean("switchIfOpenVibrator",
				true);

		// 第一次提示使用
		String serviceName = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(serviceName);
		notification = new Notification(R.drawable.dabai, "欢迎主人回来",
				System.currentTimeMillis());

		// 置顶消息开关
		switchIfofenOpen = (CheckSwitchButton) findViewById(R.id.switchIfofenOpen);
		// The saved state is set before the listener is attached, so loading it does not trigger a
		// write or a notification.
		switchIfofenOpen.setChecked(switchIfofenOpenB);
		switchIfofenOpen.setOnCheckedChangeListener(this);

		// 声音提示开关
		switchIfOpenSound = (CheckSwitchButton) findViewById(R.id.switchIfOpenSound);
		switchIfOpenSound.setChecked(switchIfOpenSoundB);
		switchIfOpenSound.setOnCheckedChangeListener(this);

		// 语音提示开关
		switchIfOpenSpeech = (CheckSwitchButton) findViewById(R.id.switchIfOpenSpeech);
		switchIfOpenSpeech.setChecked(switchIfOpenSpeechB);
		switchIfOpenSpeech.setOnCheckedChangeListener(this);

		// 录音开关
		switchIfOpenRecordSound = (CheckSwitchButton) findViewById(R.id.switchIfOpenRecordSound);
		switchIfOpenRecordSound.setChecked(switchIfOpenRecordSoundB);
		switchIfOpenRecordSound.setOnCheckedChangeListener(this);

		// 震动提示开关
		switchIfOpenVibrator = (CheckSwitchButton) findViewById(R.id.switchIfOpenVibrator);
		switchIfOpenVibrator.setChecked(switchIfOpenVibratorB);
		switchIfOpenVibrator.setOnCheckedChangeListener(this);

		if (switchIfofenOpenB) {
			switchIfofenOpen.setChecked(true);
		} else {
			switchIfofenOpen.setChecked(false);
		}

		// 是否提示音
		if (switchIfOpenSoundB) {
			switchIfOpenSound.setChecked(true);
		} else {
			switchIfOpenSound.setChecked(false);
		}

		// 是否语音
		if (switchIfOpenSpeechB) {
			switchIfOpenSpeech.setChecked(true);
		} else {
			switchIfOpenSpeech.setChecked(false);
		}

		// 是否震动
		if (switchIfOpenVibratorB) {
			switchIfOpenVibrator.setChecked(true);
		} else {
			switchIfOpenVibrator.setChecked(false);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each case stores the new state under the key read in onCreate and commits it
		// synchronously.
		switch (buttonView.getId()) {
		case R.id.switchIfofenOpen:
			editor.putBoolean("switchIfofenOpen", isChecked);
			editor.commit();
			if (isChecked) {
				// Lights and the ongoing (pinned) flag are only ever added, never cleared, on this reused notification.
				notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
				Intent notificationIntent = new Intent(Setting.this,
						MainActivity.class);

				// Request code 0 and no flags, so a matching PendingIntent that already exists is
				// reused.
				pendingIntent = PendingIntent.getActivity(Setting.this, 0,
						notificationIntent, 0);
				notification.setLatestEventInfo(Setting.this,
						"hello,我是大白,点我添加备忘吧～", null, pendingIntent);
				// Id 1 ties this post to the cancel in the else branch, so switching off removes
				// exactly this notification.
				mNotificationManager.notify(1, notification);
			} else {
				mNotificationManager.cancel(1);
			}
			Toast.makeText(Setting.this, "设置成功，第二次提醒生效。", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.switchIfOpenSound:
			editor.putBoolean("switchIfOpenSound", isChecked);
			editor.commit();

			break;
		case R.id.switchIfOpenSpeech:
			editor.putBoolean("switchIfOpenSpeech", isChecked);
			editor.commit();

			break;
		case R.id.switchIfOpenRecordSound:
			editor.putBoolean("switchIfOpenRecordSound", isChecked);
			editor.commit();

			break;
		case R.id.switchIfOpenVibrator:
			editor.putBoolean("switchIfOpenVibrator", isChecked);
			editor.commit();

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		// This is the up button enabled in onCreate; CLEAR_TOP brings back an existing
		// MainActivity and drops the activities above it instead of stacking a new one.
		case android.R.id.home:
			intent = new Intent(Setting.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		// The event is still passed to super, whatever item was picked.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setSys:
			Toast.makeText(this, "正在执行操作，请勿退出～", Toast.LENGTH_LONG).show();
			DataInfo DBtool = new DataInfo(this);

			// Absolute path in the app's own files directory, so the root shell can read the copy
			// with cat.
			String dataAppPath = getFilesDir()
					.getAbsolutePath()
					+ "/remarkBroadcast.apk";
			try {
				InputStream signin = getAssets().open("remarkBroadcast.apk");
				// A failed copy is only printed; the command below is still built and run.
				DBtool.copyFile(signin, dataAppPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Newlines separate the steps so they run one after another: /system is remounted
			// writable, the copied APK is written into /system/app with mode 644, then /system is
			// remounted read-only.
			String cmd = "adb push remarkBroadcast.apk /sdcard/\n adb shell\n su\n mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n cat " + dataAppPath + " > /system/app/remarkBroadcast.apk\n"
					+ "cd /system/app\n chmod 644 remarkBroadcast.apk\n mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n exit\n exit";
			if (RootCmd.haveRoot()) {
				// A return of -1 counts as failure; any other value counts as success, which the
				// user is told needs a reboot.
				if (RootCmd.execRootCmdSilent(cmd) == -1) {
					Toast.makeText(
							this,
							"设置失败",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							"恭喜，设置成功，重启手机生效",
							Toast.LENGTH_LONG).show();
				}

			} else {
				// Without root nothing is run, and the user is told the app cannot be made a
				// system app.
				Toast.makeText(
						this,
						"没有root权限,无法将大白设置为系统应用，可能导致备忘数据无法实时达到。",
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}

	}
}
