/*
 * Binds the given items to a card-mode adapter at construction, and hands the same list back
 * through getDataList.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;

import java.util.List;

/**
 * A NewsListView over items already parsed, shown as one card each. Taps open the item's url
 * as in NewsListView.
 */
public class MultiNewsListView extends NewsListView {
	private List<NewsItem> newsItems;

	public MultiNewsListView(Context context, List<NewsItem> items, int listType) {
		super(context, "", listType);
		// The list is kept by reference, the same object the adapter holds.
		newsItems = items;
		setAdapter(new NewsListAdapter(context, items, true));
	}

	@Override
	public List<NewsItem> getDataList() {
		return newsItems;
	}
}
