/*
 * Hosts the attendance screens behind a sliding side menu, putting one fragment at a time into the
 * sliding_content container. onCreate builds the views and menu, then reads the launching intent's
 * subId extra to pick the first screen and highlight its menu row, falling back to the work
 * record. Each show method creates its fragment if needed, reconfigures the shared
 * ClockingHeadView (title, right button, member arrow) and rebinds that view's click listeners, so
 * the screen shown last owns those listeners. The selected member id and a pending check date live
 * in inherited fields that all screens read and write. onResume refreshes the menu's notification
 * counts.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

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
import cn.com.pelrovio.projectk.act.clocking.BaseClockingAct;
import cn.com.pelrovio.projectk.act.clocking.CheckInFragment;
import cn.com.pelrovio.projectk.act.clocking.ClockingHeadView;
import cn.com.pelrovio.projectk.act.clocking.ConfirmDialog;
import cn.com.pelrovio.projectk.act.clocking.ExtraWorkApply;
import cn.com.pelrovio.projectk.act.clocking.ExtraWorkFragment;
import cn.com.pelrovio.projectk.act.clocking.HaveBeenApprovalListFragment;
import cn.com.pelrovio.projectk.act.clocking.LeaveFragment;
import cn.com.pelrovio.projectk.act.clocking.OutworkApplyFragment;
import cn.com.pelrovio.projectk.act.clocking.OverviewFragment;
import cn.com.pelrovio.projectk.act.clocking.TodayOutWorkList;
import cn.com.pelrovio.projectk.act.clocking.WaitMeApprovalListFragment;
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

/**
 * Relies on BaseClockingAct for changeFragment, the sliding-menu helpers, menuBeans, menuAdapter,
 * mCheckDate, mCurrentMemberId, mRecordCalendarUtil and mNotificationUtil, none of which are
 * declared here.
 */
public class ClockingAct extends BaseClockingAct {

	private static final String TAG = "zj";
	/**
	 * Copied into mAppId in onCreate. The subId constants below are matched against the intent's
	 * subId extra, and four of them are also stored as a menu row's message id in getMenuBeans.
	 */
	public static final int APP_ID = 23;
	public static final int SUB_ID_FOUR = 78;
	// msg.subId 待审批页消息ID
	public static final int SUB_ID_FIVE = 80;
	// msg.subId 外勤申请
	public static final int SUB_ID_SIX = 79;
	// msg.subId 排班
	public static final int SUB_ID_SEVEN = 92;
	// msg.subId 加班
	public static final int SUB_ID_TWO = 76;
	// msg.subId 考勤记录
	public static final int SUB_ID_THREE = 77;
	// msg.subId 请假
	public static final int SUB_ID_ONE = 75;

	private final static boolean DEBUG = true;

	/**
	 * Screen fragments, each created on first use and then kept, so switching back through the
	 * menu reuses the same instance and whatever state it holds. Only mWorkRecordFragment is
	 * created up front, in initView, because it is the default screen.
	 */
	private Fragment mWorkRecordFragment;
	private Fragment mHaveBeenApprovalListFragment;
	private Fragment mTodayOutWorkListFragment;
	private Fragment mWaitMeApprovalListFragment;
	private Fragment mCheckInFragment;
	private Fragment mCheckInOutwork;
	private Fragment mLeaveRecordFragment;
	private Fragment mExtraWorkFragment;
	private Fragment mOutworkApplyFragment;
	private Fragment mOverviewFragment;
	private Fragment mWorkPlanFragment;

	private ImageButton mBtnShowMenu;
	public AQuery mAQuery;
	/**
	 * Calendar helper for the work plan screen. showWorkPlan moves it to a pending date only once
	 * its caldroidFragment is non-null.
	 */
	public CalendarUtil mPlanCalendarUtil;

	/**
	 * One header shared by every screen; each show method resets its title, right button, arrow
	 * and listeners.
	 */
	public ClockingHeadView mClockingHeadView;
	public SlidingMenu menu;
	private ListView menuListView;

