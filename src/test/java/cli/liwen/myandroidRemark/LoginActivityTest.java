package cli.liwen.myandroidRemark;

import static com.normevia.main.RemarkTestSupport.PSW;
import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.registeredUser;
import static com.normevia.main.RemarkTestSupport.saveOnServer;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.normevia.main.R;
import com.normevia.main.RemarkServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private String login(LoginActivity activity, String name, String psw) throws InterruptedException {
		((EditText) activity.findViewById(R.id.edtuser)).setText(name);
		((EditText) activity.findViewById(R.id.edtpsw)).setText(psw);
		int shown = ShadowToast.shownToastCount();
		activity.findViewById(R.id.login).performClick();
		// The server is asked off the main thread, so the click itself shows no answer.
		assertEquals(shown, ShadowToast.shownToastCount());
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginSavesCredentialsDownloadsAndSyncsRemarks() throws Exception {
		String user = registeredUser();
		saveOnServer(user, "买牛奶", "", "一次", 1893456000L, 2);

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("登陆成功。", login(activity, user, PSW));

		SharedPreferences temp = app().getSharedPreferences("temp", Context.MODE_PRIVATE);
		assertEquals(user, temp.getString("userName", ""));
		assertEquals(PSW, temp.getString("psw", ""));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(RemarkServer.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		DataInfo dataInfo = new DataInfo(app());
		waitUntil(() -> dataInfo.getRemarksListToDb("").size() == 1);
		assertEquals("备忘数据已经同步～", ShadowToast.getTextOfLatestToast());
		File xml = new File(Environment.getExternalStorageDirectory(), "3gpfile/remarkInfo.xml");
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<content>买牛奶</content>"));
		List<Remarks> rows = dataInfo.getRemarksListToDb("");
		assertEquals("买牛奶", rows.get(0).getContent());
		assertEquals(1893456000L, rows.get(0).getToTime());
		assertEquals(2, rows.get(0).getRepeatNum());
	}

	@Test
	public void savedCredentialsPrefillAndFailuresToast() throws Exception {
		String user = registeredUser();
		logIn(user);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(user, ((EditText) activity.findViewById(R.id.edtuser)).getText().toString());
		assertEquals(PSW, ((EditText) activity.findViewById(R.id.edtpsw)).getText().toString());

		assertEquals("密码有误或网络存在问题。", login(activity, user, "wrong"));
		assertEquals("账号不存在。", login(activity, "ghost" + System.nanoTime(), "pw"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.toRegister).performClick();
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
