/*
 * Runs as a long-lived background service that loads reminders from a local database and fires
 * each one when it is due. onCreate and handler message 1001 fill that database from an XML file
 * on external storage. Three threads share the work. A Timer task runs every 2 s: it scans the
 * shared list, plays due reminders, arms the next system alarm and refreshes the home-screen
 * widget. The run() loop runs every 3 s: it reloads the list, fetches the XML from the server
 * again when the file is missing or empty, and retries failed server calls. The main-thread
 * handler shows toasts posted from both. The list, handledRemarkIds, failedUrls and the ifgetInfo
 * flag are shared between these threads, and onCreate must run first because it creates the
 * collections, timer and DataInfo the other paths use.
 */
package com.normevia.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cli.liwen.myandroidRemark.LoginActivity;
import cli.liwen.myandroidRemark.MainActivity;
import cli.liwen.myandroidRemark.RemarkList;

import com.torvarel.zalmeto.tool.StringManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

import zhao.com.web.WebServer;

/**
 *	备忘录服务
 */
public class RemarkServer extends Service implements Runnable
{    
   
	/**
	 * Message codes for mHandler: CHANGE_IMG toggles the widget picture and SYN_OK reports that
	 * the downloaded reminder file is ready; codes 5, 1001 and 1003 are handled as bare numbers
	 * below.
	 */
	protected static final int CHANGE_IMG = 0;
	protected static final int SYN_OK = 6;
    /**
     * Drives TimerUpdateTask every 2000 ms from onCreate; cancelled in onDestroy.
     */
    private Timer		    timer;
    /**
     * Incremented once per timer tick; its parity picks which of the two widget images CHANGE_IMG
     * sets, so the picture alternates every 2 s.
     */
    private int     		tickCount = 0;
    private TextView		showView;       
    /**
     * Widget text; each reminder found more than 5 minutes overdue is appended as "count:content",
     * and nothing here clears it.
     */
    private String			textViewshow = "";
    private int				overdueCount = 0;
    /**
     * 1 lets the timer scan the list; a due reminder sets it to 0, and serverDo and the end of
     * startPlaying set it back to 1.
     */
    private int				ifgetInfo = 1;
    private int				oldDay = 0;
    private int				newDay = 0;
    /**
     * Static, so it is shared by every instance in the process; refreshSerInfo sets it to 0 after
     * the first successful refresh call, and it stays 0 after that.
     */
    private static int		ifFirstIn = 1;
    private static final PendingIntent NOTIFICATION_ID = null;
    private String			userName;
    private String			psw;
    /**
     * Current time in whole seconds, the unit that Remarks.getToTime() is compared in.
     */
    private long			nowtime;
    private TextToSpeech	mSpeech;
    
    //刷新备忘录请求接口地址
    private String			refreshUrlString = "http://remark-server.example/index.php?s=/Extend/remarkRefresh";
    
    //备忘录日程xml路径
    String 					fileToPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/3gpfile/remarkInfo.xml";
    
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running the
     * timer and loop threads while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    
    private WebServer		webServer;
    
    private MediaPlayer		mPlayer = null;
    /**
     * Not reset between calls while a recording plays, so the count carries over the timer's
     * repeated onPlay calls until it reaches getRepeatNum().
     */
    private int				playCount = 0;//语音提醒次数
    
    DataInfo				dataInfo;
    private Vibrator		vibrator;//震动通知
    /**
     * Number of timer ticks the vibration has run; after more than 5 ticks (about 12 s) the timer
     * cancels it.
     */
    private int				ifVibrator=0;
    /**
     * Set once vibration starts in startPlaying; while it is true the timer counts ticks in
     * ifVibrator.
     */
    private boolean			ifVibratorFlag = false;
    private SharedPreferences setPreferences=null;
    
    private RemoteViews		remoteView = null;
    private AppWidgetManager appWidgetManager = null;
    
    private Notification	notification = null;
    private PendingIntent	pendingIntent = null;
    private NotificationManager mNotificationManager=null;
	private SharedPreferences preferences;
	/**
	 * Saved as "ifSynToDb" in the "temp" preferences; once true, the XML file is no longer
	 * imported into the database on start or on message 1001.
	 */
	private Boolean			ifSynToDb = false;
    
