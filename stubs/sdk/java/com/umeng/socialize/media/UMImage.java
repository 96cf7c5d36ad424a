// Stand-in for the Umeng social SDK (outside SDK, not available here): an image to share (UMImage,
// under the SDK's shrunk name); it only keeps the bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class l {
    public final Bitmap bitmap;

    public l(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
