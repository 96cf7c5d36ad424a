/*
 * Builds the rows of a news list with three view types. In a single-item list, or in card mode,
 * every row is a card. Otherwise the first row is a headline and the rest are plain rows. Because
 * getViewTypeCount is 3, a recycled convertView always has the layout of the type asked for. Every
 * bind therefore resets the title, the picture and, for cards, the background and picture order,
 * so no state is left over from an earlier item.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.R;
import com.obvovik.utils.Utils.ImageDownloadTask;
import com.obvovik.utils.Utils.TimeUtils;

import java.util.Date;
import java.util.List;

/**
 * Rows of an official-account news message. One item is a card (title, time, picture, summary,
 * "more" line); several items are a headline with a large picture followed by title rows with a
 * small icon. In card mode (MultiNewsListView) every item is a card, with its own background
 * colour and the picture above or below the summary.
 */
public class NewsListAdapter extends BaseAdapter {
	private static final int TYPE_CARD = 0;
	private static final int TYPE_HEAD = 1;
	private static final int TYPE_ROW = 2;
	private Context context;
	private List<NewsListView.NewsItem> items;
	private boolean cards;

	public NewsListAdapter(Context context, List<NewsListView.NewsItem> items) {
		this(context, items, false);
	}

	public NewsListAdapter(Context context, List<NewsListView.NewsItem> items, boolean cards) {
		this.context = context;
		this.items = items;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three layouts below, or the list could hand a view of the wrong layout
		// for reuse.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// One item, or card mode, gives a card; four items outside card mode give head, row, row,
		// row.
		if (cards || getCount() == 1) {
			return TYPE_CARD;
		}
		return position == 0 ? TYPE_HEAD : TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsListView.NewsItem item = items.get(position);
		int type = getItemViewType(position);
		// Only a new view gets a layout picked by type; a reused one already has the matching
		// layout.
		if (convertView == null) {
			int layout = type == TYPE_CARD ? R.layout.item_news_card
					: type == TYPE_HEAD ? R.layout.item_news_head : R.layout.item_news_row;
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.news_title)).setText(item.title);
		ImageView picture;
		if (type == TYPE_CARD) {
			// Cards also get a time; the 1000L literal makes the seconds-to-milliseconds product a
			// long.
			picture = (ImageView) convertView.findViewById(R.id.singlepic);
			// timestamp holds the message time in seconds.
			((TextView) convertView.findViewById(R.id.news_time)).setText(
					TimeUtils.format(new Date(item.timestamp * 1000L), true));
			TextView content = (TextView) convertView.findViewById(R.id.news_content);
			content.setText(item.content);
			((TextView) convertView.findViewById(R.id.news_more)).setText(item.moreTitle);
			if (cards) {
				int color = Color.WHITE;
				if (!TextUtils.isEmpty(item.bgColor)) {
					try {
						// The colour may be stored with or without "#": "ff8800" becomes
						// "#ff8800", and text that does not parse falls back to white.
						color = Color.parseColor(item.bgColor.startsWith("#") ? item.bgColor : "#" + item.bgColor);
					} catch (IllegalArgumentException e) {
						color = Color.WHITE;
					}
				}
				convertView.setBackgroundColor(color);
				// imgorder "bottom" puts the picture under the summary, anything else above it.
				ViewGroup box = (ViewGroup) picture.getParent();
				// The picture is removed before content's index is read, so the index does not
				// count it. From [picture, content, more], at becomes 0: "bottom" gives [content,
				// picture, more], anything else [picture, content, more].
				box.removeView(picture);
				int at = box.indexOfChild(content);
				box.addView(picture, "bottom".equals(item.imageOrder) ? at + 1 : at);
			}
		} else if (type == TYPE_HEAD) {
			picture = (ImageView) convertView.findViewById(R.id.headpic);
		} else {
			picture = (ImageView) convertView.findViewById(R.id.icon);
		}
		// The placeholder is set first, so a reused view does not show the last item's picture
		// while the new one loads.
		picture.setImageResource(R.drawable.nopic);
		// The headline keeps its placeholder; cards and rows without a picture hide it.
		picture.setVisibility(type != TYPE_HEAD && TextUtils.isEmpty(item.image) ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(item.image)) {
			// A download is started each time the row is bound with an image URL.
			new ImageDownloadTask(picture).execute(new String[] { item.image });
		}
		return convertView;
	}
}
