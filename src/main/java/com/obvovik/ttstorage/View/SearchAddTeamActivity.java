/*
 * Shows a team search screen with two lists, search results and recommendations. Each list is
 * filled through TeamSearchAdapter with its own set of generated sample team entries. All touches
 * on both lists are swallowed by this activity's onTouch.
 */
package com.obvovik.ttstorage.View;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.SearchEditText;
import com.obvovik.ttstorage.R;
import com.obvovik.utils.Utils.ActivityHelper;
import com.obvovik.utils.Utils.ListViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:查找添加群
 * 
 */
public class SearchAddTeamActivity extends BaseActivity implements View.OnTouchListener{
	private ListView searchResultList;
	private ListView recommendList;
	private SearchEditText searchEditText;
	private ImageView backButton;
	private LinearLayout visibleLayout;
    private List<Map<String, String>> searchData = null;
    private List<Map<String, String>> recommendData = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_seach_for_add);		
		// Registers this activity with ActivityHelper before the views are set up.
		ActivityHelper.addActivity(this);		
		initViews();
		// Must follow initViews, since it uses the button and lists looked up there.
		initLists();
	}
	
	private void initLists(){
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// Two separate lists are generated so that each adapter gets its own data.
		searchData= createSampleTeams();
		recommendData=createSampleTeams();
		TeamSearchAdapter searchAdapter = new TeamSearchAdapter(this,searchData);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setOnTouchListener(this);
		// Called after setAdapter, so the adapter's data is already in place.
		ListViewUtils.setListViewHeight(searchResultList);
		TeamSearchAdapter recommendAdapter=new TeamSearchAdapter(this,recommendData);
		recommendList.setAdapter(recommendAdapter);
		recommendList.setOnTouchListener(this);
		ListViewUtils.setListViewHeight(recommendList);
		}
	
	private void initViews(){
		backButton=(ImageView) findViewById(R.id.image_back);
		searchEditText=(SearchEditText) findViewById(R.id.searchEditText_team);
		searchResultList=(ListView) findViewById(R.id.list1_search_team);
		recommendList=(ListView) findViewById(R.id.list2_recommend_team);
		visibleLayout=(LinearLayout) findViewById(R.id.ll_search_team_visable);
	}
	
	
	/**
	 * 生成测试数据
	 */
    public List<Map<String, String>> createSampleTeams() {
         // Builds four maps with fixed values under the keys name, icon, teamhao, num and sign,
         // which is the data TeamSearchAdapter receives.
         List<Map<String, String>> teamList = new ArrayList<Map<String, String>>();
         for (int i = 0; i < 4; i++) {
             Map<String, String> map = new HashMap<String, String>();
             map.put("name", "经验交流群"+1);  
             map.put("icon", "图片的地址传过去");
             map.put("teamhao", "12312313");
             map.put("num", "50");     
             map.put("sign", "群的介绍,多一点，再多一点，测试用的，长点比较好！！！！");
             teamList.add(map);
               }
         return teamList;
     }
    
    
    
    /**
     * Returning true consumes every touch on both lists, so the list views get no scroll or
     * item-click events of their own.
     */
    @Override
  	public boolean onTouch(View v, MotionEvent event) {
  		return true;
  	}
}
