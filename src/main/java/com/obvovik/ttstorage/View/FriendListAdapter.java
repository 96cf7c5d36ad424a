/*
 * Backs a list of friend search results, where each row shows a FriendItem's avatar, its name with
 * the code in brackets, and its info line. Each row also shows either an add button or an
 * already-added button, chosen by looking the code up in ContactDatabase. Tapping a row opens
 * ProfileActivity with a ChatItem built from that FriendItem. Tapping add (unless the code is the
 * signed-in user's name) saves the contact locally, sends a USERDATA_EDIT sync request and opens
 * ChatActivity, then broadcasts a finish action and closes the host. The context must be an
 * Activity, since the add handler casts it to one.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.FXAlertDialog;
import com.obvovik.ttstorage.Base.FriendItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

/**
 * 说明:联系人列表适配<BR>
 */
public class FriendListAdapter extends BaseAdapter {
    private Context context;
    private List<FriendItem> items;
    private LayoutInflater inflater;
    /**
     * Fetched once in the constructor and queried on every getView call to decide which of the two
     * buttons a row shows.
     */
    private ContactDatabase storage;

    public FriendListAdapter(Context context, List<FriendItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        storage = ContactDatabase.getInstance(this.context);
    }

    /**
     * Keeps the caller's list itself rather than a copy, and redraws the view at once.
     */
    public void setItems(List<FriendItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names whatever item sits at that index after
        // setItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_addfriends_list, null);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.addfriendicon);
            holder.nameView = (TextView) convertView.findViewById(R.id.title);
            holder.infoView = (TextView) convertView.findViewById(R.id.info);
            holder.addButton = (Button) convertView.findViewById(R.id.btn_addfriends);
            holder.existButton = (Button) convertView.findViewById(R.id.btn_exist_addfriends);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_addfriend);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 添加联系人
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            // Listeners are attached again on every bind, so each one captures this call's
            // position, not the position the recycled row was first built for.
            @Override
            public void onClick(View v) {
                // The signed-in user is matched by code against the session user name, and an
                // alert dialog activity is shown instead of adding.
                if (items.get(position).code.equals(AppConfig.userSession.userName)) {
                    context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("msg", "不能添加自己到联系人!"));
                } else {
                    // addFriend starts ChatActivity before the finish broadcast is sent and the
                    // host Activity closes itself.
                    addFriend(items.get(position));
                    // 发送关闭添加好友广播
                    Intent intent = new Intent("com.obvovik.ttstorage.ADDFRI_ACTIVITY_FINISH");
                    ((Activity) context).sendBroadcast(intent);
                    ((Activity) context).finish();
                }
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a CONTACT ChatItem from the row's FriendItem for ProfileActivity; unlike
                // addFriend, it sets no relation and saves nothing.
                ChatItem chatItem = new ChatItem();
                chatItem.type = ChatType.CONTACT.getCode();
                chatItem.contact = new ContactItem();
                chatItem.contact.avatar = BitmapUtils.bitmapToBytes(items.get(position).avatar);
                chatItem.contact.info.nickName = items.get(position).name;
                chatItem.contact.info.userName = items.get(position).code;
                chatItem.contact.info.sign = items.get(position).info;
                chatItem.contact.info.userId = items.get(position).userId;
                chatItem.contact.info.avatarUrl = items.get(position).avatarUrl;

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("withitem", chatItem);
                context.startActivity(intent);
            }
        });

        // A non-null lookup by code means the person is already a stored contact, so add is hidden
        // and the exist button is shown.
        if (storage.findContactByAccount(items.get(position).code) != null) {
            holder.addButton.setVisibility(View.GONE);
            holder.existButton.setVisibility(View.VISIBLE);
        } else {
            // 复用的行需恢复添加按钮
            holder.addButton.setVisibility(View.VISIBLE);
            holder.existButton.setVisibility(View.GONE);
        }
        holder.avatarView.setImageBitmap(items.get(position).avatar);
        // Example: name "Li" and code "li01" are shown as "Li(li01)".
        holder.nameView.setText(items.get(position).name + "(" + items.get(position).code + ")");
        // The info is trimmed only for this test, so whitespace-only info gets the placeholder,
        // while other info is shown untrimmed.
        if (!TextUtils.isEmpty(items.get(position).info.trim())) {
            holder.infoView.setText(items.get(position).info);
        } else {
            holder.infoView.setText("这个人很懒什么也没留下...");
        }
        return convertView;
    }

    /* class ViewHolder */
    public final class ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView infoView;
        public Button addButton;
        public Button existButton;
        public LinearLayout itemLayout;
    }

    /**
     * 说明:添加联系人，先添加数据库，同步服务器<BR>
     */
    public void addFriend(FriendItem friendItem) {
        // The bitmap is converted to bytes once and kept as the ContactItem's avatar.
        byte[] avatarBytes = BitmapUtils.bitmapToBytes(friendItem.avatar);

        ContactItem contactItem = new ContactItem();
        contactItem.info.userId = friendItem.userId;
        contactItem.info.nickName = friendItem.name;
        contactItem.info.sign = friendItem.info;
        contactItem.info.userName = friendItem.code;
        contactItem.info.avatarUrl = friendItem.avatarUrl;

        contactItem.avatar = avatarBytes;
        // The relation is set to FRIEND before saving, so the stored record marks the person as a
        // friend.
        contactItem.info.relation = ContactRelation.FRIEND.getCode();
        ContactDatabase db = ContactDatabase.getInstance(context);
        // added, or updated when the contact exists
        db.saveUser(contactItem.info);
        // 联系人同步到服务器
        UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
        // The request carries both the current user's info from ChatService and the new contact's
        // info, and is sent as a USERDATA_EDIT operation.
        RequestSender sender = new RequestSender(context);
        sender.setUserInfo(userInfo);
        sender.setUserData(contactItem.info);
        sender.send(SyncOperation.USERDATA_EDIT.getCode());

        // 打开聊天页面
        ChatItem chatItem = new ChatItem();
        chatItem.type = ChatType.CONTACT.getCode();
        chatItem.contact = contactItem;
        // chatItem.contact is the same object as contactItem, so this sets the relation that was
        // already set above.
        chatItem.contact.info.relation = ContactRelation.FRIEND.getCode();
        // The contact is queued with AvatarLoader before ChatActivity starts.
        AvatarLoader.getInstance(context).queueContact(contactItem);
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("withitem", chatItem);
        context.startActivity(intent);
    }
}
