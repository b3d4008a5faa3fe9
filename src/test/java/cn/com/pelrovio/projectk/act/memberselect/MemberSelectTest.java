/*
 * Tests ActMemberSelect in its two modes. In single choice it is reached from the private message
 * list, and its result is fed back to open a conversation with the chosen member. In multi choice
 * it shows four tabs (members, departments, groups, external contacts), and the chosen ids are
 * read from the returned set.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import cn.com.pelrovio.projectk.act.person.PersonMessageAct;
import cn.com.pelrovio.projectk.act.person.PersonMessageList;
import cn.pelrovio.gouuse.attendance.R;
import com.example.androidwidgetlibrary.sortlistview.SortModel;
import java.util.HashSet;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MemberSelectTest {
	@Test
	public void singleChoiceFromPrivateMessagesOpensTheConversation() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		PersonMessageList a = Robolectric.buildActivity(PersonMessageList.class).setup().get();
		a.findViewById(R.id.importation_btn).performClick();
		// Peeking leaves the intent queued for next(a); it is kept so the picker's result can be
		// handed back as the answer to this very request.
		Intent pick = shadowOf(a).peekNextStartedActivity();
		ActMemberSelect p = next(a);
		// Single choice shows the member list alone, without the tab strip.
		assertEquals(View.GONE, p.findViewById(R.id.tabs).getVisibility());
		ListView l = (ListView) p.findViewById(R.id.micro_chat_memberlist);
		assertTrue(idleUntil(() -> l.getCount() == 4));
		// Position 1 is the member with id 3, which the conversation below is checked against.
		l.performItemClick(null, 1, 1);
		assertEquals("王五", ((SortModel) shadowOf(p).getResultIntent().getSerializableExtra("member")).getMember_name());
		// Hands the picker's result to the message list as Android would, which makes the list
		// start the conversation screen.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		PersonMessageAct c = next(a);
		assertEquals("3", c.getIntent().getStringExtra("Member_id"));
		assertEquals("王五", c.tv_Title.getText().toString());
		// The conversation loads its history with pm/lists for member 3.
		assertTrue(idleUntil(() -> s.seen.stream().anyMatch(r -> r.path.endsWith("pm/lists") && "3".equals(r.params.get("member_id")))));
	}

	static View tab(ActMemberSelect p, int i) {
		// Tab pages are found under the FragmentPagerAdapter tag built from the pager id and the
		// position.
		return ((Fragment) p.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i)).getView();
	}

	static void check(ListView l, int row) {
		((ViewGroup) l.getAdapter().getView(row, null, l)).findViewById(R.id.menberselect_depart_title_checkbox).performClick();
	}

	@Test
	public void multiChoiceAcrossMembersDepartmentsGroupsAndExternalContacts() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		ActMemberSelect p = Robolectric.buildActivity(ActMemberSelect.class, new Intent().putExtra(ActMemberSelect.MULTI_CHOICE_KEY, true)
				.putExtra(ActMemberSelect.CHOSE_EXTERNAL_KEY, true)).setup().get();
		// Allowing external contacts adds the fourth tab.
		assertEquals(4, ((ViewGroup) p.findViewById(R.id.tabs)).getChildCount());
		ListView members = (ListView) tab(p, 0).findViewById(R.id.micro_chat_memberlist), departs = (ListView) tab(p, 1)
				.findViewById(R.id.listview), groups = (ListView) tab(p, 2).findViewById(R.id.listview), external = (ListView) tab(p, 3)
				.findViewById(R.id.listview);
		// Before any department is opened, the department tab holds one top-level row.
		assertTrue(idleUntil(() -> members.getCount() == 4 && departs.getCount() == 1 && groups.getCount() == 2 && external.getCount() == 2));
		members.performItemClick(null, 0, 0); // 李四
		// 总经办 checked with its departments below; 研发部 can't be unchecked while it is
		check(departs, 0);
		// A row click opens the department, listing its two sub-departments below it: three rows.
		departs.performItemClick(null, 0, 0);
		assertEquals(3, departs.getCount());
		check(departs, 1);
		// A sub-department cannot be unchecked while its parent is checked; the toast says so and
		// the row stays checked.
		assertEquals("请先取消上级部门选中状态！", ShadowToast.getTextOfLatestToast());
		assertTrue(((DepartBean) departs.getAdapter().getItem(1)).isChecked());
		check(departs, 0);
		// Unchecking the parent unchecks its sub-departments too.
		assertFalse(((DepartBean) departs.getAdapter().getItem(2)).isChecked());
		check(departs, 1); // 研发部: 王五, 赵六
		groups.performItemClick(null, 1, 1); // 销售组: 张三, 李四
		external.performItemClick(null, 0, 0); // 孙七
		p.findViewById(R.id.title_right).performClick();
		TreeSet<String> ids = new TreeSet<>();
		// Members from every source are merged into one set, so a member chosen both directly and
		// through a group counts once; the TreeSet sorts the ids for the comparison.
		for (SortModel m : (HashSet<SortModel>) shadowOf(p).getResultIntent().getSerializableExtra("selectMembers"))
			ids.add(m.getMember_id());
		assertEquals("[1, 2, 3, 5, 6]", ids.toString());
	}
}
