/*
 * Binds a shared list of ChatRecord messages to chat rows for a ListView. Each record's groupId
 * and readable flag pick the view type: text, red packet, photo, file or voice, with readable
 * records on the left layouts. getView inflates or reuses a layout and fills the kind-specific
 * views through that type's holder, then handles the timestamp, click handlers, centered status
 * line and avatar through a common holder. Taps open or download files, play voice clips (through
 * each record's playing flag in the shared list) and show a full-screen photo viewer whose long
 * press saves the picture or scans a QR code. Long presses and red packet taps go to empty hooks,
 * and showContextMenu must build the copy/delete popup before showMenuAt shows it.
 */
package com.obvovik.ttstorage.View.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.ResultParser;
import com.google.zxing.Result;
import com.obvovik.PhotoViewControl.PhotoView;
import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.Utils.HttpFileDown;
import com.obvovik.ttstorage.View.PhotoActionMenu;
import com.obvovik.ttstorage.View.QRcodeScanActivity;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.thirdpart.qrcode.QrCodeDecoder;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.BubbleUtils;
import com.obvovik.utils.Utils.ClipboardUtils;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileDownloadTask;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.ImageDownloadTask;
import com.obvovik.utils.Utils.IntentUtils;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.VoicePlayer;
import com.obvovik.utils.Utils.TimeUtils;
import com.obvovik.utils.Utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Passed as the duration argument of the Toast that MenuTouchListener shows after copying.
	 */
	private static final int COPY_TOAST_DURATION = 2000;
	/**
	 * View type ids. getItemViewType returns one of them and getViewTypeCount reports
	 * VIEW_TYPES.length, so every id must stay from 0 up to that count minus one for ListView
	 * recycling to accept it. Even ids are the left layouts and odd ids the right ones.
	 */
	private static final int VIEW_TYPE_TEXT_LEFT = 0;
	private static final int VIEW_TYPE_TEXT_RIGHT = 1;
	private static final int VIEW_TYPE_RP_LEFT = 2;
	private static final int VIEW_TYPE_RP_RIGHT = 3;
	private static final int VIEW_TYPE_PHOTO_LEFT = 4;
	private static final int VIEW_TYPE_PHOTO_RIGHT = 5;
	private static final int VIEW_TYPE_FILE_LEFT = 6;
	private static final int VIEW_TYPE_FILE_RIGHT = 7;
	private static final int VIEW_TYPE_VOICE_LEFT = 8;
	private static final int VIEW_TYPE_VOICE_RIGHT = 9;
	private static final int VIEW_TYPE_VIDEO_LEFT = 10;
	private static final int VIEW_TYPE_VIDEO_RIGHT = 11;
	/**
	 * Tag set on the PhotoView inside photoOverlay. showPhotoPreview finds the view again with
	 * findViewWithTag, which compares tags with equals, so the boxed 1000 matches.
	 */
	private static int PHOTO_VIEW_TAG = 1000;
	/**
	 * Its length, twelve, is the number of view types reported to the ListView.
	 */
	private static final int[] VIEW_TYPES = { VIEW_TYPE_TEXT_LEFT,
			VIEW_TYPE_TEXT_RIGHT, VIEW_TYPE_RP_LEFT, VIEW_TYPE_RP_RIGHT,
			VIEW_TYPE_PHOTO_LEFT, VIEW_TYPE_PHOTO_RIGHT, VIEW_TYPE_FILE_LEFT,
			VIEW_TYPE_FILE_RIGHT, VIEW_TYPE_VOICE_LEFT, VIEW_TYPE_VOICE_RIGHT,
			VIEW_TYPE_VIDEO_LEFT, VIEW_TYPE_VIDEO_RIGHT };
	/**
	 * Shared with the caller and changed here: rows are removed on delete and playing toggled
	 * during playback.
	 */
	public List<ChatRecord> items;
	/**
	 * Cast to Activity for window and popup work and to ChatActivity for deletes, so it must be
	 * the chat activity itself and not an application context.
	 */
	public Context context;
	public LayoutInflater inflater;
	/**
	 * copyView and deleteView are set by showContextMenu to the popup's two items.
	 * MenuTouchListener tells them apart by the id pop_copy_tv.
	 */
	public TextView copyView;
	public TextView deleteView;
	/**
	 * Row the context menu acts on. showContextMenu reads it to hide copy for some kinds, and it
	 * ignores a value outside the list.
	 */
	public int selectedPosition;
	public View anchorView;
	/**
	 * The current user's avatar, loaded once in the constructor and drawn on rows whose readable
	 * flag is false. It stays null when loading fails, and those rows then keep the image from
	 * their layout.
	 */
	public Bitmap avatarBitmap = null;
	/**
	 * Bubble shapes from chatfrom_bg_normal and chatto_bg_normal. buildBubble masks pictures with
	 * them, and the two red packet bubbles are the same masks applied to the redpacket drawable.
	 */
	public Bitmap leftBubbleBitmap;
	public Bitmap rightBubbleBitmap;
	/**
	 * Placeholder that buildBubble scales into a square when a row has no picture.
	 */
	public Bitmap defaultAvatarBitmap;
	public Bitmap leftRedPacketBubble;
	public Bitmap rightRedPacketBubble;
	/**
	 * Remark paths of photo records present when the adapter was built. Records added to items
	 * later are not added here.
	 */
	private List<String> photoPaths = null;
	/**
	 * Full-screen black container holding one PhotoView. It is built once, attached to the window
	 * for each preview and removed again when the photo is tapped.
	 */
	private FrameLayout photoOverlay = null;
	/**
	 * Created by showContextMenu, then shown by showMenuAt and dismissed by MenuTouchListener.
	 */
	private PopupWindow popupWindow;
	/**
	 * Chat the rows belong to. Its type picks the delete call and the copy handling, and it
	 * travels as the extra of the last-message broadcast.
	 */
	public final ChatItem session;

	/**
	 * Caches every shared bitmap and the photo overlay before any row is drawn. The list is kept,
	 * not copied, so the caller and this adapter see each other's changes to it.
	 */
	public ChatAdapter(Context con, ChatItem chatItem, List<ChatRecord> items) {
		context = con;
		inflater = LayoutInflater.from(con);
		this.items = items;
		session = chatItem;
		if (avatarBitmap == null) {
			// Logs the user id only when logging is enabled. An exception from reading the session
			// is caught, so it cannot stop construction.
			if (Flags.logEnabled) {
				try {
					LogUtils.e("tt",
							"ChatBaseAdapter=="
									+ AppConfig.userSession.userId);

				} catch (Exception e) {
					com.umeng.socialize.utils.Log.e(
							"tt",
							"个人信息异常" + e.toString());
				}
			}
			// Looks up the avatar file in avatarDir by user name. Any exception during lookup or
			// conversion is logged and leaves avatarBitmap null.
			try {
				avatarBitmap = BitmapConverter
						.convert(BitmapFactory.decodeFile(FileUtils.getFilePath(
								FileUtils.avatarDir,
								AppConfig.userSession.userName)));
			} catch (Exception e) {
				com.umeng.socialize.utils.Log.e(
						"tt",
						"个人信息异常"

								+ e.toString());
			}
		}
		if (defaultAvatarBitmap == null)
			defaultAvatarBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.nopic);
		// Cuts the red packet picture to each bubble's shape once, so red packet rows reuse these
		// two bitmaps instead of masking on every bind.
		Bitmap rpBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.redpacket);
		if (leftBubbleBitmap == null) {
			leftBubbleBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.chatfrom_bg_normal);
			leftRedPacketBubble = BubbleUtils
					.mask(leftBubbleBitmap, rpBitmap);
		}
		if (rightBubbleBitmap == null) {
			rightBubbleBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.chatto_bg_normal);
			rightRedPacketBubble = BubbleUtils.mask(
					rightBubbleBitmap, rpBitmap);
		}
		photoPaths = new ArrayList<String>();
		// Collect local photo paths and prefetch received photos
		for (ChatRecord item : items) {
			if (item.groupId == MessageType.PHOTO_CHAT_MSG.getCode()
					&& !TextUtils.isEmpty(item.remark)) {
				photoPaths.add(item.remark);
				if (item.readable) {
					// isLeft is false, so the url keeps its name and the full picture is
					// downloaded into the same local path that getView's thumbnail load checks
					// first. With a null view nothing is drawn now; only the file is stored.
					loadThumbnail(null, item.content, false);
				}
			}
		}
		// Built once. showPhotoPreview reuses it for every photo and only swaps the picture
		// inside.
		photoOverlay = createPhotoViewer(context, null);
		photoOverlay.setBackgroundColor(Color.BLACK);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null for every position. Rows are read from items by index instead, so callers must
	 * not rely on getItem.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds or refreshes one row in three stages. Shared values are computed first: the time gap,
	 * text spans, file name and size, and the bubble picture. The type switch then fills the
	 * kind-specific views through its holder, and the tail works on the common holder. Listeners
	 * capture this call's item and position. They are set again on every bind, so a recycled view
	 * always acts for the row it now shows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatRecord item = items.get(position);
		// Runs content through three FaceUtils conversions, innermost first: facestring_pc, then
		// emojicodestring, then facestring. The result feeds the text rows and the centered status
		// line.
		Spannable ss = FaceUtils.facestring(FaceUtils.emojicodestring(
				FaceUtils.facestring_pc(new SpannableStringBuilder(
						item.content), context), context), context);
		int type = getItemViewType(position);
		// Shows a timestamp on the first row and on any row whose rank is at least 180 above the
		// previous row's rank. Ranks count seconds, since they are multiplied by 1000 for a Date
		// below. Example: ranks 1000 then 1150 differ by 150, so the second row hides its time;
		// 1000 then 1200 shows it.
		boolean shouldShowTime = true;
		if (position > 0) {
			ChatRecord before = items.get(position - 1);
			if ((item.rank - before.rank < 180)) {
				shouldShowTime = false;
			}
		}
		String remark = item.remark;
		// Builds imageBitmap for every row type from the remark path, using the left bubble when
		// readable is true. Only photo-right rows display it, and its width places their progress
		// spinner.
		String imagePath = FileUtils
				.resolveFilePath(remark, AppConfig.userSession.userName);
		Bitmap imageBitmap = buildBubble(BitmapUtils
				.loadBitmap(imagePath), item.readable);
		String filename = "";
		long filesize = 0;
		// File and voice records carry JSON with filename and filesize, and optString and optLong
		// give "" and 0 when a key is missing. Plain text content makes the constructor throw. The
		// catch then reads name and size from the local file named by remark: first the path as
		// given, then the path resolved under the user's folder.
		try {
			JSONObject json = new JSONObject(item.content);
			filename = json.optString("filename");
			filesize = json.optLong("filesize");
		} catch (Exception e) {
			if (FileHelper.exists(remark)) {
				// Voice records without JSON get length 0. Left rows then show 0" and right rows
				// hide their duration. Both get the shortest bubble width.
				if (item.groupId == MessageType.VOICE_CHAT_MSG.getCode()) {
					filesize = 0;
				} else {
					filename = FileHelper.getFileName(remark);
					filesize = FileHelper.getFileSize(remark);
				}
			} else {
				if (item.groupId == MessageType.VOICE_CHAT_MSG.getCode()) {
					filesize = 0;
				} else {
					String userPath = FileUtils.resolveFilePath(remark,
							AppConfig.userSession.userName);
					if (FileHelper.exists(userPath)) {
						filename = FileHelper.getFileName(userPath);
						filesize = FileHelper.getFileSize(userPath);
					} else {
						filesize = 0;
					}
				}
			}
		}
		// Size text for file rows, using integer division. 500 gives 500B, 5000 gives 4KB
		// (5000/1024 = 4) and 3000000 gives 2M (3000000/1048576 = 2). Negative sizes fall into the
		// first branch.
		String filesizeString = null;
		int M = 1024 * 1024;
		if (filesize < 1024) {
			filesizeString = filesize + "B";
		} else if (filesize >= 1024L && filesize < M) {
			filesizeString = filesize / 1024L + "KB";
		} else if (filesize >= M) {
			filesizeString = filesize / (M) + "M";
		} else {
			filesizeString = "大小未知";
		}
		int imageHeight = 0;
		int imageWidth = 0;
		imageWidth = imageBitmap.getWidth();
		imageHeight = imageBitmap.getHeight();
		// The common views of whichever type holder is used are copied into this fresh holder, so
		// the code after the switch treats every type alike. It is never stored as a tag.
		ChatViewHolder holder = new ChatViewHolder();
		TextLeftHolder textLeftHolder = null;
		TextRightHolder textRightHolder = null;
		RedPacketLeftHolder rpLeftHolder = null;
		RedPacketRightHolder rpRightHolder = null;
		PhotoLeftHolder photoLeftHolder = null;
		PhotoRightHolder photoRightHolder = null;
		FileLeftHolder fileLeftHolder = null;
		FileRightHolder fileRightHolder = null;
		VoiceLeftHolder voiceLeftHolder = null;
		VoiceRightHolder voiceRightHolder = null;
		// No view to reuse: the branch inflates the type's layout, finds its children once, stores
		// the holder as the tag and then fills in this record.
		if (convertView == null) {
			switch (type) {
			case VIEW_TYPE_TEXT_LEFT:
				textLeftHolder = new TextLeftHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_left_common, null);
				textLeftHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				textLeftHolder.contentView = (EmojiTextView) convertView
						.findViewById(R.id.tv_chatcontent);
				textLeftHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				textLeftHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				textLeftHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				textLeftHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				textLeftHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				textLeftHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(textLeftHolder);
				holder.timestamp = textLeftHolder.timestamp;
				holder.container = textLeftHolder.container;
				holder.specialLayout = textLeftHolder.specialLayout;
				holder.specialImage = textLeftHolder.specialImage;
				holder.specialContent = textLeftHolder.specialContent;
				holder.avatar = textLeftHolder.avatar;
				// Emoji size follows density and screen scale: 20 × BASE_DENSITY × screenScale
				// pixels, truncated to int.
				textLeftHolder.contentView
						.setEmojiconSize((int) (20 * ttapplication.BASE_DENSITY * ttapplication.screenScale));
				// Records with status above 0 skip their content here, because the tail hides the
				// bubble and shows the text in the centered status line instead.
				if (item.status <= 0) {
					textLeftHolder.contentView.setText(ss);
				}
				break;
			case VIEW_TYPE_TEXT_RIGHT:
				textRightHolder = new TextRightHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_right_common, null);
				textRightHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				textRightHolder.contentView = (EmojiTextView) convertView
						.findViewById(R.id.tv_chatcontent);
				textRightHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				textRightHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				textRightHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				textRightHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				textRightHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				textRightHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(textRightHolder);
				holder.timestamp = textRightHolder.timestamp;
				holder.container = textRightHolder.container;
				holder.specialLayout = textRightHolder.specialLayout;
				holder.specialImage = textRightHolder.specialImage;
				holder.specialContent = textRightHolder.specialContent;
				holder.avatar = textRightHolder.avatar;
				textRightHolder.contentView
						.setEmojiconSize((int) (20 * ttapplication.BASE_DENSITY * ttapplication.screenScale));
				if (item.status <= 0) {
					textRightHolder.contentView.setText(ss);
				}
				// A right text row whose record is neither readable nor isRead gets a spinner just
				// left of its measured bubble. Otherwise any earlier spinner is removed.
				updateProgress(item, textRightHolder);
				break;
			case VIEW_TYPE_RP_LEFT:
				rpLeftHolder = new RedPacketLeftHolder();
				convertView = inflater.inflate(R.layout.item_chatpop_left_rp,
						null);
				rpLeftHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				rpLeftHolder.rpContentView = (TextView) convertView
						.findViewById(R.id.tv_rp_content);
				rpLeftHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				rpLeftHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				rpLeftHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				rpLeftHolder.rpContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_redpacket);
				rpLeftHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				rpLeftHolder.rpFlagView = (TextView) convertView
						.findViewById(R.id.tv_rp_flag);
				rpLeftHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				rpLeftHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				// Adds the red packet bubble as the first child, so it is drawn under the texts.
				// Adding it only on inflate keeps a recycled view from stacking a second copy.
				ImageView leftBackground = new ImageView(context);
				leftBackground.setImageBitmap(leftRedPacketBubble);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The bubble is 135 × 150 base units, scaled by widthScale, heightScale and
				// density. The red packet updateProgress uses the same 135 width to place its
				// spinner.
				params.height = (int) (150 * ttapplication.heightScale * ttapplication.BASE_DENSITY);
				params.width = (int) (135 * ttapplication.widthScale * ttapplication.BASE_DENSITY);
				rpLeftHolder.rpContainer.addView(leftBackground, 0, params);
				convertView.setTag(rpLeftHolder);
				holder.timestamp = rpLeftHolder.timestamp;
				holder.container = rpLeftHolder.container;
				holder.specialLayout = rpLeftHolder.specialLayout;
				holder.specialImage = rpLeftHolder.specialImage;
				holder.specialContent = rpLeftHolder.specialContent;
				holder.avatar = rpLeftHolder.avatar;
				// Shows 拆开 while dealFlag equals the RPUNOPENED code and 已拆开 for any other value.
				// It is set on every bind, so a reused row never keeps the previous packet's
				// label.
				if (item.extra.dealFlag == TeamNotifyType.RPUNOPENED.getCode()) {
					rpLeftHolder.rpFlagView.setText("拆开");
				} else {
					rpLeftHolder.rpFlagView.setText("已拆开");
				}
				if (item.status <= 0) {
					rpLeftHolder.rpContentView.setText(item.content);
				}
				break;
			case VIEW_TYPE_RP_RIGHT:
				rpRightHolder = new RedPacketRightHolder();
				convertView = inflater.inflate(R.layout.item_chatpop_right_rp,
						null);
				rpRightHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				rpRightHolder.rpContentView = (TextView) convertView
						.findViewById(R.id.tv_rp_content);
				rpRightHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				rpRightHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				rpRightHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				rpRightHolder.rpContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_redpacket);
				rpRightHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				rpRightHolder.rpFlagView = (TextView) convertView
						.findViewById(R.id.tv_rp_flag);
				rpRightHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				rpRightHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				ImageView rightBackground = new ImageView(context);
				rightBackground.setImageBitmap(rightRedPacketBubble);
				RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rightParams.height = (int) (150 * ttapplication.heightScale * ttapplication.BASE_DENSITY);
				rightParams.width = (int) (135 * ttapplication.widthScale * ttapplication.BASE_DENSITY);
				rpRightHolder.rpContainer.addView(rightBackground, 0, rightParams);
				convertView.setTag(rpRightHolder);
				holder.timestamp = rpRightHolder.timestamp;
				holder.container = rpRightHolder.container;
				holder.specialLayout = rpRightHolder.specialLayout;
				holder.specialImage = rpRightHolder.specialImage;
				holder.specialContent = rpRightHolder.specialContent;
				holder.avatar = rpRightHolder.avatar;
				// Right red packet rows show the same label whatever their dealFlag.
				rpRightHolder.rpFlagView.setText("红包详情");
				if (item.status <= 0) {
					rpRightHolder.rpContentView.setText(item.content);
				}
				updateProgress(item, rpRightHolder);
				break;
			case VIEW_TYPE_PHOTO_LEFT:
				photoLeftHolder = new PhotoLeftHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_left_photo, null);
				photoLeftHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				photoLeftHolder.photoView = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				photoLeftHolder.photoContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_photo);
				photoLeftHolder.photoDescView = (TextView) convertView
						.findViewById(R.id.tv_photo_desc);
				photoLeftHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				photoLeftHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				photoLeftHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				photoLeftHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				photoLeftHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				photoLeftHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(photoLeftHolder);
				holder.timestamp = photoLeftHolder.timestamp;
				holder.container = photoLeftHolder.container;
				holder.specialLayout = photoLeftHolder.specialLayout;
				holder.specialImage = photoLeftHolder.specialImage;
				holder.specialContent = photoLeftHolder.specialContent;
				holder.avatar = photoLeftHolder.avatar;
				if (item.status <= 0) {
					// Left photos show the cached file or load the thumbnail url, masked with the
					// left bubble. The tag set inside stops a late download from landing in a row
					// that was reused meanwhile.
					loadThumbnail(photoLeftHolder.photoView, item.content, true);
					photoLeftHolder.photoView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Resolves the path from remark at tap time. showPhotoPreview
									// tries that path first and falls back to the JSON url when no
									// bitmap loads from it.
									String path = FileUtils.resolveFilePath(item.remark,
											AppConfig.userSession.userName);
									String content = item.content;
									showPhotoPreview(path, content, v);
								}

							});
				}
				break;
			case VIEW_TYPE_PHOTO_RIGHT:
				photoRightHolder = new PhotoRightHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_right_photo, null);
				photoRightHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				photoRightHolder.photoView = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				photoRightHolder.photoContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_photo);
				photoRightHolder.photoDescView = (TextView) convertView
						.findViewById(R.id.tv_photo_desc);
				photoRightHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				photoRightHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				photoRightHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				photoRightHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				photoRightHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				photoRightHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(photoRightHolder);
				holder.timestamp = photoRightHolder.timestamp;
				holder.container = photoRightHolder.container;
				holder.specialLayout = photoRightHolder.specialLayout;
				holder.specialImage = photoRightHolder.specialImage;
				holder.specialContent = photoRightHolder.specialContent;
				holder.avatar = photoRightHolder.avatar;
				if (item.status <= 0) {
					// Right photos show the bubble built above from the local remark file. With no
					// file, this is the default avatar square in a right bubble.
					if (imageBitmap != null) {
						photoRightHolder.photoView.setImageBitmap(imageBitmap);
					}
					photoRightHolder.photoView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String path = FileUtils.resolveFilePath(item.remark,
											AppConfig.userSession.userName);
									String content = item.content;
									showPhotoPreview(path, content, v);
								}
							});
				}
				// Runs even for status rows. The spinner's margin is the bubble bitmap's width
				// plus a fixed gap.
				updateProgress(item, photoRightHolder, imageWidth);

				break;
			case VIEW_TYPE_FILE_LEFT:
				fileLeftHolder = new FileLeftHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_left_file, null);
				fileLeftHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				fileLeftHolder.fileTypeIcon = (ImageView) convertView
						.findViewById(R.id.iv_filetype);
				fileLeftHolder.fileContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_file);
				fileLeftHolder.fileNameView = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				fileLeftHolder.fileDescView = (TextView) convertView
						.findViewById(R.id.tv_file_desc);
				fileLeftHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				fileLeftHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				fileLeftHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				fileLeftHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				fileLeftHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				fileLeftHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(fileLeftHolder);
				holder.timestamp = fileLeftHolder.timestamp;
				holder.container = fileLeftHolder.container;
				holder.specialLayout = fileLeftHolder.specialLayout;
				holder.specialImage = fileLeftHolder.specialImage;
				holder.specialContent = fileLeftHolder.specialContent;
				holder.avatar = fileLeftHolder.avatar;
				if (item.status <= 0) {
					// Left file rows add a download mark: 未下载 when offset is 0, and 已下载 for any
					// other offset.
					fileLeftHolder.fileNameView.setText(filename);
					String desc = "";
					if (item.offset == 0) {
						desc += filesizeString + "    未下载";
					} else {
						desc += filesizeString + "    已下载";
					}
					fileLeftHolder.fileDescView.setText(desc);
					fileLeftHolder.fileContainer
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String remark = item.remark;
									String content = item.content;
									// remark is the local path tried first, and content supplies
									// the url for downloading. position is handed to onMediaOpened
									// once a download finishes.
									openFile(remark, content, position);
								}
							});
				}
				break;
			case VIEW_TYPE_FILE_RIGHT:
				fileRightHolder = new FileRightHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_right_file, null);
				fileRightHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				fileRightHolder.fileTypeIcon = (ImageView) convertView
						.findViewById(R.id.iv_filetype);
				fileRightHolder.fileContainer = (RelativeLayout) convertView
						.findViewById(R.id.rl_file);
				fileRightHolder.fileNameView = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				fileRightHolder.fileDescView = (TextView) convertView
						.findViewById(R.id.tv_file_desc);
				fileRightHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				fileRightHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				fileRightHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				fileRightHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				fileRightHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				fileRightHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				convertView.setTag(fileRightHolder);
				holder.timestamp = fileRightHolder.timestamp;
				holder.container = fileRightHolder.container;
				holder.specialLayout = fileRightHolder.specialLayout;
				holder.specialImage = fileRightHolder.specialImage;
				holder.specialContent = fileRightHolder.specialContent;
				holder.avatar = fileRightHolder.avatar;
				if (item.status <= 0) {
					fileRightHolder.fileNameView.setText(filename);
					fileRightHolder.fileDescView.setText(filesizeString);
					fileRightHolder.fileContainer
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String remark = item.remark;
									String content = item.content;
									openFile(remark, content, position);
								}
							});
				}
				updateProgress(item, fileRightHolder);

				break;
			case VIEW_TYPE_VOICE_LEFT:
				voiceLeftHolder = new VoiceLeftHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_left_voice, null);
				voiceLeftHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				voiceLeftHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				voiceLeftHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				voiceLeftHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				voiceLeftHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				voiceLeftHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				voiceLeftHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				// fl is the tappable voice bubble. The code below sets its width from the clip
				// length, and the tail binds the play handler to it.
				voiceLeftHolder.voiceContainer = convertView
						.findViewById(R.id.fl);
				voiceLeftHolder.durationView = (TextView) convertView
						.findViewById(R.id.tv_time);
				voiceLeftHolder.redPointView = convertView
						.findViewById(R.id.view_redpoint);
				voiceLeftHolder.voiceAnimView = convertView
						.findViewById(R.id.view_anim_left);
				convertView.setTag(voiceLeftHolder);
				holder.timestamp = voiceLeftHolder.timestamp;
				holder.container = voiceLeftHolder.container;
				holder.specialLayout = voiceLeftHolder.specialLayout;
				holder.specialImage = voiceLeftHolder.specialImage;
				holder.specialContent = voiceLeftHolder.specialContent;
				holder.avatar = voiceLeftHolder.avatar;
				// For voice records, filesize holds the clip length in seconds. It is shown
				// followed by a " mark.
				voiceLeftHolder.durationView.setText((int) filesize + "\"");
				// Bubble width grows linearly with length: 10% of the screen width plus up to 80%
				// at 60 s, capped beyond that. Example on a 1080 px screen: base 108 and span 864,
				// so 15 s gives 108 + 15 × 864 / 60 = 324 px and 90 s gives 972 px. The params
				// object is changed in place and takes effect at the next layout.
				ViewGroup.LayoutParams previousParams = voiceLeftHolder.voiceContainer
						.getLayoutParams();
				WindowManager wm = (WindowManager) context
						.getSystemService(context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(outMetrics);
				float left = 0.1f;
				float right = 0.8f;
				int leftPadding = (int) (left * outMetrics.widthPixels);
				int rightPadding = (int) (right * outMetrics.widthPixels);
				if ((int) filesize <= 60) {
					previousParams.width = (int) (leftPadding
							+ ((int) filesize * rightPadding / 60.0F));
				} else {
					previousParams.width = (leftPadding + rightPadding);
				}
				// The red dot shows while offset is 0. Otherwise it is made INVISIBLE, which keeps
				// its space so the bubble does not shift.
				if (item.offset == 0) {
					voiceLeftHolder.redPointView.setVisibility(View.VISIBLE);
				} else {
					voiceLeftHolder.redPointView.setVisibility(View.INVISIBLE);
				}
				View voiceAnimView = voiceLeftHolder.voiceAnimView;
				// playing == 1 marks the clip now playing. Its row shows the running frame
				// animation, and other rows show the still icon.
				if (items.get(position).playing == 1) {
					voiceAnimView
							.setBackgroundResource(R.drawable.voice_animation_left);
					// The background set just above is the animation drawable, so the cast holds.
					// Resetting the still icon on the next bind replaces the animation.
					AnimationDrawable aDraw = (AnimationDrawable) voiceAnimView
							.getBackground();
					aDraw.start();
				} else {
					voiceAnimView.setBackgroundResource(R.drawable.left);
				}
				break;
			case VIEW_TYPE_VOICE_RIGHT:
				voiceRightHolder = new VoiceRightHolder();
				convertView = inflater.inflate(
						R.layout.item_chatpop_right_voice, null);
				voiceRightHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				voiceRightHolder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				voiceRightHolder.specialContent = (TextView) convertView
						.findViewById(R.id.specialcontent);
				voiceRightHolder.container = (RelativeLayout) convertView
						.findViewById(R.id.chatpop_container);
				voiceRightHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				voiceRightHolder.specialLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_spec);
				voiceRightHolder.specialImage = (ImageView) convertView
						.findViewById(R.id.image_rp_spec);
				voiceRightHolder.voiceContainer = convertView
						.findViewById(R.id.fl);
				voiceRightHolder.durationView = (TextView) convertView
						.findViewById(R.id.tv_time);
				voiceRightHolder.voiceAnimView = convertView
						.findViewById(R.id.view_anim_right);
				convertView.setTag(voiceRightHolder);
				holder.timestamp = voiceRightHolder.timestamp;
				holder.container = voiceRightHolder.container;
				holder.specialLayout = voiceRightHolder.specialLayout;
				holder.specialImage = voiceRightHolder.specialImage;
				holder.specialContent = voiceRightHolder.specialContent;
				holder.avatar = voiceRightHolder.avatar;
				ViewGroup.LayoutParams rightVoiceParams = voiceRightHolder.voiceContainer
						.getLayoutParams();
				WindowManager rightWindowManager = (WindowManager) context
						.getSystemService(context.WINDOW_SERVICE);
				DisplayMetrics rightMetrics = new DisplayMetrics();
				rightWindowManager.getDefaultDisplay().getMetrics(rightMetrics);
				float rightMinShare = 0.1f;
				float rightSpanShare = 0.8f;
				int rightMinWidth = (int) (rightMinShare * rightMetrics.widthPixels);
				int rightSpanWidth = (int) (rightSpanShare * rightMetrics.widthPixels);
				// A right clip of length 0 is sized as 1 s, so its bubble is wider than the bare
				// 10%. On a 1080 px screen that is 108 + 864 / 60 = 122 px.
				if (filesize <= 60) {
					if (filesize == 0) {
						rightVoiceParams.width = (int) (rightMinWidth + (rightSpanWidth
								* 1 / 60.0F));
					} else {
						rightVoiceParams.width = (int) (rightMinWidth + (rightSpanWidth
								* (int) filesize / 60.0F));
					}
				} else {
					rightVoiceParams.width = (rightMinWidth + rightSpanWidth);
				}
				View rightAnimView = voiceRightHolder.voiceAnimView;
				if (items.get(position).playing == 1) {
					rightAnimView
							.setBackgroundResource(R.drawable.voice_animation_right);
					AnimationDrawable aDraw = (AnimationDrawable) rightAnimView
							.getBackground();
					aDraw.start();
				} else {
					rightAnimView.setBackgroundResource(R.drawable.right);
				}
				// A length of 0 hides the duration text instead of showing 0".
				if (filesize != 0) {
					voiceRightHolder.durationView.setVisibility(View.VISIBLE);
					voiceRightHolder.durationView.setText(filesize + "\"");
				} else {
					voiceRightHolder.durationView.setVisibility(View.INVISIBLE);
				}
				updateProgress(item, voiceRightHolder);
				break;
			case VIEW_TYPE_VIDEO_LEFT:
				break;
			case VIEW_TYPE_VIDEO_RIGHT:
				break;

			default:
				break;
			}
		} else {
			// Reused view: the tag holds the holder stored on inflate. ListView only hands back a
			// view of the type getItemViewType gave, so the cast matches. Only record-dependent
			// values are set again and no children are looked up.
			switch (type) {
			case VIEW_TYPE_TEXT_LEFT:
				textLeftHolder = (TextLeftHolder) convertView.getTag();
				textLeftHolder.contentView
						.setEmojiconSize((int) (20 * ttapplication.BASE_DENSITY * ttapplication.screenScale));
				holder.timestamp = textLeftHolder.timestamp;
				holder.container = textLeftHolder.container;
				holder.specialLayout = textLeftHolder.specialLayout;
				holder.specialImage = textLeftHolder.specialImage;
				holder.specialContent = textLeftHolder.specialContent;
				holder.avatar = textLeftHolder.avatar;
				if (item.status <= 0) {
					textLeftHolder.contentView.setText(ss);
				}
				break;
			case VIEW_TYPE_TEXT_RIGHT:
				textRightHolder = (TextRightHolder) convertView.getTag();
				textRightHolder.contentView
						.setEmojiconSize((int) (20 * ttapplication.BASE_DENSITY * ttapplication.screenScale));
				holder.timestamp = textRightHolder.timestamp;
				holder.container = textRightHolder.container;
				holder.specialLayout = textRightHolder.specialLayout;
				holder.specialImage = textRightHolder.specialImage;
				holder.specialContent = textRightHolder.specialContent;
				holder.avatar = textRightHolder.avatar;
				if (item.status <= 0) {
					textRightHolder.contentView.setText(ss);
				}
				// updateProgress first removes any spinner left from the previous record, so a
				// recycled row never shows two.
				updateProgress(item, textRightHolder);
				break;
			case VIEW_TYPE_RP_LEFT:
				rpLeftHolder = (RedPacketLeftHolder) convertView.getTag();
				holder.timestamp = rpLeftHolder.timestamp;
				holder.container = rpLeftHolder.container;
				holder.specialLayout = rpLeftHolder.specialLayout;
				holder.specialImage = rpLeftHolder.specialImage;
				holder.specialContent = rpLeftHolder.specialContent;
				holder.avatar = rpLeftHolder.avatar;
				if (item.extra.dealFlag == TeamNotifyType.RPUNOPENED.getCode()) {
					rpLeftHolder.rpFlagView.setText("拆开");
				} else {
					rpLeftHolder.rpFlagView.setText("已拆开");
				}
				if (item.status <= 0) {
					rpLeftHolder.rpContentView.setText(item.content);
				}
				break;
			case VIEW_TYPE_RP_RIGHT:
				rpRightHolder = (RedPacketRightHolder) convertView.getTag();
				holder.timestamp = rpRightHolder.timestamp;
				holder.container = rpRightHolder.container;
				holder.specialLayout = rpRightHolder.specialLayout;
				holder.specialImage = rpRightHolder.specialImage;
				holder.specialContent = rpRightHolder.specialContent;
				holder.avatar = rpRightHolder.avatar;
				rpRightHolder.rpFlagView.setText("红包详情");
				if (item.status <= 0) {
					rpRightHolder.rpContentView.setText(item.content);
				}
				// Refreshes the spinner for this record, since the reused container may still hold
				// one from the packet shown before.
				updateProgress(item, rpRightHolder);
				break;
			case VIEW_TYPE_PHOTO_LEFT:
				photoLeftHolder = (PhotoLeftHolder) convertView.getTag();
				holder.timestamp = photoLeftHolder.timestamp;
				holder.container = photoLeftHolder.container;
				holder.specialLayout = photoLeftHolder.specialLayout;
				holder.specialImage = photoLeftHolder.specialImage;
				holder.specialContent = photoLeftHolder.specialContent;
				holder.avatar = photoLeftHolder.avatar;
				if (item.status <= 0) {
					// The click listener is replaced on each bind, so a tap opens this record's
					// picture and not the one the view was made for.
					loadThumbnail(photoLeftHolder.photoView, item.content, true);
					photoLeftHolder.photoView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String path = FileUtils.resolveFilePath(item.remark,
											AppConfig.userSession.userName);
									String content = item.content;
									showPhotoPreview(path, content, v);
								}

							});
				}
				break;
			case VIEW_TYPE_PHOTO_RIGHT:
				photoRightHolder = (PhotoRightHolder) convertView.getTag();
				holder.timestamp = photoRightHolder.timestamp;
				holder.container = photoRightHolder.container;
				holder.specialLayout = photoRightHolder.specialLayout;
				holder.specialImage = photoRightHolder.specialImage;
				holder.specialContent = photoRightHolder.specialContent;
				holder.avatar = photoRightHolder.avatar;
				if (item.status <= 0) {
					if (imageBitmap != null) {
						// Leaves the previous picture in place when imageBitmap is null, so only a
						// non-null bubble replaces it.
						photoRightHolder.photoView.setImageBitmap(imageBitmap);
					}
					photoRightHolder.photoView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String path = FileUtils.resolveFilePath(item.remark,
											AppConfig.userSession.userName);
									String content = item.content;
									showPhotoPreview(path, content, v);
								}
							});

				}
				updateProgress(item, photoRightHolder, imageWidth);

				break;
			case VIEW_TYPE_FILE_LEFT:
				fileLeftHolder = (FileLeftHolder) convertView.getTag();
				holder.timestamp = fileLeftHolder.timestamp;
				holder.container = fileLeftHolder.container;
				holder.specialLayout = fileLeftHolder.specialLayout;
				holder.specialImage = fileLeftHolder.specialImage;
				holder.specialContent = fileLeftHolder.specialContent;
				holder.avatar = fileLeftHolder.avatar;
				if (item.status <= 0) {
					// Name and mark come from this record's JSON or local file, so a reused file
					// row never shows the previous file's name.
					fileLeftHolder.fileNameView.setText(filename);
					String desc = "";
					if (item.offset == 0) {
						desc += filesizeString + "    未下载";
					} else {
						desc += filesizeString + "    已下载";
					}
					fileLeftHolder.fileDescView.setText(desc);
					fileLeftHolder.fileContainer
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String remark = item.remark;
									String content = item.content;
									openFile(remark, content, position);
								}
							});
				}
				break;
			case VIEW_TYPE_FILE_RIGHT:
				fileRightHolder = (FileRightHolder) convertView.getTag();
				holder.timestamp = fileRightHolder.timestamp;
				holder.container = fileRightHolder.container;
				holder.specialLayout = fileRightHolder.specialLayout;
				holder.specialImage = fileRightHolder.specialImage;
				holder.specialContent = fileRightHolder.specialContent;
				holder.avatar = fileRightHolder.avatar;
				if (item.status <= 0) {
					fileRightHolder.fileNameView.setText(filename);
					fileRightHolder.fileDescView.setText(filesizeString);
					fileRightHolder.fileContainer
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String remark = item.remark;
									String content = item.content;
									openFile(remark, content, position);
								}
							});
				}
				updateProgress(item, fileRightHolder);
				break;
			case VIEW_TYPE_VOICE_LEFT:
				voiceLeftHolder = (VoiceLeftHolder) convertView.getTag();
				holder.timestamp = voiceLeftHolder.timestamp;
				holder.container = voiceLeftHolder.container;
				holder.specialLayout = voiceLeftHolder.specialLayout;
				holder.specialImage = voiceLeftHolder.specialImage;
				holder.specialContent = voiceLeftHolder.specialContent;
				holder.avatar = voiceLeftHolder.avatar;
				// Recomputed with the same rule as on inflate, because the reused bubble still has
				// the width of the previous clip.
				voiceLeftHolder.durationView.setText((int) filesize + "\"");
				View voiceContainer = voiceLeftHolder.voiceContainer;
				ViewGroup.LayoutParams previousParams = voiceContainer
						.getLayoutParams();
				WindowManager wm = (WindowManager) context
						.getSystemService(context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(outMetrics);
				float left = 0.1f;
				float right = 0.8f;
				int leftPadding = (int) (left * outMetrics.widthPixels);
				int rightPadding = (int) (right * outMetrics.widthPixels);
				if ((int) filesize <= 60) {
					previousParams.width = (int) (leftPadding
							+ ((int) filesize * rightPadding / 60.0F));
				} else {
					previousParams.width = (leftPadding + rightPadding);
				}

				// Set again on reuse, since the previous record shown here may have had a
				// different offset.
				View redPointView = voiceLeftHolder.redPointView;
				if (item.offset == 0) {
					redPointView.setVisibility(View.VISIBLE);
				} else {
					redPointView.setVisibility(View.INVISIBLE);
				}
				View voiceAnimView = voiceLeftHolder.voiceAnimView;
				if (items.get(position).playing == 1) {
					voiceAnimView
							.setBackgroundResource(R.drawable.voice_animation_left);
					AnimationDrawable aDraw = (AnimationDrawable) voiceAnimView
							.getBackground();
					aDraw.start();
				} else {
					voiceAnimView.setBackgroundResource(R.drawable.left);
				}
				break;
			case VIEW_TYPE_VOICE_RIGHT:
				voiceRightHolder = (VoiceRightHolder) convertView.getTag();
				holder.timestamp = voiceRightHolder.timestamp;
				holder.container = voiceRightHolder.container;
				holder.specialLayout = voiceRightHolder.specialLayout;
				holder.specialImage = voiceRightHolder.specialImage;
				holder.specialContent = voiceRightHolder.specialContent;
				holder.avatar = voiceRightHolder.avatar;
				ViewGroup.LayoutParams rightVoiceParams = voiceRightHolder.voiceContainer
						.getLayoutParams();
				WindowManager rightWindowManager = (WindowManager) context
						.getSystemService(context.WINDOW_SERVICE);
				DisplayMetrics rightMetrics = new DisplayMetrics();
				rightWindowManager.getDefaultDisplay().getMetrics(rightMetrics);
				float rightMinShare = 0.1f;
				float rightSpanShare = 0.8f;
				int rightMinWidth = (int) (rightMinShare * rightMetrics.widthPixels);
				int rightSpanWidth = (int) (rightSpanShare * rightMetrics.widthPixels);
				// Applies the same 1 s minimum as on inflate to a recycled right bubble.
				if (filesize <= 60) {
					if (filesize == 0) {
						rightVoiceParams.width = (int) (rightMinWidth + (rightSpanWidth
								* 1 / 60.0F));
					} else {
						rightVoiceParams.width = (int) (rightMinWidth + (rightSpanWidth
								* (int) filesize / 60.0F));
					}
				} else {
					rightVoiceParams.width = (rightMinWidth + rightSpanWidth);
				}
				View rightAnimView = voiceRightHolder.voiceAnimView;
				if (items.get(position).playing == 1) {
					rightAnimView
							.setBackgroundResource(R.drawable.voice_animation_right);
					AnimationDrawable aDraw = (AnimationDrawable) rightAnimView
							.getBackground();
					aDraw.start();
				} else {
					rightAnimView.setBackgroundResource(R.drawable.right);
				}
				if (filesize != 0) {
					voiceRightHolder.durationView.setVisibility(View.VISIBLE);
					voiceRightHolder.durationView.setText(filesize + "\"");
				} else {
					voiceRightHolder.durationView.setVisibility(View.INVISIBLE);
				}
				updateProgress(item, voiceRightHolder);
				break;
			case VIEW_TYPE_VIDEO_LEFT:
				break;
			case VIEW_TYPE_VIDEO_RIGHT:
				break;
			default:
				break;
			}
		}

		// Multiplies the rank's seconds by 1000 for the Date. GONE instead of INVISIBLE removes
		// the line's space for rows close in time.
		if (shouldShowTime) {
			String timeString = TimeUtils.format(
					new Date(Long.parseLong(String.valueOf(item.rank)) * 1000L), true);
			holder.timestamp.setVisibility(View.VISIBLE);
			holder.timestamp.setText(timeString);
		} else {
			holder.timestamp.setVisibility(View.GONE);
		}
		// Puts a long-press listener on the touchable part of each kind, forwarding to
		// onMessageLongPress. Returning false leaves the press unconsumed, so a click listener on
		// the same view can still run when the finger lifts. Voice rows get no long-press listener
		// here.
		if (type == VIEW_TYPE_TEXT_LEFT) {
			textLeftHolder.contentView
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_TEXT_RIGHT) {
			textRightHolder.contentView
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_RP_LEFT) {
			rpLeftHolder.rpContainer
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_RP_RIGHT) {
			rpRightHolder.rpContainer
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_PHOTO_LEFT) {
			photoLeftHolder.photoView
					.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_PHOTO_RIGHT) {
			photoRightHolder.photoView
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_FILE_RIGHT) {
			fileRightHolder.fileContainer
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		} else if (type == VIEW_TYPE_FILE_LEFT) {
			fileLeftHolder.fileContainer
					.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							onMessageLongPress(v, position);
							return false;
						}
					});
		}
		// Red packet and transmit records pick the holder by readable, matching getItemViewType,
		// which puts both kinds in the red packet layouts. The holder for the other side is null
		// here.
		if (item.groupId == MessageType.RED_PACKET_MSG.getCode()) {
			if (item.readable) {
				rpLeftHolder.rpContainer
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onRedPacketClick(v, position);
							}

						});
			} else {
				rpRightHolder.rpContainer
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onRedPacketClick(v, position);
							}

						});
			}
		}
		// Transmit records reuse the red packet layouts but send their taps to onTransmitClick.
		if (item.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
			if (item.readable) {
				rpLeftHolder.rpContainer
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onTransmitClick(v, position);
							}

						});
			} else {
				rpRightHolder.rpContainer
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onTransmitClick(v, position);
							}

						});
			}
		}
		// Voice taps toggle playback. Tapping the playing row stops it. Any other tap clears every
		// playing flag, marks this row and redraws so only its animation runs, then starts the
		// clip.
		if (item.groupId == MessageType.VOICE_CHAT_MSG.getCode()) {
			if (item.readable) {
				voiceLeftHolder.voiceContainer
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the flag from the list at tap time, not from the captured
								// item, so a flag cleared by a completion callback is seen.
								if (items.get(position).playing == 1) {
									items.get(position).playing = 0;
									VoicePlayer.getInstance(context).stopPlay();
									notifyDataSetChanged();
								} else {
									Iterator<ChatRecord> iterator = items
											.iterator();
									while (iterator.hasNext()) {
										iterator.next().playing = 0;
									}
									items.get(position).playing = 1;
									notifyDataSetChanged();
									// Left clips always go through playVoice, which plays the
									// cached download or fetches it first.
									String content = item.content;
									playVoice(content, position);
								}
							}
						});
			} else {
				voiceRightHolder.voiceContainer
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (items.get(position).playing == 1) {
									items.get(position).playing = 0;
									VoicePlayer.getInstance(context).stopPlay();
									notifyDataSetChanged();
								} else {
									Iterator<ChatRecord> iterator = items
											.iterator();
									while (iterator.hasNext()) {
										iterator.next().playing = 0;
									}
									items.get(position).playing = 1;
									notifyDataSetChanged();
									// Right clips try the file recorded in remark first. That path
									// plays without calling onMediaOpened, while the playVoice
									// fallback calls it.
									String remark = item.remark;
									if (!TextUtils.isEmpty(remark)
											&& FileHelper.exists(remark)) {
										VoicePlayer.getInstance(context)
												.play(
														remark,
														new OnCompletionListener() {
															@Override
															public void onCompletion(
																	MediaPlayer mp) {
																// Completion clears this row's flag and redraws, so
																// the row returns to the still icon.
																items.get(
																		position).playing = 0;
																VoicePlayer
																		.getInstance(
																				context)
																		.stopPlay();
																notifyDataSetChanged();
															}
														});
									} else {
										String content = item.content;
										playVoice(content, position);
									}
								}

							}
						});
			}

		}
		// Status records replace the bubble with a centered line holding the converted text. Only
		// RED_PACKET_OPENED_MSG adds the image beside it. The else branch restores the bubble,
		// because a recycled view may have come from a status row.
		if (item.status > 0) {
			holder.specialLayout.setGravity(Gravity.CENTER);
			holder.specialLayout.setVisibility(View.VISIBLE);
			holder.specialContent.setVisibility(View.VISIBLE);
			if (item.groupId == MessageType.RED_PACKET_OPENED_MSG.getCode()) {
				holder.specialImage.setVisibility(View.VISIBLE);
			} else {
				holder.specialImage.setVisibility(View.GONE);
			}
			holder.specialContent.setText(ss);
			holder.container.setVisibility(View.GONE);
		} else {
			holder.specialImage.setVisibility(View.GONE);
			holder.specialContent.setVisibility(View.GONE);
			holder.specialLayout.setVisibility(View.GONE);
			holder.container.setVisibility(View.VISIBLE);
			// Only rows whose readable flag is false get the user's avatar here. Left rows keep
			// the image from their layout.
			if (!item.readable) {
				if (avatarBitmap != null) {
					holder.avatar.setImageBitmap(avatarBitmap);
				}
			}
		}

		return convertView;
	}

	/**
	 * Holder for left text rows. Its EmojiTextView draws the converted spans.
	 */
	public class TextLeftHolder extends ChatViewHolder {
		public EmojiTextView contentView;
	}

	/**
	 * Holder for left red packet rows. rpContainer gets the masked bubble as its first child and
	 * takes the tap and long-press listeners.
	 */
	public class RedPacketLeftHolder extends ChatViewHolder {
		public TextView rpContentView;
		public RelativeLayout rpContainer;
		public TextView rpFlagView;
	}

	public class RedPacketRightHolder extends ChatViewHolder {
		public TextView rpContentView;
		public RelativeLayout rpContainer;
		public TextView rpFlagView;
	}

	/**
	 * Holder for left voice rows. Only the left side has redPointView, so right voice rows have no
	 * unplayed mark.
	 */
	public class VoiceLeftHolder extends ChatViewHolder {
		public TextView durationView;
		public View redPointView;
		public View voiceContainer;
		public View voiceAnimView;
	}

	public class VoiceRightHolder extends ChatViewHolder {
		public TextView durationView;
		public View voiceContainer;
		public View voiceAnimView;
	}

	/**
	 * Holder for left photo rows. photoView receives the bubble-masked thumbnail and the tap that
	 * opens the preview.
	 */
	public class PhotoLeftHolder extends ChatViewHolder {
		public RelativeLayout photoContainer;
		public ImageView photoView;
		public TextView photoDescView;
	}

	public class PhotoRightHolder extends ChatViewHolder {
		public RelativeLayout photoContainer;
		public ImageView photoView;
		public TextView photoDescView;
	}

	/**
	 * Holder for left file rows. fileContainer takes the open tap and the long press, and
	 * fileDescView shows size plus download mark.
	 */
	public class FileLeftHolder extends ChatViewHolder {
		public RelativeLayout fileContainer;
		public ImageView fileTypeIcon;
		public TextView fileNameView;
		public TextView fileDescView;
	}

	public class FileRightHolder extends ChatViewHolder {
		public RelativeLayout fileContainer;
		public ImageView fileTypeIcon;
		public TextView fileNameView;
		public TextView fileDescView;
	}

	public class ImageOnlyRightHolder extends ChatViewHolder {
		public ImageView imageView;
	}

	public class ImageOnlyLeftHolder extends ChatViewHolder {
		public ImageView imageView;
	}

	public class TextRightHolder extends ChatViewHolder {
		public EmojiTextView contentView;
	}

	/**
	 * Views that every layout shares. getView copies them from the type holder so it can treat all
	 * types the same after the switch. nameView is looked up in every layout but not filled here.
	 */
	public class ChatViewHolder {
		public RelativeLayout container;
		public TextView timestamp;
		public ImageView avatar;
		public TextView nameView;
		public TextView specialContent;
		public LinearLayout specialLayout;
		public ImageView specialImage;
	}

	/**
	 * Empty hook, so a long press does nothing unless a subclass overrides it. getView passes the
	 * pressed view and the row index.
	 */
	public void onMessageLongPress(View v, int position) {

	}

	/**
	 * Empty hook for taps on RED_PACKET_MSG rows, given the tapped container and the row index.
	 */
	public void onRedPacketClick(View v, int position) {

	}

	/**
	 * Empty hook for taps on RED_PACKET_TRANSMIT_MSG rows, given the tapped container and the row
	 * index.
	 */
	public void onTransmitClick(View v, int position) {

	}

	/**
	 * Spinner for a pending right red packet. Any earlier spinner is found by its tag and removed
	 * first. A new one is added when the record is neither readable nor isRead. Its right margin,
	 * 135 × widthScale × density plus 10 × widthScale, clears the 135-wide bubble, and LEFT_OF
	 * puts it beside the avatar.
	 */
	private void updateProgress(ChatRecord item, RedPacketRightHolder holder) {
		ProgressBar progressBar = (ProgressBar) holder.container
				.findViewWithTag("progressbar");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			holder.container.removeView(progressBar);
		}
		if (!item.readable && !item.isRead) {
			int padding = (int) (135 * ttapplication.widthScale
					* ttapplication.BASE_DENSITY + 10 * ttapplication.widthScale);
			ProgressBar pb = new ProgressBar(context);
			pb.setTag("progressbar");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (25 * ttapplication.screenScale),
					(int) (25 * ttapplication.screenScale));
			params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
			params.rightMargin = padding;
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			holder.container.addView(pb, params);
		} else {
			ProgressBar pb = (ProgressBar) holder.container
					.findViewWithTag("progressbar");
			if (pb != null) {
				pb.setVisibility(View.GONE);
				holder.container.removeView(pb);
			}
		}
	}

	/**
	 * The text version measures the content view with an AT_MOST spec of screen width minus 105
	 * scaled units, so long text reports the capped width. The margin is that width plus 10 scaled
	 * units, or 20 when the text fills the cap. Example with density 2, scales 1 and a 1080 px
	 * screen: the cap is 870; a 300 px text gives margin 320 and a full 870 px text gives 910.
	 */
	public void updateProgress(ChatRecord item, TextRightHolder holder) {
		ProgressBar progressBar = (ProgressBar) holder.container
				.findViewWithTag("progressbar");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			holder.container.removeView(progressBar);
		}
		if (!item.readable && !item.isRead) {
			int previousWidth = (int) (ttapplication.screenWidth - ttapplication.BASE_DENSITY * 105
					* ttapplication.widthScale);
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
					previousWidth, MeasureSpec.AT_MOST);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			// Measures here because the view may not have been laid out yet while getView runs.
			// Only the measured width is used.
			holder.contentView.measure(widthMeasureSpec, heightMeasureSpec);
			holder.contentView.getMeasuredHeight();
			int realWidth = holder.contentView.getMeasuredWidth();
			int padding = 0;
			if (realWidth < Math
					.floor(ttapplication.screenWidth
							- ttapplication.BASE_DENSITY * 105
							* ttapplication.widthScale)) {
				padding = (int) (realWidth + 10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
			} else {
				padding = (int) (realWidth + 20 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
			}
			ProgressBar pb = new ProgressBar(context);
			pb.setTag("progressbar");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (25 * ttapplication.screenScale),
					(int) (25 * ttapplication.screenScale));
			params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
			params.rightMargin = padding;
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			holder.container.addView(pb, params);
		} else {
			ProgressBar pb = (ProgressBar) holder.container
					.findViewWithTag("progressbar");
			if (pb != null) {
				pb.setVisibility(View.GONE);
				holder.container.removeView(pb);
			}
		}
	}

	/**
	 * The photo version uses the bubble bitmap's width from getView: margin = width + 20 + 10 ×
	 * widthScale. For example, 262 + 20 + 10 = 292 with widthScale 1.
	 */
	private void updateProgress(ChatRecord item, PhotoRightHolder holder,
			int previousWidth) {
		ProgressBar progressBar = (ProgressBar) holder.container
				.findViewWithTag("progressbar");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			holder.container.removeView(progressBar);
		}

		if (!item.readable && !item.isRead) {
			int padding = (int) (previousWidth + 20 + 10 * ttapplication.widthScale);
			ProgressBar pb = new ProgressBar(context);
			pb.setTag("progressbar");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (25 * ttapplication.screenScale),
					(int) (25 * ttapplication.screenScale));
			params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
			params.rightMargin = padding;
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			holder.container.addView(pb, params);
		} else {
			ProgressBar pb = (ProgressBar) holder.container
					.findViewWithTag("progressbar");
			if (pb != null) {
				pb.setVisibility(View.GONE);
				holder.container.removeView(pb);
			}
		}
	}

	/**
	 * The file version assumes a fixed bubble 200 units wide: margin = 200 × widthScale × density
	 * + 10 × widthScale. With density 2 and scale 1 that is 410.
	 */
	private void updateProgress(ChatRecord item, FileRightHolder holder) {
		ProgressBar progressBar = (ProgressBar) holder.container
				.findViewWithTag("progressbar");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			holder.container.removeView(progressBar);
		}
		if (!item.readable && !item.isRead) {
			int padding = (int) (200 * ttapplication.widthScale
					* ttapplication.BASE_DENSITY + 10 * ttapplication.widthScale);
			ProgressBar pb = new ProgressBar(context);
			pb.setTag("progressbar");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (25 * ttapplication.screenScale),
					(int) (25 * ttapplication.screenScale));
			params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
			params.rightMargin = padding;
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			holder.container.addView(pb, params);
		} else {
			ProgressBar pb = (ProgressBar) holder.container
					.findViewWithTag("progressbar");
			if (pb != null) {
				pb.setVisibility(View.GONE);
				holder.container.removeView(pb);
			}
		}
	}

	/**
	 * The voice version measures the bubble container, whose width getView has just set from the
	 * clip length. It uses the same cap and gap rules as the text version.
	 */
	public void updateProgress(ChatRecord item, VoiceRightHolder holder) {
		ProgressBar progressBar = (ProgressBar) holder.container
				.findViewWithTag("progressbar");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			holder.container.removeView(progressBar);
		}
		if (!item.readable && !item.isRead) {
			int previousWidth = (int) (ttapplication.screenWidth - ttapplication.BASE_DENSITY * 105
					* ttapplication.widthScale);
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
					previousWidth, MeasureSpec.AT_MOST);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			holder.voiceContainer
					.measure(widthMeasureSpec, heightMeasureSpec);
			holder.voiceContainer.getMeasuredHeight();
			int realWidth = holder.voiceContainer.getMeasuredWidth();
			int padding = 0;
			if (realWidth < Math
					.floor(ttapplication.screenWidth
							- ttapplication.BASE_DENSITY * 105
							* ttapplication.widthScale)) {
				padding = (int) (realWidth + 10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
			} else {
				padding = (int) (realWidth + 20 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
			}
			ProgressBar pb = new ProgressBar(context);
			pb.setTag("progressbar");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (25 * ttapplication.screenScale),
					(int) (25 * ttapplication.screenScale));
			params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
			params.rightMargin = padding;
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			holder.container.addView(pb, params);
		} else {
			ProgressBar pb = (ProgressBar) holder.container
					.findViewWithTag("progressbar");
			if (pb != null) {
				pb.setVisibility(View.GONE);
				holder.container.removeView(pb);
			}
		}
	}

	/**
	 * Releases the VoicePlayer instance shared by every row's playback, obtained with this
	 * adapter's context.
	 */
	public void stopVoice() {
		VoicePlayer.getInstance(context).release();
	}

	/**
	 * Builds the copy/delete popup without showing it: two thirds of the screen wide, focusable
	 * and closable by outside touches. The window dims to alpha 0.8 right away and returns to 1 on
	 * dismiss. selectedPosition should be set first. Copy is hidden for records whose groupId is
	 * at least the FILE_CHAT_MSG code.
	 */
	public void showContextMenu(LayoutInflater inflater) {
		View menuView = inflater.inflate(R.layout.context_menu_for_text, null);
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		int width = outSize.x;
		int height = outSize.y;
		popupWindow = new PopupWindow(menuView, 2 * width / 3,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup gets a background drawable so that outside touches can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		lp.alpha = 0.8f;
		((Activity) context).getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = ((Activity) context).getWindow()
						.getAttributes();
				lp.alpha = 1f;
				((Activity) context).getWindow().setAttributes(lp);
			}
		});
		copyView = (TextView) menuView.findViewById(R.id.pop_copy_tv);
		deleteView = (TextView) menuView.findViewById(R.id.pop_delete_tv);
		if (selectedPosition >= 0 && selectedPosition < items.size()) {
			ChatRecord item = items.get(selectedPosition);
			if (item != null)
				if (item.groupId >= MessageType.FILE_CHAT_MSG.getCode()) {
					copyView.setVisibility(View.GONE);
				}
		}
	}

	/**
	 * Centers the popup in anchorView's window. showContextMenu must have run first, since
	 * popupWindow is created there.
	 */
	public void showMenuAt(View anchorView) {
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Chooses left layouts for readable records and right ones otherwise. groupId selects the
	 * kind, and unknown kinds are drawn as text. Example: a PHOTO_CHAT_MSG record with readable
	 * false gives VIEW_TYPE_PHOTO_RIGHT (5).
	 */
	@Override
	public int getItemViewType(int position) {
		ChatRecord item = items.get(position);
		int type = VIEW_TYPE_TEXT_LEFT;
		if (item.groupId == MessageType.RED_PACKET_MSG.getCode()
				|| item.groupId == MessageType.RED_PACKET_TRANSMIT_MSG
						.getCode()) {
			if (item.readable) {
				type = VIEW_TYPE_RP_LEFT;
			} else {
				type = VIEW_TYPE_RP_RIGHT;
			}
		} else if (item.groupId == MessageType.PHOTO_CHAT_MSG.getCode()) {
			if (item.readable) {
				type = VIEW_TYPE_PHOTO_LEFT;
			} else {
				type = VIEW_TYPE_PHOTO_RIGHT;
			}
		} else if (item.groupId == MessageType.FILE_CHAT_MSG.getCode()) {
			if (item.readable) {
				type = VIEW_TYPE_FILE_LEFT;
			} else {
				type = VIEW_TYPE_FILE_RIGHT;
			}
		} else if (item.groupId == MessageType.VOICE_CHAT_MSG.getCode()) {
			if (item.readable) {
				type = VIEW_TYPE_VOICE_LEFT;
			} else {
				type = VIEW_TYPE_VOICE_RIGHT;
			}
		} else if (item.groupId == MessageType.VIDEO_CHAT_MSG.getCode()) {
			// A video comes as a file does (filename, size and url) and has no layout of its
			// own, so it is shown, opened and downloaded as a file row.
			if (item.readable) {
				type = VIEW_TYPE_FILE_LEFT;
			} else {
				type = VIEW_TYPE_FILE_RIGHT;
			}
		} else {
			if (item.readable) {
				type = VIEW_TYPE_TEXT_LEFT;
			} else {
				type = VIEW_TYPE_TEXT_RIGHT;
			}
		}
		return type;
	}

	/**
	 * ListView keeps one recycle pool per type, so this count must cover every id getItemViewType
	 * returns.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	/**
	 * Touch handler for the popup items: pop_copy_tv copies and any other view deletes. Text turns
	 * blue on press and white on release, and the action runs on release. Every event is consumed.
	 */
	class MenuTouchListener implements OnTouchListener {
		private Context context;
		private int position;

		public MenuTouchListener(Context con, int position) {
			context = con;
			this.position = position;
		}

		@Override
		public boolean onTouch(View view, MotionEvent e) {
			if (view.getId() == R.id.pop_copy_tv) {
				TextView current = ((TextView) view);
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					current.setTextColor(0xff008eff);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					current.setTextColor(0xffffffff);
					String content = items.get(position).content;
					// Official chats store markup. The first <title> body is copied if present;
					// otherwise the markup is reduced to plain text. Example:
					// <title>Notice</title><p>x</p> copies Notice.
					if (session.type == ChatType.OFFICAL.getCode()) {
						Pattern urlPattern = Pattern
								.compile("<title>([\\s\\S]*?)</title>");
						Matcher urlMatcher = urlPattern.matcher(content);
						if (urlMatcher.find()) {
							content = urlMatcher.group(1);
						} else {
							content = CommonUtils.toPlainText(content);
						}
					}
					ClipboardUtils.copy(context, content);
					Toast.makeText(context, "已复制", COPY_TOAST_DURATION).show();
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			} else {
				TextView current = ((TextView) view);
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					current.setTextColor(0xff008eff);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					current.setTextColor(0xffffffff);
					// Deletes through the ChatActivity call that matches session.type (team,
					// contact, or any other type as system), keyed by the record's timestamp.
					// context must therefore be a ChatActivity.
					if (session.type == ChatType.TEAM.getCode()) {
						((ChatActivity) context).deleteTeamMessage(items
								.get(position).timestamp);
					} else if (session.type == ChatType.CONTACT.getCode()) {
						((ChatActivity) context).deleteChatMessage(items.get(
								position).timestamp);
					} else {
						((ChatActivity) context).deleteSysMessage(items.get(
								position).timestamp);
					}
					// Deleting the newest item (the last row) also broadcasts the session object.
					if (position == items.size() - 1) {
						// Checked before removal, while position still points at the last row.
						Intent intent = new Intent(
								"com.obvovik.ttstorage.CHAT_LASTMESSAGE_MESSAGE_DELETED");
						intent.putExtra("object", session);
						context.sendBroadcast(intent);
					}
					// Removing from the shared list shifts later rows up. The redraw rebinds them,
					// so their listeners capture the new positions.
					items.remove(position);
					notifyDataSetChanged();
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			}
			return true;
		}

	}

	/**
	 * Fills the overlay's PhotoView and attaches the overlay over the whole window. A bitmap at
	 * imageUrl is shown at once. Otherwise the cached thumbnail is shown and downloads start for
	 * the thumbnail and the full picture. The overlay is attached even when no picture was found.
	 * It must not be attached already, since a view with a parent cannot be added again; tapping
	 * the photo removes it.
	 */
	private void showPhotoPreview(String imageUrl, String content, View v) {
		PhotoView photo = (PhotoView) photoOverlay
				.findViewWithTag(PHOTO_VIEW_TAG);
		Bitmap bm = BitmapUtils.loadBitmap(imageUrl);
		if (bm != null) {
			photo.setImageBitmap(bm);
		} else {
			try {
				JSONObject json = new JSONObject(content);
				if (json != null) {
					String url = json.optString("url");
					String fullUrl = AppConfig.chatUploadUrl + url;
					String extension = FileHelper.getFileExtension(fullUrl);
					// Builds the thumbnail url by putting s before the extension, so u/p.jpg
					// becomes u/ps.jpg. replace acts on every occurrence of the dotted extension
					// in the url.
					String thumbUrl = fullUrl.replace("." + extension, "s."
							+ extension);
					try {
						// Cached thumbnails are stored under the hash of their url plus .png, both
						// when read here and when written by the downloads below.
						String name = HashUtils.hash(thumbUrl);
						Bitmap thumbnail = BitmapUtils.loadBitmap(FileUtils.resolveFilePath(name + ".png", AppConfig.userSession.userName));
						photo.setImageBitmap(thumbnail);
						// When the tap came from a chat ImageView, the thumbnail download also
						// updates that row's picture. Otherwise it only fills the cache.
						if (v instanceof ImageView) {
							String localPath = FileUtils.resolveFilePath(
									name + ".png",
									AppConfig.userSession.userName);
							new ImageDownloadTask((ImageView) v, localPath)
									.execute(thumbUrl);
						} else {
							String localPath = FileUtils.resolveFilePath(
									name + ".png",
									AppConfig.userSession.userName);
							new ImageDownloadTask(localPath).execute(thumbUrl);
						}
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}
					// The full picture replaces the thumbnail in the viewer once it arrives.
					new ImageDownloadTask(photo, false).execute(fullUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		((Activity) context).getWindow().addContentView(photoOverlay, lp);
	}

	/**
	 * Detaches the overlay from its parent. It does nothing when the overlay is not attached.
	 */
	private void removePhotoOverlay() {
		ViewGroup vg = (ViewGroup) photoOverlay.getParent();
		if (vg != null) {
			vg.removeView(photoOverlay);
		}
	}

	/**
	 * Plays the cached clip if it exists, otherwise downloads it and plays it on arrival.
	 * onMediaOpened runs just before playback. On completion, the row's playing flag is cleared and
	 * the list redrawn. Any JSON or playback exception is only printed.
	 */
	private void playVoice(String content, final int position) {
		try {
			JSONObject json = new JSONObject(content);
			if (json != null) {
				String filename = json.optString("filename");
				String url = json.optString("url");
				String fullUrl = AppConfig.chatUploadUrl + url;
				// baseName keeps only the last segment of the JSON filename, so the cached clip
				// sits directly in the user's folder.
				final String filePath = FileUtils.resolveFilePath(baseName(filename), AppConfig.userSession.userName);
				if (FileHelper.exists(filePath)) {
					// Runs just before playback in both the cached and the downloaded branch.
					onMediaOpened(position);
					VoicePlayer.getInstance(context).play(filePath,
							new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									items.get(position).playing = 0;
									VoicePlayer.getInstance(context).stopPlay();
									notifyDataSetChanged();
								}
							});
				} else {
					// Downloads the clip to filePath and plays it from there when it arrives, so a
					// later tap finds it cached.
					FileDownloadTask task = new FileDownloadTask(filePath);
					task.setOnFileDownloadedListener(new FileDownloadTask.OnFileDownloadedListener() {
						@Override
						public void onFileDownloaded(File file) {
							onMediaOpened(position);
							VoicePlayer.getInstance(context).play(filePath,
									new OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											items.get(position).playing = 0;
											VoicePlayer.getInstance(context).stopPlay();
											notifyDataSetChanged();
										}
									});
						}
					});
					task.execute(fullUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Scales the picture and masks it with the left or right chat bubble
	private Bitmap buildBubble(Bitmap picture, boolean isLeft) {
		// baseWidth is 100 units scaled by widthScale and density. A picture wider than MAX_WIDTH,
		// 220 units scaled by heightScale and density, shrinks to that width. Example with
		// MAX_WIDTH 440: an 800 px picture gets factor 0.55 and becomes 440 px wide, with its
		// height scaled by the same factor.
		int scale = 100;
		int baseWidth = (int) (scale * ttapplication.widthScale
				* ttapplication.BASE_DENSITY);
		Bitmap icon = null;
		if (picture != null) {
			int width = picture.getWidth();
			int height = picture.getHeight();
			icon = picture;
			float scaleWidth = 1f;
			int MAX_WIDTH = (int) (220 * ttapplication.heightScale * ttapplication.BASE_DENSITY);
			if (width > MAX_WIDTH) {
				scaleWidth = (float) MAX_WIDTH / width;
			}
			// Images narrower than baseWidth are scaled up along an easing curve, scale =
			// (baseWidth/width)·(1 − c³) with c = (baseWidth − width)/baseWidth, so tiny images are
			// not stretched to full size. With baseWidth 300: width 150 gives c 0.5 and scale 1.75,
			// so 262 px; width 30 gives c 0.9 and scale about 2.71, so 81 px.
			if (width < baseWidth) {
				float b = baseWidth - width;
				float c = b / baseWidth;
				float scaletemp = (float) baseWidth / width;
				scaleWidth = scaletemp - (c * c * c) * scaletemp;
			}
			// Both sides use the same factor, so the aspect ratio is kept. At factor 1 the picture
			// is used unscaled.
			int newWidth = (int) (width * scaleWidth);
			int newHeight = (int) (height * scaleWidth);
			if (scaleWidth != 1) {
				icon = BitmapUtils.scale(picture, newWidth,
						newHeight);
			}
		} else {
			// With no picture, the default avatar is scaled to a baseWidth × baseWidth square, so
			// imageBitmap always has a size to read.
			icon = BitmapUtils.scale(
					defaultAvatarBitmap, baseWidth, baseWidth);
		}
		// isLeft selects the left bubble. getView passes the record's readable flag, and
		// loadThumbnail always passes true.
		if (isLeft) {
			return BubbleUtils.mask(leftBubbleBitmap, icon);
		}
		return BubbleUtils.mask(rightBubbleBitmap,
				icon);
	}

	/**
	 * Builds the preview container: a PhotoView filling a FrameLayout, tagged so showPhotoPreview
	 * can find it. A tap calls reset and removes the overlay. A long press opens an action menu
	 * for saving the picture or, when a QR code decodes from it, for scanning it.
	 */
	private FrameLayout createPhotoViewer(Context context, Bitmap photo) {
		final PhotoView photoView = new PhotoView(context);
		photoView.setTag(PHOTO_VIEW_TAG);
		if (photo != null) {
			photoView.setImageBitmap(photo);
		}
		photoView.enable();
		photoView.setScaleType(ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		photoView.setLayoutParams(params);
		final FrameLayout container = new FrameLayout(context);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);
		container.addView(photoView);
		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				photoView.reset();
				removePhotoOverlay();
			}
		});
		photoView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				BitmapDrawable bd = (BitmapDrawable) photoView.getDrawable();
				// Before any picture is set there is nothing to save or scan.
				if (bd == null) {
					return false;
				}
				final Bitmap bitmap = bd.getBitmap();
				// Decodes the picture for a QR code before the menu opens, so the scan option
				// appears only when a code is found. result is kept for the scan action.
				Result result = new QrCodeDecoder(context).decode(bitmap);
				boolean shouldScanQrCode = result != null;
				final PhotoActionMenu photoActionMenu = new PhotoActionMenu(
						context, shouldScanQrCode);
				photoActionMenu.showAtLocation(container,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				photoActionMenu
						.setOnPhotoActionListener(new PhotoActionMenu.OnPhotoActionListener() {
							@Override
							public void onPhotoAction(View v) {
								switch (v.getId()) {
								case R.id.btn_save_photo:
									// Saves pictures to a TT商谈 folder on external storage, named
									// by the current time in milliseconds. mkdir creates only that
									// last folder.
									String path = Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ File.separator + "TT商谈";
									File dir = new File(path);
									if (!dir.exists())
										dir.mkdir();
									String fileName = System
											.currentTimeMillis() + ".jpg";
									File file = new File(dir, fileName);
									FileOutputStream fos;
									try {
										fos = new FileOutputStream(file);
										// Writes the picture as JPEG at quality 100, registers it
										// with MediaStore, then announces it to the media scanner.
										// The toast reports compress's result. Any exception is
										// printed, and finally dismisses the menu either way.
										boolean success = bitmap.compress(
												Bitmap.CompressFormat.JPEG,
												100, fos);
										MediaStore.Images.Media.insertImage(
												context.getContentResolver(),
												file.getAbsolutePath(),
												fileName, null);
										fos.flush();
										fos.close();
										Uri uri = Uri.fromFile(file);
										context.sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												uri));
										if (success) {
											Toast.makeText(context, "已保存到相册!", Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast.makeText(context, "保存失败，请重试",
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										photoActionMenu.dismiss();
									}
									break;
								case R.id.btn_scan_qrcode:
									// Uses the result decoded when the menu opened and shows its
									// parsed text through QRcodeScanActivity.
									QRcodeScanActivity.showResult(ResultParser.parseResult(result)
											.toString(), context);
									photoActionMenu.dismiss();
									break;
								case R.id.btn_cancel:
									photoActionMenu.dismiss();
									break;
								default:
									break;
								}
							}
						});
				photoActionMenu.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						// Returns the window to full opacity when the menu closes.
						setWindowAlpha(1f);
					}
				});
				return false;
			}
		});
		return container;
	}

	/**
	 * Puts a bubble-masked picture for a JSON photo record into imageView, or only stores the file
	 * when imageView is null. The local file is baseName of the JSON filename under the user's
	 * folder. When that file exists it is used whichever url was asked for; otherwise the url is
	 * downloaded to that path. Both branches mask with the left bubble.
	 */
	private void loadThumbnail(final ImageView imageView, String content,
			boolean isLeft) {
		try {
			JSONObject json = new JSONObject(content);
			if (json != null) {
				String filename = json.optString("filename");
				String url = json.optString("url");
				String extension = FileHelper.getFileExtension(url);
				// isLeft asks for the thumbnail, so pic.jpg becomes pics.jpg. The constructor's
				// prefetch passes false and fetches the full picture.
				if (isLeft)
					url = url
							.replace("." + extension, "s." + extension);
				final String imageUrl = AppConfig.chatUploadUrl + url;
				final String filePath = FileUtils.resolveFilePath(baseName(filename), AppConfig.userSession.userName);
				// A recycled row shows another message: the tag names the picture it waits for,
				// so a download that ends later does not land in it.
				if (imageView != null) {
					imageView.setTag(imageUrl);
				}
				if (FileHelper.exists(filePath)) {
					Bitmap bm = BitmapUtils
							.loadBitmap(filePath);
					bm = buildBubble(bm, true);
					if (imageView != null) {
						imageView.setImageBitmap(bm);
					}
				} else {
					final ImageDownloadTask task = new ImageDownloadTask(
							filePath);
					task.setOnImageDownloadListener(new ImageDownloadTask.OnImageDownloadListener() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							// Draws only when the callback brings a bitmap and the view still
							// waits for this url.
							if (bitmap != null) {
								Bitmap bubble = buildBubble(
										bitmap, true);
								if (imageView != null && imageUrl.equals(imageView.getTag())) {
									imageView.setImageBitmap(bubble);
								}
							}
						}
					});
					task.execute(imageUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reduces a name to its last path segment after turning backslashes into slashes, so a name
	 * with folders yields only its file part: dir\sub/a.amr gives a.amr. A bare . or .. gives an
	 * empty string.
	 */
	private static String baseName(String name) {
		String base = new File(name.replace('\\', '/')).getName();
		if (".".equals(base) || "..".equals(base)) {
			return "";
		}
		return base;
	}

	/**
	 * Sets the activity window's alpha. The photo action menu's dismiss listener uses it to
	 * restore 1.
	 */
	public void setWindowAlpha(float alpha) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		lp.alpha = alpha;
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * Empty hook called with the row position just before a voice clip plays and after a file
	 * download finishes.
	 */
	protected void onMediaOpened(int position) {

	}

	/**
	 * Opens the file at path with a matching app if it exists. Otherwise it downloads the file
	 * named by the last segment of the JSON url, skipping an empty name, and calls onMediaOpened
	 * when it is downloaded (a failed download is reported and leaves the row as it was).
	 */
	private void openFile(String path, String content, int position) {
		if (FileHelper.exists(path)) {
			Intent intent = IntentUtils.getFileIntent(path);
			// getFileIntent builds the intent from the path. startActivity throws
			// ActivityNotFoundException if no app accepts it.
			context.startActivity(intent);
		} else {
			try {
				JSONObject json = new JSONObject(content);
				if (json != null) {
					String url = json.optString("url");
					String fullUrl = AppConfig.chatUploadUrl + url;
					// The download is stored at a path built from the url's last segment by
					// getDownloadFilePath, not at path.
					String fileUrl = UrlUtils.getFileName(fullUrl);
					if (!TextUtils.isEmpty(fileUrl)) {
						String filePath = FileUtils.getDownloadFilePath(fileUrl);
						HttpFileDown task = new HttpFileDown(
								context, filePath);
						task.setOnHttpFileDownFinishedListener(new HttpFileDown.OnHttpFileDownFinishedListener() {
							@Override
							public void OnFinished(String content) {
								// A null result from the download listener counts as failure and
								// shows a toast; any other value calls onMediaOpened.
								if (content != null) {
									onMediaOpened(position);
								} else {
									Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
						task.execute(fullUrl);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
