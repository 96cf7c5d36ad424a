/*
 * Shows the profile of a contact or official account passed in the "withitem" extra, and lets the
 * user add, message, delete or regroup a contact. onCreate wires the views, reads the item, binds
 * clicks and registers UpdateReceiver before any USERDATA_GET request goes out. It then draws the
 * screen with setupButtons and bindProfile. The shared chatItem is the single model: the dialogs
 * and button handlers change its relation, and the receiver replaces its contact and redraws the
 * header, the buttons or the whole profile when matching broadcasts arrive. onDestroy unregisters
 * the receiver.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.FXAlertDialog;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.CompanyDb;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;

/**
 * 联系人详情
 */
public class ProfileActivity extends BaseActivity {
    private TextView titleText = null, backTitleText = null;
    private Context context;
    private TextView nameText, numberText, signText, companyText, relationText, certText;
    private ImageView avatarView;
    private RelativeLayout relationLayout, companyLayout, certLayout;
    private Button sendButton, deleteButton, addButton;

    /**
     * The one model every method reads. Button handlers and the group dialog change contact.info
     * in place, and UpdateReceiver may swap contact for a newer object, so code that runs later
     * always sees the latest state.
     */
    public ChatItem chatItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        titleText = (TextView) findViewById(R.id.profiletitle);
        context = this;
        backTitleText = (TextView) findViewById(R.id.backTitle);
        nameText = (TextView) findViewById(R.id.txtprofilename);
        numberText = (TextView) findViewById(R.id.txtprofilenum);
        signText = (TextView) findViewById(R.id.tv_personSign);
        avatarView = (ImageView) findViewById(R.id.profileimgFace);
        relationText = (TextView) findViewById(R.id.tv_profilerelation_name);
        sendButton = (Button) findViewById(R.id.btn_sendmsg);
        deleteButton = (Button) findViewById(R.id.btn_del);
        addButton = (Button) findViewById(R.id.btn_add);
        companyLayout = (RelativeLayout) findViewById(R.id.profilecompany);
        companyText = (TextView) findViewById(R.id.txtCompany);
        relationLayout = (RelativeLayout) findViewById(R.id.profilerelation);
        certText = (TextView) findViewById(R.id.tv_cername);
        certLayout = (RelativeLayout) findViewById(R.id.certification);

        // friendDb must be set before the contact checks below and before setupButtons, because
        // both look up the user's local index through it.
        friendDb = ContactDatabase.getInstance(context);

