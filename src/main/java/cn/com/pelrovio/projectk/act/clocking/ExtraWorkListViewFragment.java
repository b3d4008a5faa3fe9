/*
 * Hosts a pull-to-refresh list of applications and lets the owning screen drive it. The adapter
 * and the click and long-click listeners are read only in onCreateView, so they must be set before
 * the view is created. The refresh listener is read at each pull, so it can be set at any time.
 * The show and hide methods toggle the progress, empty and list views, and they do nothing until
 * onCreateView has found those views.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pelrovio.gouuse.attendance.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ExtraWorkListViewFragment extends Fragment
{

    /**
     * Null until onCreateView runs, and every method that touches it checks for that.
     */
    private PullToRefreshListView listView;
    private ExtraWorkListViewAdapter listAdapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    /**
     * Invoked on each pull. When it is null, a pull neither stamps the label nor notifies anyone.
     */
    private OnListviewRefreshListener onRefreshListener;
    private View mProgress;
    private View mNoRecord;
    int position;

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

    public void setListAdapter(ExtraWorkListViewAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(
            AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
    
    

    public void setPosition(int position) {
        this.position = position;
    }

    public void showProgress() {
        if (mProgress!=null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideProgress() {
        if (mProgress!=null) {
            mProgress.setVisibility(View.GONE);
        }
    }
    
    public void showNoRecord() {
        if (mNoRecord!=null) {
            mNoRecord.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideNoRecord() {
        if (mNoRecord!=null) {
            mNoRecord.setVisibility(View.GONE);
        }
    }
    
    public void hideListview() {
        if (listView!=null) {
            listView.setVisibility(View.GONE);
        }
    }
    
    public void showListview() {
        if (listView!=null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.extra_work_listview_layout, container, false);
        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.extra_work_listview);
        View process = rootView.findViewById(R.id.extra_work_listview_progress_wrapper);
        View noRecord = rootView.findViewById(R.id.extra_work_listview_nodata);
        
        mProgress = process;
        mNoRecord = noRecord;
        
        // Applied only here, so calling setListAdapter after the view exists does not reach the
        // list.
        if (listAdapter != null)
            listView.setAdapter(listAdapter);
        // The click listener goes on the PullToRefreshListView wrapper, while the long-click
        // listener goes on the inner ListView from getRefreshableView.
        if (onItemClickListener != null)
            listView.setOnItemClickListener(onItemClickListener);
        
        if(onItemLongClickListener != null)
        	listView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	if(onRefreshListener != null){
            		
            		// Stamps the current date and time, abbreviated, as the last-updated label
            		// before handing off to the owner.
            		String label = DateUtils.formatDateTime(getActivity(), 
            				System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | 
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
			
            		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            		// Nothing here ends the refreshing state; the owner does that through
            		// setRefreshComplete once its data is in.
            		onRefreshListener.onRefresh();
            	}
            }
        });

        return rootView;
    }

    /**
     * 设置listview 在刷新状态
     */
    public void setOnRefreshing()
    {
        // Both refresh helpers do nothing before onCreateView has assigned listView.
        if (listView != null)
        {
            listView.setRefreshing();
        }
    }

    /**
     * 刷新完成
     */
    public void setRefreshComplete()
    {
        if (listView != null)
        {
            listView.onRefreshComplete();
        }
    }
    
    
    /**
     * Package-private, so only classes in this package can implement it for setOnRefreshListener.
     */
    interface OnListviewRefreshListener{
    	void onRefresh();
    }

}
