/*
 * Converts chat text between its stored and displayed forms. Faces use three parallel arrays
 * joined by index: name, PC code and drawable. facestring_pc rewrites PC codes into names, and
 * facestring then spans each known name with its image, so it must run last. emojistring encodes
 * outgoing emoji as hex tags, and emojicodestring decodes them. When it decodes anything it
 * returns a new builder without the old spans, so it belongs before facestring.
 */
package com.obvovik.ttstorage.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.obvovik.ttstorage.Base.CenteredImageSpan;
import com.obvovik.ttstorage.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat faces and emoji. A face is written in the text as its name, e.g. "[微笑]", and drawn as an
 * image; the PC client writes the same faces as codes such as "/::)". Emoji characters are sent as
 * "[e]1f604[/e]" (hex code point) and turned back into characters for display.
 */
public class FaceUtils {
	/** Face names as the input box inserts them; face i is drawn with FACE_IDS[i]. */
	public static final String[] FACE_NAMES = { "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]",
			"[流泪]", "[害羞]", "[闭嘴]" };
	/** The same faces as the PC client writes them. */
	public static final String[] FACE_PC_CODES = { "/::)", "/::~", "/::B", "/::|", "/:8-)",
			"/::<", "/::$", "/::X" };
	/**
	 * Index i must describe the same face in all three arrays, so any face added needs an entry in
	 * each one.
	 */
	public static final int[] FACE_IDS = { R.drawable.face_0, R.drawable.face_1,
			R.drawable.face_2, R.drawable.face_3, R.drawable.face_4, R.drawable.face_5,
			R.drawable.face_6, R.drawable.face_7 };

	/**
	 * Matches any bracketed text of one to four characters other than brackets; a face name longer
	 * than that would never be drawn.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");
	/**
	 * Two to six hex digits between [e] and [/e]; the digits are group 1.
	 */
	private static final Pattern EMOJI_CODE_PATTERN = Pattern
			.compile("\\[e\\]([0-9a-fA-F]{2,6})\\[/e\\]");

	/** Draws every known face name in text as its image (20 dp square). */
	public static SpannableStringBuilder facestring(SpannableStringBuilder text, Context context) {
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		Matcher m = FACE_PATTERN.matcher(text);
		while (m.find()) {
			int index = indexOf(FACE_NAMES, m.group());
			// Bracketed text that is not a face name, such as "[abc]", is left as plain text.
			if (index < 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(FACE_IDS[index]);
			drawable.setBounds(0, 0, size, size);
			text.setSpan(new CenteredImageSpan(drawable), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	/** Rewrites the PC client's face codes as face names, so that facestring can draw them. */
	public static SpannableStringBuilder facestring_pc(SpannableStringBuilder text, Context context) {
		for (int i = 0; i < FACE_PC_CODES.length; i++) {
			int at;
			// Rescans from the start after each replacement until the code is gone: "a/::)b/::)"
			// becomes "a[微笑]b[微笑]". No name contains a code, so the loop ends.
			while ((at = text.toString().indexOf(FACE_PC_CODES[i])) >= 0) {
				text.replace(at, at + FACE_PC_CODES[i].length(), FACE_NAMES[i]);
			}
		}
		return text;
	}

	/** Turns "[e]hex[/e]" codes back into emoji characters. */
	public static SpannableStringBuilder emojicodestring(SpannableStringBuilder text, Context context) {
		// Matches on a String copy, while the characters are copied from the original text between
		// matches.
		Matcher m = EMOJI_CODE_PATTERN.matcher(text.toString());
		StringBuilder out = new StringBuilder();
		int last = 0;
		boolean found = false;
		while (m.find()) {
			int codePoint = Integer.parseInt(m.group(1), 16);
			// A value such as "ffffff", above 0x10FFFF, is skipped; last does not move, so the tag
			// stays in the output as text.
			if (!Character.isValidCodePoint(codePoint)) {
				continue;
			}
			found = true;
			// Copies the text since the previous match, then the decoded character;
			// "a[e]1f604[/e]b" becomes "a", U+1F604, "b".
			out.append(text, last, m.start()).appendCodePoint(codePoint);
			last = m.end();
		}
		if (!found) {
			// With nothing decoded, the same object comes back with its spans intact.
			return text;
		}
		out.append(text, last, text.length());
		return new SpannableStringBuilder(out);
	}

	/** Writes emoji characters of outgoing text as "[e]hex[/e]" codes; other text is kept. */
	public static String emojistring(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length();) {
			int codePoint = text.codePointAt(i);
			// Only code points in these two ranges are encoded; everything else, including
			// variation selectors, is copied unchanged.
			if ((codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
					|| (codePoint >= 0x2600 && codePoint <= 0x27BF)) {
				// Lower-case hex without leading zeros, such as "[e]2600[/e]" for U+2600, which
				// fits the decoder's 2 to 6 digits.
				out.append("[e]").append(Integer.toHexString(codePoint)).append("[/e]");
			} else {
				out.appendCodePoint(codePoint);
			}
			// Steps over both halves of a surrogate pair, so an emoji outside the BMP is read as
			// one code point.
			i += Character.charCount(codePoint);
		}
		return out.toString();
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
