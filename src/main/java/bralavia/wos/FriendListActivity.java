/*
 * Shows the colleague tree and an online count once another part of the app has finished loading
 * user and department data into WosMainActivity's static lists. onCreate starts a worker thread,
 * run(), that waits on WosApplication's finish flag. That thread then posts either a refresh or an
 * error to the static handler, which rebuilds the tree on the UI thread. Tapping a leaf opens
 * WosChatActivity for that user; the all-chat button opens the same activity in group mode.
 */
package bralavia.wos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsalia.common.DeptInfo;
import com.alsalia.common.TreeElement;
import com.alsalia.common.TreeElementParser;
import com.alsalia.common.TreeView;
import com.alsalia.common.TreeViewAdapter;
import com.alsalia.common.UserInfo;
import com.alsalia.common.WosConstant;
import com.alsalia.db.DbTask;
import com.util.Toasts;

import java.io.PrintWriter;
import java.util.List;

public class FriendListActivity extends MyActivity implements View.OnClickListener, Runnable
{

	public static final int FRIEDNLIST_REFRESH = 1;
	private static final int LOGIN_EXCEPTION = 2;
	private LinearLayout mFriendListView;
	private RelativeLayout mTitleBar;
	private ImageView mAllChatBtn;
	private List<UserInfo> mUserInfoList;
	private List<DeptInfo> mDeptInfoList;
	private TreeViewAdapter mTreeViewAdapter;		
	private TreeView mTreeView;
	private List<TreeElement> mElementList;
	private TextView mOnlineTv;
	
	private UserInfo mUserSelf;
	private TextView mUserName;
	private Thread mThread;
	private WosApplication mApplication;
	
	private DbTask mDbTask;
	
	/**
	 * Public and static, so other classes can post FRIEDNLIST_REFRESH to it; each onCreate
	 * replaces it with a handler bound to the new instance.
	 */
	public static Handler mFriendListHandler;
	
	private PrintWriter mOut;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		Log.e("devlog", "同事列表oncreate");
		setContentView(R.layout.activity_friendlist);  //进入同事列表的布局
		mApplication = (WosApplication)getApplicationContext();
		mFriendListView = (LinearLayout)findViewById(R.id.friendList_layout);
		mTitleBar = (RelativeLayout)findViewById(R.id.titlebar_layout);
		if(WosApplication.getmVersionType()==2)
		{
			mFriendListView.setBackgroundResource(R.drawable.wossy_02_2);
			mTitleBar.setBackgroundResource(R.drawable.title_bar_bg_2);
		}
		
		// These are references to WosMainActivity's static lists, so each refresh reads whatever
		// those lists contain at that time.
		mUserInfoList = WosMainActivity.mUserInfoList;		
		mDeptInfoList = WosMainActivity.mDeptInfoList;
		mOnlineTv=(TextView)this.findViewById(R.id.online_count);
		
		mFriendListHandler = new Handler(){
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case FRIEDNLIST_REFRESH://刷新
					// Each refresh rebuilds the whole element list from the department list
					// instead of updating the existing one.
					mElementList = TreeElementParser.getTreeElements(mDeptInfoList);
					mTreeView.initData(FriendListActivity.this, mElementList);
					mOnlineTv.setText(CalculateUserCount(mUserInfoList));
					break;
				case LOGIN_EXCEPTION://获取出错
					Toasts.toast(FriendListActivity.this, "获取同事信息失败！");
					break;
				}
			}
		};
		
		mAllChatBtn = (ImageView)findViewById(R.id.all_chat);
		mAllChatBtn.setOnClickListener(this);
		
		mUserSelf = WosMainActivity.mUserSelf;
		
		mUserName = (TextView)findViewById(R.id.user_name);
		if(mUserSelf != null && mUserSelf.getmName() != null)
		{
			mUserName.setText(mUserSelf.getmName());
		}
		
	
		// The thread starts before mTreeView is looked up. The refresh is handled on the main
		// thread only after onCreate returns, so the view is set by then.
		mThread = new Thread(this);
		mThread.start();
		
		mTreeView=(TreeView) this.findViewById(R.id.tree_view);
		TreeView.LastLevelItemClickListener itemClickCallBack=new TreeView.LastLevelItemClickListener()
		{
			public void onLastLevelItemClick(int position, TreeViewAdapter adapter)
			{
				TreeElement element = (TreeElement)adapter.getItem(position);
				
				Intent intent = new Intent();
				intent.setClass(FriendListActivity.this, WosChatActivity.class);
				intent.putExtra("chatUser", element.getUserInfo());
				intent.putExtra("from", "friend_list");
				startActivity(intent);
				
			}
		};
		mTreeView.setLastLevelItemClickCallBack(itemClickCallBack);
	}
	
	/**
	 * Counts a user as online when either the computer state or the phone state is online. Three
	 * online out of ten gives "(3/10)", and an empty list gives "(0/0)".
	 */
	private String CalculateUserCount(List<UserInfo> userInfoList)
	{
		int onLineNum=0;
		int sumNum=userInfoList.size();
		for(int i=0;i<sumNum;i++)
		{
			if(userInfoList.get(i).getmUstateCmp()==WosConstant.US_ONLINE||userInfoList.get(i).getmUstatePhone()==WosConstant.US_ONLINE)
				onLineNum++;
		}
		return "("+onLineNum+"/"+sumNum+")";
	}
	
	
	protected void onRestart()
	{
		super.onRestart();
		Log.e("devlog","进入 Friend 里面的  onrestart");
	}
	public void onStart()
	{
		super.onStart();
		Log.e("devlog","进入 Friend 里面的  onstart");
	}
	
	
	protected void onPause()
	{
		super.onPause();
		Log.e("devlog","进入 Friend 里面的  onpause");
	}
	
	protected void onStop()
	{
		super.onStop();
		Log.e("devlog","进入 Friend 里面的  onStop");
	}
	
	
	protected void onResume()
	{
		super.onResume();
		Log.e("devlog","进入 Friend 里面的  onresume");
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Interrupting ends the wait loop in run() at its next check.
			mThread.interrupt();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void getMessage(ChatMsgEntity msg)
	{
		
	}

	@Override
	public void onClick(View v)
	{				
		switch(v.getId())
		{
		case R.id.all_chat:
			Intent intent = new Intent();
			intent.setClass(this, WosChatActivity.class);
			intent.putExtra("from", "all_chat");
			startActivity(intent);
			break;
		}
	}

	/**
	 * Busy-waits, without sleeping, until the finish flag is set. On success both flags are reset,
	 * so the next load must set them again; on failure the flags are left as they are.
	 */
	@Override
	public void run()
	{
		// 从内存获得用户信息
		while( !mApplication.ismIsFinishGotUserInfo() ){ if (Thread.interrupted()) return; }
		if( mApplication.ismIsSuccessGotUserInfo() ){
			// 更新UI界面
    		mFriendListHandler.sendEmptyMessage(FriendListActivity.FRIEDNLIST_REFRESH);
    		mApplication.setmIsFinishGotUserInfo(false);
    		mApplication.setmIsSuccessGotUserInfo(false);
		}
		else { // 获取出错
			mFriendListHandler.sendEmptyMessage(LOGIN_EXCEPTION);
		}
	}

}
