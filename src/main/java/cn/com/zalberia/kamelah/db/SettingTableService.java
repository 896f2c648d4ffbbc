/*
 * Stores and reads settings as rows of setting_table through SQLite, using the helper's writable
 * database for inserts, updates and deletes and its readable one for queries. Rows are inserted
 * from a SettingVO and later changed by id. getSettingVO returns only the first row the query
 * yields, or null on an empty table, and getCount reports how many rows exist. isfirst is written
 * on insert and by updateIsfirst; update leaves it alone.
 */
package cn.com.zalberia.kamelah.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingTableService {
	private static final String TAG = "SettingTableService";
	private DataBaseOpenHelper dbOpenHelper;
	private static final String TABLE_NAME = "setting_table";

	public SettingTableService(Context context) {
		this.dbOpenHelper = new DataBaseOpenHelper(context);
	}

	/**
	 * Inserts a new row without an id column, so the VO's own id is ignored here.
	 */
	public void save(SettingVO settingVO) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("insert into setting_table(continue,squencedir,squencecount,platform, "
				+ "isfirst)values(?,?,?,?,?)",
				new Object[] { settingVO.getConitnueCount(),
						settingVO.getSquenceDir(),
						settingVO.getSquenceCount(),
						settingVO.getSharePlatform(), settingVO.getIsfirst() });
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Rewrites the four value columns of the row whose id matches the VO's id; if no row has that
	 * id, nothing changes.
	 */
	public void update(SettingVO settingVO) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("update  setting_table set continue=?,squencedir=?,squencecount=?,platform=? where id=?",
				new Object[] { settingVO.getConitnueCount(),
						settingVO.getSquenceDir(), settingVO.getSquenceCount(),
						settingVO.getSharePlatform(), settingVO.getId() });
	}

	/**
	 * Always writes 1 into isfirst, whatever the stored value was.
	 */
	public void updateIsfirst(int settingId) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("update  setting_table set isfirst=? where id=?",
				new Object[] { 1, settingId });
	}
	
	public void updatePlatform(SettingVO settingVO) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("update  setting_table set platform=? where id=?",
				new Object[] { settingVO.getSharePlatform(), settingVO.getId() });
	}

	/**
	 * 
	 * @param ids
	 */
	public void delete(Integer... ids) {
		// With no ids nothing runs. Otherwise one placeholder is built per id, so ids 3, 5 and 7
		// give "?,?,?" once the trailing comma is dropped, and the ids are bound as the arguments.
		if (ids.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (Integer id : ids) {
				sb.append('?').append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.execSQL("delete from  setting_table where id in(" + sb.toString()
					+ ")", (Object[]) ids);
		}
	}

	public SettingVO getSettingVO() {
		SettingVO settingVO = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from  setting_table", null);
		// Reads columns by position into the six-argument constructor, so the table's columns must
		// run id, continue, squencedir, squencecount, platform, isfirst; platform at index 4 is
		// read as text.
		if (cursor.moveToNext()) {
			settingVO = new SettingVO(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3), cursor.getString(4),
					cursor.getInt(5));
		}
		cursor.close();

		return settingVO;
	}

	/**
	 * get count.
	 * 
	 * @return count
	 */
	public long getCount() {
		long count = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery("select count(*) from setting_table", null);
		if (cursor.moveToNext()) {
			count = cursor.getLong(0);
		}
		cursor.close();
		return count;
	}

}