    private AlarmManager mAlarmManager = null;
    private PendingIntent mPendingIntent = null;
	/**
	 * True while a recording plays; the MediaPlayer completion listener resets it, and
	 * startPlaying's loop only runs while it is false.
	 */
	private Boolean completion = false;
    
	// 时间格式化
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Settings switches reloaded by userSetPerferences; the default values there match these
     * initial values, and switchIfofenOpenB decides whether the notification keeps the service in
     * the foreground.
     */
    private Boolean switchIfofenOpenB = false;
    private Boolean switchIfOpenSoundB = true;
    private Boolean switchIfOpenSpeechB = true;
    private Boolean switchIfOpenRecordSoundB = true;
    private Boolean switchIfOpenVibratorB = true;
    
    /**
     * Epoch milliseconds of the last alarm the timer armed, i.e. a reminder's time plus 15 s; the
     * comparison keeps the same alarm from being re-armed on every tick.
     */
    private long totime = 0;
    private int freshAllTime = 0;
    private int firstRemarkId = 0;
	/**
	 * True once an alarm has been armed; onPlay clears it so the next future reminder can arm a
	 * new one.
	 */
	private Boolean ifAddAlarm = false;
	/**
	 * List size when the alarm was last armed; a different currentListSize forces the alarm to be
	 * re-armed.
	 */
	private int listSize = 0;
	private int currentListSize = 0;
	
	/**
	 * Built with the no-argument constructor on the main thread, so messages are processed there;
	 * background threads post to it because toasts need a looper thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only changes remoteView; the image reaches the widget through a later
			// updateAppWidget call in the timer task.
			case CHANGE_IMG:
				if (tickCount % 2 == 0) {
					remoteView.setImageViewResource(R.id.widgetImg, R.drawable.dabaiclose);
				} else {
					remoteView.setImageViewResource(R.id.widgetImg, R.drawable.dabai);
				}
				break;
			case SYN_OK:
				Toast.makeText(RemarkServer.this, "备忘数据同步好了，可以继续了～", Toast.LENGTH_LONG).show();
	            break; 
			case 5:				
				Toast.makeText(RemarkServer.this, "备忘文件被删除了~联网让大白自动同步吧～", Toast.LENGTH_LONG).show();
	            break;  
			// Sent by the poller thread in run() once the downloaded file is readable; imports it
			// into the database unless that was already done, then reloads the list.
			case 1001:				
				if(!ifSynToDb)
				{
					//同步数据库
		    		if(dataInfo.getRemarksIo(fileToPath) != null){
			    		// Imports only when a user name is set and the parsed file holds at least
			    		// one reminder; the flag is then saved so the import is not repeated.
			    		if(!userName.equals("") && dataInfo.getRemarksIo(fileToPath).size() > 0){
							dataInfo.synHttpToLocalDb(fileToPath);
				        	SharedPreferences.Editor editor = preferences.edit();
				        	editor.putBoolean("ifSynToDb", true);
				        	editor.commit();
			    		}
		    		}
				}
				list = dataInfo.getRemarksListToDb("");
				Toast.makeText(RemarkServer.this, "数据已重新同步～", 2).show();  
	            break; 
			case 1003:				
				Toast.makeText(RemarkServer.this, "数据监听"+list.size(), 2).show();  
	            break;  
	        }
	    }
	};
    
    /*
     * 监听电话状态
     * 来电时停止震动和铃声
     */    
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener()
    {
	  //该处理函数在监听的状态发生变化时调用
      public void onCallStateChanged(int state, String incomingNumber)
      {
        // Only the ringing state is handled; stop() halts sound without freeing the player, which
        // stopPlaying releases later.
        switch (state)
        {
          case TelephonyManager.CALL_STATE_RINGING:
        	//停止震动
        	if(null != vibrator)
        	{
        		vibrator.cancel(); 
        	}	       	
	        //停止铃声
	        if(null != mPlayer)
	        {
	        	mPlayer.stop();
        	}
	        break;
        }
      }
    };
    
    private int mInitialCallState;
    
