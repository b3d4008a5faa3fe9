/*
 * Wraps a pull-to-refresh list together with a progress view and a no-data view, for a host that
 * supplies the adapter and listeners. onCreateView applies the stored adapter and listeners to the
 * list once. Setters called after the view exists only update the field and do not reach the list.
 * A pull gesture stamps the current date and time as the last-updated label, then forwards to
 * OnListviewRefreshListener. The host closes the refresh header with setRefreshComplete once
 * loading ends. Every show/hide helper checks for null, so calls made before the view exists do
 * nothing.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import cn.pelrovio.gouuse.attendance.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ExtraWorkListViewFragment extends Fragment {
	private PullToRefreshListView listView;
	private ExtraWorkListViewAdapter listAdapter;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	private View mProgress;
	private View mNoRecord;
	/**
	 * Host callback run each time the user pulls to refresh.
	 */
	interface OnListviewRefreshListener {
		public void onRefresh();
	}

	private OnListviewRefreshListener onRefreshListener;

	public OnListviewRefreshListener getOnRefreshListener() {
		return onRefreshListener;
	}

	public void setOnRefreshListener(OnListviewRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public PullToRefreshListView getListView() {
		return listView;
	}

	public ExtraWorkListViewAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * Takes effect on the list only if set before onCreateView runs. Later calls just store the
	 * adapter.
	 */
	public void setListAdapter(ExtraWorkListViewAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public OnItemLongClickListener getOnItemLongClickListener() {
		return onItemLongClickListener;
	}

	public void setOnItemLongClickListener(
			OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
	
	int position;
	
	public void setPosition(int position){
		this.position = position;
	}
	
	/**
	 * mProgress, mNoRecord and listView stay null until onCreateView assigns them.
	 */
	public void showProgress(){
		if(mProgress != null){
			mProgress.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgress(){
		if(mProgress != null){
			mProgress.setVisibility(View.GONE);
		}
	}
	
	public void showNoRecord(){
		if(mNoRecord != null){
			mNoRecord.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideNoRecord(){
		if(mNoRecord != null){
			mNoRecord.setVisibility(View.GONE);
		}
	}
	
	public void hideListview(){
		if(listView != null){
			listView.setVisibility(View.GONE);
		}
	}
	
	public void showListview(){
		if(listView != null){
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View containerView = inflater.inflate(
				R.layout.extra_work_listview_layout, container, false);
		listView = (PullToRefreshListView) containerView.findViewById(R.id.extra_work_listview);
		View progress = containerView.findViewById(R.id.extra_work_listview_progress_wrapper);
		View noRecord = containerView.findViewById(R.id.extra_work_listview_nodata);
		mProgress = progress;
		mNoRecord = noRecord;
		if(listAdapter != null){
			listView.setAdapter(listAdapter);
		}
		
		if(onItemClickListener != null){
			// Item clicks are set on the pull-to-refresh wrapper itself.
			listView.setOnItemClickListener(onItemClickListener);
		}
		
		if(onItemLongClickListener != null){
			// Long clicks go on the inner ListView from getRefreshableView.
			listView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
		}

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no listener, the label is not updated and no callback runs.
				if(onRefreshListener != null){
					// Formats now as an abbreviated date and time in the device locale, shown
					// under the refresh header.
					String label = DateUtils.formatDateTime(
							getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					onRefreshListener.onRefresh();
					
				}
			}
		});
		return containerView;
	}
	
	public void setOnRefreshing() {
		if(listView != null){
			listView.setRefreshing();
		}
	}
	
	/**
	 * Call after loading finishes to close the refresh header started by a pull or by
	 * setOnRefreshing.
	 */
	public void setRefreshComplete(){
		if(listView != null){
			listView.onRefreshComplete();
		}
	}
}
