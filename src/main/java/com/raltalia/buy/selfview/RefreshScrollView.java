/*
 * An AsyncTask whose background step does nothing and whose onPostExecute, which runs on the UI
 * thread, ends the refresh on whichever pull-to-refresh view it was built with.
 */
package com.raltalia.buy.selfview;

import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class RefreshScrollView extends AsyncTask<Void, Void, Void>{

	private PullToRefreshScrollView mPullRefreshScrollView;
	private PullToRefreshWebView mPullRefreshWebView;
	public RefreshScrollView(PullToRefreshScrollView mPullRefreshScrollView) {
		this.mPullRefreshScrollView = mPullRefreshScrollView;
	}
	public RefreshScrollView(PullToRefreshWebView mPullRefreshWebView){
		this.mPullRefreshWebView = mPullRefreshWebView;
	}
	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		// Each constructor sets only one of the two views. The scroll view is checked first, and
		// the web view is used otherwise.
		if(mPullRefreshScrollView != null){
			mPullRefreshScrollView.onRefreshComplete();
		}else{
			mPullRefreshWebView.onRefreshComplete();
		}
	}
}
