/*
 * Splash screen that fades the start layout from 30% to full opacity and only then picks the next
 * screen. When the installed version code differs from the one stored in preferences, it stores
 * the new code, records in GlobalVar.IS_LOGIN_SUCCESS whether the user is still signed in, and
 * opens the guide. Otherwise it hands over to Login_util.login.
 */
package cn.com.pelrovio.projectk.act.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.AQuery;

public class AppStart extends Activity {

	AQuery aq;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq=new AQuery(this);
		View v = getLayoutInflater().inflate(R.layout.start, null);
		setContentView(v);
		// 渐变展示启动屏
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		// The fade lasts 1500 ms, and the next screen is chosen only when it ends.
		aa.setDuration(1500);
		// 动画结束后跳转到登陆或引导界面
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int currentVersionCode = Basic_Util.getAppVersion(AppStart.this);
				int lastVersionCode = UserPreferenceUtil.getInstance().getXMLVersionCode(AppStart.this);
				
				// The new code is written before the guide opens, so the guide appears once per
				// installed version, and the next launch of the same build skips straight to
				// login.
				if(currentVersionCode != lastVersionCode){
					UserPreferenceUtil.getInstance().writeVersionCode(AppStart.this);
					// The guide ends on the main screen for a user who is still signed in.
					GlobalVar.IS_LOGIN_SUCCESS = Login_util.getInstance().isLogin(AppStart.this);
					redirectToGuideActivity();
				}else{
					Login_util.getInstance().login(AppStart.this);
				}
				
			}
		});
		v.startAnimation(aa);
	}
	private void redirectToGuideActivity() {
		startActivity(new Intent(this, GuideActivity.class));
		overridePendingTransition(R.anim.translate_show,R.anim.translate_hide);
		// Finishing the splash keeps the back button from returning to it.
		finish();
	}
}
