/*
 * Shows a login form prefilled from the "temp" SharedPreferences, sends the entered name and
 * password to the login endpoint on a worker thread, and handles the reply code on the UI thread.
 * On reply "1" it saves the credentials back under the same keys. It then starts a second worker
 * that fetches the user's remark data and signals mHandler to import the file at fileToPath into
 * the local database. Finally it opens MainActivity and starts RemarkServer.
 */
package cli.liwen.myandroidRemark;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.normevia.main.R;
import com.normevia.main.RemarkServer;

import zalmeto.com.server.DataInfo;

import zhao.com.web.WebServer;

//登陆模块
public class LoginActivity extends Activity{
	private SharedPreferences preferences= null; //SharedPreferences接口
	private EditText userNameEidText;
	private EditText pswEidText;
	private Button loginBtn;//登陆
	private Button goRegBtn;//去注册
	private Intent in;//意图
	private String registrationID = ""; //设备ID
	private WebServer webServer; //网络访问
	private DataInfo dataInfo = null;
	/**
	 * Fixed path that mHandler passes to synHttpToLocalDb; it is computed when the activity object
	 * is constructed.
	 */
	String fileToPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/3gpfile/remarkInfo.xml";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);
		preferences= getApplicationContext().getSharedPreferences("temp", this.getApplicationContext().MODE_PRIVATE); 
		// These keys are the ones the success branch writes, so an earlier successful login
		// refills both fields; with nothing saved they start empty.
		String userName= preferences.getString("userName", ""); //读取本地保存的账号
		String psw= preferences.getString("psw", "");
		dataInfo = new DataInfo(this);
		loginBtn = (Button)findViewById(R.id.login);
		userNameEidText = (EditText)findViewById(R.id.edtuser);
		userNameEidText.setText(userName);
		pswEidText = (EditText)findViewById(R.id.edtpsw);
		pswEidText.setText(psw);
		goRegBtn = (Button)findViewById(R.id.toRegister);
		//去注册
		goRegBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				in = new Intent();
				in.setClass(LoginActivity.this,RegisterActivity.class);
				LoginActivity.this.startActivity(in);
			}
		});
		//登陆验证
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				webServer = new WebServer(getApplicationContext()); //网页连接server
				// Uri.encode escapes each value so a slash or space in the name or password stays
				// inside its own path segment; registrationID is appended as it is.
				final String url = "http://remark-app.example/index.php?s=/Extend/login/userName/"+Uri.encode(userNameEidText.getText()
								.toString())+"/psw/"+Uri.encode(pswEidText.getText().toString())+"/registrationID/"+registrationID;
				//网络请求不能在主线程执行，结果回到主线程处理
				new Thread(new Runnable(){
					@Override
					public void run() {
						// Blocking HTTP call made on the worker thread; the reply goes through
						// runOnUiThread because Toasts must be shown from the main thread.
						final String str = webServer.retUrlRes(url);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Reply codes: 2 means unknown account, 0 means wrong password or
								// network trouble, 1 means success; any other reply shows nothing.
								if(str.equals("2")){
									Toast.makeText(getApplicationContext(), "账号不存在。", Toast.LENGTH_LONG).show();
								}
								else if(str.equals("0")){
									Toast.makeText(getApplicationContext(), "密码有误或网络存在问题。", Toast.LENGTH_LONG).show();
								}
								else if(str.equals("1")){
									Toast.makeText(getApplicationContext(), "登陆成功。", Toast.LENGTH_LONG).show();
									preferences = getSharedPreferences("temp", MODE_PRIVATE); //将用户名密码写入SharePreferences
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("userName", userNameEidText.getText().toString());
									editor.putString("psw", pswEidText.getText().toString());
									editor.commit();
									//同步数据(在子线程中下载)
									final String xmlUrl = "http://remark-app.example/index.php?s=/Extend/getXmlRemInfos/userName/"+
										Uri.encode(userNameEidText.getText().toString())+"/psw/"+Uri.encode(pswEidText.getText().toString());
									new Thread(new Runnable(){
										@Override
										public void run() {
											webServer.getWebRemakInfo(xmlUrl);
											// The five-second sleep after the fetch returns means
											// the import in mHandler runs no sooner than that.
											try {
												Thread.sleep(5000);
												mHandler.sendEmptyMessage(1);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}).start();
									Intent in = new Intent();
									in.setClass(LoginActivity.this,MainActivity.class);
									LoginActivity.this.startActivity(in);
									//启动服务
									Intent serviceIntent = new Intent(LoginActivity.this,RemarkServer.class);
								  	serviceIntent.addFlags
								  			(Intent.FLAG_ACTIVITY_NEW_TASK);
								  	startService(serviceIntent);
								}
							}
						});
					}
				}).start();
			}
		});
		super.onCreate(savedInstanceState);
	}
	/**
	 * Built on the main thread during construction, so it is bound to the main looper and
	 * handleMessage runs there whichever thread sends; it ignores msg.what.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			Toast.makeText(LoginActivity.this, "备忘数据已经同步～", Toast.LENGTH_LONG).show();
			dataInfo.synHttpToLocalDb(fileToPath); //将网络备忘数据同步到本地数据库
			super.handleMessage(msg);
		}
	};

}
