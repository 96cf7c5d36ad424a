/*
 * Shows an avatar full screen and lets the user replace it through a crop-and-upload flow. A
 * serialized ChatItem in the intent selects team mode, where the team's stored bytes show first
 * and a larger cached or downloaded file may replace them. Without one, raw bitmap bytes from the
 * intent are shown as the user's own avatar. A cropped image is kept in pendingBitmap, sent as
 * Base64 by a network task, and the server's XML reply comes back to the handler. Only on a
 * success code does the handler save the image locally and broadcast an update.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.PhotoViewControl.PhotoView;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD.SVProgressHUDMaskType;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.utils.Utils.ByteUtils;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvatarPreviewActivity extends BaseActivity {
	
	private Context context;
	private TextView titleView=null;
	private PhotoView avatarView;
	
	/**
	 * Message code whose obj is a local file path to show; posted by loadCachedTeamAvatar and
	 * AvatarDownloadThread.
	 */
	public static final int IMAGE_LOADED = 100;
	/**
	 * Null means the user's own avatar is being previewed; non-null selects the team paths in
	 * onCreate and onActivityResult.
	 */
	public ChatItem chatItem = null;
	/**
	 * Holds the cropped image from the REQUEST_CROP result until the server answers, so it is
	 * saved locally only after a successful reply.
	 */
	public Bitmap pendingBitmap= null; 
	private String account = "";
	
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;
	
	private LinearLayout backButton;
	private LinearLayout moreButton;
	private ImageView moreIcon;
	private String avatarPath;
	
	private Uri photoUri;
	private SVProgressHUD progressHud;
	
    /**
     * Created with the no-argument constructor on the activity's thread, so network replies and
     * download results run on the UI thread and may touch views.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				// A null result (blank or unparsable reply) falls through to the error branch
				// below.
				UploadResponse teamAvatarResponse = parseUploadResponse(msg.obj.toString());
				//将返回的地址替换为小图
				if (teamAvatarResponse != null && teamAvatarResponse.url != null) {
					teamAvatarResponse.url=teamAvatarResponse.url.replace(".png","s.png");
				}
				if (teamAvatarResponse != null && "0000".equals(teamAvatarResponse.retCode)) {
					// A second request sets the team's icon to the returned URL; its reply arrives
					// on this same handler.
					new NetworkTasks.TeamOperationTask(handler, account, String.valueOf(chatItem.team.settings.id), "modicon", teamAvatarResponse.url)
							.start();
				} else {
					progressHud.showError("头像上传失败", SVProgressHUDMaskType.GradientCancel);
				}
		break;
			case 0:
				// Only the RETCODE is read here; parseRetCode returns null on bad input, which
				// fails the "0000" comparison.
				String retCode = parseRetCode(msg.obj.toString());
				if ("0000".equals(retCode)) {
					// The local file and broadcast change only after the server accepts, so a
					// failed upload leaves the old avatar on disk.
					saveUserAvatar(pendingBitmap);
					progressHud.showSuccess("头像已上传");
				} else {
					progressHud.showError("头像上传失败", SVProgressHUDMaskType.GradientCancel);
				}
				break;
			case 11:
				String teamAvatarUrl=msg.obj.toString();
				chatItem.team.settings.icon=teamAvatarUrl;
				TeamStore.getInstance(context).updateAvatarUrl(chatItem.team.settings.id, teamAvatarUrl);
				// Stored as 64×64; saveTeamAvatar also appends "64" to the file name, keeping it
				// apart from the full-size cache file.
				Bitmap smallAvatar = BitmapUtils.scale(pendingBitmap, 64, 64);
				saveTeamAvatar(smallAvatar,teamAvatarUrl);
				progressHud.showSuccess("头像已上传");
			case IMAGE_LOADED:
				String path=msg.obj.toString();
				// An empty path or a missing file leaves the current image unchanged without any
				// message.
				if(!TextUtils.isEmpty(path)){
					File file = new File(path);
					if (file.exists()) {
						Bitmap bmp=BitmapUtils.loadBitmap(path);
						avatarView.setImageBitmap(bmp);
					}
				}
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatarpreview);
		context=this;	
		progressHud=new SVProgressHUD(context);
		// Passed as the account in the team "modicon" request sent from the handler.
		account= ChatService.getInstance(context).getUserInfo().name;
		titleView=(TextView)findViewById(R.id.txtTitle);
		avatarView=(PhotoView)findViewById(R.id.avatar_preview);
		backButton=(LinearLayout)findViewById(R.id.btnBack);
		moreButton=(LinearLayout)findViewById(R.id.navmore);
		moreIcon=(ImageView)findViewById(R.id.topbar_navmore);
		avatarView.enable();
		
		Intent intent = getIntent();
		if(intent!=null)
		{
		    // When absent, the intent must carry a "bitmap" byte array instead.
		    chatItem = (ChatItem) intent.getSerializableExtra("withitem");
		    if( chatItem!= null){
		    	//群聊 
				if(chatItem.type == ChatType.TEAM.getCode()) {
					titleView.setText("群聊头像");
					// The stored bytes show at once; loadCachedTeamAvatar may later replace them
					// through an IMAGE_LOADED message.
					if(chatItem.team.payload != null) {
					  //加载本地头像
					  avatarView.setImageBitmap(BitmapUtils.toBitmap(chatItem.team.payload));
					}
					else {
					  //加载内置群聊默认头像
					  avatarView.setImageBitmap(MainActivity.defaultGroupAvatar);
					}
					// A chatItem of any other type leaves both title and image as laid out.
					loadCachedTeamAvatar();
				}
		    }
		    else
		    {
		    	byte[] bitmapBytes = intent.getByteArrayExtra("bitmap");
		    	Bitmap bitmap=BitmapFactory.decodeByteArray(bitmapBytes,0, bitmapBytes.length);
		    	// A decode failure is only logged, leaving the view empty.
		    	if(bitmap==null){
		    		Log.e("tt", "bitmap is NULL !");
		    	}
		    	else
		    	{
		    		avatarView.setImageBitmap(bitmap);
		    	}
		    	titleView.setText("头像");
		    }
		}
		
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AvatarPreviewActivity.this.finish();
			}
		});
		
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AvatarPopupMenu(AvatarPreviewActivity.this).show(moreIcon);
			}
		});
    }

    /**
     * Fields stay null when the matching element is absent from the reply.
     */
    public static class UploadResponse {
    	public String retCode;
    	public String url;
    };
	
	/**
	 * Reads the text of RETCODE under the first /Data/Head and of URL under the first /Data/Body.
	 * Returns null for null or blank input or on any parse error; if an element repeats, the last
	 * one wins.
	 */
	public static UploadResponse parseUploadResponse(String respStr) {
		Document document = null;
		UploadResponse response = null;
		try {
			if ((respStr != null) && (!respStr.trim().equals(""))) {
				response = new UploadResponse();
				ByteArrayInputStream bin = new ByteArrayInputStream(
						respStr.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(bin);

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath path = xpathFactory.newXPath();
				NodeList headnodes = (NodeList) path.evaluate("/Data/Head",
						document, XPathConstants.NODESET);

				if (headnodes.getLength() > 0) {
					Node curHeadNode = headnodes.item(0);
					NodeList headnodeList = curHeadNode.getChildNodes();
					for (int i = 0; i < headnodeList.getLength(); i++) {
						Node headnode = headnodeList.item(i);
						// Type 1 is Node.ELEMENT_NODE, so whitespace text between tags is skipped.
						if (headnode.getNodeType() == 1) {
							Element e = (Element) headnode;
							if ("RETCODE".equals(e.getNodeName())) {
								if (e.getFirstChild() != null) {
									response.retCode=e.getFirstChild().getNodeValue();
								} else {
									// An empty RETCODE element yields "1111", which callers treat
									// as failure because only "0000" succeeds.
									response.retCode="1111";
								}
							}
						}
					}
				}

				NodeList bodynodes = (NodeList) path.evaluate("/Data/Body",
						document, XPathConstants.NODESET);

				if (bodynodes.getLength() > 0) {
					Node curBodyNode = bodynodes.item(0);
					NodeList bodynodeList = curBodyNode.getChildNodes();
					for (int i = 0; i < bodynodeList.getLength(); i++) {
						Node bodynode = bodynodeList.item(i);
						if (bodynode.getNodeType() == 1) {
							Element e = (Element) bodynode;
							if ("URL".equals(e.getNodeName())) {
								if (e.getFirstChild() != null) {
									response.url=e.getFirstChild().getNodeValue();
								} else {
									// An empty URL element gives "", which the handler's ".png"
									// replacement leaves as it is.
									response.url="";
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Discards any partly filled object so callers see a failed parse as null.
			response = null;
		}
		return response;
	}
	
	/** 保存个人头像并广播更新 */
	public void saveUserAvatar(Bitmap bitmap) {
		// A null bitmap does nothing: nothing is saved and nothing is broadcast.
		if(bitmap!=null){
			BitmapUtils.saveBitmap(bitmap, FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName));
			
			Intent avatarIntent = new Intent("com.obvovik.USER_AVATAR_UPDATE");
			avatarIntent.putExtra("message", "updateavatar");
			sendBroadcast(avatarIntent);
		}
	}
	
	/** 保存群组头像并广播更新 */
	public void saveTeamAvatar(Bitmap bitmap,String path){
		if(bitmap!=null){
			if(!path.equals("")){
				String fileName=path.substring(path.lastIndexOf("/")+1, path.length());
				
				int index=fileName.lastIndexOf(".");
				String baseName="";
				if(index>0){
					baseName=fileName.substring(0, index)+"64";
				}else{
					baseName=fileName;
				}
				
				BitmapUtils.saveBitmap(bitmap, FileUtils.getTeamAvatarPath(String.valueOf(chatItem.team.settings.id), baseName));
			}
			
			// The bytes go into the in-memory team object that is sent with the broadcast.
			chatItem.team.payload = BitmapUtils.bitmapToBytes(bitmap);
			Intent intent = new Intent("com.obvovik.TEAM_AVATAR_UPDATE");
			intent.putExtra("object", chatItem.team);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Same header walk as parseUploadResponse, but returns only the code, and null on blank input
	 * or any parse error.
	 */
	private String parseRetCode(String resultString) {
		Document document = null;
		String retCode = null;
		try {
			if ((resultString != null) && (!resultString.trim().equals(""))) {
				ByteArrayInputStream bin = new ByteArrayInputStream(
						resultString.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(bin);

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath path = xpathFactory.newXPath();
				NodeList headnodes = (NodeList) path.evaluate("/Data/Head",
						document, XPathConstants.NODESET);

				if (headnodes.getLength() > 0) {
					Node curHeadNode = headnodes.item(0);
					NodeList headnodeList = curHeadNode.getChildNodes();
					for (int i = 0; i < headnodeList.getLength(); i++) {
						Node headnode = headnodeList.item(i);
						if (headnode.getNodeType() == 1) {
							Element e = (Element) headnode;
							if ("RETCODE".equals(e.getNodeName())) {
								if (e.getFirstChild() != null) {
									retCode = e.getFirstChild().getNodeValue();
								} else {
									retCode = "1111";
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCode;
	}
	
	@SuppressLint("SdCardPath")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BitmapFactory.Options opts=new BitmapFactory.Options();  
        opts.inTempStorage = new byte[100 * 1024];  
        // 设置位图颜色显示优化方式  
        opts.inPreferredConfig = Bitmap.Config.RGB_565;  
        // 设置图片可以被回收  
        opts.inPurgeable = true;  
        // 设置缩放比例  
        opts.inSampleSize = 1;  
        // 设置输入数据可共享  
        opts.inInputShareable = true; 
		// Cancelled or failed results from the camera, gallery or crop screen are ignored.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap croppedBitmap = null;
			switch (requestCode) {
			// 拍照后
			case REQUEST_CAMERA:
				// The camera result is read from the fixed temp file "avatartempphoto.jpg", which
				// is then handed to the crop screen at 480 pixels.
				Bitmap photo = BitmapUtils
						.loadBitmap(FileUtils.tempFilePath("avatartempphoto.jpg"));
				int orientation = BitmapUtils
		    			.readRotation(FileUtils.tempFilePath("avatartempphoto.jpg"));
		    	BitmapUtils.rotateBitmap(photo,orientation);
				photoUri = Uri.fromFile(new File(FileUtils.tempFilePath("avatartempphoto.jpg")));
				startCrop(photoUri, 480);
				break;
			// 选择图片后
			case REQUEST_GALLERY:
                // A gallery result without data starts no crop.
                if(data != null)
                {
    				// 裁剪并保存
                    startCrop(data.getData(), 480);
                }
				break;
			// 图像裁剪后
			case REQUEST_CROP:
				// startCrop writes its output to "tempphoto.jpg" rather than returning it in the
				// intent, so the image is read back from that file and turned by its stored
				// rotation.
				croppedBitmap = BitmapUtils.rotateBitmap(
						BitmapUtils.loadBitmap(FileUtils.tempFilePath("tempphoto.jpg")),
						BitmapUtils.readRotation(FileUtils.tempFilePath("tempphoto.jpg")));
				avatarView.setImageBitmap(croppedBitmap);
				pendingBitmap=croppedBitmap;
				
				String avatarBase64=BitmapUtils.bitmapToBase64(croppedBitmap);
				progressHud.showWithStatus("头像上传中,请稍等", SVProgressHUDMaskType.None);
				// A team item uploads with setAdmin 1 and a null item uploads the user avatar;
				// either reply ends the progress shown above.
				if(chatItem!=null){
					//如果是群聊
					if(chatItem.type == ChatType.TEAM.getCode()){
						uploadTeamAvatar(chatItem.team.settings.id,avatarBase64,1);
					}
				}
				else
				{
					uploadUserAvatar(String.valueOf(AppConfig.userSession.userId), avatarBase64);
				}
				
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    public void uploadTeamAvatar(int teamId, String avatarBase64, int setAdmin) {
		//上传大头像（群）
		new NetworkTasks.TeamAvatarUploadTask(handler, String.valueOf(teamId), avatarBase64, setAdmin).start();
	}
	
	public void uploadUserAvatar(String userId, String avatarBase64) {
		new NetworkTasks.UserAvatarUploadTask(handler, userId, avatarBase64).start();
	}
	
	@SuppressLint("SdCardPath")
	private void startCrop(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		//是否返回bitmap
		intent.putExtra("return-data", false);
		//是否能够缩放
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("output", Uri.fromFile(new File(FileUtils.tempFilePath("tempphoto.jpg"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP);
	}
	
	/**
	 * 从缓存中加载群组大头像，如果本地没有则从网络上下载
	 */
	private void loadCachedTeamAvatar() {
		// 首先尝试从缓存中获取
		TeamInfo team = chatItem.team.settings;
		if (team != null) {
			int teamId = team.id;
			String avatarUrl = team.icon;
			if(!TextUtils.isEmpty(avatarUrl)){
				String fileName=avatarUrl.substring(avatarUrl.lastIndexOf("/")+1, avatarUrl.length());
				//从完整的头像URL路径中取出文件名，如0123456789.png
				String baseName="";
				int index=fileName.lastIndexOf(".");
				if(index>0){
					baseName=fileName.substring(0, index);
				}else{
					return;
				}
				
				// 指定缓存文件路径
				String localFile=FileUtils.getTeamAvatarPath(String.valueOf(teamId), baseName);
				File file = new File(localFile);
				if (!file.exists()) {
					new AvatarDownloadThread(localFile, avatarUrl).start();
				}else{
					Message msg = new Message();
					msg.what = IMAGE_LOADED;
					msg.obj = localFile;
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * 下载好友/群组头像线程
	 */
	public class AvatarDownloadThread extends Thread {
		
		private String localPath;
		private String url;
	
		public AvatarDownloadThread(String localPath, String url) {
			super();
			this.localPath = localPath;
			this.url = url;
		}
	
		@Override
		public void run() {
			HttpURLConnection connection = null;
			try {
				URL tempUrl = new URL(url);
				connection = (HttpURLConnection) tempUrl.openConnection();
				// A timeout of 0 means the connect waits with no limit.
				connection.setConnectTimeout(0);
				connection.setDoInput(true);
				connection.connect();
				Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
				// 写入文件: only what decodes as an image, so that no empty file is cached as the avatar
				if (bitmap != null) {
					try (FileOutputStream fos = new FileOutputStream(localPath)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("tt", "好友/群组大头像下载异常" + e.toString());
			}
			finally{
				if (connection != null) {
					connection.disconnect();
				}
				// Posts whenever the file exists, including one written earlier, and nothing when
				// the download failed.
				File file = new File(localPath);
				if (file.exists()) {
					Message msg = new Message();
					msg.what = IMAGE_LOADED;
					msg.obj = localPath;
					handler.sendMessage(msg);
				}
			}
		}
	}
}
