package com.normevia.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 *	保护服务: 由RemarkServer的闹钟定时唤醒, 重新启动备忘录服务
 */
public class ProtectServer extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	startService(new Intent(this, RemarkServer.class));
    	return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	return null;
    }
}
