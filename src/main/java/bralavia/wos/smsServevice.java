/*
 * Runs a background thread that wakes every ten seconds and checks for a wifi or mobile link.
 * While wosUser.loged is set, it asks a socket server at WosConstant.SOCKET_IP, port 8168, about
 * the logged-in user. Replies change the shared wosUser.count tally. A reply of "1" ends the
 * thread and posts a notification that opens logined. onStartCommand starts a thread only when
 * none is alive, and onDestroy stops it.
 */
package bralavia.wos;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.alsalia.common.WosConstant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class smsServevice extends Service {
	private static final String TAG = "WOS服务";
	

	
	private static final int NOTIFICATION_ID = 1;
	private static final int NOTIFICATION_ID2 = 2;
	private int intCounter = 0;
	/**
	 * Only one thread is live at a time. A thread that ended after a "1" reply is replaced on the
	 * next start command.
	 */
	private MessageThread messageThread;
	
	//消息管理器  
	private NotificationManager notificationManager;
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@SuppressLint("WorldReadableFiles")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (messageThread == null || !messageThread.isAlive()) {
			messageThread = new MessageThread();  
			messageThread.isRunning = true;  
			messageThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		if (messageThread != null) {
			messageThread.isRunning = false;
			// Clearing the flag alone would wait out the ten-second sleep. The interrupt makes
			// sleep throw, the catch logs it, and the loop then sees the flag false and exits.
			messageThread.interrupt();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void showNotification2() {
		// 创建 Notification 对象
		Notification notification = new Notification(R.drawable.icon2,
				"WOS提醒：有新的办公网消息。", System.currentTimeMillis());
		Intent intent = new Intent(this, logined.class);

		intent.putExtra("FLG","1");
		intent.putExtra("skip_flag", WosMainActivity.TAB_ME);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				0);
			
		notification.setLatestEventInfo(this, "WOS", "WOS新消息提醒。",
				contentIntent);
		
		notification.defaults = Notification.DEFAULT_SOUND;
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
         
		// NOTIFICATION_ID2 keeps this notification apart from the ongoing ones on NOTIFICATION_ID,
		// so it does not replace them.
		notificationManager.notify(NOTIFICATION_ID2, notification);
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification3() {
		// 创建 Notification 对象
		Notification notification = new Notification(R.drawable.icon3,
				"WOS小助手-您工作的好帮手", System.currentTimeMillis());
		// This notification shares NOTIFICATION_ID with showNotification, so each one replaces the
		// other.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		

		Intent intent = new Intent(this, wos.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.putExtra("FLG",2);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				0);
		
		notification.setLatestEventInfo(this, "WOS", "您办公的好助手(离线)",
				contentIntent);

		// Only showNotification2 assigns notificationManager, so it must have run before this
		// call.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	@SuppressWarnings("deprecation")
	private void showNotification(){
		Notification notification = new Notification(R.drawable.icon,
				"WOS小助手-您工作的好帮手", System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		

		Intent intent = new Intent(this, logined.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.putExtra("FLG","0");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				0);
			
		notification.setLatestEventInfo(this, "WOA", "您办公的好助手",
				contentIntent);
		
		notificationManager.notify(NOTIFICATION_ID, notification);
		
	}

	class MessageThread extends Thread {  
		
	    public volatile boolean isRunning = true;  
	    ConnectivityManager con=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		boolean wifi, internet;
	      
	    public void run() {  
	        while (isRunning) {  
	        	
	        	try 
				{
	        		// The sleep comes first, so the first check runs ten seconds after start.
	        		Thread.sleep(10000);
	        		NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobileInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        		wifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
	        		internet = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
	        		// A link that is still connecting also counts. With no link at all, the else
	        		// below adds one to wosUser.count without contacting the server.
	        		if(wifi|internet)
					{
	        	
	        		intCounter++;
	        		if (wosUser.loged) {
     		       
		     		     /*建立socket连接服务端*/
		     		   try (Socket socket = new Socket(WosConstant.SOCKET_IP,8168)) { // 出错时也关闭连接
		     		    //2.获得一个输出流(向服务端输出数据)
		     		    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
		     		    // The request is one line: "6;" followed by the user ID. The autoflush
		     		    // PrintWriter sends it on println.
		     		    String sendS = "6;"+wosUser.login_userID;
		     		   /*发送相关消息*/
		     		    out.println(sendS);
		     		    
		     		    /*查询回馈消息*/
		     		    //在 Socket的输入流建立一个  InputStreamReader，得到来自服务器的消息。
		     		    BufferedReader   br =   new  BufferedReader( new  InputStreamReader(socket.getInputStream()));
		     		    //4.接收服务器端的响应结果
		     		    String mess=br.readLine();
		     		    if(mess!=null){
		     		    	// A reply of "1" stops the loop and posts the notification. A reply
		     		    	// starting with "9", or no reply at all, adds one to the count; any
		     		    	// other reply resets it to 0. An empty line throws in substring and
		     		    	// leaves the count unchanged.
		     		    	if(mess.equals("1")){
		     		    		wosUser.count = 0;
		     		    		 isRunning = false;
		     		    		 showNotification2();
		     		    	}else {
		     		    		if(mess.substring(0,1).equals("9"))
		     		    			wosUser.count++;
		     		    		else
		     		    			wosUser.count=0;
		     		    	}
		     		    }
		     		    else 
		     		    	wosUser.count++;
		     		    out.close();
		     		   	br.close();
		     		    socket.close();
		     		    }
	     		       
	     		}
					}
	        	else
	        		wosUser.count++;
					} catch (Exception e) {  
		            // Any failure, a refused connection included, is only logged, and the loop
		            // tries again after the next sleep.
		            e.printStackTrace();  
		        }  
	        }  
	    }  
	}


}
