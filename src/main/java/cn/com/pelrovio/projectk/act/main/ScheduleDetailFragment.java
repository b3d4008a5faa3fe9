/*
 * Hosts one day's schedule list and switches a progress view and a no-data view on and off when
 * its ScheduleDetailsListAdapter asks. The adapter is handed in through setAdapter and attached to
 * the list when onCreateView runs.
 */
package cn.com.pelrovio.projectk.act.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

public class ScheduleDetailFragment extends Fragment {

    private TextView mTxtTitle;
    private ScheduleDetailsListAdapter mAdapter;
    private View mRootView;
    private View mNoDataView;
    private View mProgressView;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView=inflater.inflate(R.layout.detail_layout, null);
        mNoDataView=mRootView.findViewById(R.id.nodata);
        mProgressView=mRootView.findViewById(R.id.progress);
        mListView=(ListView)(mRootView.findViewById(R.id.listview));
        // setAdapter only stores the adapter and it reaches the ListView here, so it must be set
        // before the view is created.
        if(mAdapter!=null)
            mListView.setAdapter(mAdapter);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setAdapter(ScheduleDetailsListAdapter adapter){
        mAdapter=adapter;
    }

    /**
     * These methods do nothing until onCreateView has found the views, and mProgressView serves as
     * the check for both overlays. showListView hides both overlays rather than touching the list
     * itself.
     */
    protected void showListView() {
        if(mProgressView!=null) {
            mProgressView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
        }
    }
    protected void showProgress() {
        if(mProgressView!=null) {
            mProgressView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        }
    }
    protected void showNoData() {
        if(mProgressView!=null) {
            mProgressView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }
}
