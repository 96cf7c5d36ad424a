/*
 * Text box that inserts a face name at the cursor and then lets FaceUtils.facestring rebuild the
 * whole text with face images.
 */
package com.obvovik.face.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obvovik.ttstorage.Utils.FaceUtils;

/**
 * Input box of the chat bar. Faces picked from the face panel are inserted as their names and
 * shown as images; getText() still gives the plain text that is sent.
 */
public class EmojiEditText extends EditText {
	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Inserts a face name, e.g. "[微笑]", at the cursor. */
	public void insertFace(String faceName) {
		// getSelectionStart() is -1 when there is no cursor, so the name then goes at the front.
		int start = Math.max(getSelectionStart(), 0);
		SpannableStringBuilder text = new SpannableStringBuilder(getText());
		text.insert(start, faceName);
		// The full text is rebuilt, so faces typed earlier keep their images too.
		setText(FaceUtils.facestring(text, getContext()));
		// The cursor goes just past the inserted name: start 3 plus "[微笑]" (4 chars) gives 7.
		setSelection(start + faceName.length());
	}
}
