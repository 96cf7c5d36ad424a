/*
 * Shows the details of a one-to-one red packet. The packet's chat record and conversation item
 * arrive in the launching Intent. Whether the current user sent the packet decides the layout, and
 * a background thread is started to fetch the packet's detail XML. When the handler receives a 200
 * message, the XML is parsed into a RedPacketResult, which sets amountStr, title and claimed, and
 * updateViews then fills the views. The Handler runs on the thread that creates the activity,
 * which is the one onCreate runs on, so a reply is handled only after onCreate returns and the
 * views are bound.
 */
package com.obvovik.ttstorage.View;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.RankedItem;
import com.obvovik.ttstorage.net.redpacket.RedPacketDetailThread;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.SystemBarTint;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 1v1红包详情Activity
 */
public class UserRedPacketDetailsActivity extends BaseActivity {

    private ImageView backButton,avatarImage;
    private TextView nameText,contentText,amountText,statusText,remainNumText,flagText,allMoneyText,personSendText;
    private LinearLayout aboveLayout,belowLayout;

    //消息
    private ChatRecord packetInfo;
    //会话窗口list
    private ChatItem withItem;

    /**
     * Formatted packet amount, written by the handler and read by updateViews. It stays null until
     * a detail reply has been parsed.
     */
    private String amountStr;

