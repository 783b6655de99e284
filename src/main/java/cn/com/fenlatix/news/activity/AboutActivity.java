/*
 * Shows the about layout with no title bar and reports every resume and pause to MobclickAgent,
 * keeping the two calls paired over the screen's life.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import cn.com.fenlatix.news.R;

import com.mobclick.android.MobclickAgent;

/**
 * About screen, opened from the home and more menus.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
