/*
 * Hosts the outwork screens as four fragments swapped into R.id.content_place from a slide menu.
 * Its entries, in the order location, notices, work order and report, line up with mFragments
 * indexes 0 to 3. onCreate sets mAppId before it builds the menu, and only then picks the first
 * fragment, because changeFragment uses mAppId, menuAdapter and menuBeans to clear that page's
 * notifications and refresh the menu counts. The content area stays on the menu's ignored-view
 * list only while the location page is shown.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseFragActivity;
import cn.com.pelrovio.projectk.Menu_Adapter;
import cn.com.pelrovio.projectk.act.person.PersonInfoAct;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.gl.GlobalVar;

import com.androidquery.AQuery;
import com.example.androidwidgetlibrary.imageview.Effect_shade_ImageView;

import java.util.ArrayList;
import java.util.List;

public class LegWorkActivity extends BaseFragActivity
{

	private static final String TAG = "LegWorkActivity";
	private ListView menuListView;
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Used as the app id when notifications are cleared, both here and in LegWorkBaseFragment.
	 */
	public static final int LEGWORK_APP_ID = 18;
	Effect_shade_ImageView userimage;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		setContentView(R.layout.legwork_layout);
		initVariable();
		initView();
		initData();
		initListener();
	}

	private void initData()
	{
		mFragments.add(new TrackFragment());
		mFragments.add(new NoticesFragment());
		mFragments.add(new WorkOrderFragment2());
		mFragments.add(new ReportFragment());

		// 根据启动动作选择初始页面
		int action = getIntent().getIntExtra("action", 0);
		// The launch extra "action" matches the message app ids set in getMenuBeans. A value of 45
		// opens notices (index 1) and 46 opens work orders (index 2); both also take the content
		// area off the ignored list and move the menu highlight. Any other value, including a
		// missing extra (0), opens the location page and leaves the highlight as the adapter set
		// it.
		switch (action)
		{
		case 45:
			menu.removeIgnoredView(findViewById(R.id.content_place));
			changeFragment(R.id.content_place, mFragments.get(1));
			menuAdapter.setSelectedItem(1);
			break;
		case 46:
			menu.removeIgnoredView(findViewById(R.id.content_place));
			changeFragment(R.id.content_place, mFragments.get(2));
			menuAdapter.setSelectedItem(2);
			break;
		default:
			changeFragment(R.id.content_place, mFragments.get(0));
			break;
		}
	}

	private void initView()
	{
		initMenuList();
		initUserImage();
	}

	private void initUserImage()
	{
		userimage = (Effect_shade_ImageView) getSlidChildView(R.id.contact_main_user);
		AQuery aq = new AQuery(LegWorkActivity.this);
		// The avatar comes only from AQuery's cache. With no cached bitmap, the image stays unset
		// and gets no click listener, so the profile screen can't be opened from it.
		Bitmap preset = aq.getCachedImage(GlobalVar.UserInfo.avatar);
		if (preset != null)
		{
			userimage.setImageBitmap(preset);
			userimage.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent personintent = new Intent(LegWorkActivity.this, PersonInfoAct.class);
					personintent.putExtra("isME", true);
					// Opens the user's own profile (isME set to true) with request code 0.
					startActivityForResult(personintent, 0);

				}
			});
		}
	}

	private void initVariable()
	{
		mAppId = LEGWORK_APP_ID;
	}

	private void initListener()
	{
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3)
			{
				menuAdapter.setSelectedItem(position);
				SlideMenuBean menuBean = (SlideMenuBean) adapterView.getAdapter().getItem(position);
				String title = menuBean.getContent();
				// Pages are picked by comparing the item's text with the string resources, not by
				// position. A menu title that matches none of them leaves the page unchanged,
				// while the highlight still moves and the content is still shown.
				if (getString(R.string.notices).equals(title))
				{
					menu.removeIgnoredView(findViewById(R.id.content_place));
					changeFragment(R.id.content_place, mFragments.get(1));
				} else if (getString(R.string.work_order).equals(title))
				{
					menu.removeIgnoredView(findViewById(R.id.content_place));
					changeFragment(R.id.content_place, mFragments.get(2));
				} else if (getString(R.string.report).equals(title))
				{
					menu.removeIgnoredView(findViewById(R.id.content_place));
					changeFragment(R.id.content_place, mFragments.get(3));
				} else if (getString(R.string.location).equals(title))
				{
					menu.addIgnoredView(findViewById(R.id.content_place));
					changeFragment(R.id.content_place, mFragments.get(0));
				}
				showContent();
			}
		});

	}

	/** 切换页面时清掉该页的未读推送，并刷新菜单角标 */
	@Override
	protected void changeFragment(int res_id, Fragment fg)
	{
		super.changeFragment(res_id, fg);
		// Every fragment passed in must be a LegWorkBaseFragment, or this cast throws
		// ClassCastException. Its getSubId decides which notifications are cleared before the
		// counts in menuBeans are recomputed and the list is redrawn.
		mNotificationUtil.clearNotification(mAppId, ((LegWorkBaseFragment) fg).getSubId());
		mNotificationUtil.setNotificationCount(mAppId, menuBeans);
		menuAdapter.notifyDataSetChanged();
	}

	protected void showMenu()
	{
		menu.showMenu(true);
	}

	protected void showContent()
	{
		menu.showContent(true);
	}

	private List<SlideMenuBean> getMenuBeans()
	{
		// 通知
		SlideMenuBean noticesMenu = new SlideMenuBean();
		noticesMenu.setContent(getString(R.string.notices));
		noticesMenu.setDrawable(getResources().getDrawable(R.drawable.icon_pinglun_2));
		// Only notices and work orders get a message app id; the report and location entries have
		// none.
		noticesMenu.setMessageAppID("45");

		// 工单
		SlideMenuBean workOrderMenu = new SlideMenuBean();
		workOrderMenu.setContent(getString(R.string.work_order));
		workOrderMenu.setDrawable(getResources().getDrawable(R.drawable.clock_recording));
		workOrderMenu.setMessageAppID("46");

		// 报告
		SlideMenuBean reportMenu = new SlideMenuBean();
		reportMenu.setContent(getString(R.string.report));
		reportMenu.setDrawable(getResources().getDrawable(R.drawable.document_mydoc));

		// 定位
		SlideMenuBean locationMenu = new SlideMenuBean();
		locationMenu.setContent(getString(R.string.location));
		locationMenu.setDrawable(getResources().getDrawable(R.drawable.pic_address_p));

		// The insertion order fixes menu positions 0 to 3 and must match the mFragments order
		// built in initData. Items are appended to the inherited menuBeans list, so a second call
		// would list each entry twice.
		menuBeans.add(locationMenu);
		menuBeans.add(noticesMenu);
		menuBeans.add(workOrderMenu);
		menuBeans.add(reportMenu);

		return menuBeans;
	}

	private void initMenuList()
	{
		initSlidMenu();
		// 加载Menu元素
		menuListView = (ListView) getSlidChildView(R.id.menu_list);
		menuAdapter = new Menu_Adapter(this, getMenuBeans());
		menuListView.setAdapter(menuAdapter);
		// 设置滑动视图
		menu.addIgnoredView(findViewById(R.id.content_place));
	}

}