    /** 
     * 服务创建
     */
    @Override
    public void onCreate()
    {
    	
    	// Credentials and the sync flag must be loaded before the WebServer receives them and
    	// before the import check below.
    	userPerferences();
    	userSetPerferences();
    	
    	//1、电源管理-永不休眠
		if (wakeLock == null){
			//PARTIAL_WAKE_LOCK:保持CPU 运转，屏幕和键盘灯有可能是关闭的。
			PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			// Acquired once here; without it the timer and loop threads may pause while the device
			// sleeps.
			wakeLock.acquire();
		}     
		
		//请求失败的服务器地址集(请求成功则删除)
		failedUrls = new ArrayList<String>();
		// Both lists must exist before the timer and the run() thread start touching them.
		handledRemarkIds = new ArrayList<Integer>();
		
		//服务网络对象
		webServer = new WebServer(this);
		
		//登录用户名+密码
		webServer.setUserName(userName);
		webServer.setPsw(psw);
		
		//获取日期
		oldDay = Calendar.getInstance(Locale.CHINA).get(Calendar.DAY_OF_MONTH);
		newDay = oldDay;
		
		//计时器
		timer = new Timer();
        // Starts at once with a 2000 ms period, possibly before dataInfo exists; the task only
        // uses dataInfo when list is non-null, and list is set later than dataInfo.
        timer.schedule(new TimerUpdateTask(), 0, 2000);

        dataInfo = new DataInfo(RemarkServer.this);
       
        //判断是否存在SD卡
   		Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); 
   		if (isSDPresent) {   			
	    	//数据监听，同步系统数据库
    		if(!ifSynToDb){
	    		if(dataInfo.getRemarksIo(fileToPath) != null){
		    		// Same import rule as message 1001: a user name and a non-empty parsed file
		    		// are required, and the flag is then saved.
		    		if(!userName.equals("") && dataInfo.getRemarksIo(fileToPath).size() > 0){
			    		dataInfo.synHttpToLocalDb(fileToPath);
			        	SharedPreferences.Editor editor = preferences.edit();
			        	editor.putBoolean("ifSynToDb", true);
			        	editor.commit();
		    		}
	    		}
    		}
			//查询备忘录
			synchronized (this) {
				// Held under the service's monitor, like the reload in run().
				list = dataInfo.getRemarksListToDb("");
			}
    		
		} else{
			// list stays null here; run() tries its own load 3 s later and fetches the file if it
			// is still empty.
			Toast.makeText(RemarkServer.this, "大白等待SD卡准备好~", Toast.LENGTH_LONG).show();
		}
		
		appWidgetManager =  AppWidgetManager.getInstance(getApplicationContext());
		remoteView = new RemoteViews(getPackageName(),R.layout.remark_appwidget);
		notification = new Notification(R.drawable.dabai, textViewshow, System.currentTimeMillis());
		//跳转到主界面
		Intent notificationIntent = new Intent(RemarkServer.this, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(RemarkServer.this, 0, notificationIntent, 0);
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);				
		
