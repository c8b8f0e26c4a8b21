/*
 * Asks the server whether a newer build exists by posting the inherited version and appName values
 * to basePath plus "Android/checkVersion". A reply that is a path ending in ".apk" opens the
 * UploadApp prompt, which downloads and installs it.
 */
package com.torvarel.zalmeto.control;

import android.content.Context;
import android.os.Handler;

import com.torvarel.zalmeto.tool.HttpConnectionUtils;
import com.torvarel.zalmeto.tool.HttpHandler;
import com.torvarel.zalmeto.tool.UploadApp;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppManager extends BaseControl {
	private Context context = null;

	public AppManager(Context context) {
		this.context = context;
	}

	/**
	 * This initializer runs before the constructor body, so HttpHandler receives a null context
	 * and its 404 toast is skipped; inside succeed, context resolves to this AppManager's field,
	 * which is set by then.
	 */
	private Handler checkVersionHandler = new HttpHandler(context) {

		@Override
		protected void succeed(String apkPath) {
			super.succeed(apkPath);
			// Example: "files/new.apk" splits on dots into ["files/new", "apk"], so the prompt
			// opens; "ok" is too short and is ignored.
			if (!apkPath.equals("") && apkPath.length() > 3) {
				String[] temStrings = apkPath.split("\\.");
				if (temStrings[temStrings.length - 1].equals("apk")) {
					UploadApp uploadApp = new UploadApp();
					uploadApp
							.dialog(
									context,
									"1.优化产品性能。\n2.修复部分bug。",
									apkPath,
									false);
				}
			}
		}
	};

	public void checkVersionUpdate() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("versionName", version));
		params.add(new BasicNameValuePair("appName", appName));
		String pathString = basePath + "Android/" + "checkVersion";
		new HttpConnectionUtils(checkVersionHandler).post(pathString, params);
	}
}
