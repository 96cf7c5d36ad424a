/*
 * Image span that sizes the text line to its drawable and draws the drawable centred in the line
 * box. getSize rewrites the font metrics the layout passes in, and draw then centres the drawable
 * between the top and bottom the layout hands back.
 */
package com.obvovik.ttstorage.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {  
  
    public CenteredImageSpan(Drawable drawable) {  
        super(drawable);  
    }  
  
    /**
     * The width is the drawable's right bound. Example: a font height of 40 and a drawable height
     * of 60 give above = 10+30 = 40 and below = 30-10 = 20, so the line spans 60 pixels, exactly
     * the drawable's height.
     */
    public int getSize(Paint paint, CharSequence text, int start, int end,  
            Paint.FontMetricsInt fm) {  
      
        Drawable d = getDrawable();  
        Rect rect = d.getBounds();  
  
        if (fm != null) {  
  
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();  
            int fontHeight = fmPaint.bottom-fmPaint.top;  
            int drHeight=rect.bottom-rect.top;  
            // line metrics around the drawable's vertical center
            int above=fontHeight/4+drHeight/2;  
            int below=drHeight/2-fontHeight/4;  
              
            fm.ascent=-above;   
            fm.top=-above;  
            fm.bottom=below;   
            fm.descent=below;  
        }  
  
        return rect.right;  
    }  
    
    public void draw(Canvas canvas, CharSequence text, int start, int end,  
            float x, int t, int y, int b, Paint paint) {  
        Drawable drawable = getDrawable();  
        canvas.save();  
        int transY=(b-t-drawable.getBounds().bottom)/2+t; 
        canvas.translate(x, transY);  
        drawable.draw(canvas);  
        canvas.restore();  
    }  
    
}
