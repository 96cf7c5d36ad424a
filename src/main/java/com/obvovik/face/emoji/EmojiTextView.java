/*
 * Resizes every image span in the text it shows to one square emoji size. HTML is first turned
 * into spans, then into faces and emoji by three FaceUtils passes in a row.
 */
package com.obvovik.face.emoji;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obvovik.ttstorage.Utils.FaceUtils;

/**
 * TextView for chat text: face images in the text are drawn at the emoji size set with
 * setEmojiconSize, and setHtmlText shows HTML text with its faces and emoji.
 */
public class EmojiTextView extends TextView {
	/**
	 * 0 means spans keep their own bounds.
	 */
	private int emojiconSize = 0;

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Size in pixels of face images shown from now on. */
	public void setEmojiconSize(int pixels) {
		emojiconSize = pixels;
		// Setting the current text again sends it through setText below, so spans already shown
		// get the new size.
		setText(getText());
	}

	public void setHtmlText(String html) {
		// Null HTML shows as empty text.
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
		// The output of facestring_pc feeds emojicodestring, whose output feeds facestring.
		setText(FaceUtils.facestring(FaceUtils.emojicodestring(
				FaceUtils.facestring_pc(text, getContext()), getContext()), getContext()));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// TextView's plain setText(CharSequence) also lands here, so every way of setting text
		// gets resized.
		if (emojiconSize > 0 && text instanceof Spanned) {
			for (ImageSpan span : ((Spanned) text).getSpans(0, text.length(), ImageSpan.class)) {
				// Every ImageSpan gets the same square bounds, not only face images.
				span.getDrawable().setBounds(0, 0, emojiconSize, emojiconSize);
			}
		}
		super.setText(text, type);
	}
}
