/*
 * Lets the user pick one friend from FriendStore's list, which is sorted with PinyinComparator and
 * can be jumped through with the letter SideBar. The redirectflag extra decides where the pick
 * goes. A positive value (default 1) sends the friend's user id to JsBridgeHelper's callback;
 * otherwise the contact is returned to the caller under "friend". Either way the screen closes
 * after a pick.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Utils.PinyinComparator;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.FriendStore;
import com.obvovik.ttstorage.constants.TextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	public Context context;
	public PinyinComparator pinyinComparator = new PinyinComparator();
	private SelectContactAdapter adapter;
	private  SideBar  sideBar;
	private TextView headerView;

	private boolean flag = false;
	private ListView contactListView;
	private List<TextHolder> contacts = new ArrayList<TextHolder>();
	private TextView titleView = null;
	private SideBar sidebar;
	private TextView letterTv;
	private AvatarLoader avatarLoader = null;
	//跳转标识
	private int redirectFlag=1;//默认为1，大于0时回调js，否则返回结果
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact);		
		titleView=(TextView) findViewById(R.id.txtTitle);
        titleView.setText("请选择好友");
		context = this;	
		avatarLoader = AvatarLoader.getInstance(context);
		LinearLayout back = (LinearLayout) this.findViewById(R.id.btnBack);
		sideBar=(SideBar)findViewById(R.id.sidebar);
		letterTv=(TextView)findViewById(R.id.letterTv);
		// The side bar shows the touched letter in letterTv.
		sideBar.setmTextDialog(letterTv);
		contactListView = (ListView) findViewById(R.id.contactlist);
		
		Intent it=getIntent();
		if(it!=null){
			redirectFlag=it.getIntExtra("redirectflag", 1);	
		}
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each friend's avatar bytes are loaded, from the user name and avatar URL, before the
		// first sort and display.
		contacts = FriendStore.getInstance(context).getFriends();
		for(int i=0;i<contacts.size();i++)
		{
			String name = contacts.get(i).contact.info.userName;
			String avatarUrl = contacts.get(i).contact.info.avatarUrl;
			contacts.get(i).contact.avatar = avatarLoader
					.loadAvatarBytes(name,avatarUrl);
		}
		refreshContactList();
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position=adapter.getPositionForSection(s.charAt(0));
				// -1 means no contact starts with that letter, and the list stays where it is.
				if(position!=-1){
					contactListView.setSelection(position);
				}
			}
		});
		contactListView.setOnItemClickListener(this);
	}	
	/**
	 * Sorts contacts in place first; the first call creates the adapter over that list, and later
	 * calls only tell it the data changed.
	 */
	private void refreshContactList() {
		Collections.sort(contacts, pinyinComparator);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new SelectContactAdapter(this, contacts);
			contactListView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A null item does nothing and the screen stays open.
		TextHolder textHolder = (TextHolder) adapter.getItem(position);
		if(textHolder!=null){
		if(redirectFlag>0)
		{
			String userId=String.valueOf(textHolder.contact.info.userId);
			JsBridgeHelper.getInstance(context).callback(userId);
		}else{
		Intent intent = new Intent();
		intent.putExtra("friend", textHolder.contact);
		// Uses RedpacketForwardActivity.ACTION_FORWARD as the result code; the caller reads the
		// contact from the "friend" extra.
		setResult(RedpacketForwardActivity.ACTION_FORWARD, intent);
		}
		finish();
		}
	}

}
