/*
 * Shows a week-strip calendar above a swipeable day-by-day list of schedules, fetched one month at
 * a time from a remote calendar endpoint. Two infinite pagers work together: the top one recycles
 * four week-row views and the bottom one recycles four detail fragments, and both map a pager
 * position to a slot with position modulo 4. Tapping a day, swiping the week strip and swiping the
 * detail pager all set mCurrentSelectedDate. Each then fills the current, previous and next detail
 * lists from the per-day cache, or marks the month as loaded and requests it. A finished request
 * sorts the month, caches it by day, refills the three visible lists and redraws every list, while
 * pull-to-refresh and bus events clear the cache and refetch one month.
 */
package cn.com.pelrovio.projectk.act.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.clocking.InfiniteViewPager;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.BusProvider;
import cn.com.pelrovio.projectk.act.schedule.EditEventActivity;
import cn.com.pelrovio.projectk.domain.Schedule;
import cn.com.pelrovio.projectk.pubv.clender.InfinitePagerAdapter;
import cn.com.pelrovio.projectk.util.DisplayUtil;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.example.androidwidgetlibrary.refreshlayout.CustomRefreshLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.otto.Subscribe;

import hirondelle.date4j.DateTime;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, and is registered with the bus between onAttach and
 * onDetach so newEvent can receive posted Long values.
 */
