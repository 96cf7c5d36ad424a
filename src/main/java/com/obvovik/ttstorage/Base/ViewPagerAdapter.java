/*
 * Pager adapter over a fixed list of prebuilt views. Each page adds or removes the view at its
 * position in the ViewPager, and that view doubles as the page key.
 */
package com.obvovik.ttstorage.Base;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    // 销毁position位置的界面
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    // 实例化position位置的界面
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position));
        // Returning the view itself is what lets isViewFromObject match pages by identity.
        return views.get(position);
    }

    // 判断是否由对象生成界面
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The default reports POSITION_UNCHANGED, so notifyDataSetChanged keeps existing pages
        // rather than rebuilding them.
        return super.getItemPosition(object);
    }

}
