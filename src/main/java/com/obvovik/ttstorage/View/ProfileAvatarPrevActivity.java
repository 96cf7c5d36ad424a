/*
 * Shows a large zoomable avatar for the contact, group or official account passed in the
 * "profileavatar" extra. onCreate first shows the small image bytes carried by the ChatItem, or a
 * default drawable. For contacts and groups it then looks for a larger image in the file cache
 * and, if that is absent, starts an AvatarDownloader. Both paths post the cache file path to the
 * static avatarHandler with MSG_AVATAR_LOADED, which decodes that file into the static avatarView.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.PhotoViewControl.PhotoView;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProfileAvatarPrevActivity extends BaseActivity {
	public static final int MSG_AVATAR_LOADED = 100;
	/**
	 * Static so that the load methods and download threads can post to it; it reads msg.obj as a
	 * file path and does nothing for an empty path or a missing file.
	 */
	public static Handler avatarHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String path = msg.obj.toString();
			switch(msg.what){
			case MSG_AVATAR_LOADED:
				if(!TextUtils.isEmpty(path)){
					File file = new File(path);
					if(file.exists()){
						Bitmap bmp = BitmapUtils.loadBitmap(path);
						avatarView.setImageBitmap(bmp);
					}
				}
				break;
			}
		}
	};
	
	private Context context;
	/**
	 * Static so avatarHandler can reach it; each onCreate points it at the newest activity's view.
	 */
	private static PhotoView avatarView;	
	private TextView titleText = null;
	
	private ChatItem profileData;
	private LinearLayout moreBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatarpreview);
		context = this;
		avatarView = (PhotoView)findViewById(R.id.avatar_preview);
		avatarView.enable();
		
		titleText = (TextView) findViewById(R.id.txtTitle);
		moreBar = (LinearLayout) findViewById(R.id.navmore);
		moreBar.setVisibility(View.GONE);
		Intent intent = getIntent();
		Bitmap bitmap = null;
		
		if(intent != null){
			profileData = (ChatItem)intent.getSerializableExtra("profileavatar");
			
			// For contacts, a payload that fails to decode falls back to defaultface, just as a
			// missing payload does.
			if(profileData.type == ChatType.CONTACT.getCode()){
				titleText.setText("个人头像");
				byte[] payload = profileData.contact.avatar;
				if(payload != null){
					bitmap = BitmapUtils.toBitmap(payload);
					if(bitmap == null){
						Log.e("tt","ProfileAvatarPrevActivity bitmap is NULL !");
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultface);
						avatarView.setImageBitmap(bitmap);
					}
					else{
						avatarView.setImageBitmap(bitmap);
					}
					
				}
				else{
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultface);
					avatarView.setImageBitmap(bitmap);
				}
				loadFriendAvatar();
			}
			else if(profileData.type == ChatType.TEAM.getCode()) {
				titleText.setText("群聊头像");
				byte[] payload = profileData.team.payload;
				if(payload != null){
					bitmap = BitmapUtils.toBitmap(payload);
					if(bitmap == null){
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.groupdefault);
						avatarView.setImageBitmap(bitmap);
					}
					else{
						avatarView.setImageBitmap(bitmap);
					}
					
				}
				else{
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.groupdefault);
					avatarView.setImageBitmap(bitmap);
				}
				loadGroupAvatar();
			}
			else if(profileData.type == ChatType.OFFICAL.getCode()){
				titleText.setText("公众号头像");
				byte[] payload = profileData.official.payload;
				if(payload != null){
					bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length);
				}
				if(bitmap == null){
					Log.e("tt","ProfileAvatarPrevActivity bitmap is NULL !");
				}else{
					avatarView.setImageBitmap(bitmap);
				}
			}
		}
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ProfileAvatarPrevActivity.this.finish();
			}
		});
	}
	
	/**
	 * Without ExtendedInfo or an avatar URL, nothing is loaded. The cache file lives under the
	 * contact's user name. An existing file is posted at once; otherwise AvatarDownloader fetches
	 * avatarUrl into that file and posts afterwards.
	 */
	private void loadFriendAvatar() {
		int userId = -1;
		String avatarUrl = null;
		String account = null;
		ExtendedInfo info = profileData.contact.info;
		if(info != null){
			userId = info.userId;
			avatarUrl = info.avatarUrl;
			account = info.userName;
		}
		String filePath = null;
		if(!TextUtils.isEmpty(avatarUrl)){
			int idx = avatarUrl.lastIndexOf("/");
			// The cache key is the avatar URL's last path segment without its extension. For example,
			// ".../a/abc.jpg" gives "abc". idx > 0 requires an extension and a name that does not
			// start with ".".
			String fileName = avatarUrl.substring(idx + 1, avatarUrl.length());
			idx = fileName.lastIndexOf(".");
			if(idx > 0){// 是合法token的情况下
				String baseName = fileName.substring(0, idx);
				filePath = FileUtils.getContactAvatarPath(account, baseName);
				File file = new File(filePath);
				if(!file.exists()){//没有文件的情况下去下载
					new AvatarDownloader(filePath, avatarUrl).start();
				}
				else{
					Message msg = new Message();
					msg.what = MSG_AVATAR_LOADED;
					msg.obj = filePath;
					avatarHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * 群组大头像下载
	 */
	private void loadGroupAvatar() {
		TeamInfo teaminfo = profileData.team.settings;
		String filePath = null;
		if(teaminfo != null){
			int teamId = teaminfo.id; //群组id
			String url = teaminfo.icon;//群组头像url
						
			if(!TextUtils.isEmpty(url)){//解析名称
				int idx = url.lastIndexOf("/");
				// url now holds only the last segment, so the download below takes teaminfo.icon
				// for the full address. The cache key is the group id plus the name without
				// extension, so ".../g/icon12.png" gives "icon12".
				url = url.substring(idx + 1, url.length());
				idx = url.lastIndexOf(".");
				if(idx > 0){// 是合法url的情况下
					String baseName = url.substring(0, idx);
					filePath = FileUtils.getTeamAvatarPath(String.valueOf(teamId), baseName);
					File file = new File(filePath);
					if(!file.exists()){//没有文件的情况下去下载
						new AvatarDownloader(filePath, teaminfo.icon).start();
					}
					else{
						Message msg = new Message();
						msg.what = MSG_AVATAR_LOADED;
						msg.obj = filePath;
						avatarHandler.sendMessage(msg);
					}
				}
			}
			
		}
	}
	
	/**
	 * 头像下载线程
	 *
	 */
	public class AvatarDownloader extends Thread {
		private String filePath;
		private String url;
		
		public AvatarDownloader(String filePath, String url) {
			super();
			this.filePath = filePath;
			this.url = url;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				URL imageUrl = new URL(url);
				conn = (HttpURLConnection) imageUrl.openConnection();
				// 0 means the connect waits without limit.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// Only what decodes as an image is written, so that no empty file is cached as the avatar.
				if (bitmap != null) {
					try (FileOutputStream out = new FileOutputStream(filePath)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				Log.i("tt","好友/群组大头像下载异常" + e.toString());
				// The finally block still runs after this return.
				return;
			}
			finally{
				// Posts whenever the target file exists afterwards, which also covers a file left
				// by an earlier run when this download failed.
				if (conn != null) {
					conn.disconnect();
				}
				File dest = new File(filePath);
				if(dest.exists()){
					Message msg = new Message();
					msg.what = MSG_AVATAR_LOADED;
					msg.obj = filePath;
					avatarHandler.sendMessage(msg);
				}
			}
		}
		
		
	}
}
