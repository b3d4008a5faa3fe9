/*
 * Builds the title bar and, when the member area is tapped while the arrow shows, opens a
 * drop-down list of members below the bar, fetching that list on first need. loadMembers sends at
 * most one request at a time, puts the user first as member_id 0, and caches the result in
 * mPersons. mShowWhenLoaded records that a tap is waiting, so the popup opens when the reply
 * arrives, while a prefetch from setInitVisible stays silent. Picking a row closes the popup,
 * shows that member's name in the title, and passes the position to the listener, where position 0
 * is the user.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Person;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title bar of the attendance screens: a title (screen name or the chosen member's name), a
 * drop-down arrow that opens the list of members whose records the user may view (the user
 * first, member_id 0) and a right action icon.
 */
public class ClockingHeadView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	public ImageView mRightIcon;
	private TextView mTitle;
	private View mArrow;
	/**
	 * Null until a member is picked, so the title falls back to the user's own name.
	 */
	private String mMemberName;
	private List<Person> mPersons;
	/**
	 * True while a member-list request is in flight; a second call during that time returns at
	 * once.
	 */
	private boolean mLoading;
	/**
	 * Set by a tap and cleared once the popup opens or the request fails; it decides whether the
	 * reply opens the popup and whether a network failure is toasted.
	 */
	private boolean mShowWhenLoaded;
	private PopupWindow mPopup;
	private OnMemberListItemClickListener mListener;

	public ClockingHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.clocking_head_view, this);
		mTitle = (TextView) findViewById(R.id.clocking_head_title);
		mArrow = findViewById(R.id.clocking_head_arrow);
		mRightIcon = (ImageView) findViewById(R.id.clocking_head_right);
		findViewById(R.id.clocking_head_member).setOnClickListener(this);
	}

	public void setMemberNameToTitle() {
		mTitle.setText(mMemberName == null ? GlobalVar.UserInfo.member_name : mMemberName);
	}

	public void setTitleText(String title) {
		mTitle.setText(title);
	}

	public void showRightButton() {
		mRightIcon.setVisibility(View.VISIBLE);
	}

	public void hideRightButton() {
		// INVISIBLE, unlike GONE for the arrow, keeps the icon's space in the layout.
		mRightIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * The member list opens only while the arrow shows.
	 */
	public void showArrow() {
		mArrow.setVisibility(View.VISIBLE);
	}

	public void hideArrow() {
		mArrow.setVisibility(View.GONE);
	}

	/**
	 * true on screens with a member filter: the member list is fetched ahead; false closes it.
	 */
	public void setInitVisible(boolean visible) {
		if (visible) {
			if (mPersons == null) {
				loadMembers();
			}
		} else if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	public void setOnMemberListItemClickListener(OnMemberListItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mArrow.getVisibility() != View.VISIBLE) {
			return;
		}
		mShowWhenLoaded = true;
		if (mPersons == null) {
			loadMembers();
		} else {
			showMembers();
		}
	}

	private void showMembers() {
		mShowWhenLoaded = false;
		ListView list = new ListView(getContext());
		list.setAdapter(new Adapter());
		list.setOnItemClickListener(this);
		// A new popup is built on each opening, as wide as the bar. It is focusable so back or an
		// outside touch closes it, and it is given the white background drawable that
		// outside-touch dismissal relies on.
		mPopup = new PopupWindow(list, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopup.showAsDropDown(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mPopup.dismiss();
		// mPersons is the list the popup adapter showed, so the clicked position names the same
		// person.
		mMemberName = mPersons.get(position).getMember_name();
		setMemberNameToTitle();
		if (mListener != null) {
			mListener.OnItemClick(parent, view, position, id);
		}
	}

	private void loadMembers() {
		if (mLoading) {
			return;
		}
		mLoading = true;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getContext()));
		params.put("source", "3");
		new AQuery(getContext()).ajax("https://www.attendance.example/api/attendence/options/get_member_list", params,
				String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				mLoading = false;
				// Only a waiting tap earns a toast. A silent prefetch fails quietly, and because
				// mPersons stays null, the next tap tries again.
				if (status.getCode() != 200 || object == null) {
					if (mShowWhenLoaded) {
						Toast.makeText(getContext(), R.string.toast_servers_busy, Toast.LENGTH_LONG).show();
					}
					mShowWhenLoaded = false;
					return;
				}
				try {
					JSONObject json;
					try {
						json = new JSONObject(object);
					} catch (JSONException e) {
						// When the raw reply does not parse, it is tried again without its first
						// character.
						json = new JSONObject(object.substring(1));
					}
					if (!"0".equals(json.getString("code"))) {
						ShowServiceMessage.Show(getContext(), json.getString("code"));
						return;
					}
					Gson gson = new Gson();
					List<Person> persons = gson.fromJson(json.getString("data"), new TypeToken<ArrayList<Person>>() {
					}.getType());
					// The user entry is written as JSON and decoded, so it has the same shape as
					// the server's Person rows, with member_id 0.
					JSONObject me = new JSONObject().put("member_id", 0).put("member_name", GlobalVar.UserInfo.member_name);
					persons.add(0, gson.fromJson(me.toString(), Person.class));
					mPersons = persons;
					if (mShowWhenLoaded) {
						showMembers();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Rows of the member list; getItem gives the Person.
	 */
	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter is only created by showMembers, after mPersons is loaded, so the list is
			// not null here.
			return mPersons.size();
		}

		@Override
		public Object getItem(int position) {
			return mPersons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView).setText(mPersons.get(position).getMember_name());
			return convertView;
		}
	}

	public interface OnMemberListItemClickListener {
		void OnItemClick(AdapterView<?> parent, View view, int position, long id);
	}
}
