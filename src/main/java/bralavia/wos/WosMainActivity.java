package bralavia.wos;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.util.Toasts;
import com.alsalia.common.Base64;
import com.alsalia.common.DeptInfo;
import com.alsalia.common.FileUtils;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

public class WosMainActivity extends TabActivity {

	public static final int TAB_ME = 100;
	public static final int GOT_NOTIFY_MSG = 10;

	public static Handler mHandler = null;

	private NotificationManager notificationManager;

	// 提示音放完即释放
	private final MediaPlayer.OnCompletionListener mReleasePlayer = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	// 判断是否服务器断线
	public Boolean isServerClose(Socket socket) {
		try {
			socket.sendUrgentData(0);
			return false;
		} catch (Exception se) {
			return true;
		}
	}

	private static final int NOTIFICATION_IDS = 9;

	private boolean mIsLoginOut = false;

	private Thread mCheckIsOnlineThread;

	// 提醒次数
	public int mMsgCountInt;
	// 提醒组件
	private TextView mMsgCount;

	public static int mClickFlag = -1;

	public static String mMessageId = "";

	public static boolean mIsFirstClick;

	public WosApplication mApplication;

	private static WosMainActivity instance;

	private TabHost mHost;
	private boolean mIsFirst = true;
	private boolean mIsFirstUseApp = false;

	public static UserInfo mUserSelf;
	private static PrintWriter mOut;
	private static DataInputStream mServerIn;

	// 最近消息列表
	private List<RecentMsgEntity> mList;

	// 群消息列表
	private RecentMsgEntity mGroupRecentMsg;

	public static boolean mIsReConnectSuccess;

	private static boolean mIsReConnectFinish = true;

	// 联系人列表
	public static List<UserInfo> mUserInfoList = new ArrayList<UserInfo>();

	// 群组列表
	public static List<DeptInfo> mDeptInfoList = new ArrayList<DeptInfo>();

	private boolean mIsSuccessGotUserInfo;

	private static Thread mReConnectThread;

