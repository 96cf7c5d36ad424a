/*
 * Holds a single TextView for reuse with a list row.
 */
package com.obvovik.ttstorage.Base;

import android.widget.TextView;

class ViewHolder{
    TextView textView;
}
