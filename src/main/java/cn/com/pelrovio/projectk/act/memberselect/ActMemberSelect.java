/*
 * Hosts member-picking tabs and returns the chosen people to the caller. Intent extras set the
 * mode. In single choice only the member list is shown, and that fragment finishes the activity
 * with the pick itself. In multi choice, department and group tabs are added, plus an
 * external-contact tab when asked for, and the confirm button gathers the selection from every
 * tab.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActMemberSelect extends FragmentActivity {

	/**
	 * AllPeopleFragment reads this through its host activity, so it must be set before the
	 * fragments build their views.
	 */
	protected boolean mIsMutilChoice = false;
	private TextView mHeadTitle;
	private ImageButton mHeadRight;
	private ViewPager mViewPager;
	private PagerTab mPagerTab;
	/**
	 * A set, so a model picked in two tabs is returned once, as far as SortModel's equals and
	 * hashCode treat the two as equal.
	 */
	private HashSet<SortModel> mAllDatas = new HashSet<SortModel>();
	public static final String MULTI_CHOICE_KEY = "isMultiChoice";
	public static final String CHOSE_EXTERNAL_KEY = "chose_external";
	protected boolean mChoseExternal = false;
	private List<String> mTitles = new ArrayList<String>();
	private ArrayList<Fragment> mSubFragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.memberselect);
		super.onCreate(savedInstanceState);
		// Missing extras mean single choice and no external contacts.
		Bundle bundle = getIntent().getExtras();
		mIsMutilChoice = bundle != null ? bundle.getBoolean(MULTI_CHOICE_KEY,
				false) : false;
		mChoseExternal = bundle != null ? bundle.getBoolean(CHOSE_EXTERNAL_KEY,
				false) : false;
		// Views come first because initData configures mHeadRight, the pager and the tabs.
		initViews();
		initData();
		initListener();
	}

	private void initListener() {
		findViewById(R.id.title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mHeadRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on every press. Each fragment is cast to SelectBaseFragment, so every
				// tab must extend it.
				mAllDatas.clear();
				for (Fragment fragment : mSubFragments) {
					mAllDatas
							.addAll(((SelectBaseFragment) fragment).getSelectDatas());
				}
				Intent intent = new Intent();
				// HashSet is Serializable, so the set travels as a serializable extra under
				// "selectMembers".
				intent.putExtra("selectMembers", mAllDatas);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private void initData() {
		if (!mIsMutilChoice) {
			findViewById(R.id.tabs).setVisibility(View.GONE);
			mHeadRight.setVisibility(View.INVISIBLE);
			// The adapter pairs titles and fragments by index, so both lists must grow in the same
			// order.
			mTitles.add("成员");
			mSubFragments.add(AllPeopleFragment.newInstance(mIsMutilChoice));
		} else {
			mHeadRight.setVisibility(View.VISIBLE);
			mHeadRight.setImageResource(R.drawable.button_ensure_xml);
			mSubFragments.add(AllPeopleFragment.newInstance(mIsMutilChoice));
			mSubFragments.add(DepartmentFragment.newInstance());
			mSubFragments.add(GroupFragment.newInstance());
			mTitles.add("成员");
			mTitles.add("部门");
			mTitles.add("群组");
			if (mChoseExternal) {
				mTitles.add("外部联系人");
				mSubFragments.add(SelectContackExternalFragment.newInstance());
			}
		}
		mViewPager.setAdapter(new TabFragmentPagerAdapter(
				getSupportFragmentManager(), mSubFragments, mTitles));
		// Keeps every tab alive, so selections made on pages that are off screen are still there
		// when confirm reads them.
		mViewPager.setOffscreenPageLimit(mSubFragments.size());
		mPagerTab.setViewPager(mViewPager);
	}

	private void initViews() {
		mHeadTitle = ((TextView) findViewById(R.id.title_text));
		mHeadRight = ((ImageButton) findViewById(R.id.title_right));
		mViewPager = ((ViewPager) findViewById(R.id.viewpager));
		mPagerTab = ((PagerTab) findViewById(R.id.tabs));
		mHeadTitle.setText("选择同事");
	}

}
