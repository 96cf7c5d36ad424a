/*
 * Chat input bar built in code by init(): a column holding the text row, a media row shown only
 * once setChatItem gets a chat, and a face panel toggled by the face button. Face taps insert
 * names into the EmojiEditText. Voice, photo and file results are handed to the hosting
 * ChatActivity, and nothing is handed on when the host is another kind of context. The file
 * picker's result must be passed back through onFileResult by the host activity.
 */
package com.obvovik.face.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvovik.face.emoji.EmojiEditText;
import com.obvovik.jsapi.CameraControl.CameraCallback;
import com.obvovik.jsapi.CameraControl.CameraControl;
import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.View.RedpacketsPersendActivity;
import com.obvovik.ttstorage.View.RedpacketsTeamsendActivity;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.utils.Utils.FileHelper;

import java.io.File;
import java.io.IOException;

/**
 * The chat input bar: face button, text box and send button, a face panel below them, and (once a
 * contact or team chat is set with setChatItem) hold-to-talk voice, photo, album, file and
 * red-packet buttons. Sending calls onSendListener with the text box as the view; a recording goes
 * to the chat screen's onFileSent, a photo (camera or album) to its saveBitmap and a picked file
 * (its result handed on to onFileResult) to its onFileSelected; the red-packet button opens the
 * send screen for the chat.
 */
public class FaceRelativeLayout extends RelativeLayout {
	/**
	 * Request code for the file picker; the host activity must route that result to onFileResult.
	 */
	public static final int REQUEST_SELECT_FILE = 93;
	/**
	 * Called with the text box as its view, so the listener reads the text before it is cleared.
	 */
	public View.OnClickListener onSendListener;
	private ChatItem chatItem;
	private EmojiEditText input;
	private GridView facePanel;
	private LinearLayout mediaRow;
	/**
	 * Non-null only while a recording is running; startRecording fills it and releaseRecorder
	 * clears it.
	 */
	private MediaRecorder recorder;
	private File voiceFile;
	/**
	 * Time at which recording actually began, used to measure its length.
	 */
	private long recordStart;