	private Effect_shade_ImageView userimage;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		debug("ClockingAct onCreate");
		// onResume passes it to the notification counter.
		mAppId = APP_ID;
		// Finishes activities of this class through the app's ActivityManager before this instance
		// runs the base class setup.
		ActivityManager.getInstant().finishActivity(ClockingAct.class);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaoqin_content_replace);
		//初始化线程池
		mExecutorService = Executors.newSingleThreadExecutor();
		mAQuery = new AQuery(this);
		mRecordCalendarUtil = new CalendarUtil();
		mPlanCalendarUtil = new CalendarUtil();
		// initView must run before initListener and before the subId switch below: it finds the
		// button and list that the listeners attach to, and it creates menuAdapter, on which the
		// switch calls setSelectedItem.
		initView();
		initListener();
		userimage = (Effect_shade_ImageView) getSlidChildView(R.id.contact_main_user);
		// Only an avatar already in AQuery's cache is shown. When none is cached the image gets no
		// click listener, so tapping it does not open the profile.
		Bitmap bitmap = mAQuery.getCachedImage(GlobalVar.UserInfo.avatar);

		if (bitmap != null) {
			userimage.setImageBitmap(bitmap);
			userimage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent personintent = new Intent(ClockingAct.this,
							PersonInfoAct.class);
					// Opens PersonInfoAct with isME set to true, using request code 0.
					personintent.putExtra("isME", true);
					startActivityForResult(personintent, 0);

				}
			});
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// A missing subId reads as 0, which no case matches, so the record screen is shown.
			// For example, subId 77 with a date extra sets mCheckDate, opens the record screen and
			// highlights row 0.
			int subId = bundle.getInt("subId", 0);
			// The indices given to setSelectedItem are positions in the list built by
			// getMenuBeans: 0 record, 2 extra work, 3 leave, 4 waiting approval, 9 outwork apply, 10 work
			// plan. Reordering that list means changing these numbers too.
			switch (subId) {
			case SUB_ID_ONE:// 请假
				showLeaveRecord();
				menuAdapter.setSelectedItem(3);
				break;
			case SUB_ID_TWO:// 加班
				showExtraWork();
				menuAdapter.setSelectedItem(2);
				break;
			case SUB_ID_THREE:// 补卡: the push hands on the day
				// A missing or empty date leaves mCheckDate as it was. A non-empty value is parsed
				// by date4j's DateTime, and showRecord consumes it only if the record calendar is
				// already built; otherwise it stays pending for a later call.
				String date = bundle.getString("date", null);
				if (date != null && !date.equals("")) {
					mCheckDate = new DateTime(date);
				}
				showRecord();
				menuAdapter.setSelectedItem(0);
				break;
			case SUB_ID_SIX:// 外勤申请
				showOutworkApply();
				menuAdapter.setSelectedItem(9);
				break;
			case SUB_ID_FIVE:// 待审批
				showApprovedList();
				menuAdapter.setSelectedItem(4);
				break;

			// Index 10 only exists when getMenuBeans appended the work plan item.
			case 61:
			// Subid 61 shares this branch with SUB_ID_SEVEN.
			case SUB_ID_SEVEN:
				showWorkPlan();
				menuAdapter.setSelectedItem(10);
				break;
			default:
				// An unrecognised subId opens the default record screen without calling
				// setSelectedItem.
				changeFragment(R.id.sliding_content, mWorkRecordFragment);
				break;
			}
		} else {
			changeFragment(R.id.sliding_content, mWorkRecordFragment);
		}

	}

	private void initListener() {
		// The left header button opens the side menu.
		mBtnShowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSlidmenuMenu();
			}
		});
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the tapped row, then picks the screen by comparing the row's text
				// with the menu strings rather than by position, so reordering getMenuBeans does
				// not break this path. Text that matches nothing selects the row without switching
				// screens.
				menuAdapter.setSelectedItem(position);
				SlideMenuBean slideMenuBean = (SlideMenuBean) parent
						.getAdapter().getItem(position);
				String content = slideMenuBean.getContent();
				if (getString(R.string.clocking_overview).equals(content)) {
					showOverview();
				} else if (getString(R.string.clocking_clocking_recode).equals(
						content)) {
					showRecord();
				} else if (getString(R.string.clocking_leave_recode).equals(
						content)) {
					showLeaveRecord();
				} else if (getString(R.string.clocking_extrawork_recode)
						.equals(content)) {
					showExtraWork();
				} else if (getString(R.string.clocking_wait_approved).equals(
						content)) {
					showApprovedList();
				} else if (getString(R.string.clocking_have_been_approved)
						.equals(content)) {
					showHaveBeenApprrovedList();
				} else if (getString(R.string.clocking_today_out_work).equals(
						content)) {
					showToday();
				} else if (getString(R.string.clocking_check_in).equals(content)) {
					showCheckIn();
				} else if (getString(R.string.clocking_check_in_outwork)
						.equals(content)) {
					showCheckInOutwork();
				} else if (getString(R.string.clocking_outwork_apply).equals(
						content)) {
					showOutworkApply();
				} else if (getString(R.string.clocking_work_plan).equals(
						content)) {
					showWorkPlan();
				}
			}
		});
	}

	/**
	 * Hides the right button and the member arrow. A pending mCheckDate is applied to the plan
	 * calendar and cleared only if that calendar's caldroidFragment exists; otherwise the date
	 * stays pending.
	 */
	protected void showWorkPlan() {
		if (mWorkPlanFragment == null) {
			mWorkPlanFragment = new WorkPlanFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();
		changeFragment(R.id.sliding_content, mWorkPlanFragment);
		this.showSlidmenuContent(true);
		if (mCheckDate != null && mPlanCalendarUtil.caldroidFragment != null) {
			mPlanCalendarUtil.moveToDateTime(mCheckDate);
			mCheckDate = null;
		}
	}

	/**
	 * Shows the member arrow and rebinds the member list; the right button stays hidden, so this
	 * screen offers no apply action.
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
						Person person = (Person) adapter.getItem(position);

						// This id is shared with the other screens. After a member is picked here,
						// the apply buttons on the extra work, leave and outwork apply screens
						// refuse while it is non-zero. The overview's year and overview lists are
						// emptied before loadData runs for the new member, and then setProgress is
						// called.
						mCurrentMemberId = person.getMember_id();
						((OverviewFragment) mOverviewFragment).mYears.clear();
						((OverviewFragment) mOverviewFragment).mOverviews
								.clear();
						((OverviewFragment) mOverviewFragment)
								.loadData(mCurrentMemberId);
						((OverviewFragment) mOverviewFragment).setProgress();
					}
				});

		changeFragment(R.id.sliding_content, mOverviewFragment);
		this.showSlidmenuContent(true);
	}

	private void initView() {
		mBtnShowMenu = (ImageButton) findViewById(R.id.micro_chat_icon_left);
		mClockingHeadView = (ClockingHeadView) findViewById(R.id.clocking_headview);
		// initSlidMenu returns the menu, and getSlidChildView is only used after this, to find the
		// menu list and the avatar.
		menu = this.initSlidMenu();
		menu.addIgnoredView(findViewById(R.id.sliding_content));
		menuListView = (ListView) this.getSlidChildView(R.id.menu_list);
		this.initMenuList(menuListView);
		// Created here because the default screen in onCreate and onNewIntent is the record
		// screen.
		if (mWorkRecordFragment == null) {
			mWorkRecordFragment = new WorkRecordFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();
	}

	private void initMenuList(ListView menuListView) {
		// getMenuBeans fills and returns the inherited menuBeans, which is the same list that
		// onResume hands to the notification counter.
		menuAdapter = new Menu_Adapter(this, getMenuBeans());
		menuListView.setAdapter(menuAdapter);
	}

	/**
	 * Screens without a member picker (waiting approval, already approved, today's outwork) set a
	 * fixed title, call setInitVisible(false) and hide both the right button and the arrow.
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
		this.showSlidmenuContent(true);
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
		this.showSlidmenuContent(true);
	}

	/**
	 * Shows the write icon as the right button and the member arrow. Tapping the icon opens
	 * ExtraWorkApply without a flag extra. Both listeners are replaced on every call, so they act
	 * on whichever screen was shown last.
	 */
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
				// Applying is allowed only while mCurrentMemberId is 0. Any member id picked from
				// the header list blocks it with a toast.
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
						Person person = (Person) adapter.getItem(position);

						// Empties the fragment's year and apply lists before loadData, so the list
						// shows only the newly picked member's data from the reload.
						mCurrentMemberId = person.getMember_id();
						((ExtraWorkFragment) mExtraWorkFragment).mYears.clear();
						((ExtraWorkFragment) mExtraWorkFragment).mApplies
								.clear();
						((ExtraWorkFragment) mExtraWorkFragment)
								.loadData(mCurrentMemberId);
						((ExtraWorkFragment) mExtraWorkFragment).setProgress();
					}
				});
		changeFragment(R.id.sliding_content, mExtraWorkFragment);
		this.showSlidmenuContent(true);
	}

	/**
	 * Same header setup as the extra work screen, but the write icon opens ExtraWorkApply with
	 * flag 1.
	 */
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
					Intent intent=new Intent(ClockingAct.this,
							ExtraWorkApply.class);
					// ExtraWorkApply serves several screens and tells them apart by flag: 1 here,
					// 5 on the outwork apply screen, and none on the extra work screen.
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
						Person person = (Person) adapter.getItem(position);

						mCurrentMemberId = person.getMember_id();
						((LeaveFragment) mLeaveRecordFragment).mYears.clear();
						((LeaveFragment) mLeaveRecordFragment).mApplies
								.clear();
						((LeaveFragment) mLeaveRecordFragment)
								.loadData(mCurrentMemberId);
						((LeaveFragment) mLeaveRecordFragment).setProgress();
					}
				});
		changeFragment(R.id.sliding_content, mLeaveRecordFragment);
		this.showSlidmenuContent(true);
	}

	/**
	 * Same header setup as the extra work and leave screens, but the write icon opens
	 * ExtraWorkApply with flag 5.
	 */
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
					Intent intent=new Intent(ClockingAct.this,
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
						Person person = (Person) adapter.getItem(position);

						mCurrentMemberId = person.getMember_id();
						((OutworkApplyFragment) mOutworkApplyFragment).mYears
								.clear();
						((OutworkApplyFragment) mOutworkApplyFragment).mApplies
								.clear();
						((OutworkApplyFragment) mOutworkApplyFragment)
								.loadData(mCurrentMemberId);
						((OutworkApplyFragment) mOutworkApplyFragment)
								.setProgress();
					}
				});
		changeFragment(R.id.sliding_content, mOutworkApplyFragment);
		this.showSlidmenuContent(true);
	}

	/**
	 * Hides the right button and the arrow, then applies a pending mCheckDate to the record
	 * calendar. This is how a date from the intent reaches the calendar.
	 */
	private void showRecord() {

		if (mWorkRecordFragment == null) {
			mWorkRecordFragment = new WorkRecordFragment();
		}
		mClockingHeadView.setMemberNameToTitle();
		mClockingHeadView.hideRightButton();
		mClockingHeadView.hideArrow();
		changeFragment(R.id.sliding_content, mWorkRecordFragment);
		this.showSlidmenuContent(true);

		// If the calendar fragment is not built yet, mCheckDate is kept rather than cleared, so a
		// later showRecord or showWorkPlan call can still consume it.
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
		this.showSlidmenuContent(true);

	}

	/**
	 * The confirm icon runs its checks in a fixed order and stops at the first one that fails,
	 * showing a toast or a dialog. Submission happens only after every check passes.
	 */
	private void showCheckIn() {

		if (mCheckInFragment == null) {
			mCheckInFragment = new CheckInFragment();
		}
		mClockingHeadView.setTitleText(getResources().getString(
				R.string.clocking_check_in));
		mClockingHeadView.setInitVisible(false);
		mClockingHeadView.showRightButton();
		mClockingHeadView.hideArrow();
		mClockingHeadView.mRightIcon
				.setImageResource(R.drawable.icon_btn_confrim_btn_selector);
		mClockingHeadView.mRightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CheckInFragment checkInFragment = (CheckInFragment) mCheckInFragment;
				// IS_LOCATION_SUCCESS and mAddress belong to the fragment. Tapping before either
				// is ready only shows a toast.
				if (!checkInFragment.IS_LOCATION_SUCCESS) {
					Toast.makeText(ClockingAct.this, "亲，定位成功后才能打卡", Toast.LENGTH_LONG).show();
					return;
				}
				if (checkInFragment.mAddress == null) {
					Toast.makeText(ClockingAct.this, "亲，请等待刷新完成", Toast.LENGTH_LONG).show();
					return;
				}
				// 有预设打卡位置时，必须选中一个且在预设范围内
				if (checkInFragment.mAddress.getPlace_list() != null
						&& checkInFragment.mAddress.getPlace_list().size() != 0) {
					if (null == checkInFragment.mPlace) {
						Toast.makeText(ClockingAct.this, "亲，请选择一个打卡位置再打卡", Toast.LENGTH_LONG).show();
						return;
					}

					// Only a distance strictly greater than the allowed range fails. For example,
					// with a range of 300, a distance of 350 opens ConfirmDialog with the range in
					// its message, while a distance of exactly 300 passes.
					if (checkInFragment.mPlace.getDistance() > checkInFragment.mAddress
							.getCheckin_distance()) {
						Intent intent = new Intent(ClockingAct.this,
								ConfirmDialog.class);
						intent.putExtra("distance", "抱歉！请到预设范围"
								+ checkInFragment.mAddress.getCheckin_distance()
								+ "米内重新打卡");
						startActivity(intent);
						return;
					}
				}

				// A need_take_photo value of 1 requires a photo file, and a zero-length file
				// counts as no photo.
				if (checkInFragment.mAddress.getNeed_take_photo() == 1
						&& (checkInFragment.mImageFile == null || checkInFragment.mImageFile
								.length() == 0)) {
					Toast.makeText(ClockingAct.this, "亲，请点击下方拍照按钮拍照后再打卡", Toast.LENGTH_LONG).show();
					return;
				}
				// Connectivity is checked last, so the offline toast appears only after every
				// local check has passed.
				if (!Basic_Util.isNetworkConnected(ClockingAct.this)) {
					Toast.makeText(ClockingAct.this, "网络未连接!", Toast.LENGTH_LONG).show();
					return;
				}
				checkInFragment.submit();
			}
		});
		changeFragment(R.id.sliding_content, mCheckInFragment);
		this.showSlidmenuContent(true);
	}

	/**
	 * Same confirm flow as showCheckIn, but without the address-loaded, preset place and distance
	 * checks.
	 */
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

				OutworkCheckInFragment checkInFragment = (OutworkCheckInFragment) mCheckInOutwork;
				if (!checkInFragment.IS_LOCATION_SUCCESS) {
					Toast.makeText(ClockingAct.this, "亲，定位成功后才能打卡", Toast.LENGTH_LONG).show();
					return;
				}

				if (checkInFragment.mAddress.getNeed_take_photo() == 1
						&& (checkInFragment.mImageFile == null || checkInFragment.mImageFile
								.length() == 0)) {
					Toast.makeText(ClockingAct.this, "亲，请点击下方拍照按钮拍照后再打卡", Toast.LENGTH_LONG).show();
					return;
				}
				if (!Basic_Util.isNetworkConnected(ClockingAct.this)) {
					Toast.makeText(ClockingAct.this, "网络未连接!", Toast.LENGTH_LONG).show();
					return;
				}
				checkInFragment.submit();
			}
		});
		changeFragment(R.id.sliding_content, mCheckInOutwork);
		this.showSlidmenuContent(true);

	}

	/**
	 * Builds eleven row beans but appends only ten of them unconditionally. The work plan row is
	 * added only when IS_KAOQIN_DYNAMICALLY_MEMBER is 1, so index 10 exists only in that case.
	 * Rows are appended to the inherited menuBeans, and that same list is returned.
	 */
	public List<SlideMenuBean> getMenuBeans() {
		SlideMenuBean overViewBean = new SlideMenuBean();
		overViewBean.setContent(getString(R.string.clocking_overview));
		overViewBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_gaikuang));

		SlideMenuBean workRocdeBean = new SlideMenuBean();
		workRocdeBean.setContent(getResources().getString(
				R.string.clocking_clocking_recode));
		workRocdeBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_kaoqinjilu));
		// The message id is the subId as text, for example "77" for this row. Only the record,
		// extra work, leave and waiting approval rows get one.
		workRocdeBean.setMessageAppID("" + SUB_ID_THREE);

		SlideMenuBean extraWorkBean = new SlideMenuBean();
		extraWorkBean.setContent(getResources().getString(
				R.string.clocking_extrawork_recode));
		extraWorkBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_recording));
		extraWorkBean.setMessageAppID("" + SUB_ID_TWO);

		SlideMenuBean leaveRecodeBean = new SlideMenuBean();
		leaveRecodeBean.setContent(getResources().getString(
				R.string.clocking_leave_recode));
		leaveRecodeBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_recording));
		leaveRecodeBean.setMessageAppID("" + SUB_ID_ONE);

		SlideMenuBean waitApprovedBean = new SlideMenuBean();
		waitApprovedBean.setContent(getResources().getString(
				R.string.clocking_wait_approved));
		waitApprovedBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_daiwopifu));
		waitApprovedBean.setMessageAppID("" + SUB_ID_FIVE);

		SlideMenuBean haveBeenApprovedBean = new SlideMenuBean();
		haveBeenApprovedBean.setContent(getResources().getString(
				R.string.clocking_have_been_approved));
		haveBeenApprovedBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_woyipifu));

		SlideMenuBean outWorkBean = new SlideMenuBean();
		outWorkBean.setContent(getResources().getString(
				R.string.clocking_today_out_work));
		outWorkBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_outwork));

		SlideMenuBean checkInBean = new SlideMenuBean();
		checkInBean.setContent(getResources().getString(
				R.string.clocking_check_in));
		checkInBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_shoujidaka));

		SlideMenuBean checkInOutworkBean = new SlideMenuBean();
		checkInOutworkBean.setContent(getResources().getString(
				R.string.clocking_check_in_outwork));
		checkInOutworkBean.setDrawable(getResources().getDrawable(
				R.drawable.clock_shoujidaka));

		SlideMenuBean outWorkApplyBean = new SlideMenuBean();
		outWorkApplyBean.setContent(getResources().getString(
				R.string.clocking_outwork_apply));
		outWorkApplyBean.setDrawable(getResources().getDrawable(
				R.drawable.icon_faqiliucheng));

		SlideMenuBean workPlanBean = new SlideMenuBean();
		workPlanBean.setContent(getString(R.string.clocking_work_plan));
		workPlanBean.setDrawable(getResources().getDrawable(
				R.drawable.icon_paiban));

		// The append order fixes the positions used by onCreate and onNewIntent. The record row
		// goes in at 0 even though the overview row was built first.
		menuBeans.add(workRocdeBean);
		menuBeans.add(overViewBean);
		menuBeans.add(extraWorkBean);
		menuBeans.add(leaveRecodeBean);
		menuBeans.add(waitApprovedBean);
		menuBeans.add(haveBeenApprovedBean);
		menuBeans.add(outWorkBean);
		menuBeans.add(checkInBean);
		menuBeans.add(checkInOutworkBean);
		menuBeans.add(outWorkApplyBean);
		if (GlobalVar.UserInfo.IS_KAOQIN_DYNAMICALLY_MEMBER == 1)
			menuBeans.add(workPlanBean);
		return menuBeans;
	}

	@Override
	protected void onResume() {
		debug("ClocingAct onResume");
		// Counts are refreshed before notifyDataSetChanged so the list redraws with them. This
		// happens on every resume, including returns from the apply and profile screens.
		mNotificationUtil.setNotificationCount(mAppId, menuBeans);
		this.menuAdapter.notifyDataSetChanged();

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
		// setIntent makes later getIntent calls return this intent instead of the one that created
		// the activity.
		setIntent(intent);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			int subId = bundle.getInt("subId",0);
			// Only a SUB_ID_THREE date is read here; any other subId is ignored.
			if(subId==SUB_ID_THREE){
				String date = bundle.getString("date", null);
				if(date!=null&&!date.equals("")){
					mCheckDate = new DateTime(date);
				}
				
			}
		}
		
		// Whatever the subId, a new intent always shows the record screen and highlights row 0.
		showRecord();
		menuAdapter.setSelectedItem(0);
	}

}
