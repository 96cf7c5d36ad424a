/*
 * Binds a list of TextHolder contacts to contact-list rows grouped under letter headers, using the
 * SectionIndexer methods to decide where each header appears. getView reuses row views through the
 * ViewHolder tag, then fills in the avatar, header, divider, name, number and add button for each
 * row. The add button calls addFriend, which saves the contact as a friend in ContactDatabase and
 * sends a user-data edit request. A section number is the uppercased first character of an item's
 * text, and both indexer methods must keep that same rule for each header to show once per group.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.TextHolder;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private List<TextHolder> contacts = null;
	private LayoutInflater inflater = null;
	private ContactsFragment fragment = null;

	/**
	 * Caches the row's child views so a recycled row skips findViewById; it is stored as the row's
	 * tag.
	 */
	public static final class ViewHolder {
		public ImageView avatar;
		public EmojiTextView nameView;
		public TextView catalogView;
		public TextView contactNumView;
		public Button addButton;
		public View divider;
		public CheckBox checkBox;
		public ImageView realNameIcon;
	}

	
	public ContactListAdapter(ContactsFragment fragment, Context context,
			List<TextHolder> contacts) {
		this.fragment = fragment;
		this.context = context;
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the whole backing list and redraws; the adapter keeps the caller's list rather than
	 * a copy.
	 */
	public void setContacts(List<TextHolder> contacts) {
		this.contacts = contacts;
		this.notifyDataSetChanged();
	}
	
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return contacts == null ? 0 : contacts.size();
	}

	public Object getItem(int position) {
		// Positions at or past the end return null rather than throwing.
		if (position < contacts.size())
			return contacts.get(position);
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		final TextHolder contact = contacts.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.item_contact_list, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.nameView = (EmojiTextView) convertView.findViewById(R.id.tv_name);
			holder.catalogView = (TextView) convertView.findViewById(R.id.catalogTv);
			holder.contactNumView = (TextView) convertView.findViewById(R.id.txtcontactnum);
			holder.addButton = (Button)convertView.findViewById(R.id.btn_contactadd);
			holder.realNameIcon = (ImageView)convertView.findViewById(R.id.contact_realnameicon);
			holder.divider = convertView.findViewById(R.id.line1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Recycled rows start from the default avatar
			holder.avatar.setImageBitmap(MainActivity.defaultAvatar);
		}
		
		// Tags the avatar view with its current position, which changes each time the row is
		// recycled.
		holder.avatar.setTag(position);
		
		Bitmap defBitmap = MainActivity.defaultAvatar;
		
		// When skipMissingAvatars is false, the stored bytes are always decoded, even if empty;
		// when it is true, decoding only happens if bytes exist. In both paths the default avatar
		// is used if no rounded bitmap comes back.
		if (!fragment.skipMissingAvatars) {			
			byte avatar[] = contact.contact.avatar;
			Bitmap bitmap = BitmapUtils.toBitmap(avatar);
			Bitmap roundedBitmap = BitmapConverter.convert(bitmap);
			if (roundedBitmap != null) {
				defBitmap = roundedBitmap;
				holder.avatar.setImageBitmap(defBitmap);
			} else {
				holder.avatar.setImageBitmap(defBitmap);
			}
		}else {
		if (contact.contact.avatar != null) {
			byte avatar[] = contact.contact.avatar;
			Bitmap bitmap = BitmapUtils.toBitmap(avatar);
			Bitmap roundedBitmap = BitmapConverter.convert(bitmap);
			if (roundedBitmap != null) {
				defBitmap = roundedBitmap;
				holder.avatar.setImageBitmap(defBitmap);
			} else {
				holder.avatar.setImageBitmap(defBitmap);
			}}
		}
		
		int section = getSectionForPosition(position);
		// The divider shows only when the next item has the same text, so it never separates two
		// different groups; for example, items with texts A, A, B show the divider under the first
		// A only.
		if (position < contacts.size()-1) {
			TextHolder next = contacts.get(position + 1);
			if (contact.text.equals(next.text)) {
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.INVISIBLE);
			}
		} 
		// The last row has no next item, so its divider is always hidden.
		if (position == contacts.size()-1) {
			holder.divider.setVisibility(View.INVISIBLE);
		}
		// The header shows only on the first row of its section; for texts "b", "b", the section
		// is 66 for both, getPositionForSection(66) returns 0, so only row 0 shows header "b".
		if (position == getPositionForSection(section)) {
			holder.catalogView.setVisibility(View.VISIBLE);
			holder.catalogView.setText(contact.text);
		} else {
			holder.catalogView.setVisibility(View.GONE);
		}
		// Friends hide the add button, strangers show it, and other relations leave the button's
		// visibility as it was set before.
		if(contact.contact.info.relation == ContactRelation.FRIEND.getCode()){
			holder.addButton.setVisibility(View.GONE);
			if (contact.contact.info.isReal>0) {
				holder.realNameIcon.setVisibility(View.VISIBLE);
			}else {
				holder.realNameIcon.setVisibility(View.GONE);
			}
			holder.nameView.setText(contacts.get(position).contact.info.nickName);
			holder.contactNumView.setText(contacts.get(position).contact.info.userName);
		}else if(contact.contact.info.relation == ContactRelation.STRANGER.getCode()) {
			holder.addButton.setVisibility(View.VISIBLE);
			if (contact.contact.info.isReal>0) {
				holder.realNameIcon.setVisibility(View.VISIBLE);
			}else {
				holder.realNameIcon.setVisibility(View.GONE);
			}
			final String newName = (contacts.get(position).contact.info.nickName);
			// Only stranger nicknames go through FaceUtils.emojicodestring before display; the
			// other branches set the raw nickname.
			SpannableStringBuilder builder = new SpannableStringBuilder(newName);
			Spannable span = FaceUtils.emojicodestring(builder, context);
			holder.nameView.setText(span);
			holder.contactNumView.setText(contacts.get(position).contact.info.userName);
		}else {
			if (contact.contact.info.isReal>0) {
				holder.realNameIcon.setVisibility(View.VISIBLE);
			}else {
				holder.realNameIcon.setVisibility(View.GONE);
			}
			holder.nameView.setText(contacts.get(position).contact.info.nickName);
			holder.contactNumView.setText(contacts.get(position).contact.info.userName);
		}
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the list when clicked, not when bound, so a list replaced by setContacts
				// before the click is indexed with the old position.
				addFriend(contacts.get(position));
				
			}
		});
		holder.catalogView.setText(this.contacts.get(position).getText());
		
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan returning the first index whose uppercased first character equals the
		// section code, or -1 if none; this costs O(n) for each row bound.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getText();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Uses the character code as the section number, e.g. text "m" gives 'M', which is 77; an
		// empty text would throw here.
		return contacts.get(position).getText().toUpperCase().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	private String sectionLetter(String name) {
		name = name.trim().substring(0, 1).toUpperCase();
		return name.matches("[A-Z]") ? name : "#";
	}

	// Stores the contact locally as a friend and sends the updated user data
	public void addFriend(TextHolder contactHolder) {
		byte avatar[] = contactHolder.contact.avatar;
		ContactItem item = new ContactItem();
		item.info.userId = contactHolder.contact.info.userId;
		item.info.nickName = contactHolder.contact.info.nickName;
		item.info.avatarUrl = contactHolder.contact.info.avatarUrl;
		item.info.userName = contactHolder.contact.info.userName;
		item.avatar = avatar;
		item.info.relation = ContactRelation.FRIEND.getCode();
		ContactDatabase contactDatabase = ContactDatabase.getInstance(context);
		// The contact's row is added, or updated when one exists.
		contactDatabase.saveUser(item.info);
		// The request carries the signed-in user's info together with the edited contact data, and
		// is sent with the user-data edit operation code.
		UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
		RequestSender request = new RequestSender(context);
		request.setUserInfo(userInfo);
		request.setUserData(item.info);
		request.send(SyncOperation.USERDATA_EDIT.getCode());
	}
}
