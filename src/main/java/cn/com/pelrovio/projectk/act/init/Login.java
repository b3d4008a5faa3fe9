/*
 * Login screen. Its username field suggests saved account names, and picking a suggestion fills in
 * the password stored for that name. The login button checks that both fields are non-empty and
 * then passes them, together with the save-credentials flag, to Login_util.login. The options menu
 * either clears the saved name list or closes the screen. A toggle view flips that flag and swaps
 * its checkbox image.
 */
package cn.com.pelrovio.projectk.act.init;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Locale;

public class Login extends Activity {
	AutoCompleteTextView acEditV_UM;// 用户名输入框
	EditText acEditV_PW;// 密码输入框
	/**
	 * Starts true. It is flipped by the saveLoginInfo view and sent to Login_util.login on each
	 * attempt.
	 */
	boolean isSave = true;// 是否保存用户信息
	AQuery aq;
	Button login, register;
	View saveLoginInfo, name_delete, findbackpw;// 保存用户信息的view，删除自动填充用户名记录的view，找回密码的view
	ArrayList<String> NameList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.init_login);
		// Reads the stored language code and switches the resource locale before the remaining
		// views are set up.
		getprefences();
		aq = new AQuery(this);
		acEditV_UM = (AutoCompleteTextView) findViewById(R.id.init_login_username);
		acEditV_PW = (EditText) findViewById(R.id.init_login_password);
		name_delete = findViewById(R.id.init_login_username_delete);
		name_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acEditV_UM.getEditableText().clear();
			}
		});
		init_widget();
		// A threshold of 1 shows suggestions as soon as one character has been typed.
		acEditV_UM.setThreshold(1);
		// 设置AutoCompleteTextView的adapter
		NameList = UserPreferenceUtil.getInstance().getNameList(this);
		Adp_Login_EditText adp_Login_com = new Adp_Login_EditText(this, NameList);
		acEditV_UM.setAdapter(adp_Login_com);
		acEditV_UM.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 自动填充用户名点击事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						TextView tv = (TextView) view.findViewById(R.id.login_adp_name);
						// The chosen row's name text is trimmed and used as the key to look up the
						// stored password.
						acEditV_PW.setText(UserPreferenceUtil.getInstance().getPWbyUM(getBaseContext(), tv.getText().toString().trim()));
						// 隐藏输入法
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// Both fields are filled at this point, so the keyboard is hidden.
						imm.hideSoftInputFromWindow(acEditV_PW.getWindowToken(), 0);
					}
				});
		acEditV_UM.addTextChangedListener(new TextWatcher() {
			// 用户名输入框监听器判断当前是否有输入，改变“删除自动登录记录”按钮可见性并且在删除自动登录记录后清除自动密码输入
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The test is on where the edit began, not on the resulting length. Clearing the
				// field, replacing the whole text and typing the first character all have start 0,
				// so they empty the password and hide the delete view. An edit further in, such as
				// a second typed character, shows the delete view.
				if (start == 0) {
					acEditV_PW.setText("");
					name_delete.setVisibility(View.GONE);
				} else {
					name_delete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	public void getprefences() {

		// The code defaults to "", and any value other than EN, CN or TW leaves the current locale
		// as it is.
		String language = UserPreferenceUtil.getInstance().getUserPreference(this).getString("language", "");

		Resources mResources = getResources();
		Configuration mConfiguration = mResources.getConfiguration();
		DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();

		if ("EN".equals(language)) {
			mConfiguration.locale = Locale.US;
			mResources.updateConfiguration(mConfiguration, mDisplayMetrics);
		} else if ("CN".equals(language)) {
			mConfiguration.locale = Locale.SIMPLIFIED_CHINESE;
			mResources.updateConfiguration(mConfiguration, mDisplayMetrics);
		} else if ("TW".equals(language)) {
			// This branch only sets the locale and relies on the unconditional update call below
			// to apply it.
			mConfiguration.locale = Locale.TAIWAN;

		}
		// This call runs for every language value and applies whatever locale mConfiguration
		// currently holds.
		mResources.updateConfiguration(mConfiguration, null);

	}

	private void init_widget() {/* 初始化控件 */
		saveLoginInfo = findViewById(R.id.init_login_saveinfo);
		login = (Button) findViewById(R.id.init_login_login);
		register = (Button) findViewById(R.id.init_login_register);
		findbackpw = findViewById(R.id.init_login_findbackpw);

		Onclicklistener onclick = new Onclicklistener();

		saveLoginInfo.setOnClickListener(onclick);
		login.setOnClickListener(onclick);
		register.setOnClickListener(onclick);
		findbackpw.setOnClickListener(onclick);

	}

	/**
	 * Dispatches by comparing v with the view fields that init_widget sets, so init_widget must
	 * run before any click arrives.
	 */
	class Onclicklistener implements View.OnClickListener {// 各控件点击事件

		@Override
		public void onClick(View v) {

			if (v == saveLoginInfo) {
				// Each tap swaps the checkbox between its two drawables and flips isSave to match.
				if (isSave) {
					aq.id(R.id.init_login_checkbox).getImageView().setImageResource(R.drawable.botton_danxuan);
					isSave = false;
				} else {
					aq.id(R.id.init_login_checkbox).getImageView().setImageResource(R.drawable.botton_danxuan_press);
					isSave = true;
				}

			} else if (v == login) {/* 登录按钮 */
				// The username is trimmed before the empty check, so a name made only of spaces is
				// rejected. The password is not trimmed, so its spaces are kept.
				String un = aq.id(R.id.init_login_username).getEditText().getText().toString().trim();
				String pw = aq.id(R.id.init_login_password).getEditText().getText().toString();
				if (un == null || un.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.toast_login_umerror, Toast.LENGTH_SHORT).show();
				} else {
					if (pw == null || pw.equals("")) {
						Toast.makeText(getApplicationContext(), R.string.toast_login_pwerror, Toast.LENGTH_SHORT).show();
					} else {
						Login_util.getInstance().clearCountData(Login.this, un);
						Login_util.getInstance().login(un, pw, "", Login.this, isSave);
					}
				}

			} else if (v == findbackpw) {
				Intent int_ResetPW = new Intent();
				int_ResetPW.setClass(Login.this, ModifyPw_AuthAct.class);
				startActivity(int_ResetPW);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {// 创建菜单方法

		// The item ids 0 and 1 given here are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.init_login_deletecount);
		menu.add(0, 1, 0, R.string.init_login_loginout);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {// 点击菜单事件
		switch (item.getItemId()) {
		case 0:// 删除自动填充的用户名单
			UserPreferenceUtil.getInstance().clearCountData(getBaseContext());
			// Dropping the adapter removes the suggestions at once, because the old adapter still
			// holds the names that were loaded at creation.
			acEditV_UM.setAdapter(null);
			break;
		case 1:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
