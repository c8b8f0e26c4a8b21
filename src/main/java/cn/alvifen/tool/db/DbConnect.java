/*
 * Holds a Context for subclasses, plus helper and database slots left null here.
 */
package cn.alvifen.tool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbConnect {
	protected Context context = null;
	protected DbOpenHelper dbHelper = null;
	protected SQLiteDatabase datebase = null;

	public DbConnect(Context context) {
		this.context = context;
	}
}
