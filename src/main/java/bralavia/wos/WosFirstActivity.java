/*
 * Home screen of the attendance app: check-in and check-out buttons, a drag-sortable grid of
 * module shortcuts, and photo-based check-in. Button clicks start background threads that call the
 * attendance web service, poll the application's shared coordinate string until it looks valid,
 * and post the numeric reply to the static handler mWosFirstActivityHandler. That handler runs on
 * the main thread and maps each reply code to a toast, a new activity, a re-request with
 * coordinates, or a camera capture. The grid's menu lives in the private file menu.txt as
 * "id∴name∴state∷" records, kept in step with the PMenu field and merged with the server's list by
 * getMenu.
 */
package bralavia.wos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loadImage.ImageLoader;
import com.tisson.test.ChannelItem;
import com.tisson.test.DragAdapter;
import com.tisson.test.DragGrid;
import com.util.Toasts;
import com.alsalia.common.Base64;
import com.alsalia.common.DragGridView;
import com.alsalia.common.FileUtils;
import com.alsalia.common.WosConstant;
import com.alsalia.ui.adapter.gridadapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class WosFirstActivity extends Activity implements View.OnClickListener
{

	/**
	 * Message "what" value carrying the company name in obj; the handler also switches on 1, 2,
	 * 11, 303 and 10098, so new codes must avoid all of these.
	 */
	public static final int                   GetCompanySuccess		= 28;

	public static final int                   PERSONNEL				= 2; // 人事
	public static final int                   ADMINISTATION			= 1; // 行政
	public static final int                   FINANCE				= 3; // 财务
	public static final int                   CRM					= 4; // 客户源
	public static final int                   BUSINESS				= 5; // 业务事务
	public static final int                   STORAGE				= 6; // 库存
	public static final int                   FINANCING				= 7; // 资金
	public static final int                   KNOWLEDGE				= 8; // 知识库
	public static final int                   CHARACTERISTIC		= 9; // 特色功能
	/**
	 * Sent as the skip_flag extra to logined when the help image is clicked.
	 */
	public static final int                   HELP					= 10; // 设置
	public static final int                   OPEN_NETWORK_PROVIDER	= 11;

	/**
	 * Created in onCreate on the main thread, so worker threads and other classes can post results
	 * that are then handled on the UI thread.
	 */
	public static Handler mWosFirstActivityHandler;
	public static Handler mWosFirstActivityHandler1;

	/**
	 * Handler "what" for check-out replies; its arg1 holds the server code.
	 */
	public static final int                   GO_BACK_BUTTON		= 2;

	/**
	 * Handler "what" for check-in and photo-upload replies; its arg1 holds the server code, with
	 * 999 used locally for upload or location timeouts.
	 */
	public static final int                   ATTEND_RETURN			= 1;

	public static final int                   GO_BACK_RETURN		= 2;

	/**
	 * Static and mutable: set to 0 by the check-in button and to 2 by the check-out button, then
	 * sent as the type parameter and used to pick the 103 toast text.
	 */
	public static int                         ATTEND_BUTTON			= 0;

	private RelativeLayout                    mHeadLayout;

	private RelativeLayout                    mHeadChoosePart;

	private RelativeLayout                    mBody;

	private Button                            mAttendBtn;

	private Button                            mGOHomeBtn;

	private TextView                          mCompanyInfo;

	private ImageView                         mShareBtn;

	private Button                            mWeiMa2;

	private ImageView                         mHelpBtn;

	private TextView                          mTextOneAdd;

	private String                            mCompany;

	public DragGridView                       mDragGridView;

	public int                                mScreenWidth;

	public int                                mScreenHeitht;

	public int                                mHeadHeight;

	public String                             mDeviceSN;

	private boolean                           mIsGotGps;

	/**
	 * Coordinate text "longitude,latitude"; the polling loops refresh it from
	 * WosApplication.mLocationXY before each isXY check.
	 */
	public String                             mLocationXY;

	private Location                          mLocation;

	private LocationManager                   mLocationManager;

	/**
	 * Photo mode flag read during upload: an empty string uploads without coordinates, any other
	 * value waits for a valid areaXY first.
	 */
	public String                             xy				= "";

	private WosApplication                    mWosApplication;

	private ImageView                         attendOrderBtn;

	private ImageView                         testAttend;

	private LocationClient                    mLocationClient;

	private DragGrid                          dragGrid;

	public gridadapter                        mSimpleAdapter;

	/**
	 * In-memory copy of the menu string currently shown in the grid; every drag, delete or reload
	 * rewrites menu.txt from it.
	 */
	public String                             PMenu			= "";

	/**
	 * Directory for temp.jpg (full camera output) and small_temp.jpg (compressed upload copy).
	 */
	private String                            saveDir       = Environment.getExternalStorageDirectory().getPath()+"";

	private List<HashMap<String,Object>>      dataSourceList=new ArrayList<HashMap<String,Object>>();

	/**
	 * Icon resources for grid items; bdindex gives every item imgs[0].
	 */
	public int[]                              imgs        	={R.drawable.delete,R.drawable.delete_add,R.drawable.app_phonecharge,R.drawable.app_creditcard
			,R.drawable.app_movie,R.drawable.app_lottery,R.drawable.app_facepay,R.drawable.app_close,R.drawable.app_plane};

	private ImageView                         up_img;

	private ImageView mimageViewypq;

	private Button myasupic01;

	private Button myasupic02;

	private Button myasupic03;

	private Button myasupic04;

	private Button myasupic05;

	private Button myasupic06;

	private Button myasupic07;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Order matters: the handler must exist before initView and bdindex, because bdindex can
		// start getMenu, which posts code 303 back to it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_new);

		mWosApplication = (WosApplication) getApplicationContext();
		final TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is sent as deviceSN with every attendance request and handed to logined on
		// reply 104.
		mDeviceSN = telephonyManager.getDeviceId();
		Log.e("WosFirst", "wosFirstActivity oncreate");
		telephonyManager.getSubscriberId();
		// 获取LocationManager
		mLocationManager = (LocationManager) WosFirstActivity.this
				.getSystemService(Context.LOCATION_SERVICE);

		dragGrid = (DragGrid) findViewById(R.id.userGridView);
		// Central dispatcher for all background results; the nested switches translate server
		// reply codes into UI actions, and the same codes behave slightly differently for check-in
		// and check-out.
		mWosFirstActivityHandler = new Handler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				switch (msg.what)
				{
					case GetCompanySuccess:
						mCompany = (String) msg.obj;
						// Requires initView to have run, since mCompanyInfo is only looked up
						// there.
						mCompanyInfo.setText(mCompany);

						break;
					case ATTEND_RETURN:
						final int attendReturnCode = msg.arg1;
						// arg1 is the trimmed integer reply from the attendance or photo-upload
						// request.
						switch (attendReturnCode)
						{
							// Reply 201 means the request must be repeated with coordinates:
							// location settings are opened if FileUtils.isOPen is false, then a
							// worker thread waits for a fix.
							case 201:
								if (!FileUtils.isOPen(WosFirstActivity.this)) {
									final Intent callGPSSettingIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(callGPSSettingIntent);
								}
								// 定义线程
								final Thread thread = new Thread()
								{
									@Override
									public void run()
									{
										try
										{
											int errcon=0;
											while(true){
												mLocationXY = ((WosApplication) getApplication()).mLocationXY;
												// A reading counts as valid only when it is
												// non-empty, not "0,0", and passes isXY's
												// longitude/latitude pattern.
												if ((mLocationXY == null) || mLocationXY.equals("") || mLocationXY.equals("0,0") || !isXY(mLocationXY)) // 1)
													// 如果在定位结果中找不到有效的 经度纬度，则提示重试。
												{
													// Sleep comes before the count, so a missing fix
													// gives 11 checks and about 11 seconds before the
													// timeout toast.
													sleep(1000);
													errcon++;
													if(errcon>10)
													{
														Toasts.toast(
																WosFirstActivity.this,
																"位置超时，请重试！",
																mHeadHeight);
														break;
													}
												}
												else{
													//2）成功取得经纬度，则：发送请求
													final String attend_url = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C="
															+ getEncodeUserInfo()
															+ "&client=M&wifimac="
															+ getwifimac()
															+ "&type="
															+ ATTEND_BUTTON
															+ "&deviceSN="
															+ mDeviceSN
															+ "&areaXY="
															+ mLocationXY
															+"&ver=516";

													final String attendReturnCode = NetworkTool
															.getOnceContent(attend_url);

													final Message message = new Message();
													message.what = ATTEND_RETURN;
													// A non-numeric reply throws NumberFormatException
													// and lands in the catch, which shows the
													// request-failed toast.
													message.arg1 = Integer
															.parseInt(attendReturnCode
																	.trim());
													mWosFirstActivityHandler
															.sendMessage(message);
													break;

												}
											}
										} catch (final Exception e) {
											Toasts.toast(WosFirstActivity.this, "请求失败，请重试！", mHeadHeight);
											e.printStackTrace();
										}
									}
								};
								// 启动线程
								thread.start(); // 最多尝试11次，每次间隔1秒。
								break;
							case 113:
								Toasts.toast(WosFirstActivity.this, "超时，请重试！", mHeadHeight);
								break;
							case 101:
								Toasts.toast(WosFirstActivity.this, "密码错误！", mHeadHeight);
								break;
							case 100:
								// Reply 100 opens dialog_actiov for a result.
								final Intent dialogIntent = new Intent(WosFirstActivity.this,dialog_actiov.class);
								startActivityForResult(dialogIntent, 0);
								break;
							case 102:
								Toasts.toast(WosFirstActivity.this, "已经签过", mHeadHeight);
								break;
							case 103:
								// Reply 103 uses ATTEND_BUTTON to choose between the check-in and
								// check-out "not within time" texts.
								if (ATTEND_BUTTON == 0) {
									Toasts.toast(WosFirstActivity.this,
											"不在签到时间内!", mHeadHeight);
								} else {
									Toasts.toast(WosFirstActivity.this,
											"不在签退时间内!", mHeadHeight);
								}
								break;
							case 105:
								Toasts.toast(WosFirstActivity.this, "超出范围！", mHeadHeight);
								break;
							case 104:
								// Reply 104 reopens logined with the device ID and skip_flag 114.
								final Intent loginedIntent = new Intent(WosFirstActivity.this,
										logined.class);
								loginedIntent.putExtra("DeviceSN", mDeviceSN);
								loginedIntent.putExtra("skip_flag", 114); // 加了自动登录
								startActivity(loginedIntent);
								break;
							case 108:
								Toasts.toast(WosFirstActivity.this, "手机签到受限！", mHeadHeight);
								break;
							case 109:
								Toasts.toast(WosFirstActivity.this, "网络异常，请重新登录！ ",
										mHeadHeight);
								break;
							case 110:
								Toasts.toast(WosFirstActivity.this, "与签到wifi不一致！", mHeadHeight);
								break;
							case 999:
								Toasts.toast(WosFirstActivity.this, "上传超时，请重试！", mHeadHeight);
								break;
							// Replies 202 and 204 start a photo check-in without coordinates; 203
							// and 205 set xy so the upload waits for a location first.
							case 202:
								xy="";
								paizhao();
								break;
							case 203:
								xy="1";
								paizhao();
								break;
							case 204:
								xy="";
								paizhao();
								break;
							case 205:
								xy="1";
								paizhao();
								break;

							default:
								break;
						}
						break;
					// Check-out replies; no default branch, so unknown codes are ignored silently.
					case GO_BACK_BUTTON:
						final int goBackReturnCode = msg.arg1;
						switch (goBackReturnCode)
						{
							case 201:
								// Relocated check-out goes through qiandaoareaXY, whose reply
								// returns as ATTEND_RETURN, where ATTEND_BUTTON still being 2
								// selects the check-out texts.
								qiandaoareaXY();
								break;
							case 117:
								// Reply 117 comes from the locate-only button: obj holds the
								// polled coordinate, which mapinfo receives with xtype "1".
								final Intent mapIntent = new Intent(
										WosFirstActivity.this,
										mapinfo.class);
								mapIntent.putExtra("xy", msg.obj.toString());
								mapIntent.putExtra("xtype", "1");
								mapIntent.putExtra("info", "");
								startActivityForResult(
										mapIntent, 0);
								break;
							case 113:
								Toasts.toast(WosFirstActivity.this, "超时，请重试！", mHeadHeight);
								break;
							case 101:
								Toasts.toast(WosFirstActivity.this, "密码错误！", mHeadHeight);
								break;
							case 100:
								final Intent dialogIntent = new Intent(WosFirstActivity.this,dialog_actiov.class);
								startActivityForResult(dialogIntent, 0);
								break;
							case 102:
								Toasts.toast(WosFirstActivity.this, "已经签过", mHeadHeight);
								break;
							case 103:
								Toasts.toast(WosFirstActivity.this,
										"不在签退时间内!", mHeadHeight);
								break;
							case 104:
								final Intent loginedIntent = new Intent(WosFirstActivity.this,
										logined.class);
								loginedIntent.putExtra("DeviceSN", mDeviceSN);
								loginedIntent.putExtra("skip_flag", 114); // 加了自动登录
								startActivity(loginedIntent);
								break;
							case 105:
								Toasts.toast(WosFirstActivity.this, "超出范围！ ", mHeadHeight);
								break;
							case 108:
								Toasts.toast(WosFirstActivity.this, "手机签到受限！", mHeadHeight);
								break;
							case 109:
								Toasts.toast(WosFirstActivity.this, "网络异常，请重新登录！ ",
										mHeadHeight);
								break;
							case 110:
								Toasts.toast(WosFirstActivity.this, "与签到wifi不一致！", mHeadHeight);
								break;
							case 202:
								xy="";
								paizhao();
								break;
							case 203:
								xy="1";
								paizhao();
								break;
							case 204:
								xy="";
								paizhao();
								break;
							case 205:
								xy="1";
								paizhao();
								break;
						}
						break;
					case OPEN_NETWORK_PROVIDER:
						// Fetches the application's location client before configuring it;
						// InitLocation dereferences mLocationClient, so this assignment has to
						// come first.
						mLocationClient = ((WosApplication) getApplication()).mLocationClient;
						InitLocation();
						mLocationClient.start();
						break;
					case 303:
						// Posted by getMenu with the merged menu string, which rebuilds the grid
						// from it rather than from the file.
						bdindex((String) msg.obj);
						break;
					case 10098:
						// Opens logined with an empty device ID and skip_flag 10098.
						final Intent buQianIntent = new Intent(WosFirstActivity.this,
								logined.class);
						buQianIntent.putExtra("DeviceSN", "");
						buQianIntent.putExtra("skip_flag", 10098); // 加了自动登录
						startActivity(buQianIntent);
						break;
				}
			}
		};
		// Views are bound before bdindex needs dragGrid and before any handler message touches
		// mCompanyInfo.
		initView();

		// An empty argument makes bdindex load menu.txt and fetch from the server when the file is
		// empty.
		bdindex("");

	}
	

	
	// 菜单数据格式：编号∴名称∴状态∷编号∴名称∴状态∷...
	public void getMenu()
	{
		final String url = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C="
				+ getEncodeUserInfo()
				+ "&client=M"
				+ "&type=" + ATTEND_BUTTON + "&deviceSN=" + mDeviceSN
				+ "&areaXY=" + mLocationXY	+"&ver=516";
		// Merges the server's permission list into the stored menus on a worker thread and posts
		// the result as message 303, so bdindex runs again on the main thread. Any exception is
		// swallowed, leaving the grid unchanged.
		final Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000);
					// 从服务器获取用户的功能点权限
					final String url = "http://app.vendor.example/3g/menujson.aspx?B1517CB2C="
							+ getEncodeUserInfo();

					// Server list in the same "id∴name∴state∷" format, with every state expected
					// as 0 for substring matching to work.
					String serverMenu = NetworkTool
							.getOnceContent(url);

					// 与服务器返回的权限数据比对，更新menu.txt,menu2.txt
					String old=readFileData("menu.txt");
					
					// First run, or a failed read: start from a built-in list so known modules
					// keep this order.
					if(old.equals(""))
						old="101∴新闻∴0∷100∴公告∴0∷103∴公文∴0∷108∴考勤∴0∷109∴绩效∴0∷113∴薪酬∴0∷130∴目标∴0∷131∴日程∴0∷129∴日志∴0∷110∴项目∴0∷122∴动态∴0∷133∴消息∴0∷"
								+"143∴财务∴0∷114∴计量∴0∷116∴客户∴0∷136∴邮件∴0∷126∴论坛∴0∷"
								+"124∴会务云∴0∷132∴云笔记∴0∷135∴通讯录∴0∷144∴工作流∴0∷"
								+"142∴大数据∴0∷105∴文件柜∴0∷107∴请示审批∴0∷146∴数据上报∴0∷"
								+"125∴投票调查∴0∷149∴单位构架∴0∷";
					
					String kept="";
					String menu1="";
					String menu2="";
					// When the server returns nothing, the stored menu is kept unchanged and
					// menu2.txt is cleared.
					if(!serverMenu.equals(""))
					{
						
						String[] entries=old.split("∷");
						//遍历老权限，看是否在攻取回来的新权限数据中，是则赋值，并在其中去掉，以便统计不在老数据中的选项
						for (int i = 0; i < entries.length; i++) {
							// Entries are compared with their state reset to 0, but kept with
							// their original state. Example: stored "101∴A∴1", server
							// "101∴A∴0∷105∴C∴0∷" keeps "101∴A∴1∷" and leaves server "105∴C∴0∷".
							String entry=entries[i].replace("∴1", "∴0");
							if(!entry.equals(""))
							{
								// Stored entries missing from the server list are dropped, which
								// removes modules the user no longer has.
								if(serverMenu.contains(entry))
								{
									kept += entries[i]+"∷";
									// Removing matched entries leaves only new modules in
									// serverMenu, and these are appended after the kept ones at
									// the end.
									serverMenu=serverMenu.replace(entry+"∷", "");
								}
							}
						
						}
						
						//正常数据
						menu1=kept;
						// Second list handled the same way, with its own built-in list; its
						// matches are also removed from serverMenu, so they do not reach menu.txt.
						old=readFileData("menu2.txt");
						if(old=="")
							old="102∴会议∴0∷137∴简历∴0∷141∴宣传考核∴0∷149∴单位构架∴0∷145∴仓储∴0∷";
						entries=old.split("∷");
						for (int i = 0; i < entries.length; i++) {
							String entry=entries[i].replace("∴1", "∴0");
							if(serverMenu.contains(entry))
							{
								menu2+=entries[i]+"∷";
								serverMenu=serverMenu.replace(entry+"∷", "");
							}
						}
					}
					else
					{
						
						menu1=old;
					}
					// Both files are overwritten; continuing the example, menu.txt becomes
					// "101∴A∴1∷105∴C∴0∷".
					writeFileData("menu.txt",menu1+serverMenu);
					writeFileData("menu2.txt",menu2);
					
					final Message message = new Message();
					message.what = 303;
					message.arg1 = 999;
					// The merged string becomes PMenu when bdindex handles code 303.
					message.obj = menu1+serverMenu;
					mWosFirstActivityHandler
							.sendMessage(message);
				} catch (final Exception e) {
				}
			}
		};
		// 启动线程
		thread.start();
	}
	
	/**
	 * Builds the drag grid from a menu string: an empty argument reads menu.txt, a non-empty one
	 * is taken as fresh server data. Only entries containing "∴0" become items, plus a trailing
	 * "更多" item with id 99999.
	 */
	public void bdindex(String menu)
	{
		final ArrayList<ChannelItem> dragLists = new ArrayList<ChannelItem>();
		String old="";
		if(menu=="")
		{
			// PMenu mirrors the file so the listeners below edit the same text that is saved.
			old=readFileData("menu.txt");
			PMenu=old;
			if(old=="")
			{
				// The fetch is asynchronous; with no stored menu nothing is shown until message
				// 303 calls back with data.
				getMenu();
			}
		}
		else
			old=PMenu=menu;
		if(old!="")
		{
			final String[] entries=old.split("∷");
			try {
				for (int i = 0; i < entries.length; i++) {
					// Entries flagged ∴1 stay in PMenu and the file but get no grid item.
					if(entries[i].contains("∴0"))
					{
						final String[] fields=entries[i].split("∴");
						// A short or non-numeric record throws here; items parsed before it are
						// still shown.
						final ChannelItem item = new ChannelItem(Integer.parseInt(fields[0]), fields[1], imgs[0]);
						dragLists.add(item);
					}
				}
			} catch (final Exception e1) {
				// A malformed file is emptied so the next empty-argument load fetches from the
				// server.
				writeFileData("menu.txt", "");
			}
			// Refetch only for file-based loads; when server data itself yields no items this
			// stops getMenu and bdindex from calling each other endlessly.
			if(dragLists.size()==0&&menu=="")
			{
				writeFileData("menu.txt", "");
				getMenu();
			}
			else
			{
				// Id 99999 is recognised in onClick below to route to the main activity.
				final ChannelItem item = new ChannelItem(99999, "更多", imgs[0]);
				dragLists.add(item);
			}
			dragGrid.setAdapter(new DragAdapter(this, dragLists));
			dragGrid.setonListener(new DragGrid.onListener(){
				@Override
				public void onDel(int id) {
					// Deletes the record with the given id from PMenu and saves it; shown items
					// all carry ∴0, so the normalised text matches the stored record.
					String entry = "";
					try {
						final String[] all=PMenu.split("∷");
						for (int i = 0; i < all.length; i++) {
							if(Integer.parseInt(all[i].split("∴")[0])==id)
							{
								entry=all[i].replace("∴1", "∴0")+"∷";
								PMenu=PMenu.replace(entry, "");
							}
						}
						Log.e("", "menu2："+PMenu);
						writeFileData("menu.txt", PMenu);
					} catch (final Exception e) {
					}
				}
				@Override
				public void onChange(int from,int to) {
					// from and to are used directly as indexes into PMenu's records, so they line
					// up with grid positions only while every record is shown. Every record
					// written back gets ∴1 replaced by ∴0.
					final String[] all=PMenu.split("∷");
					String reordered="";
					for (int i = 0; i < all.length; i++) {
						if(i!=from)
						{
							String part="";
							// The moved record is placed after the target when dragging forward
							// and before it when dragging back. Example: "A∷B∷C∷" with from 0, to
							// 2 gives "B∷C∷A∷"; from 2, to 0 gives "C∷A∷B∷".
							if(i==to)
							{
								if(to>from)
								{
									part+=all[i].replace("∴1", "∴0")+"∷";
									part+=all[from].replace("∴1", "∴0")+"∷";
								}
								else
								{
									part+=all[from].replace("∴1", "∴0")+"∷";
									part+=all[i].replace("∴1", "∴0")+"∷";
								}
							}
							else
								part+=all[i].replace("∴1", "∴0")+"∷";
							reordered+=part;
						}
					}
					
					PMenu=reordered;
					Log.e("", "menu3："+PMenu);
					writeFileData("menu.txt", PMenu);
				}
				@Override
				public void onClick(int id) {
					try {
						// The "更多" item asks WosMainActivity to switch to its tab index 3 instead
						// of opening a module.
						if(id==99999)
						{
							final Message msg = new Message();
							msg.what = WosConstant.LOGINED_TO_MAIN;
							msg.arg1 = 3;
							WosMainActivity.mHandler
									.sendMessage(msg);
						}
						else
						{
							// Module items open logined with skip_flag 303 and the item id as text
							// in skip_flag2.
							final Intent moduleIntent = new Intent(WosFirstActivity.this,
									logined.class);
							moduleIntent.putExtra("skip_flag", 303);
							moduleIntent.putExtra("skip_flag2",id+"");
							startActivity(moduleIntent);
						}
					} catch (final Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Stores the fix as "longitude,latitude", the order isXY expects, and stops updates after the
	 * first fix. A null location only leaves the fields as they were.
	 */
	private Location updateToNewLocation(final Location location) {
		double latitude = 0;
		double longitude = 0;
		if (location != null) {
			latitude = location.getLatitude(); // 纬度
			longitude = location.getLongitude(); // 经度
			mLocationXY = longitude + "," + latitude;
			mIsGotGps = true;
			// One fix is enough for the caller, so the listener unregisters itself on first
			// success.
			mLocationManager.removeUpdates(mLocationListener01);
			Log.e("WosFirst", "经度：" + longitude + "纬度：" + latitude);
		}
		if (latitude != 0) {
			System.out.println("--------反馈信息----------" + String.valueOf(latitude));
		}
		return location;

	}

	/**
	 * Disabling a provider passes null, which keeps the previous coordinate.
	 */
	public final LocationListener mLocationListener01 = new LocationListener()
	{
		@Override
		public void onLocationChanged(final Location location)
		{
			updateToNewLocation(location);
		}

		@Override
		public void onProviderDisabled(final String provider)
		{
			updateToNewLocation(null);
		}

		@Override
		public void onProviderEnabled(final String provider)
		{
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras)
		{
		}

	};

	/**
	 * 相机直接拍照的回调：旋转图片、保存、压缩后上传签到
	 */
	private Camera.PictureCallback picture = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera)
		{
			// Decodes the JPEG bytes, rotates them by 270 degrees, writes temp.jpg at quality 100,
			// then compresses it and uploads it the same way as onActivityResult.
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
			final Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postRotate(270);
			final Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
			try {
				bMap = bMapRotate;
				// Both temp files are deleted first, so a leftover image from an earlier attempt
				// cannot be uploaded.
				file2 = new File(saveDir, "small_temp.jpg");
				file2.delete();
				file = new File(saveDir, "temp.jpg");
				file.delete();
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (final IOException e) {
						e.printStackTrace();
						Toast.makeText(WosFirstActivity.this, "没有文件权限!",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				bMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				// The preview is restarted before the upload so the camera can keep working.
				camera.startPreview();
				Toasts.toast(WosFirstActivity.this,
						"签到中，请稍后...", 350);
				try {
					// The compressed copy is the one uploaded; this local file2 shadows the field
					// of the same name until the catch below.
					final File file2 = FileUtils.compressFile(saveDir + "/temp.jpg",saveDir + "/small_temp.jpg");

					String attend_url = "http://www.vendor.example/Common/WosWebservices/photoAttend.aspx?B1517CB2C="
							+ getEncodeUserInfo();

					attend_url += "&wifimac=" + getwifimac() + "&type="+ ATTEND_BUTTON + "&deviceSN=" + mDeviceSN;

					// Only the located branch appends areaXY and ver; with xy empty the URL
					// carries neither.
					if(xy !="")
					{
						int errcon=0;
						// This loop does not sleep, so all 11 checks happen back to back before
						// 999 is posted.
						while(true){
							mLocationXY = ((WosApplication) getApplication()).mLocationXY;
							if ((mLocationXY == null) || mLocationXY.equals("")
									|| mLocationXY.equals("0,0") || !isXY(mLocationXY))
							{
								errcon++;
								if(errcon>10)
								{
									Message msg = new Message();
									msg.what =ATTEND_RETURN;
									msg.arg1 = 999;
									mWosFirstActivityHandler.sendMessage(msg);
									break;
								}
							}
							else{
								attend_url=attend_url + "&areaXY="+ mLocationXY + "&ver=516";
								break;
							}
						}
					}
					// The upload reply is parsed like a normal attendance code and fed back
					// through ATTEND_RETURN.
					final String returnCode =  FileUtils.uploadFile(file2,attend_url);
					file2.delete();
					file.delete();

					final Message msg = new Message();
					msg.what = ATTEND_RETURN;
					msg.arg1 = Integer.parseInt(returnCode.trim());
					mWosFirstActivityHandler.sendMessage(msg);

				} catch (Exception e) {
					// Any failure, including a non-numeric reply, removes both images and reports
					// 999, which shows the upload-timeout toast.
					file2.delete();
					file.delete();
					final Message msg = new Message();
					msg.what =ATTEND_RETURN;
					msg.arg1 = 999;
					mWosFirstActivityHandler.sendMessage(msg);
				}
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Binds buttons to this activity's onClick, applies alternate artwork for version type 2 and
	 * loads the company logo by user code.
	 */
	void initView()
	{
		this.mAttendBtn = (Button) findViewById(R.id.qiandao);
		this.mAttendBtn.setOnClickListener(this);

		this.mGOHomeBtn = (Button) findViewById(R.id.qiantui);
		this.mGOHomeBtn.setOnClickListener(this);
		
		myasupic01 = (Button) this.findViewById(R.id.yasupic01);
		myasupic01.setOnClickListener(this);
		myasupic02 = (Button) this.findViewById(R.id.yasupic02);
		myasupic02.setOnClickListener(this);
		myasupic03 = (Button) this.findViewById(R.id.yasupic03);
		myasupic03.setOnClickListener(this);
		myasupic04 = (Button) this.findViewById(R.id.yasupic04);
		myasupic04.setOnClickListener(this);
		myasupic05 = (Button) this.findViewById(R.id.yasupic05);
		myasupic05.setOnClickListener(this);
		myasupic06 = (Button) this.findViewById(R.id.yasupic06);
		myasupic06.setOnClickListener(this);
		myasupic07 = (Button) this.findViewById(R.id.yasupic07);
		myasupic07.setOnClickListener(this);
		
		mimageViewypq = (ImageView) findViewById(R.id.imageViewypq);
		mimageViewypq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openyasu("0");
			}
		});

		this.mCompanyInfo = (TextView) findViewById(R.id.company);
		this.mShareBtn = (ImageView) findViewById(R.id.share_img);
		this.mWeiMa2 = (Button) findViewById(R.id.weima2_btn);
		this.mHelpBtn = (ImageView) findViewById(R.id.help_img);

		this.attendOrderBtn = (ImageView) findViewById(R.id.attendorder);
		this.testAttend = (ImageView) findViewById(R.id.imageView2);
		// 判断版本
		if (WosApplication.getmVersionType() == 2) {
			this.mAttendBtn.setBackgroundResource(R.drawable.btn_gov_dao);
			this.mGOHomeBtn.setBackgroundResource(R.drawable.btn_gov_tui);
			this.attendOrderBtn
					.setImageResource(R.drawable.attendordergov);
		}
		final ImageLoader imgLoad = new ImageLoader(this, true);
		// The image cache is cleared first so a logo replaced on the server is fetched again.
		imgLoad.clearCache();
		final ImageView viewLogo = (ImageView) findViewById(R.id.imageViewLogo);
		final String newLogoUrl = "http://www.vendor.example/ClientWeb/userUploadFiles/0/applogo/"
				+ WosMainActivity.mUserSelf.getmUserUnicode() + ".png";
		imgLoad.DisplayImage(newLogoUrl, viewLogo);
		// 按钮监听

		this.testAttend.setOnClickListener(this);
		this.mHelpBtn.setOnClickListener(this);
		this.attendOrderBtn.setOnClickListener(this);
		this.mShareBtn.setOnClickListener(this);
		this.mWeiMa2.setOnClickListener(this);

	}
	
	
	/**
	 * Opens yaosuwidow for a result, passing the button index ("0" to "7") as the xy extra.
	 */
	public void openyasu(String index)
	{
		final Intent intent = new Intent(WosFirstActivity.this,
				yaosuwidow.class);
		intent.putExtra("xy", index);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(final View v)
	{

		// Only arg1 of this message is used, as the skip_flag for logined; it stays 0 for ids that
		// reach the default branch.
		final Message msg = new Message();
		msg.what = WosConstant.FIRST_TO_MAIN;
		switch (v.getId())
		{
		// LOGO的点击事件，处理点击后跳转的网址
			case R.id.bralavia_logo:
				// 语句： 声明一个意图对象
				final Intent intent = new Intent();
				// 语句： 设置此意图的动作
				intent.setAction("android.intent.action.VIEW");
				// 语句： 创建一个ＵＲＬ对象，用于设置此意图的数据
				final Uri content_url = Uri.parse("http://www.vendor.example/");
				// 语句： 设置此意图的数据
				intent.setData(content_url);
				// 语句： 点击后的事件或处理
				startActivity(intent);
				break;
			// 顶部中间图片的点击事件，处理点击后跳转的网址
			case R.id.head_middle_img:
				// 语句： 声明一个意图对象
				final Intent intent1 = new Intent();
				// 语句： 设置此意图的动作
				intent1.setAction("android.intent.action.VIEW");
				// 语句： 创建一个ＵＲＬ对象，用于设置此意图的数据
				final Uri content_url1 = Uri.parse("http://app.vendor.example");
				// 语句： 设置此意图的数据
				intent1.setData(content_url1);
				// 语句： 点击后的事件或处理
				startActivity(intent1);
				break;
			case R.id.qiandao:
				Toasts.toast(WosFirstActivity.this, "正在签到…",
						mHeadHeight);
				// mLocationXY is cleared before the URL is built, so the first check-in request
				// carries an empty areaXY; the server can answer 201 to request a retry with
				// coordinates.
				mLocationXY = "";
				mLocationClient = ((WosApplication) getApplication()).mLocationClient;
				InitLocation();
				mLocationClient.start();
				// 请求签到地址
				ATTEND_BUTTON = 0;
				// The URL is built on the main thread, so getEncodeUserInfo and getwifimac run
				// before the worker starts.
				final String attend_url = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C="
						+ getEncodeUserInfo()
						+ "&client=M"
						+ "&wifimac="
						+ getwifimac()
						+ "&type=" + ATTEND_BUTTON + "&deviceSN=" + mDeviceSN
						+ "&areaXY=" + mLocationXY	+"&ver=516";
				// 在线程内发起网络请求
				final Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							final String attendReturnCode = NetworkTool
									.getContent(attend_url);
							final Message message = new Message();
							message.what = ATTEND_RETURN;
							message.arg1 = Integer
									.parseInt(attendReturnCode.trim());
							mWosFirstActivityHandler
									.sendMessage(message);
						} catch (final Exception e) {
							Toasts.toast(WosFirstActivity.this, "请求失败，请重试！", mHeadHeight);
							e.printStackTrace();
						}
					}
				};
				// 启动线程
				thread.start();
				break;
			// Order button: arg1 15 is sent as skip_flag by the block after the switch.
			case R.id.attendorder:
				msg.arg1 = 15;
				break;
			case R.id.qiantui:
				Toasts.toast(WosFirstActivity.this, "正在签退…",
						mHeadHeight);
				mLocationXY = "";
				mLocationClient = ((WosApplication) getApplication()).mLocationClient;
				InitLocation();
				mLocationClient.start();
				// 请求签退地址
				ATTEND_BUTTON = 2;
				// Check-out sends type 2 and reports back as GO_BACK_BUTTON, so its replies use
				// the check-out table.
				final String goBack_url = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C="
						+ getEncodeUserInfo()
						+ "&client=M"
						+ "&wifimac="
						+ getwifimac()
						+ "&type="
						+ 2
						+ "&deviceSN="
						+ mDeviceSN
						+ "&areaXY=" + mLocationXY + "&ver=516";
				final Thread thread1 = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							final String attendReturnCode = NetworkTool
									.getContent(goBack_url);
							final Message message = new Message();
							message.what = GO_BACK_BUTTON;
							message.arg1 = Integer
									.parseInt(attendReturnCode.trim());
							mWosFirstActivityHandler
									.sendMessage(message);
						} catch (final Exception e) {
							Toasts.toast(WosFirstActivity.this, "请求失败，请重试！", mHeadHeight);
							e.printStackTrace();
						}
					}
				};

				thread1.start();
				break;
			// Shows an image dialog that closes when either the image or any point of its layout
			// is tapped.
			case R.id.weima2_btn:
				final LayoutInflater inflater = LayoutInflater.from(this);
				final View imgEntryView = inflater.inflate(R.layout.ma_dialog,
						null);
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				final ImageView img = (ImageView) imgEntryView
						.findViewById(R.id.btnma2);
				dialog.setView(imgEntryView);
				dialog.show();
				img.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(final View view)
					{
						dialog.cancel();

					}
				});
				imgEntryView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(final View view)
					{
						dialog.cancel();
					}
				});
				break;
			case R.id.share_img:
				// Hands a share text to the system chooser; NEW_TASK is set on the inner intent.
				final Intent intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("text/*");
				intent2.putExtra(Intent.EXTRA_TEXT, "嘿！工作竟如此轻松!" + "\n" + "http://m.vendor.example");
				intent2.putExtra(Intent.EXTRA_SUBJECT, "示例云");
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent2, "分享"));
				break;
			case R.id.help_img:
				msg.arg1 = HELP;
				break;
			case R.id.imageView2:
				// Locate-only button: starts location, waits up to about 11 seconds for a valid
				// fix, then sends reply 117 so the handler opens the map.
				mLocationXY = "";
				mLocationClient = ((WosApplication) getApplication()).mLocationClient;
				InitLocation();
				mLocationClient.start();
				// 定义线程
				final Thread thread2 = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							int errcon=0;
							while(true){
								mLocationXY = ((WosApplication) getApplication()).mLocationXY;
								if ((mLocationXY == null) || mLocationXY.equals("") // 1)
										// 如果在定位结果中找不到有效的     1)经度纬度，则提示重试。
										|| mLocationXY.equals("0,0") || !isXY(mLocationXY))
								{
									sleep(1000);
									errcon++;
									if(errcon>10)
									{
										Toasts.toast(
												WosFirstActivity.this,
												"超时，请重试！",
												mHeadHeight);
										break;
									}
								}
								else{
									//2）成功取得经纬度，则：显示在地图上。
									final Message message = new Message();
									message.what = GO_BACK_BUTTON;
									message.arg1 = 117;
									message.obj = mLocationXY;
									mWosFirstActivityHandler
									.sendMessage(message);
									break;
								}
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread2.start(); // 最多尝试11次，每次间隔1秒。
				break;
				
			// The seven yasupic buttons open yaosuwidow with indexes "1" to "7"; the image view
			// uses "0".
			case R.id.yasupic01:
				openyasu("1");
				break;
				
			case R.id.yasupic02:
				openyasu("2");
				break;	
				
			case R.id.yasupic03:
				openyasu("3");
				break;
				
			case R.id.yasupic04:
				openyasu("4");
				break;

			case R.id.yasupic05:
				openyasu("5");
				break;
				
			case R.id.yasupic06:
				openyasu("6");
				break;

			case R.id.yasupic07:
				openyasu("7");
				break;	
			// Any other registered view opens logined with skip_flag 0, since arg1 was never set.
			default:
				try
				{
					final Intent loginedIntent = new Intent(WosFirstActivity.this,
							logined.class);
					loginedIntent.putExtra("skip_flag", msg.arg1);
					startActivity(loginedIntent);
				} catch (final Exception e) {
					Toasts.toast(WosFirstActivity.this, e.getMessage(), mHeadHeight);

				}
				break;
		}
		// Help and order set arg1 inside the switch and launch here, after the switch has ended.
		if ((v.getId() == R.id.help_img) || (v.getId() == R.id.attendorder))
		{
			try
			{
				final Intent loginedIntent = new Intent(WosFirstActivity.this,
						logined.class);
				loginedIntent.putExtra("skip_flag", msg.arg1);
				startActivity(loginedIntent);
			} catch (final Exception e) {
				Toasts.toast(WosFirstActivity.this, e.getMessage(), mHeadHeight);

			}
		}
	}

	// 获取两次Base64编码后的 用户Id+"$"+密码 字符串
	public String getEncodeUserInfo()
	{

		// Builds the credential token from "id$password": Base64, '=' changed to '%', Base64
		// again, remaining '=' changed to "%25". Example: "7$ab" first encodes to "NyRhYg==",
		// which becomes "NyRhYg%%" before the second round.
		final int userId = WosMainActivity.mUserSelf.getmUserId();
		final String userPsw = WosMainActivity.mUserSelf.getmUserPsw();
		return Base64.encode(
				Base64.encode((String.valueOf(userId) + "$" + userPsw).getBytes())
						.replace("=", "%").trim().getBytes()).replace("=", "%25")
				.trim();
	}

	public boolean isXY(String coords)
	{
		// Requires a non-null argument; callers test for null before calling. Spaces are removed
		// first, so "116.4, 39.9" is checked as "116.4,39.9".
		coords=coords.replace(" ", "");
		// Accepts longitude 100–199 and latitude 20–59, each with a fractional part:
		// "116.40,39.90" matches, "0,0" and "116,39" do not.
		final Pattern pattern = Pattern.compile("^[1][0-9]{2}[.][0-9]+[,][2-5][0-9][.][0-9]+");
		final Matcher matcher = pattern.matcher(coords);
		return matcher.matches();
	}

	// 百度地图
	/**
	 * 百度地图配置服务
	 */
	private void InitLocation() {
		// Requests high-accuracy fixes in bd09ll coordinates every 1000 ms with GPS enabled;
		// mLocationClient must be assigned before this is called.
		final LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		final int span = 1000;
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
		option.setOpenGps(true);// 使用gps
		option.SetIgnoreCacheException(false);// 不忽略缓存异常

		mLocationClient.setLocOption(option);
	}

	public String getwifimac()
	{
		// Returns "" when Wi-Fi is off, otherwise the connected access point's BSSID, which the
		// server compares in reply 110.
		String bssid = "";
		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			bssid = wifiInfo.getBSSID();
		}
		return bssid;
	}



	public void writeFileData(final String fileName, final String message)
	{
		// Replaces the whole private file each time; failures are only logged, so callers cannot
		// tell a save failed.
		try (FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE))
		{

			final byte[] bytes = message.getBytes();
			fout.write(bytes);

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public String readFileData(final String fileName)
	{
		String res = "";
		try
		{

			// Reads available() bytes in one call and decodes them as UTF-8; a missing file or any
			// error returns "", which callers treat as no saved menu.
			final FileInputStream fin = openFileInput(fileName);
			final int length = fin.available();
			final byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Runs the same wait-for-fix and re-request loop as reply 201 in the handler; the reply is
	 * posted as ATTEND_RETURN even when this is reached from a check-out.
	 */
	protected void qiandaoareaXY() {
		if (!FileUtils.isOPen(WosFirstActivity.this)) {
			final Intent callGPSSettingIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
		}
		// 定义线程
		final Thread thread = new Thread()
		{
			@Override
			public void run() {
				try {
					int errcon = 0;
					while (true) {
						mLocationXY = ((WosApplication) getApplication()).mLocationXY;
						if ((mLocationXY == null) || mLocationXY.equals("") // 1)
								// 如果在定位结果中找不到有效的 经度纬度，则提示重试。
								|| mLocationXY.equals("0,0") || !isXY(mLocationXY)) {
							sleep(1000);
							errcon++;
							if (errcon > 10) {
								Toasts.toast(WosFirstActivity.this,
										"位置超时，请重试！", mHeadHeight);
								break;
							}
						} else {
							// 2）成功取得经纬度，则：发送请求
							final String attend_url = "http://app.vendor.example/Common/WosWebservices/Attend.aspx?B1517CB2C="
									+ getEncodeUserInfo()
									+ "&client=M&wifimac="
									+ getwifimac()
									+ "&type="
									+ ATTEND_BUTTON
									+ "&deviceSN="
									+ mDeviceSN
									+ "&areaXY="
									+ mLocationXY
									+"&ver=516";

							final String attendReturnCode = NetworkTool
									.getOnceContent(attend_url);

							final Message message = new Message();
							message.what = ATTEND_RETURN;
							message.arg1 = Integer
									.parseInt(attendReturnCode
											.trim());
							mWosFirstActivityHandler
									.sendMessage(message);
							break;

						}
					}
				} catch (final Exception e) {
					Toasts.toast(WosFirstActivity.this,
							"获取位置异常:" + e.getMessage(), mHeadHeight);
					e.printStackTrace();
				}
			}
		};
		// 启动线程
		thread.start(); // 最多尝试11次，每次间隔1秒。
	
	}
	protected void paizhao() {
		
		// Releases the previous bitmap, checks that external storage is mounted, recreates an
		// empty temp.jpg and launches the camera with request code 1 so onActivityResult does the
		// upload.
		destoryImage();
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "没sdcard", Toast.LENGTH_SHORT).show();
			return;
		}
		// Old images are removed first, so the existence check in onActivityResult only sees this
		// capture's output.
		file2 = new File(saveDir, "small_temp.jpg");
		file2.delete();
		file = new File(saveDir, "temp.jpg");
		file.delete();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (final IOException e) { 
				e.printStackTrace();
				Toast.makeText(this, "没有文件权限!",
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		final Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(
				"android.intent.extras.CAMERA_FACING",
				android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The camera writes the full-size image into temp.jpg instead of returning a thumbnail in
		// the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); // 指定存储路径，
																		// 这样就可以保存原图了
		startActivityForResult(intent, 1);

	}

	/**
	 * 读取照片旋转角度
	 *
	 * @param path
	 *            照片路径
	 * @return 角度
	 */
	public static int readPictureDegree(String path) {
	        // Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other tag value, or an
	        // unreadable file, gives 0.
	        int degree  = 0;
	        try {
	                ExifInterface exifInterface = new ExifInterface(path);
	                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	                switch (orientation) {
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                        degree = 90;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_180:
	                        degree = 180;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_270:
	                        degree = 270;
	                        break;
	                }
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	        return degree;
	} 
	/**
	 * 旋转图片
	 *
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotaingImageView(int angle , Bitmap bitmap) {
	        // Returns a new bitmap rotated by angle; the original bitmap is left to the caller.
	        Bitmap returnBm = null;
	        // 根据旋转角度，生成旋转矩阵  
	        Matrix matrix = new Matrix();
	        matrix.postRotate(angle);
	        System.out.println("angle2=" + angle);
	        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
	        returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        return returnBm;
	}
	/**
	 * Shared by paizhao, the picture callback and onActivityResult: file is temp.jpg, file2 is
	 * small_temp.jpg.
	 */
	private File file,file2;
	private Bitmap photo;

	/**
	 * 相机拍照后的回调
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the camera request (code 1) with RESULT_OK and an existing temp.jpg starts an
		// upload; cancelled captures do nothing.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (file != null) {
					if (file.exists()) {
						// 等位置、上传照片都在线程里，界面线程不等
						new Thread() {
							public void run() {
						try {
							Toasts.toast(WosFirstActivity.this,
									"签到中，请稍后...", 350);
							// Compression and upload run on a worker thread, so the main thread
							// does not block on the location wait or the network.
							final File file2 = FileUtils.compressFile(saveDir + "/temp.jpg",saveDir + "/small_temp.jpg");
	
							String attend_url = "http://www.vendor.example/Common/WosWebservices/photoAttend.aspx?B1517CB2C="
									+ getEncodeUserInfo();
	
							attend_url += "&wifimac=" + getwifimac() + "&type="+ ATTEND_BUTTON + "&deviceSN=" + mDeviceSN;
							
							// xy was set by the handler's 202–205 branch just before paizhao.
							if(xy !="")
							{
								int errcon=0;
								while(true){
									mLocationXY = ((WosApplication) getApplication()).mLocationXY;
									if ((mLocationXY == null) || mLocationXY.equals("") // 1)
											// 如果在定位结果中找不到有效的     1)经度纬度，则提示重试。
											|| mLocationXY.equals("0,0") || !isXY(mLocationXY))
									{
										// The count is checked before sleeping: 11 checks and 10
										// one-second sleeps, then 999 is posted and the thread
										// returns without uploading.
										errcon++;
										if(errcon>10)
										{
											Message msg = new Message();
											msg.what =ATTEND_RETURN;
											msg.arg1 = 999;
											mWosFirstActivityHandler.sendMessage(msg);
											return;
										}
										sleep(1000);
									}
									else{
										attend_url=attend_url + "&areaXY="+ mLocationXY + "&ver=516";
										break;
									}
								}
							}
							// The reply is posted as ATTEND_RETURN, so an upload can itself
							// trigger any of the handler's code actions.
							final String returnCode =  FileUtils.uploadFile(file2,attend_url);
							file2.delete();
							file.delete();
							
							final Message msg = new Message();
							msg.what = ATTEND_RETURN;
							msg.arg1 = Integer.parseInt(returnCode.trim());
							mWosFirstActivityHandler.sendMessage(msg);
							
						} catch (Exception e) {
							// Here file2 is the field (small_temp.jpg), since the local copy is
							// out of scope; both temp images are deleted before reporting 999.
							file2.delete();
							file.delete();
							final Message msg = new Message();
							msg.what =ATTEND_RETURN;
							msg.arg1 = 999;
							mWosFirstActivityHandler.sendMessage(msg);
						}
							}
						}.start();
						
					}
					
				}
			}
		}

	}

	// 保存图片前,先清空之前图片占内存
	private void destoryImage() {
		// Recycling frees the pixel memory before a new capture; photo is set to null so it is not
		// recycled twice.
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}

}
