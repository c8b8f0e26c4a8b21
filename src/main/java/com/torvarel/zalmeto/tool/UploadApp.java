/*
 * Prompts the user to update, then downloads an APK from the given URL on a background thread into
 * download/HxjbApp.apk on external storage and opens the package installer for it. The worker
 * reports progress through a main-looper handler using the START, DOWNLOAD, DOWNLOAD_SUCCESS and
 * ERROR codes, and the handler updates the progress dialog and launches installation. fileSize,
 * downLoadFileSize and mpDialog are shared between the thread and the handler. The dialog method
 * must run first so that mContext and mpDialog are set before any message arrives.
 */
package com.torvarel.zalmeto.tool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadApp {

	/**
	 * Taken from the response's content length; -1 when the server does not send one.
	 */
	private int fileSize;// 文件大小
	private int downLoadFileSize;// 已下载文件大小
	private ProgressDialog mpDialog;
	private Context mContext;
	// 定义下载存储路径
	private String downloadPath = Environment.getExternalStorageDirectory()
			.getPath() + "/download";

	/**
	 * When mustUp is true, the cancel button is omitted and the prompt cannot be dismissed, so
	 * confirming is the only way out.
	 */
	public void dialog(Context mcontext, String info, final String url,
			final boolean mustUp) {
		mContext = mcontext;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("有新的版本强烈建议升级，亲下载安装一下吧，您的支持是我们不懈的动力。\n" + info);

		builder.setTitle("系统版本更新");
		builder.setPositiveButton("确定", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 设置进度条(这里面创建进度条)
				mpDialog = new ProgressDialog(mContext);  
		        mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		        mpDialog.setTitle("提示");   
		        mpDialog.setMessage("正在下载中，请稍后");   
		        mpDialog.setIndeterminate(false);   
		        mpDialog.setCancelable(false);
		        mpDialog.setCanceledOnTouchOutside(false);  
		        mpDialog.setProgress(0);
		        // Shows 1 before the first DOWNLOAD message replaces it with the real percentage.
		        mpDialog.incrementProgressBy(1);
		        mpDialog.show();
				new Thread() {
					public void run() {
						try {
							URL myURL = new URL(url);
							HttpURLConnection conn = (HttpURLConnection) myURL
									.openConnection();

							// Requesting identity encoding prevents a compressed body, so the
							// content length matches the bytes actually read and the percentage
							// stays correct.
							conn.setRequestProperty("Accept-Encoding",
									"identity");

							InputStream is = conn.getInputStream();
							fileSize = conn.getContentLength();
							Log.d("文件大小", fileSize + "");
							File file1 = new File(downloadPath
									+ "/HxjbApp.apk");
							// Any earlier file at the same path is overwritten.
							FileOutputStream fos = new FileOutputStream(file1);
							byte[] buffer = new byte[1024];
							int len;
							downLoadFileSize = 0;
							sendMsg(START);
							while ((len = is.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
								downLoadFileSize += len;
								// One message is posted per buffer read of up to 1024 bytes, so a
								// large file produces many progress updates.
								sendMsg(DOWNLOAD);
							}
							is.close();
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
							// 下载失败时不安装
							Message msg = new Message();
							// Returning here skips DOWNLOAD_SUCCESS, so a partial file is never
							// handed to the installer.
							msg.what = ERROR;
							msg.getData().putString("error", "下载失败，请检查网络");
							handler.sendMessage(msg);
							return;
						}
						// Sent only after both streams close without an exception.
						sendMsg(DOWNLOAD_SUCCESS);
					}
				}.start();
				// 关闭对话对话框
				dialog.dismiss();
			}
		});
		if (!mustUp) {
			builder.setNegativeButton("取消", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 关闭对话框
					dialog.dismiss();
				}
			});
		} else {
			builder.setCancelable(false);
		}
		// 创建对话框
		AlertDialog appInfoDialog = builder.create();
		// 显示对话框
		appInfoDialog.show();
	}

	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int START = 0;
	private static final int ERROR = -1;

	private final Handler handler = new Handler(
			Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case START:
					// Progress is reported as a percentage, so the maximum is 100.
					mpDialog.setMax(100);
					break;
				case DOWNLOAD:
					// Multiplying as a long before dividing avoids int overflow; for example,
					// 512000 of 2048000 bytes gives 25. An unknown length of -1 shows 0.
					int temp = fileSize > 0 ? (int) (downLoadFileSize * 100L / fileSize) : 0;
					mpDialog.setProgress(temp);
					break;
				case DOWNLOAD_SUCCESS:
					mpDialog.setMessage("文件下载完成");
					// 安装应用程序
					installApk(downloadPath+"/HxjbApp.apk");
					break;
				case ERROR:
					Bundle b = msg.getData();
					String error = b.getString("error");
					mpDialog.setMessage(error);
					// Only on error does the progress dialog become dismissible, letting the user
					// leave it.
					mpDialog.setCancelable(true);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 通过Handler发送消息
	 * 
	 * @param flag
	 *            消息代号
	 */
	private void sendMsg(int flag) {
		// Each call builds a fresh Message carrying only the code; the shared fields hold the
		// actual progress data.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);

	}

	/**
	 * 安装APK文件
	 */
	private void installApk(String filename) {
		// 获取目标文件位置
		File file = new File(filename);
		// 通过Intent安装APK文件
		Intent intent = new Intent();
		// NEW_TASK is required because mContext may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		// Points the installer at the file through a file Uri with the APK MIME type.
		intent.setDataAndType(Uri.fromFile(file), type);
		mContext.startActivity(intent);
		// The progress dialog is closed once the installer has been launched.
		if (mpDialog!=null) {
			mpDialog.cancel();
		}
	}
}
