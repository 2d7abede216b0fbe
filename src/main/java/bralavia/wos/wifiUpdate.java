/*
 * Lists the wifi scan results, where the user ticks rows and gives each a signal value. The report
 * button packs the ticked rows into sendinfo and starts the location client. A thread then polls
 * the application's mLocationXY until it holds usable coordinates and posts what 118 to mHandler.
 * mHandler opens mapinfo with the coordinates, xtype "2" and the row data.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.util.Toasts;
import com.alsalia.common.MyListAdapter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class wifiUpdate extends Activity {

	private WifiManager wifiManager;

	 // 扫描出的网络连接列表
	List<ScanResult> list;
	
	public String sendinfo="";
	public static Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		
		View v = findViewById(R.id.rl_layout);
		if (WosApplication.getmVersionType() == 2) {
			v.setBackgroundResource(R.drawable.title_bar_bg_2);
		} 
		showWifi();
		Button upWifiBtn = (Button)findViewById(R.id.btnWifiUp);
		upWifiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upWifi();
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				 case 118:
					 Intent mapIntent = new Intent(wifiUpdate.this, mapinfo.class);
						// split takes a regular expression, so "$" must be escaped. parts[0] is
						// the coordinates and parts[1] is the row data.
						String[] parts = msg.obj.toString().split("\\$");
						mapIntent.putExtra("xy", parts[0]);
						mapIntent.putExtra("xtype", "2");
						mapIntent.putExtra("info", parts[1]);
						startActivityForResult(mapIntent, 0);
					break;
				}
			}
		};

	}
	public void showWifi()
	{
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		list = wifiManager.getScanResults();
		
		ListView listView = (ListView)findViewById(R.id.lv_files);
			
		// A null scan list is taken to mean wifi is off, and the list then gets no adapter.
		if(list==null)
		{
			Toasts.toast(wifiUpdate.this, "wifi未打开！");
		}
		else {
			ListAdapter listAdapter = new MyListAdapter(wifiUpdate.this,list);
			listView.setAdapter(listAdapter);
		}
		
	}
	public void upWifi()
	{
		ListView listView = (ListView)findViewById(R.id.lv_files);
		sendinfo = "";
		for(int i=0;i<listView.getCount();i++)
		{
			// A fresh row is built for each position, so the values read are the ones the adapter
			// puts into a new row.
			View view = listView.getAdapter().getView(i, null, listView);			
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkAll);
			if(cb.isChecked()==true)
			{					
				
				TextView textView = (TextView) view.findViewById(R.id.textView);	
				// Each ticked row adds "label^strength|". Rows A at -50 and B at -70 give
				// "A^-50|B^-70|".
				sendinfo += textView.getText()+"^";
				EditText signalStrenth = (EditText) view.findViewById(R.id.editText1);	
				sendinfo += signalStrenth.getText()+"|";
			}
		}

		if(sendinfo == "")
		{
			Toasts.toast(wifiUpdate.this, "至少要选中一项上报！");
		}
		else {
			mLocationClient = ((WosApplication)this.getApplication()).mLocationClient;
			 InitLocation();
		     mLocationClient.start(); 
		
			new Thread() {
				@Override
			public void run() {
					int errcon = 0;
					try {
						while (true) {
							mLocationXY = ((WosApplication)getApplication()).mLocationXY;										
							//判断挣否得到坐标点
							if(mLocationXY == null || mLocationXY.equals("") || mLocationXY.equals("0,0") || !isXY(mLocationXY)){ 
								// Each unusable value costs a one-second sleep. The thread gives
								// up after the eleventh, so the wait is about eleven seconds.
								sleep(1000);
								errcon++;
								//10次未能获得坐标
								if(errcon>10)
								{					
									Toasts.toast(wifiUpdate.this, "超时，请重试！");
									break;
								}			
							}
							else
							{	
								Message message = new Message();  
								message.what = 118;  
								message.obj=mLocationXY+"$"+sendinfo;
								wifiUpdate.mHandler.sendMessage(message);
								break;
							}
						}
			
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	//验证坐标的正确性
	public boolean isXY(String xy){
		// Spaces are removed, then the whole string must match. The first number runs from 100 to
		// below 200, the second from 20 to below 60, and both need decimals. "116.40, 39.90"
		// passes; "0,0" and "116,39.9" fail.
		String coords = xy.replace(" ", "");
		String regex ="^[1][0-9]{2}[.][0-9]+[,][2-5][0-9][.][0-9]+";

		Pattern pattern = Pattern.compile(regex); 
		Matcher matcher = pattern.matcher(coords); 
		return matcher.matches();
	}
	 private LocationClient mLocationClient;
	 
	 public String mLocationXY;
	 private void InitLocation(){
	        LocationClientOption option = new LocationClientOption();
	        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
	        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度,默认值gcj02
	        int span=1000;
	        option.setScanSpan(span);//设置发起定位请求的间隔时间为1000ms
	        option.setOpenGps(true);//使用gps
	        option.SetIgnoreCacheException(false);//设置是否收集Crash信息，默认收集
	        mLocationClient.setLocOption(option);
	    }
}
