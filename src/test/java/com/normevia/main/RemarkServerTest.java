package com.normevia.main;

import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.downloadRemarkFile;
import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.registeredUser;
import static com.normevia.main.RemarkTestSupport.saveOnServer;
import static com.normevia.main.RemarkTestSupport.serverRemarks;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

@RunWith(RobolectricTestRunner.class)
public class RemarkServerTest {
	private final String remarkFile = Environment.getExternalStorageDirectory() + "/3gpfile/remarkInfo.xml";
	private final DataInfo dataInfo = new DataInfo(app());
	/**
	 * Remark times are epoch seconds, so every time below is built from this value.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private String user;
	private ServiceController<RemarkServer> service;

	@Before
	public void deviceAtNoonWithStorageAndALoggedInUser() throws Exception {
		// Sets the default zone so the local clock reads noon, at whatever minute it is. For
		// example, at 03:40 UTC the offset is +9 and local time is 12:40. The offset stays between
		// -11 and +12, inside ZoneOffset's range, and times a few minutes either side of now stay
		// on the same local day.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		// The remark file is kept under external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is expected to speak in Locale.CHINA, so the shadow has to report that
		// language as available.
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		user = registeredUser();
		logIn(user);
	}

	@After
	public void stopService() {
		// Null when the test never started the service or has already destroyed it itself.
		if (service != null) {
			service.destroy();
		}
	}

	private void onServer(String content, String repeat, long toTime) throws Exception {
		// One repetition unless a test passes its own count.
		saveOnServer(user, content, "", repeat, toTime, 1);
	}

	/** The remark file downloaded as at log-in, then the service created and started as Android does. */
	private void startWithRemarkFile() {
		downloadRemarkFile(user);
		start();
	}

	private void start() {
		// Flags 0 and start id 1, as a first start from Android.
		service = Robolectric.buildService(RemarkServer.class).create().startCommand(0, 1);
	}

	private Remarks row(String content) {
		for (Remarks remark : dataInfo.getRemarksListToDb("")) {
			if (remark.getContent().equals(content)) {
				return remark;
			}
		}
		// Null when no local row has this content; the first match wins.
		return null;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void dueRemarkIsNotifiedSpokenVibratedAndDone() throws Exception {
		// Due five seconds ago with two repetitions, so a second speech engine is built.
		saveOnServer(user, "喝水", "", "一次", now - 5, 2);
		startWithRemarkFile();

		// The instance is recorded as it is built; the listener is set once the service holds it.
		waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener() != null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The service posts its reminder under notification id 1.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("主人，您的最近消息：", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("-喝水"));
		assertEquals("android.resource://com.normevia.main/" + R.raw.alarm, notification.sound.toString());
		// The shadow never reports init by itself, so the test signals success here to let the
		// service speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("喝水", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.CHINA, shadowOf(tts).getCurrentLanguage());

		Vibrator vibrator = (Vibrator) service.get().getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow marks the vibrator on before it records the pattern.
		waitUntil(() -> shadowOf(vibrator).getPattern() != null);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 2000, 700 }, shadowOf(vibrator).getPattern());
		// A finished one-time remark leaves the server, but its local row stays with ifDel 1.
		assertFalse(serverRemarks(user).contains("喝水"));
		assertEquals(1, row("喝水").getIfDel());
		// Each repetition's speech engine is shut down by the next one, the last one with the service.
		TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(tts != second && shadowOf(tts).isShutdown());
		service.destroy();
		// Cleared so the @After step doesn't destroy the service a second time.
		service = null;
		assertTrue(shadowOf(second).isShutdown());
	}

	@Test
	public void unplayableRecordingStillFinishesTheRemark() throws Exception {
		String media = Environment.getExternalStorageDirectory() + "/3gpfile/gone.3gp";
		// Registers an IOException for this path, so preparing the recording always fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(media), new IOException("gone"));
		saveOnServer(user, "听录音", media, "一次", now - 5, 1);
		startWithRemarkFile();

		waitUntil(() -> !serverRemarks(user).contains("听录音"));
		assertEquals(1, row("听录音").getIfDel());
	}

	@Test
	public void overdueRemarksAreDoneWithoutPlayingDailyKeptOnceDeleted() throws Exception {
		// 400 seconds overdue, unlike the five seconds of the first test, so the remark is
		// finished without being played.
		onServer("早会", "每天", now - 400);
		onServer("交房租", "一次", now - 400);
		startWithRemarkFile();

		// The daily remark stays on the server but is marked with ifDel 1.
		waitUntil(() -> !serverRemarks(user).contains("交房租") && serverRemarks(user).contains("<ifDel>1</ifDel>"));
		assertTrue(serverRemarks(user).contains("早会"));
		waitUntil(() -> row("早会").getIfDel() == 1 && row("交房租").getIfDel() == 1);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void dailyRemarkOfAnEarlierDayMovesToTodayAndSetsTheNextAlarm() throws Exception {
		// Three minutes after local noon, so the remark time is still today.
		long today = now + 180;
		onServer("吃药", "每天", today - 2 * 86400);
		startWithRemarkFile();

		waitUntil(() -> row("吃药") != null && row("吃药").getToTime() == today);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The service writes this setting just after it sets the alarm.
		waitUntil(() -> String.valueOf(Settings.System.getString(app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED))
				.endsWith("(吃药)"));
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getScheduledAlarms().stream()
				.filter(a -> a.getTriggerAtMs() == (today + 15) * 1000).findFirst().get();
		assertEquals("com.torvarel.zalmeto.START_PROTECT_SERVER", shadowOf(next.operation).getSavedIntent().getAction());
		assertEquals(0, row("吃药").getIfDel());
	}

	@Test
	public void failedServerCallIsKeptAndRetried() throws Exception {
		onServer("寄信", "一次", now - 400);
		downloadRemarkFile(user);
		setNetwork(false);
		start();

		waitUntil(() -> row("寄信") != null && row("寄信").getIfDel() == 1);
		// Waits 3.5 seconds offline: the failed delete must have been kept rather than dropped.
		Thread.sleep(3500);
		assertTrue(serverRemarks(user).contains("寄信"));
		setNetwork(true);
		waitUntil(() -> !serverRemarks(user).contains("寄信"));
	}

	@Test
	public void missingRemarkFileIsDownloadedAgainAndSynced() throws Exception {
		onServer("买菜", "一次", now + 3600);
		// Deleted, and start() is called without a download, so the service finds no remark file.
		new File(remarkFile).delete();
		start();

		waitUntil(() -> "备忘文件被删除了~联网让大白自动同步吧～".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> "数据已重新同步～".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(remarkFile).length() > 0);
		assertEquals(now + 3600, row("买菜").getToTime());
		// The background loop goes on after the re-download, so a second loss is noticed too.
		new File(remarkFile).delete();
		// Clears the earlier toast with the same text, so the wait can only pass on a new one.
		ShadowToast.reset();
		waitUntil(() -> "备忘文件被删除了~联网让大白自动同步吧～".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void protectAlarmStartsTheServiceAgain() throws Exception {
		startWithRemarkFile();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm protect = shadowOf(alarms).getScheduledAlarms().stream()
				.filter(a -> a.getIntervalMs() == 3 * 60 * 1000).findFirst().get();
		Intent wake = shadowOf(protect.operation).getSavedIntent();
		assertEquals(ProtectServer.class.getName(), wake.getComponent().getClassName());

		// Delivers the alarm's own intent, as the system would when the alarm fires.
		Robolectric.buildService(ProtectServer.class, wake).create().startCommand(0, 1);
		assertEquals(RemarkServer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
