/*
 * Keeps the signed-in user in static fields shared across the process; either createUser overload
 * marks the user logged in, clears newmsg, and sets the password, the ids and a true name with
 * ideographic spaces (U+3000) removed.
 */
package bralavia.wos;

import java.util.Date;

//当前在线登录用户信息
public class wosUser {

	static boolean loged = false; // 是否登录
	static boolean tcpok = true;

	static boolean autolog = true; // 自动登录完成标志

	static String pass = "";
	static String login_TrueName = "";
	static String para = "";
	static String config = "";
	static int login_unitID; // 单位ID
	static int login_userID; // 自己的用户ID
	static int count = 0;

	static Date serverTime;
	static boolean reghotkey = true;

	static boolean newmsg = false;

	/**
	 * Needs at least four ';' fields: field 0 loses its last character and becomes pass, 1 is the
	 * name, 2 the user id, 3 the unit id. "pw1;Li;15;3" gives pass "pw", userID 15, unitID 3.
	 */
	public static void createUser(String msg) {

		String[] arrS = msg.split(";");

		wosUser.loged = true;
		wosUser.newmsg = false;
		wosUser.pass = arrS[0].substring(0, arrS[0].length() - 1);
		wosUser.login_unitID = Integer.parseInt(arrS[3]);
		wosUser.login_userID = Integer.parseInt(arrS[2]);
		wosUser.login_TrueName = arrS[1].replaceAll("\u3000", "").trim();

	}

	public static void createUser(String pwd, String uID, String unitID,
			String trueName) {

		wosUser.loged = true;
		wosUser.newmsg = false;
		wosUser.pass = pwd;
		wosUser.login_unitID = Integer.parseInt(unitID);
		wosUser.login_userID = Integer.parseInt(uID);
		wosUser.login_TrueName = trueName.replaceAll("\u3000", "").trim();
	}

}
