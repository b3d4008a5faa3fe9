/*
 * Hosts the contacts screen: a sliding menu with two entries, where the tapped position selects
 * which of two fragments fills the content area. The menu entries are added in the same order as
 * mFragments, so positions 0 and 1 map straight into that array. The user's cached avatar, when
 * present, is shown in the menu header and opens the user's own profile. Other code can call
 * starttoPersonInfo to open any member's profile by id.
 */
package cn.com.pelrovio.projectk.act.contacts;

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

import com.example.androidwidgetlibrary.imageview.Effect_shade_ImageView;

/**
 * 通讯录：侧滑菜单切换全部成员（0）与外部联系人（1）
 */
public class ContactsAct extends BaseFragActivity {

	/**
	 * Indexed by menu position: entry 0 shows all members, entry 1 the external contacts. A menu
	 * entry added without a matching fragment here would throw ArrayIndexOutOfBoundsException when
	 * tapped.
	 */
	private Fragment[] mFragments = { new Contact_Allpeople(), new ContactExternalFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legwork_layout);
		initSlidMenu();
		// The call order fixes each entry's position, and that position is the index used into
		// mFragments.
		addMenuBean(R.string.contacts_all_people, R.drawable.contacts_menu_all);
		addMenuBean(R.string.contacts_external, R.drawable.contacts_menu_external);
		menuAdapter = new Menu_Adapter(this, menuBeans);
		ListView menuListView = (ListView) getSlidChildView(R.id.menu_list);
		menuListView.setAdapter(menuAdapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menuAdapter.setSelectedItem(position);
				// The position comes straight from the menu list, so tapping the second row passes
				// 1 and shows ContactExternalFragment.
				changeFragment(R.id.content_place, mFragments[position]);
				showSlidmenuContent(true);
			}
		});

		// Only an image already in the AQuery cache is used. When nothing is cached, the header
		// keeps its layout image and gets no click listener.
		Bitmap avatar = mAQuery.getCachedImage(GlobalVar.UserInfo.avatar);
		if (avatar != null) {
			Effect_shade_ImageView userimage = (Effect_shade_ImageView) getSlidChildView(R.id.contact_main_user);
			userimage.setImageBitmap(avatar);
			userimage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// isME marks the request as one for the signed-in user's own profile. Unlike
					// starttoPersonInfo, this path is started for a result with request code 0.
					startActivityForResult(new Intent(ContactsAct.this, PersonInfoAct.class).putExtra("isME", true), 0);
				}
			});
		}
		// The screen starts on entry 0, the all-members list.
		changeFragment(R.id.content_place, mFragments[0]);
	}

	/**
	 * Appends one menu entry built from a string resource and a drawable resource to the shared
	 * menuBeans list.
	 */
	private void addMenuBean(int title, int icon) {
		SlideMenuBean bean = new SlideMenuBean();
		bean.setContent(getString(title));
		bean.setDrawable(getResources().getDrawable(icon));
		menuBeans.add(bean);
	}

	/** 打开成员资料 */
	public void starttoPersonInfo(String memberId) {
		// Opens another member's profile by id and does not wait for a result.
		Intent intent = new Intent(this, PersonInfoAct.class);
		intent.putExtra("UserID", memberId);
		startActivity(intent);
	}
}
