/*
 * Hosts the attendance screens in one activity with a sliding side menu, swapping fragments into
 * the sliding_content container. A screen is chosen from the intent's "subId" extra in onCreate
 * and onNewIntent, or from a menu tap matched by its label text. Each show method creates its
 * fragment on first use, reconfigures the shared ClockingHeadView (title, arrow, right button)
 * and, on member screens, rebinds the member-list listener so that picking a member updates
 * mCurrentMemberId and reloads that fragment. The order in which getMenuBeans fills the menu fixes
 * the positions that setSelectedItem uses.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.Menu_Adapter;
import cn.com.pelrovio.projectk.act.person.PersonInfoAct;
import cn.com.pelrovio.projectk.domain.Person;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.clender.CalendarUtil;
import cn.com.pelrovio.projectk.service.ActivityManager;
import cn.com.pelrovio.projectk.util.Basic_Util;

import com.androidquery.AQuery;
import com.example.androidwidgetlibrary.imageview.Effect_shade_ImageView;
import com.example.androidwidgetlibrary.slidingmenu2.SlidingMenu;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.concurrent.Executors;

public class ClockingAct extends BaseClockingAct {
	private static final String TAG = "zj";
	private static final boolean DEBUG = true;
	/**
	 * Assigned to mAppId, so it is the key onResume uses when it refreshes notification counts on
	 * the menu entries.
	 */
	public static final int APP_ID_CLOCKING = 3;
	/**
	 * The SUB_ID values arrive as the "subId" intent extra and are also stored as message app IDs
	 * on menu entries: ONE is the leave record, TWO extra work, THREE the work record and FIVE the
	 * waiting-for-approval list.
	 */
	public static final int SUB_ID_ONE = 10;
	public static final int SUB_ID_TWO = 11;
	public static final int SUB_ID_THREE = 12;
	public static final int SUB_ID_FOUR = 13;
	public static final int SUB_ID_FIVE = 14;

	public SlidingMenu menu;
	private ListView menuListView;
	private ImageButton mBtnShowMenu;

	/**
	 * Each fragment is created on first use and then kept, so a screen's loaded lists survive
	 * switching away and back. A member change clears those lists before it reloads them.
	 */
	private Fragment mWorkRecordFragment;
	private Fragment mExtraWorkFragment;
	private Fragment mLeaveRecordFragment;
	private Fragment mOverviewFragment;
	private Fragment mWaitMeApprovalListFragment;
	private Fragment mHaveBeenApprovalListFragment;
	private Fragment mTodayOutWorkListFragment;
	private Fragment mCheckInFragment;
	private Fragment mCheckInOutwork;
	private Fragment mOutworkApplyFragment;

	public AQuery mAQuery;
	/**
	 * One header is shared by every screen, and each show method rewrites its title, arrow, right
	 * button and listeners, so whatever the last shown screen set stays in effect.
	 */
	public ClockingHeadView mClockingHeadView;
	private Effect_shade_ImageView userimage;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

		debug("ClockingAct onCreate");
		// mAppId is set before super.onCreate, so it already holds the clocking ID while the base
		// onCreate runs.
		mAppId = APP_ID_CLOCKING;
		ActivityManager.getInstant().finishActivity(ClockingAct.class);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clocking_content_replace);

		// The executor, AQuery and CalendarUtil are created ahead of initView and initListener,
		// whose member listeners use mRecordCalendarUtil.
		mExecutorService = Executors.newSingleThreadExecutor();
		mAQuery = new AQuery(this);
		mRecordCalendarUtil = new CalendarUtil();
		initView();
		initListener();

		// The avatar click that opens the user's own PersonInfoAct (isME true) is wired only when
		// the avatar bitmap is already in AQuery's cache. With no cached image the view gets
		// neither that bitmap nor a listener.
		userimage = (Effect_shade_ImageView) getSlidChildView(R.id.contact_main_user);
		Bitmap userBitmap = mAQuery.getCachedImage(GlobalVar.UserInfo.avatar);
		if (userBitmap != null) {
			userimage.setImageBitmap(userBitmap);
			userimage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 加载界面
					Intent personintent = new Intent(
							ClockingAct.this, PersonInfoAct.class);
					personintent.putExtra("isME", true);
					startActivityForResult(personintent, 0);

				}
			});
		}

		// 根据intent刷新fragment
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing "subId" reads as 0. Highlight indices follow the getMenuBeans order: for
			// example, subId 10 (SUB_ID_ONE) shows the leave record and highlights position 3,
			// which is the leave entry.
			int subId = bundle.getInt("subId", 0);
			// An unmatched subId (0, SUB_ID_FOUR or any other value) shows the record screen.
			switch (subId) {
			case SUB_ID_ONE:
				showLeaveRecord();
				menuAdapter.setSelectedItem(3);
				break;
			case SUB_ID_TWO:
				showExtraWork();
				menuAdapter.setSelectedItem(2);
				break;
			case SUB_ID_THREE:
				// An absent or empty date leaves mCheckDate unchanged. A non-empty one is parsed
				// by date4j and later used by showRecord to move the calendar.
				String date = bundle.getString("date", null);
				if (date != null && !date.equals("")) {
					mCheckDate = new DateTime(date);
				}
				showRecord();
				menuAdapter.setSelectedItem(0);
				break;
			case SUB_ID_FIVE:
				showApprovedList();
				menuAdapter.setSelectedItem(4);
				break;
			// 19 has no named constant here; it opens the already-approved list, menu position 5.
			case 19:
				showHaveBeenApprrovedList();
				menuAdapter.setSelectedItem(5);
				break;
			default:
				// The fragment is swapped in directly rather than through showRecord, so the
				// header keeps the record-screen setup that initView already made.
				changeFragment(R.id.sliding_content, mWorkRecordFragment);
			}
		} else {
			changeFragment(R.id.sliding_content, mWorkRecordFragment);
		}

	}

	private void initListener() {
		mBtnShowMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSlidmenuMenu();
			}
		});

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The highlight is set by position, but the screen is picked by comparing the
				// entry's text with each menu string resource. Reordering getMenuBeans therefore
				// shifts highlight positions but not which screen opens, and an entry that matches
				// no string only moves the highlight.
				menuAdapter.setSelectedItem(position);
				SlideMenuBean bean = (SlideMenuBean) parent.getAdapter()
						.getItem(position);
				if (getString(R.string.clocking_overview).equals(
						bean.getContent())) {
					showOverview();
				} else if (getString(R.string.clocking_clocking_recode).equals(
						bean.getContent())) {
					showRecord();
				} else if (getString(R.string.clocking_leave_recode).equals(
						bean.getContent())) {
					showLeaveRecord();
				} else if (getString(R.string.clocking_extrawork_recode).equals(
						bean.getContent())) {
					showExtraWork();
				} else if (getString(R.string.clocking_wait_approved).equals(
						bean.getContent())) {
					showApprovedList();
				} else if (getString(R.string.clocking_have_been_approved)
						.equals(bean.getContent())) {
					showHaveBeenApprrovedList();
				} else if (getString(R.string.clocking_today_out_work).equals(
						bean.getContent())) {
					showToday();
				} else if (getString(R.string.clocking_check_in).equals(
						bean.getContent())) {
					showCheckIn();
				} else if (getString(R.string.clocking_check_in_outwork).equals(
						bean.getContent())) {
					showCheckInOutwork();
				} else if (getString(R.string.clocking_outwork_apply).equals(
						bean.getContent())) {
					showOutworkApply();
				}
			}
		});
	}

	/**
	 * Puts the header into member mode (member-name title, arrow shown, initial visibility true,
	 * no right button), then binds member selection to reloading the overview.
	 */
	private void showOverview() {
		if (mOverviewFragment == null) {
			mOverviewFragment = new OverviewFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.setInitVisible(true);
		mClockingHeadView.showArrow();
		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						// The chosen id goes into the shared mCurrentMemberId, which the apply
						// buttons on other screens also test. The overview's year and overview
						// lists are cleared first so loadData does not add to the previous
						// member's data.
						mCurrentMemberId = bean.getMember_id();
						((OverviewFragment) mOverviewFragment).mYears.clear();
						((OverviewFragment) mOverviewFragment).mOverviews
								.clear();
						((OverviewFragment) mOverviewFragment)
								.loadData(mCurrentMemberId);
						((OverviewFragment) mOverviewFragment).setProgress();
					}
				});
		changeFragment(R.id.sliding_content, mOverviewFragment);
		showSlidmenuContent(true);
	}

	/**
	 * Builds the menu, creates the record fragment ahead of time and sets up the header for the
	 * record screen, which onCreate shows by default.
	 */
	private void initView() {
		mBtnShowMenu = (ImageButton) findViewById(R.id.micro_chat_icon_left);
		mClockingHeadView = (ClockingHeadView) findViewById(R.id.clocking_headview);

		menu = initSlidMenu();
		// The content container is registered as an ignored view of the sliding menu.
		menu.addIgnoredView(findViewById(R.id.sliding_content));
		menuListView = (ListView) getSlidChildView(R.id.menu_list);
		initMenuList(menuListView);
		if (mWorkRecordFragment == null) {
			mWorkRecordFragment = new WorkRecordFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.showArrow();
		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						mCurrentMemberId = bean.getMember_id();
						((WorkRecordFragment) mWorkRecordFragment).mWorkRecordMap
								.clear();
						// Only monthWorkRecordMap is null-checked; mWorkRecordMap and mPointMap
						// are cleared directly, so those two must exist as soon as the fragment is
						// constructed.
						if (((WorkRecordFragment) mWorkRecordFragment).monthWorkRecordMap != null) {
							((WorkRecordFragment) mWorkRecordFragment).monthWorkRecordMap
									.clear();
						}
						((WorkRecordFragment) mWorkRecordFragment).mPointMap
								.clear();
						// Calendar background marks are cleared and the calendar is told to redraw
						// before loadData, so the previous member's day markings are gone before
						// new data arrives. caldroidFragment must be non-null by the time a member
						// is picked.
						mRecordCalendarUtil.clearBackgroundDates();
						mRecordCalendarUtil.caldroidFragment.notifyDataChange();
						((WorkRecordFragment) mWorkRecordFragment).loadData();
					}
				});
	}

	private void initMenuList(ListView menuListView) {
		// menuAdapter wraps the list returned by getMenuBeans, the same menuBeans list that
		// onResume later updates.
		menuAdapter = new Menu_Adapter(this, getMenuBeans());
		menuListView.setAdapter(menuAdapter);
	}

	/**
	 * Fixed-title screens (this one, already-approved, today out-work and both check-ins) hide the
	 * arrow, set initial visibility to false and do not replace the member-list listener, so the
	 * one bound by the last member screen stays in place.
	 */
	private void showApprovedList() {

		if (mWaitMeApprovalListFragment == null) {
			mWaitMeApprovalListFragment = new WaitMeApprovalListFragment();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_wait_approved));
		mClockingHeadView.setInitVisible(false);
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();
		changeFragment(R.id.sliding_content, mWaitMeApprovalListFragment);
		showSlidmenuContent(true);
	}

	private void showHaveBeenApprrovedList() {
		if (mHaveBeenApprovalListFragment == null) {
			mHaveBeenApprovalListFragment = new HaveBeenApprovalListFragment();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_have_been_approved));
		mClockingHeadView.setInitVisible(false);
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();

		changeFragment(R.id.sliding_content, mHaveBeenApprovalListFragment);
		showSlidmenuContent(true);
	}

	private void showExtraWork() {
		if (mExtraWorkFragment == null) {
			mExtraWorkFragment = new ExtraWorkFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.setInitVisible(true);
		mClockingHeadView.mRightIcon.setImageResource(R.drawable.icon_xie_xml);
		mClockingHeadView.showRightButton();
		mClockingHeadView.showArrow();
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applying is allowed only while mCurrentMemberId is 0; any other id, set by
				// picking a member, gets a refusal toast instead. For example, after a member with
				// id 57 is chosen, mCurrentMemberId is 57 and a tap only shows the toast.
				if (mCurrentMemberId == 0) {
					startActivity(new Intent(ClockingAct.this,
							ExtraWorkApply.class));
				} else {
					Toast.makeText(ClockingAct.this, "不能代人申请加班", Toast.LENGTH_LONG).show();
				}
			}
		});

		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						mCurrentMemberId = bean.getMember_id();
						((ExtraWorkFragment) mExtraWorkFragment).mYears
								.clear();
						((ExtraWorkFragment) mExtraWorkFragment).mApplies
								.clear();
						((ExtraWorkFragment) mExtraWorkFragment)
								.loadData(mCurrentMemberId);
						((ExtraWorkFragment) mExtraWorkFragment).setProgress();
					}
				});
		changeFragment(R.id.sliding_content, mExtraWorkFragment);
		showSlidmenuContent(true);
	}

	private void showLeaveRecord() {
		if (mLeaveRecordFragment == null) {
			mLeaveRecordFragment = new LeaveFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.setInitVisible(true);
		mClockingHeadView.mRightIcon.setImageResource(R.drawable.icon_xie_xml);
		mClockingHeadView.showRightButton();
		mClockingHeadView.showArrow();
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentMemberId == 0) {
					Intent intent = new Intent(ClockingAct.this,
							ExtraWorkApply.class);
					// This opens the same apply activity as the extra-work screen, told apart by
					// flag 1. The outwork apply screen passes flag 5, and the extra-work screen
					// passes no flag.
					intent.putExtra("flag", 1);
					startActivity(intent);
				} else {
					Toast.makeText(ClockingAct.this, "不能代人申请请假", Toast.LENGTH_LONG).show();
				}
			}
		});

		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						mCurrentMemberId = bean.getMember_id();
						((LeaveFragment) mLeaveRecordFragment).mYears.clear();
						((LeaveFragment) mLeaveRecordFragment).mApplies.clear();
						((LeaveFragment) mLeaveRecordFragment)
								.loadData(mCurrentMemberId);
						((LeaveFragment) mLeaveRecordFragment).setProgress();
					}
				});

		changeFragment(R.id.sliding_content, mLeaveRecordFragment);
		showSlidmenuContent(true);
	}

	private void showOutworkApply() {
		if (mOutworkApplyFragment == null) {
			mOutworkApplyFragment = new OutworkApplyFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.setInitVisible(true);
		mClockingHeadView.mRightIcon.setImageResource(R.drawable.icon_xie_xml);
		mClockingHeadView.showRightButton();
		mClockingHeadView.showArrow();
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentMemberId == 0) {
					Intent intent = new Intent(ClockingAct.this,
							ExtraWorkApply.class);
					intent.putExtra("flag", 5);
					startActivity(intent);
				} else {
					Toast.makeText(ClockingAct.this, "不能代人申请", Toast.LENGTH_LONG).show();
				}
			}
		});

		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						mCurrentMemberId = bean.getMember_id();
						((OutworkApplyFragment) mOutworkApplyFragment).mYears.clear();
						((OutworkApplyFragment) mOutworkApplyFragment).mApplies.clear();
						((OutworkApplyFragment) mOutworkApplyFragment)
								.loadData(mCurrentMemberId);
						((OutworkApplyFragment) mOutworkApplyFragment).setProgress();
					}
				});

		changeFragment(R.id.sliding_content, mOutworkApplyFragment);
		showSlidmenuContent(true);

	}

	/**
	 * Repeats initView's header setup and member listener so that returning to the record screen
	 * from another screen restores both.
	 */
	private void showRecord() {
		if (mWorkRecordFragment == null) {
			mWorkRecordFragment = new WorkRecordFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.showArrow();
		mClockingHeadView
				.setOnMemberListItemClickListener(new ClockingHeadView.OnMemberListItemClickListener() {

					@Override
					public void OnItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClockingHeadView.Adapter adapter = (ClockingHeadView.Adapter) parent
								.getAdapter();
						Person bean = (Person) adapter.getItem(position);
						mCurrentMemberId = bean.getMember_id();
						((WorkRecordFragment) mWorkRecordFragment).mWorkRecordMap
								.clear();
						if (((WorkRecordFragment) mWorkRecordFragment).monthWorkRecordMap != null) {
							((WorkRecordFragment) mWorkRecordFragment).monthWorkRecordMap
									.clear();
						}
						((WorkRecordFragment) mWorkRecordFragment).mPointMap
								.clear();
						mRecordCalendarUtil.clearBackgroundDates();
						mRecordCalendarUtil.caldroidFragment.notifyDataChange();
						((WorkRecordFragment) mWorkRecordFragment).loadData();
					}
				});
		changeFragment(R.id.sliding_content, mWorkRecordFragment);
		showSlidmenuContent(true);
		// The pending date is applied only once the calendar fragment exists, then cleared so
		// later visits do not jump again. If caldroidFragment is still null, the date stays
		// pending for the next showRecord call.
		if (mCheckDate != null && mRecordCalendarUtil.caldroidFragment != null) {
			mRecordCalendarUtil.moveToDateTime(mCheckDate);
			mCheckDate = null;
		}
	}

	private void showToday() {
		if (mTodayOutWorkListFragment == null) {
			mTodayOutWorkListFragment = new TodayOutWorkList();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_today_out_work));
		mClockingHeadView.setInitVisible(false);
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();
		changeFragment(R.id.sliding_content, mTodayOutWorkListFragment);
		showSlidmenuContent(true);
	}

	private void showCheckIn() {
		if (mCheckInFragment == null) {
			mCheckInFragment = new CheckInFragment();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_check_in));
		mClockingHeadView.setInitVisible(false);
		// Unlike the other fixed-title screens, check-in shows the right button as a confirm
		// button, and its handler validates before it submits.
		mClockingHeadView.showRightButton();
		mClockingHeadView.hideArrow();
		mClockingHeadView.mRightIcon
				.setImageResource(R.drawable.icon_btn_confrim_btn_selector);
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in a fixed order, and each failure shows a message and returns. The
				// order is: location success, address loaded, a place chosen and in range (only
				// when the address has a non-empty place list), a photo (only when need_take_photo
				// is 1), then network. submit runs only when every check passes.
				CheckInFragment checkIn = (CheckInFragment) mCheckInFragment;
				if (!checkIn.IS_LOCATION_SUCCESS) {
					Toast.makeText(ClockingAct.this, "亲，定位成功后才能打卡", Toast.LENGTH_LONG).show();
					return;
				}
				if (checkIn.mAddress == null) {
					Toast.makeText(ClockingAct.this, "亲，请等待刷新完成", Toast.LENGTH_LONG).show();
					return;
				}
				if (checkIn.mAddress.getPlace_list() != null
						&& checkIn.mAddress.getPlace_list().size() != 0) {
					if (checkIn.mPlace == null) {
						Toast.makeText(ClockingAct.this,
								"亲，请选择一个打卡位置再打卡", Toast.LENGTH_LONG).show();
						return;
					} else {
						// A distance above the allowed radius opens ConfirmDialog with the radius
						// in its message; an equal distance passes. For example, with
						// checkin_distance 200 and a place distance of 350, 350 > 200 opens the
						// dialog, while a distance of exactly 200 passes.
						if (checkIn.mPlace.getDistance() > checkIn.mAddress
								.getCheckin_distance()) {
							Intent intent = new Intent(ClockingAct.this,
									ConfirmDialog.class);
							intent.putExtra("distance", "抱歉！请到预设范围"
									+ checkIn.mAddress.getCheckin_distance()
									+ "米内重新打卡");
							ClockingAct.this.startActivity(intent);
							return;
						}
					}
				}
				if (checkIn.mAddress.getNeed_take_photo() == 1) {
					// A photo counts as taken only if mImageFile is non-null and has a non-zero
					// length.
					if (checkIn.mImageFile == null
							|| checkIn.mImageFile.length() == 0) {
						Toast.makeText(ClockingAct.this,
								"亲，请点击下方拍照按钮拍照后再打卡", Toast.LENGTH_LONG).show();
						return;
					}
				}
				if (!Basic_Util.isNetworkConnected(ClockingAct.this)) {
					Toast.makeText(ClockingAct.this, "网络未连接!", Toast.LENGTH_LONG).show();
					return;
				}
				checkIn.submit();

			}
		});

		changeFragment(R.id.sliding_content, mCheckInFragment);
		showSlidmenuContent(true);
	}

	private void showCheckInOutwork() {
		if (mCheckInOutwork == null) {
			mCheckInOutwork = new OutworkCheckInFragment();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_check_in_outwork));
		mClockingHeadView.setInitVisible(false);
		mClockingHeadView.showRightButton();
		mClockingHeadView.hideArrow();
		mClockingHeadView.mRightIcon
				.setImageResource(R.drawable.icon_btn_confrim_btn_selector);
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The outwork check-in runs a shorter sequence of location, then photo, then
				// network, with no place-list or distance checks before submit.
				OutworkCheckInFragment checkIn = (OutworkCheckInFragment) mCheckInOutwork;
				if (!checkIn.IS_LOCATION_SUCCESS) {
					Toast.makeText(ClockingAct.this, "亲，定位成功后才能打卡", Toast.LENGTH_LONG).show();
					return;
				}

				if (checkIn.mAddress.getNeed_take_photo() == 1) {
					if (checkIn.mImageFile == null
							|| checkIn.mImageFile.length() == 0) {
						Toast.makeText(ClockingAct.this,
								"亲，请点击下方拍照按钮拍照后再打卡", Toast.LENGTH_LONG).show();
						return;
					}
				}
				if (!Basic_Util.isNetworkConnected(ClockingAct.this)) {
					Toast.makeText(ClockingAct.this, "网络未连接!", Toast.LENGTH_LONG).show();
					return;
				}
				checkIn.submit();
			}
		});

		changeFragment(R.id.sliding_content, mCheckInOutwork);
		showSlidmenuContent(true);
	}

	/**
	 * 获取菜单数据
	 */
	public List<SlideMenuBean> getMenuBeans() {
		// Builds ten entries but appends them to menuBeans in the order given at the end, not the
		// order built: work record 0, overview 1, extra work 2, leave 3, waiting approval 4,
		// already approved 5, today out-work 6, check-in 7, outwork check-in 8, outwork apply 9.
		// onCreate and onNewIntent highlight entries by these positions.
		SlideMenuBean menuOverview = new SlideMenuBean();
		menuOverview.setContent(getString(R.string.clocking_overview));
		menuOverview.setDrawable(getResources().getDrawable(
				R.drawable.clock_gaikuang));

		SlideMenuBean menuWorkRecord = new SlideMenuBean();
		menuWorkRecord.setContent(getResources().getString(
				R.string.clocking_clocking_recode));
		menuWorkRecord.setDrawable(getResources().getDrawable(
				R.drawable.clock_kaoqinjilu));
		// Only four entries get a message app ID, the SUB_ID value as a string, which ties them to
		// the subId values; the other entries get none.
		menuWorkRecord.setMessageAppID("" + SUB_ID_THREE);

		SlideMenuBean menuExtraWorkRecord = new SlideMenuBean();
		menuExtraWorkRecord.setContent(getResources().getString(
				R.string.clocking_extrawork_recode));
		menuExtraWorkRecord.setDrawable(getResources().getDrawable(
				R.drawable.clock_recording));
		menuExtraWorkRecord.setMessageAppID("" + SUB_ID_TWO);

		SlideMenuBean menuLeaveRecord = new SlideMenuBean();
		menuLeaveRecord.setContent(getResources().getString(
				R.string.clocking_leave_recode));
		menuLeaveRecord.setDrawable(getResources().getDrawable(
				R.drawable.clock_recording));
		menuLeaveRecord.setMessageAppID("" + SUB_ID_ONE);

		SlideMenuBean menuWaitMeApproved = new SlideMenuBean();
		menuWaitMeApproved.setContent(getResources().getString(
				R.string.clocking_wait_approved));
		menuWaitMeApproved.setDrawable(getResources().getDrawable(
				R.drawable.clock_daiwopifu));
		menuWaitMeApproved.setMessageAppID("" + SUB_ID_FIVE);

		SlideMenuBean menuHaveBeenApproved = new SlideMenuBean();
		menuHaveBeenApproved.setContent(getResources().getString(
				R.string.clocking_have_been_approved));
		menuHaveBeenApproved.setDrawable(getResources().getDrawable(
				R.drawable.clock_woyipifu));

		SlideMenuBean menuTodayWork = new SlideMenuBean();
		menuTodayWork.setContent(getResources().getString(
				R.string.clocking_today_out_work));
		menuTodayWork.setDrawable(getResources().getDrawable(
				R.drawable.clock_outwork));

		SlideMenuBean menuCheckIn = new SlideMenuBean();
		menuCheckIn.setContent(getResources().getString(
				R.string.clocking_check_in));
		menuCheckIn.setDrawable(getResources().getDrawable(
				R.drawable.clock_shoujidaka));
		
		SlideMenuBean menuOutworkCheckIn = new SlideMenuBean();
		menuOutworkCheckIn.setContent(getResources().getString(
				R.string.clocking_check_in_outwork));
		menuOutworkCheckIn.setDrawable(getResources().getDrawable(
				R.drawable.clock_shoujidaka));
		
		SlideMenuBean mmenuOutworkApply = new SlideMenuBean();
		mmenuOutworkApply.setContent(getResources().getString(
				R.string.clocking_outwork_apply));
		mmenuOutworkApply.setDrawable(getResources().getDrawable(
				R.drawable.icon_faqiliucheng));
		
		// The entries are appended to the menuBeans field, and the returned list is that same
		// field, not a new list.
		menuBeans.add(menuWorkRecord);
		menuBeans.add(menuOverview);
		menuBeans.add(menuExtraWorkRecord);
		menuBeans.add(menuLeaveRecord);
		menuBeans.add(menuWaitMeApproved);
		menuBeans.add(menuHaveBeenApproved);
		menuBeans.add(menuTodayWork);
		menuBeans.add(menuCheckIn);
		menuBeans.add(menuOutworkCheckIn);
		menuBeans.add(mmenuOutworkApply);
		return menuBeans;
	}



	@Override
	protected void onResume() {
		debug("ClocingAct onResume");
		// On every resume, notification counts are written into menuBeans for this app ID and the
		// adapter is refreshed before super.onResume.
		mNotificationUtil.setNotificationCount(mAppId, menuBeans);
		menuAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debug("ClockingAct onDestroy");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		debug("ClockingAct onNewIntent");
		// setIntent replaces the stored intent so that getIntent below reads the new extras.
		setIntent(intent);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only SUB_ID_THREE is inspected here. Whatever the subId, the record screen is shown
			// and position 0 is highlighted, unlike onCreate, which routes other subIds to other
			// screens.
			int subId = bundle.getInt("subId", 0);
			if (subId == SUB_ID_THREE) {
				String date = bundle.getString("date", null);
				if (date != null && !date.equals("")) {
					mCheckDate = new DateTime(date);
				}
			}
		}
		showRecord();
		menuAdapter.setSelectedItem(0);
	}

}
