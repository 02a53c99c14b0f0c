/*
 * Shows a paged list of order notices for the message type passed in the launching intent's
 * extras. onCreate requests page 1 through GetOrderNoticeControl. Its callback records the total
 * page count, fills the shared arraylist, binds it to the pull-to-refresh list and sends a READ
 * chat message through Myservice. When the last row comes to rest, the scroll listener requests
 * later pages into the same list, and a row tap opens Web on that order's detail URL.
 */
package com.raltalia.buy.view.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltalia.buy.application.MyApplication;
import com.raltalia.buy.bean.ChatBean;
import com.raltalia.buy.main.R;
import com.raltalia.buy.net.GetOrderNoticeControl;
import com.raltalia.buy.service.Myservice;
import com.raltalia.buy.util.ContentUtil;
import com.raltalia.buy.util.GlobalConsts;
import com.raltalia.buy.view.web.Web;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderNotice extends Activity {
	private ImageView backIv;
	private PullToRefreshListView lv;
	private Intent intent;
	private String messageType;
	private SimpleAdapter simpleAdapter;
	/**
	 * Backing rows for the adapter; every fetched page is appended here, and row taps read entries
	 * from it by position.
	 */
	private ArrayList<HashMap<String, Object>> arraylist=new ArrayList<HashMap<String,Object>>();
	private String currentPage = "1",onePageCount="10";
	/**
	 * page is the last page requested; totalPage comes from the first response and bounds every
	 * later request.
	 */
	private int page=1,totalPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordernotice);
		intent=getIntent();
		messageType=intent.getExtras().getString("messageType");
		setViews();
		setListeners();
		
		new GetOrderNoticeControl(OrderNotice.this).commit(currentPage, onePageCount, messageType, new GetOrderNoticeControl.GetOrderNoticeCallBack() {
			
			@Override
			public void isSuccess(boolean bool, ArrayList<HashMap<String, Object>> list,
					String countPage) {
				if(bool){
					// countPage must be an integer string, or parseInt throws a
					// NumberFormatException.
					totalPage=Integer.parseInt(countPage);
					arraylist.addAll(list);
					// Each row maps the orderSn, data and sendDateTime keys of an arraylist entry
					// onto the three ordernotice_item views, in matching order.
					String [] strings={"orderSn", "data","sendDateTime"};
					int [] ids={R.id.orderNum,R.id.orderDetail,R.id.orderDate};
					simpleAdapter= new SimpleAdapter(OrderNotice.this, arraylist, R.layout.ordernotice_item, 
							strings, ids);
					lv.setAdapter(simpleAdapter);
					// Once the first page loads, a READ ChatBean carrying the user's mix id and
					// data "1" is serialized to JSON and sent through Myservice.
					ChatBean chatbean=new ChatBean();
					chatbean.setSendUserKey(MyApplication.userinfobean.getUserMixId());
					chatbean.setData("1");
					chatbean.setType("READ");
					Gson gson=new Gson();
					String data=gson.toJson(chatbean);
					Myservice.sendMessage(data);
				}
			}});

	}

	private void setListeners() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// Fires only when scrolling has stopped with the last row visible, e.g. count
					// 11 and last visible position 10.
					if(view.getLastVisiblePosition()==view.getCount()-1){
						// page is advanced before the check; a failed fetch rolls it back, so the
						// same page is asked for again on the next scroll to the end.
						page+=1;
						// With totalPage 3, scrolls to the end request pages 2 and 3; the next one
						// makes page 4 and shows the toast instead.
						if(totalPage>=page){//表示还有大于当前页的历史消息记录
							currentPage=Integer.toString(page);
							new GetOrderNoticeControl(OrderNotice.this).commit(currentPage, onePageCount, messageType, new GetOrderNoticeControl.GetOrderNoticeCallBack() {
								
								@Override
								public void isSuccess(boolean bool, ArrayList<HashMap<String, Object>> list,
										String countPage) {
									if(bool){
										arraylist.addAll(list);
										// The adapter already wraps arraylist, so appending and
										// notifying is enough to show the new rows.
										simpleAdapter.notifyDataSetChanged();
									}else{
										page-=1;
									}
									
								}});
						}else{
							ContentUtil.makeToast(OrderNotice.this, "没有更多历史记录了");
						}
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
		backIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back icon is hidden before finishing; onResume sets its alpha back to 255.
				backIv.setAlpha(0);
				finish();
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Intent intent=new Intent(OrderNotice.this,Web.class);
				// Position arg2 is one ahead of the arraylist index, so row position 1 reads entry
				// 0; that entry's orderSnUrl is appended to the detail URL base.
				String orderNoticeUrl = GlobalConsts.Orderdetail_Url+ arraylist.get(arg2-1).get("orderSnUrl");
				intent.putExtra("url", orderNoticeUrl);
				intent.putExtra("title", "订单详情");
				startActivity(intent);
			}
		});
		
	}

	private void setViews() {
		backIv= (ImageView) findViewById(R.id.backIv);
		lv=  (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		backIv.setAlpha(255);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
