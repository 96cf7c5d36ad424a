/*
 * Builds one chat bubble row for each ChatRecord: received records (readable true) use a left
 * layout and sent ones a right layout. The constructor decodes the other party's avatar and the
 * user's own avatar once, and reloadAvatar redoes the other party's. getView fills in the avatar,
 * sender name, time separator, emoji text or a news list, and adds a progress bar beside sent
 * bubbles whose isRead is false. A long press on the text opens a copy and delete popup. Its
 * MessageTouchListener either copies the text or asks ChatActivity to delete the record, then
 * removes the record from messages and refreshes the list.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.NewsListView;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.OfficialMessageType;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.ClipboardUtils;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.ListViewUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class ChatAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ChatRecord> messages;
    private Context context;
    /**
     * Cached for every row; while one is null, rows keep the layout's default image.
     */
    private Bitmap selfAvatar = null,contactAvatar = null;//联系人的头像
    private List<ContactItem> members;
    private ChatItem chatItem;
    private Bitmap defaultAvatar;

    public ChatAdapter(Context context, List<ChatRecord> messages, ChatItem chatItem,
                       List<ContactItem> members) {
        this.context = context;
        this.messages = messages;
        this.chatItem = chatItem;
        this.members = members;

        inflater = LayoutInflater.from(context);
        // Used when a team member's avatar bytes give no bitmap.
        defaultAvatar = MainActivity.defaultAvatar;
        if(contactAvatar == null){
            // Only contact and official chats have a single other party to cache. Team chats pick
            // each row's avatar from members inside getView.
            if(chatItem.type == ChatType.CONTACT.getCode()){
                if(chatItem.contact.avatar != null)
                    contactAvatar = BitmapConverter.convert(
                            BitmapUtils.toBitmap(chatItem.contact.avatar));
            } else if (chatItem.type == ChatType.OFFICAL.getCode()){
                if(chatItem.official.payload != null)
                    contactAvatar = BitmapConverter.convert(
                            BitmapUtils.toBitmap(chatItem.official.payload));
            }
        }
        // The user's own avatar is decoded from the file named after the session user name in the
        // avatar directory.
        if(selfAvatar == null)
            selfAvatar = BitmapConverter.convert(
                    BitmapFactory.decodeFile(FileUtils.getFilePath(FileUtils.avatarDir,
                            AppConfig.userSession.userName)));
    }

    /**
     * Only the list reference is swapped; the list does not redraw until notifyDataSetChanged is
     * called.
     */
    public void setData(List<ChatRecord> messages){
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids shift whenever a record is removed.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ChatRecord message = this.messages.get(position);    //得到对象
        // The holder only gathers this call's views; it is never attached to the row view.
        ViewHolder viewHolder = new ViewHolder();

        //首先判断是接收还是发送
        if (message.readable) {    //接收

            // A new layout is inflated on every call and convertView is not reused. Views added
            // below, such as the news list or the progress bar, therefore belong only to this row.
            convertView = inflater.inflate(R.layout.item_chatpop_left_common,
                    null); //实例化Layout
            //获取控件
            final ImageView userHeadImageView = (ImageView) convertView
                    .findViewById(R.id.iv_userhead);
            final EmojiTextView chatMessageTextView = (EmojiTextView) convertView
                    .findViewById(R.id.tv_chatcontent);
            final TextView nameText = (TextView) convertView
                    .findViewById(R.id.tv_name);
            viewHolder.avatar = userHeadImageView;
            viewHolder.contentText = chatMessageTextView;
            viewHolder.nameText = nameText;

            //设置点击头像事件
            userHeadImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(chatItem != null) {
                        if (chatItem.type == ChatType.TEAM.getCode()) {
                            // In a team chat the record's msgId is matched against member userIds.
                            // If no member matches, withItem.contact keeps the default that
                            // ChatItem gives it.
                            int id = messages.get(position).msgId;
                            ChatItem withItem = new ChatItem();
                            withItem.type = ChatType.CONTACT.getCode();
                            for (int i = 0; i < members.size(); i++) {
                                if (members.get(i).info.userId == id) {
                                    withItem.contact = members.get(i);
                                    break;
                                }
                            }

                            Intent intent = new Intent(context,
                                    ProfileActivity.class);
                            intent.putExtra("withitem", withItem);
                            context.startActivity(intent);
                        } else if (chatItem.type == ChatType.CONTACT.getCode()) {
                            Intent intent = new Intent(context,
                                    ProfileActivity.class);
                            intent.putExtra("withitem", chatItem);
                            context.startActivity(intent);
                        }
                    }
                }

            });
            //	添加头像数据
            if(chatItem.type == ChatType.CONTACT.getCode()) {
                // If no contact avatar was decoded, the layout's own image stays.
                if (contactAvatar != null)
                    userHeadImageView.setImageBitmap(contactAvatar);
            } else if(chatItem.type == ChatType.TEAM.getCode()){
                // 群聊消息
                for(int i = 0; i < members.size(); i ++){
                    // For a team chat, the avatar and name come from the matching member. If the
                    // sender is not in members, both are left as the layout defaults. The nickname
                    // is shown only when the user type (userType) is not 1.
                    if(members.get(i).info.userId == this.messages.get(position).msgId){
                        //如果当前联系人时群聊选中的成员，则立即加载其头像
                        Bitmap avatar = BitmapUtils
                                .toBitmap(members.get(i).avatar);
                        if(avatar != null) {
                            userHeadImageView
                                    .setImageBitmap(avatar);
                        } else {
                            userHeadImageView
                                    .setImageBitmap(defaultAvatar);
                        }
                        if(members.get(i).info.userType != 1){
                            nameText.setVisibility(View.VISIBLE);
                            nameText.setText(members.get(i).info.nickName);
                        }
                        break;
                    }
                }
            } else{
                //公众号
                if(chatItem.official.state.type == OfficialMessageType.NEWSPAPER.getCode()){
                    //新闻头条推送
                    userHeadImageView.setVisibility(View.GONE);
                    // Newspaper accounts hide the avatar and text and draw the content as a news
                    // list added to the bubble container.
                    chatMessageTextView.setVisibility(View.GONE);
                    addNewspaperView(convertView, message.content,message.rank);  //添加新的控件到layout
                } else {
                    if(contactAvatar != null)
                        userHeadImageView.setImageBitmap(contactAvatar);
                    // Other official messages are tried as XML. Only a root named body is drawn as
                    // a news list; anything else stays a plain text bubble.
                    Element dom = CommonUtils.parseXml(message.content);
                    if(dom != null){
                        //公众号推送文章消息
                        String tagName = dom.getNodeName();
                        if(tagName.equals("body")){
                            userHeadImageView.setVisibility(View.GONE);
                            chatMessageTextView.setVisibility(View.GONE);
                            addNewspaperView(convertView, message.content,message.rank);  //添加新的控件到layout
                        }
                    }
                }
            }
        } else {    //发送出去

            //通过LayoutInflater实例化布局
            convertView = inflater.inflate(
                    R.layout.item_chatpop_right_common, null);
            //得到实例化对象从而取得控件
            final ImageView userHeadImageView = (ImageView) convertView
                    .findViewById(R.id.iv_userhead);
            // Sent rows capture only the avatar here; the content text view is looked up with the
            // shared views below.
            viewHolder.avatar = userHeadImageView;
            //	添加头像数据
            if (selfAvatar != null)
                userHeadImageView.setImageBitmap(selfAvatar);

            userHeadImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Builds a contact ChatItem describing the current user, so ProfileActivity
                    // opens the user's own profile. Avatar bytes are attached only when the cached
                    // avatar file exists.
                    if (AppConfig.userSession != null) {
                        ChatItem withItem = new ChatItem();
                        withItem.type = ChatType.CONTACT.getCode();
                        withItem.contact.info = AppConfig.userSession;
                        String avatarPath = FileUtils.getFilePath(FileUtils.avatarDir,
                                AppConfig.userSession.userName);
                        if(new File(avatarPath).exists()){
                            File avatar = new File(avatarPath);
                            withItem.contact.avatar = BitmapUtils.readBytes(avatar);
                        }
                        Intent intent = new Intent(context,
                                ProfileActivity.class);
                        intent.putExtra("withitem", withItem);
                        context.startActivity(intent);
                    }
                }

            });
        }
        //统一添加的内容，因为自己与对方的差别都不大
        //得到控件
        viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.chatpop_container);
        // These ids are looked up in both layouts, so the rest of the method is shared by sent and
        // received rows.
        viewHolder.specialText = (TextView) convertView.findViewById(R.id.specialcontent);
        viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        viewHolder.contentText = (EmojiTextView) convertView.findViewById(R.id.tv_chatcontent);
        viewHolder.isReceived = message.readable;

        // rank is in seconds. A time label is shown for the first row and whenever 180 seconds or
        // more passed since the previous record. Example: a previous rank of 1000 with a current
        // rank of 1100 hides the label, while 1200 shows it.
        boolean canShowTime = true;
        if (position > 0) {
            final ChatRecord preMessage = messages.get(position - 1);
            long interval = message.rank - preMessage.rank;
            if (interval < 3 * 60)
                canShowTime = false;
        } else
            canShowTime = true;
        if (canShowTime) {
            // rank is in seconds and multiplied by 1000 to get the milliseconds Date expects.
            String timestamp = TimeUtils
                    .format(new Date(Long.parseLong(String.valueOf(message.rank)) * 1000),
                            true);
            viewHolder.timestamp.setText(timestamp);
        } else
            viewHolder.timestamp.setVisibility(View.GONE);

        // The text passes through three FaceUtils conversions, innermost first: facestring_pc,
        // then emojicodestring, then facestring. The resulting Spannable is used for both system
        // and normal rows.
        Spannable span = FaceUtils.facestring( FaceUtils.emojicodestring(FaceUtils
                        .facestring_pc(new SpannableStringBuilder(message.content), context), context) , context);
        // Records with status above 0 are shown as centred standalone text and the bubble
        // container is hidden. The top margin is 20 px only when a time label sits above,
        // otherwise 0.
        if (message.status > 0) { // 系统消息
            if (canShowTime) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(50, 20, 50, 0);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                viewHolder.specialText.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(50, 0, 50, 0);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                viewHolder.specialText.setLayoutParams(lp);
            }
            viewHolder.specialText.setGravity(Gravity.CENTER);
            viewHolder.specialText.setVisibility(View.VISIBLE);
            viewHolder.specialText.setText(span);
            viewHolder.container.setVisibility(View.GONE);
        } else { //普通消息
            viewHolder.contentText.setText(span);
            // Returning false leaves the long press unconsumed.
            viewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // initPopup must run first: it inflates new copyText and deleteText views, and
                    // the listeners set next are attached to those.
                    initPopup(inflater);
                    showPopup(v);

                    copyText.setOnTouchListener(new MessageTouchListener(context, position));
                    deleteText.setOnTouchListener(new MessageTouchListener(context, position));
                    return false;
                }
            });
        }

        //在发出的气泡左侧添加进度条
        if(!message.readable && message.isRead == false) {
            // The bubble text is measured against the width left after 105 dp-scaled units are
            // reserved for the avatar and margins. Example: with a screen 1080 px wide,
            // BASE_DENSITY 3 and widthScale 1, the limit is 1080 - 315 = 765 px.
            int specWidth = View.MeasureSpec
                    .makeMeasureSpec(
                            (int) (ttapplication.screenWidth
                                    - 105.0F
                                    * ttapplication.BASE_DENSITY * ttapplication.widthScale), View.MeasureSpec.AT_MOST);
            int specHeight = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);//注意测量模式UNSPECIFIED，不受约束的
            viewHolder.contentText.measure(specWidth, specHeight);
            viewHolder.contentText.getMeasuredHeight();
            int popWidth = viewHolder.contentText.getMeasuredWidth();
            if (Flags.logEnabled)
                Log.i("tt", "测量计算泡泡可用的宽度：" + Math.floor(ttapplication.screenWidth
                        - 105.0F * ttapplication
                        .BASE_DENSITY * ttapplication.widthScale));
            // A bubble narrower than the limit gets 10 scaled units of padding added, a full-width
            // one gets 20. Example: text measured at 400 px with density 3 becomes 430 px.
            if (popWidth < Math.floor(ttapplication.screenWidth
                    - 105.0F * ttapplication
                    .BASE_DENSITY * ttapplication.widthScale)) {
                popWidth += 10.0F*ttapplication.BASE_DENSITY*ttapplication.widthScale;
            } else {
                popWidth += 20.0F*ttapplication.BASE_DENSITY*ttapplication
                        .widthScale;
            }
            if (Flags.logEnabled) {
                Log.i("tt", "测量后width最终为：" + popWidth);
            }
            RelativeLayout chatContainer = (RelativeLayout) convertView.findViewById(R
                    .id.chatpop_container);
            ProgressBar sendMessageProgress = new ProgressBar(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (25 *
                    ttapplication.screenScale), (int)(25 * ttapplication.screenScale));
            // Placed left of the avatar with a right margin equal to the bubble width, so the
            // progress bar sits just outside the bubble's left edge.
            lp.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
            lp.rightMargin = popWidth;
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            //在RelativeLayout上加一个ProgressBar
            chatContainer.addView(sendMessageProgress, lp);
        }

        return convertView;
    }

    /**
     * Only the most recently opened popup is kept; each long press replaces both the window and
     * its two text views.
     */
    private PopupWindow popupWindow;
    private TextView copyText, deleteText;

    private void initPopup(LayoutInflater inflater) {
        // 加载popupWindow的布局文件
        View contentView = inflater
                .inflate(R.layout.context_menu_for_text, null);

        // 声明窗口管理器
        WindowManager wm = ((Activity) context).getWindowManager();
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int width = pt.x;
        int height = pt.y;

        // Two thirds of the display width and focusable, so the popup takes key and touch focus
        // while shown.
        popupWindow = new PopupWindow(contentView, (width * 2 / 3),
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set together with outside-touchable so that tapping outside
        // closes the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true); // 设置点击屏幕其他部位可关闭PopupWindow

        //设置屏幕透明度
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        // The activity window is dimmed to 80% opacity while the popup shows, and the dismiss
        // listener restores it to 1.
        params.alpha = 0.8f;
        ((Activity) context).getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
                params.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(params);
            }
        });
        copyText = (TextView) contentView.findViewById(R.id.pop_copy_tv);
        deleteText = (TextView) contentView.findViewById(R.id.pop_delete_tv);
    }

    private void showPopup(View parent) {
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Holds the row position captured when the popup was opened; it acts on messages.get(position)
     * when released.
     */
    class MessageTouchListener implements View.OnTouchListener {
        private Context context;
        private int position;

        public MessageTouchListener(Context context, final int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The copy item is recognised by its id; any other view given this listener is treated
            // as the delete item.
            if (v.getId() == R.id.pop_copy_tv) {
                TextView tempText = (TextView) v;
                // The text turns blue while pressed and white again on release; the action only
                // runs on ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    tempText.setTextColor(0xff008eff);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tempText.setTextColor(0xffffffff);
                    // 复制消息内容
                    ClipboardUtils.copy(context, messages.get(position).content);

                    Toast.makeText(context, "已复制", ChatAdapter.TOAST_DURATION).show();
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            } else {
                TextView tempText = (TextView) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    tempText.setTextColor(0xff008eff);
                // Delete order: ChatActivity removes the record by its timestamp (team and
                // one-to-one chats use different methods), the last-row check runs, and only then
                // is the record removed from the local list.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tempText.setTextColor(0xffffffff);

                    //删除消息并移除列表中的显示

                    if(chatItem.type == ChatType.TEAM.getCode()){
                        ((ChatActivity) context).deleteTeamMessage(
                                messages.get(position).timestamp);
                    } else {
                        ((ChatActivity) context).deleteChatMessage(
                                messages.get(position).timestamp);
                    }
                    //广播最近一条界面消息删除的事件: rows run oldest to newest, so the newest is the last
                    if(position == messages.size() - 1){
                        Intent intent = new Intent("com.obvovik.ttstorage.CHAT_LASTMESSAGE_MESSAGE_DELETED");
                        // The chat itself, as the live adapter sends it: a team or official chat has no contact.
                        intent.putExtra("object",chatItem);
                        context.sendBroadcast(intent);
                    }
                    // notifyDataSetChanged rebuilds every row, so the positions captured by the
                    // other rows' listeners are refreshed.
                    messages.remove(position);
                    notifyDataSetChanged();

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            }
            // Returns true so the popup item consumes every touch event it receives.
            return true;
        }
    }

    private static final int TOAST_DURATION = 2000;


    /**
     * Turns the content into a NewsListView filling the bubble container's width. The list height
     * is set by ListViewUtils after it is added. The container's padding is removed and it gets
     * side margins of 10 dp-scaled units. The container's layout params must be
     * LinearLayout.LayoutParams for the cast to succeed.
     */
    private void addNewspaperView(View view, String content, int rank){
        NewsListView newsList = new NewsListView(context, content, rank);
        //设置点击selector
        newsList.setSelector(R.drawable.list_layout_selector_newspaper);
        RelativeLayout container = (RelativeLayout)view.findViewById(R.id.chatpop_container);
        container.addView(newsList, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        container.setBackgroundResource(R.drawable.newspaper_pop_selector);
        container.setPadding(0,0,0,0);

        ListViewUtils.setListViewHeight(newsList);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
        lp.leftMargin = (int)(10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
        lp.rightMargin =  (int)(10 * ttapplication.BASE_DENSITY * ttapplication.widthScale);
        container.setLayoutParams(lp);
    }

    /**
     * Re-decodes only the other party's avatar from chatItem. It does not redraw the list, so rows
     * show the new bitmap the next time getView builds them.
     */
    public void reloadAvatar(){
        if(chatItem.type == ChatType.CONTACT.getCode()){
            if(chatItem.contact.avatar != null)
                contactAvatar = BitmapConverter.convert(
                        BitmapUtils.toBitmap(chatItem.contact.avatar));
        } else if (chatItem.type == ChatType.OFFICAL.getCode()){
            if(chatItem.official.payload != null)
                contactAvatar = BitmapConverter.convert(
                        BitmapUtils.toBitmap(chatItem.official.payload));
        }
    }

    /**
     * Groups the views found for one row in getView; isReceived mirrors the record's readable
     * flag.
     */
    public static class ViewHolder {
        public ImageView avatar;
        public EmojiTextView contentText;
        public TextView timestamp;
        public TextView nameText;
        public TextView specialText;
        public RelativeLayout container;
        public boolean isReceived = true;
    }
}