	public static boolean mIsOtherCanRead = true;
	// wake lock
	PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onRestart() {

		Log.e("wosdev", "WosMainActivity onRestart");
		if (((mUserInfoList.size() == 0) || (mDeptInfoList.size() == 0))
				&& (WosApplication.isLogin == 0)) {
			WosApplication.isLogin = 1;
			mIsReConnectSuccess = false;
			reConnect(2);

		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		mApplication = (WosApplication) getApplicationContext();

		if ((mApplication.isClose()) && (WosApplication.isLogin == 0)) {
			WosApplication.isLogin = 1;
			mIsReConnectSuccess = false;
			reConnect(2);
		}
		super.onResume();

	}

	// 获取 wake lock
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE,
					"PostLocationService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	// 释放 wake lock
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		Log.e("wosdev", "WosMainActivity oncreate");
		setContentView(R.layout.play_activitys_main);
		try {
			vercode = Config.getVerCode(WosMainActivity.this);
			instance = this;
			int flgFromActi = getIntent().getIntExtra("FLG", 0);

			if (flgFromActi == 1) {
				mUserSelf = (UserInfo) getIntent().getSerializableExtra(
						"user_info");
				mApplication = (WosApplication) getApplication();

				DealFirstUse(WosMainActivity.this);
				mOut = mApplication.getmOut();
				mServerIn = mApplication.getmServerIn();
				mList = mApplication.getmList();
				mGroupRecentMsg = mApplication.getmGroupRecentMsg();

				mHost = getTabHost();

				mHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

					@Override
					public void onTabChanged(String tabId) {
						updateTabBackground(mHost);
					}
				});

				TabHost.TabSpec spec = null;

				spec = mHost.newTabSpec("FriendList");
				spec.setIndicator(getTabIndicatorView(this,
						R.drawable.selector_tab_article, R.string.tab_connecter));
				spec.setContent(new Intent(this, FriendListActivity.class));
				mHost.addTab(spec);

				spec = mHost.newTabSpec("RecentChat");
				spec.setIndicator(getTabIndicatorView(this,
						R.drawable.selector_tab_product, R.string.tab_msg));
				spec.setContent(new Intent(this, RecentChatActivity.class));
				mHost.addTab(spec);

				spec = mHost.newTabSpec("first");
				spec.setIndicator(getTabIndicatorView(this,
						R.drawable.selector_tab_setting, R.string.tab_first));
				spec.setContent(new Intent(this, WosFirstActivity.class));
				mHost.addTab(spec);

				spec = mHost.newTabSpec("setting");
				spec.setIndicator(getTabIndicatorView(this,
						R.drawable.selector_tab_index, R.string.tab_home));
				Intent it = new Intent(this, ColumnEditActivity.class);
				spec.setContent(it);
				mHost.addTab(spec);

				spec = mHost.newTabSpec("ssss");
				spec.setIndicator(getTabIndicatorView(this,
						R.drawable.selector_tab_set, R.string.tab_set));
				spec.setContent(new Intent(this, WosSettingActivity.class));
				mHost.addTab(spec);

				mHost.setCurrentTab(2);

				// 首页点击监听事件
				mHost.getTabWidget().getChildAt(3)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mHost.setCurrentTab(3);
							}
						});

				updateTabBackground(mHost);

				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// 接收消息
						case WosConstant.UPDATE_MSG_COUNT:
							try {
								mMsgCountInt++;
								mMsgCount.setText(mMsgCountInt + "");
								mMsgCount.setVisibility(View.VISIBLE);
								if (msg.arg1 == GOT_NOTIFY_MSG) {
									// 通知消息提示音
									AudioManager volMgr = (AudioManager) instance
											.getSystemService(Context.AUDIO_SERVICE);

									switch (volMgr.getRingerMode()) {
									case AudioManager.RINGER_MODE_NORMAL: // 取得普通声音状态
										MediaPlayer player = MediaPlayer.create(
												WosMainActivity.this,
												R.raw.notify);
										player.setOnCompletionListener(mReleasePlayer);
										player.start();
										break;

									}
								} else {

									AudioManager volMgr = (AudioManager) instance
											.getSystemService(Context.AUDIO_SERVICE);

									switch (volMgr.getRingerMode()) {
									case AudioManager.RINGER_MODE_NORMAL: // 取得普通声音状态
										MediaPlayer player = MediaPlayer.create(
												WosMainActivity.this,
												R.raw.chat);
										player.setOnCompletionListener(mReleasePlayer);
										player.start();
										break;

									}

								}

							} catch (Exception e) {
							}
							break;
						case WosConstant.sys_reglogin:
							sysrelogin();
							break;
						case WosConstant.sys_exit:
							sysexit();
							break;
						case WosConstant.DEL_MSG_COUNT:
							mMsgCountInt = mMsgCountInt - msg.arg1;
							mMsgCount.setText(mMsgCountInt + "");

							if (mMsgCountInt > 0) {
								mMsgCount.setVisibility(View.VISIBLE);
							} else {
								mMsgCount.setVisibility(View.GONE);
							}

							break;
						case WosConstant.ADD_MSG_COUNT:

							mMsgCountInt += msg.arg1;
							mMsgCount.setText(mMsgCountInt + "");
							mMsgCount.setVisibility(View.VISIBLE);
							break;
						// 获取部门成功后，将用户列表更新到部门
						case WosConstant.GOT_FRIENDLIST_SUCCESS:

							// 将成员列表中的用户加入到群组
							for (int j = 0; j < mUserInfoList.size(); j++)
								for (int i = 0; i < mDeptInfoList.size(); i++)
									mDeptInfoList.get(i).setDeptMemb(
											mUserInfoList.get(j));

							mApplication.setmIsFinishGotUserInfo(true);
							mApplication.setmIsSuccessGotUserInfo(true);

							// 通知好友列表更新成员列表
							if (FriendListActivity.mFriendListHandler != null)
								FriendListActivity.mFriendListHandler
										.sendEmptyMessage(FriendListActivity.FRIEDNLIST_REFRESH);

							if (mIsFirst) {
								mOut.println(getSendStr("105|2|"));
								mIsFirst = false;
							}

							if (mCheckIsOnlineThread == null) {
								mCheckIsOnlineThread = new Thread(
										new Runnable() {

											@Override
											public void run() {
												while (!mIsLoginOut) {
													try {
														Thread.sleep(10 * 1000);
														mApplication
																.getmSocket()
																.sendUrgentData(
																		0xff);
													} catch (Exception ex) {
														if (mIsReConnectFinish) {
															mHandler.sendEmptyMessage(WosConstant.SOCKET_EXCEPTION);
														}
													}
												}
											}
										});
								mCheckIsOnlineThread.start();
							}

							break;
						// 获取成员列表失败
						case WosConstant.GOT_FRIENDLIST_FAIL:
							mApplication.setmIsFinishGotUserInfo(true);
							mApplication.setmIsSuccessGotUserInfo(false);
							break;
						case WosConstant.LOGINED_TO_MAIN:

							int index = msg.arg1;
							mHost.setCurrentTab(index);
							break;
						case WosConstant.GOT_MESSAGE_SUCCESS:
							try {
								if (msg.arg1 == WosConstant.NOTIFY_MSG) {
									RecentMsgEntity notify = (RecentMsgEntity) msg.obj;
									if (WosMainActivity
											.this
											.chongfu(
													WosMainActivity.this.mList,
													notify)) {
										notify.setmMsgCount(1);
										WosMainActivity.this.mList.add(notify);
										if (RecentChatActivity.mRecentHandler == null) {
											Message message2 = new Message();
											message2.arg1 = GOT_NOTIFY_MSG;
											message2.what = WosConstant.UPDATE_MSG_COUNT;
											WosMainActivity.mHandler
													.sendMessage(message2);
										} else {
											RecentChatActivity.mRecentHandler
													.sendEmptyMessage(WosConstant.MSG_TO_RECENT);
											Message message2 = new Message();
											message2.arg1 = GOT_NOTIFY_MSG;
											message2.what = WosConstant.UPDATE_MSG_COUNT;
											WosMainActivity.mHandler
													.sendMessage(message2);
										}
									}

								} else {
									ChatMsgEntity message = (ChatMsgEntity) msg.obj;
									getMessage(message);
								}

							} catch (Exception e) {
							}
							break;
						case 91:
							updateVer((msg.obj).toString());
							break;
						case WosConstant.FIRST_TO_MAIN:
							mClickFlag = msg.arg1;
							mIsFirstClick = true;
							mHost.setCurrentTab(1);
							break;
						case WosConstant.SOCKET_EXCEPTION:
							NotificationManager notifyManager = mApplication
									.getmNotificationManager();
							notifyManager.cancelAll();
							mIsReConnectSuccess = false;

							// 将用户状态都清除为非上线状态

							for (int i = 0; i < mUserInfoList.size(); i++) {
								mUserInfoList.get(i).setmUstateCmp(0);
								mUserInfoList.get(i).setmUstatePhone(0);
							}

							if (FriendListActivity.mFriendListHandler != null)
								FriendListActivity.mFriendListHandler
										.sendEmptyMessage(FriendListActivity.FRIEDNLIST_REFRESH);

							if (isNetworkAvailable()) {
								WosApplication.isLogin = 1;
								reConnect(3);
							}
							break;

						case WosConstant.GOT_FILE_LENGH:
							mUpdateSumLengh = msg.arg1;
							break;
						case WosConstant.GOT_FILE_PROGRESS:
							mDownLoadLengh = msg.arg1;
							int rate = mDownLoadLengh * 100 / mUpdateSumLengh;
							mPar.setMessage(rate + "%");
							break;

						case WosConstant.RECENT_TO_MAIN:
							mMessageId = (String) msg.obj;
							mHost.setCurrentTab(1);
							break;
						default:
							break;
						}
					}
				};

				Intent intentser = new Intent(this, GetMsgService.class);
				startService(intentser);

			}
			if (mOut != null) {
				mOut.println(getSendStr("100|0|0|"));
			}
		} catch (Exception ex) {
			Intent intent = new Intent(WosMainActivity.this, wos.class);
			intent.putExtra("is_from_relogin", true);
			startActivity(intent);
		}

	}

	public boolean chongfu(List<RecentMsgEntity> list, RecentMsgEntity msg) {
		for (RecentMsgEntity entry : list) {
			if (msg.getmNotifyMsgId().equals(entry.getmNotifyMsgId())) {
				return false;
			}

		}
		return true;
	}

	private boolean isNetworkAvailable() {

		// 获取手机所有连接管理对象(包括对wi-fi,net等连接的管理)

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// 判断当前网络状态是否为连接状态
		return connectivityManager.getActiveNetworkInfo() != null ? connectivityManager
				.getActiveNetworkInfo().isAvailable() : false;

	}

	// 处理初次登陆问题
	void DealFirstUse(Context context) {

		boolean isFirstUse = false;
		if (mUserSelf != null) {
			if (mUserSelf.getmIsFixPsw() == 0) // 正常
			{
				isFirstUse = false;
			} else if (mUserSelf.getmIsFixPsw() == 1) // 第一次登陆
			{
				isFirstUse = true;

			} else if (mUserSelf.getmIsFixPsw() == 2) {
				isFirstUse = true;

			}
		} else {
			Intent intent = new Intent(WosMainActivity.this, wos.class);
			intent.putExtra("is_from_relogin", true);
			startActivity(intent);
		}

		if (isFirstUse) {
			Intent intent = new Intent(context, PasswordFixActivity.class);
			startActivity(intent);
		}
	}

	static void reConnect(final int flag) {
		mIsOtherCanRead = false;
		if (mReConnectThread != null)
			mReConnectThread = null;
		mReConnectThread = new Thread(new Runnable() {

			@Override
				public void run() {
					mIsReConnectFinish = false;
					while (!mIsReConnectSuccess) {

						try {
							if (flag == 1) {
								Random random = new Random();

								int delay = random.nextInt(60 * 1000) % 59001
										+ 1000;

								Thread.sleep(delay);

							} else {
								Thread.sleep(1 * 1000);
								Log.e("wosdev", "进入重连");
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						WosApplication app = (WosApplication) instance
								.getApplication();
						try {
							Socket socket = new Socket(WosConstant.SOCKET_IP, WosConstant.SOCKET_PORT);
							app.setmSocket(socket);
							// 获取输入流和输出流
							PrintWriter out = new PrintWriter(
									new BufferedWriter(
											new OutputStreamWriter(socket
													.getOutputStream(),
													"gb2312")), true);

							app.setmOut(out);
							mOut = out;
							String userPwdStr = Base64.encode(mUserSelf
									.getmUserPsw().getBytes());
							// 登陆服务器
							char[] sendS = wos.getSendStr(
									mUserSelf.getmUserUnicode(), mUserSelf
											.getmUserLoginName(), userPwdStr, "");
							out.println(sendS);
							DataInputStream serverIn = new DataInputStream(
									socket.getInputStream());
							mServerIn = serverIn;
							app.setmServerIn(serverIn);
							byte[] buf = new byte[4096];
							String loginRevStr;
							serverIn.read(buf, 0, 4096);
							loginRevStr = new String(buf, "gbk")
									.trim();
							Log.e("wosdev", "重连获取的结果 " + loginRevStr);
							String[] loginRevStrs = FileUtils
									.myLoginRevSplit(loginRevStr);
							if (loginRevStrs.length > 2
									&& loginRevStrs[2].equals("1")) {
								mIsOtherCanRead = true;
								out.println(getSendStr("100|9|"));
								WosApplication.isLogin = 1;

								if (flag != 30) {
									mIsReConnectSuccess = true;
									boolean hasDepts = mDeptInfoList != null
											&& (mDeptInfoList.size() > 0);
									if (hasDepts) {
										mUserInfoList.clear();
										for (int i = 0; i < mDeptInfoList
												.size(); i++) {
											mDeptInfoList.get(i)
													.getDeptMemb().clear();
										}
										mOut.println(getSendStr("100|0|0|"));

									} else {
										mUserInfoList.clear();

										mOut.println(getSendStr("102|/0"));
										mOut.println(getSendStr("101|0|"));
										mOut.println(getSendStr("100|0|0|"));

									}

								}
							} else {
								WosApplication.isLogin = 0;
								mIsReConnectSuccess = false;
								socket.close();

								continue;
							}
						} catch (Exception e) {
							// 连不上服务器：过一会儿再试
							e.printStackTrace();
						}
					}
					mIsReConnectFinish = true;
				}
			});
		mReConnectThread.start();
	}

	private int mDownLoadLengh;
	private int mUpdateSumLengh;

	// 更新版本
	protected void updateVer(String verMsg) {

		int newVerCode = Integer.parseInt(verMsg.split("\\|")[2]);
		int vercode = Config.getVerCode(WosMainActivity.this);
		if (newVerCode > vercode) {
			mPar = new ProgressDialog(WosMainActivity.this);
			mPar.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return false;

				}
			});
			FileUtils.doNewVersionUpdate(WosMainActivity.this, verMsg, mHandler,
					mPar);
		}

	}

	private ProgressDialog mPar;

	private void updateTabBackground(TabHost tabHost) {

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {
				if (WosApplication.getmVersionType() == 2)
					view.setBackgroundResource(R.drawable.wossy_bottombtn_bg01);
				else
					view.setBackgroundResource(R.drawable.wossy_09_01);
			} else {
				if (WosApplication.getmVersionType() == 2)
					view.setBackgroundResource(R.drawable.wossy_bottombtn_bg02);
				else
					view.setBackgroundResource(R.drawable.wossy_09_02);
			}
		}
	}

	private View getTabIndicatorView(Context context, int imgViewId,
			int textViewId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator,
				null);
		ImageView imgMsg = (ImageView) view.findViewById(R.id.img_indicator);
		TextView txtMsg = (TextView) view.findViewById(R.id.txt_indicator);

		if (imgViewId == R.drawable.selector_tab_product) {
			mMsgCount = (TextView) view.findViewById(R.id.msg_counter);
			WosApplication.getmVersionType();
		}

		imgMsg.setImageResource(imgViewId);
		txtMsg.setText(textViewId);
		return view;
	}

	public class Task extends TimerTask {

		@Override
		public void run() {
			if (!mIsReConnectSuccess) {
				Toasts.toast(WosMainActivity.this, "掉线了,正在重连...");

			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { // 重写此方法将按键事件交给Activity来处理。
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			if (mHost.getCurrentTab() == 3 || mHost.getCurrentTab() == 2
					|| mHost.getCurrentTab() == 1) {
				mHost.setCurrentTab(0);
			} else
				moveTaskToBack(false);
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		((WosApplication) getApplication()).setNewMsgNum(0); // 清空未读
		setIntent(intent);
		getIntent().getStringExtra("msg");
		List<ChatMsgEntity> msgList = (List<ChatMsgEntity>) getIntent()
				.getSerializableExtra("msg_list");
		final Message msg_get = new Message();
		msg_get.what = WosConstant.MSG_FROM_BG;
		msg_get.obj = msgList;
		receiveBgMsg(msgList);

		if (RecentChatActivity.mRecentHandler != null)
			RecentChatActivity.mRecentHandler.sendMessage(msg_get);

		WosApplication app = (WosApplication) getApplication();
		NotificationManager notificationManager = app
				.getmNotificationManager();
		notificationManager.cancel(WosConstant.NOTIFY_ID);
	}

	public static char[] getSendStr(String sendStr) {
		String sendBody = sendStr;

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(4);
		formatter.setGroupingUsed(false);

		String bodyLen = formatter.format(sendBody.getBytes(Charset.forName("gb2312")).length);

		bodyLen += sendBody;

		char[] bodyChars = bodyLen.toCharArray();

		int bodylen = bodyChars.length;

		char[] sendStrs = new char[bodylen + 2];

		sendStrs[0] = 'L';
		sendStrs[1] = 'Z';

		for (int i = 0; i < bodylen; i++) {
			sendStrs[i + 2] = bodyChars[i];
		}

		return sendStrs;
	}

	// 接收正常消息
	public void getMessage(ChatMsgEntity msg) {

		switch (msg.getmCTtype()) {
		// 个人消息
		case 0:
			msg.setmUserName(getNameFromId(msg.getmFromId()));
			RecentMsgEntity tmpEntity = new RecentMsgEntity();
			tmpEntity.setmDate(msg.getmSendDate());
			tmpEntity.setmRecentMsg(msg.getmChatMessage());
			tmpEntity.setmUserName(msg.getmUserName());
			tmpEntity.setmMsgFromId(msg.getmFromId());
			tmpEntity.setmChatType(msg.getmCTtype()); // 个人消息

			boolean isIn = false;

			for (int i = 0; i < mList.size(); i++) {

				if ((mList.get(i).getmChatType() == 0)
						&& (!mList.get(i).ismIsNotifyMsg())) {
					// 如果已经拥有此用户的消息，进行处理
					if (mList.get(i).getmMsgFromId() == msg.getmFromId()) {
						isIn = true;
						tmpEntity.setmMsgCount(mList.get(i).getmMsgCount() + 1);
						mList.get(i).setmDate(tmpEntity.getmDate());
						mList.get(i).setmMsgCount(tmpEntity.getmMsgCount());
						mList.get(i).setmMsgFromId(tmpEntity.getmMsgFromId());
						mList.get(i).setmUserName(tmpEntity.getmUserName());
						mList.get(i).setmRecentMsg(tmpEntity.getmRecentMsg());
						mList.get(i).getmMsgList().add(msg);
					} else if ((mList.get(i).getmMsgFromId() == msg.getmToId())
							&& (msg.getmFromId() == mUserSelf.getmUserId())) { // 自己发出的消息
						isIn = true;
						tmpEntity.setmMsgCount(mList.get(i).getmMsgCount() + 1);
						mList.get(i).setmDate(tmpEntity.getmDate());
						mList.get(i).setmMsgCount(tmpEntity.getmMsgCount());
						mList.get(i).setmMsgFromId(msg.getmToId());
						mList.get(i).setmUserName(tmpEntity.getmUserName());
						mList.get(i).setmRecentMsg(tmpEntity.getmRecentMsg());
						msg.setmIsComMeg(false);
						mList.get(i).getmMsgList().add(msg);
					}
				}
			}

			// 如果没有拥有此用户的消息,添加一个新的
			if (!isIn) {
				if (msg.getmFromId() == mUserSelf.getmUserId()
						&& msg.getmToId() != mUserSelf.getmUserId()) {
					tmpEntity.setmMsgCount(1);
					tmpEntity.setmMsgFromId(msg.getmToId());
					List<ChatMsgEntity> tmpList = new ArrayList<ChatMsgEntity>();
					msg.setmIsComMeg(false);
					tmpList.add(msg);
					tmpEntity.setmMsgList(tmpList);
					mList.add(tmpEntity);
				} else {
					tmpEntity.setmMsgCount(1);
					List<ChatMsgEntity> tmpList = new ArrayList<ChatMsgEntity>();
					tmpList.add(msg);
					tmpEntity.setmMsgList(tmpList);
					mList.add(tmpEntity);
				}
			}

			if (RecentChatActivity.mRecentHandler == null) {
				mHandler.sendEmptyMessage(WosConstant.UPDATE_MSG_COUNT);
			} else {
				RecentChatActivity.mRecentHandler.sendEmptyMessage(WosConstant.MSG_TO_RECENT);
				mHandler.sendEmptyMessage(WosConstant.UPDATE_MSG_COUNT);
			}
			break;
		// 群消息
		case 1:
			msg.setmUserName(getNameFromId(msg.getmFromId()));

			mGroupRecentMsg = mApplication.getmGroupRecentMsg();

			if (mGroupRecentMsg == null) {
				mGroupRecentMsg = new RecentMsgEntity();
				mApplication.setmGroupRecentMsg(mGroupRecentMsg);
				List<ChatMsgEntity> tmpMsgList = new ArrayList<ChatMsgEntity>();
				mGroupRecentMsg.setmMsgList(tmpMsgList);
				mList.add(mGroupRecentMsg);
			}

			mGroupRecentMsg.setmMsgCount(mGroupRecentMsg.getmMsgCount() + 1);
			mGroupRecentMsg.setmDate(msg.getmSendDate());
			mGroupRecentMsg.setmRecentMsg(msg.getmChatMessage());
			mGroupRecentMsg.setmUserName(msg.getmUserName());
			mGroupRecentMsg.setmMsgFromId(msg.getmFromId());
			mGroupRecentMsg.getmMsgList().add(msg);
			mGroupRecentMsg.setmChatType(msg.getmCTtype()); // 群消息

			if (msg.getmFromId() == mUserSelf.getmUserId()) {
				msg.setmIsComMeg(false);
			}

			if (RecentChatActivity.mRecentHandler == null) {
				mHandler.sendEmptyMessage(WosConstant.UPDATE_MSG_COUNT);
			} else {
				RecentChatActivity.mRecentHandler.sendEmptyMessage(WosConstant.MSG_TO_RECENT);
				mHandler.sendEmptyMessage(WosConstant.UPDATE_MSG_COUNT);
			}
			break;
		}
	}

	// 接收后台消息
	public void receiveBgMsg(List<ChatMsgEntity> msgList) {
		try {

			for (int i = 0; i < msgList.size(); i++) {
				ChatMsgEntity msg = msgList.get(i);
				switch (msg.getmCTtype()) {
				// 个人消息
				case 0:
					msg.setmUserName(getNameFromId(msg.getmFromId()));
					RecentMsgEntity tmpEntity = new RecentMsgEntity();
					tmpEntity.setmDate(msg.getmSendDate());
					tmpEntity.setmRecentMsg(msg.getmChatMessage());
					tmpEntity.setmUserName(msg.getmUserName());
					tmpEntity.setmMsgFromId(msg.getmFromId());

					boolean isIn = false;

					for (int j = 0; j < mList.size(); j++) {
						if ((mList.get(j).getmChatType() == 0)
								&& (!mList.get(j).ismIsNotifyMsg())) {
							// 如果已经拥有此用户的消息，进行处理
							if (mList.get(j).getmMsgFromId() == msg
									.getmFromId()) {
								isIn = true;
								tmpEntity.setmMsgCount(mList.get(j)
										.getmMsgCount() + 1);
								mList.get(j).setmDate(tmpEntity.getmDate());
								mList.get(j).setmMsgCount(
										tmpEntity.getmMsgCount());
								mList.get(j).setmMsgFromId(
										tmpEntity.getmMsgFromId());
								mList.get(j).setmUserName(
										tmpEntity.getmUserName());
								mList.get(j).setmRecentMsg(
										tmpEntity.getmRecentMsg());
								mList.get(j).getmMsgList().add(msg);
							} else if ((mList.get(j).getmMsgFromId() == msg
									.getmToId())
									&& (msg.getmFromId() == mUserSelf
											.getmUserId())) { // 自己发出的消息
								isIn = true;
								tmpEntity.setmMsgCount(mList.get(j)
										.getmMsgCount() + 1);
								mList.get(j).setmDate(tmpEntity.getmDate());
								mList.get(j).setmMsgCount(
										tmpEntity.getmMsgCount());
								mList.get(j).setmMsgFromId(msg.getmToId());
								mList.get(j)
										.setmUserName(tmpEntity.getmUserName());
								mList.get(j).setmRecentMsg(
										tmpEntity.getmRecentMsg());
								msg.setmIsComMeg(false);
								mList.get(j).getmMsgList().add(msg);
							}
						}
					}

					// 如果没有拥有此用户的消息,添加一个新的
					if (!isIn) {
						if (msg.getmFromId() == mUserSelf.getmUserId()
								&& msg.getmToId() != mUserSelf.getmUserId()) {
							tmpEntity.setmMsgCount(1);
							tmpEntity.setmMsgFromId(msg.getmToId());
							List<ChatMsgEntity> tmpList = new ArrayList<ChatMsgEntity>();
							msg.setmIsComMeg(false);
							tmpList.add(msg);
							tmpEntity.setmMsgList(tmpList);
							mList.add(tmpEntity);
						} else {
							tmpEntity.setmMsgCount(1);
							List<ChatMsgEntity> tmpList = new ArrayList<ChatMsgEntity>();
							tmpList.add(msg);
							tmpEntity.setmMsgList(tmpList);
							mList.add(tmpEntity);
						}
					}
					break;
				// 群消息
				case 1:
					msg.setmUserName(getNameFromId(msg.getmFromId()));
					if (mGroupRecentMsg == null) {
						mGroupRecentMsg = new RecentMsgEntity();
						List<ChatMsgEntity> tmpMsgList = new ArrayList<ChatMsgEntity>();
						mGroupRecentMsg.setmMsgList(tmpMsgList);
						mList.add(mGroupRecentMsg);
					}
					if (msg.getmFromId() == mUserSelf.getmUserId()) {
						msg.setmIsComMeg(false);
					}
					mGroupRecentMsg.setmMsgCount(mGroupRecentMsg
							.getmMsgCount() + 1);
					mGroupRecentMsg.setmDate(msg.getmSendDate());
					mGroupRecentMsg.setmRecentMsg(msg.getmChatMessage());
					mGroupRecentMsg.setmUserName(msg.getmUserName());
					mGroupRecentMsg.setmMsgFromId(msg.getmFromId());
					mGroupRecentMsg.getmMsgList().add(msg);
					break;
				}

			}

			Message msg = new Message();
			msg.what = WosConstant.ADD_MSG_COUNT;
			msg.arg1 = msgList.size();
			mHandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	// 获得ID对应的用户名
	public static String getNameFromId(int id) {
		String name = "";
		for (int i = 0; i < mUserInfoList.size(); i++) {
			if (id == mUserInfoList.get(i).getmUserId()) {
				name = mUserInfoList.get(i).getmName();
			}
		}
		return name;
	}

	protected static final int MENU_Index = Menu.FIRST;
	protected static final int MENU_Relogin = Menu.FIRST + 1;
	protected static final int MENU_Quit = Menu.FIRST + 2;
	public int vercode = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Index, 0, "设置");
		menu.add(0, MENU_Relogin, 0, "切换用户");
		menu.add(0, MENU_Quit, 0, " 退出 ");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_Index:
			Intent settingIntent = new Intent(this, WosSettingActivity.class);
			startActivity(settingIntent);
			break;
		case MENU_Relogin:
			sysrelogin();
			break;
		case MENU_Quit:
			sysexit();
			break;
		}
		return true;
	}

	public void sysrelogin() {
		NotificationManager notifyManager = mApplication
				.getmNotificationManager();
		notifyManager.cancelAll();
		mIsLoginOut = true;
		WosApplication app = (WosApplication) getApplication();
		app.close();
		Intent intentser = new Intent(this, GetMsgService.class);
		this.stopService(intentser);

		Intent intent = new Intent();
		intent.setClass(this, wos.class);
		intent.putExtra("is_from_relogin", true);
		startActivity(intent);
		finish();
		System.exit(0);
	}

	public void sysexit() {
		NotificationManager notifyManager = mApplication
				.getmNotificationManager();
		notifyManager.cancelAll();
		mIsLoginOut = true;
		WosApplication app = (WosApplication) getApplication();
		app.close();
		Intent intentser = new Intent(this, GetMsgService.class);
		this.stopService(intentser);
		allow_destroy = true;
		finish();
		System.exit(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean allow_destroy = false;

}
