/*
 * Creates and upgrades the SQLite file dabai.db at schema version 2, holding the remark_info table
 * of reminders and a one-column today_date table of date strings.
 */
package cn.alvifen.tool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper{
	private static int version=2;
	private static String name="dabai.db";
	
	public DbOpenHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE `remark_info` ("+ 
				"`id` INTEGER  PRIMARY KEY AUTOINCREMENT, "+
				"`content` varchar(1000) NOT NULL , "+ 
				"`toTime` int(11) NOT NULL  ,"+
				"`ctime` int(11) NOT NULL  ,"+
				"`type` int(11)," +// 0:本地 1：文本语音;2:网络
				"`repeat` int(11) NOT NULL  ,"+
				"`repeatNum` int(11) NOT NULL  ,"+
				"`media` varchar(300),"+
				"`ifOpen` int(11) NOT NULL  ,"+
				"`ifDel` int(11) NOT NULL  "+
				")");
		db.execSQL("CREATE TABLE `today_date` (dateStr varchar(64) NOT NULL)");
		// Fresh installs get httpid through the same ALTER as the 1-to-2 upgrade, so both paths
		// end with identical columns; httpid defaults to 0.
		db.execSQL("alter table remark_info add httpid default 0");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1-to-2 step is handled; any other version pair leaves the schema as it
		// is.
		if(newVersion==2&&oldVersion==1){
			db.execSQL("alter table remark_info add httpid default 0");
		}
	}	
}
