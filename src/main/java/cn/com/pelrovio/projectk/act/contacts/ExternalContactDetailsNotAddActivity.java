/*
 * Extends the details screen for a contact not yet added. It reveals the add button, sends an add
 * request through the shared ContactOperationHelper, and listens to that helper as an Observer.
 * When the helper reports an add, the screen shows a toast and closes. The registration made in
 * onCreate is undone in onDestroy.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.ProgressDialogUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * 未添加的外部联系人资料：可添加到我的联系人
 */
public class ExternalContactDetailsNotAddActivity extends ExternalContactDetailsActivity implements Observer {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View add = findViewById(R.id.btn_add);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(this);
		// The helper is a single shared instance, so without the deleteObserver call in onDestroy
		// it would keep referencing this activity.
		ContactOperationHelper.getInstance().addObserver(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add) {
			ProgressDialogUtils.showProgress("处理中...", this);
			// The outcome does not come back from this call; it arrives later through update.
			ContactOperationHelper.getInstance().add(mContact.getCompany_id(), mContact.getMember_id(), this);
		} else {
			// Other clicks, such as the dial button, fall through to the parent handler.
			super.onClick(v);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Compares by reference against the enum constant, so notifications of any other type are
		// ignored.
		if (data == ContactOperationHelper.Type.add) {
			Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		ContactOperationHelper.getInstance().deleteObserver(this);
		super.onDestroy();
	}
}
