/*
 * Shows the user's remarks from the local database in a list; a long press opens a bottom popup
 * for deleting the remark or playing its recording. On create it reads the saved credentials; if
 * the database yields no list, it asks the server to resend the remark data and schedules a reload
 * through mHandler. Deletion first removes the row locally by id, then notifies the server by
 * httpid on a worker thread, after which mHandler rebuilds the list on the UI thread. onResume
 * starts RemarkServer whenever it is not among the running services.
 */
package cli.liwen.myandroidRemark;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.tool.MyMedia;
import com.normevia.main.R;
import com.normevia.main.RemarkServer;

import java.text.SimpleDateFormat;
import java.util.List;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

import zhao.com.web.WebServer;

/**
 * @描述:备忘录列表细节
 */
@SuppressLint("NewApi")
public class RemarkList extends Activity implements View.OnClickListener {

	private ListView listView;
	/**
	 * Set on each long press from the chosen remark and read by the play button. An empty value
	 * hides that button.
	 */
	private String mediaPath = "";
	private SharedPreferences preferences = null;
	private RemarkListAdapter remarkListAdapter = null;
	List<Remarks> remarkList = null;
	DataInfo dataInfo = null;
	/**
	 * Local row id of the long-pressed remark, parsed from its hidden text view. The delete dialog
	 * passes it to trueDelRemark, so a long press must set it first.
	 */
	private int id;
	/**
	 * Server-side id of the same remark, parsed from the row's httpid view and sent in the server
	 * delete request.
	 */
	private int httpid;
	String fileToPath = "";
	ActionBar actionBar;
	private String userName;
	private String psw;
	private WebServer webServer;

	@SuppressLint({ "SimpleDateFormat", "ShowToast", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.remarks_list);

		// 检测版本
		AppManager appManager = new AppManager(this);
		appManager.checkVersionUpdate();

		// Credentials default to empty strings when not saved. They are sent URL-encoded in every
		// server request from this screen.
		preferences = this.getApplicationContext().getSharedPreferences(
				"temp", Context.MODE_PRIVATE);
		userName = preferences.getString("userName", "");
		psw = preferences.getString("psw", "");
		// 定义webserver
		webServer = new WebServer(getApplicationContext());

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		listView = (ListView) this.findViewById(R.id.listView);

		try {
			dataInfo = new DataInfo(RemarkList.this);
			// 文件路径
			fileToPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/3gpfile/remarkInfo.xml";
			// 从数据库读取备忘列表
			remarkList = dataInfo.getRemarksListToDb("");
			// A null list triggers a resync. The reload is not tied to the request finishing; it
			// comes from a message sent to mHandler after a fixed 5000 ms sleep.
			if (remarkList == null) {
				Toast.makeText(getApplicationContext(),
						"备忘文件被删除了！5秒后重新同步！", Toast.LENGTH_SHORT).show();
				webServer
						.getWebRemakInfo("http://remark-server.example/index.php?s=/Extend/getXmlRemInfos/"
								+ "userName/" + Uri.encode(userName) + "/psw/" + Uri.encode(psw));
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
							mHandler.sendEmptyMessage(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
				return;

			}

			remarkListAdapter = new RemarkListAdapter(remarkList,
					getApplicationContext());
			listView.setAdapter(remarkListAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// 设置PopupWindow中的delBtn
		conView = getLayoutInflater().inflate(R.layout.popwindow, null);

		delBtn = (Button) conView.findViewById(R.id.delRem);
		playSound = (Button) conView.findViewById(R.id.playSound);
		playSound.setOnClickListener(this);

		// 删除一条备忘录
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogInterface.OnClickListener dlL = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The server is contacted only when the local delete succeeds. A failed
						// local delete shows the error toast and makes no network call.
						boolean trueDel = dataInfo.trueDelRemark(id);
						if (trueDel) {
							Toast.makeText(getApplicationContext(),
									"恭喜，删除成功！", Toast.LENGTH_LONG).show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Waits 500 ms on the worker thread, then sends the server
										// delete, then posts message 500 so the list reloads from
										// the database.
										Thread.sleep(500);
										// 网络请求不能在主线程执行
										webServer
												.retNumIfUpdate("http://remark-server.example/index.php?s=/Extend/trueDelRemark/"
														+ "id/" + httpid + "/userName/" + Uri.encode(userName) + "/psw/" + Uri.encode(psw));
										Message msg = new Message();
										msg.what = 500;
										mHandler.sendMessage(msg);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							Toast.makeText(getApplicationContext(),
									"删除失败！请检查网络，或者该备忘已经被删除",
									Toast.LENGTH_LONG).show();
						}
					}
				};
				new AlertDialog.Builder(RemarkList.this).setTitle("")
						.setMessage("是否真的删除选中项？")
						.setPositiveButton("是", dlL)
						.setNegativeButton("否", null).show();
				// The popup is closed as soon as the confirmation dialog is shown. The dialog's
				// buttons act on the id and httpid captured by the last long press.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}

		});

