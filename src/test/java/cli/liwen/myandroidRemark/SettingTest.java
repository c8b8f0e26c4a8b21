package cli.liwen.myandroidRemark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.normevia.main.R;
import com.torvarel.zalmeto.clearedittext.CheckSwitchButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private static final int[] SWITCHES = { R.id.switchIfofenOpen, R.id.switchIfOpenSound, R.id.switchIfOpenSpeech,
			R.id.switchIfOpenRecordSound, R.id.switchIfOpenVibrator };
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private static boolean[] states(Setting activity) {
		boolean[] states = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			states[i] = ((CheckSwitchButton) activity.findViewById(SWITCHES[i])).isChecked();
		}
		return states;
	}

	@Test
	public void switchesAreSavedAtOnceAndThePinnedOnePostsTheNotification() {
		Setting activity = Robolectric.buildActivity(Setting.class).setup().get();
		assertArrayEquals(new boolean[] { false, true, true, true, true }, states(activity));

		((CheckSwitchButton) activity.findViewById(R.id.switchIfOpenSound)).toggle();
		assertFalse(settings.getBoolean("switchIfOpenSound", true));

		((CheckSwitchButton) activity.findViewById(R.id.switchIfofenOpen)).toggle();
		assertTrue(settings.getBoolean("switchIfofenOpen", false));
		assertEquals("设置成功，第二次提醒生效。", ShadowToast.getTextOfLatestToast());
		Notification pinned = shadowOf(notifications).getNotification(1);
		assertEquals("hello,我是大白,点我添加备忘吧～", pinned.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(pinned.contentIntent).getSavedIntent().getComponent().getClassName());

		((CheckSwitchButton) activity.findViewById(R.id.switchIfofenOpen)).toggle();
		assertFalse(settings.getBoolean("switchIfofenOpen", true));
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void savedStatesAreRestoredWithoutWritingBack() {
		settings.edit().putBoolean("switchIfofenOpen", true).putBoolean("switchIfOpenSpeech", false).commit();
		Setting activity = Robolectric.buildActivity(Setting.class).setup().get();

		assertArrayEquals(new boolean[] { true, true, false, true, true }, states(activity));
		assertNull(shadowOf(notifications).getNotification(1));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(settings.contains("switchIfOpenSound"));
	}

	@Test
	public void setSysCopiesTheHelperAndInstallsItAsRoot() throws Exception {
		Setting activity = Robolectric.buildActivity(Setting.class).setup().get();
		activity.findViewById(R.id.setSys).performClick();

		File copied = new File(activity.getFilesDir(), "remarkBroadcast.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/remarkBroadcast.apk")), Files.readAllBytes(copied.toPath()));
		assertEquals("恭喜，设置成功，重启手机生效", ShadowToast.getTextOfLatestToast());
	}
}
