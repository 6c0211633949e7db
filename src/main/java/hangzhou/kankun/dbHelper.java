/*
 * Creates the SQLite database that stores devices, one row each, with mac, ip, port, state, type,
 * word, an integer time and an autoincrement _id. The constant names do not match the columns they
 * hold, so read the string values. A unique index on mac rejects a second row for the same device
 * unless the insert names a conflict rule.
 */
package hangzhou.kankun;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class dbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "smartwifi_device_db3";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops and rebuilds the
	 * table and loses the stored devices.
	 */
	private static final int DATABASE_VERSION = 1;
	private final String TABLE_NAME = "smartwifi_device_list";
	public final String FIELD_ID = "_id";
	public final String FIELD_TITLE = "mac";
	public final String FIELD_TEXT = "ip";
	public final String FIELD_NUM = "port";
	public final String FIELD_TIME = "time";
	public final String FIELD_STATE = "state";
	public final String FIELD_TYPE = "type";
	public final String FIELD_WORD = "word";
	SQLiteDatabase db;

	public dbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "Create table "+TABLE_NAME+"("+FIELD_ID+" integer primary key autoincrement,"+FIELD_NUM+" text, "+FIELD_TITLE+" text "
				+ ", "+FIELD_TEXT+" text, "+FIELD_STATE+" text, "+FIELD_TYPE+" text, "+FIELD_WORD+" text, "+FIELD_TIME+" INTEGER);";
		db.execSQL(sql);
		 // The index names the table literally, so it must stay in step with TABLE_NAME.
		 db.execSQL("create unique index uk_t1 on smartwifi_device_list (mac);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table also drops uk_t1, so onCreate can create both again without a name
		// clash.
		String sql = " DROP TABLE IF EXISTS  "+TABLE_NAME;    
		db.execSQL(sql);  
		onCreate(db);
	}

}
