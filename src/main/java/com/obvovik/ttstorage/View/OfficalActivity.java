/*
 * Shows the user's official accounts in a list ordered with a pinyin comparator, with a letter
 * side bar that jumps to the first entry under a letter. onCreate fills officalItems from
 * OfficialAccountDb, loads icons and builds the adapter. messageHandler later refills the list
 * from XML text it receives in a what-0 message, and each visible account is saved to the database
 * while being parsed. Icons come from a file cache or from IconDownloader threads, which post back
 * with what -1, the value of Activity.RESULT_OK, so the handler's RESULT_OK case takes them. The
 * download threads and the code that refills or sorts the list synchronize on officalItems.
 */
package com.obvovik.ttstorage.View;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.OfficialItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.PinyinComParatorPubNum;
import com.obvovik.ttstorage.cache.OfficialAccountDb;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.OfficialMessageType;
import com.obvovik.ttstorage.constants.NameHolder;
import com.obvovik.ttstorage.net.sync.SyncThread;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.PinyinUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfficalActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	public Context context;
	private SideBar sideBar;
	private ListView listView;
	private TextView dialogText;
	private OfficalAdapter adapter;
	private TextView subtitleText;
	private LayoutInflater layoutInflater;
	/**
	 * Used by refreshList to order officalItems before each redraw.
	 */
	public PinyinComParatorPubNum pinyinComparator = new PinyinComParatorPubNum();
	
	private TextView titleText = null;
	private TextView backTitleText = null;
	/**
	 * Backs the adapter and is refilled in place rather than replaced, so the adapter and the
	 * download threads keep referring to this same list object.
	 */
	private List<NameHolder> officalItems = new ArrayList<NameHolder>();
	public final int emptyIndex = -1;
	/**
	 * While true, refreshList returns at once without sorting or notifying the adapter.
	 */
	public boolean paused = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offical);
		
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText("公众号");
		this.context = this;
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
		backTitleText = (TextView) findViewById(R.id.backTitle);		
		
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialogText = (TextView) findViewById(R.id.txt_dialog);
		sideBar.setmTextDialog(dialogText);
		
		listView = (ListView) findViewById(R.id.publiclist);

		
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				OfficalActivity.this.finish();
			}
		});

		// Each saved account gets a section letter: the first letter of its title's pinyin,
		// upper-cased, or "#" when that is not A–Z. For example, a title whose pinyin starts with
		// "g" files under "G", and one starting with a digit files under "#".
		List<OfficialItem> savedOfficials = OfficialAccountDb.getInstance(context).takeAllOfficials();
		for(int i=0;i<savedOfficials.size();i++)
		{
			NameHolder nameHolder = new NameHolder();
			nameHolder.profile = savedOfficials.get(i);
			String letter = PinyinUtils.getPinyin(nameHolder.profile.state.title).substring(0,1).toUpperCase();
			if (letter.matches("[A-Z]")) 
			{
				nameHolder.setName(letter.toUpperCase());
			} 
			else 
			{
				nameHolder.setName("#");
			}
			officalItems.add(nameHolder);
		}
		// Held so that download threads started by loadIcons cannot scan the list until it is
		// sorted and the adapter is set.
		synchronized (officalItems)
		{
			loadIcons();
			refreshList();
		}
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() 
		{
			@Override
			public void onTouchingLetterChanged(String s) 
			{
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no entry has that letter, so the list keeps its position.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Web-URL accounts open in the in-app browser; every other type opens a chat with the account
	 * wrapped in a ChatItem of type OFFICAL.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	
		try{			
			NameHolder item = (NameHolder) listView.getItemAtPosition(position);
			if(item.profile.state.type == OfficialMessageType.WEBURL.getCode())
			{
				Intent officalIntent = new Intent(this,MyWebBrowserActivity.class);
				if(item.profile.state.action!= null)
				{
					String url = URLDecoder.decode(item.profile.state.action, "UTF-8");					
					if( url.indexOf("?") == -1)
					{
						url = url+ "?isapp=true&accountno="+AppConfig.userSession.userName;
					}
					else
					{
						url = url + "&isapp=true&accountno="+AppConfig.userSession.userName;
					}
					officalIntent.putExtra("url",url);
				}else
				{
					// With no action, the url extra is put as null.
					officalIntent.putExtra("url",item.profile.state.action);
				}
				officalIntent.putExtra("title",item.profile.state.title);
				officalIntent.putExtra("backtitle",getResources().getString(R.string.publicnumback));
				startActivity(officalIntent);
			}else
			{
				
				Intent officalChatIntent = new Intent(context,ChatOfficalActivity.class);
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.OFFICAL.getCode();
				chatItem.official = item.profile;
				officalChatIntent.putExtra("withitem",chatItem);
				startActivity(officalChatIntent);
			}
		}catch(UnsupportedEncodingException e)
		{
			// If decoding fails, the exception is only printed and no activity is started.
			e.printStackTrace();
		}
	}
	/**
	 * Sorts officalItems and redraws. The first call creates the adapter over this same list
	 * object, and later calls only notify it. The callers shown hold the officalItems lock around
	 * it.
	 */
	private void refreshList()
	{
		if(paused) return;
		Collections.sort(officalItems,pinyinComparator);
		if (adapter != null) 
		{
			adapter.notifyDataSetChanged();
		} else 
		{
			adapter = new OfficalAdapter(this, officalItems);
			listView.setAdapter(adapter);
		}
	
	}
	
	/**
	 * The thread is given messageHandler; the handler's case 0 reads account XML from msg.obj.
	 */
	public void startSync()
	{
		new SyncThread(messageHandler).start();
	}
	
	/**
	 * Maps the XML hidden attribute: only 1 counts as hidden, and 0 or any other number is
	 * visible.
	 */
	public Boolean parseHidden(int hidden)
	{
		if(hidden == 1)
		{
			return true;
		}else
		{
			return false;
		}
	}

	/**
	 * Looks up the cached icon file named "<id>-<last URL segment>", so id 7 and
	 * ".../img/logo.png" give "7-logo.png". Returns its bytes, or null when no such file exists.
	 * The length check matters for a URL made only of slashes, which split turns into an empty
	 * array.
	 */
	public static byte[] loadCachedIcon(int id, String url) 
	{
		byte[] ret = null;
		String[] seps = url.split("/");
		if (seps.length > 0) 
		{
			String cachePath = FileUtils.getOfficialIconPath(id+"-"+seps[seps.length - 1]);			
			File f = new File(cachePath);
			if (f.exists()) {
				ret = BitmapUtils.readBytes(f);
			}
		}		
		return ret;
	}
	
	/**
	 * Fetches one account's icon, writes it to the cache as PNG, puts the bytes read back from
	 * that file into the item's payload and posts the item to messageHandler.
	 */
	public class IconDownloader extends Thread
	{
		int iconId;
		String iconUrl;

		public IconDownloader(int id, String url)
		{
			iconId = id;
			iconUrl = url;
		}

		@Override
		public void run()
		{

			String[] seps = null;
			String fileName;
			int index = -1;
			try
			{
				seps = iconUrl.split("/");
				if (seps.length >= 1 )
				{
					fileName = seps[seps.length - 1];
				}
				else
				{
					return;
				}                               
				
				
				// Items are looked up by id under the list's lock because the handler refills
				// officalItems with a freshly parsed list. The icon URL is re-read from the
				// matching item, while fileName still comes from the constructor URL. The download
				// runs outside the lock, and its icon goes to the item found, wherever a sort has
				// moved it since.
				OfficialItem profile = null;
				synchronized (officalItems)
				{
					for (int i = 0; i < officalItems.size(); i++) 
					{
						if (officalItems.get(i).profile.state.oid == iconId)
						{
							iconUrl = officalItems.get(i).profile.state.icon;
							index = i;
							profile = officalItems.get(i).profile;
							break;
						}
					}
				}
			
				// No item with this id is left in the list, so nothing is downloaded; index serves
				// only as this found flag.
				if(index < 0) return;
				
				HttpURLConnection httpConn;				
				URL url = new URL(iconUrl);
				httpConn = (HttpURLConnection) url.openConnection();
				// A connect timeout of 0 means waiting without limit.
				httpConn.setConnectTimeout(0);
				httpConn.setDoInput(true);
				httpConn.connect();
				InputStream fins = httpConn.getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(fins);				
				// What is no image is not cached as the icon.
				if (bmp == null) return;
				
				// Same name that loadCachedIcon looks for, so the next loadIcons finds this file
				// instead of downloading again.
				String cachePathName = iconId+"-"+fileName;              

				String cachePath = FileUtils.getOfficialIconPath(cachePathName);                
				FileOutputStream fout = null;               
				fout = new FileOutputStream(cachePath);    
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);                
				fout.close();                
				File f = new File(cachePath);                
				// The payload is the PNG re-encoding, not the bytes the server sent.
				profile.payload = BitmapUtils.readBytes(f);
				
				
				Message msg = new Message();
				// -1 is Activity.RESULT_OK, the handler case that refreshes the list and
				// rebroadcasts the item.
				msg.what = -1;
				msg.obj = profile;
				messageHandler.sendMessage(msg);
				httpConn.disconnect();
				
			}
			catch (FileNotFoundException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (MalformedURLException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.i("tt", "公众号图片下载失败，抛出异常" + e);
				e.printStackTrace();
			}
		}
	}

	private void loadIcons() 
	{	
		Intent intent = new Intent("com.obvovik.ttstorage.OFFICAL_DATA_READY");
		String iconUrl;
		for(int i=0;i<officalItems.size();i++)
		{
			int officalId = officalItems.get(i).profile.state.oid;
			iconUrl = officalItems.get(i).profile.state.icon;
			officalItems.get(i).profile.payload = loadCachedIcon(officalId, iconUrl);
			
			if (officalItems.get(i).profile.payload == null) 
			{				
				if (iconUrl.startsWith("http://")) 
				{						
					if (Flags.logEnabled)
					{
						Log.i("tt","去服务器下载公众号图片的url："+iconUrl);
					}					
					IconDownloader iconDownloader = new IconDownloader(officalId, iconUrl);
					iconDownloader.start();
				}
			}else
			{
				intent.putExtra("object", officalItems.get(i).profile);
				context.sendBroadcast(intent);
			}		
						
		}		
	}
	
	/**
	 * Created with the looper of the thread that constructs the activity, the UI thread, so its
	 * cases run there and not on the sync or download threads.
	 */
	private Handler messageHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case 0:
			{				
				String text = msg.obj.toString();
				try 
				{
					// The list is refilled in place, so the adapter shows the new accounts. Icon
					// threads started before this match items by id in it when they take the lock.
					List<NameHolder> parsed = parseOfficalXml(text);
					synchronized (officalItems)
					{
						officalItems.clear();
						officalItems.addAll(parsed);
					}
					// Copies the profiles out of the holders for the broadcast.
					List<OfficialItem> officals = new ArrayList<OfficialItem>();
					for(int i=0; i<officalItems.size(); i++)
					{
						officals.add(officalItems.get(i).profile);
					}
					
					Intent intent = new Intent("com.obvovik.ttstorage.OFFICAL_DATA_READY");
					// "list" carries an Object array of the visible OfficialItem entries.
					intent.putExtra("list", officals.toArray());
					context.sendBroadcast(intent);
					
					
					synchronized (officalItems) 
					{
						// Cached icons for the new list are broadcast, and missing ones start
						// downloads that wait for this lock.
						loadIcons();
						refreshList();
					}
				} 
				catch (ParserConfigurationException e)
				{						
					e.printStackTrace();
				}
				catch (SAXException e) 
				{						
					e.printStackTrace();
				} 
				catch (IOException e) 
				{						
					e.printStackTrace();
				}
				catch (BadHanyuPinyinOutputFormatCombination e) 
				{						
					e.printStackTrace();
				}					
			
				break;
			}

			case android.app.Activity.RESULT_OK: 
			{				
				synchronized (officalItems)
				{
					refreshList();
				}
				// Any other object only triggers the refresh.
				if(msg.obj instanceof OfficialItem)
				{
					OfficialItem data = (OfficialItem)msg.obj;
					// state is replaced by the database copy for this oid before broadcasting,
					// while payload keeps the downloaded bytes.
					data.state = OfficialAccountDb.getInstance(context).loadOfficial(data.state.oid);
					Intent intent = new Intent("com.obvovik.ttstorage.OFFICAL_DATA_READY");
					intent.putExtra("object", data);
					context.sendBroadcast(intent);
				}		
				break;
			}
			
			default:
				break;
			}		
		}
	};

	/**
	 * Reads every "offical" element under the root into a NameHolder. Accounts with hidden="1" are
	 * dropped, and each other one gets its section letter, is written to OfficialAccountDb and is
	 * returned in document order. hidden, id and type go through Integer.valueOf, and a missing
	 * attribute reads as "", for which it throws NumberFormatException.
	 */
	private List<NameHolder> parseOfficalXml(String xml) throws ParserConfigurationException, SAXException, IOException, BadHanyuPinyinOutputFormatCombination  
	{    
		List<NameHolder> items = new ArrayList<NameHolder>();
        // getBytes encodes with the platform default charset, which on Android is UTF-8.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
        if (inputStream != null) 
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try
            {
                // 不解析外部实体
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException e)
            {
                // 解析器不支持该设置时按默认方式解析
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(inputStream);
            Element root = doc.getDocumentElement();
                        
            NodeList officalNodes = root.getElementsByTagName("offical");
            for (int i = 0; i < officalNodes.getLength(); i++) 
            {                
            	NameHolder nameHolder = new NameHolder();
                Element officalElement = (Element) officalNodes.item(i);
                nameHolder.profile.state.icon = officalElement.getAttribute("icon");
                nameHolder.profile.state.title = officalElement.getAttribute("title");
                // Cleared here; only visible accounts then get a letter through setName.
                nameHolder.name ="";
                nameHolder.profile.state.action = officalElement.getAttribute("url");
                nameHolder.profile.isSaved = parseHidden(Integer.valueOf(officalElement.getAttribute("hidden")));
                nameHolder.profile.state.oid = Integer.valueOf(officalElement.getAttribute("id"));
                nameHolder.profile.state.type = Integer.valueOf(officalElement.getAttribute("type"));
                
                if(!nameHolder.profile.isSaved)
                {
	                String letter = PinyinUtils.getPinyin(nameHolder.profile.state.title).substring(0,1).toUpperCase();
					if (letter.matches("[A-Z]")) 
					{
						nameHolder.setName(letter.toUpperCase());
					} 
					else 
					{
						nameHolder.setName("#");
					}
					OfficialAccountDb.getInstance(context).saveOfficial(nameHolder.profile.state);
					items.add(nameHolder);
                }
            }
           
        }
        return items;  
    }  
	
}
