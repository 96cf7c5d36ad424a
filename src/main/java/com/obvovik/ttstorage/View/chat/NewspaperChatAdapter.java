/*
 * Renders the rows of an official-account chat. It replaces the usual bubble with a news list when
 * the session's official state type is NEWSPAPER, or when the message content parses as XML whose
 * root is body. The base ChatAdapter builds each row and its tagged holder. getView hides the
 * avatar and content view of such rows, and showNewspaperPopup adds a NewsListView or
 * MultiNewsListView into the row's popup container. Other text messages go through the face and
 * emoji converters, and red packet rows are returned as the base drew them.
 */
package com.obvovik.ttstorage.View.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.MultiNewsListView;
import com.obvovik.ttstorage.Base.NewsListView;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.OfficialMessageType;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.ListViewUtils;
import com.obvovik.utils.Utils.CommonUtils;

import java.util.List;

import org.w3c.dom.Element;

public class NewspaperChatAdapter extends ChatAdapter{
	/**
	 * Same context handed to the base constructor; used here to build the news list views and run
	 * the face conversions.
	 */
	private Context context;

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param chatItem chatItem
	 * @param chatRecords chatRecords
	 */
	public NewspaperChatAdapter(Context context, ChatItem chatItem, List<ChatRecord> chatRecords) {
		super(context, chatItem, chatRecords);
		this.context = context;
	}

	/**
	 * 获取数量
	 * @return 数量
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * 获取当前的Item
	 * @param position 位置
	 * @return 当前Item
	 */
	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * 获取当前Item的Id
	 * @param position 位置
	 * @return 当前Item的Id
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * get view
	 * @param position position
	 * @param rowView rowView
	 * @param parent parent
	 * @return View
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		TextLeftHolder leftHolder = null;
		TextRightHolder rightHolder = null;
		// The holder types cast below must match what the base stored as this row's tag for its
		// groupId and readable flag.
		View row = super.getView(position, rowView, parent);
		final ChatRecord chatRecord = items.get(position);

		if (chatRecord.groupId == MessageType.RED_PACKET_MSG.getCode()
				|| chatRecord.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
			// 红包消息没有文本视图，这里只检查标签类型
			if(chatRecord.readable){	
				RedPacketLeftHolder redPacketHolder = (RedPacketLeftHolder) row.getTag();
			}else{
				RedPacketRightHolder redPacketHolder = (RedPacketRightHolder) row.getTag();
			}
			// With no text view to hide or fill, the row keeps the red packet the base drew.
			return row;
		}else{
			// Exactly one of leftHolder and rightHolder is set, chosen by readable, and every
			// later branch tests readable the same way before using one.
			if(chatRecord.readable){
				leftHolder = (TextLeftHolder) row.getTag();
			}else{
				rightHolder = (TextRightHolder) row.getTag();
			}
		}

		// For a newspaper account, every row that is not a red packet becomes a news list,
		// whatever its content.
		if (session.official.state.type == OfficialMessageType.NEWSPAPER.getCode()) {
			if(chatRecord.readable){
				leftHolder.avatar.setVisibility(View.GONE);
				leftHolder.contentView.setVisibility(View.GONE);
			}else{
				rightHolder.avatar.setVisibility(View.GONE);
				rightHolder.contentView.setVisibility(View.GONE);
			}
			showNewspaperPopup(row, chatRecord.content, chatRecord.rank, position);
		} else {
			// Otherwise the content is tried as XML. Only a root element named body turns the row
			// into a news list; any other root leaves the holder as the base filled it.
			Element element = CommonUtils.parseXml(chatRecord.content);
			if (element != null) {
				if (element.getNodeName().equals("body")) {
					if(chatRecord.readable){
						leftHolder.avatar.setVisibility(View.GONE);
						leftHolder.contentView.setVisibility(View.GONE);
					}else{
						rightHolder.avatar.setVisibility(View.GONE);
						rightHolder.contentView.setVisibility(View.GONE);
					}
					showNewspaperPopup(row, chatRecord.content, chatRecord.rank, position);
				}
			} else {
				// Three passes turn PC face codes, emoji codes and face codes into spans, each
				// feeding the next; only the non-readable holder shows the result, while the
				// readable one renders the raw content as HTML.
				final SpannableStringBuilder pcFaceText = FaceUtils.facestring_pc(new SpannableStringBuilder(chatRecord.content), context);
				final SpannableStringBuilder emojiText = FaceUtils.emojicodestring(pcFaceText, context);
				final SpannableStringBuilder faceText = FaceUtils.facestring(emojiText, context);
				com.umeng.socialize.utils.Log.e("tt", "消息内容=" + chatRecord.content);
				if(chatRecord.readable){
					leftHolder.contentView.setHtmlText(chatRecord.content);
				}else{
					rightHolder.contentView.setText(faceText);
				}
			}
		}

		return row;
	}

	/**
	 * 显示报刊消息弹出框
	 * @param rootView rootView
	 * @param content 消息内容
	 * @param rank rank
	 * @param position 位置
	 */
	private void showNewspaperPopup(View rootView, String content, int rank, int position) {
		// NewsListView builds its items from content and rank. When the first item has an
		// invoiceCount above zero, the same items are shown through MultiNewsListView instead; an
		// empty list keeps the plain view.
		NewsListView newspaperViewItem = new NewsListView(context, content, rank);
		List<NewsListView.NewsItem> newsItems = newspaperViewItem.getDataList();
		ListView listView = newspaperViewItem;
		if (newsItems.size() > 0 && newsItems.get(0).invoiceCount > 0) {
			listView = new MultiNewsListView(context, newsItems, rank);
		}
		listView.setSelector(R.drawable.list_layout_selector_newspaper);

		RelativeLayout popupLayout = (RelativeLayout)rootView.findViewById(R.id.chatpop_container);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The list is added to the row's chatpop_container at full width and wrapped height, and
		// the container's padding is then cleared so its background fits the list.
		popupLayout.addView(listView, listParams);
		popupLayout.setBackgroundResource(R.drawable.newspaper_pop_selector);
		popupLayout.setPadding(0, 0, 0, 0);

		ListViewUtils.setListViewHeight(listView);

		LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) popupLayout.getLayoutParams();
		// Each side margin is 10 scaled by density and width scale, then truncated to int; for
		// example, a density of 2 and a scale of 1.5 give 30 pixels per side.
		newParams.leftMargin = (int)(10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
		newParams.rightMargin = (int)(10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
		popupLayout.setLayoutParams(newParams);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long id) {
				// The menu acts on the chat row's position, not on itemPosition inside the news
				// list; returning false leaves the long click unconsumed.
				int currentPosition = position;
				showContextMenu(inflater);
				showMenuAt(view);

				copyView.setOnTouchListener(new MenuTouchListener(context, currentPosition));
				deleteView.setOnTouchListener(new MenuTouchListener(context, currentPosition));

				return false;
			}
		});
	}
}
