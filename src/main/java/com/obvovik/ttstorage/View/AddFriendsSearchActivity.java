/*
 * Static helpers for the add-friend search. searchFriend fetches the reply XML on a new thread and
 * posts it to the caller's Handler. parseFriendList, given that XML, turns each user element into
 * a FriendItem. Neither method keeps any state between calls.
 */
package com.obvovik.ttstorage.View;

import android.os.Handler;

import com.obvovik.ttstorage.Base.FriendItem;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 添加好友: the search by number (api/usersearch) that the web layer's add-friend command runs.
 */
public class AddFriendsSearchActivity {

	/**
	 * Asks the server for the users with this number; posts what=0 with the reply XML
	 * (<users><user id account realname icon sign/>...</users>) to handler, what=-1 on failure.
	 */
	public static void searchFriend(final String number, final Handler handler) {
		// The network call runs on a new thread, and results reach the caller only through
		// messages on handler's own looper.
		new Thread() {
			@Override
			public void run() {
				try {
					NetworkTasks.Reply r = NetworkTasks.get("usersearch", "number", number, "ac", AppConfig.userSession.userName);
					// Both outcomes carry the reply body as obj, so a failure reply can still be
					// inspected.
					handler.sendMessage(handler.obtainMessage(r.ok() ? 0 : -1, r.body));
				} catch (Exception e) {
					LogUtils.e("AddFriendsSearch", number + ": " + e);
					// A thrown error sends what=-1 with empty text, not null.
					handler.sendMessage(handler.obtainMessage(-1, ""));
				}
			}
		}.start();
	}

	/**
	 * The users of a searchFriend reply, in document order; an unreadable reply gives an empty list.
	 */
	public static List<FriendItem> parseFriendList(String xml) {
		List<FriendItem> list = new ArrayList<FriendItem>();
		Element root = CommonUtils.parseXml(xml);
		if (root == null) {
			LogUtils.e("AddFriendsSearch", "bad search reply: " + xml);
			return list;
		}
		try {
			// Finds user elements at any depth below the root, in document order.
			NodeList users = root.getElementsByTagName("user");
			for (int i = 0; i < users.getLength(); i++) {
				Element e = (Element) users.item(i);
				FriendItem item = new FriendItem();
				// A missing or non-numeric id throws here: the catch keeps the items read so far
				// and drops the rest, so with three users and the second lacking an id, only the
				// first is returned.
				item.userId = Integer.parseInt(e.getAttribute("id"));
				item.code = e.getAttribute("account");
				item.name = e.getAttribute("realname");
				item.info = e.getAttribute("sign");
				item.avatarUrl = e.getAttribute("icon");
				// Every item shares the default avatar bitmap; the image at avatarUrl is not
				// fetched here.
				item.avatar = MainActivity.defaultAvatar;
				list.add(item);
			}
		} catch (Exception e) {
			LogUtils.e("AddFriendsSearch", "bad search reply: " + e);
		}
		return list;
	}
}
