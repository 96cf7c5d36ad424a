/*
 * Edits a team's name or introduction in one text field and returns the trimmed text to the caller
 * as the "result" extra with RESULT_OK. The "groupChangeType" extra only changes the labels and
 * defaults to name mode; "outputgroupname" prefills the field in both modes.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Base.BaseActivity;

public class ChangeTeamNameActivity  extends BaseActivity {
	
	/**
	 * 用于更改群名称
	 */
	private TextView titleView=null;
	private TextView typeLabel=null;
	
	private EditText inputView;
	
	public static final int TYPE_GROUP_NAME = 5;
	/**
	 * Any type other than TYPE_GROUP_NAME, not only this value, shows the introduction labels.
	 */
	public static final int TYPE_GROUP_INTRO = 6;
	
	private int changeType;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_teamname);
		
		titleView=(TextView)findViewById(R.id.txtTitle);
		typeLabel=(TextView)findViewById(R.id.tv_gouptype);
		
		LinearLayout backButton=(LinearLayout)findViewById(R.id.btnBack);
		// Finishing here without setResult gives the caller RESULT_CANCELED, so no change is
		// applied.
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				ChangeTeamNameActivity.this.finish();
			}
		});
		
		inputView=(EditText)findViewById(R.id.et_groupchang);
		final Button saveBtn=(Button)findViewById(R.id.button_changesave);
		saveBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent data=new Intent();  
				//把返回数据存入Intent  
				data.putExtra("result",inputView.getText().toString().trim());  
				setResult(RESULT_OK,data);
				
				//返回数据到上一个页面  
				ChangeTeamNameActivity.this.finish();
			}
		});
		
		Intent intent = getIntent();
		if(intent!=null){
			changeType=getIntent().getIntExtra("groupChangeType", TYPE_GROUP_NAME);
			String name=intent.getStringExtra("outputgroupname");
			if(changeType==TYPE_GROUP_NAME){
				titleView.setText("修改群名称");
				typeLabel.setText("群聊名称");
				saveBtn.setText("保存");
				inputView.setText(name);
				// Puts the cursor after the prefilled text; a null name leaves the field empty.
				inputView.setSelection(inputView.getText().length());
			}
			else{
				titleView.setText("修改群介绍");
				typeLabel.setText("群介绍");
				saveBtn.setText("完成");
				inputView.setText(name);
				inputView.setSelection(inputView.getText().length());
			}
		}
		else{
			inputView.setText("");
		}
    }
	
}
