package com.torvarel.zalmeto.tool;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * @描述: 播放录音, 播完释放
 */
public class MyMedia {
	private MediaPlayer mPlayer;

	public MyMedia(Context context, String path) {
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.release();
		}
	}
}
