/*
 * Exercises the contacts screens under Robolectric. It covers the colleague list sorted by letter
 * with side-bar jumps, search, the profile opening, and the list being kept across visits until an
 * account switch. It also covers the external contact list with dialing and details, uploading the
 * phone book, and new friend requests that are agreed, sent or refused with an error. Shared
 * helpers read rows through each adapter's getView, reach screens through the home grid and the
 * slide menu, and press letters on a side bar. Tests seed StandIn tables and read them back to
 * check what the screens wrote.
 */
package cn.com.pelrovio.projectk.act.contacts;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.act.person.PersonInfoAct;
import cn.pelrovio.gouuse.attendance.R;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** The texts of a row's views with these ids, and its letter header when shown. */
	static String row(ListView l, int i, int... ids) {
		// A fresh row view is bound for position i, so the text does not depend on scrolling.
		View v = l.getAdapter().getView(i, null, l);
		StringBuilder sb = new StringBuilder();
		View catalog = v.findViewById(R.id.catalog);
		// The header shows only on a letter's first row, so a row without a prefix shares the
		// previous row's letter. For example, the second Z member reads as just the name.
		if (catalog != null && catalog.getVisibility() == View.VISIBLE)
			sb.append(((TextView) catalog).getText()).append(":");
		for (int id : ids)
			sb.append(((TextView) v.findViewById(id)).getText()).append(" ");
		// Each text is followed by a space, and trim drops the last one.
		return sb.toString().trim();
	}

	/**
	 * Joins the rows from through to, inclusive, with "|". from is pre-incremented, so the first
	 * row is not read twice; 1 to 3 reads rows 1, 2 and 3.
	 */
	static String names(ListView l, int from, int to, int id) {
		StringBuilder sb = new StringBuilder(row(l, from, id));
		while (from < to)
			sb.append("|").append(row(l, ++from, id));
		return sb.toString();
	}

	/** 通讯录 from the home grid. */
	static ContactsAct open(StandIn s, String member) throws Exception {
		// Signing in happens before MainActivity is built, so the grid belongs to the signed-in
		// member.
		signIn(s, member);
		return fromGrid(Robolectric.buildActivity(MainActivity.class).setup().get(), "通讯录");
	}

	@Test
	public void allMembersByPinyinJumpSearchOpenCachedTillAccountSwitch() throws Exception {
		StandIn s = standIn();
		ContactsAct a = open(s, "1");
		ListView l = (ListView) a.findViewById(R.id.micro_chat_memberlist);
		// The list fills after a request, and four rows are the first company's members.
		assertTrue(idleUntil(() -> l.getAdapter().getCount() == 4));
		assertEquals("L:李四 销售部  销售代表", row(l, 0, R.id.member_txt_name, R.id.member_txt_department));
		assertEquals("W:王五|Z:张三|赵六", names(l, 1, 3, R.id.member_txt_name));
		touchLetter(a, R.id.sidrbar, 25); // Z
		// layout gives the list a size, so getFirstVisiblePosition reflects the jump. The Z header
		// is at row 2.
		l.layout(0, 0, 480, 100);
		assertEquals(2, l.getFirstVisiblePosition());
		TextView search = (TextView) a.findViewById(R.id.filter_edit);
		// Initials, capitalised full pinyin and a Chinese character must each narrow the list to
		// the one Z row. q is the assertion message, so a failure names the query.
		for (String q : new String[] { "zl", "ZHAO", "六" }) {
			search.setText(q);
			// When the count is not 1, null is compared, which fails with q as the message.
			assertEquals(q, "Z:赵六", l.getCount() == 1 ? row(l, 0, R.id.member_txt_name) : null);
		}
		search.setText("");
		// Clearing the filter restores the full list, so row 0 is again the first member, whose
		// profile opens with UserID 2.
		l.performItemClick(null, 0, 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(PersonInfoAct.class.getName() + " 2", profile.getComponent().getClassName() + " " + profile.getStringExtra("UserID"));

		// kept: the next visit asks no more; after 切换账号 another company's member sees his own colleagues
		ContactsAct again = Robolectric.buildActivity(ContactsAct.class).setup().get();
		// The four rows appear at once, and only one member/search request was seen across both
		// visits.
		assertEquals(4, ((ListView) again.findViewById(R.id.micro_chat_memberlist)).getCount());
		assertEquals(1, s.seen.stream().filter(r -> r.path.endsWith("member/search")).count());
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The more tab builds its logout button after the click, hence the wait before tapping it.
		m.findViewById(R.id.rb_more).performClick();
		assertTrue(idleUntil(() -> m.findViewById(R.id.login_out) != null));
		m.findViewById(R.id.login_out).performClick();
		tap(ShadowDialog.getLatestDialog(), "切换账号");
		// Member 4's company has two members, so the list must not reuse the four kept for member
		// 1.
		ListView other = (ListView) open(s, "4").findViewById(R.id.micro_chat_memberlist);
		assertTrue(idleUntil(() -> other.getCount() == 2));
		assertEquals("W:王五|吴九", names(other, 0, 1, R.id.member_txt_name));
	}

	@Test
	public void allMembersListedOnceWhenTheirViewIsBuiltAgain() throws Exception {
		ContactsAct a = open(standIn(), "1");
		assertTrue(idleUntil(() -> ((ListView) a.findViewById(R.id.micro_chat_memberlist)).getCount() == 4));
		Fragment members = a.getSupportFragmentManager().findFragmentById(R.id.content_place);
		// Detaching and re-attaching rebuilds the fragment's view. The count staying at 4 shows
		// the rows are not appended a second time.
		a.getSupportFragmentManager().beginTransaction().detach(members).attach(members).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		assertEquals(4, ((ListView) a.findViewById(R.id.micro_chat_memberlist)).getCount());
	}

	/** 外部联系人 from the slide menu. */
	static ContactsAct external(StandIn s) throws Exception {
		// The helper is one shared instance, so its observers outlive each test and are cleared
		// first.
		ContactOperationHelper.getInstance().deleteObservers(); // screens of earlier tests
		ContactsAct a = open(s, "1");
		// Menu item 1 opens the external list, and its wrapper turns visible once that list is
		// shown.
		menu(a, 1);
		assertTrue(idleUntil(() -> a.findViewById(R.id.listview_wrapper) != null
				&& a.findViewById(R.id.listview_wrapper).getVisibility() == View.VISIBLE));
		return a;
	}

	@Test
	public void externalContactsListSearchDialAndDetails() throws Exception {
		ContactsAct a = external(standIn());
		ListView l = (ListView) a.findViewById(R.id.listview); // row 0: 新的朋友
		int[] ids = { R.id.contact_org_addapter_name, R.id.contact_org_addapter_position };
		// Rows 1 and 2 come in letter order, S before W, each with its company.
		assertEquals("S:孙七 示例物流有限公司|W:王五 示例贸易有限公司", row(l, 1, ids) + "|" + row(l, 2, ids));
		// Letter 22 is W. After layout, the W row at position 2 must be the first visible one.
		touchLetter(a, R.id.sidebar, 22); // W
		l.layout(0, 0, 480, 100);
		assertEquals(2, l.getFirstVisiblePosition());
		((TextView) a.findViewById(R.id.listview_wrapper).findViewById(R.id.filter_edit)).setText("wang");
		// Two rows remain, and row 1 is the match.
		assertEquals(2, l.getCount());
		// The phone button starts ACTION_DIAL with a tel: URI, so the number is shown in the
		// dialer, not called.
		l.getAdapter().getView(1, null, l).findViewById(R.id.contact_org_addapter_phone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000003", dial.getAction() + " " + dial.getData());
		l.performItemClick(null, 1, 1);
		ExternalContactDetailsActivity d = next(a);
		assertEquals("王五 示例贸易有限公司", text(d, R.id.txt_member_name) + " " + text(d, R.id.txt_company_name));
	}

	@Test
	public void phoneContactsReadTheBookAndUpload() throws Exception {
		RoboCursor book = new RoboCursor();
		book.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		book.setResults(new Object[][] { { "孙七", "13800000006" }, { "吴九哥", "138 0000 0008" } });
		// The cursor is registered for Phone.CONTENT_URI, so a query on that URI returns these two
		// entries; one number keeps its spaces.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, book);
		StandIn s = standIn();
		ContactsAct a = external(s);
		a.findViewById(R.id.head_right).performClick();
		PhoneContactActivity p = next(a);
		ListView l = (ListView) p.findViewById(R.id.listview);
		// Rows use the platform's two-line item, and row 1 is the second book entry with its
		// number as typed.
		assertEquals("吴九哥 138 0000 0008", row(l, 1, android.R.id.text1, android.R.id.text2));
		p.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
		// Cakecontrol keeps the uploaded count, 2 for the two book entries.
		assertEquals(2, Cakecontrol.getContactCount(p));
		// Only member 1's uploaded rows are read, and they keep the book's order.
		assertEquals("孙七 吴九哥", s.rows("phone_contacts", r -> "1".equals(r.optString("member_id"))).stream()
				.map(r -> r.optString("name")).collect(Collectors.joining(" ")));
	}

	/** 新的朋友 from the external contacts' first row. */
	static NewFriendsActivity newFriends(StandIn s, int rows) throws Exception {
		ContactsAct a = external(s);
		ListView l = (ListView) a.findViewById(R.id.listview);
		// Row 0 is tapped through its own view's click rather than performItemClick. rows is the
		// count the new-friends list must reach.
		l.getAdapter().getView(0, null, l).performClick();
		NewFriendsActivity f = next(a);
		assertTrue(idleUntil(() -> ((ListView) f.findViewById(R.id.listview)).getCount() == rows));
		return f;
	}

	/** The row's action shown (the visible one of add, agree, refuse, waiting, added). */
	static String action(ListView l, int i) {
		View v = l.getAdapter().getView(i, null, l);
		// The five controls are checked in this order, and the first visible one wins. If none is
		// visible, the result is an empty string.
		for (int id : new int[] { R.id.btn_add, R.id.btn_agree, R.id.btn_refuse, R.id.txt_wait, R.id.txt_has_added })
			if (v.findViewById(id).getVisibility() == View.VISIBLE)
				return ((TextView) v.findViewById(id)).getText().toString();
		return "";
	}

	@Test
	public void newFriendAgreed() throws Exception {
		StandIn s = standIn();
		NewFriendsActivity f = newFriends(s, 3);
		ListView l = (ListView) f.findViewById(R.id.listview);
		assertEquals("王五|孙七|周八", names(l, 0, 2, R.id.txt_member_name));
		// The first two requests are already added, and the third still offers agree.
		assertEquals("已添加 已添加 同意", action(l, 0) + " " + action(l, 1) + " " + action(l, 2));
		l.getAdapter().getView(2, null, l).findViewById(R.id.btn_agree).performClick();
		assertTrue(idleUntil(() -> action(l, 2).equals("已添加")));
		assertTrue(ShadowToast.showedToast("操作成功"));
		// Agreeing stores status 1 on the out_contacts row owned by member 7, and the row switches
		// to added.
		assertEquals(1, s.row("out_contacts", "owner_id", "7").getInt("status"));
	}

	@Test
	public void externalContactAddedFromThePhoneBookWaitsForTheOther() throws Exception {
		StandIn s = standIn();
		// A phone_contacts row seeded for member 1 adds a fourth row, which shows the book name
		// beside the member's name and offers add.
		s.insert("phone_contacts", null, new JSONObject().put("member_id", "1").put("name", "吴九哥").put("mobile", "138 0000 0008"));
		NewFriendsActivity f = newFriends(s, 4);
		ListView l = (ListView) f.findViewById(R.id.listview);
		assertEquals("吴九 手机联系人:吴九哥 添加", row(l, 3, R.id.txt_member_name, R.id.txt_member_phone_name) + " " + action(l, 3));
		l.getAdapter().getView(3, null, l).findViewById(R.id.btn_add).performClick();
		ExternalContactDetailsNotAddActivity d = next(f);
		assertEquals("吴九 示例贸易有限公司", text(d, R.id.txt_member_name) + " " + text(d, R.id.txt_company_name));
		d.findViewById(R.id.btn_add).performClick();
		assertTrue(idleUntil(() -> d.isFinishing()));
		// The request is stored for member 8 with status 0, and the list then shows waiting.
		assertEquals(0, s.row("out_contacts", "member_id", "8").getInt("status"));
		assertTrue(idleUntil(() -> action(l, 3).equals("等待验证")));
	}

	@Test
	public void errorAnswersAreShownAndNotKept() throws Exception {
		StandIn s = standIn();
		NewFriendsActivity f = newFriends(s, 3);
		ListView l = (ListView) f.findViewById(R.id.listview);
		s.delete("out_contacts", r -> "7".equals(r.optString("owner_id"))); // 周八 took the request back
		l.getAdapter().getView(2, null, l).findViewById(R.id.btn_agree).performClick();
		// The answer's error message is toasted and the progress dialog closed, and the row keeps
		// its agree button.
		assertTrue(idleUntil(() -> "数据不存在或已被删除".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("同意", action(l, 2));

		// With the kept members cleared and every session dropped, reloading is refused. The
		// expiry toast shows, the list stays empty and nothing is kept at index 0.
		Cakecontrol.clearMembersData(f);
		s.sessions.clear(); // signed in elsewhere
		ContactsAct a = Robolectric.buildActivity(ContactsAct.class).setup().get();
		assertTrue(idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, ((ListView) a.findViewById(R.id.micro_chat_memberlist)).getCount());
		assertNull(Cakecontrol.getMemberscake(a, 0));
	}

	/** A finger on the side bar's letter (0 A … 25 Z, 26 #), the bar 270 px high. */
	static void touchLetter(Activity a, int bar, int letter) {
		View b = a.findViewById(bar);
		// layout makes each of the 27 letters 10 px tall, and the press lands in the middle of its
		// band; letter 25 is pressed at y 255.
		b.layout(0, 0, 30, 270);
		b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letter * 10 + 5, 0));
	}
}
