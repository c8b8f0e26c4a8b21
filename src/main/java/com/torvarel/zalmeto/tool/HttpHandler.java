/*
 * Handler base class that maps worker messages to hooks: 0 is start, 1 is a network error reported
 * as failed("404") with the Exception in obj printed, and 2 carries a reply body. The body is
 * trimmed and loses a leading byte-order mark, then goes to succeed, or to failed("") when empty.
 * otherHandleMessage sees every message afterwards, whatever its code.
 */
package com.torvarel.zalmeto.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * @description http请求处理类
 */

public class HttpHandler extends Handler {

	private Context context;

	public HttpHandler(Context context) {
		System.out.println("http: " + context);
		this.context = context;
	}

	protected void start() {

	};

	protected void succeed(String string) {

	}

	protected void failed(String status) {
		// The toast appears only for "404" and a non-null context; empty-body failures stay
		// silent.
		if (status.equals("404") && context != null) {
			Toast.makeText(context, "亲，真抱歉，访问超时了，检查一下网络吧～", Toast.LENGTH_SHORT).show();
		}
	};

	protected void otherHandleMessage(Message msg) {

	}

	private ProgressDialog progressDialog;

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// 开始
			start();
			break;
		case 1:
			// 失败网络错误
			failed("404");
			// obj must hold an Exception for code 1, or the cast throws.
			Exception e = (Exception) msg.obj;
			e.printStackTrace();
			break;
		case 2:
			// 成功
			String json = (String) msg.obj;
			try {
				if (null == json) {
					json = "";
				}
				json = json.trim();
				String retJson = new String(json);
				// Removing the byte-order mark after trimming turns, for example, a body of the
				// mark followed by "{}" into "{}".
				if (retJson != null && retJson.startsWith("\uFEFF")) {
					retJson = retJson.substring(1);
				}

				// A missing or blank reply reaches failed as "", never succeed.
				if (retJson.equals("") || retJson.equals(null)) {
					failed(retJson);
				} else
					succeed(retJson);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		}
		otherHandleMessage(msg);
	}
}
