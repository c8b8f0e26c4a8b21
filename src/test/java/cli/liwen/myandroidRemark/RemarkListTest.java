package cli.liwen.myandroidRemark;

import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.downloadRemarkFile;
import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.registeredUser;
import static com.normevia.main.RemarkTestSupport.saveOnServer;
import static com.normevia.main.RemarkTestSupport.serverRemarks;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.normevia.main.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import zalmeto.com.server.DataInfo;

@RunWith(RobolectricTestRunner.class)
public class RemarkListTest {
	private static final String MEDIA = "/sdcard/3gpfile/1700000000000.3gp";
	private String user;
	private DataInfo dataInfo;

	/** Two remarks of a logged-in user on the server, synced to SQLite as the app does; the first is done. */
	private RemarkList openListOfTwoRemarks() throws Exception {
		user = registeredUser();
		logIn(user);
		String[][] remarks = { { "带录音", MEDIA, "每天" }, { "取快递", "", "一次" } };
		for (int i = 0; i < remarks.length; i++) {
			saveOnServer(user, remarks[i][0], remarks[i][1], remarks[i][2], 1893456000L + i * 3600, 2);
		}
		dataInfo = new DataInfo(app());
		dataInfo.synHttpToLocalDb(downloadRemarkFile(user));
		dataInfo.updateIfOpenAndDel(dataInfo.getRemarksListToDb("").get(0).getId());
		RemarkList activity = Robolectric.buildActivity(RemarkList.class).setup().get();
		shadowOf((ListView) activity.findViewById(R.id.listView)).populateItems();
		return activity;
	}

	private View row(RemarkList activity, int position) {
		return ((ListView) activity.findViewById(R.id.listView)).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private PopupWindow longPress(RemarkList activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position), position, position);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void answerDelete(RemarkList activity, PopupWindow popup, int button) {
		popup.getContentView().findViewById(R.id.delRem).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否真的删除选中项？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsRemarksAndDeleteRemovesOneEverywhere() throws Exception {
		RemarkList activity = openListOfTwoRemarks();
		View done = row(activity, 0), open = row(activity, 1);
		assertEquals("带录音", text(done, R.id.content));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1893456000000L)),
				text(done, R.id.totime));
		assertEquals("每天", text(done, R.id.repeat));
		assertEquals("2", text(done, R.id.repeatNum));
		assertEquals(Color.parseColor("#fd4040"), ((ColorDrawable) done.findViewById(R.id.conFlag).getBackground()).getColor());
		assertEquals(Color.parseColor("#0AE834"), ((ColorDrawable) open.findViewById(R.id.conFlag).getBackground()).getColor());

		shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(1);
		assertEquals("长按操作此备忘！", ShadowToast.getTextOfLatestToast());

		PopupWindow popup = longPress(activity, 1);
		assertTrue(popup.isShowing());
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.playSound).getVisibility());
		answerDelete(activity, popup, DialogInterface.BUTTON_POSITIVE);
		assertEquals("恭喜，删除成功！", ShadowToast.getTextOfLatestToast());

		waitUntil(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount() == 1);
		assertEquals(1, dataInfo.getRemarksListToDb("").size());
		assertFalse(serverRemarks(user).contains("取快递"));
		assertTrue(serverRemarks(user).contains("带录音"));
	}

	@Test
	public void recordingPlaysAndNoKeepsTheRemark() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		RemarkList activity = openListOfTwoRemarks();

		PopupWindow popup = longPress(activity, 0);
		View play = popup.getContentView().findViewById(R.id.playSound);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(MEDIA), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		answerDelete(activity, popup, DialogInterface.BUTTON_NEGATIVE);
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, dataInfo.getRemarksListToDb("").size());
		assertTrue(serverRemarks(user).contains("带录音"));
	}

	@Test
	public void menuLeadsHomeToSettingsAndToAdding() throws Exception {
		logIn(registeredUser());
		RemarkList activity = Robolectric.buildActivity(RemarkList.class).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		shadowOf(activity).clickMenuItem(R.id.setting);
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.addNewRemark);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
