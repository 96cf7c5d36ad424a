/*
 * Settings screen that binds three toggles to the shared AppConfig.settings object and saves after
 * every change. It also offers cache clearing, logout, an about page and, when enabled, a manual
 * web-app update from a picked zip. onCreate attaches the listeners before syncToggles copies
 * stored values into the toggles, so the initial sync also runs through checkedListener. The
 * save-password and auto-login toggles are kept consistent: turning auto-login on forces
 * save-password on, and turning save-password off forces auto-login off. Turning the gesture lock
 * off requires the login password, which is compared against the hash held by ChatService.
 */
package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvovik.jsapi.core.JsApiContext;
import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.FXAlertDialog;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.ZipUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends BaseActivity {

	/**
	 * Set to this activity in onCreate before any listener can fire; dialogs, HUDs and started
	 * activities all use it.
	 */
	private Context context;
	private ToggleButton savePassToggle = null;
	private ToggleButton autoLoginToggle = null;
	private ToggleButton gestureToggle = null;
	private RelativeLayout aboutLayout = null;
	
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setttings);
		context = this;
		aboutLayout = (RelativeLayout) findViewById(R.id.rl_AboutTT);
		savePassToggle = (ToggleButton) findViewById(R.id.tgbtnSavePass);
		autoLoginToggle = (ToggleButton) findViewById(R.id.tgbtnAutoLogin);
		gestureToggle = (ToggleButton) findViewById(R.id.tgbtnOpenGestrue);

		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aboutLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,AboutTTActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		((RelativeLayout) findViewById(R.id.btnCacheClear)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showClearCacheDialog();
			}
		});
		((RelativeLayout) findViewById(R.id.btnLogout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		
		RelativeLayout updateWebAPP = (RelativeLayout) findViewById(R.id.btnUpdateWebAPP);
		updateWebAPP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pickZip = new Intent(Intent.ACTION_GET_CONTENT);  
				pickZip.setType("*/*");  
				pickZip.addCategory(Intent.CATEGORY_OPENABLE);  
				startActivityForResult(pickZip, 1);
			}
		});
		// Only the row's visibility changes; its click listener stays attached.
		if(!Flags.manualUpdateEnabled){
			updateWebAPP.setVisibility(View.GONE);
		}

		// Listeners go on before syncToggles, so any stored value that differs from a toggle's
		// current state is applied through checkedListener, which saves settings again.
		savePassToggle.setOnCheckedChangeListener(checkedListener);
		autoLoginToggle.setOnCheckedChangeListener(checkedListener);
		gestureToggle.setOnCheckedChangeListener(checkedListener);

		syncToggles();
	}

	/**
	 * Shared by all three toggles; it dispatches on the view id and saves AppConfig.settings after
	 * every case, including default.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.tgbtnSavePass:
				if (isChecked) {
					AppConfig.settings.savePassword = true;
				} else {
					AppConfig.settings.savePassword = false;
					// setChecked(false) re-enters this listener for the auto-login case, which
					// sets autoLogin to false again and saves, so the two values never end up with
					// auto-login on and save-password off.
					if (autoLoginToggle.isChecked()) {
						AppConfig.settings.autoLogin = false;
						autoLoginToggle.setChecked(false);
					}
				}
				break;

			case R.id.tgbtnAutoLogin:
				AppConfig.settings.autoLogin = isChecked;
				if (isChecked) {
					// Auto-login needs a stored password. Example: both toggles off, user turns
					// auto-login on; save-password is checked here, the listener re-enters and
					// saves, and both values end true.
					if (!savePassToggle.isChecked()) {
						savePassToggle.setChecked(true);
						AppConfig.settings.savePassword = true;
					}
				}
				break;

			case R.id.tgbtnOpenGestrue:
				if (isChecked) {
					gestureToggle.setChecked(true);
					AppConfig.settings.gestureLock = true;
				} else {
					// The password is asked for only if the lock was on. The save below runs now,
					// before the dialog is answered, while gestureLock is still true.
					if (AppConfig.settings.gestureLock) {
						showPasswordDialog();
					}
				}
				break;

			default:
				break;
			}
			AppConfig.settings.save();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Uses a non-cancelable confirmation dialog; OK deletes the current user's folder from
	 * FileUtils.getFilePath and logs out only if the deletion reports success.
	 */
	private void showClearCacheDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("操作确认");
		builder.setMessage("本操作会清空当前用户的缓存数据，清空完成后需要重新登录，是否要继续？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SVProgressHUD hud = new SVProgressHUD(context);
				hud.showWithStatus("执行中，请稍后...");
				if (FileUtils.deleteDir(FileUtils.getFilePath(AppConfig.userSession.userName, ""))) {
					hud.showSuccess("清空成功！");
					logout();
				} else {
					// On failure the user stays logged in and only sees the error HUD.
					hud.showError("发生错误，请手动清除！");
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Tears down session state in order: close and clear MainActivity, remove web cookies, stop
	 * both chat sessions and the voice player, drop the JS API context and unregister push. It
	 * then saves autoLogin as false before nulling settings, so the next start shows the login
	 * screen.
	 */
	private void logout() {
		if (AppConfig.currentActivity != null) {
			((MainActivity) AppConfig.currentActivity).closeActivity();
			AppConfig.currentActivity = null;
		}
		// CookieSyncManager.createInstance must have been called before CookieManager is used on
		// older Android releases.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		if (AppConfig.chatSession != null) {
			AppConfig.chatSession.stopChat();
		}
		if (AppConfig.teamChatSession != null) {
			AppConfig.teamChatSession.stopChat();
		}
		if (AppConfig.voicePlayer != null) {
			AppConfig.voicePlayer.release();
		}
		if (JsApiContext.current != null) {
			JsApiContext.current = null;
		}

		unregisterPush();

		AppConfig.settings.autoLogin = false;
		AppConfig.settings.save();
		// From here on AppConfig.settings is null; syncToggles returns early for that case.
		AppConfig.settings = null;

		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("action", "logout");
		startActivity(intent);
		finish();
	}

	/**
	 * Push teardown depends on the device maker. On Huawei an empty registration id is broadcast;
	 * on Xiaomi the MiPush client unregisters; other makers get nothing.
	 */
	private void unregisterPush() {
		if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
			Intent intent = new Intent(ttapplication.ACTION_PUSH_REGISTRATION_ID);
			Bundle b = new Bundle();
			b.putString("REGISTRATIONID", "");
			intent.putExtras(b);
			// setPackage limits delivery of the broadcast to receivers inside this app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
			com.xiaomi.mipush.sdk.MiPushClient.unregisterPush(context);
		}
	}

	/**
	 * show() runs first so the dialog window exists; setContentView then replaces its content with
	 * dialog_input.
	 */
	private void showPasswordDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.dialog_input);
		// 允许弹出软键盘
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		Button confirm = (Button) window.findViewById(R.id.btn_ok);
		titleView = (TextView) window.findViewById(R.id.tv_dialoginput_Title);
		titleView.setText("请输入登录密码");
		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.ll_cancel);
		final EditText inputEdit = (EditText) window.findViewById(R.id.dialg_input_edit);
		final Dialog dialog = alertDialog;
		// The keyboard request runs on a Timer thread 100 ms after the dialog has been shown.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) inputEdit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(inputEdit, 0);
			}
		}, 100);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 读取输入的密码
				String input = inputEdit.getText().toString().trim();
				// 进行MD5加密，并与本地的MD5码对比
				String inputHash;
				try {
					inputHash = HashUtils.hash(input);
					ChatService chatService = ChatService.getInstance(context);
					// The stored hash is lower-cased before the comparison, so HashUtils.hash must
					// return lower-case text for a match.
					String storedPasswordHash = chatService.getUserInfo().passwordHash.toLowerCase();
					// An empty hash skips both branches; the dialog is still closed below.
					if (!TextUtils.isEmpty(inputHash)) {
						if (!storedPasswordHash.equals(inputHash)) {
							// Wrong password: the listener's onApply opens FXAlertDialog with the
							// error message and EXTRA_CALLBACK set, and its one-argument
							// onCallback turns the toggle back on. Both depend on JsBridgeHelper
							// calling them after apply().
							JsBridgeHelper jsBridgeHelper = JsBridgeHelper.getInstance(context);
							jsBridgeHelper.setOnCallBackListener(new JsBridgeHelper.Listener() {
								
								@Override
								public void onCallback(Object result1, Object result2) {
									
								}
								
								@Override
								public void onCallback(Object result) {
									gestureToggle.setChecked(true);
								}
								
								@Override
								public void onApply() {
									context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("msg", "您输入的登录密码错误").putExtra(ttapplication.EXTRA_CALLBACK, true));
								}
							});
							jsBridgeHelper.apply();
						} else {
							// Correct password: the lock is switched off and saved. The toggle is
							// already off, so setChecked(false) changes nothing.
							gestureToggle.setChecked(false);
							AppConfig.settings.gestureLock = false;
							AppConfig.settings.save();
							dialog.cancel();
						}
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				// Reached on every path, including a NoSuchAlgorithmException, so the dialog
				// always closes after confirm.
				dialog.cancel();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-checking the toggle re-enters checkedListener, which sets gestureLock to true
				// and saves.
				gestureToggle.setChecked(true);
				dialog.cancel();
			}
		});
	}

	/**
	 * Copies the saved values into the toggles. It does nothing while settings is null, which is
	 * the state after logout.
	 */
	private void syncToggles() {
		if (AppConfig.settings == null) {
			return;
		}

		if (AppConfig.settings.savePassword) {
			savePassToggle.setChecked(true);
		} else {
			savePassToggle.setChecked(false);
		}

		if (AppConfig.settings.autoLogin) {
			autoLoginToggle.setChecked(true);
		} else {
			autoLoginToggle.setChecked(false);
		}

		if (AppConfig.settings.gestureLock) {
			gestureToggle.setChecked(true);
		} else {
			gestureToggle.setChecked(false);
		}
	}
	/**
	 * Only resultCode is checked. The picked Uri is resolved to a file path, a .zip suffix is
	 * required, and the file is unzipped into the web root. Every failure is reported through
	 * FXAlertDialog with titleIsCancel set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData(); 
				String path = FileHelper.getPath(context,uri);
				// The test is on the path text only and is case-sensitive, so a name ending in
				// ".ZIP" is rejected.
				if(path.endsWith(".zip")){
					File zipFile = new File(path);
					boolean unzipped = false;
					try {
						ZipUtils.unzip(zipFile,FileUtils.getWebRootPath());
						unzipped = true;
					} catch (Exception e) {
						unzipped = false;
						context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("titleIsCancel", true).putExtra("msg", "解压异常:"+e.toString()));
					}
					if(unzipped){
						SVProgressHUD hud = new SVProgressHUD(context);
						hud.showSuccess("手动更新成功！");
					}
				}else{
					context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("titleIsCancel", true).putExtra("msg", "解压异常:所选择的文件格式错误！"));
				}
				
			}
		} catch (Exception e) {
			// This outer catch covers failures outside the unzip step, such as resolving the Uri
			// to a path.
			context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("titleIsCancel", true).putExtra("msg", "解压异常:"+e.toString()));
		}
	}

}
