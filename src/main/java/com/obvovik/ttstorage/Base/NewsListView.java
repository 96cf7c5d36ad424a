/*
 * List view that turns an XML string into news rows and opens a row's link in the in-app browser.
 * The constructor and setDataSource store the source and call refresh, which runs getData and
 * either builds a NewsListAdapter or refills the list that adapter already holds. getData reads
 * each list element into a NewsItem; a source that does not parse becomes a single row showing the
 * raw text. A click loads the row's image and starts MyWebBrowserActivity with the decoded URL
 * plus app and account query parameters.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.ImageDownloadTask;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsListView extends ListView{

	/**
	 * Holds either XML with list elements or plain text; getData handles both forms.
	 */
	private String dataSource = "";
		
	/**
	 * One row's fields as read from a list element; a default stays when the matching child
	 * element is missing or empty.
	 */
	final public class NewsItem {
		public int index =0;
		public String title = "";
		public String content = "";
		public String url = "";
		public String image = "";
		/**
		 * getData overwrites this with the view's listType for every item it builds.
		 */
		public long timestamp = TimeUtils.currentTime();
		public boolean read = false;
		public String moreTitle = "查看详情";
		public int invoiceCount = 0;
		public String imageOrder = "top";
		public String bgColor = null;
	}
	
	private int listType = 0;
	
	private Context context = null;
	private NewsListAdapter adapter = null;
	
	private List<NewsItem> items = null;
	
	
	/**
	 * refresh runs before the click listener is set, so the first rows are in place as soon as
	 * construction ends.
	 */
	public NewsListView(Context context, String source, int listType) {
		super(context);
		
		this.context = context;		
		this.dataSource = source;
		this.listType = listType;
		
		refresh();
		
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				NewsItem item = (NewsItem)getItemAtPosition(position);				
				
				// Row layouts differ, so the image view is looked up as headpic, then singlepic,
				// then icon.
				ImageView icon = (ImageView)view.findViewById(R.id.headpic);
				if(icon==null)   icon = (ImageView)view.findViewById(R.id.singlepic);
                if(icon==null)   icon = (ImageView)view.findViewById(R.id.icon);
				ImageDownloadTask itask = new ImageDownloadTask(icon);
				itask.execute(new String[]{item.image});
				
				// Rows with an empty or null URL only log a warning.
				if (!TextUtils.isEmpty(item.url))
				{
					Intent intent = new Intent(NewsListView.this.context, MyWebBrowserActivity.class);
					try {
						// The stored URL is percent-decoded first. For example, a.html becomes
						// a.html?isapp=true&accountno=NAME, while a.html?id=3 gets the same pair
						// joined with an ampersand.
						String newUrl = URLDecoder.decode(item.url, "UTF-8");
						// append the app flag and the account number as query parameters
						if(newUrl.indexOf("?")==-1)  newUrl+="?isapp=true&accountno="+AppConfig.userSession.userName;
						else  newUrl+="&isapp=true&accountno="+AppConfig.userSession.userName;
						
						intent.putExtra("url", newUrl);
						intent.putExtra("title", item.title);
						intent.putExtra("backtitle","");
						intent.putExtra("msgnums",MessageStore.unreadTotal);
						NewsListView.this.context.startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else
				{
					Log.w("tt", "这条消息没有提供URL可以访问！！");
				}
				// Clears the selection so the tapped row does not stay highlighted.
				view.setSelected(false);
			}
		});
		
		
	}
	
	public void setDataSource(String source)
	{
		this.dataSource = source;
		refresh();
	}
	
	/**
	 * Returns the same list object the adapter displays, so callers see refresh's changes, and
	 * their edits affect the rows.
	 */
	public List<NewsItem> getDataList() {
		return items;
	}

	/**
	 * Only the first child node of each field element is read, so text split across several nodes
	 * keeps just its first part. title and content go through CommonUtils.decodeDbText; the other
	 * fields are taken as they are.
	 */
	public List<NewsItem> getData()
	{
		List<NewsItem> datas = new ArrayList<NewsItem>();
		
		try {
			
			Element docEle = CommonUtils.parseXml(this.dataSource);
			if (docEle != null) {
				NodeList nodes = docEle.getElementsByTagName("list");
				if(nodes != null){	 
					for (int i = 0; i < nodes.getLength(); i++) {          
						Element element = (Element)nodes.item(i);
						NewsItem item = new NewsItem();
						
						NodeList childNodes = element.getChildNodes();
						for (int j = 0; j < childNodes.getLength(); j++) {
							
							Node node = childNodes.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE) {

								Element childElement = (Element) node;
								if ("title".equals(childElement.getNodeName())) {
									Node firstNode = childElement.getFirstChild();
									if (firstNode != null)
										item.title = CommonUtils.decodeDbText(firstNode.getNodeValue());
								}
								if ("content".equals(childElement.getNodeName())) {
									Node firstNode = childElement.getFirstChild();
									if (firstNode != null)
										item.content = CommonUtils.decodeDbText(firstNode.getNodeValue());
								}
								if ("image".equals(childElement.getNodeName())) {
									Node firstNode = childElement.getFirstChild();
									if (firstNode != null)
										item.image = firstNode.getNodeValue();
								}
								if ("url".equals(childElement.getNodeName())) {
									Node firstNode = childElement.getFirstChild();
									if (firstNode != null)
										item.url = firstNode.getNodeValue();
								}
                                if ("moretitle".equals(childElement.getNodeName())) {
                                    Node firstNode = childElement.getFirstChild();
                                    if (firstNode != null)
                                    	item.moreTitle = firstNode.getNodeValue();
                                }
                                if ("invoices".equals(childElement.getNodeName())) {
                                    Node firstNode = childElement.getFirstChild();
                                    if (firstNode != null) {
                                    	String strInvoiceCount = firstNode.getNodeValue();
                                    	if (!TextUtils.isEmpty(strInvoiceCount)) {
                                    		// A non-numeric count throws here. The outer catch
                                    		// then returns the items finished so far and drops
                                    		// this item and any after it.
                                    		item.invoiceCount = Integer.parseInt(strInvoiceCount);
                                    	}
                                    }
                                }
                                if ("imgorder".equals(childElement.getNodeName())) {
                                    Node firstNode = childElement.getFirstChild();
                                    if (firstNode != null)
                                    	item.imageOrder = firstNode.getNodeValue();
                                }
                                if ("bgcolor".equals(childElement.getNodeName())) {
                                    Node firstNode = childElement.getFirstChild();
                                    if (firstNode != null)
                                    	item.bgColor = firstNode.getNodeValue();
                                }
							}
						}
						item.timestamp = this.listType;
						datas.add(item);
					}
				}
			}
			else {
				NewsItem item = new NewsItem();
				item.title = this.dataSource;
				item.content = this.dataSource;
				item.url = "";
				item.image = "";
				item.timestamp = this.listType;
				datas.add(item);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("tt", "newslistview:" + e.toString());
		}
		
		// An empty list means there were no list elements, or an exception came before the first
		// item was added.
		return datas;
	}
	
	/**
	 * The adapter is created only on the first call; later calls refill its list and notify it.
	 */
	public void refresh()
	{
		List<NewsItem> datas = getData();
		if (adapter != null) {
			// items is the list the adapter was built with, so it is refilled in place; assigning
			// a new list would leave the adapter showing the old one.
			items.clear();
			items.addAll(datas);
			adapter.notifyDataSetChanged();
		}
		else {
			items = datas;
			adapter = new NewsListAdapter(context, items);
			this.setAdapter(adapter);
		}
	}
	
}
