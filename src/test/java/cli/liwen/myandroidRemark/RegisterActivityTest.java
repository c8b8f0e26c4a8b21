package cli.liwen.myandroidRemark;

import static com.normevia.main.RemarkTestSupport.PSW;
import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.server;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.EditText;

import com.normevia.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhao.com.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private String register(RegisterActivity activity, String name, String psw, String psw2, boolean asksServer)
			throws InterruptedException {
		((EditText) activity.findViewById(R.id.edtuser)).setText(name);
		((EditText) activity.findViewById(R.id.edtpsd)).setText(psw);
		((EditText) activity.findViewById(R.id.reppsd)).setText(psw2);
		int shown = ShadowToast.shownToastCount();
		activity.findViewById(R.id.register).performClick();
		// Input checks answer during the click; the server is asked off the main thread.
		assertEquals(asksServer ? shown : shown + 1, ShadowToast.shownToastCount());
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private String login(String name, String psw) {
		return new WebServer(app()).retUrlRes("http://remark-app.example/index.php?s=/Extend/login/userName/"
				+ name + "/psw/" + Uri.encode(psw) + "/registrationID/");
	}

	@Test
	public void newNameIsRegisteredAndOpensLogin() throws Exception {
		server();
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String name = "reg" + System.nanoTime();

		assertEquals("恭喜，注册成功。", register(activity, name, PSW, PSW, true));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", login(name, PSW));

		assertEquals("此用户已被占用。", register(activity, name, "other", "other", true));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void invalidInputIsRefusedWithoutAsking() throws Exception {
		server();
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

		assertEquals("用户名或密码不能为空。", register(activity, "", "secret", "secret", false));
		assertEquals("用户名或密码不能为空。", register(activity, "nobody1", "", "", false));
		assertEquals("用户名包含2个汉字，去除重新注册。", register(activity, "大白x", "secret", "secret", false));
		assertEquals("两次输入的密码不一致。", register(activity, "nobody2", "secret", "secreT", false));

		assertEquals("2", login("nobody1", ""));
		assertEquals("2", login("nobody2", "secret"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
