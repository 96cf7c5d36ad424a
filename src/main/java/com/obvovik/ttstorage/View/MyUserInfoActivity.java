/*
 * Shows the signed-in user's profile (account name, QR code, nickname, real name, masked mobile,
 * signature and blurred avatar), reading everything from AppConfig.userSession when the screen is
 * built. Tapping a row opens a web page, an avatar preview or a QR-code screen, or starts a
 * network request whose reply arrives on the handler and opens a bank-card or product page. Edits
 * made elsewhere reach this screen only through broadcasts caught by UpdateReceiver, which
 * refreshes the views, writes the new values back into the shared session and re-broadcasts some
 * of them. The receiver is registered in onCreate and released in onDestroy.
 */
package com.obvovik.ttstorage.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.jsapi.webview.WebBrowserActivity;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.QRCodeUtil;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.network.NetworkRequestThread;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class MyUserInfoActivity extends BaseActivity {
	private RelativeLayout avatarLayout;
	private RelativeLayout nicknameLayout;
	private RelativeLayout bankLayout;
	private RelativeLayout mobileLayout;
	private RelativeLayout emailLayout;
	private RelativeLayout tradePasswordLayout;
	private RelativeLayout loginPasswordLayout;
	private ImageView qrCodeView;
	/**
	 * Created in the constructor; the password branch of UpdateReceiver uses its own local
	 * UserInfo from ChatService instead of this field.
	 */
	private UserInfo userInfo;
	private TextView titleView = null;
	private ImageView avatarView;
	private TextView ttNumberView;
	private TextView nickView;
	private TextView realNameView;
	private TextView phoneView;
	private TextView mailView;
	private TextView signView;
	private RelativeLayout signLayout;
	private Context context;
	private UpdateReceiver updateReceiver;
	private SVProgressHUD progressHud;
	private RelativeLayout nameLayout;

	public MyUserInfoActivity(){
		userInfo = new UserInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		// Created before initViews and the receiver registration, because UpdateReceiver calls
		// progressHud as soon as a modify broadcast arrives.
		progressHud = new SVProgressHUD(this);
		context = this;
		initViews();
		// Registered after initViews so that the views the receiver writes to are already bound
		// when the first broadcast is delivered.
		registerUpdateReceiver();
	}

	@Override
	public void onDestroy() {
		Log.i("tt","MyUserInfoActivity界面 onDestroy");
		// Unregistering matches the registration in onCreate, so the activity does not leak a
		// receiver that still holds its views.
		if(updateReceiver!=null){
			unregisterReceiver(updateReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 注册头像变化以及用户信息修改广播
	 */
	public void registerUpdateReceiver(){
		// Keeps the instance in a field because onDestroy must unregister the same object.
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Priority 1000 only affects ordered broadcasts, placing this receiver among the first to
		// get them.
		intentFilter.setPriority(1000);
		intentFilter.addAction("com.obvovik.USER_AVATAR_UPDATE");
		intentFilter.addAction("com.obvovik.ttstorage.HYBIRD_MESSAGE_MODIFY");
		// From Android 13 a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// On older releases, requiring this package-scoped permission as the broadcaster
			// permission means only senders holding it can deliver these actions.
			registerReceiver(updateReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}


	/**
	 * 广播接收器
	 */
	class UpdateReceiver extends BroadcastReceiver{
		/**
		 * Handles two actions: an avatar refresh that reloads the file from disk, and a modify
		 * message whose module, evt and modifyinfo extras say which field changed. Only module
		 * "myinfo" is acted on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obvovik.USER_AVATAR_UPDATE".equals(action)){
				String avatarFile = FileUtils.getFilePath(FileUtils.avatarDir,AppConfig.userSession.userName);
				if (new File(avatarFile).exists()) {
					Bitmap bitmap = BitmapUtils.loadBitmap(avatarFile);
					// The avatar is always shown blurred with radius 10, the same way initViews
					// draws it.
					Bitmap backgroundBitmap = BitmapUtils.blur(bitmap, 10.0f);
					// The source bitmap is recycled right after blurring to free its pixel memory;
					// only the blurred result is put on screen.
					bitmap.recycle();
					avatarView.setImageBitmap(backgroundBitmap);
				}
			}else if("com.obvovik.ttstorage.HYBIRD_MESSAGE_MODIFY".equals(action)){
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String modifyInfo = intent.getStringExtra("modifyinfo");
				if(module.equals("myinfo")){
					if(evt.equals("changenickname")){
						// A non-empty nickname goes into the session and is re-broadcast as
						// USER_NICKNAME_UPDATE so other screens can refresh. An empty one only
						// clears this view and leaves the session as it was.
						if(!TextUtils.isEmpty(modifyInfo)){
							nickView.setText(modifyInfo);
							AppConfig.userSession.nickName = modifyInfo;
							Intent messageIntent =new Intent("com.obvovik.USER_NICKNAME_UPDATE");
							messageIntent.putExtra("message", "nicknameUpdate");//发广播通知更新
							MyUserInfoActivity.this.context.sendBroadcast(messageIntent);
						}else{
							nickView.setText("");
						}
						// The success notice is shown whether or not the new value was empty.
						progressHud.showSuccess("更新成功");
					}else if(evt.equals("changesign")){
						if(!TextUtils.isEmpty(modifyInfo)){
							signView.setText(modifyInfo);
							AppConfig.userSession.sign = modifyInfo;
							Intent signIntent =new Intent("com.obvovik.USER_SIGN_UPDATE");
							signIntent.putExtra("message", "signUpdate");
							MyUserInfoActivity.this.context.sendBroadcast(signIntent);
						}else{
							signView.setText("");
						}
						progressHud.showSuccess("更新成功");
					}else if(evt.equals("changemobile")){
						if(!TextUtils.isEmpty(modifyInfo)){
							AppConfig.userSession.mobile = modifyInfo;
							// Same masking as initViews: characters 3 to 6 are replaced by stars,
							// so "13812345678" becomes "138****5678".
							String mobile = modifyInfo.substring(0, 3)+"****"+modifyInfo.substring(7, modifyInfo.length());
							phoneView.setText(mobile);
						}else{
							phoneView.setText("");
						}
						progressHud.showSuccess("更新成功");
					}else if(evt.equals("changemail")){
						// Email changes update only the view: nothing is written to the session
						// and no success notice is shown.
						if(!TextUtils.isEmpty(modifyInfo)){
							mailView.setText(modifyInfo);
						}else{
							mailView.setText("");
						}
					}else if(evt.equals("changeloginpwd")){
						// Only a 32-character value is accepted. It is stored lower-cased on the
						// ChatService user info and pushed into both the chat and team-chat
						// sessions, so both see the same value; any other length is ignored with
						// no notice.
						if(!TextUtils.isEmpty(modifyInfo)&&modifyInfo != null && modifyInfo.length() == 32){
							UserInfo userInfo = ChatService.getInstance(MyUserInfoActivity.this.context).getUserInfo();
							userInfo.passwordHash = modifyInfo.toLowerCase();
							AppConfig.chatSession.setUserInfo(userInfo);
							AppConfig.teamChatSession.setCurrentUser(userInfo);
							progressHud.showSuccess("更新成功");
						}
					}
				}
			}
		}
	}

	/**
	 * Binds every view and fills it once from AppConfig.userSession. Later changes arrive only
	 * through UpdateReceiver, never by re-reading the session.
	 */
	private void initViews() {
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText("个人信息");
		LinearLayout backbtn = (LinearLayout)findViewById(R.id.btnBack);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		avatarView = (ImageView)findViewById(R.id.iv_avatar);
		ttNumberView = (TextView)findViewById(R.id.tv_ttnumber);
		nickView = (TextView)findViewById(R.id.tv_nick);
		realNameView = (TextView)findViewById(R.id.tv_myinfoname);
		phoneView = (TextView)findViewById(R.id.tv_phonenumb);
		mailView = (TextView)findViewById(R.id.tv_changemail);
		signView = (TextView)findViewById(R.id.tv_changesign);
		qrCodeView = (ImageView)findViewById(R.id.iv_avatar_qr_code);

		ttNumberView.setText(AppConfig.userSession.userName);
		// The QR image is optional; when createMyQRCode returns null the view keeps its layout
		// default.
		Bitmap qrCodeBitmap = QRCodeUtil.createMyQRCode();
		if (qrCodeBitmap != null) {
			qrCodeView.setImageBitmap(qrCodeBitmap);
		}
		if (!TextUtils.isEmpty(AppConfig.userSession.nickName)) {
			nickView.setText(AppConfig.userSession.nickName);
		} else {
			nickView.setText("");
		}
		// The real name is shown only when both surname and given name are present, joined with no
		// separator; in every case the text size is set to 14.
		if (!TextUtils.isEmpty(AppConfig.userSession.surname)&&!TextUtils.isEmpty(AppConfig.userSession.givenName)) {
			realNameView.setText(AppConfig.userSession.surname+AppConfig.userSession.givenName);
			realNameView.setTextSize(14.0f);
		} else {
			realNameView.setText("");
			realNameView.setTextSize(14.0f);
		}
		if(!TextUtils.isEmpty(AppConfig.userSession.mobile)){
			// Keeps the first three digits and everything from index 7 on, so an 11-digit number
			// shows as "138****5678".
			String mobile = AppConfig.userSession.mobile.substring(0, 3)+"****"+AppConfig.userSession.mobile.substring(7, AppConfig.userSession.mobile.length());
			phoneView.setText(mobile);
		}else{
			phoneView.setText("");
		}

		if(!TextUtils.isEmpty(AppConfig.userSession.sign)){
			signView.setText(AppConfig.userSession.sign);
		}else{
			signView.setText("");
		}
		String avatarFile = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
		// With no avatar file the view keeps its layout image.
		if (new File(avatarFile).exists()) {
			Bitmap bitmap = BitmapUtils.loadBitmap(avatarFile);//读取图片
			Bitmap backgroundBitmap = BitmapUtils.blur(bitmap, 10.0f);
			bitmap.recycle();
			avatarView.setImageBitmap(backgroundBitmap);
		}
		avatarLayout = (RelativeLayout)findViewById(R.id.re_avatar);
		// Every row gets its own ItemClickListener; the listener tells rows apart by view id.
		avatarLayout.setOnClickListener(new ItemClickListener());
		nicknameLayout = (RelativeLayout)findViewById(R.id.re_nicknameinfo);
		nicknameLayout.setOnClickListener(new ItemClickListener());
		signLayout = (RelativeLayout)findViewById(R.id.re_changesign);
		signLayout.setOnClickListener(new ItemClickListener());
		bankLayout = (RelativeLayout)findViewById(R.id.re_bindbank);
		bankLayout.setOnClickListener(new ItemClickListener());
		mobileLayout = (RelativeLayout)findViewById(R.id.re_changemobile);
		mobileLayout.setOnClickListener(new ItemClickListener());
		emailLayout = (RelativeLayout)findViewById(R.id.re_changeemail);
		emailLayout.setOnClickListener(new ItemClickListener());
		tradePasswordLayout = (RelativeLayout)findViewById(R.id.re_changebuspws);
		tradePasswordLayout.setOnClickListener(new ItemClickListener());
		loginPasswordLayout = (RelativeLayout)findViewById(R.id.re_changeloginpws);
		loginPasswordLayout.setOnClickListener(new ItemClickListener());
		nameLayout = (RelativeLayout)findViewById(R.id.re_name);
		nameLayout.setOnClickListener(new ItemClickListener());
	}

	/**
	 * Routes each profile row to its destination. Most rows open WebBrowserActivity with the page
	 * path plus "?" and AppConfig.androidParam, while the bank row starts requestBinding and waits
	 * for the handler.
	 */
	class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.re_avatar:
					String headPicPath = FileUtils.getFilePath(FileUtils.avatarDir,
							AppConfig.userSession.userName);
					if(new File(headPicPath).exists()){
						// The saved avatar file is decoded unblurred and re-encoded as JPEG at
						// quality 100, so the preview gets the full image as a byte array in the
						// "bitmap" extra.
						Bitmap bitmap = BitmapFactory.decodeFile(headPicPath);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
						byte[] bytes = bos.toByteArray();
						Intent intentAvatar = new Intent(MyUserInfoActivity.this,AvatarPreviewActivity.class);
						intentAvatar.putExtra("bitmap", bytes);
						startActivity(intentAvatar);
					}else {
						// With no avatar file on disk, the shared MainActivity.defaultAvatar is
						// encoded and previewed the same way.
						Bitmap bitmap = MainActivity.defaultAvatar;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
						byte[] bytes = bos.toByteArray();
						Intent intentAvatar = new Intent(MyUserInfoActivity.this,AvatarPreviewActivity.class);
						intentAvatar.putExtra("bitmap", bytes);
						startActivity(intentAvatar);
					}
					break;
				case R.id.re_name:
					// The real-name row opens the QR-code creation screen, not an editor for the
					// name.
					Intent intentQRCode = new Intent(context,UserQRCodeCreateActivity.class);
					startActivity(intentQRCode);
					break;
				case R.id.re_nicknameinfo:
					Intent intentNick = new Intent(context, WebBrowserActivity.class);
					intentNick.putExtra("url", AppConfig.changeNamePagePath + "?" + AppConfig.androidParam);
					intentNick.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentNick.putExtra("title", "修改昵称");
					startActivity(intentNick);
					break;
				case R.id.re_changesign:
					Intent intentSign = new Intent(context, WebBrowserActivity.class);
					intentSign.putExtra("url", AppConfig.changeSignPagePath + "?" + AppConfig.androidParam);
					intentSign.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentSign.putExtra("title", "修改签名");
					startActivity(intentSign);
					break;
				case R.id.re_changeemail:
					Intent intentMail = new Intent(context, WebBrowserActivity.class);
					intentMail.putExtra("url", AppConfig.changeMailPagePath + "?" + AppConfig.androidParam);
					intentMail.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentMail.putExtra("title", "修改邮箱");
					startActivity(intentMail);
					break;
				case R.id.re_bindbank:
					requestBinding("rebindbank");
					break;
				case R.id.re_changemobile:
					Intent intentMobile = new Intent(context, WebBrowserActivity.class);
					// Changing the mobile number first opens an identity-check page rather than an
					// edit page.
					intentMobile.putExtra("url", AppConfig.validPwdPagePath + "?" + AppConfig.androidParam);
					intentMobile.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentMobile.putExtra("title", "身份验证");
					startActivity(intentMobile);
					break;
				case R.id.re_changebuspws:
					Intent intentTradePassword = new Intent(context, WebBrowserActivity.class);
					intentTradePassword.putExtra("url", AppConfig.modifyTradePswPagePath + "?" + AppConfig.androidParam);
					intentTradePassword.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentTradePassword.putExtra("title", "身份验证");
					startActivity(intentTradePassword);
					break;
				case R.id.re_changeloginpws:
					// Only the login-password row uses MyWebBrowserActivity, while still passing
					// WebBrowserActivity.TYPE_NORMAL as the type.
					Intent intentWeb = new Intent(context, MyWebBrowserActivity.class);
					intentWeb.putExtra("url", AppConfig.modifyPwdPagePath + "?" + AppConfig.androidParam);
					intentWeb.putExtra("type", WebBrowserActivity.TYPE_NORMAL);
					intentWeb.putExtra("title", "修改登录密码");
					startActivity(intentWeb);
					break;
			}
		}
	}
	/**
	 * 处理绑定请求的返回结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.obj.toString());
				//获取返回的值
				String responseData = json.optString("ResponseData");
				String url="";
				if(msg.what==2){
					url=AppConfig.bankCardPagePath;
				}else if (msg.what==1){
					url = AppConfig.selectProductsPagePath;
				}
				if(msg.what != -1){
					// ResponseData "0" sends the user to the bind-bank-card page with the chosen
					// page as backurl, for example bindBankCardPagePath + "?backurl=" +
					// bankCardPagePath when what is 2. Any other value opens the chosen page
					// directly.
					if(responseData.equals("0")){
						Intent pageIntent = new Intent(context,WebBrowserActivity.class);
						pageIntent.putExtra("url", AppConfig.bindBankCardPagePath+"?backurl="+url);
						pageIntent.putExtra("type",WebBrowserActivity.TYPE_NORMAL);
						MyUserInfoActivity.this.startActivity(pageIntent);
					}else{
						Intent pageIntent = new Intent(context,WebBrowserActivity.class);
						pageIntent.putExtra("url", url);
						pageIntent.putExtra("type",WebBrowserActivity.TYPE_NORMAL);
						MyUserInfoActivity.this.startActivity(pageIntent);
					}
				}else{
					// The handler was built with the no-argument constructor on the main thread,
					// so this already runs there; runOnUiThread then simply runs the notice at
					// once.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							SVProgressHUD hud = new SVProgressHUD(context);
							hud.showError("数据请求失败");
						}
					});
				}
			} catch (Exception e) {
				// A malformed reply, or a null msg.obj, ends here with the same error notice as
				// what == -1.
				e.printStackTrace();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						SVProgressHUD hud = new SVProgressHUD(context);
						hud.showError("数据请求失败");
					}
				});
			}

		}
	};
	/**
	 * 进行绑定流程的请求
	 */
	public void requestBinding(String type){
		// The type string ("rebindbank" from the bank row) and a fresh auth token go to
		// NetworkRequestThread along with handler, so the reply is handled by handleMessage above.
		// The request runs off the main thread and this method returns at once.
		String authToken = ttapplication.buildAuthToken(this.context);
		NetworkRequestThread thread = new NetworkRequestThread(handler,authToken,type);
		thread.start();
	}
}
