/*
 * Stores and loads departments, users and chat messages in the SQLite database of DBHelper. Each
 * method takes the shared static lock, opens the database, runs one statement or query, and closes
 * the database in finally before releasing the lock. Save and clear methods report success as a
 * boolean through mIsSuccess, while loads return a list that is empty or partial when a query
 * fails.
 */
package com.alsalia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alsalia.common.DeptInfo;
import com.alsalia.common.UserInfo;

import java.util.ArrayList;
import java.util.List;

import bralavia.wos.RecentMsgEntity;

public class DbTask {

	/**
	 * This zero-length array is used only as a monitor. Because it is static, every instance
	 * serialises its writes and reads on it.
	 */
	private static final byte[] _writeLock = new byte[0];
	private DBHelper mDBHelper;
	/**
	 * Set to true at the start of each write and set to false by its catch block; it is the value
	 * each write returns.
	 */
	private boolean mIsSuccess = true;
	public DbTask(Context context, DBHelper dbHelper) {
		mDBHelper=dbHelper;
	}
	//---------------------------deptinfo--------------------------------------------------
	public boolean saveDeptInfo(DeptInfo deptInfo) {
		synchronized (_writeLock) {
			// Reset first so that a failure from an earlier call is not reported again.
			mIsSuccess = true;
			SQLiteDatabase _db = mDBHelper.getWritableDatabase();
			try {
				String sql = "insert into dept_info(mDeptId,mDeptPid,mDeptName)" +
						"values(?,?,?)";
				Object[] bindArgs = { deptInfo.getmId(),deptInfo.getmPid(),
						deptInfo.getmDeptName()};
				// Because the values are bound as arguments, a name containing quotes is stored as
				// plain text.
				_db.execSQL(sql, bindArgs);
			} catch (Exception e) {
				mIsSuccess = false;
			} finally {
				_db.close();
			}
		}
		return mIsSuccess;
	}
	
	/**
	 * Returned departments carry only id, parent id and name. Their level is 0 and their member
	 * list stays empty until users are added with setDeptMemb.
	 */
	public List<DeptInfo> getDeptInfo()
	{
		List<DeptInfo> depts = new ArrayList<DeptInfo>();
		synchronized (_writeLock) {
			// Reads take _writeLock as well: a write closes the shared database when it ends.
			SQLiteDatabase _db = mDBHelper.getReadableDatabase();
			String sql = "select * from dept_info";
			Cursor cursor = null;
			try {
				cursor = _db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					DeptInfo deptInfo = new DeptInfo();
					// Index 0 is _id, so the three stored columns are read from positions 1 to 3.
					deptInfo.setmId(cursor.getInt(1));
					deptInfo.setmPid(cursor.getInt(2));
					deptInfo.setmDeptName(cursor.getString(3));
					depts.add(deptInfo);
				}
			} catch (Exception e) {
				// Errors are printed, and the rows read before the failure are still returned.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				_db.close();
			}
		}
		return depts;
	}
	
	
	
	//--------------------------------------------------------------------------------------

	//---------------------------userinfo--------------------------------------------------
	public boolean saveUserInfo(UserInfo userInfo) {
		synchronized (_writeLock) {
			mIsSuccess = true;
			SQLiteDatabase _db = mDBHelper.getWritableDatabase();
			try {
				String sql = "insert into user_infos(mUserId,mUnitId,mDeptId,mSex,mName," +
						"mUstateWeb,mUstateCmp,mUstatePhone)" +
						"values(?,?,?,?,?,?,?,?)";
				Object[] bindArgs = { userInfo.getmUserId(),userInfo.getmUnitId(),
						userInfo.getmDeptId(),userInfo.getmSex(),userInfo.getmName(),
						userInfo.getmUstateWeb(),userInfo.getmUstateCmp(),userInfo.getmUstatePhone()};
				_db.execSQL(sql, bindArgs);
			} catch (Exception e) {
				mIsSuccess = false;
			} finally {
				_db.close();
			}
		}
		return mIsSuccess;
	}
	
	/**
	 * Reads the eight stored fields. Unicode, login name, password and the fixed-password flag are
	 * never saved, so they come back as null or 0.
	 */
	public List<UserInfo> getUserInfo()
	{
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		synchronized (_writeLock) {
			SQLiteDatabase _db = mDBHelper.getReadableDatabase();
			String sql = "select * from user_infos";
			Cursor cursor = null;
			try {
				cursor = _db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					UserInfo userInfo = new UserInfo();
					userInfo.setmUserId(cursor.getInt(1));
					userInfo.setmUnitId(cursor.getInt(2));
					userInfo.setmDeptId(cursor.getInt(3));
					userInfo.setmSex(cursor.getInt(4));
					userInfo.setmName(cursor.getString(5));
					userInfo.setmUstateWeb(cursor.getInt(6));
					userInfo.setmUstateCmp(cursor.getInt(7));
					userInfo.setmUstatePhone(cursor.getInt(8));
					userInfos.add(userInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				_db.close();
			}
		}
		return userInfos;
	}
	
	//--------------------------------------------------------------------------------------
	
	public boolean saveMsgInfo(RecentMsgEntity msgInfo) {
		synchronized (_writeLock) {
			mIsSuccess = true;
			SQLiteDatabase _db = mDBHelper.getWritableDatabase();
			try {
				// isNotify, notifID and msgCount are left unbound
				String sql = "insert into msg_info(FromId,userID,msgtxt,UserName,mdate,msgtype,isNotify,notifID,msgCount)" +
						"values(?,?,?,?,?,?,?,?,?)";
				// A null chat user throws inside the try block, so no row is written and false is
				// returned.
				Object[] bindArgs = { msgInfo.getmMsgFromId(),msgInfo.getmChatUser().getmUserId(),
						msgInfo.getmRecentMsg(),msgInfo.getmUserName(),msgInfo.getmDate(),msgInfo.getmChatType()};
				_db.execSQL(sql, bindArgs);
			} catch (Exception e) {
				mIsSuccess = false;
			} finally {
				_db.close();
			}
		}
		return mIsSuccess;
	}
	
	
	
	/**
	 * Flag 0 empties dept_info and flag 1 empties user_infos, keeping the tables themselves. Any
	 * other flag, msg_info included, changes nothing and returns true.
	 */
	public boolean dropTableByFlag(int tableFlag)
	{
		synchronized (_writeLock) {
			mIsSuccess = true;
			SQLiteDatabase _db = mDBHelper.getWritableDatabase();
			try {
				if(tableFlag==0)
				{
					String sql = "delete from dept_info";
					_db.execSQL(sql);
				}
				else if(tableFlag==1)
				{
					String sql = "delete from user_infos";
					_db.execSQL(sql);
				}
			} catch (Exception e) {
				mIsSuccess = false;
			} finally {
				_db.close();
			}
		}
		return mIsSuccess;
	}
	
}
