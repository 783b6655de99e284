/*
 * Builds the settings screen from the preference XML and wires four click handlers: clear the
 * cache, bind or unbind the microblog account, open the feedback screen, and run a manual update
 * check whose result is reported in dialogs. The isBounded field holds the binding state. onResume
 * sets it from SharedPrefsHelper, and confirming an unbind clears it, so the account summary and
 * the click behaviour follow what SharedPrefsHelper stores. onResume and onPause pass the
 * lifecycle on to MobclickAgent.
 */
package cn.com.fenlatix.news.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.CacheCleaner;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;
import cn.com.fenlatix.news.helper.StateHelper;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

public class SettingActivity extends PreferenceActivity {
	private Preference mTsinaPreference = null;
	/**
	 * Mirrors the stored binding flag and decides whether a click on the account preference asks
	 * to unbind or starts SplashActivity.
	 */
	private boolean isBounded = false;
	private SharedPrefsHelper mSharedPrefsHelper = null;
	private StateHelper mStateHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is added, so this runs before the
		// preferences are inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Both helpers are created before any listener is attached, because the listeners and
		// onResume use them.
		mStateHelper = new StateHelper(SettingActivity.this);
		mSharedPrefsHelper = new SharedPrefsHelper(SettingActivity.this);
		// Each key looked up below must exist in this XML. findPreference returns null for an
		// unknown key, and the chained call would then throw.
		addPreferencesFromResource(R.xml.setting_preference);

		findPreference("clean_cache")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// Each click builds and executes a new CacheCleaner. Returning
								// true marks the click as handled.
								new CacheCleaner(SettingActivity.this).execute();
								return true;
							}
						});

		// Kept in a field because the unbind dialog and onResume both rewrite its summary.
		mTsinaPreference = findPreference("bound_tsina");
		mTsinaPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// When bound, the user must confirm before anything is cleared. When not
						// bound, SplashActivity is started, and the new summary appears once
						// onResume runs on return.
						if (isBounded) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this);
							dialog.setTitle("取消绑定");
							dialog.setMessage("真的要取消绑定的账号吗？");
							dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mTsinaPreference.setSummary("尚未绑定新浪微博账号");
									// Saving false with empty strings clears the stored account.
									// isBounded is reset as well, so the next click takes the bind
									// branch without waiting for onResume.
									mSharedPrefsHelper.saveTSinaAccount(false, "", "", "", "");
									dialog.dismiss();
									isBounded = false;
								}
							});
							dialog.setNegativeButton("取消",	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
						} else {							
							Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
							startActivity(intent);
						}
						return false;
					}
				});
		
		findPreference("fenlatix_feedback")
		.setOnPreferenceClickListener(
			new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					UMFeedbackService.openUmengFeedbackSDK(SettingActivity.this);
					return true;
				}
		});
		findPreference("fenlatix_update")
		.setOnPreferenceClickListener(
			new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Allows the check on any network. The listener registered below receives the
					// status and chooses which dialog to show.
					MobclickAgent.setUpdateOnlyWifi(false);
					MobclickAgent.update(SettingActivity.this);
					//disable automatic popup  
					MobclickAgent.updateAutoPopup = false;
					MobclickAgent.setUpdateListener(new UmengUpdateListener() {  
					    @Override  
					    public void onUpdateReturned(int status) {          	   
				    	   // Only statuses 0 to 3 are handled. Any other value shows nothing.
				    	   switch (status) {  
				    	   case 0: // has update  
				    	       MobclickAgent.showUpdateDialog(SettingActivity.this);  
				    	       break;  
				    	   case 1: // none update 
				    		   AlertDialog.Builder	noUpdateDialog = new AlertDialog.Builder(SettingActivity.this);
				    		   noUpdateDialog.setMessage("无可用更新");
				    		   noUpdateDialog.setIcon(android.R.drawable.ic_menu_more);
				    		   // The empty handler is enough, because an AlertDialog button closes
				    		   // the dialog by itself.
				    		   noUpdateDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
						    });
				    		   noUpdateDialog.show();
				    	       break;      
				    	   case 2: // none wifi 
				    		   // On status 2 the update dialog is still shown when StateHelper
				    		   // reports a network, since the check was allowed off wifi.
				    		   // Otherwise a network-unavailable message appears.
				    		   if (mStateHelper.getIsNetworkAvailable())
				    		       MobclickAgent.showUpdateDialog(SettingActivity.this);
				    		   else {
				    	           AlertDialog.Builder networkDialog = new AlertDialog.Builder(SettingActivity.this);
				    	           networkDialog.setMessage("网络不可用");
				    		       networkDialog.setIcon(android.R.drawable.ic_menu_more);
				    		       networkDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    					@Override
				    					public void onClick(DialogInterface dialog,
				    							int which) {
				    					}
				    			    });
				    		       networkDialog.show();
				    		   }			    		 
				    		   break;  
				    	   case 3: // time out
				    		   AlertDialog.Builder connectFailDialog = new AlertDialog.Builder(SettingActivity.this);
				    		   connectFailDialog.setMessage("连接更新服务器失败");
				    		   connectFailDialog.setIcon(android.R.drawable.ic_menu_more);
				    		   connectFailDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
						    });
				    		   connectFailDialog.show();
				    		   break;  
				    	   }  						
				    	
						}     
				    }); 
				    return true; 
				}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Read on every resume, so returning from SplashActivity after binding shows the stored
		// account name as the summary.
		boolean tSinaIsBounded = mSharedPrefsHelper.getIsTSinaBounded(); 
		if (tSinaIsBounded) {
			isBounded = true;
			mTsinaPreference.setSummary(mSharedPrefsHelper.getTSinaBoundedName());
		} else {
			isBounded = false;
			mTsinaPreference.setSummary("尚未绑定新浪微博账号");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
