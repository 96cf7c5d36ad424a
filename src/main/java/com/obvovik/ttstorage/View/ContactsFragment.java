/*
 * Shows the user's friends in a ListView built in code. On every resume it reloads the friends
 * from FriendStore, fills each contact's avatar bytes from AvatarLoader and sorts the list with
 * PinyinComparator. It then creates the adapter once, or hands the existing one the new list. A
 * tap builds a contact ChatItem for that row and opens ProfileActivity with it.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Utils.PinyinComparator;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.FriendStore;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.TextHolder;

import java.util.Collections;
import java.util.List;

/**
 * The contacts tab: the user's friends by letter, with their cached avatars. A row opens the
 * friend's profile; the list is read again each time the tab comes back.
 */
public class ContactsFragment extends Fragment {
	/**
	 * Read by ContactListAdapter: while true a friend with no avatar bytes keeps the row's default
	 * picture instead of going through decoding.
	 */
	public boolean skipMissingAvatars = true;
	private ListView listView;
	private ContactListAdapter adapter;
	/**
	 * Replaced on every resume; the click listener indexes into it, so its order must match the
	 * list the adapter holds.
	 */
	private List<TextHolder> contacts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.CONTACT.getCode();
				// position indexes the same sorted list the adapter was given, so the tapped row
				// and the contact line up.
				chatItem.contact = contacts.get(position).contact;
				startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("withitem", chatItem));
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		contacts = FriendStore.getInstance(getActivity()).getFriends();
		AvatarLoader loader = AvatarLoader.getInstance(getActivity());
		for (TextHolder holder : contacts) {
			// The returned bytes replace the contact's avatar field before sorting and display.
			holder.contact.avatar = loader.loadAvatarBytes(holder.contact.info.userName, holder.contact.info.avatarUrl);
		}
		Collections.sort(contacts, new PinyinComparator());
		// Created on the first resume only; listView already exists then, because onCreateView
		// runs before onResume.
		if (adapter == null) {
			adapter = new ContactListAdapter(this, getActivity(), contacts);
			listView.setAdapter(adapter);
		} else {
			adapter.setContacts(contacts);
		}
	}
}
