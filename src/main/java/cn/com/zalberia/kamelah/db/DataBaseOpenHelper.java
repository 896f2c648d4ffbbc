/*
 * Creates kamelah.db with one table, setting_table, through SQLiteOpenHelper, which calls onCreate
 * once, when the database file does not yet exist.
 */
package cn.com.zalberia.kamelah.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the settings database. setting_table's columns are in the order that
 * SettingTableService.getSettingVO reads them.
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "kamelah.db";
	private static final int DATABASE_VERSION = 1;

	public DataBaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table setting_table(id integer primary key autoincrement, continue integer, "
				+ "squencedir integer, squencecount integer, platform text, isfirst integer)");
	}

	/**
	 * Runs only when DATABASE_VERSION rises above the stored version; its empty body leaves
	 * setting_table as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