public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Android Time pattern that gives the eight-digit day key used in mScheduleHashMap;
     * getListViewData builds the same key with date4j's YYYYMMDD pattern.
     */
    private static final String yyyymmdd = "%Y%m%d";
    /**
     * date4j pattern for the month key that is sent to the server and stored in mLoadedMonth; a
     * day in month 3 yields a key ending in "-03".
     */
    private static final String yyyymm = "YYYY-MM";

    private View mRootView;
    private TextSwitcher mHeadLeft;
    private TextSwitcher mHeadLeftWeek;
    private CustomRefreshLayout mRefreshLayout;
    private View mBtnRight;

    private DayViewPagerAdapter mAdapter;
    private LinearLayout mWeekRow;
    private View mCurrentIndicator;
    /**
     * Last selected top-pager position; onPageSelected compares the new position with it to tell a
     * backward swipe from a forward one.
     */
    private int mTopPagerCurrentPage = InfiniteViewPager.OFFSET;
    /**
     * Last selected detail-pager position; it gives the swipe direction and also picks which three
     * of the four list adapters count as current, next and previous.
     */
    private int mBottomCurrentPosition = InfiniteViewPager.OFFSET;
    private HttpUtils mHttpUtils;
    /**
     * Months already requested, keyed YYYY-MM; a month is added when its request starts, not when
     * it finishes.
     */
    protected TreeSet<String> mLoadedMonth = new TreeSet<String>();
    /**
     * Maps a day key (yyyymmdd) to that day's schedules in insertion order; only fillData fills
     * it, and refresh or newEvent clears it.
     */
    private HashMap<String, LinkedHashSet<Schedule>> mScheduleHashMap = new HashMap<String, LinkedHashSet<Schedule>>();
    private Calendar mCalendar = Calendar.getInstance();

    private MyFragmentPagerAdapter mDetailViewPagerAdapter;
    private InfinitePagerAdapter mInfinitePagerAdapter;
    private InfiniteViewPager mTopViewPager;
    private InfiniteViewPager mViewPagerDetail;
    /**
     * The four recycled week rows; each row's tag is the YYYY-MM-DD of its first day, and each
     * cell's tag is its own date.
     */
    private ArrayList<View> mDayViews = new ArrayList<View>();

    /**
     * Cursor that initDayViewPager advances by seven days for each row it builds.
     */
    private DateTime mTime;
    private DateTime mToday;
    private DateTime mCurrentSelectedDate;
    /**
     * The previously shown selection, kept as an Android Time so its weekDay field can drive the
     * weekday header and its millis can set the animation direction.
     */
    private Time mLastDateTime;

    /**
     * One list adapter per detail fragment, in fragment order, so index position % 4 matches the
     * fragment shown at that position.
     */
    private List<ScheduleDetailsListAdapter> mListAdapters = new ArrayList<ScheduleDetailsListAdapter>();

    private LinearLayout mDayRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.main_schedule_layout, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The init steps must run in this order: initVariable creates the HTTP client and dates,
        // initView needs mTime and mToday, initData needs the pagers, and initListener uses the
        // adapters and views set up earlier.
        super.onActivityCreated(savedInstanceState);
        initVariable();
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        mRefreshLayout.setOnRefreshListener(this);
        mTopViewPager.setOnPageChangeListener(topPageChangeListener);
        mViewPagerDetail.setOnPageChangeListener(dayDetailPageChangeListener);
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditEventActivity.class);
                // Passes the start of the selected day (midnight in the default zone) in
                // milliseconds, so the editor opens on the day currently highlighted.
                intent.putExtra("beginTime", mCurrentSelectedDate.getMilliseconds(TimeZone.getDefault()));
                getActivity().startActivity(intent);
            }
        });
    }

    private void initData() {
        // The top pager shows the four week rows built in initView.
        mAdapter = new DayViewPagerAdapter();
        mTopViewPager.setAdapter(mAdapter);

        mDetailViewPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        // The wrapper makes the fragment pager look endless. Each fragment gets its own list
        // adapter here, before the pager is attached, so refreshAdapters can find it by slot.
        mInfinitePagerAdapter = new InfinitePagerAdapter(mDetailViewPagerAdapter);
        for (int i = 0; i < mDetailViewPagerAdapter.getCount(); i++) {
            ScheduleDetailFragment fragment = (ScheduleDetailFragment) mDetailViewPagerAdapter.getFragments().get(i);
            ScheduleDetailsListAdapter listAdapter = new ScheduleDetailsListAdapter(getActivity(), fragment, this);
            fragment.setAdapter(listAdapter);
            mListAdapters.add(listAdapter);
        }
        mViewPagerDetail.setAdapter(mInfinitePagerAdapter);

        // Only today's month is fetched at start; other months load when the selection first
        // reaches them.
        loadData(mToday);
    }

    private void loadData(DateTime dateTime) {
        // The month is marked before the request is sent, so a second visit to the same month
        // while the first request is pending does not send a duplicate.
        mLoadedMonth.add(dateTime.format(yyyymm));
        request(dateTime);
    }

    private void loadData(DateTime dateTime, int position) {
        mLoadedMonth.add(dateTime.format(yyyymm));
        request(dateTime);
    }

    private void request(DateTime dateTime) {
        String date = dateTime.format(yyyymm);
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", Login_util.getInstance().getToken(getActivity()));
        params.addBodyParameter("date_time", date);
        params.addBodyParameter("member_id", "0");
        params.addBodyParameter("source", "3");

        // The callback can run after the fragment has been detached, so each branch checks
        // getActivity first and returns if it is null.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://www.attendance.example/api/calendar/index_do", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(HttpException exception, String info) {
                if (getActivity() == null) // left while the month was loading
                    return;
                // Stops the pull-to-refresh spinner whether or not a pull started this request.
                mRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), R.string.network_unconnected, Toast.LENGTH_LONG).show();
                // Notifies all four list adapters after the failure so their lists redraw.
                refreshViewPager();

            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                if (getActivity() == null)
                    return;
                mRefreshLayout.setRefreshing(false);
                if (info.statusCode != 200) {
                    Toast.makeText(getActivity(), R.string.network_unconnected, Toast.LENGTH_LONG).show();
                    refreshViewPager();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(info.result);
                        // A code of "0" means success; any other code goes to ShowServiceMessage
                        // to be shown to the user.
                        if (jsonObject != null && "0".equals(jsonObject.getString("code"))) {
                            String jsonStr = jsonObject.getString("data");
                            if (jsonStr == null && "[]".equals(jsonStr)) {
                                return;
                            }
                            // The order matters: sortData puts all-day items first and the rest by
                            // start time, and fillData appends into per-day sets in that order, so
                            // each day's list keeps it.
                            List<Schedule> schedules = Schedule.json2List(jsonStr);
                            sortData(schedules);
                            fillData(schedules);
                            // Uses OFFSET when the stored position is 0, so adapter slots are
                            // chosen as they are at start.
                            refreshAdapters(mBottomCurrentPosition != 0 ? mBottomCurrentPosition : InfiniteViewPager.OFFSET);
                        } else {
                            ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
                        }
                        refreshViewPager();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.network_unconnected, Toast.LENGTH_LONG).show();
                    }

                }

            }
        });

    }

    private void initView() {

        mHeadLeft = (TextSwitcher) mRootView.findViewById(R.id.head_left);
        mHeadLeftWeek = (TextSwitcher) mRootView.findViewById(R.id.head_left_week);
        mRefreshLayout = (CustomRefreshLayout) mRootView.findViewById(R.id.refresh_layout);

        mRefreshLayout.setColorScheme(R.color.refresh_arrow);

        // The factories must be set before setCurrentText or setText, because TextSwitcher builds
        // its two TextViews from them.
        mHeadLeft.setFactory(mYearMonthViewFactory);
        mHeadLeftWeek.setFactory(mWeekViewFactory);

        mBtnRight = mRootView.findViewById(R.id.head_right);
        mWeekRow = (LinearLayout) mRootView.findViewById(R.id.week_container);
        initWeekRow();

        mTopViewPager = (InfiniteViewPager) mRootView.findViewById(R.id.day_pager);
        mViewPagerDetail = (InfiniteViewPager) mRootView.findViewById(R.id.detail_pager);

        // Builds the rows in ring order. Slots 0, 1 and 2 get the current week, the next week and
        // the one after, because mTime keeps advancing. At i == 3, mTime is reset to a week ago,
        // so slot 3 gets the previous week and slots 3 and 1 are the neighbours of slot 0.
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                mTime = DateTime.today(TimeZone.getDefault());
                mTime = mTime.minusDays(7);
            }

            LinearLayout dayViewRowContainer = initDayViewPager(i);
            mDayViews.add(dayViewRowContainer);
        }

        // setCurrentText shows the first header without an animation.
        mHeadLeft.setCurrentText(getHeadDate());
        setHeadWeek();
    }

    private void initVariable() {
        mHttpUtils = new HttpUtils();
        // One request thread, so month requests run one at a time in the order they were issued.
        mHttpUtils.configRequestThreadPoolSize(1);
        mTime = DateTime.today(TimeZone.getDefault());
        mCurrentSelectedDate = DateTime.today(TimeZone.getDefault());
        mToday = DateTime.today(TimeZone.getDefault());
        // Seeded with today, so the first header animation compares against today.
        mLastDateTime = new Time();
        mLastDateTime.set(mCurrentSelectedDate.getMilliseconds(TimeZone.getDefault()));
    }

    private void initWeekRow() {
        // getShortWeekdays is indexed by Calendar constants, with Sunday at 1 through Saturday at
        // 7 and index 0 unused, so looping 1..7 lines up with the Sunday-first day rows.
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] weeks = dateFormatSymbols.getShortWeekdays();
        for (int day = 1; day <= 7; day++) {
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.cell_header, null);
            // Zero width with weight 1 splits the row into seven equal columns; the 1dp side
            // margins are converted to pixels for the screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setText(weeks[day]);
            textView.setTextSize(12);
            params.weight = 1;
            params.setMargins(DisplayUtil.dip2px(getActivity(), 1), 0, DisplayUtil.dip2px(getActivity(), 1), 0);
            mWeekRow.addView(textView, params);
        }
    }

    /**
     * Groups a sorted response into mScheduleHashMap by the local day of each schedule's start.
     * The start is in seconds, hence the multiply by 1000. A null or empty list leaves the cache
     * untouched. A schedule equal to one already in that day's set is not added again, since
     * LinkedHashSet keeps the first insertion. Only the start day is used, so an item that spans
     * several days is listed under its first day only.
     */
    private void fillData(List<Schedule> schedules) {
        if (schedules == null || schedules.size() == 0) {
            return;
        }
        Iterator<Schedule> iterator;
        Schedule schedule;
        for (iterator = schedules.iterator(); iterator.hasNext();) {
            schedule = iterator.next();
            Time date = new Time();
            date.set(schedule.getStart() * 1000L);
            LinkedHashSet<Schedule> datas = mScheduleHashMap.get(date.format(yyyymmdd));
            if (datas == null) {
                datas = new LinkedHashSet<Schedule>();
            }
            datas.add(schedule);
            mScheduleHashMap.put(date.format(yyyymmdd), datas);
        }
    }

    /**
     * All-day schedules sort before timed ones, ties between all-day items count as equal, and
     * timed items go in ascending order of start. Collections.sort is stable, so equal items keep
     * the server's order. For example, a timed item with start 100 and an all-day item with start
     * 50 sort as the all-day item first, then the timed one.
     */
    private void sortData(List<Schedule> schedules) {
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule obj1, Schedule obj2) {
                if (obj1.isAllDay()) {
                    return obj2.isAllDay() ? 0 : -1;
                } else if (obj2.isAllDay()) {
                    return 1;
                } else {
                    return (obj1.getStart() < obj2.getStart()) ? -1 : (obj1.getStart() > obj2.getStart() ? 1 : 0);
                }
            }
        });
    }

    private void sortData() {
        if (mScheduleHashMap != null) {
            Iterator<Map.Entry<String, LinkedHashSet<Schedule>>> i = mScheduleHashMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, LinkedHashSet<Schedule>> entry = i.next();
                LinkedHashSet<Schedule> schedules = entry.getValue();
                ArrayList<Schedule> schedulesList = new ArrayList<Schedule>();
                schedulesList.addAll(schedules);
                Collections.sort(schedulesList, new Comparator<Schedule>() {
                    @Override
                    public int compare(Schedule obj1, Schedule obj2) {
                        return (obj1.getStart() < obj2.getStart()) ? -1 : (obj1.getStart() > obj2.getStart() ? 1 : 0);
                    }
                });
                schedules.clear();
                schedules.addAll(schedulesList);
                Log.i("zj", "schedules.size=" + schedules.size());
            }
        }
    }

    /**
     * Notifies all four list adapters, not only the three around the current position.
     */
    private void refreshViewPager() {
        for (int i = 0; i < mListAdapters.size(); i++) {
            mListAdapters.get(i).notifyDataSetChanged();
        }
    }

    /**
     * date4j's YYYYMMDD gives the same eight digits as the yyyymmdd Time pattern used by fillData,
     * so the lookup matches. It returns null for a day with no schedules or a month not yet
     * loaded.
     */
    private LinkedHashSet<Schedule> getListViewData(DateTime dateTime) {
        return mScheduleHashMap.get(dateTime.format("YYYYMMDD"));
    }

    /**
     * Makes the pager look endless over the four rows in mDayViews by mapping any position to slot
     * position % 4. With ViewPager's default of one offscreen page per side, at most three
     * positions are live at once, so no row is attached twice.
     */
    private class DayViewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(View container, int position) {
            int realPos = position % mDayViews.size();
            ((ViewPager) container).addView(mDayViews.get(realPos));
            return (mDayViews.get(realPos));
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            int realPos = position % mDayViews.size();
            ((ViewPager) container).removeView(mDayViews.get(realPos));

        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Handles top-strip swipes in two phases: onPageSelected re-dates the row that will sit beyond
     * the new page, and onPageScrollStateChanged acts once scrolling settles.
     */
    private ViewPager.OnPageChangeListener topPageChangeListener = new ViewPager.OnPageChangeListener() {
        private LinearLayout currentDayRow;
        private LinearLayout instantiateDayRow;
        private boolean isSwipe;
        private String swipe;
        private DateTime mDateTime = DateTime.today(TimeZone.getDefault());

        @Override
        public void onPageSelected(int position) {
            // For example, moving from 1000 to 1001 shows slot 1 and rebuilds slot 2 (1002 % 4) as
            // the week after it. Moving from 1000 back to 999 shows slot 3 and rebuilds slot 2
            // (998 % 4) as the week before it.
            int realPos = position % mDayViews.size();
            currentDayRow = (LinearLayout) mDayViews.get(realPos);

            // 获得当前页是在左边还是右边
            if (mTopPagerCurrentPage > position) {
                swipe = "left";
                realPos = (position - 1) % mDayViews.size();
                // The shown row's tag is its first day, so subtracting or adding seven days gives
                // the first day of the neighbouring week.
                mDateTime = new DateTime(currentDayRow.getTag().toString());
                mDateTime = mDateTime.minusDays(7);
            } else {
                swipe = "right";
                realPos = (position + 1) % mDayViews.size();
                mDateTime = new DateTime(currentDayRow.getTag().toString());
                mDateTime = mDateTime.plusDays(7);
            }

            // 初始化另外一个页
            instantiateDayRow = (LinearLayout) mDayViews.get(realPos);

            instantiateDayRow.setTag(mDateTime.format("YYYY-MM-DD"));

            // 调整到本周的第一天
            int todayDayOfWeek = mDateTime.getWeekDay();
            // date4j numbers weekdays from 1 for Sunday to 7 for Saturday, so 1 - weekday steps
            // back to Sunday; a Wednesday (4) gives -3, three days back.
            int dif = 1 - todayDayOfWeek;
            if (dif > 0) {
                mDateTime = mDateTime.plusDays(Math.abs(dif));
            } else if (dif < 0) {
                mDateTime = mDateTime.minusDays(Math.abs(dif));
            }
            // Each of the seven cells gets its date tag and day-of-month text, and only today's
            // cell gets a different text colour.
            for (int j = 0; j < instantiateDayRow.getChildCount(); j++) {
                LinearLayout dayCell = (LinearLayout) instantiateDayRow.getChildAt(j);
                TextView txtDayCell = (TextView) dayCell.findViewById(R.id.day);
                dayCell.setTag(mDateTime.format("YYYY-MM-DD"));

                txtDayCell.setText(mDateTime.format("D"));
                boolean inYear = mDateTime.getYear().equals(mToday.getYear());
                boolean inMonth = mDateTime.getMonth().equals(mToday.getMonth());
                boolean isToday = inMonth && inYear && mDateTime.getDay().equals(mToday.getDay());
                if (isToday) {
                    txtDayCell.setTextColor(Color.parseColor("#ff549A1F"));
                } else {
                    txtDayCell.setTextColor(Color.parseColor("#ff333333"));
                }

                mDateTime = mDateTime.plusDays(1);
            }

            // Stored after the comparison above, so that comparison sees the previous page.
            mTopPagerCurrentPage = position;
            // Marks that a page change happened, so the idle state that follows is acted on; idle
            // states without a page change are ignored.
            isSwipe = true;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && isSwipe) {
                // A user swipe selects the first day of the new week and loads or shows its
                // schedules. An auto scroll comes from the detail pager, which has already set the
                // date and data, so only the indicator moves.
                if (!mTopPagerIsAutoScroll) {
                    if (mCurrentIndicator != null)
                        mCurrentIndicator.setVisibility(View.INVISIBLE);
                    View firstCell = currentDayRow.getChildAt(0);
                    mCurrentIndicator = firstCell.findViewById(R.id.indicator);
                    mCurrentIndicator.setVisibility(View.VISIBLE);

                    // The first cell is the week's Sunday, so a user swipe always selects Sunday.
                    mCurrentSelectedDate = new DateTime(firstCell.getTag().toString());

                    ScheduleDetailsListAdapter currentAdapter = mListAdapters.get(getCurrent(mBottomCurrentPosition));
                    ScheduleDetailsListAdapter nextAdapter = mListAdapters.get(getNext(mBottomCurrentPosition));
                    ScheduleDetailsListAdapter prevAdapter = mListAdapters.get(getPrevious(mBottomCurrentPosition));
                    // If the month is not loaded, the three visible lists show progress until the
                    // request fills them; otherwise they are filled from the cache at once.
                    if (!mLoadedMonth.contains(mCurrentSelectedDate.format(yyyymm))) {
                        currentAdapter.showProgress();
                        nextAdapter.showProgress();
                        prevAdapter.showProgress();
                        loadData(mCurrentSelectedDate, mBottomCurrentPosition);
                    } else {
                        DateTime nextDateTime = mCurrentSelectedDate.plusDays(1);
                        DateTime prevDateTime = mCurrentSelectedDate.minusDays(1);

                        currentAdapter.setItems(getListViewData(mCurrentSelectedDate), mCurrentSelectedDate.format(yyyymm));
                        nextAdapter.setItems(getListViewData(nextDateTime), nextDateTime.format(yyyymm));
                        prevAdapter.setItems(getListViewData(prevDateTime), prevDateTime.format(yyyymm));

                        refreshViewPager();
                    }

                    setHeadLeftAnimation();

                } else {
                    if (mCurrentIndicator != null)
                        mCurrentIndicator.setVisibility(View.INVISIBLE);
                    View cell;
                    // Going back one day from a Sunday lands on the previous week's Saturday, the
                    // last cell; going forward from a Saturday lands on Sunday, the first cell.
                    if (swipe.equals("left")) {
                        cell = currentDayRow.getChildAt(currentDayRow.getChildCount() - 1);
                    } else {
                        cell = currentDayRow.getChildAt(0);
                    }
                    mCurrentIndicator = cell.findViewById(R.id.indicator);
                    mCurrentIndicator.setVisibility(View.VISIBLE);
                }

                // Cleared only on an idle state after a page change, so the flag covers exactly
                // one programmatic scroll.
                mTopPagerIsAutoScroll = false;
            }
            isSwipe = false;
        }
    };

    /**
     * setIndicator sets this just before it scrolls the top pager itself, telling the top listener
     * that the detail pager chose the date.
     */
    private boolean mTopPagerIsAutoScroll;

    /**
     * Each detail-pager page is one day, so a one-page move shifts the selection by one day.
     */
    ViewPager.OnPageChangeListener dayDetailPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int position) {
            // Equal positions, as when the same page is selected again, leave the date unchanged.
            if (mBottomCurrentPosition > position) {
                mCurrentSelectedDate = mCurrentSelectedDate.minusDays(1);

            } else if (mBottomCurrentPosition < position) {
                mCurrentSelectedDate = mCurrentSelectedDate.plusDays(1);
            }

            // Must run before mBottomCurrentPosition is updated below, because setIndicator reads
            // it to get the direction.
            setIndicator(position);

            // For a cached month the three adapters are refilled from mScheduleHashMap; otherwise
            // they show progress and the month is requested.
            if (mLoadedMonth.contains(mCurrentSelectedDate.format(yyyymm))) { // 如果已经加载过，则刷新数据
                refreshAdapters(position);
            } else { // 如果还没加载过
                ScheduleDetailsListAdapter currentAdapter = mListAdapters.get(getCurrent(position));
                ScheduleDetailsListAdapter nextAdapter = mListAdapters.get(getNext(position));
                ScheduleDetailsListAdapter previousAdapter = mListAdapters.get(getPrevious(position));

                currentAdapter.showProgress();
                nextAdapter.showProgress();
                previousAdapter.showProgress();

                loadData(mCurrentSelectedDate, position);

            }
            mBottomCurrentPosition = position;
            setHeadLeftAnimation();
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        // Looks for the newly selected date in the shown week row. If it is there, the indicator
        // moves to that cell. If not, the top pager scrolls one week in the direction of travel,
        // and the top listener places the indicator once scrolling settles.
        private void setIndicator(int position) {
            LinearLayout currentDayRow = (LinearLayout) mDayViews.get(mTopPagerCurrentPage % mDayViews.size());
            LinearLayout selectView = null;

            for (int j = 0; j < currentDayRow.getChildCount(); j++) {
                LinearLayout dayCell = (LinearLayout) currentDayRow.getChildAt(j);
                DateTime dateTime = new DateTime(dayCell.getTag().toString());
                boolean inYear = dateTime.getYear().equals(mCurrentSelectedDate.getYear());
                boolean inMonth = dateTime.getMonth().equals(mCurrentSelectedDate.getMonth());
                boolean isSelectedDay = inMonth && inYear && dateTime.getDay().equals(mCurrentSelectedDate.getDay());
                if (isSelectedDay) {
                    selectView = dayCell;
                    break;
                }
            }

            // 判断是否在当前TopViewPager位置
            if (mBottomCurrentPosition > position) {
                if (selectView != null) {
                    if (mCurrentIndicator != null)
                        mCurrentIndicator.setVisibility(View.INVISIBLE);
                    mCurrentIndicator = selectView.findViewById(R.id.indicator);
                    mCurrentIndicator.setVisibility(View.VISIBLE);
                } else {
                    mTopPagerIsAutoScroll = true;
                    mTopViewPager.setCurrentItem(mTopViewPager.getCurrentItem() - 1);
                }
            } else if (mBottomCurrentPosition < position) {
                if (selectView != null) {
                    if (mCurrentIndicator != null)
                        mCurrentIndicator.setVisibility(View.INVISIBLE);
                    mCurrentIndicator = selectView.findViewById(R.id.indicator);
                    mCurrentIndicator.setVisibility(View.VISIBLE);
                } else {
                    mTopPagerIsAutoScroll = true;
                    mTopViewPager.setCurrentItem(mTopViewPager.getCurrentItem() + 1);
                }
            }

        }
    };

    /**
     * Helpers for the four-slot ring. (position + 3) % 4 gives the previous slot without a
     * negative remainder, so position 4 gives current 0, next 1 and previous 3. These indexes need
     * mListAdapters to hold at least four adapters.
     */
    private int getNext(int position) {
        return (position + 1) % 4;
    }

    private int getPrevious(int position) {
        return (position + 3) % 4;
    }

    public int getCurrent(int position) {
        return position % 4;
    }

    /**
     * Builds one week row starting at the Sunday on or before mTime and tags the row and each cell
     * with YYYY-MM-DD dates. It leaves mTime on the following Sunday, which initView relies on to
     * build consecutive weeks. Each cell gets a click listener and starts with its indicator
     * hidden.
     */
    private LinearLayout initDayViewPager(int i) {
        int todayDayOfWeek = mTime.getWeekDay();
        mCalendar.add(Calendar.DAY_OF_MONTH, 1 - todayDayOfWeek);

        // 调整到本周的第一天
        int dif = 1 - todayDayOfWeek;
        if (dif > 0) {
            mTime = mTime.plusDays(Math.abs(dif));
        } else if (dif < 0) {
            mTime = mTime.minusDays(Math.abs(dif));
        }

        LinearLayout dayViewRowContainer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dayview_row, null);
        dayViewRowContainer.setTag(mTime.format("YYYY-MM-DD"));

        for (int day = 0; day < 7; day++) {
            boolean inYear = mTime.getYear().equals(mToday.getYear());
            boolean inMonth = mTime.getMonth().equals(mToday.getMonth());
            boolean isToday = inMonth && inYear && mTime.getDay().equals(mToday.getDay());

            LinearLayout dayView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.main_schedule_week_item, null);
            TextView textView = (TextView) dayView.findViewById(R.id.day);
            View indicator = dayView.findViewById(R.id.indicator);
            dayView.setTag(mTime.format("YYYY-MM-DD"));
            dayView.setOnClickListener(new OnDayCellClickListener());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            if (isToday) {
                textView.setTextColor(Color.parseColor("#ff549a1f"));
                textView.setBackgroundColor(Color.WHITE);
                indicator.setVisibility(View.INVISIBLE);
            } else {
                textView.setTextColor(Color.parseColor("#ff333333"));
                textView.setBackgroundColor(Color.WHITE);
                indicator.setVisibility(View.INVISIBLE);
            }
            textView.setText(mTime.format("D"));
            dayViewRowContainer.addView(dayView, params);
            mTime = mTime.plusDays(1);
        }
        return dayViewRowContainer;
    }

    /**
     * Fills the adapters at the current, next and previous slots for position with the selected
     * day and its two neighbours; position 6 gives slots 2, 3 and 1. Each adapter also gets its
     * day's YYYY-MM key, and a day without schedules passes null.
     */
    private void refreshAdapters(int position) {
        ScheduleDetailsListAdapter currentAdapter = mListAdapters.get(getCurrent(position));
        ScheduleDetailsListAdapter nextAdapter = mListAdapters.get(getNext(position));
        ScheduleDetailsListAdapter previousAdapter = mListAdapters.get(getPrevious(position));

        currentAdapter.setItems(getListViewData(mCurrentSelectedDate), mCurrentSelectedDate.format(yyyymm));
        previousAdapter.setItems(getListViewData(mCurrentSelectedDate.minusDays(1)), mCurrentSelectedDate.minusDays(1).format(yyyymm));
        nextAdapter.setItems(getListViewData(mCurrentSelectedDate.plusDays(1)), mCurrentSelectedDate.plusDays(1).format(yyyymm));
        currentAdapter.notifyDataSetChanged();
        nextAdapter.notifyDataSetChanged();
        previousAdapter.notifyDataSetChanged();
    }

    /**
     * Used by newEvent to show loading in the three lists around the current detail position.
     */
    private void showProgress() {
        ScheduleDetailsListAdapter currentAdapter = mListAdapters.get(getCurrent(mBottomCurrentPosition));
        ScheduleDetailsListAdapter nextAdapter = mListAdapters.get(getNext(mBottomCurrentPosition));
        ScheduleDetailsListAdapter previousAdapter = mListAdapters.get(getPrevious(mBottomCurrentPosition));

        currentAdapter.showProgress();
        nextAdapter.showProgress();
        previousAdapter.showProgress();
    }

    /**
     * Tapping a cell selects its date without moving the detail pager, so the lists at the current
     * slots get the new day and its neighbours.
     */
    class OnDayCellClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mCurrentIndicator != null)
                mCurrentIndicator.setVisibility(View.INVISIBLE);
            mCurrentIndicator = view.findViewById(R.id.indicator);

            String date = view.getTag().toString();
            Log.i("zj", "onclick ------------>" + date);
            mCurrentIndicator.setVisibility(View.VISIBLE);

            mCurrentSelectedDate = new DateTime(date);

            ScheduleDetailsListAdapter currentAdapter = mListAdapters.get(getCurrent(mBottomCurrentPosition));
            ScheduleDetailsListAdapter nextAdapter = mListAdapters.get(getNext(mBottomCurrentPosition));
            ScheduleDetailsListAdapter prevAdapter = mListAdapters.get(getPrevious(mBottomCurrentPosition));
            if (!mLoadedMonth.contains(mCurrentSelectedDate.format(yyyymm))) {
                currentAdapter.showProgress();
                nextAdapter.showProgress();
                prevAdapter.showProgress();
                loadData(mCurrentSelectedDate, mBottomCurrentPosition);
            } else {
                DateTime nextDateTime = mCurrentSelectedDate.plusDays(1);
                DateTime prevDateTime = mCurrentSelectedDate.minusDays(1);

                currentAdapter.setItems(getListViewData(mCurrentSelectedDate), mCurrentSelectedDate.format(yyyymm));
                nextAdapter.setItems(getListViewData(nextDateTime), nextDateTime.format(yyyymm));
                prevAdapter.setItems(getListViewData(prevDateTime), prevDateTime.format(yyyymm));

                refreshViewPager();
            }

            // 设置顶部左边的动画
            setHeadLeftAnimation();
        }
    }

    /**
     * Inflates the month-year header views; TextSwitcher calls the factory twice to get its two
     * alternating children.
     */
    private ViewSwitcher.ViewFactory mYearMonthViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            return getActivity().getLayoutInflater().inflate(R.layout.schedule_head_left, null);
        }
    };

    private ViewSwitcher.ViewFactory mWeekViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            return getActivity().getLayoutInflater().inflate(R.layout.schedule_head_left_week, null);
        }
    };

    /**
     * The slide direction follows the date: a later selection slides in from the right, and an
     * earlier or equal one from the left. mLastDateTime must be updated before setHeadWeek, which
     * reads its weekDay.
     */
    private void setHeadLeftAnimation() {
        // toMillis(true) ignores the daylight-saving flag when converting.
        if (mLastDateTime.toMillis(true) < mCurrentSelectedDate.getMilliseconds(TimeZone.getDefault())) { // 如果选择的日期大于上次选择的日期
            // 设置翻页动画
            mHeadLeft.setInAnimation(getActivity(), R.anim.slide_from_right_in);
            mHeadLeft.setOutAnimation(getActivity(), R.anim.slide_to_left_out);

            mHeadLeftWeek.setInAnimation(getActivity(), R.anim.slide_from_right_in);
            mHeadLeftWeek.setOutAnimation(getActivity(), R.anim.slide_to_left_out);
        } else {
            mHeadLeft.setInAnimation(getActivity(), R.anim.slide_from_left_in);
            mHeadLeft.setOutAnimation(getActivity(), R.anim.slide_to_right_out);

            mHeadLeftWeek.setInAnimation(getActivity(), R.anim.slide_from_left_in);
            mHeadLeftWeek.setOutAnimation(getActivity(), R.anim.slide_to_right_out);
        }
        mLastDateTime.set(mCurrentSelectedDate.getMilliseconds(TimeZone.getDefault()));
        setHeadDate();
        setHeadWeek();
    }

    /**
     * Changes the text only when the month or year differs, so the month header animates only on a
     * month change, while the weekday header animates on every call.
     */
    private void setHeadDate() {
        TextView currentYearMonthText = (TextView) mHeadLeft.getCurrentView();
        String date = getHeadDate();
        if (!date.equals(currentYearMonthText.getText().toString())) {
            mHeadLeft.setText(date);
        }
    }

    private void setHeadWeek() {
        mHeadLeftWeek.setText(getHeadWeek());
    }

    /**
     * Time.weekDay runs from 0 for Sunday to 6, and each value maps to the Chinese weekday
     * character after the 星期 prefix; 3 gives 星期三.
     */
    private String getHeadWeek() {
        StringBuffer weeksb = new StringBuffer("星期");
        switch (mLastDateTime.weekDay) {
        case 0:
            weeksb.append("日");
            break;

        case 1:
            weeksb.append("一");
            break;

        case 2:
            weeksb.append("二");
            break;

        case 3:
            weeksb.append("三");
            break;

        case 4:
            weeksb.append("四");
            break;

        case 5:
            weeksb.append("五");
            break;

        case 6:
            weeksb.append("六");
            break;
        }
        return weeksb.toString();
    }

    /**
     * Builds the month in Chinese numerals, followed by 月, a space and the four-digit year; month
     * 11 gives 十一月 and then the year.
     */
    private String getHeadDate() {
        StringBuffer dateSb = new StringBuffer();
        // date4j's getMonth returns 1 to 12, so every switch case can be reached.
        switch (Integer.parseInt(mCurrentSelectedDate.getMonth().toString())) {
        case 1:
            dateSb.append("一");
            break;

        case 2:
            dateSb.append("二");
            break;

        case 3:
            dateSb.append("三");
            break;

        case 4:
            dateSb.append("四");
            break;

        case 5:
            dateSb.append("五");
            break;

        case 6:
            dateSb.append("六");
            break;

        case 7:
            dateSb.append("七");
            break;

        case 8:
            dateSb.append("八");
            break;

        case 9:
            dateSb.append("九");
            break;

        case 10:
            dateSb.append("十");
            break;

        case 11:
            dateSb.append("十一");
            break;

        case 12:
            dateSb.append("十二");
            break;
        }

        dateSb.append("月");
        dateSb.append(" ");
        dateSb.append(mCurrentSelectedDate.format("YYYY"));
        return dateSb.toString();
    }

    /**
     * Bus handler that takes a time in milliseconds, drops every cached month and refetches only
     * the month containing that time, with progress shown. Formatting through %Y-%m-%d keeps only
     * the local date for date4j.
     */
    @Subscribe
    public void newEvent(Long date) {
        Time time = new Time();
        time.set(date.longValue());
        DateTime dateTime = new DateTime(time.format("%Y-%m-%d"));
        showProgress();
        mScheduleHashMap.clear();
        mLoadedMonth.clear();
        mLoadedMonth.add(dateTime.format(yyyymm));
        request(dateTime);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering on attach and unregistering on detach limits bus delivery to the time the
        // fragment is attached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Refetches only the selected date's month; other months reload on demand because the
     * loaded-month set is cleared.
     */
    @Override
    public void onRefresh() {
        mScheduleHashMap.clear();
        mLoadedMonth.clear();
        mLoadedMonth.add(mCurrentSelectedDate.format(yyyymm));
        request(mCurrentSelectedDate);
    }
}
