/*
 * Provides the two tab fragments for the red-packet screen, always exactly two pages.
 */
package com.obvovik.ttstorage.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two tabs of RedpacketsTeamsendActivity: TAB_LUCK (0) and TAB_AVERAGE (1).
 */
public class RedpacketPagerAdapter extends FragmentPagerAdapter {

	public RedpacketPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than TAB_LUCK gives the average tab.
		return position == RedpacketsTeamsendActivity.TAB_LUCK ? new LuckRedpacketFragment() : new AverageRedpacketFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
