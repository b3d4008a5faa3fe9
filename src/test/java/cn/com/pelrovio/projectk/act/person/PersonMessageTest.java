/*
 * Tests private messages: the conversation list loaded from pm/mine, opening and deleting a
 * conversation, and a chat that sends a text and a face and then receives a reply. Replies arrive
 * over the socket.io channel that PushServiceRemote opens when it is bound, so the chat test binds
 * the service before opening the conversation. Lists are read through their pull view's inner
 * ListView.
 */
package cn.com.pelrovio.projectk.act.person;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.*;
import cn.com.pelrovio.projectk.domain.MessageConfig;
import cn.com.pelrovio.projectk.service.PushServiceRemote;
import cn.pelrovio.gouuse.attendance.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.net.*;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import standin.SocketIo;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PersonMessageTest {
	static ListView list(Activity a, int id) {
		// The ListView inside the pull view, where the rows and adapter live.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Lays the list out at its size on screen, as the next frame does, and answers the last row it shows. */
	static View lastRow(ListView l) {
		// Robolectric does not lay the list out again when data changes, so measuring at its
		// current size and laying it out creates the children for new rows.
		l.measure(MeasureSpec.makeMeasureSpec(l.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l.getHeight(), MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		return l.getChildAt(l.getChildCount() - 1);
	}

	static PersonMessageList conversations(StandIn s) throws Exception {
		signIn(s, "1");
		PersonMessageList a = Robolectric.buildActivity(PersonMessageList.class).setup().get();
		ListView l = list(a, R.id.listview);
		// A count of 3 is the leading position plus two conversations, read at positions 1 and 2.
		assertTrue(idleUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3));
		return a;
	}

	@Test
	public void conversationsListedAndOneOpened() throws Exception {
		StandIn s = standIn();
		PersonMessageList a = conversations(s);
		ListView l = list(a, R.id.listview);
		// Member 3's conversation shows one unread message.
		assertEquals("王五 1", text(l, 1, R.id.username) + " " + text(l, 1, R.id.content_unreadnums));
		assertEquals("李四 收到，下午看", text(l, 2, R.id.username) + " " + text(l, 2, R.id.content));
		l.performItemClick(null, 2, 2);
		// Opening the conversation at position 2 passes member 2's id.
		assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("Member_id"));
	}

	@Test
	public void emptyAnswerShowsNoConversationsTillARefreshBringsThem() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		// The route answers success with empty data; the real handler is kept to restore.
		StandIn.Handler real = s.on("pm/mine", req -> StandIn.ok(null)); // data ""
		try {
			PersonMessageList a = Robolectric.buildActivity(PersonMessageList.class).setup().get();
			assertTrue(idleUntil(() -> find(a.getWindow().getDecorView(), "没有更多数据!") != null));
			// Restored before the manual reload; the finally block restores it again if an
			// assertion fails first.
			s.on("pm/mine", real);
			a.getData("", "");
			ListView l = list(a, R.id.listview);
			assertTrue(idleUntil(() -> l.getAdapter().getCount() == 3));
		} finally {
			s.on("pm/mine", real);
		}
	}

	@Test
	public void sendTextAndFaceAndReceiveTheReply() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		Intent bind = new Intent().putExtra("message_config", MessageConfig.json2Obj(new JSONObject().put("host",
				"http://www.app-server.example").put("port", "3000").put("pm_channel", SocketIo.channel("1", "pm_channel")).toString()));
		PushServiceRemote push = Robolectric.buildService(PushServiceRemote.class, bind).create().get();
		push.onBind(bind);
		PersonMessageAct c = Robolectric.buildActivity(PersonMessageAct.class, new Intent().putExtra("Member_id", "2")
				.putExtra("menber_name", "李四").putExtra("phone", "13800000002")).setup().get();
		ListView l = list(c, R.id.person_message_listview);
		// Three positions (one leading and two messages), and the socket joined as member 1,
		// before sending.
		assertTrue(idleUntil(() -> l.getCount() == 3 && s.socketIo.connected("1")));
		// The member's own last message is shown on the right side of the last row.
		assertEquals("收到，下午看", text(lastRow(l), R.id.private_content_right));

		((TextView) c.findViewById(R.id.person_message_input)).setText("明天开会");
		c.findViewById(R.id.person_message_send).performClick();
		// The text is the third entry of mDatas; status 0 marks it as sent.
		assertTrue(idleUntil(() -> c.mDatas.get(2).getSend_status() == 0));
		c.findViewById(R.id.person_message_face_btn).performClick();
		((GridView) c.findViewById(R.id.person_message_faces)).performItemClick(null, 4, 4);
		// A sending progress shows on the new row until the server answers.
		assertEquals(View.VISIBLE, lastRow(l).findViewById(R.id.person_message_adapter_right_progress).getVisibility());
		assertTrue(idleUntil(() -> c.mDatas.get(3).getSend_status() == 0));
		assertEquals(View.GONE, lastRow(l).findViewById(R.id.person_message_adapter_right_progress).getVisibility());
		List<JSONObject> sent = s.rows("pms", p -> "2".equals(p.optString("receiver_id")) && p.optString("pm_id").length() > 2);
		// Messages are stored as JSON between <KK and KK>: type 2 carries text, and type 4 carries
		// a face identifier.
		assertEquals("<KK{\"type\":2,\"text\":\"明天开会\"}KK>", sent.get(0).getString("content"));
		assertEquals("<KK{\"type\":4,\"identifier\":\"face/qq/005.gif\"}KK>", sent.get(1).getString("content"));
		assertEquals("b4", text(lastRow(l), R.id.private_content_right));

		// 李四 answers from his phone: pushed to this member, the conversation shows it
		HttpURLConnection http = (HttpURLConnection) new URL("http://www.app-server.example/api/pm/send").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("token=" + s.newToken("2") + "&to_member_id=1&content="
				+ URLEncoder.encode("<KK{\"type\":2,\"text\":\"好的\"}KK>", "UTF-8")).getBytes("UTF-8"));
		assertEquals(200, http.getResponseCode());
		// Six positions: the three from before, the two sent messages, and the reply.
		assertTrue(idleUntil(() -> l.getCount() == 6));
		assertEquals("好的", text(lastRow(l), R.id.private_content_left));
		// Unbinding closes the push connection opened for this test.
		push.onUnbind(bind);
	}

	@Test
	public void deleteAConversation() throws Exception {
		StandIn s = standIn();
		PersonMessageList a = conversations(s);
		ListView l = list(a, R.id.listview);
		l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
		// Item 0 of the long-click dialog deletes the conversation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The row is removed from the list before the server confirms with its toast.
		assertEquals(2, l.getAdapter().getCount());
		assertTrue(idleUntil(() -> "成功".equals(ShadowToast.getTextOfLatestToast())));
		s.insert("pms", "pm_id", new JSONObject().put("sender_id", "5").put("receiver_id", "1").put("send_date", StandIn.now())
				.put("content", "<KK{\"type\":2,\"text\":\"在吗\"}KK>"));
		// A new message from member 5 is stored just before reloading.
		a.getData("", ""); // the deleted one gone for this member (kept for the other), the new one first
		assertTrue(idleUntil(() -> l.getAdapter().getCount() == 3));
		assertEquals("赵六 李四", text(l, 1, R.id.username) + " " + text(l, 2, R.id.username));
		// A recent time reads as relative (ending in 前), or as 昨天 if the test runs just after
		// midnight.
		assertTrue(text(l, 1, R.id.time_content).endsWith("前") || text(l, 1, R.id.time_content).startsWith("昨天"));
		// Deleting hides the conversation only for member 1; the other member's message stays
		// stored.
		assertEquals(1, s.rows("pms", p -> "3".equals(p.optString("sender_id"))).size());
	}
}