    /**
     * True when the current user sent the packet. It is decided once in initData and selects both
     * the layout and the branches in updateViews.
     */
    private boolean isSender = false;
    /**
     * Becomes true once the detail reply shows a nonzero opened count. Nothing here sets it back
     * to false.
     */
    private boolean claimed = false;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before setContentView because isSender picks which layout is inflated.
        // initViews must follow setContentView so that findViewById searches the inflated layout.
        super.onCreate(savedInstanceState);
        initData();
        if(isSender){
            setContentView(R.layout.activity_redpacket_sender_isme);
        }else{
            setContentView(R.layout.activity_redpacket_details_user);
        }
        initViews();
        initStatusBar();
    }

    private void initData() {
        Intent intent = this.getIntent();
        if (intent != null) {
            // Both extras are needed: packetInfo is dereferenced right below without a null check,
            // and withItem is used by updateViews for a packet the current user did not send.
            packetInfo = (ChatRecord) intent.getSerializableExtra("info");
            withItem = (ChatItem) intent.getSerializableExtra("withitem");
        }
        // A record that is not readable is treated as one the current user sent; readable records
        // stay on the receiver path.
        if(!packetInfo.readable){    //可读取的是别人的
            isSender = true;
        }

        // The thread is given this activity's handler and the packet's dealId. Only replies with
        // what equal to 200 are acted on, and msg.obj's string form is taken as the detail XML.
        RedPacketDetailThread thread = new RedPacketDetailThread(handler,packetInfo.extra.dealId);
        thread.start();

    }

    private void initStatusBar() {
        // Translucent status is applied only from KitKat up; the tint setup below runs on every
        // version.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTint tintManager = new SystemBarTint(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.redpacket_systemBar_color);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // A null result means blank XML or a parse failure. In that case the views are
                    // left untouched and the screen keeps its layout defaults.
                    UserRedPacketDetailsActivity.RedPacketResult result = UserRedPacketDetailsActivity.parseRedPacketDetail(msg.obj.toString());
                    if (result == null) {
                        break;
                    }
                    amountStr = RedpacketsPersendActivity.formatAmount(result.amount);
                    title = result.title;
                    // For example, YCSL containing "1" gives openedCount 1, so claimed becomes
                    // true and updateViews shows "已领取".
                    if(result.openedCount != 0){
                        claimed = true;
                    }
                    updateViews();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Values read from the first /Data/Body element of the detail reply. Every child element fills
     * one field, and list rows go into records.
     */
    public static class RedPacketResult {
        public String packetId;
        public String title;
        public float amount;
        public String userId;
        public int type;
        public int count;
        /**
         * Filled from YCSL. It is the only field here that drives the claimed state.
         */
        public int openedCount;
        /**
         * Filled from WCAMT.
         */
        public float remainingAmount;
        /**
         * Starts as an empty list, so it is never null, even when the reply has no list element.
         */
        public List<RankedItem> records = new ArrayList<>();
    }

    /**
     * Returns null for null or blank input, and also for any exception, such as malformed XML or a
     * number that does not parse. Otherwise it returns a result even when /Data/Body is missing,
     * with every field at its default. Only the direct children of the first Body are examined. If
     * a tag appears twice, the later value overwrites the earlier one.
     */
    public static UserRedPacketDetailsActivity.RedPacketResult parseRedPacketDetail(String xml) {
        UserRedPacketDetailsActivity.RedPacketResult data = null;
        try {
            if (xml != null && !xml.trim().equals("")) {
                data = new UserRedPacketDetailsActivity.RedPacketResult();
                // getBytes uses the platform default charset, and the parser decodes these bytes
                // according to the XML's own declaration.
                ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbFactory.newDocumentBuilder();
                Document doc = db.parse(is);
                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nodes = (NodeList) xpath.evaluate("/Data/Body", doc, XPathConstants.NODESET);
                // When there is no Body element, the fresh result is returned as is, with null
                // strings, zero numbers and no records.
                if (nodes.getLength() > 0) {
                    Node node = nodes.item(0);
                    NodeList bodyNL = node.getChildNodes();
                    for (int j = 0; j < bodyNL.getLength(); j++) {
                        Node bodyNode = bodyNL.item(j);
                        if (bodyNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bodyElement = (Element) bodyNode;
                            if ("FPHM".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    // Only the first child node's value is taken. An element with
                                    // no children yields null, while an absent element leaves the
                                    // field untouched.
                                    data.packetId = bodyElement.getFirstChild().getNodeValue();
                                }else {
                                    data.packetId = null;
                                }
                            }
                            if ("TITLE".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.title = bodyElement.getFirstChild().getNodeValue();
                                }else {
                                    // This fallback applies only when TITLE is present but empty.
                                    // If TITLE is absent, title stays null.
                                    data.title = "大吉大利 财源滚滚";
                                }
                            }
                            if ("AMT".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    // A value that is not numeric throws NumberFormatException.
                                    // The catch below turns that into a null result for the whole
                                    // reply, not just for this field.
                                    data.amount = Float.parseFloat(bodyElement.getFirstChild().getNodeValue());
                                }else {
                                    data.amount = 0;
                                }
                            }
                            if ("USERID".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.userId = bodyElement.getFirstChild().getNodeValue();
                                }else {
                                    data.userId = null;
                                }
                            }
                            if ("TYP".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.type = Integer.parseInt(bodyElement.getFirstChild().getNodeValue());
                                }else {
                                    data.type = 0;
                                }
                            }
                            if ("COUNT".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.count = Integer.parseInt(bodyElement.getFirstChild().getNodeValue());
                                }else {
                                    data.count = 0;
                                }
                            }
                            if ("YCSL".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.openedCount = Integer.parseInt(bodyElement.getFirstChild().getNodeValue());
                                }else {
                                    data.openedCount = 0;
                                }
                            }
                            if ("WCAMT".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    data.remainingAmount = Float.parseFloat(bodyElement.getFirstChild().getNodeValue());
                                }else {
                                    data.remainingAmount = 0;
                                }
                            }
                            if ("list".equals(bodyElement.getNodeName())) {
                                if (bodyElement.getFirstChild() != null) {
                                    // getElementsByTagName matches row elements at any depth under
                                    // list, in document order, not only its direct children.
                                    NodeList rowsNL = bodyElement.getElementsByTagName("row");
                                    for (int k = 0; k < rowsNL.getLength(); k++) {
                                        // Each row is mapped to a RankedItem: USERID goes to key,
                                        // DATE to label, AMT to weight, and ISTOP to count.
                                        RankedItem item = new RankedItem();
                                        Node rowNode = rowsNL.item(k);
                                        NodeList itemNL = rowNode.getChildNodes();
                                        for (int l = 0; l < itemNL.getLength(); l++) {
                                            Node itemNode = itemNL.item(l);
                                            if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element itemElement = (Element) itemNode;
                                                if ("USERID".equals(itemElement.getNodeName())) {
                                                    if (itemElement.getFirstChild() != null) {
                                                        item.key = itemElement.getFirstChild().getNodeValue();
                                                    }else {
                                                        item.key = null;
                                                    }
                                                }
                                                if ("DATE".equals(itemElement.getNodeName())) {
                                                    if (itemElement.getFirstChild() != null) {
                                                        item.label = itemElement.getFirstChild().getNodeValue();
                                                    }else {
                                                        item.label = null;
                                                    }
                                                }
                                                if ("AMT".equals(itemElement.getNodeName())) {
                                                    if (itemElement.getFirstChild() != null) {
                                                        item.weight = Float.parseFloat(itemElement.getFirstChild().getNodeValue());
                                                    }else {
                                                        item.weight = 0f;
                                                    }
                                                }
                                                if ("ISTOP".equals(itemElement.getNodeName())) {
                                                    if (itemElement.getFirstChild() != null) {
                                                        item.count = Integer.parseInt(itemElement.getFirstChild().getNodeValue());
                                                    }else {
                                                        item.count = 0;
                                                    }
                                                }
                                            }
                                        }
                                        // Every row is added, even one with none of the expected
                                        // children, which then keeps RankedItem's own defaults.
                                        data.records.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the partly filled result, so callers see either a complete
            // parse or null.
            data = null;
        }
        return data;
    }

    /**
     * Returns the RETCODE text from the first /Data/Head element, or "9999" when RETCODE is
     * present but empty. It returns null when RETCODE is absent, the input is blank, or parsing
     * fails.
     */
    public static String parseRetCode(String xml) {
        String retCode = null;
        try {
            if (xml != null && !xml.trim().equals("")) {
                ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbFactory.newDocumentBuilder();
                Document doc = db.parse(is);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // RetCode
                NodeList nodes = (NodeList) xpath.evaluate("/Data/Head", doc, XPathConstants.NODESET);
                if (nodes.getLength() > 0) {
                    Node node = nodes.item(0);
                    NodeList headNL = node.getChildNodes();
                    for (int i = 0; i < headNL.getLength(); i++) {
                        Node headNode = headNL.item(i);
                        if (headNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element headElement = (Element) headNode;
                            // RetCode
                            if ("RETCODE".equals(headElement.getNodeName())) {
                                if (headElement.getFirstChild() != null) {
                                    retCode = headElement.getFirstChild().getNodeValue();
                                }else {
                                    retCode = "9999";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a parse error reaches the caller only
            // as a null return.
            com.umeng.socialize.utils.Log.e("tt", "拆红包解析信息出错" + e);
        }
        return retCode;
    }

    private void updateViews() {
        // Called only from the handler, after amountStr, title and claimed have been set from a
        // parsed reply.
        contentText.setText(title);
        if(claimed){
            statusText.setText("已领取");
            // In a one-to-one packet, a claimed packet is always reported as a single packet
            // holding the whole amount.
            remainNumText.setText("1个红包共" + amountStr +"元");
            if(isSender){
                personSendText.setText("收到的钱可以用来转账");
            }
        }else{
            statusText.setText("等待好友领取");
            remainNumText.setText("红包金额" + amountStr +"元");
            if(isSender){
                personSendText.setText("未领取的红包，将于24小时后发起退款");
            }
        }
        // The sender branch shows the current user's own name and avatar, taken from the session
        // and the local avatar file. The receiver branch shows the contact's.
        if(isSender){   //发送方是自己的时候
            String avatarPath = FileUtils.getFilePath(FileUtils.avatarDir,AppConfig.userSession.userName);
            // decodeFile returns null when no avatar file exists for the user name.
            Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarPath);
            Bitmap roundedBitmap = BitmapConverter.toRoundBitmap(avatarBitmap);
            avatarImage.setImageBitmap(roundedBitmap);
            nameText.setText(AppConfig.userSession.nickName + "的红包");
        }else{  //不是自己
            // This branch runs after the claimed branch above, so its text replaces the status
            // line set there. A receiver therefore never sees "已领取" or "等待好友领取".
            amountText.setText("¥ " + amountStr);
            nameText.setText(withItem.contact.info.nickName + "的红包");
            flagText.setText("已存入零钱，可直接提现");
            statusText.setText("收到的钱可用来发红包");
            Bitmap avatarBitmap = BitmapUtils.toBitmap(withItem.contact.avatar);
            // The contact avatar is shown only when its conversion yields a bitmap; otherwise the
            // layout's image remains.
            if(avatarBitmap != null){
                avatarImage.setImageBitmap(BitmapConverter.toRoundBitmap(avatarBitmap));
            }
        }

        // The back listener is attached here, so it exists only after a detail reply has been
        // handled. Pressing it finishes the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both layouts are searched with the same ids. updateViews writes amountText and flagText only
     * on the receiver path and personSendText only on the sender path.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        avatarImage = (ImageView) findViewById(R.id.image_redpacket_user);
        nameText = (TextView) findViewById(R.id.tv_name_user);
        contentText = (TextView) findViewById(R.id.tv_content_rp);
        amountText = (TextView) findViewById(R.id.tv_num_rp);
        statusText = (TextView) findViewById(R.id.tv_user_below);
        aboveLayout = (LinearLayout) findViewById(R.id.ll_above_user_rp);
        belowLayout = (LinearLayout) findViewById(R.id.ll_below_user_rp);
        remainNumText = (TextView) findViewById(R.id.tv_user_rp_remain_num);
        allMoneyText = (TextView) findViewById(R.id.tv_user_rp_allmoney);
        personSendText = (TextView) findViewById(R.id.tv_redpacket_person_send);
        flagText = (TextView) findViewById(R.id.tv_flag_rp);
    }
}
