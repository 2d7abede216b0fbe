/*
 * Takes a camera photo for attendance sign-in and uploads it in the background. onCreate makes the
 * temp_image folder on external storage, keeps the "xy" extra and calls paizhao, which empties
 * temp.jpg and starts the camera with request code 1 writing into that file. onActivityResult then
 * works on a worker thread: it compresses the photo to small_temp.jpg and builds the upload
 * address from encoded credentials and Wi‑Fi data. When "xy" was given it waits for a valid
 * coordinate from WosApplication, then uploads and posts the numeric reply to WosFirstActivity's
 * handler as ATTEND_RETURN before finishing, with 999 standing for any failure.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.util.Toasts;
import com.alsalia.common.Base64;
import com.alsalia.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhontoActivity extends Activity{
	
	// 上下文
	private WosApplication mWosApplication;
	private LocationManager mLocationManager;
	private Location mLocation;
	private LocationClient mLocationClient;	  // 百度地图定位SDK
	public String mLocationXY;	//坐标
	public String mDeviceSN;	//设备标识
	/**
	 * A non-empty value turns on the coordinate requirement in onActivityResult; onCreate
	 * overwrites it with the "xy" intent extra, which may be null.
	 */
	public String xy="";
	/**
	 * Set by a field initializer, so the path is read when the activity object is built; both
	 * temp.jpg and small_temp.jpg live here.
	 */
	private String saveDir = Environment.getExternalStorageDirectory().getPath()
			+ "/temp_image";
	private File file;
	private Button bt_camera;
	private Bitmap photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The upload thread replaces this with the Wi‑Fi BSSID before the address is built, so
		// this device ID is not what gets sent.
		mDeviceSN = telephonyManager.getDeviceId();
		xy=this.getIntent().getStringExtra("xy");
		
		// If mkdirs fails, createNewFile in paizhao throws, and that branch returns without
		// opening the camera.
		File savePath = new File(saveDir);
		// 如果路径不存在
		if (!savePath.exists()) {
			// 创建SD卡目录  
			savePath.mkdirs();
		}
	
		bt_camera = (Button) findViewById(R.id.bt_camera);
		// The camera is started as soon as the activity is created.
		paizhao();
		
	}
	protected void paizhao() {
		destoryImage();
		// Without mounted external storage no file can be prepared, so only a toast is shown and
		// the camera never starts.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "sdcard", Toast.LENGTH_SHORT).show();
		} else {
		    // temp.jpg is deleted and recreated empty so that a photo left over from an earlier
		    // run is not taken for the new one.
		    file = new File(saveDir,"temp.jpg");
		    file.delete();
			file = new File(saveDir, "temp.jpg");
			file.delete();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "", Toast.LENGTH_LONG).show();
					// Returns without starting the camera, so onActivityResult is never reached
					// for this attempt.
					return;
				}
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the full image into this file, which is why onActivityResult
			// reads the file and ignores the returned data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// Request code 1 must match the check in onActivityResult.
			startActivityForResult(intent, 1);

		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Cancelled or failed captures fall through, and nothing is sent to WosFirstActivity.
		if (requestCode == 1)
			if (resultCode == Activity.RESULT_OK && file != null) {
				if (file.exists()) {
					Toasts.toast(this, "签到中，请稍后...", 350);
					// 等位置、上传照片都在线程里，界面线程不等
					new Thread() {
						public void run() {
					try{
					// Compresses from the fixed path, which is the same file paizhao handed to the
					// camera.
					File smallFile = FileUtils.compressFile(
							saveDir + "/temp.jpg",
							saveDir + "/small_temp.jpg");
					String url = "http://www.company.example/Common/WosWebservices/photoAttend.aspx?B1517CB2C="
					+ getEncodeUserInfo();
					// Both the wifimac and deviceSN parameters therefore carry the BSSID; when
					// Wi‑Fi is off, both are empty strings.
					mDeviceSN = getwifimac();
		
					url+="&wifimac="+getwifimac()+"&type="+1+"&deviceSN="+mDeviceSN;
					if(xy!=null && !xy.equals("")){
						int errcon=0;
						boolean located=false;
						// 最多读取11次坐标，取到有效坐标即附加到地址
						do{
							mLocationXY = ((WosApplication) getApplication()).mLocationXY;
							if(mLocationXY!=null && !mLocationXY.equals("") && !mLocationXY.equals("0,0") && isXY(mLocationXY)){
								url+="&areaXY="+mLocationXY;
								located=true;
								break;
							}
							// The sleep follows every failed read, including the last one, so
							// giving up takes about 11 seconds: errcon climbs from 1 to 11 and the
							// loop exits at 11.
							sleep(1000);
						}while(++errcon <= 10);
						// No upload happens without a coordinate; the caller gets the same 999
						// code that the catch uses.
						if(!located){
							Message msg = new Message();
							msg.what = WosFirstActivity.ATTEND_RETURN;
							msg.arg1 = 999;
							WosFirstActivity.mWosFirstActivityHandler.sendMessage(msg);
							finish();
							return;
						}
					}
					String returnCode=FileUtils.uploadFile(smallFile, url);
					Message msg = new Message();
					msg.what = WosFirstActivity.ATTEND_RETURN;
					// The server reply must be a bare integer after trimming; anything else, or a
					// null reply, throws and ends in the catch below as 999.
					msg.arg1 = Integer.parseInt(returnCode.trim());
					WosFirstActivity.mWosFirstActivityHandler.sendMessage(msg);
					finish();
					}catch (Exception e) {
						Message msg = new Message();
						msg.what = WosFirstActivity.ATTEND_RETURN;
						msg.arg1 = 999;
						WosFirstActivity.mWosFirstActivityHandler.sendMessage(msg);
						finish();
						}
						}
					}.start();
				}
			} 
	}
	
	private void destoryImage() {

		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}
	
	/**
	 * Joins user id and password as "id$password" and Base64-encodes it, swapping each "=" for
	 * "%". It then encodes that again and turns any "=" into "%25" for the query string. For
	 * example, a 4-byte input such as "7$ab" encodes to 8 characters ending in "==", which become
	 * "%%" before the second pass.
	 */
	public String getEncodeUserInfo() {
		int userId = WosMainActivity.mUserSelf.getmUserId();
		String userPsw = WosMainActivity.mUserSelf.getmUserPsw();
		String base64 = Base64.encode((String.valueOf(userId) + "$" + userPsw)
				.getBytes());

		return (Base64.encode(base64.replace("=", "%").trim().getBytes())
				.replace("=", "%25").trim());
	}
	
	/**
	 * Removes spaces, then requires the whole string to be "1" plus two digits, a dot and digits,
	 * a comma, a digit from 2 to 5, one more digit, a dot and digits. So "116.40, 39.91" passes,
	 * while "0,0", values without decimals and a first number outside 100–199 fail.
	 */
	public boolean isXY(String xy){
		xy=xy.replace(" ", "") ;
		Pattern pattern = Pattern.compile("^[1][0-9]{2}[.][0-9]+[,][2-5][0-9][.][0-9]+");  
		Matcher matcher = pattern.matcher(xy);
		return matcher.matches();
	}
	
	/**
	 * 初始化百度地图操作相关属性
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");
		option.setScanSpan(1000); // 设置发起定位请求的间隔时间为1000ms
		option.setOpenGps(true); // 打开GPS
		option.SetIgnoreCacheException(false);
		mLocationClient.setLocOption(option);
	}
	/**
	 * 获得mac地址
	 */
	public  String getwifimac() {
		// Returns the BSSID of the current Wi‑Fi connection, or an empty string when Wi‑Fi is
		// disabled.
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo;
        String bssid="";
		if(wifiManager.isWifiEnabled()){
			wifiInfo = wifiManager.getConnectionInfo();
			bssid = wifiInfo.getBSSID();
		}
		return bssid;
	}
	
	@Override
	protected void onDestroy() {
		destoryImage();
		super.onDestroy();
	}
}