		//保护服务
		Intent intent = new Intent(getApplicationContext(), ProtectServer.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			// Lets the intent reach ProtectServer even when the package is in the stopped state,
			// on API levels that have that state.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		//每隔3分钟唤醒一次
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		mPendingIntent = PendingIntent.getService(RemarkServer.this, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
		// Repeats every 180000 ms (3 minutes) from now and wakes the device; FLAG_CANCEL_CURRENT
		// replaces any earlier pending intent with request code 0.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 3, mPendingIntent);		
		
    	//电话服务列
        mTelephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        Thread thread = new Thread(this);
        // Starts the run() loop; it sleeps 3 s first, so until then the timer works with the list
        // loaded above.
        thread.start();
       super.onCreate();
    }
    
	//请求服务器失败的地址集，稍后重试
    private List<String> failedUrls;
    /**
     * Local ids of reminders already passed to serverDo; the timer skips them, and refreshSerInfo
     * empties the list.
     */
    private List<Integer> handledRemarkIds;
    
    /**
     * Shared reminder list; run(), the handler and refreshSerInfo replace the list object whole
     * while the timer may be iterating the old one.
     */
    List<Remarks> list;
    
    /**
     * Background loop that returns when the file is missing or empty; the poller thread restarts
     * it on a new thread once the file has data again.
     */
    public void run() {
        while (true) {	        	
	        	try {
					// Credentials are reread from "temp" on each pass while either of them is
					// empty, so values saved after the service started are picked up.
					if(userName.equals("") || psw.equals(""))
					{
						//取得传递参数
			        	preferences = getApplicationContext().getSharedPreferences("temp", MODE_PRIVATE);
						userName = preferences.getString("userName", "");
						psw = preferences.getString("psw", "");
					}
	        		Thread.sleep(3000);
	        		//查询备忘录
	        		synchronized (this) {
						list = dataInfo.getRemarksListToDb("");
					}
	        		// A null list or a zero-length file means there is no local data, so the XML
	        		// is requested from the server again.
	        		if(null == list || dataInfo.getFileSize(fileToPath) == 0){
		        			
		        			// Credentials are URL-encoded into path segments of the request.
		        			webServer.getWebRemakInfo("http://remark-server.example/index.php?s=/Extend/getXmlRemInfos/userName/"+Uri.encode(userName)+"/psw/"+Uri.encode(psw));
		        			
		        			Message message=new Message();
		            		message.what=5;
		            		mHandler.sendMessage(message);	
		            		
		            		//反复获取直到备忘文件同步完成
		            		new Thread(new Runnable() {								
								@Override
								public void run() {
									
									// Polls every 3 s and requests the file again each time it is
									// still absent or empty.
									boolean ifflag = true;
				            		while (ifflag) {
				            			try {
											Thread.sleep(3000);
											if(dataInfo.getRemarksIo(fileToPath) != null && dataInfo.getFileSize(fileToPath)!= 0){
												ifflag = false;
												Message message=new Message();
							            		message.what=SYN_OK;
							            		mHandler.sendMessage(message);
							            		// 1001 runs the database import and the list reload
							            		// on the main thread.
							            		mHandler.sendEmptyMessage(1001);
							            		//同步完成，后台循环继续
							            		new Thread(RemarkServer.this).start();
											}
											else{
												webServer.getWebRemakInfo("http://remark-server.example/index.php?s=/Extend/getXmlRemInfos/userName/"+Uri.encode(userName)+"/psw/"+Uri.encode(psw));
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										} 
				            			
									}
								}
							}).start();
		        			// Ends this loop; the poller starts a fresh thread on this Runnable
		        			// once the file has data.
		        			return;
	        		}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
	        	if(webServer == null){
	        		webServer = new WebServer(getApplicationContext());
	        	}
	        	//重试请求失败的地址
	        	synchronized (this) {
					// Iterator.remove drops each URL whose call now succeeds, while failures stay
					// for the next pass about 3 s later; empty strings are skipped but kept.
					Iterator<String> iterator = failedUrls.iterator();
					while(iterator.hasNext()) { 
						String url = iterator.next(); 
						if(!url.equals("")){
							boolean x = webServer.serverRemarkDo(url);
							if(x){  
								iterator.remove();
							}
						} 
					}
				}
	        	refreshSerInfo();
        }
    }
    
    /*
     * 操作服务器
     * 将备忘录标记为已操作，并记录已处理的备忘录ID
     */
    private void serverDo(Remarks remarks){
		if(webServer == null){
			webServer = new WebServer(this);
		}
		// Marks the reminder in the local database before any network call, so the local state
		// changes even if the request fails.
		dataInfo.updateIfOpenAndDel(remarks.getId());//设置为已操作
		String gourlString;
		// Repeat values other than "每天" and "一次" get no server request but are still recorded as
		// handled below.
		if(remarks.getRepeat().equals("每天")){
			gourlString = "http://remark-server.example/index.php?s=/Extend/updateIfopen/id/"+remarks.getHttpId()+"/userName/"+Uri.encode(userName)+"/psw/"+Uri.encode(psw);
			boolean x = webServer.serverRemarkDo(gourlString);
			if(!x){
				//请求失败，稍后重试
				synchronized (this) {
					// Queued under the same monitor that run() holds while iterating failedUrls.
					failedUrls.add(gourlString);
				}
			}
		}else if(remarks.getRepeat().equals("一次")){
			//一次性提醒直接删除
			gourlString = "http://remark-server.example/index.php?s=/Extend/delRemark/id/"+remarks.getHttpId()+"/userName/"+Uri.encode(userName)+"/psw/"+Uri.encode(psw);
			
			boolean x = webServer.serverRemarkDo(gourlString);
			if(!x){
				//请求失败，稍后重试
				synchronized (this) {
					failedUrls.add(gourlString);
				}
			}
		}
		
		//记录已处理的备忘录ID
		handledRemarkIds.add(remarks.getId());
		
		//继续刷新数据
		ifgetInfo = 1;
		
	}

	/**
	 * Runs after every loop pass but acts only while ifFirstIn is 1, so there is at most one
	 * successful refresh per process.
	 */
	private void refreshSerInfo(){
		if(1 == ifFirstIn){
			
			//判断地址是否通
        	boolean pingServer = webServer.serverRemarkDo(refreshUrlString+"/userName/"+Uri.encode(userName)+"/psw/"+Uri.encode(psw));
        	// After success the timer sees an empty list until run() reloads from the database on
        	// its next pass, and reminders handled earlier become eligible again.
        	if(pingServer){
        		//重新获取xml备忘录，先清数据(换成新列表，计时器线程可能正在遍历旧的)
        		list = new ArrayList<Remarks>();
        		handledRemarkIds = new ArrayList<Integer>();
        		ifFirstIn = 0;
        	}
		}
		
	}

    private void onPlay(boolean start, Remarks remarks) {
    	// Clearing this lets the timer arm an alarm for the next future reminder once this one is
    	// handled.
    	ifAddAlarm = false;
        if (start) {
            startPlaying(remarks);
        } else {
            stopPlaying();
        }
    }
    
    /**
     * Runs on the timer thread and blocks it: each repeat sleeps about 6 s, so a spoken reminder
     * with getRepeatNum() of 3 holds the timer about 18 s before serverDo runs on the fourth pass.
     */
    private void startPlaying(final Remarks remarks) {
    	
    	//读取设置
		userSetPerferences();
    	
		//灯光、震动、声音
		notification.ledARGB = 0xff11FF89;
		// A 1 ms on time with a 0 ms off time asks for a steady light.
		notification.ledOnMS = 1;
		notification.ledOffMS = 0;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		if(switchIfOpenSoundB){
	    	// Uses the bundled raw alarm resource through a resource URI when sound is enabled.
	    	notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
		}else{
			notification.sound = null;
		}
    	String time = sdf2.format(new Date(remarks.getToTime()*1000l)).split(" ")[1];//15:00
    	
    	Intent notificationIntent = new Intent(RemarkServer.this, RemarkList.class);
		pendingIntent = PendingIntent.getActivity(RemarkServer.this, 0, notificationIntent, 0);
    	
		notification.setLatestEventInfo(RemarkServer.this, "主人，您的最近消息：", time+"-"+remarks.getContent(), pendingIntent);
		// Id 1 is shared with the foreground notification, so this replaces the greeting set in
		// onStartCommand.
		mNotificationManager.notify(1, notification);
		
		//附加为不可停止
		if(switchIfofenOpenB){
			startForeground(1,notification);
		}else{
			stopForeground(true);
		}
		
		// Starting a recording sets completion, so the loop ends after that pass; the timer's
		// later onPlay calls skip the loop until playback finishes. Spoken reminders leave
		// completion false and run every repeat in one call.
		while(!completion){    		
			
			if(playCount < remarks.getRepeatNum()){				
				try{
		    		Thread.sleep(3000);
		    		// A non-empty media path with recordings enabled takes the recording branch;
		    		// otherwise text-to-speech is used if enabled, and with both off the pass only
		    		// sleeps.
		    		if(!remarks.getMedia().equals("") && switchIfOpenRecordSoundB){
		    			if(!completion){
			                completion = true;			
		    	    		mPlayer = new MediaPlayer();
		    	    		//播放完毕事件
		    	    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    	                @Override
		    	                public void onCompletion(MediaPlayer mp) {
		    	                    //播放完后的动作
		    	                	completion = false;
		    	                	onPlay(false,remarks);
		    	                }
		    	            });
				            mPlayer.setDataSource(remarks.getMedia());
				            // prepare() is synchronous and throws IOException for an unreadable
				            // source, which is handled below.
				            mPlayer.prepare();
				            mPlayer.start();
				        }
		    		}
		    		else{
		    			if(switchIfOpenSpeechB){
		    				    				
		    				//关闭上一次的语音引擎
		    				if(null != mSpeech){
		    					// Each repeat builds a new engine, so the previous one is shut
		    					// down first.
		    					mSpeech.shutdown();
		    				}
		    				//是汉字还是英语
		    				String content = remarks.getContent();
		    				// Matches only text made entirely of characters in the CJK ideograph
		    				// range, including empty text; any digit, space or punctuation sends
		    				// the content to the English branch.
		    				Pattern p=Pattern.compile("^[\\u4e00-\\u9fa5]*$");
		    				Matcher m=p.matcher(content);   
		    				if (m.find()){ 
		    					mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					                @Override
					                public void onInit(int status) {
					                    if (status == TextToSpeech.SUCCESS) {
											// The language is set inside onInit because the engine
											// is usable only after init reports SUCCESS; speak is
											// skipped when language data is missing or
											// unsupported, and QUEUE_FLUSH drops anything still
											// queued.
											int result = mSpeech.setLanguage(Locale.CHINA);
											if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
												mSpeech.speak(remarks.getContent(), TextToSpeech.QUEUE_FLUSH, null);
											}
					                    }
					                }
					            }) ;
						        //判断是否说完了
						        mSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {			            
									@Override
									public void onUtteranceCompleted(String arg0) {			 
										
										Toast.makeText(RemarkServer.this, "说完", Toast.LENGTH_LONG).show();
									}
								});
		    				} else {
		    					mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					                @Override
					                public void onInit(int status) {
					                    if (status == TextToSpeech.SUCCESS) {
											int result = mSpeech.setLanguage(Locale.ENGLISH);
											if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
												mSpeech.speak(remarks.getContent(), TextToSpeech.QUEUE_FLUSH, null);
											}
					                    }
					                }
					            }) ;
						        //判断是否说完了
						        mSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {			            
									@Override
									public void onUtteranceCompleted(String arg0) {			 
										
										Toast.makeText(RemarkServer.this, "说完", Toast.LENGTH_LONG).show();
									}
								});
		    				}
		    			}
		    		}
					Thread.sleep(3000);
				}catch (IOException e){
					e.printStackTrace();
					//录音无法播放时，不让完成标志卡住后面的提醒
					completion = false;
					stopPlaying();
					} 
				catch (Exception e) {
					e.printStackTrace();
				}
				// Counts passes, including passes in which nothing played.
				playCount++;
			}else{	
				// Reached once playCount equals the repeat count; the reset makes the next
				// reminder start from zero.
				playCount = 0;
				//操作服务器
				serverDo(remarks);
				if(switchIfOpenVibratorB){					
					//震动
					vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			        // Wait 2000 ms, vibrate 700 ms; repeat index 0 loops the whole pattern until
			        // the timer cancels it about six ticks later.
			        long[] pattern = {2000,700}; // OFF/ON/OFF/ON...
			        vibrator.vibrate(pattern, 0);
				}
				ifVibratorFlag = true;
				break;
			}
		}
		//继续刷新数据
		ifgetInfo = 1;
        
    }

    /**
     * Release frees the native player; setting the field to null lets the phone listener and
     * onDestroy skip it.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

   @Override
   public void onDestroy()
   {
	   //关闭数据库
	   dataInfo.closeDb();
	   
	   timer.cancel();

	   stopPlaying();

	   if(null != mSpeech){
	   	mSpeech.shutdown();
	   }
	   mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	   
	   if (null != wakeLock){
			// With reference counting off, this single release frees the lock however many times
			// it was acquired.
			wakeLock.setReferenceCounted(false);
			wakeLock.release();
		}
	   //从前台删除通知
       stopForeground(true);
       // Broadcasts a destroy action for any receiver registered for it.
       Intent intent = new Intent("com.dbjtech.waiqin.destroy");
       sendBroadcast(intent);
        
       super.onDestroy();
   }
	
    @Override
    public IBinder onBind(Intent intent)
    {
    	// Binding is not supported; the service is used only through start commands.
    	return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

			//取得传递参数
		if(!userName.equals("")){
    		// Credentials are reread only when a user name is already set; an empty one is picked
    		// up by the run() loop.
    		userPerferences();
	
		}
			
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		//跳转到主界面
		Intent notificationIntent = new Intent(RemarkServer.this, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(RemarkServer.this, 0, notificationIntent, 0);
				
		// With the persistent switch on, the greeting notification keeps the service in the
		// foreground; otherwise the foreground state is dropped.
		if(switchIfofenOpenB){		
			
			notification.setLatestEventInfo(RemarkServer.this, "hello,我是大白,点我添加备忘吧～", null, pendingIntent);
			startForeground(1,notification);
			mNotificationManager.notify(1, notification);
		}else{
			stopForeground(true);
		}
			  
		//电话服务列
		mInitialCallState = mTelephonyManager.getCallState();
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    /**
     * 判断某个服务是否正在运行
     * @param strServiceName 服务类名
     * @return true执行否则false
     */
    public boolean isServiceRunning(String strServiceName) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE avoids capping the returned entries; matching uses the full class
		// name, so callers must pass the fully qualified name.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo rsi : services) {
			String strAllServiceName = rsi.service.getClassName();
			if (strAllServiceName.equals(strServiceName)) {
				return true;
			}
		}
		return false;
	}
   
	/**
	 * Reads the login values and the import flag from the private "temp" preferences, defaulting
	 * to empty strings and false.
	 */
	private void userPerferences(){
		//取得传递参数
        preferences = getApplicationContext().getSharedPreferences("temp", MODE_PRIVATE);
		userName = preferences.getString("userName", "");
		psw = preferences.getString("psw", "");
		ifSynToDb = preferences.getBoolean("ifSynToDb", false);
	}
	
	/**
	 * Reread before each reminder plays, so changes to the "settings" preferences take effect
	 * without restarting the service.
	 */
	private void userSetPerferences(){
        setPreferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);

        switchIfofenOpenB = setPreferences.getBoolean("switchIfofenOpen", false);
        switchIfOpenSoundB = setPreferences.getBoolean("switchIfOpenSound", true);
        switchIfOpenSpeechB = setPreferences.getBoolean("switchIfOpenSpeech", true);
        switchIfOpenRecordSoundB = setPreferences.getBoolean("switchIfOpenRecordSound", true);
        switchIfOpenVibratorB = setPreferences.getBoolean("switchIfOpenVibrator", true);
	}
    
    private TelephonyManager mTelephonyManager;
    //计时器    
    private final class TimerUpdateTask extends TimerTask {    	
       /**
        * Runs on the Timer's single thread every 2 s; because it can block inside startPlaying,
        * later ticks are delayed rather than overlapped.
        */
       public void run() { 
    	   //data update 
    	  if(webServer == null){
    		  webServer = new WebServer(RemarkServer.this);
	      	}
    	   /** 
  	        * 震动持续一段时间后停止
  	        */
	      	if(ifVibratorFlag){
	      		// Counts ticks since vibration started; on the sixth tick, about 12 s in, the
	      		// vibration is cancelled and the counters reset.
	      		ifVibrator++;
	      		if(ifVibrator > 5){
	      			if(null != vibrator)
					{
						vibrator.cancel();						       	
					}
	      			//归零
	      			ifVibrator = 0;
	      			//暂停震动
	      			ifVibratorFlag = false;
	      		}
	      	}
    	   tickCount++;
	  	   newDay = Calendar.getInstance(Locale.CHINA).get(Calendar.DAY_OF_MONTH);
		     
		     nowtime = (new Date().getTime())/1000;
		     
		     //获取备忘录操作
		     if(1 == ifgetInfo){
		     	// Scanning needs both the XML file on storage and a loaded list; if either is
		     	// missing, no reminder fires and no alarm is armed.
		     	File file = new File(fileToPath);
		     	boolean flag = true;
		     	// Number of alarms armed in this pass; it limits the first arming condition to one
		     	// per pass.
		     	int ind = 0;
		     	if(file.exists())
		     	{
		     		if(null != list){
			     		for(Remarks remarks: list)
			     		{
			     			flag = true;
				     		// Reminders already passed to serverDo are skipped until
				     		// refreshSerInfo empties the id list.
				     		if(null != handledRemarkIds && handledRemarkIds.size() > 0){
				     			for(Integer ids : handledRemarkIds){
				     				if(ids.equals(remarks.getId())){
				     					flag = false;
				     					break;
				     				}
				     			}
				     		}				     		
				     		if(flag)
				     		{
				     			
				     			//判断是否是每天一次
				     			if(remarks.getRepeat().equals("每天")){
				     				//如果是新的一天,则把旧的数据刷新
				     				String oldTime = sdf.format(new Date(remarks.getToTime()*1000l));
				     				String oldDate = oldTime.split(" ")[0];
				     				oldTime = oldTime.split(" ")[1];
				     				String courentTime = sdf.format(new Date(new Date().getTime()));
				     				String courentDate = courentTime.split(" ")[0];
				     				if(!oldDate.equals(courentDate)){
				     					dataInfo.remarkRefreshAll();
				     					//更新备忘时间
				     					String	upTime = courentDate+" "+oldTime;
										StringManager stringManager = new StringManager();
										long uptoTime = stringManager.strtimeToLong(upTime);
										remarks.setToTime(uptoTime);
										remarks.setIfDel(0);
				     				}
				     			}
				     			if(remarks.getToTime() <= nowtime)
				     			{
				     				//判断一下是否过时太长，不应该
				     				if((nowtime-remarks.getToTime()) > 5*60){				     					
					     				overdueCount++;					     				
					     				textViewshow += overdueCount+":"+remarks.getContent();					     				
					     				//过期则删除操作
					     				ifgetInfo = 0;
					     				// serverDo sets ifgetInfo back to 1, so scanning resumes
					     				// on the next tick.
					     				serverDo(remarks);
					     			}else{
					     				//开始操作备忘了～～～～～～～～～～～～～～
					     				ifgetInfo = 0;
					     				// onPlay runs synchronously here, and after it returns the
					     				// loop goes on with the remaining reminders.
					     				if(remarks.getIfDel() == 0 ){
					     					onPlay(true,remarks);
					     				}
					     			}
				     			}
				     			else
				     			{       		
				     				/*
				     				 *设置下一次提醒的闹钟
				     				 *列表大小变化时也要重新设置
				     				 */
				     				currentListSize = list.size();
				     			
				     				// Re-arms in two cases: first, this reminder's alarm time
				     				// differs from the armed one, nothing was armed earlier in
				     				// this pass and no alarm is pending; second, the list size has
				     				// changed since the last arming.
				     				if((totime != ((remarks.getToTime()+15)*1000l) && ind == 0 && !ifAddAlarm) || (listSize != currentListSize)){
					     				listSize = list.size();
					     				totime = (remarks.getToTime()+15)*1000l;
					     				AlarmManager am =(AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE); 
					     				Intent intent = new Intent("com.torvarel.zalmeto.START_PROTECT_SERVER"); 
					     				// Request code 0 with FLAG_CANCEL_CURRENT replaces the
					     				// previous pending broadcast, so one such alarm is kept at
					     				// a time.
					     				PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
					     				// Fires 15 s after the reminder time; for example, a
					     				// reminder at 1000 s gets an alarm at 1,015,000 ms.
					     				am.set(AlarmManager.RTC_WAKEUP, (remarks.getToTime()+15)*1000l, sender);
					     				
					     				String oldTime = sdf.format(new Date(remarks.getToTime()*1000l));
					     				//修改闹钟时间
					     				Settings.System.putString(getApplicationContext().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "大白下次提醒："+oldTime+"("+remarks.getContent()+")");
					     				ind++;
					     				ifAddAlarm = true;
				     				}
				     			}
				     			flag = true;
				     		}
			     		}
			     	}
		     	}
				
	      }
       
       //消息处理
       if(null == remoteView || null == appWidgetManager)
       {
    	   // Recreated when missing, for example when a tick runs before onCreate has set up the
    	   // widget objects.
    	   appWidgetManager =  AppWidgetManager.getInstance(getApplicationContext());
    	   remoteView = new RemoteViews(getPackageName(),R.layout.remark_appwidget);
       }
       remoteView.setTextViewText(R.id.broadcastTextView,textViewshow);  
       Message msg = new Message(); 
   	   msg.what = CHANGE_IMG; 
   	   
   	   mHandler.sendMessage(msg);  
   	   
       // Different request codes, 100 and 101, keep the two pending intents distinct.
       PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, new Intent(
               getApplicationContext(), RemarkList.class), 0);

       PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 101, new Intent(
               getApplicationContext(), LoginActivity.class), 0);
       
       // Taps open the login screen only when both credentials are empty; otherwise they open the
       // reminder list.
       if(userName.equals("") && psw.equals("")){
    	   remoteView.setOnClickPendingIntent(R.id.broadcastTextView, pendingIntent2);
           remoteView.setOnClickPendingIntent(R.id.widgetImg, pendingIntent2);
       }else{
    	   remoteView.setOnClickPendingIntent(R.id.broadcastTextView, pendingIntent);
           remoteView.setOnClickPendingIntent(R.id.widgetImg, pendingIntent);
       }
       // Pushes the same views to every widget instance of WidgetProvider.
       appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class)), remoteView);
       }
     
    }
}