        Intent i = getIntent();
        if (i != null) {
            chatItem = (ChatItem) i.getSerializableExtra("withitem");
            // Click handlers are bound in both branches so the back row works even when no item
            // could be read.
            bindClickListeners();
            registerUpdateReceiver();
            // Only contact items trigger a user lookup or refresh. An official account item is
            // drawn from its own payload in bindProfile.
            if (chatItem.type == ChatType.CONTACT.getCode()) {
                if (TextUtils.isEmpty(chatItem.contact.info.userName)) {
                    //号码没有，本地也没有则去服务器获取
                    if (friendDb.getUserIndex(chatItem.contact.info.userId) < 0) {
                        // A negative index means there is no local row, so the user is fetched
                        // from the server. Otherwise the stored row replaces info, so bindProfile
                        // shows local data at once.
                        loadUser(chatItem.contact.info.userId);
                    } else {
                        chatItem.contact.info = friendDb.findUser(chatItem.contact.info.userId);
                    }

                } else {

                    //号码存在去更新好友资料
                    UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
                    // Same USERDATA_GET request as loadUser, carrying only the userId in an
                    // ExtendedInfo, but setFlag is not called here.
                    RequestSender sender = new RequestSender(context);
                    sender.setUserInfo(userInfo);
                    ExtendedInfo extInfo = new ExtendedInfo();
                    extInfo.userId = chatItem.contact.info.userId;

                    sender.setUserData(extInfo);
                    sender.send(SyncOperation.USERDATA_GET.getCode());
                }
            }
            // The profile is drawn right away from the extra. The receiver, registered before the
            // request, redraws it when the server reply arrives.
            setupButtons();
            // setupButtons runs before bindProfile. For your own profile, bindProfile then hides
            // the send and delete buttons again.
            bindProfile();
        } else {
            bindClickListeners();
            // Without an intent no receiver is registered and no item is drawn, so only the back
            // row does anything.
            Toast.makeText(context, "参数不正确！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a USERDATA_GET request for one user id, sent with the signed-in user's info. The
     * result is not returned here. The screen picks it up through the broadcasts handled by
     * UpdateReceiver.
     */
    public void loadUser(int userId) {
        UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
        RequestSender sender = new RequestSender(this);
        sender.setUserInfo(userInfo);
        ExtendedInfo extInfo = new ExtendedInfo();
        extInfo.userId = userId;
        sender.setUserData(extInfo);
        sender.setFlag(false);
        sender.send(SyncOperation.USERDATA_GET.getCode());
    }

    private void bindClickListeners() {
        //点击头像跳转到图片预览页面
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatItem != null) {
                    Intent i = new Intent(context, ProfileAvatarPrevActivity.class);
                    i.putExtra("profileavatar", chatItem);
                    startActivity(i);
                }
            }
        });

        //返回
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.profileback);
        // Leaving only finishes this activity. onDestroy then unregisters the receiver.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Buttons are set only for a contact other than the signed-in user. The add button appears
     * when relation is 0 or less and no friend entry exists; otherwise send and delete appear.
     */
    private void setupButtons() {
        //判断是否为联系人且不是自己
        if (chatItem.type == ChatType.CONTACT.getCode() &&
                chatItem.contact.info.userId != AppConfig.userSession.userId) {

            //不是好友
            if (chatItem.contact.info.relation <= 0 &&
                    friendDb.getUserIndex(chatItem.contact.info.userId) <= 0) {

                // UpdateReceiver may call this again. Each call only makes buttons visible and
                // reassigns their listeners, so a button shown by an earlier call stays shown.
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A userId of 0 or less, or an empty number, means the user data
                        // has not arrived yet, so the user is asked to try again later.
                        if (chatItem.contact.info.userId <= 0) {
                            Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //验证信息是否为空
                        if (TextUtils.isEmpty(chatItem.contact.info.userName)) {
                            Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //判断是否为自己
                        if (chatItem.contact.info.userId == AppConfig.userSession.userId) {
                            //弹框
                            context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("msg", "不能添加自己到联系人!"));
                            return;
                        } else {

                            // The guards above make sure userId and userName are known before
                            // anything is saved or sent.
                            ContactItem contactItem = new ContactItem();
                            // contactItem.info is the same object as chatItem.contact.info, so
                            // setting relation below also changes what this screen and
                            // newFriendChat hold.
                            contactItem.info = chatItem.contact.info;
                            contactItem.info.relation = ContactRelation.FRIEND.getCode();
                            ContactDatabase db = ContactDatabase.getInstance(context);
                            // The friend's row is added, or updated when one exists.
                            db.saveUser(contactItem.info);

                            // The server edit goes out after the local save and carries the full
                            // info with relation already set to FRIEND.
                            UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
                            RequestSender sender = new RequestSender(context);
                            sender.setUserInfo(userInfo);
                            sender.setUserData(contactItem.info);
                            sender.send(SyncOperation.USERDATA_EDIT.getCode());

                            // newFriendChat shares chatItem.contact, so the relation set on the
                            // next lines is the same FRIEND value already written above.
                            ChatItem newFriendChat = new ChatItem();
                            newFriendChat.type = ChatType.CONTACT.getCode();
                            newFriendChat.contact = chatItem.contact;
                            newFriendChat.contact.info.relation = ContactRelation.FRIEND.getCode();

                            // After the chat opens, the contact's avatar is queued for loading,
                            // and ADDFRI_ACTIVITY_FINISH is broadcast so any receiver of that
                            // action can react.
                            Intent chatIntent = new Intent(context, ChatActivity.class);
                            chatIntent.putExtra("withitem", newFriendChat);
                            context.startActivity(chatIntent);
                            AvatarLoader avatarLoader = AvatarLoader.getInstance(context);
                            avatarLoader.queueContact(chatItem.contact);

                            Intent broadcast = new Intent("com.obvovik.ttstorage.ADDFRI_ACTIVITY_FINISH");
                            context.sendBroadcast(broadcast);
                            ((Activity) context).finish();
                            finish();
                        }

                    }
                });

            } else {
                // The send and delete buttons appear for an existing friend entry or a relation
                // above 0.
                sendButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The guards match the add button: messaging waits until userId is above 0
                        // and userName is filled in.
                        if (getIntent() != null) {
                            if (chatItem.contact.info.userId <= 0) {
                                Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (TextUtils.isEmpty(chatItem.contact.info.userName)) {
                                Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The current chatItem is handed to ChatActivity as is, including any
                            // contact data the receiver merged in.
                            Intent i = new Intent(context, ChatActivity.class);
                            i.putExtra("withitem", chatItem);
                            context.startActivity(i);
                        } else {
                            finish();
                        }
                    }
                });
                //删除好友
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (chatItem.contact.info.userId <= 0) {
                            Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(chatItem.contact.info.userName)) {
                            Toast.makeText(context, "请稍后再试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The server request carries only the userId. Local removal is
                        // left to whoever handles DELETE_LOCAL_FRIEND_DATA. This screen closes
                        // only on a USER_DELETED broadcast that carries an ExtendedInfo under
                        // "object".
                        ContactItem contactItem = new ContactItem();
                        contactItem.info.userId = chatItem.contact.info.userId;
                        UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
                        RequestSender sender = new RequestSender(context);
                        sender.setUserInfo(userInfo);
                        sender.setUserData(contactItem.info);
                        // USERDATA_DELETE is sent first. The two broadcasts below follow at once,
                        // without waiting for the server reply.
                        sender.send(SyncOperation.USERDATA_DELETE.getCode());
                        Intent delIntent = new Intent("com.obvovik.ttstorage.DELETE_LOCAL_FRIEND_DATA");
                        delIntent.putExtra("message", chatItem.contact.info);
                        context.sendBroadcast(delIntent);

                        Intent intent = new Intent("com.obvovik.ttstorage.USER_DELETED");
                        intent.putExtra("object", chatItem.contact.info);
                        context.sendBroadcast(intent);
                    }
                });
            }
        }
    }

    /**
     * Redraws only the name and avatar, and is used after a FRIEND_DATA_READY or
     * COMMON_OBJECT_ACTION merge. With no avatar bytes the current image stays, and the number,
     * sign and company are not touched.
     */
    public void updateHeader() {
        if (chatItem != null) {
            nameText.setText(chatItem.contact.info.nickName);
            if (chatItem.type == ChatType.CONTACT.getCode() && chatItem.contact.avatar != null) {
                Bitmap avatar = BitmapUtils.toBitmap(chatItem.contact.avatar);
                avatarView.setImageBitmap(avatar);
            }
        }
    }

    /**
     * Full redraw, called from onCreate and again from the receiver when a contact is replaced.
     * Each call reloads info.company, so what CompanyDb or the session holds replaces any company
     * that came with the item.
     */
    public void bindProfile() {
        if (chatItem != null) {
            if (chatItem.type == ChatType.CONTACT.getCode()) {
                nameText.setText(chatItem.contact.info.nickName);
                numberText.setText(chatItem.contact.info.userName);
                // An isReal value above 0 shows the certified label. Zero or a negative value
                // shows the uncertified label.
                if (chatItem.contact.info.isReal > 0) {
                    certText.setText("实名");
                } else {
                    certText.setText("非实名");
                }
                // Your own company comes from the user in memory; anyone else's comes from
                // CompanyDb and may be null.
                if (chatItem.contact.info.userId == AppConfig.userSession.userId) {
                    chatItem.contact.info.company = AppConfig.userSession.company;
                } else {
                    chatItem.contact.info.company = CompanyDb.getInstance(context).loadCompany(chatItem.contact.info.userId, null);
                }

                if (chatItem.contact.info.company != null) {
                    companyText.setText(chatItem.contact.info.company.name);
                    if (chatItem.contact.info.company.companyId > 0) {
                        // The listener is set only when companyId is above 0. The URL is the
                        // configured prefix plus the id plus "&isapp=true", so id 15 gives prefix
                        // + "15&isapp=true". The id and name are read from chatItem when tapped,
                        // not when bound.
                        companyLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MyWebBrowserActivity.class);
                                intent.putExtra("url", AppConfig.companyPageUrl + chatItem.contact.info.company.companyId + "&isapp=true");
                                intent.putExtra("title", chatItem.contact.info.company.name);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    companyText.setText("尚未加入任何公司");
                }
                // sign must not be null. A signature of only spaces counts as empty and shows the
                // placeholder text.
                if (!TextUtils.isEmpty(chatItem.contact.info.sign.trim())) {
                    signText.setText(chatItem.contact.info.sign);
                } else {
                    signText.setText("这个人很懒什么也没留下...");
                }


                // The avatar is chosen in order: bytes held on the contact, then the cached file
                // found through loadLocalAvatar, then MainActivity.defaultAvatar. The image view
                // therefore always gets a bitmap from one of these.
                Bitmap localAvatar = null;
                //先从contact实例中获取
                if (chatItem.contact.avatar != null) {
                    localAvatar = BitmapUtils.toBitmap(chatItem.contact.avatar);
                } else {
                    localAvatar = loadLocalAvatar(chatItem.contact.info.userId);
                }
                //如果以上都不成功，则使用默认头像
                if (localAvatar == null) {
                    localAvatar = MainActivity.defaultAvatar;
                }
                avatarView.setImageBitmap(localAvatar);


                //判断是否自己,自己的信息以本地为准
                if (AppConfig.userSession != null &&
                        AppConfig.userSession.userId == chatItem.contact.info.userId) {
                    //自己
                    relationText.setText("自己");
                    sendButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);

                    //公司信息从AppConfig.userSession中获取
                    if (AppConfig.userSession.company.companyId > 0) {
                        companyText.setText(AppConfig.userSession.company.name);
                    } else {
                        companyText.setText("尚未加入任何公司");
                    }
                    if (!TextUtils.isEmpty(AppConfig.userSession.sign.trim())) {
                        signText.setText(AppConfig.userSession.sign);
                    } else {
                        signText.setText("这个人很懒什么也没留下...");
                    }

                } else {
                    // A company with id 0 or less shows "not joined" even though its name was
                    // written above.
                    if (chatItem.contact.info.company != null) {
                        if (chatItem.contact.info.company.companyId > 0) {
                            companyText.setText(chatItem.contact.info.company.name);
                        } else {
                            companyText.setText("尚未加入任何公司");
                        }
                    } else {
                        companyText.setText("尚未加入任何公司");
                    }

                    // The relation label comes from CommonUtils for the current relation code. The
                    // group dialog below uses the same lookup for its choices.
                    relationText.setText(CommonUtils.getRelationName(chatItem.contact.info.relation));
                }

                // The group dialog opens only for an existing relation (relation above 0) and
                // never for your own profile.
                relationLayout.setOnClickListener(new View.OnClickListener() {
                    // Lives in the anonymous listener, so it holds the dialog from the most recent
                    // tap on this row.
                    private android.app.AlertDialog dialog = null;

                    @Override
                    public void onClick(View view) {
                        if (chatItem.type == ChatType.CONTACT.getCode()) {
                            if (chatItem.contact.info.relation > 0) {
                                if (AppConfig.userSession == null ||
                                        AppConfig.userSession.userId != chatItem.contact.info.userId) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ProfileActivity.this);
                                    builder.setIcon(R.drawable.my);
                                    builder.setTitle("请选择您要移动到的分组");
                                    // Three groups are offered. selectedIndex stays 0, the friend
                                    // row, when the current relation matches none of them. A
                                    // relation equal to the STRANGER code preselects index 1.
                                    final int[] relationTypes = new int[]{
                                            ContactRelation.FRIEND.getCode(),
                                            ContactRelation.STRANGER.getCode(),
                                            ContactRelation.BLACKLIST.getCode(),
                                    };
                                    final String[] relationNames = new String[relationTypes.length];
                                    int selectedIndex = 0;
                                    for (int i = 0; i < relationTypes.length; i++) {
                                        relationNames[i] = CommonUtils.getRelationName(relationTypes[i]);
                                        if (relationTypes[i] == chatItem.contact.info.relation) {
                                            selectedIndex = i;
                                        }
                                    }
                                    builder.setSingleChoiceItems(relationNames, selectedIndex, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Choosing the current group only dismisses the
                                            // dialog. A different group updates the label and
                                            // chatItem, saves the row locally, then sends
                                            // USERDATA_EDIT with the new relation.
                                            if (relationTypes[which] != chatItem.contact.info.relation) {
                                                relationText.setText(relationNames[which]);
                                                chatItem.contact.info.relation = relationTypes[which];

                                                ContactDatabase db = ContactDatabase.getInstance(context);
                                                db.saveUser(chatItem.contact.info);

                                                UserInfo userInfo = ChatService.getInstance(context).getUserInfo();
                                                RequestSender sender = new RequestSender(context);
                                                sender.setUserInfo(userInfo);
                                                sender.setUserData(chatItem.contact.info);
                                                sender.send(SyncOperation.USERDATA_EDIT.getCode());
                                            }
                                            dialogInterface.dismiss();
                                        }
                                    });

                                    // The cancel button has an empty handler, so the builder's
                                    // default dismissal closes the dialog with nothing changed.
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    dialog = builder.show();
                                }
                            }
                        }
                    }
                });

            } else {
                // Official account branch: the title, relation and company texts are fixed, the
                // sign is cleared, and the send, delete and certification views are hidden.
                titleText.setText("公众号资料");
                nameText.setText(chatItem.official.state.title);
                relationText.setText("系统公众号");
                companyText.setText("示例企业集团");
                signText.setText("");
                sendButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                certLayout.setVisibility(View.GONE);

                // The official account avatar comes only from its payload bytes, with no local
                // file lookup. If they do not decode, the default avatar is used.
                Bitmap localAvatar = BitmapUtils.toBitmap(chatItem.official.payload);

                //获取失败则使用默认头像
                if (localAvatar == null) {
                    localAvatar = MainActivity.defaultAvatar;
                }
                avatarView.setImageBitmap(localAvatar);

                // Empty listeners make taps on the company and relation rows do nothing for an
                // official account.
                companyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                relationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

            }
        }

    }

    private Bitmap loadLocalAvatar(int userId) {
        Bitmap bitmap = null;
        String url = ContactDatabase.getInstance(context).getAvatarUrl(userId);
        String localDir = ContactDatabase.getInstance(context).getAvatarDir(userId);
        //取出文件名
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        //去掉后缀名，拼出本地文件路径
        String localFileName = "";
        // A dot at index 0 or no dot at all leaves localFileName empty. new File("") does not
        // exist, so the method returns null.
        int suffix = fileName.lastIndexOf(".");
        if (suffix > 0) {
            localFileName = fileName.substring(0, suffix) + "64";
            localFileName = FileUtils.getFilePath(localDir, localFileName);
        }
        // Decoding errors are logged and swallowed. The null result makes bindProfile fall back to
        // the default avatar.
        try {
            File file = new File(localFileName);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(localFileName);
            }
        } catch (Exception ex) {
            Log.i("tt", "获取本地图片出错");
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered only when onCreate had an intent, so the null check covers
        // the other path.
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }

    //注册好友资料更新广播接收器
    public void registerUpdateReceiver() {
        updateReceiver = new UpdateReceiver();
        IntentFilter updateContactFilter = new IntentFilter();
        // A priority affects delivery order only for ordered broadcasts. Every action this screen
        // sends itself uses plain sendBroadcast.
        updateContactFilter.setPriority(1000);
        updateContactFilter.addAction("com.obvovik.ttstorage.USER_DELETED");
        updateContactFilter.addAction("com.obvovik.ttstorage.USER_EDITED");
        updateContactFilter.addAction("com.obvovik.ttstorage.QRCODE_SCAN_ADD_FRIENDS");
        updateContactFilter.addAction("com.obvovik.USER_COMPANY_NEED_DISPLAY");
        updateContactFilter.addAction("com.obvovik.ttstorage.FRIEND_DATA_READY");
        updateContactFilter.addAction("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
        updateContactFilter.addAction("com.obvovik.ttstorage.FRIEND_DATA_READY");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out. Older
        // versions ask senders for the app's own signature permission, which does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, updateContactFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateContactFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * updateReceiver stays null until registerUpdateReceiver runs. friendDb is set in onCreate and
     * also read by setupButtons.
     */
    private UpdateReceiver updateReceiver;
    private ContactDatabase friendDb;

    /**
     * Dispatches on the action string. Each branch reads the "object" extra, checks its type, and
     * acts only when its userId matches the shown contact. A dynamically registered receiver like
     * this one runs on the main thread, so it may touch the views directly.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closes the screen only for a contact chat whose userId matches the deleted
            // user.
            if ("com.obvovik.ttstorage.USER_DELETED".equals(action)) {
                Object msgObj = intent.getSerializableExtra("object");
                if (msgObj instanceof ExtendedInfo) {
                    ExtendedInfo data = (ExtendedInfo) msgObj;
                    if (chatItem.type == ChatType.CONTACT.getCode() &&
                            data.userId == chatItem.contact.info.userId) {
                        finish();
                    }
                }
            } else if ("com.obvovik.ttstorage.USER_EDITED".equals(action)) {//修改用户联系人
                // Only the relation is copied from the edited user. The relation label on screen
                // is not redrawn here. The toast shows only when the new relation equals the
                // STRANGER code.
                Object msgObj = intent.getSerializableExtra("object");
                if (msgObj instanceof ExtendedInfo) {
                    ExtendedInfo data = (ExtendedInfo) msgObj;
                    if (data.userId == chatItem.contact.info.userId) {
                        chatItem.contact.info.relation = data.relation;
                        if (chatItem.contact.info.relation != ContactRelation.FRIEND.getCode()
                                && chatItem.contact.info.relation == ContactRelation.STRANGER.getCode()) {
                            Toast.makeText(getApplicationContext(), "分组修改成功!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if ("com.obvovik.ttstorage.COMMON_OBJECT_ACTION".equals(action) ||
                    "com.obvovik.ttstorage.FRIEND_DATA_READY".equals(action)) {
                Object msgObj = intent.getSerializableExtra("object");
                if (msgObj instanceof ContactItem) {
                    ContactItem contact = (ContactItem) msgObj;
                    // Merges the incoming contact with local state: remark and relation always
                    // stay local, the old avatar is kept when the new one is null, and the old
                    // company is kept when the new company id is 0 or less. contact.info.company
                    // must not be null here. Only the name and avatar are refreshed afterwards.
                    if (contact.info.userId == chatItem.contact.info.userId) {
                        contact.info.displayName = chatItem.contact.info.displayName;
                        contact.info.relation = chatItem.contact.info.relation;
                        if (contact.avatar == null) {
                            contact.avatar = chatItem.contact.avatar;
                        }
                        if (contact.info.company.companyId <= 0) {
                            contact.info.company = chatItem.contact.info.company;
                        }

                        chatItem.contact = contact;
                        updateHeader();
                    }
                    // Runs for every ContactItem payload of these two actions, even when the
                    // userId does not match, so the buttons are set up again from the current
                    // chatItem.
                    setupButtons();
                }
            } else if ("com.obvovik.USER_COMPANY_NEED_DISPLAY".equals(action)) {
                // A matching contact replaces chatItem.contact as a whole, including remark,
                // relation and avatar, and the whole profile is redrawn.
                Object msgObj = intent.getSerializableExtra("object");
                if (msgObj instanceof ContactItem) {
                    ContactItem data = (ContactItem) msgObj;
                    if (data.info.userId == chatItem.contact.info.userId) {
                        chatItem.contact = data;
                        bindProfile();
                    }
                }
            }//好友扫码后更新
            else if (action.equals("com.obvovik.ttstorage.QRCODE_SCAN_ADD_FRIENDS")) {
                // A contact added by scanning a code replaces the shown contact. Its avatar is
                // queued for loading, and the buttons and profile are redrawn so the add button
                // gives way to send and delete.
                Object msgObj = intent.getSerializableExtra("object");
                if (msgObj instanceof ContactItem) {
                    ContactItem data = (ContactItem) msgObj;
                    if (data.info.userId == chatItem.contact.info.userId) {
                        chatItem.contact = data;
                        AvatarLoader avatarLoader = AvatarLoader.getInstance(ProfileActivity.this.context);
                        avatarLoader.queueContact(data);
                        setupButtons();
                        bindProfile();
                    }
                }
            }
        }
    }

}
