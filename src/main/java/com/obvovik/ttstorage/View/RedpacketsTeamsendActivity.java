/*
 * Hosts the team red-packet screen: a ViewPager with a "luck" page and an "average" page, switched
 * by two radio buttons kept in step in both directions. The ChatItem from the "redteamreceive"
 * extra gives the team's session type. It is handed to each page fragment through the DataCallback
 * interface as that fragment attaches. A receiver waits for the hybrid "redpackage"/"success"
 * broadcast and passes the new packet id, with the session type, to the fragment matching the
 * returned send type. onResume and onPause set the redpacketPage app state to 1 and 0.
 */
package com.obvovik.ttstorage.View;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.DataCallback;
import com.obvovik.ttstorage.constants.NamedValue;
import com.obvovik.ttstorage.constants.SendType;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.SystemBarTint;

import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketsTeamsendActivity extends FragmentActivity implements View.OnClickListener,DataCallback {
	private Context context;
	private TextView titleView = null;
	public ChatItem redpacketReceive;
	private ViewPager viewPager;
	private RadioButton luckTab;
	private RadioButton averageTab;
	/**
	 * Taken from the team settings of the passed ChatItem and forwarded as NamedValue.count with
	 * each success result.
	 */
	public  int sessionType=0;//聊天类型
	/**
	 * Page positions used both by the page-change listener and by the tab clicks.
	 */
	public static final int TAB_LUCK = 0;
	public static final int TAB_AVERAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context=this;
		// Registered before the layout is set so results are caught for the activity's whole life;
		// it is removed only in onDestroy.
		registerMessageReceiver();
		setContentView(R.layout.activity_redpackets_teamsend);
		
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText("发红包");
		Intent it=getIntent();
		if(it!=null){
			// Read before initViewPager creates the pages, so fragments attached from there
			// already receive it in onAttachFragment.
			redpacketReceive=(ChatItem) it.getSerializableExtra("redteamreceive");
			sessionType=redpacketReceive.team.settings.type;
		}
		LinearLayout back = (LinearLayout) this.findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//init viewpager
		initViewPager();
		initPageListener();
		initStatusBar();		
	}	
	@Override
	protected void onPause() {	
		super.onPause();
		// Cleared on pause and set again in onResume, so the state is 1 only while this screen is
		// in the foreground.
		CommonUtils.setAppState(0, FileUtils.redpacketPage);
	}
	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.setAppState(1, FileUtils.redpacketPage);
	}	
	private void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatusBar(true);
		}
		SystemBarTint tintManager = new SystemBarTint(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.redpacket_systemBar_color);
	}

	@TargetApi(19)
	private void setTranslucentStatusBar(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	/**
	 * 销毁Activity
	 */
	@Override
	protected void onDestroy() {
			unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	/**
	 * 自定义广播接收器
	 */
	private TeamSendMessageReceiver messageReceiver;
	public void registerMessageReceiver() {
		messageReceiver=new TeamSendMessageReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
		// Same split as Android 13 requires: NOT_EXPORTED on API 33 and later, and a
		// package-specific permission for senders on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	/**
	 * Each is set when its fragment attaches and stays null until then; the receiver calls the one
	 * matching the result type.
	 */
	private DataCallback averageFragment;
	private DataCallback luckFragment;
	@Override
	public void onAttachFragment(Fragment fragment) {
		// Each fragment gets the ChatItem as soon as it attaches; any exception from that call is
		// caught, so attaching still completes through super.
		try{
		  if(fragment instanceof AverageRedpacketFragment){
			  averageFragment=(DataCallback) fragment;
			  averageFragment.onResult(redpacketReceive);
		  }else if(fragment instanceof LuckRedpacketFragment){
			  luckFragment=(DataCallback) fragment;
			  luckFragment.onResult(redpacketReceive);
		  }
		}catch(Exception ex){
			
		}
		super.onAttachFragment(fragment);
	}
	@Override
	public void onResult(Object obj) {
	    // Only logs what a fragment reports back.
	    String msg=null;
		if (obj instanceof String) {
			msg=obj.toString();
		}
		Log.i("tt","fragment传的消息:" + obj );
	}
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		luckTab = (RadioButton) findViewById(R.id.redpacket_tab_luck);
		averageTab = (RadioButton) findViewById(R.id.redpacket_tab_average);

		luckTab.setOnClickListener(this);
		averageTab.setOnClickListener(this);

		RedpacketPagerAdapter adapter = new RedpacketPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(adapter);
	}
	
	private void initPageListener(){
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Clears both tabs first so that exactly one is checked after a swipe; a position
				// outside the two constants leaves both unchecked.
				luckTab.setChecked(false);
				averageTab.setChecked(false);

				switch (position) {
				case TAB_LUCK:
					luckTab.setChecked(true);
					break;
				case TAB_AVERAGE:
					averageTab.setChecked(true);
					break;
				}

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}			
		});
		}
	
	/**
	 * Works the other way from the page listener: a tab click moves the pager, which then
	 * re-checks the tab through onPageSelected.
	 */
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.redpacket_tab_luck:
			viewPager.setCurrentItem(TAB_LUCK);
			break;
		case R.id.redpacket_tab_average:
			viewPager.setCurrentItem(TAB_AVERAGE);

			break;

		}

	}
	
	public class TeamSendMessageReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if ("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED".equals(intent.getAction())) {
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String objstr = intent.getStringExtra("obj");
				JSONObject obj = null;
				try {
					// An empty payload ends handling; a parse failure leaves obj null and skips
					// the success branch.
					if(TextUtils.isEmpty(objstr)) return;
					obj = new JSONObject(objstr);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("JSAPI","in JSBroadcastReceiver JSONException: " + e.toString());
				}catch (Exception e) {
					Log.e("JSAPI","in JSBroadcastReceiver allother: " + e.toString());
				}				
				Log.i("JSAPI","in JSBroadcastReceiver module: " + module + ",evt:" + evt+ ",objstr:" + objstr);
				if(module.equals("redpackage")){
					if(evt.equals("success") && obj != null){
						String redpacketId;
						redpacketId=obj.optString("id");
						String amountType=obj.optString("type");
						
						// key carries the new packet id and count carries the session type, not a
						// number of packets.
						NamedValue namevalue=new NamedValue();
						namevalue.key=redpacketId;
						namevalue.count=sessionType;
			          
							// The type text is compared with the average and luck send-type codes;
							// any other code is ignored.
							if (Integer.parseInt(amountType)==SendType.SEND_TYP_AVERAGE.getCode()) {
								averageFragment.onResult(namevalue);
							}else if(Integer.parseInt(amountType)==SendType.SEND_TYP_LUCK.getCode()){
								luckFragment.onResult(namevalue);
							}
					}
				}
			}
		}

	}
}
