/*
 * Orders TextHolder items by text, with "@" first and "#" last. All other texts follow
 * String.compareTo order.
 */
package com.obvovik.ttstorage.Utils;

import com.obvovik.ttstorage.constants.TextHolder;

import java.util.Comparator;

/**
 * 按拼音排序的比较器，"@"排在最前，"#"排在最后.
 */
public class PinyinComparator implements Comparator<TextHolder> {

    @Override
    public int compare(TextHolder o1, TextHolder o2) {
        if (o1.getText().equals(o2.getText())) {
            return 0;
        } else if (o1.getText().equals("@") || o2.getText().equals("#")) {
            return -1;
        } else if (o1.getText().equals("#") || o2.getText().equals("@")) {
            return 1;
        } else {
            return o1.getText().compareTo(o2.getText());
        }
    }

}
