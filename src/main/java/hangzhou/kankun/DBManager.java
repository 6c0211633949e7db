/*
 * Wraps the smartwifi_device_list SQLite table. The database is opened writable once in the
 * constructor and kept in db until close. Each write runs inside begin, setTransactionSuccessful
 * and end, so it commits as one unit. Callers pass values positionally: num goes to port, Title to
 * mac, and Text to ip.
 */
package hangzhou.kankun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
	private dbHelper helper;
	private SQLiteDatabase db;
	private final String TABLE_NAME = "smartwifi_device_list"; 
	public final String FIELD_ID = "_id";
	public final String FIELD_TITLE = "mac";  
	public final String FIELD_TEXT = "ip";
	public final String FIELD_NUM = "port";
	public final String FIELD_TIME = "time";
	public final String FIELD_STATE ="state";
	public final String FIELD_TYPE ="type";
	public final String FIELD_WORD ="word";
	public DBManager(Context context) {
		helper = new dbHelper(context);
        db = helper.getWritableDatabase();
	}
	public void cleanNewDevice() {
		db.beginTransaction();
		// LIKE with wildcards on both sides removes every row whose state contains "new" anywhere.
		// For example, both "new" and "newdevice" are deleted.
		db.delete(TABLE_NAME, FIELD_STATE + " LIKE ?", new String[] {"%" + "new" + "%"});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	public Cursor select(){
		db.beginTransaction();
		// The caller owns the returned cursor and must close it. All rows and columns come back in
		// table order.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,  null); 
		db.setTransactionSuccessful();
		db.endTransaction();
		return cursor;
	}
    /**
     * Returns the rowid of the new row, or -1 if SQLiteDatabase.insert fails. timee is stored in
     * the time column.
     */
    public long insert(String num, String Title, String Text, String state, String type, String word, int timee){
    	long row = 0;
    	db.beginTransaction();
    	ContentValues cv = new ContentValues();  
        cv.put(FIELD_TITLE, Title);  
        cv.put(FIELD_TEXT, Text);  
        cv.put(FIELD_NUM, num);
        cv.put(FIELD_TIME, timee); 
        cv.put(FIELD_STATE, state);
        cv.put(FIELD_TYPE, type);
        cv.put(FIELD_WORD, word);
        row = db.insert(TABLE_NAME, null, cv);
        db.setTransactionSuccessful();
    	db.endTransaction();
        return row;  
    }
    public void delete(int id){  
    	db.beginTransaction();
        String where = FIELD_ID + "=?"; 
        // The id is bound as a string argument and matched against _id.
        String[] whereValue = { Integer.toString(id) };  
        db.delete(TABLE_NAME, where, whereValue);
        db.setTransactionSuccessful();
        db.endTransaction();
    }  
      
    public void update(String key, String num, String Title, String Text, String state, String type, String word, int time){  
    	db.beginTransaction();
        // Rows are matched by their current mac value (key). Every row with that mac is rewritten,
        // and Title can change the mac itself.
        String where = FIELD_TITLE + "=?";  
        String[] whereValue = { key };  
  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_TITLE, Title);  
        cv.put(FIELD_TEXT, Text);  
        cv.put(FIELD_NUM, num);
        cv.put(FIELD_TIME, time); 
        cv.put(FIELD_STATE, state); 
        cv.put(FIELD_TYPE, type); 
        cv.put(FIELD_WORD, word); 
        db.update(TABLE_NAME, cv, where, whereValue);
        db.setTransactionSuccessful();
        db.endTransaction();
    }  
	public boolean isOpen(){
		return db.isOpen();
	}
	public void close(){
		// Once closed, the other methods fail on db; isOpen lets callers check first.
		if(db != null) db.close();
	}
}
