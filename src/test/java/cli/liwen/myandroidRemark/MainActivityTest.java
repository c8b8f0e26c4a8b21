package cli.liwen.myandroidRemark;

import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.registeredUser;
import static com.normevia.main.RemarkTestSupport.serverRemarks;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.normevia.main.R;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private String add(MainActivity activity, String content, String repeatNum) {
		((EditText) activity.findViewById(R.id.content)).setText(content);
		((EditText) activity.findViewById(R.id.editRepNum)).setText(repeatNum);
		activity.findViewById(R.id.button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void remarkIsAddedLocallyAndOnTheServer() throws Exception {
		String user = registeredUser();
		logIn(user);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.findViewById(R.id.dateDiv).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 0, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.timeDiv).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030年1月2日", ((TextView) activity.findViewById(R.id.dateShow)).getText().toString());
		assertEquals("08:05", ((TextView) activity.findViewById(R.id.timeShow)).getText().toString());

		assertEquals("恭喜添加成功！稍后同步到列表～", add(activity, "交电费", "3"));

		List<Remarks> rows = new DataInfo(app()).getRemarksListToDb("");
		assertEquals(1, rows.size());
		assertEquals("交电费", rows.get(0).getContent());
		assertEquals(MainActivity.strtimeToLong("2030-01-02 08:05:00"), rows.get(0).getToTime());
		assertEquals("一次", rows.get(0).getRepeat());
		assertEquals(3, rows.get(0).getRepeatNum());
		waitUntil(() -> serverRemarks(user).contains("<content>交电费</content>"));
		assertTrue(serverRemarks(user).contains("<repeatNum>3</repeatNum>"));

		((DatePicker) activity.findViewById(R.id.datepicker)).updateDate(2031, 5, 7);
		assertEquals("恭喜添加成功！稍后同步到列表～", add(activity, "交水费", "1"));
		assertEquals(MainActivity.strtimeToLong("2031-06-07 08:05:00"), new DataInfo(app()).getRemarksListToDb("").get(1).getToTime());
	}

	@Test
	public void voiceRemarkIsRecordedAndSavedWithItsMedia() throws Exception {
		String user = registeredUser();
		logIn(user);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Button record = (Button) activity.findViewById(R.id.record);

		activity.findViewById(R.id.inputmodeSuona).performClick();
		assertEquals(View.VISIBLE, record.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
		// A pause releases the recorder while the finger is down; lifting it later stops nothing.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		controller.pause().resume();
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("松开 结束", record.getText().toString());
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("按住 录音", record.getText().toString());

		assertEquals("恭喜添加成功！稍后同步到列表～", add(activity, "", "1"));
		Remarks row = new DataInfo(app()).getRemarksListToDb("").get(0);
		assertEquals("(语音备忘)", row.getContent());
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/3gpfile/";
		assertTrue(row.getMedia(), row.getMedia().matches(Pattern.quote(dir) + "\\d+\\.3gp"));
		waitUntil(() -> serverRemarks(user).contains("<media>" + row.getMedia() + "</media>"));

		activity.findViewById(R.id.inputmodeKeyboard).performClick();
		assertEquals(View.GONE, record.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
	}

	@Test
	public void dailyRepeatHidesTheDate() throws Exception {
		logIn(registeredUser());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner2);

		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.dateDiv).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toDateT).getVisibility());

		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dateDiv).getVisibility());
	}

	@Test
	public void invalidRemarksAreRefused() throws Exception {
		MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("您还不能添加备忘，先登陆一下吧", add(loggedOut, "交电费", "1"));

		String user = registeredUser();
		logIn(user);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("备注内容不能为空哦。", add(activity, "", "1"));
		assertEquals("请输入提醒次数哦。", add(activity, "交电费", ""));
		assertEquals("提醒次数太多了，手机会卡哦～请输入10以内的次数吧～", add(activity, "交电费", "9"));

		assertEquals(0, new DataInfo(app()).getRemarksListToDb("").size());
		assertTrue(activity.findViewById(R.id.button).isEnabled());
	}

	@Test
	public void menuOpensTheOtherScreens() throws Exception {
		logIn(registeredUser());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).getNextStartedActivity();
		int[] items = { R.id.register, R.id.action_settings, R.id.setting, R.id.login };
		Class<?>[] screens = { RegisterActivity.class, RemarkList.class, Setting.class, LoginActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
