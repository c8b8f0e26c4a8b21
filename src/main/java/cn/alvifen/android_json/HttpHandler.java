package cn.alvifen.android_json;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Dispatches HTTP progress messages on the handler's thread: what 0 calls start, 1 reports a
 * failure whose obj must be an Exception, 2 delivers a String response; subclasses override the
 * hooks.
 */
public class HttpHandler extends Handler {

	private Context context;
	private ProgressDialog progressDialog;

	public HttpHandler(Context context) {
		System.out.println("http: " + context);
		this.context = context;
	}

	protected void start() {
		// 开始发送http请求
	}

	protected void succeed(String response) {
		// 成功的回调
	}

	protected void failed(String response) {
		// 失败的回调
		if (response.equals("404")) {
			if (context != null)
				Toast.makeText(context, "亲，真抱歉，访问超时了，检查一下网络吧～",
						Toast.LENGTH_SHORT).show();
		}
	}

	protected void otherHandleMessage(Message msg) {

	}

	@Override
	public void handleMessage(Message msg) {
		String response;
		switch (msg.what) {
		case 0:
			start();
			break;
		case 1:
			failed("404");
			Exception e = (Exception) msg.obj;
			e.printStackTrace();
			break;
		case 2:
			response = (String) msg.obj;
			try {
				String resp = new String(response == null ? "" : response
						.trim());
				// 去掉开头的 BOM
				if (resp != null && resp.startsWith("\ufeff")) {
					resp = resp.substring(1);
				}
				// An empty body after trimming and BOM removal goes to failed(""), which shows no
				// toast because only "404" triggers one.
				if (resp.equals("") || resp.equals(null)) {
					// 返回内容为空时按失败处理
					failed(resp);
				} else {
					succeed(resp);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		}
		// Runs for every message, including unknown what codes.
		otherHandleMessage(msg);
	}
}
