/*
 * Notice-sending screen that sets up the action bar with a back icon and a confirm icon and puts a
 * fixed sample name into the receiver field. Its variable, data, listener and right-button hooks
 * do nothing.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

/**
 * 通知 发送界面
 */
public class NoticesCreateActivity extends LegWorkBaseActivity{
	
	private TextView mTxtReceiver;

	@Override
	protected void initView() {
		mTxtReceiver = getView(R.id.notices_create_receiver);
		String content = "张三a";
		SpannableString spanString = new SpannableString(content);
		// The span range runs from length minus one to length, so it covers only the last
		// character.
		spanString.setSpan(null, content.length()-1, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		mTxtReceiver.setText(spanString);
	}

	@Override
	protected void initVariable() {
		
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	protected void onActionBarLeftClick() {
		finish();
	}

	@Override
	protected void onActionBarRightClick() {
		
	}

	@Override
	protected void setActionBarTitle(TextView headView) {
		headView.setText(getResources().getString(R.string.notices));
	}

	@Override
	protected int getActionBarLeftImageResource() {
		return R.drawable.pub_back;
	}

	@Override
	protected int getActionBarRightImageResource() {
		return R.drawable.icon_btn_confrim_btn_selector;
	}

	@Override
	protected int getContentView() {
		return R.layout.notices_create_layout;
	}

}