	public FaceRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);

		LinearLayout inputRow = new LinearLayout(context);
		Button faceButton = new Button(context);
		faceButton.setText("表情");
		input = new EmojiEditText(context);
		Button sendButton = new Button(context);
		sendButton.setText("发送");
		inputRow.addView(faceButton);
		// Width 0 with weight 1 lets the text box take whatever the buttons leave.
		inputRow.addView(input, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		inputRow.addView(sendButton);

		mediaRow = new LinearLayout(context);
		Button voiceButton = new Button(context);
		voiceButton.setText("按住说话");
		Button photoButton = new Button(context);
		photoButton.setText("拍照");
		mediaRow.addView(voiceButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mediaRow.addView(photoButton);
		Button albumButton = new Button(context);
		albumButton.setText("相册");
		mediaRow.addView(albumButton);
		Button fileButton = new Button(context);
		fileButton.setText("文件");
		mediaRow.addView(fileButton);
		Button redPacketButton = new Button(context);
		redPacketButton.setText("红包");
		mediaRow.addView(redPacketButton);
		// Hidden until setChatItem is given a chat.
		mediaRow.setVisibility(View.GONE);

		facePanel = new GridView(context);
		// Seven faces per row.
		facePanel.setNumColumns(7);
		facePanel.setAdapter(new FaceAdapter());
		facePanel.setVisibility(View.GONE);

		column.addView(inputRow);
		column.addView(mediaRow);
		column.addView(facePanel);
		addView(column, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facePanel.setVisibility(facePanel.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		facePanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes FACE_NAMES in the same order as FACE_IDS in
				// FaceAdapter, so the name matches the tapped image.
				input.insertFace(FaceUtils.FACE_NAMES[position]);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onSendListener != null) {
					onSendListener.onClick(input);
				}
				// The box is cleared even when no send listener is set.
				input.setText("");
			}
		});
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					// A release keeps the recording; a cancel, such as a parent taking over the
					// gesture, throws it away.
					stopRecording(event.getActionMasked() == MotionEvent.ACTION_UP);
				}
				// Consuming ACTION_DOWN is what makes the later ACTION_UP or ACTION_CANCEL arrive
				// here.
				return true;
			}
		});
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(false);
			}
		});
		albumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(true);
			}
		});
		fileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Any content type may be picked.
				intent.setType("*/*");
				((Activity) getContext()).startActivityForResult(intent, REQUEST_SELECT_FILE);
			}
		});
		redPacketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRedPacket();
			}
		});
	}

	/** Sets the chat the bar sends to; contact and team chats get the media buttons. */
	public void setChatItem(int type, ChatItem item) {
		this.chatItem = item;
		// The row is shown for any non-null item and hidden for null.
		mediaRow.setVisibility(item != null ? View.VISIBLE : View.GONE);
	}

	/** The picked file's result from the chat screen: the file goes to its onFileSelected. */
	public void onFileResult(int resultCode, Intent data) {
		// A cancelled pick, a missing Uri or a host other than ChatActivity ends the call with
		// nothing sent.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
				|| !(getContext() instanceof ChatActivity)) {
			return;
		}
		try {
			((ChatActivity) getContext()).onFileSelected(
					new File(FileHelper.getPath(getContext(), data.getData())));
		} catch (IOException e) {
			Toast.makeText(getContext(), "文件传输失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** Opens the red-packet send screen that fits the chat: the team one for a team chat. */
	private void sendRedPacket() {
		Intent intent;
		// Only the team code picks the team screen; every other type goes to the one-person
		// screen, and each screen takes the chat under its own extra key.
		if (chatItem.type == ChatType.TEAM.getCode()) {
			intent = new Intent(getContext(), RedpacketsTeamsendActivity.class);
			intent.putExtra("redteamreceive", chatItem);
		} else {
			intent = new Intent(getContext(), RedpacketsPersendActivity.class);
			intent.putExtra("redpacketreceive", chatItem);
		}
		getContext().startActivity(intent);
	}

	public void hideFacePanel() {
		facePanel.setVisibility(View.GONE);
	}

	private void startRecording() {
		try {
			// Each recording gets a fresh file in app storage, named by the current time in
			// milliseconds.
			voiceFile = new File(getContext().getFilesDir(), System.currentTimeMillis() + ".amr");
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// Taken after start() so setup time is not counted.
			recordStart = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and set to null, so the coming release is
			// ignored by stopRecording.
			releaseRecorder();
			Toast.makeText(getContext(), "无法录音", Toast.LENGTH_SHORT).show();
		}
	}

	/** Ends the recording; a kept recording of at least one second is sent. */
	private void stopRecording(boolean keep) {
		if (recorder == null) {
			return;
		}
		// Measured before stop(), in whole seconds rounded down: 1999 ms gives 1 and 999 ms gives
		// 0, which counts as too short.
		int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
		try {
			// MediaRecorder.stop() throws when nothing usable was captured, for example after a
			// very quick tap; the file is then not sent.
			recorder.stop();
		} catch (RuntimeException e) {
			keep = false;
		}
		releaseRecorder();
		if (keep && seconds < 1) {
			Toast.makeText(getContext(), "说话时间太短", Toast.LENGTH_SHORT).show();
			keep = false;
		}
		// A sent file passes to the chat screen; every other outcome deletes it.
		if (keep && getContext() instanceof ChatActivity) {
			((ChatActivity) getContext()).onFileSent(voiceFile, seconds);
		} else {
			voiceFile.delete();
		}
	}

	/**
	 * Setting recorder to null makes a second stop do nothing.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/** A photo from the camera, or from the album; either goes to the chat screen's saveBitmap. */
	private void takePhoto(boolean album) {
		// The CameraControl instance is shared, so this callback replaces any earlier one and
		// hears only the next result. That result arrives only if the host activity forwards its
		// onActivityResult to CameraControl.
		CameraControl camera = CameraControl.getInstance(getContext());
		camera.setCallback(new CameraCallback() {
			@Override
			public void onFileSaved(File file) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onSuccess(Bitmap bitmap) {
				// Only the bitmap is used; the saved file and cancellation are ignored.
				if (getContext() instanceof ChatActivity) {
					((ChatActivity) getContext()).saveBitmap(bitmap);
				}
			}
		});
		if (album) {
			camera.selectPhoto();
		} else {
			camera.takePhoto();
		}
	}

	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One cell per face image; FACE_NAMES is read at the same indices.
			return FaceUtils.FACE_IDS.length;
		}

		@Override
		public Object getItem(int position) {
			return FaceUtils.FACE_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused when they are already ImageViews.
			ImageView face = convertView instanceof ImageView ? (ImageView) convertView
					: new ImageView(getContext());
			// 32 dp in pixels: at density 2 a cell is 64 × 64 px.
			int size = (int) (32 * getResources().getDisplayMetrics().density);
			face.setLayoutParams(new GridView.LayoutParams(size, size));
			face.setImageResource(FaceUtils.FACE_IDS[position]);
			return face;
		}
	}
}
