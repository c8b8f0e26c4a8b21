/*
 * Collects a user name and a password typed twice, checks them on the device, and sends a
 * registration request to the remark server on a background thread. The click listener rejects
 * empty fields, names in which StringManager counts Chinese characters, and passwords that do not
 * match, all before any network call. The server's reply string is handled back on the UI thread:
 * "1" opens the login screen, while "2" and "0" show messages.
 */
package cli.liwen.myandroidRemark;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvarel.zalmeto.tool.StringManager;
import com.normevia.main.R;

import zhao.com.web.WebServer;

/**
 * @描述:android版本的备忘录注册类
 */
public class RegisterActivity extends Activity {

	private EditText userName;
	private EditText psw;
	private EditText psw2;
	private Button button;
	/**
	 * Holds this activity so the nested UI runnable can use it as the context for starting
	 * LoginActivity.
	 */
	private Activity activity;
	private WebServer webServer;
	private String tag = "ZHAO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		setContentView(R.layout.register);

		button = (Button) findViewById(R.id.register);
		userName = (EditText) findViewById(R.id.edtuser);
		psw = (EditText) findViewById(R.id.edtpsd);
		psw2 = (EditText) findViewById(R.id.reppsd);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first password is checked for emptiness. An empty confirmation is still
				// rejected later, because it cannot equal a non-empty first password.
				if (userName.getText().toString().equals("")
						|| psw.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(),
							"用户名或密码不能为空。", Toast.LENGTH_LONG).show();
					return;
				}
				StringManager stringManager = new StringManager();
				// Any positive count blocks registration. The toast recomputes the same count with
				// a second StringManager, so a name the counter scores as 2 produces a message
				// with 2 in it.
				int chineseNum = stringManager.chineseNum(userName.getText()
						.toString());
				if (chineseNum > 0) {
					Toast.makeText(
							getApplicationContext(),
							"用户名包含"
									+ new StringManager()
											.chineseNum(userName.getText()
													.toString()) + "个汉字，去除重新注册。",
							Toast.LENGTH_LONG).show();

				} else {

					if (psw.getText().toString()
							.equals(psw2.getText().toString())) {
						webServer = new WebServer(getApplicationContext());
						// Both values are Uri.encode'd so they stay single path segments. For
						// example, a name "a/b" is sent as "a%2Fb" instead of adding an extra
						// segment.
						final String url = "http://remark-server.example/index.php?s=/Extend/register/userName/"
								+ Uri.encode(userName.getText().toString())
								+ "/psw/"
								+ Uri.encode(psw.getText().toString());
						// 网络请求不能在主线程执行，结果回到主线程显示
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The blocking request runs on this worker thread. Its result is
								// kept final so the runnable posted to the UI thread can read it.
								final String retUrl = webServer.retUrlRes(url);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Only "2", "0" and "1" produce a reaction; any other
										// reply string leaves the screen unchanged with no
										// message.
										if (retUrl.equals("2")) {
											Toast.makeText(getApplicationContext(),
													"此用户已被占用。", Toast.LENGTH_LONG).show();
										} else if (retUrl.equals("0")) {
											Toast.makeText(getApplicationContext(),
													"注册失败，请检查网络。", Toast.LENGTH_LONG).show();

										} else if (retUrl.equals("1")) {
											Toast.makeText(getApplicationContext(),
													"恭喜，注册成功。", Toast.LENGTH_LONG).show();
											// LoginActivity is started without finishing this
											// activity, so pressing back returns to the
											// registration form.
											Intent in = new Intent();
											in.setClass(activity, LoginActivity.class);
											activity.startActivity(in);

										}
									}
								});
							}
						}).start();

					} else {
						Toast.makeText(getApplicationContext(), "两次输入的密码不一致。",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		super.onCreate(savedInstanceState);
	}

}
