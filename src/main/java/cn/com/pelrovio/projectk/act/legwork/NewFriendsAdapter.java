/*
 * Shows a list of new-contact entries with an avatar, a name, an optional phone-book name and at
 * most one action control, chosen from the entry's type and status. The constructor registers the
 * adapter as an observer of the shared ContactOperationHelper. Agree and refuse clicks go out
 * through that helper, and a later agree notification comes back through update as a toast. Each
 * bound row gets its own OperationListener holding that row's NewContact, and the listener routes
 * a click by button id either to the helper or to the contact details screen.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.contacts.ContactOperationHelper;
import cn.com.pelrovio.projectk.act.contacts.ExternalContactDetailsNotAddActivity;
import cn.com.pelrovio.projectk.act.contacts.NewContact;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ProgressDialogUtils;
import cn.com.pelrovio.projectk.util.ViewHolderUtils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NewFriendsAdapter extends BaseAdapter implements Observer {

	private Context mContext;
	/**
	 * The constructor replaces this with the caller's list, so the adapter reads that same list
	 * object; getCount and getItem index straight into it.
	 */
	private List<NewContact> mNewContacts = new ArrayList<NewContact>();
	private ContactOperationHelper mOperationHelper;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;

	public NewFriendsAdapter(Context context, List<NewContact> newContacts) {
		this.mContext = context;
		this.mBitmapUtils = new BitmapUtils(context);
		// Built once here and reused for every row's avatar load.
		this.mDisplayConfig = BaseApplication.getInstance().getDisplayConfig(
				context.getResources().getDrawable(
						R.drawable.user_default_avator), context.getResources()
						.getDrawable(R.drawable.user_default_avator));
		this.mOperationHelper = ContactOperationHelper.getInstance();
		// This registration is what lets update receive the helper's results; it happens for every
		// adapter instance constructed.
		this.mOperationHelper.addObserver(this);
		this.mNewContacts = newContacts;
	}

	@Override
	public int getCount() {
		return mNewContacts.size();
	}

	@Override
	public NewContact getItem(int position) {
		return mNewContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled. A null convertView means a fresh inflate; otherwise the previous
		// row's views are reused, which is why every state-dependent view is reset below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.new_friends_item_layout, null);
		}

		ImageView imgAvatar = ViewHolderUtils.get(convertView, R.id.img_avatar);
		TextView txtMemberName = ViewHolderUtils.get(convertView,
				R.id.txt_member_name);
		TextView txtPhoneName = ViewHolderUtils.get(convertView, R.id.txt_member_phone_name);
		Button btnAdd = ViewHolderUtils.get(convertView, R.id.btn_add);
		Button btnAgree = ViewHolderUtils.get(convertView, R.id.btn_agree);
		Button btnRefuse = ViewHolderUtils.get(convertView, R.id.btn_refuse);
		TextView txtWait = ViewHolderUtils.get(convertView, R.id.txt_wait);
		TextView txtHasAdded = ViewHolderUtils.get(convertView,
				R.id.txt_has_added);

		NewContact newContact = getItem(position);
		// The avatar field is appended to a fixed site prefix to form the image URL, and
		// BitmapUtils loads it into the view.
		mBitmapUtils.display(imgAvatar, 
				"http://www.attendance-app.example/" + newContact.getAvatar(),
				mDisplayConfig);
		txtMemberName.setText(newContact.getMember_name());
		// A null or empty local name hides the phone-contact line. GONE rather than INVISIBLE
		// means the hidden line takes no space.
		if (newContact.getLocal_name() != null && !newContact.getLocal_name().equals("")) {
			txtPhoneName.setVisibility(View.VISIBLE);
			txtPhoneName.setText("手机联系人:" + newContact.getLocal_name());
		}else {
			txtPhoneName.setVisibility(View.GONE);
		}

		// All five action views are hidden first because a recycled row may still show the
		// previous entry's control; the switch below then makes at most one of them visible.
		btnAdd.setVisibility(View.GONE);
		btnAgree.setVisibility(View.GONE);
		btnRefuse.setVisibility(View.GONE);
		txtWait.setVisibility(View.GONE);
		txtHasAdded.setVisibility(View.GONE);

		// One listener serves all three buttons of the row, and the clicked view's id decides the
		// action.
		OperationListener clickListener = new OperationListener(newContact);
		btnAdd.setOnClickListener(clickListener);
		btnAgree.setOnClickListener(clickListener);
		btnRefuse.setOnClickListener(clickListener);

		switch (newContact.getType()) {
		case 1:// 同企业联系 【 同意 ，添加】

			// The owner id is turned into a string to compare it with the signed-in member id. A
			// match means the current user sent the request, so status 0 shows the waiting text
			// rather than an agree button. Example: owner 25 and member_id "25" give the sender's
			// view.
			if (String.valueOf(newContact.getOwner_id()).equals(
					GlobalVar.UserInfo.member_id)) {

				switch (newContact.getStauts()) {
				case 0:// 已申请，等待确认
					txtWait.setVisibility(View.VISIBLE);
					break;
				case 1:// 已添加，
					txtHasAdded.setVisibility(View.VISIBLE);
					break;
				}

			} else {
				// Here the request came from the other member, so status 0 offers the agree
				// button. Any status other than 0 or 1 leaves every action view hidden.
				switch (newContact.getStauts()) {
				case 0:// 未确认
					btnAgree.setVisibility(View.VISIBLE);
					break;
				case 1:// 已添加
					txtHasAdded.setVisibility(View.VISIBLE);
					break;
				}
			}
			break;
		case 2:// 其他联系人， 【 查看 ，添加】
			btnAdd.setVisibility(View.VISIBLE);
			break;
		// Type 3 rows, like any unlisted type, show no action view.
		case 3:// 系统推荐 【 查看 ，添加】

			break;
		}

		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The notification argument is cast to ContactOperationHelper.Type, so the helper must
		// pass a Type value here. Only agree gives feedback.
		ContactOperationHelper.Type type = (ContactOperationHelper.Type) data;
		switch (type) {
		case agree:
			Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Captures the contact of the row being bound. getView sets a new listener on every bind, so a
	 * recycled row does not keep the previous entry's contact.
	 */
	class OperationListener implements View.OnClickListener {
		private NewContact newContact;

		OperationListener(NewContact newContact) {
			this.newContact = newContact;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_refuse:

				// Refuse and agree both show a progress dialog first, then hand the member id and
				// the context to the helper.
				ProgressDialogUtils.showProgress("处理中...", mContext);
				mOperationHelper.refuse(newContact.getMember_id(), mContext);
				break;
			case R.id.btn_add:
				Intent intent = new Intent(mContext,
						ExternalContactDetailsNotAddActivity.class);
				// Passing the NewContact as an extra requires it to be Serializable or Parcelable.
				// The receiving screen must read it under the key new_contact.
				intent.putExtra("new_contact", newContact);
				mContext.startActivity(intent);

				break;
			case R.id.btn_agree:
				ProgressDialogUtils.showProgress("处理中...", mContext);
				mOperationHelper.agree(newContact.getMember_id(), mContext);
				break;

			}

		}
	}
}
