/*
 * Loads topic albums page by page from ApiTopic into a pull-to-refresh list, and opens
 * TopicAlbumActivity for a tapped album. onCreateView shows a spinning loading overlay and
 * requests the first page. Each response is copied into data, and refreshAdapter then either
 * replaces or extends listInfo, the list the adapter shows. onRefresh and onLoadMore set
 * requestType and offset before fetching, but the callback reads requestType only when the
 * response arrives, so the latest gesture decides whether a page replaces or extends the list.
 */
package com.norvozo.high.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.activity.TopicAlbumActivity;
import com.norvozo.high.adapter.TopicAlbumAdapter;
import com.norvozo.high.model.TopicAlbumInfo;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

public class TopicRecommentFragment extends Fragment implements XPullCommonListView.IXListViewListener{

	private static final int REFRESH_TYPE = 0;
	private static final int LOADMORE_TYPE = 1;
	private View mView;
	private XPullCommonListView listView;
	private RelativeLayout no_data_layout;
	private TextView tips;
	private ImageView loading;
	private TopicAlbumAdapter adapter;
	/**
	 * Holds only the most recent non-empty page, while listInfo collects the pages and backs the
	 * adapter.
	 */
	private List<TopicAlbumInfo> data = null;
	private List<TopicAlbumInfo> listInfo = null;
	private Handler mHandler;
	private Context mContext;
	/**
	 * Read by refreshAdapter when a response arrives: REFRESH_TYPE replaces listInfo, and
	 * LOADMORE_TYPE appends to it.
	 */
	private int requestType = REFRESH_TYPE;
	/**
	 * Offset and limit are sent as strings. After each applied page, offset becomes listInfo's
	 * size, for example "20" after a full first page.
	 */
	private String offset="0";
	private String limit = "20";
	/**
	 * Set when a page comes back shorter than limit. onLoadMore then skips the request and only
	 * stops the indicator.
	 */
	private boolean disableLoadMore = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_topic_recomment_fragment,container,false);
		mContext = this.getActivity();
		data = new ArrayList<TopicAlbumInfo>();
		listInfo = new ArrayList<TopicAlbumInfo>();
		no_data_layout = (RelativeLayout) mView.findViewById(R.id.no_data_layout);
		tips = (TextView) mView.findViewById(R.id.tips);
		loading = (ImageView) mView.findViewById(R.id.loading);

		listView = (XPullCommonListView) mView.findViewById(R.id.list_view);
		adapter = new TopicAlbumAdapter(mContext, R.id.list_view, listInfo);
		listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,TopicAlbumActivity.class);
				// One is subtracted from position before indexing listInfo, so a tap at position 1
				// opens the first album.
				intent.putExtra("topic_album_id", listInfo.get(position-1).getId());
				intent.putExtra("topic_album_title", listInfo.get(position-1).getTitle());
				startActivity(intent);				
			}
			
		});
		
		mHandler = new Handler();
		
		no_data_layout.setVisibility(View.VISIBLE);  //显示Loading加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	    loading.setVisibility(View.VISIBLE);  
	    tips.setVisibility(View.GONE);
		loading.startAnimation(operatingAnim);
		
		// The overlay started above stays until a callback or the offline branch hides it.
		getTopicAlbumList(limit,offset);
		
		return mView;
	}
	
	/**
	 * Does nothing for an empty page, so listInfo, offset and the indicators stay as they were.
	 */
	private void refreshAdapter() {

		if (data.size() > 0) {
			// 清空上一个活动的缓存list，重现缓存载入，也避免重复加载
			if (requestType == REFRESH_TYPE) {
				listInfo.clear();
			}
			
			listInfo.addAll(data);
			adapter.notifyDataSetChanged();
			// The next offset equals the number of items held: 20 after one full page, and 27
			// after a following page of 7.
			offset = String.valueOf(listInfo.size());
			onLoad();
		}
	}

	/**
	 * The parameters shadow the fields with the same names, and callers pass in those fields.
	 */
	private void getTopicAlbumList(String limit,String offset){
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			//停止动画效果
			loading.clearAnimation();
			no_data_layout.setVisibility(View.GONE);
			//网络不可用提示
			Toast.makeText(mContext,R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}else{
			ApiTopic.getTopicAlbum(limit,offset, new RequestCallBack<String>(){

				@Override
				public void onSuccess(ResponseInfo<String> objectResponseInfo) {
						HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
						if(response.success()){
							List<TopicAlbumInfo> list = JSON.parseArray(response.getData(), TopicAlbumInfo.class);
							if(list.size()>0){
								data.clear();
								data.addAll(list);
								// Fewer items than limit marks the last page: with limit "20", a
								// page of 12 sets disableLoadMore.
								if(list.size()<Integer.parseInt(limit)){
									disableLoadMore = true;
								}else{
									disableLoadMore = false;
								}
								refreshAdapter();
								//停止动画效果
								loading.clearAnimation();
								no_data_layout.setVisibility(View.GONE);
							}else{  //无数据
								tips.setVisibility(View.VISIBLE);
								loading.setVisibility(View.GONE);
								//停止动画效果
								loading.clearAnimation();
							}
						}else{
							//停止动画效果
							loading.clearAnimation();
							no_data_layout.setVisibility(View.GONE);
							CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
						}
					
				}

				@Override
				public void onFailure(HttpException e, String s) {
					//停止动画效果
					loading.clearAnimation();
					no_data_layout.setVisibility(View.GONE);
				}});
			}
	}
	@Override
	public void onRefresh() {
		requestType = REFRESH_TYPE;
		offset = "0";
		getTopicAlbumList(limit,offset);
        // Stops the pull indicators after two seconds whether or not the response has arrived,
        // since refreshAdapter stops them only for non-empty pages.
        mHandler.postDelayed(new Runnable() {
			public void run() {
				onLoad();
			}
		}, 2000);
		
	}
	@Override
	public void onLoadMore() {
		// When the last page was short, no request is made, but the delayed onLoad below still
		// resets the footer.
		if(!disableLoadMore){
			requestType = LOADMORE_TYPE;
			offset = String.valueOf(listInfo.size());
			getTopicAlbumList(limit,offset);
		}
    	mHandler.postDelayed(new Runnable() {
			public void run() {
				onLoad();
			}
		}, 2000);
		
	}

	public void onLoad() {
		listView.stopRefresh();
        listView.stopLoadMore();
	}
}
