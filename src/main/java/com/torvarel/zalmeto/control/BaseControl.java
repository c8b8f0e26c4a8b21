package com.torvarel.zalmeto.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @描述: 常用web控制方法及公共参数
 */
public class BaseControl {
	protected String version = "1.0"; // 与AndroidManifest的versionName一致
	protected String appName = "大白";
	protected String basePath = "http://remark-server.example/index.php?s=/";
	protected String userName;
	protected String psw;

	/**
	 * 是否有可用网络
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}
}
