/*
 * Orders NameHolder items by name, with "@" before everything else and "#" after everything else.
 * Other names follow String.compareTo order.
 */
package com.obvovik.ttstorage.Utils;

import com.obvovik.ttstorage.constants.NameHolder;

import java.util.Comparator;

/**
 * 按拼音排序的比较器，"@"排在最前，"#"排在最后.
 */
public class PinyinComParatorPubNum implements Comparator<NameHolder> {

    @Override
    public int compare(NameHolder o1, NameHolder o2) {

        if (o1.getName().equals(o2.getName())) {
            return 0;
        } else if (o1.getName().equals("@") || o2.getName().equals("#")) {
            return -1;
        } else if (o1.getName().equals("#") || o2.getName().equals("@")) {
            return 1;
        } else {
            return o1.getName().compareTo(o2.getName());
        }
    }

}
