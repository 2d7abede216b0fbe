/*
 * Gathers the app's shared constants: presence codes with their display labels, login device
 * types, chat types, web service addresses and method names, the socket endpoint, and integer
 * event codes. Only two values are computed: SOCKET_IP, read once from a JVM property, and
 * WEBREGPATH, built from WebServicePath.
 */
package com.alsalia.common;

public class WosConstant {
	
	//offline online hide busy nodistrub leave
	public static final String[] spinner = { "离线","在线", "隐身", "忙碌", "请勿打扰","离开" };
	public static final String ACTION = "com.alsalia.message";
	public static final String BACKKEY_ACTION = "com.way.backKey";
	public static final int NOTIFY_ID = 2321; 
	
	public static final int LOGDEV_WEB=0;
	public static final int LOGDEV_CMP=1;
	public static final int LOGDEV_PHONE=2;
	
	/**
	 * Index i of spinner is the label for code i, so the order from 0 offline to 5 leave must stay
	 * aligned with that array.
	 */
	public static final int US_OFLINE=0;   
	public static final int US_ONLINE=1;
	public static final int US_HIDE=2;
	public static final int US_BUSY=3;
	public static final int US_NODISTRUB=4;
	public static final int US_LEAVE=5;
	
	
	
	/**
	 * These addresses end in '=', so whatever is appended directly becomes the value of that last
	 * query parameter.
	 */
	public static final String SHORTCUT_ATTENDANCE="http://portal.example/Common/WosWebservices/Attend.aspx?B1517CB2C=";
	public static final String SEND_PHONE_URL="http://portal.example/Common/WosWebservices/demoLogin.aspx?ac=mobi&mobi=";
	public static final String GOT_SMS_URL="http://portal.example/Common/WosWebservices/demoLogin.aspx?ac=sms&mobi=";
	public static final String CHECK_SMSNUM_URL="http://portal.example/Common/WosWebservices/demoLogin.aspx?ac=chksms&mobi=";
	public static final String NOTIFY_WEB_URL="http://portal.example/HelpWindow/Msg/Client_Sms.aspx$^client=M$$ID=";
	public static final String MethodName_Reg="Reg";
	public static final String MethodName_Reg2="Reg2";
	public static final String MethodName_Login="UserLogin";
	public static final String MethodName_Unit="GetUnitList";
	public static final String MethodName_Notity="GetNotityList";
	public static final String MethodName_sendSms="sendSms";

	public static final String WebServiceAsmx_Login="LoginWeb.asmx";
	
	
	public static final String WebServicePath="http://portal.example/Common/WosWebservices/";
	public static final String WOS="http://portal.example";
	public static final String BRALAVIA="http://www.vendor.example/";
	/**
	 * Built once from WebServicePath when the class loads, so both change together.
	 */
	public static final String WEBREGPATH=WebServicePath+"mobreg.aspx?";
	public static final String SERVICE_NS="http://tempuri.org/";
	
	/**
	 * The server's address; the JVM setting wos.socket.ip points it at another host.
	 */
	public static final String SOCKET_IP=System.getProperty("wos.socket.ip", "203.0.113.10");
	/**
	 * The wos.socket.ip property behind SOCKET_IP is read once, when this class is first
	 * initialised, so setting it later has no effect; the port has no such override.
	 */
	public static final int SOCKET_PORT=8169;
	
	public static final int appVer=91;
	
	public static final String MSGKEY="message";
	/**
	 * Chat types; DBHelper stores one of these in msg_info.msgtype.
	 */
	public final static int CT_P2P=0;
	public final static int CT_ALL=1;
	public final static int CT_GROUP=2;
	
	/**
	 * Event codes from here down to sys_reglogin; no two of them share a value.
	 */
	public static final int FRIEDNLIST_REFRESH=1;
	public static final int UPDATE_MSG_COUNT=10;
	public static final int DEL_MSG_COUNT=11;
	public static final int MSG_TO_RECENT=12;
	public static final int MSG_FROM_BG=13;
	public static final int ADD_MSG_COUNT=14;
	
	public static final int GOT_FRIENDLIST_SUCCESS=15;
	public static final int GOT_FRIENDLIST_FAIL=16;
	public static final int GOT_MESSAGE_SUCCESS=17;
	public static final int GOT_BG_MESSAGE_SUCCESS=18;
	public static final int FIRST_TO_MAIN=20;
	public static final int RECENT_TO_MAIN=30;
	public static final int LOGINED_TO_MAIN=25;
	public static final int SOCKET_EXCEPTION=21;
	public static final int GOT_FILE_LENGH=22;
	public static final int GOT_FILE_PROGRESS=23;
	public static final int GOT_FILE_FINISH=24;


	public static final int NOTIFY_MSG=100;
	public static final int sys_exit=99;//退出程序
	public static final int sys_reglogin=98;//重新登录
}
