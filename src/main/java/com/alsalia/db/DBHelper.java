/*
 * Creates the office_data.db SQLite schema of three tables: departments, users and chat message
 * records. DbTask reads rows with select * and fetches columns by position, so the column order in
 * these statements is part of its contract.
 */
package com.alsalia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "office_data.db";
	/**
	 * With _id at index 0, mDeptId, mDeptPid and mDeptName are read at indices 1 to 3.
	 */
	private String mDeptSql = "create table dept_info" +
			"(_id integer PRIMARY KEY AUTOINCREMENT," +
			"mDeptId integer," +
			"mDeptPid integer," +
			"mDeptName char)";
	private String mUserInfosSql = "create table user_infos" +
			"(_id integer PRIMARY KEY AUTOINCREMENT," +
			"mUserId integer," +
			"mUnitId integer," +
			"mDeptId integer, " +
			"mSex integer, " +
			"mName char," +
			"mUstateWeb integer," +
			"mUstateCmp integer," +
			"mUstatePhone integer)";
	private String mMsgSql="create table msg_info"+
			"(_id integer PRIMARY KEY AUTOINCREMENT,"+
			"FromId integer,"+
			"userID integer,"+//聊天对象 人或者组等id
			"msgCount integer,"+//总共数量
			"msgtxt char ,"+
			"UserName char,"+
			"mdate char,"+
			"msgtype integer,"+//（ct_p2p ct_all ct_group）
			"isNotify integer,"+//是否通知
			"notifID integer)";//通知id	
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(mDeptSql);
		_db.execSQL(mUserInfosSql);
		_db.execSQL(mMsgSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		// Only msg_info is created here; existing dept_info and user_infos tables and their rows
		// are kept.
		if(_oldVersion<512)
		{
			_db.execSQL(mMsgSql);
		}
	}

}
