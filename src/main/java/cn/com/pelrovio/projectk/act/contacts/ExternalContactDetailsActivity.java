/*
 * Shows one external contact passed as a serialized NewContact under the extra new_contact:
 * avatar, name, company and mobile, with a dial button. mContact is protected so the not-added
 * subclass can reuse it. That subclass also passes its other clicks on to onClick here.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;

import com.androidquery.AQuery;

/**
 * 外部联系人资料（extra "new_contact"）
 */
public class ExternalContactDetailsActivity extends BaseActivity implements View.OnClickListener {

	protected NewContact mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.external_contact_details);
		super.onCreate(savedInstanceState);
		// The extra must be present. If it is missing, mContact is null and the getAvatar call
		// below throws.
		mContact = (NewContact) getIntent().getSerializableExtra("new_contact");
		AQuery aq = new AQuery(this);
		String avatar = mContact.getAvatar();
		// Relative avatar paths get the server base prepended, so a value like img/a.png becomes
		// the base followed by img/a.png. Null, empty and values starting with http pass through
		// unchanged.
		if (avatar != null && !avatar.equals("") && !avatar.startsWith("http")) {
			avatar = "http://www.attendance-app.example/" + avatar;
		}
		setTitle("详细资料");
		// The avatar is loaded with memory and file caching, and the default avatar drawable is
		// used when loading fails.
		aq.id(R.id.img_avatar).image(avatar, true, true, 0, R.drawable.user_default_avator);
		aq.id(R.id.txt_member_name).text(mContact.getMember_name());
		aq.id(R.id.txt_company_name).text(mContact.getCompany_name());
		aq.id(R.id.txt_mobile).text(mContact.getMobile());
		findViewById(R.id.btn_dial).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_dial) {
			// ACTION_DIAL only fills in the dialer; the user still has to place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContact.getMobile())));
		}
	}
}
