/*
 * Shows two lists built over one shared three-row list of evaluation tasks, one list labelled for
 * the "cloud" server type and one for "native". onCreate fills listItems through initData before
 * the adapters are attached, because each adapter reads that list on every getCount and getView
 * call. Tapping a row in either list starts WorkActivity with three string extras: the row's
 * coreType and refText, and the tapped list's server type.
 */
package com.tt.ttdemoforsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: Demo example.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener
{

	/**
	 * Rows shared by both adapters; each map holds the keys activity_name_c, activity_name_n,
	 * coreType and refText.
	 */
	ArrayList<HashMap<String, Object>> 	listItems = new ArrayList<HashMap<String, Object>>(); 
	/**
	 * Reassigned in onCreate, so it ends up holding the native adapter; each ListView keeps its
	 * own adapter reference regardless.
	 */
	BaseAdapter 						mBaseAdapter = null;     
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ListView listView_cloud = findViewById(R.id.listView_cloud);
        ListView listView_native = findViewById(R.id.listView_native);
		
		initData();

		// Both adapters read the same rows; the serverType argument only decides which label key
		// getView shows and what onItemClick forwards.
		mBaseAdapter = new testAdapter("cloud");
		listView_cloud.setAdapter(mBaseAdapter);
		listView_cloud.setOnItemClickListener(this);


        mBaseAdapter = new testAdapter("native");
        listView_native.setAdapter(mBaseAdapter);
        listView_native.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private class testAdapter extends BaseAdapter{

		private String serverType = null;
		public testAdapter(String serverType){
			this.serverType = new String(serverType);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public Object getItem(int position){
			return listItems.get(position);
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			// Inflates a row view only when the ListView has none to recycle, otherwise reuses
			// convertView.
			if(convertView == null)convertView = getLayoutInflater().inflate(R.layout.listadapter, null);
			TextView tv = convertView.findViewById(R.id.TextView1);
			// Any server type other than exactly "cloud" falls through to the native label key.
			if("cloud".equals(serverType))
				tv.setText(listItems.get(position).get("activity_name_c").toString());
			else
				tv.setText(listItems.get(position).get("activity_name_n").toString());
			return convertView;
		}
		
		@Override 
		public int getCount(){
			return listItems.size();
		}

		public String getServerType(){
			return serverType;
		}
	}

	private void initData(){
		HashMap<String, Object> item = new HashMap<String, Object>();
		item = new HashMap<String, Object>();
		item.put("activity_name_c", "\u4e91\u7aef\u82f1\u6587\u53e5\u5b50\u8bc4\u6d4b");
		item.put("activity_name_n", "\u672c\u5730\u82f1\u6587\u53e5\u5b50\u8bc4\u6d4b");
		// coreType and refText are not displayed; onItemClick reads them and passes them on to
		// WorkActivity.
		item.put("coreType", "en.sent.score");
		item.put("refText", "What are you want to doing?");
		listItems.add(item);


		item = new HashMap<String, Object>();
		item.put("activity_name_c", "\u4e91\u7aef\u82f1\u6587\u5355\u8bcd\u8bc4\u6d4b");
		item.put("activity_name_n", "\u672c\u5730\u82f1\u6587\u5355\u8bcd\u8bc4\u6d4b");
		item.put("coreType", "en.word.score");
		item.put("refText", "activity");
		listItems.add(item);
		
		item = new HashMap<String, Object>();
		item.put("activity_name_c", "\u4e91\u7aef\u82f1\u6587\u6bb5\u843d\u8bc4\u6d4b");
		item.put("activity_name_n", "\u672c\u5730\u82f1\u6587\u6bb5\u843d\u8bc4\u6d4b");
		item.put("coreType", "en.pred.score");
		item.put("refText", "Why not have a try?He looks like a soldier.The little boy jumped off the wall.");
		listItems.add(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The settings item is consumed here with no action taken.
		if (id == R.id.action_settings){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		Intent intent = new Intent(MainActivity.this,WorkActivity.class);
		// The cast holds because both lists use a testAdapter, whose getItem returns the HashMap
		// stored in listItems.
		Map<?,?> map = (HashMap<?,?>)parent.getAdapter().getItem(position);
		String coreType = (String)map.get("coreType");
		String refText = (String)map.get("refText");

		intent.putExtra("coreType", coreType);
		intent.putExtra("refText", refText);
		// Forwards "cloud" or "native", depending on which list was tapped.
		intent.putExtra("serverType", ((testAdapter)parent.getAdapter()).getServerType());

		startActivity(intent);
	}
}