		popupWindow = new PopupWindow(conView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable lets the popup close on outside touches and the back key once it
		// is focusable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		/**
		 * ListView列表点击事件
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A short tap only shows a hint; every action on a remark goes through the long
				// press.
				Toast.makeText(getApplicationContext(), "长按操作此备忘！",
						Toast.LENGTH_SHORT).show();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				TextView idTextView = (TextView) view.findViewById(R.id.id);
				// The id texts are written as numbers by RemarkListAdapter. Non-numeric text here
				// would throw NumberFormatException.
				id = Integer.parseInt(idTextView.getText().toString());
				mediaPath = remarkList.get(position).getMedia();
				TextView httpidT = (TextView) view.findViewById(R.id.httpid);
				httpid = Integer.parseInt(httpidT.getText().toString());

				parent = RemarkList.this.findViewById(R.id.remlist);
				popupWindow.setFocusable(true);
				if (mediaPath.equals("")) {
					playSound.setVisibility(View.GONE);
				} else {
					playSound.setVisibility(View.VISIBLE);
				}
				popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
				// Returning true consumes the long press, so the item click hint does not also
				// fire.
				return true;
			}
		});
		/**
		 * ListView列表点击事件 End
		 */
	}

	/**
	 * Created during construction on the main thread, so its messages run there. Every message,
	 * whatever its what value, reloads the list from the database and installs a fresh adapter,
	 * because RemarkListAdapter caches its rows.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 500:
				// 服务器已在子线程中删除
				break;
			default:
				break;
			}
			// 刷新
			remarkList = dataInfo.getRemarksListToDb("");
			remarkListAdapter = new RemarkListAdapter(remarkList,
					getApplicationContext());
			remarkListAdapter.notifyDataSetChanged();
			listView.setAdapter(remarkListAdapter);

		}
	};

	/**
	 * 菜单按扭变量声明 Begin
	 */
	PopupWindow popupWindow;
	View conView;
	View parent;
	private Button delBtn;
	private Button playSound;

	/**
	 * 菜单按扭变量声明 End
	 */

	@Override
	protected void onResume() {

		// Compares against the full class name of each running service. Returns true on the first
		// match and false when none match.
		if (!isServiceRunning("com.normevia.main.RemarkServer")) {
			Toast.makeText(this, "大白睡醒了～", 2).show();
			Intent intent = new Intent(this, RemarkServer.class);
			startService(intent);
		}
		super.onResume();
	}

	public boolean isServiceRunning(String strServiceName) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> infos = am
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo info : infos) {
			String strAllServiceName = info.service.getClassName();
			if (strAllServiceName.equals(strServiceName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remark_list_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent in = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and removes the
			// activities above it. The addNewRemark item starts MainActivity without this flag.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.setting:
			in.setClass(RemarkList.this, Setting.class);
			startActivity(in);
			break;
		case R.id.addNewRemark:
			in.setClass(RemarkList.this, MainActivity.class);
			startActivity(in);
			break;
		}
		// Every selection is still passed to the superclass, whether or not it matched a case.
		return super.onMenuItemSelected(featureId, item);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playSound:
			// Constructing MyMedia with the path saved by the last long press is the entire play
			// action.
			new MyMedia(this, mediaPath);
			break;
		}
	}
}
