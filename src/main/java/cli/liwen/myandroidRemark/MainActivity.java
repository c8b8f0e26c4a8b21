/*
 * Lets a logged-in user compose a reminder as typed text or as a press-and-hold voice recording,
 * pick a one-off or daily repeat, a date, a time and a repeat count, and submit it. The chosen
 * moment lives in the year/month/day/hour/minute fields, which the inline pickers and the dialogs
 * update, with month kept 1-based. Submitting builds a Remarks object from those fields plus the
 * saved credentials and stores it through DataInfo. It then posts message 1 so mHandler uploads it
 * with RemarkService when a network is available.
 */
package cli.liwen.myandroidRemark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cli.liwen.remark.service.RemarkService;

import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.control.BaseControl;
import com.normevia.main.R;
import com.normevia.main.RemarkServer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import zalmeto.com.server.DataInfo;
import zalmeto.remark.domain.Remarks;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener{
	private EditText remContent; //内容
	private EditText editRepNum; //提醒次数
	private Button button; //添加按钮
	private Button recordButton; //录音按钮
	private Remarks remark; //备忘对类
	private String userName;
	private String psw;
	/**
	 * Root of external storage, set in onCreate; recordings go under its 3gpfile folder.
	 */
	private static String mFileName = null;             //外部存储路径
	private static final int TO_SYS = 0;
	/**
	 * Path of the last finished recording, or "" when there is none; the add handler attaches it
	 * as the remark's media and treats "" as no voice memo.
	 */
	private String filenameString; // 语音备忘录位置
	private Menu menu;
	private SoundPool soundPool;
	private Activity activity = null; //创建Activity句柄
	private Spinner spinner = null;
	private Calendar calendar; //日期时间
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	private int year = 0;
	/**
	 * Held 1-based, unlike Calendar and DatePicker, which count months 0 to 11; every conversion
	 * adds or subtracts 1.
	 */
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	private String[] m={ "一次", "每天" };  //提醒类型
	private RelativeLayout toDateDiv;
	private MediaRecorder mRecorder = null;
	private AppManager appManager = null;
	private SharedPreferences preferences = null;
	private TextView dateShow = null;
	private TextView timeShow = null;
	private TextView toDateT = null;
	private RelativeLayout dateDiv = null;
	private RelativeLayout timeDiv = null;
	private ImageView inputmodeSuona = null;
	private ImageView inputmodeKeyboard = null;
	private int inputflag = 1; //0代表语音输入,1代表键盘输入
	Resources resources = null; //本地资源
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.resources =this.getResources();
		activity = this; //转载Activity句柄
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//开启线程 发送消息
		new Thread(new Runnable() {
			@Override
			public void run() {
				 Message msg = new Message();
		         msg.what = TO_SYS;
		         mHandler.sendMessage(msg);
			}
		}).start();
		baseControl = new BaseControl();
		appManager = new AppManager(this);
		appManager.checkVersionUpdate(); //版本检查
		remContent =(EditText)findViewById(R.id.content);
		editRepNum =(EditText)findViewById(R.id.editRepNum);
		
		toDateT = (TextView)findViewById(R.id.toDateT);
		spinner = (Spinner)findViewById(R.id.spinner2);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
             
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// A daily reminder needs only a time, so the date label and date row are hidden;
				// the one-off entry shows them again.
				if(m[position].equals("每天")){
					  toDateT.setVisibility(View.GONE);
					  dateDiv.setVisibility(View.GONE);
				}
				else{
					  toDateT.setVisibility(View.VISIBLE);
					  dateDiv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
       
        });
	            //将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter=new ArrayAdapter<String>
        (this, android.R.layout.simple_spinner_item, m);
  
        //设置下拉列表的风格
        adapter.setDropDownViewResource
        (android.R.layout.simple_spinner_dropdown_item);
  
        //将adapter 添加到spinner中
        spinner.setAdapter(adapter);
		button = (Button)findViewById(R.id.button);
		button.setOnClickListener(new onclickListeners());
		//初始化日期时间
		calendar = Calendar.getInstance(Locale.CHINA);
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March reads 2 and is stored as 3; datePicker.init below
		// receives month - 1.
		month = (calendar.get(Calendar.MONTH)+1);
		day  = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		datePicker = (DatePicker)findViewById(R.id.datepicker);
		datePicker.setCalendarViewShown(false);
		timePicker = (TimePicker)findViewById(R.id.timepicker);
		timePicker.setIs24HourView(true);//24小时显示
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		datePicker.init(year, (month - 1), day,
				new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				 MainActivity.this.year = year;
				 month = monthOfYear+1;
				 day = dayOfMonth;
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				hour = hourOfDay;
				MainActivity.this.minute = minute;
			}
		});
		//录音功能
		onclickListeners buttonListeners = new onclickListeners();
		recordButton = (Button)findViewById(R.id.record);
		recordButton.setOnTouchListener(buttonListeners);
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		init();
	}
	
	private void init(){
		dateDiv = (RelativeLayout)findViewById(R.id.dateDiv);
		timeDiv = (RelativeLayout)findViewById(R.id.timeDiv);
		dateShow = (TextView)findViewById(R.id.dateShow);
		timeShow = (TextView)findViewById(R.id.timeShow);
		// The date text is not zero-padded, but the time is: hour 9 and minute 5 show as 09:05.
		dateShow.setText(year+"年"+month+"月"+day+"日");
		String shour = hour+"";
		String smin = minute+"";
		if(hour < 10){
			shour = 0+""+hour+"";
		}
		if(minute < 10){
			smin = 0+""+minute+"";
		}
		timeShow.setText(shour+":"+smin);

		inputmodeSuona = (ImageView)findViewById(R.id.inputmodeSuona);
		inputmodeKeyboard = (ImageView)findViewById(R.id.inputmodeKeyboard);
		inputmodeSuona.setOnClickListener(this);
		inputmodeKeyboard.setOnClickListener(this);
		dateDiv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View source) {
				// The dialog opens on today's date, not the date already chosen; only onDateSet
				// updates the fields and dateShow.
				Calendar c = Calendar.getInstance();
				new DatePickerDialog(
					MainActivity.this,
					// 绑定监听器
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
							MainActivity.this.year = year;
							MainActivity.this.month = month+1;
							MainActivity.this.day = dayOfMonth;
							TextView show  = (TextView)findViewById(R.id.dateShow);
							show.setText(year+"年"+(month+1)+"月"+dayOfMonth+"日");
						}
					}
					// 设置初始日期
				, c.get(Calendar.YEAR)
				, c.get(Calendar.MONTH)
				, c.get(Calendar.DAY_OF_MONTH)


				).show();
			}
		});
		timeDiv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View source) {
				// Like the date dialog, this starts from the current clock time; the chosen values
				// are padded the same way init() pads them.
				Calendar c = Calendar.getInstance();
				new TimePickerDialog(
					MainActivity.this,
					// 绑定监听器
					new TimePickerDialog.OnTimeSetListener()
					{

						@Override
						public void onTimeSet(TimePicker tp, int hourOfDay, int minute)
						{
							hour = hourOfDay;
							MainActivity.this.minute = minute;
							String shour = hour+"";
							String smin = minute+"";
							if(hour < 10){
								shour = 0+""+hour+"";
							}
							if(minute < 10){
								smin = 0+""+minute+"";
							}
							timeShow.setText(shour+":"+smin);
							TextView timeShow  = (TextView)findViewById(R.id.timeShow);
							timeShow.setText(shour+":"+smin);
						}
					
					}
					// 设置初始时间
				, c.get(Calendar.HOUR_OF_DAY)
				, c.get(Calendar.MINUTE)
				// true表示采用24小时制
				, true
				).show();
			}
		});
	}
	//活动恢复
	@Override
	protected void onResume() {
		preferences= getApplicationContext().getSharedPreferences("temp", this.getApplicationContext().MODE_PRIVATE); 
		// Credentials are reread on every resume, so a login made in another screen is seen on
		// return.
		userName= preferences.getString("userName", ""); //读取本地保存的账号
		psw= preferences.getString("psw", "");
		// Missing either value sends the user to LoginActivity; the service check below still runs
		// and needs a non-empty user name.
		if (userName.equals("") || psw.equals("")) {
			Toast.makeText(MainActivity.this, "您还不能添加备忘，先登陆一下吧~",         
			   Toast.LENGTH_LONG).show(); 
			Intent in = new Intent();
			in.setClass(activity, LoginActivity.class);
			activity.startActivity(in);
		}
		// The name must exactly match RemarkServer's fully qualified class name for
		// isServiceRunning to find it.
		if(!isServiceRunning("com.normevia.main.RemarkServer") && !userName.equals("")){
			Toast.makeText(MainActivity.this, "大白睡醒了～",         
			   2).show(); 
			startService(new Intent(MainActivity.this,RemarkServer.class));
		} 
		// Clearing the path keeps a recording made before the activity left the screen off the
		// next remark.
		filenameString = "";
		super.onResume();
	}
	//暂停活动
	@Override
	protected void onPause() {
		// Leaving while the record button is still held releases the recorder and drops its path,
		// so the partial file is not attached; a later stopRecording then sees null and returns.
		if (mRecorder != null) {
            mRecorder.release();
            filenameString = "";
            mRecorder = null;
        }
		super.onPause();
	}
    //创建菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
   //菜单项选择
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {

    	Intent in = new Intent();
		switch (item.getItemId())
		{
		case R.id.register:
			 in = new Intent();
			 in.setClass(activity, RegisterActivity.class);
			 activity.startActivity(in);
			break;
		case R.id.action_settings:
			 in = new Intent();
			 in.setClass(activity,RemarkList.class);
			 activity.startActivity(in);
			break;
		case R.id.setting:
			 in = new Intent();
			 in.setClass(activity,Setting.class);
			 activity.startActivity(in);
			break;
		case R.id.login:
			 in = new Intent();
			 in.setClass(activity, LoginActivity.class);
			 activity.startActivity(in);
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
    }
	/**
     * 将时间转换为时间戳
     * @param user_time 格式为yyyy-MM-dd HH:mm:ss的时间
     * @return 秒级时间戳
     */
    public static long strtimeToLong(String user_time)    
    {    
        long long_time = 0;   
        String re_time = null;  
        // Parses in the default time zone; numeric fields accept one-digit values such as "3", so
        // the unpadded parts built by the add handler still parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        try {  
            Date d = sdf.parse(user_time);  
            long_time = d.getTime();   
            // getTime gives 13-digit milliseconds for current times; keeping the first 10 digits
            // gives seconds, so 1234567890123 becomes 1234567890.
            re_time = String.valueOf(long_time).substring(0,10);  
        } catch (Exception e)   
        {  
            e.printStackTrace();  
        }  
        // If parsing failed, re_time is still null and parseInt throws NumberFormatException;
        // otherwise the int widens to the long return.
        return  Integer.parseInt(re_time);    
    }
  //添加按钮及录音按钮监听
    private final class onclickListeners implements View.OnClickListener, android.widget.Button.OnTouchListener  {

		@Override
		public void onClick(View v) {
			// The button stays disabled while the remark is built and saved; each return path
			// below restores its label and enables it.
			button.setEnabled(false);  
			button.setText("数据提交中...");
			// Credentials are read again here rather than taken from the fields filled in
			// onResume.
			preferences= getApplicationContext().getSharedPreferences("temp", getApplicationContext().MODE_PRIVATE); 
			String userName= preferences.getString("userName", "");
			String psw= preferences.getString("psw", "");
			if(userName.equals("") || psw.equals("")){
				Toast.makeText(MainActivity.this.activity, "您还不能添加备忘，先登陆一下吧", Toast.LENGTH_LONG).show();
			}
			else{
				  remark = new Remarks();
				  remark.setUserName(userName);
				  remark.setPsw(psw);
				  remark.setContent(remContent.getText().toString());
				  try{
					  // An empty or non-numeric count throws NumberFormatException; the catch
					  // restores the button and returns without saving.
					  remark.setRepeatNum(Integer.parseInt(editRepNum.getText().toString()));
				  }catch(NumberFormatException e){
					  Toast.makeText(MainActivity.this.activity, "请输入提醒次数哦。", Toast.LENGTH_LONG).show();
					  button.setText("添加备忘");  
					  button.setEnabled(true);
					  return;
				  }
				  remark.setRepeat(spinner.getSelectedItem().toString());
				  String monthString;
				  String dayString;
				  String hourString;
				  String minuteString;
				  if(year > 10){
					   monthString = month+"";
				  }else{
					   monthString = "00"+month+"";
				  }
				  if(year > 10){
					  dayString = day+"";
				  }else{
					  dayString = "00"+day+"";
				  }
				  if(year > 10){
					  hourString = hour+"";
				  }else{
					  hourString = "00"+hour+"";
				  }
				  // Creation time in whole seconds, the same unit strtimeToLong returns for the
				  // reminder time.
				  remark.setCtime(System.currentTimeMillis()/1000);
				  if(year > 10){
					  minuteString = minute+"";
				  }else{
					  minuteString = "00"+minute+"";
				  }
				  // For month 3, day 5, hour 9 and minute 5 the text ends in -3-5 9:5:00, which
				  // strtimeToLong turns into epoch seconds.
				  remark.setToTime
				  (strtimeToLong(year+"-"+monthString+"-"+dayString+" "+hourString+":"+minuteString+":"+"00"));
				  remark.setMedia(filenameString); //语音备忘路径
					//验证是否为空
					if(remark.getContent().equals("") && filenameString.equals("")) 
					{
						Toast.makeText(MainActivity.this.activity, "备注内容不能为空哦。", Toast.LENGTH_LONG).show();
					}
					else{
						// Counts of 9 or more are rejected before anything is stored.
						if(remark.getRepeatNum() >= 9){
							Toast.makeText(
								MainActivity.this.activity, "提醒次数太多了，手机会卡哦～请输入10以内的次数吧～",
								Toast.LENGTH_LONG).show();
								button.setText("添加备忘");  
								button.setEnabled(true);
								return;
						}
						
						// A voice-only remark gets placeholder text so its content is not empty.
						if(!filenameString.equals("") && remark.getContent().equals("")){
							remark.setContent("(语音备忘)");
						}
						DataInfo dataInfo = new DataInfo(getApplicationContext());
						// Message 1 is posted only after a successful local add; mHandler reads
						// the remark field later, when it runs on the main thread.
						if(dataInfo.addRemarkToDb(remark)){
							filenameString = ""; //设为空
							Toast.makeText(MainActivity.this.activity, "恭喜添加成功！稍后同步到列表～", Toast.LENGTH_LONG).show();
							new Thread(new Runnable(){
								@Override
								public void run()
								{
									//通知Handler保存备忘
									mHandler.sendEmptyMessage(1);
								}
								
							}).start();
							  
							  remContent.setText("");
							  filenameString = "";
						}
						else{
							Toast.makeText(MainActivity.this.activity, "添加失败！可能是网络原因造成的。", Toast.LENGTH_LONG).show();
						}
					}
			}
			button.setText("添加备忘");  
			button.setEnabled(true);
		}
		//按住录音，松开结束
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press starts recording and release or cancel stops it, so a clip lasts as long as
			// the finger stays down; returning false leaves the event unconsumed, so the button's
			// own touch handling still runs.
			if(v.getId() == R.id.record){
				if(event.getAction()  == MotionEvent.ACTION_UP || event.getAction()  == MotionEvent.ACTION_CANCEL){
					    recordButton.setText("按住 录音");
					    stopRecording(); //结束录音
				}
				if(event.getAction()  == MotionEvent.ACTION_DOWN){
					    recordButton.setText("松开 结束");
				        startRecording(); //开启录音
				}
			}
			return false;
		}
    	
    }
    //启动录音
    private void startRecording() {
    	filenameString = "";
    	
    	//设置文件保存的路径
    	File file = new File(mFileName + "/3gpfile/");
		// mkdirs creates the 3gpfile folder and any missing parents on first use.
		if (!file.exists()){  
			try{  
				file.mkdirs();  
			}  
			catch (Exception e){ 
			}  
		}
		// Naming the file after the current millisecond time gives each press its own file.
		this.filenameString = mFileName + "/3gpfile/"+new Date().getTime()+".3gp";
		
		// MediaRecorder needs this order: audio source, output format, output file and encoder,
		// then prepare and start.
		mRecorder = new MediaRecorder();
		//设置音频的类型
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		//设置录音的文件格式
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		//设置录音保存的文件
		mRecorder.setOutputFile(this.filenameString);
		//设置音频编码格式
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("ZHAO", e.getMessage());
            //无法录音时不保留路径
            mRecorder.release();
            mRecorder = null;
            filenameString = "";
            return;
        }
        mRecorder.start();
    }
    //停止录音
    private void stopRecording() {
    	//录音已在onPause或准备失败时释放
    	if (mRecorder == null) {
    		return;
    	}
    	try {
    		// stop throws RuntimeException when no valid audio was captured; the catch deletes
    		// that file and clears filenameString.
    		mRecorder.stop();
    	} catch (RuntimeException e) {
    		//按得太短，没有录到声音
    		new File(filenameString).delete();
    		filenameString = "";
    	}
        // Released in both cases, leaving mRecorder null for the next press.
        mRecorder.release();
        mRecorder = null;
    }
    
    //检查服务是否运行
	public boolean isServiceRunning(String strServiceName)
	{
		boolean isServiceRunning = false; //判断服务是否运行

		ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the first exact class-name match ends
		// the loop.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : services) {
			String allServiceName = serviceInfo.service.getClassName();
			if (allServiceName.equals(strServiceName)) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
		
	}
	
	/**
	 * Assigned in onCreate, before any add can post message 1.
	 */
	private BaseControl baseControl = null; //常用web控制方法
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Only message 1 does work; it runs on the main thread because the handler was created
			// there.
			switch (msg.what)
			{
			case 1:
				// The upload happens only if a network is available when the message is handled;
				// otherwise nothing is sent from here.
				if (baseControl.isNetworkAvailable(activity))
				{
					//有网络时保存备忘
					RemarkService.save(remark);
				}
				break;
			}
		}
	};
	@Override
	public void onClick(View v)
	{
		// The speaker icon swaps the text field for the record button and shows the keyboard icon;
		// the keyboard icon swaps them back.
		switch(v.getId()){
			case R.id.inputmodeSuona:
				inputmodeSuona.setVisibility(View.GONE);
				inputmodeKeyboard.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.VISIBLE);
				remContent.setVisibility(View.GONE);
				break;
			case R.id.inputmodeKeyboard:
				inputmodeSuona.setVisibility(View.VISIBLE);
				inputmodeKeyboard.setVisibility(View.GONE);
				recordButton.setVisibility(View.GONE);
				remContent.setVisibility(View.VISIBLE);
				break;
		}
	}
}
