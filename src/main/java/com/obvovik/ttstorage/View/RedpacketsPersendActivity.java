/*
 * Lets the user send a red packet to one contact. The amount and greeting typed here are turned
 * into a web page address, and the payment itself happens in MyWebBrowserActivity. The ChatItem
 * passed in under "redpacketreceive" supplies the peer's user id. A receiver registered in
 * onCreate and removed in onDestroy waits for the hybrid "redpackage"/"success" broadcast. It then
 * stores a red-packet chat record for the peer, sends it through ChatService, announces it with
 * two broadcasts and closes the screen. The greeting chosen at send time is kept in a field so
 * that record can carry it.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.SendType;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.utils.Utils.SystemBarTint;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketsPersendActivity extends BaseActivity {
	private TextView titleView = null;
	private TextView contentView=null;
	private EditText amountEdit=null;
	private TextView amountHint=null;
	private Button sendButton;
	/**
	 * Same peer id as peerUserId, in string form, for the touserid query parameter.
	 */
	private String toUserId=null	;	
	private int peerUserId=0;//对方用户id
	/**
	 * Set when the send button is pressed and reused as the content of the chat record built after
	 * the success broadcast; it stays null if that broadcast arrives without a prior send from
	 * this screen.
	 */
	private String title=null;
	public ChatItem redpacketReceive;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpackets_persend);
		context=this;
		// Registered before any view setup so a success broadcast is caught for the whole life of
		// the activity; onDestroy is the only place it is removed.
		registerHybridReceiver();
		titleView=(TextView) findViewById(R.id.txtTitle);
        titleView.setText("发红包");
        
        LinearLayout back = (LinearLayout) this.findViewById(R.id.btnBack);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish(); 
            }});
        
        Intent it=getIntent();
        if(it!=null){
        	redpacketReceive=(ChatItem)it.getSerializableExtra("redpacketreceive");
        	toUserId=String.valueOf(redpacketReceive.contact.info.userId);
        	peerUserId=redpacketReceive.contact.info.userId;
        }
        
        sendButton=(Button) findViewById(R.id.button_redpersonsend);
        amountHint=(TextView) findViewById(R.id.tv_input_number);
        amountEdit=(EditText)findViewById(R.id.et_enter_value);
        amountEdit.addTextChangedListener(new AmountTextWatcher());
        contentView=(TextView) findViewById(R.id.et_redpacket_content);
        contentView.addTextChangedListener(new AmountTextWatcher());
        sendButton.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyWebBrowserActivity.class);
				// A blank or whitespace-only greeting falls back to a fixed default title; a
				// non-blank one is kept untrimmed.
				if(	!TextUtils.isEmpty(contentView.getText().toString().trim())){
					title=contentView.getText().toString();
				}else{
					title="大吉大利 财源滚滚";
				}
			    try {
			    	// Both typ and count carry the person send-type code, and only the title is
			    	// URL-encoded; amt is the raw trimmed text, which the watcher keeps to at most
			    	// two decimals.
			    	intent.putExtra("url", AppConfig.redPacketSendPath+"?typ="+SendType.SEND_TYP_PERSON.getCode()+"&title="+URLEncoder.encode(title, "UTF-8")+"&amt="+amountEdit.getText().toString().trim()+"&touserid="+toUserId+"&count="+SendType.SEND_TYP_PERSON.getCode());
			    } catch (UnsupportedEncodingException e) {
			    	// UTF-8 is always there
			    }
			    // The web activity is started even if encoding threw, in which case the intent has
			    // no url extra.
			    startActivity(intent);				
			}});
        initStatusBar();
		}
	@Override
	protected void onDestroy() {
		// Pairs with registerHybridReceiver in onCreate; unregistering a receiver that was never
		// registered throws, so the two calls must stay together.
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	private PersendMessageReceiver messageReceiver;
	public void registerHybridReceiver() {
		messageReceiver=new PersendMessageReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
		// From Android 13 a runtime receiver must declare whether it is exported, and NOT_EXPORTED
		// limits delivery to this app; older versions instead require senders to hold the
		// package's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}		
	class AmountTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {					
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Normalises the amount text and updates the hint and the button; each setText here
		 * re-enters this method with the new text before the current call carries on.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The greeting's changes come here too: what is checked and shown is the amount.
			s = amountEdit.getText();
			boolean isFillAmount=false;
			Double currentAmount=0d;
			if(amountEdit.getText().length()>0){
				isFillAmount=true;
			}
			// Keeps at most two digits after the dot: in "12.345" the dot is at index 2 and 6 - 1
			// - 2 = 3 digits follow, so the text is cut to subSequence(0, 5) = "12.34" and the
			// cursor is moved to the end.
			int indexOfPoint = s.toString().indexOf(".");		
			if (s.toString().contains(".")&&(s.length() - 1 - indexOfPoint) > 2) {
				s = s.toString().subSequence(0,s.toString().indexOf(".") + 3);
				amountEdit.setText(s);
				amountEdit.setSelection(s.length());
			}
			//如果"."在起始位置,则起始位置自动补0
			if (s.toString().trim().substring(0).equals(".")) {
				s = "0" + s;
				amountEdit.setText(s);
				amountEdit.setSelection(2);
			}

			// A leading zero may only be followed by a dot: "05" is cut back to "0" and the method
			// returns, while "0.5" passes through.
			if (s.toString().startsWith("0")&& s.toString().trim().length() > 1) {
				if (!s.toString().substring(1, 2).equals(".")) {
					amountEdit.setText(s.subSequence(0, 1));
					amountEdit.setSelection(1);
					return;
				}
			}
		
			// An empty field keeps currentAmount at 0; any other text reaching this point is
			// parsed with Double.valueOf.
			if(!amountEdit.getText().toString().equals("")){
				currentAmount=Double.valueOf(amountEdit.getText().toString());
			}
			//给控件赋值
			if(isFillAmount){
				// Amounts above 200.00 still show in the hint but disable sending: "200" enables
				// the button and shows "¥200.00", while "200.01" disables it.
				if(currentAmount>200.00){
					sendButton.setEnabled(false);
					amountHint.setText("¥"+formatAmount(currentAmount));
				}else{
					sendButton.setEnabled(true);
					amountHint.setText("¥"+formatAmount(currentAmount));
				}
			}else{
				// An empty field disables sending and resets the hint to zero.
				sendButton.setEnabled(false);
				amountHint.setText("¥0.00");
			}
			

		}
		
	}	
	/**
	 * Always gives two decimals through the "0.00" pattern: 5 becomes "5.00" and 12.3 becomes
	 * "12.30".
	 */
	public static String formatAmount(double value){
		DecimalFormat formatter=new DecimalFormat("0.00");
		return formatter.format(value);
	}
	/**
	 * Makes the status bar translucent on KitKat and later, then paints it with the red-packet
	 * colour through SystemBarTint.
	 */
	private void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatusBar(true);
		}
		SystemBarTint tintManager = new SystemBarTint(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.redpacket_systemBar_color);
	}

	/**
	 * Sets or clears only the FLAG_TRANSLUCENT_STATUS bit, leaving the other window flags as they
	 * were, then reapplies the attributes.
	 */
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
	 * Turns a successful person-type payment reported by the web page into a stored and sent chat
	 * message.
	 */
	public class PersendMessageReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if ("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED".equals(intent.getAction())) {
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String objstr = intent.getStringExtra("obj");
				JSONObject obj = null;
				try {
					// An empty obj extra ends handling; a parse failure leaves obj null, which
					// skips the success branch below.
					if(android.text.TextUtils.isEmpty(objstr)) return;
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
						// The type arrives as text and is compared with the person send-type code;
						// any other type is ignored and the screen stays open.
						int amountType=Integer.parseInt(obj.optString("type"));
						
							if (amountType==SendType.SEND_TYP_PERSON.getCode()) {
								ChatRecord msg = new ChatRecord();							
								
								  // The record is addressed by the peer's user id, marked unread
								  // and tagged as a red-packet message whose packet is still
								  // unopened, with the greeting as content and the packet id as
								  // dealId.
								  msg.rank=TimeUtils.currentTime();
								  msg.msgId = peerUserId;
								  msg.readable = false;
								  msg.groupId = MessageType.RED_PACKET_MSG.getCode();
								  msg.isRead = false;								 
								  msg.content=title;
								  msg.extra.dealFlag =TeamNotifyType.RPUNOPENED.getCode();
								  msg.extra.dealId =redpacketId;									  
							
								int timestamp = MessageStore.getInstance(context).saveContactMessageAndNotify(msg);
								// A positive timestamp from the store means the record was saved;
								// only then is it sent and announced, first to
								// COMMON_OBJECT_ACTION listeners and then to
								// CHAT_REDPACKET_RECEIVED listeners.
								if (timestamp > 0) {
									msg.timestamp = timestamp;
									ChatService.getInstance(context).sendChatMessage(msg);
									
									Intent sessionIntent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
									sessionIntent.putExtra("object", msg);
									context.sendBroadcast(sessionIntent);
									
									Intent redpacketIntent=new Intent("com.obvovik.ttstorage.CHAT_REDPACKET_RECEIVED");
									redpacketIntent.putExtra("object", msg);
									context.sendBroadcast(redpacketIntent);
			                    } 									
								// Closes the screen once the person-type result arrives, whether
								// or not the save succeeded.
								finish();
							}
					}
				}
			}
		}

	}
}
