/*
 * About screen in settings that shows the app version and routes taps to email drafts, an update
 * check, and in-app web pages for the privacy policy and terms. initUI runs on every onResume: it
 * rebinds the listeners and recomputes versioncode, which the suggestion email subject then reads.
 * The overridden finish applies its own transition to every finish() call. aniFinish calls finish
 * and then requests a stay/right_out transition after it. The analytics page start and end calls
 * pair with onResume and onPause.
 */
package net.renretix.fdtodolist.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.util.SoftUpdateHelper;

public class AcSettingAbout extends SwipeBackActivity {

	private Context mContext;
	/**
	 * Built as versionName + "." + versionCode; for example, "2.1" and 35 give "2.1.35". It stays
	 * empty if the package info lookup fails.
	 */
	private String versioncode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_setting_about);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initUI runs in onResume rather than onCreate, so the version text and all click
		// listeners are rebuilt each time the screen comes back to the foreground.
		initUI();
		// 友盟统计需要的代码
		MobclickAgent.onPageStart("SettingsAbout");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计需要的代码
		MobclickAgent.onPageEnd("SettingsAbout");
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}

	private void initUI() {

		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);// back

		View vBtSuggest = findViewById(R.id.setting_about_suggest);
		vBtSuggest.setOnClickListener(onBtEmailClick);// suggest

		View vBtJoin = findViewById(R.id.setting_about_join);
		vBtJoin.setOnClickListener(onBtEmailClick);// join

		View vBtCollaborate = findViewById(R.id.setting_about_collaborate);
		vBtCollaborate.setOnClickListener(onBtEmailClick);// collaborate

		View vBtCheckUpdate = findViewById(R.id.setting_about_version);
		vBtCheckUpdate.setOnClickListener(onCheckUpdateClick);

		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		versioncode = "";
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versioncode = packInfo.versionName + "." + packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvVersion = (TextView) findViewById(R.id.setting_about_tv_versioncode);
		tvVersion.setText(versioncode);

		TextView tbtPrivacy = (TextView) findViewById(R.id.tvbt_privacy);
		tbtPrivacy.setOnClickListener(onPrivacyClick);

		TextView tbtTerms = (TextView) findViewById(R.id.tvbt_terms);
		tbtTerms.setOnClickListener(onTermsClick);
	}

	private View.OnClickListener onBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back: {
				aniFinish();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * One listener serves three rows; the view id picks the mailto address, subject and body.
	 */
	private View.OnClickListener onBtEmailClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// For an unknown view id, uri stays null and subject and body stay empty, yet the
			// intent is still built and started below.
			Uri uri = null;
			String subject = "";
			String content = "";
			switch (v.getId()) {
			case R.id.setting_about_suggest: {
				uri = Uri.parse("mailto:" + getString(R.string.label_suggest_email));
				try {
					// The subject follows the form
					// "<label>-(<versioncode>-<model>-Android-<sdk>-<release>)", e.g.
					// "<label>-(2.1.35-<model>-Android-30-11)". If building it throws, the subject
					// stays empty and the email is still sent.
					String devModel = Build.MODEL;
					String devOs = "Android-" + Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE;
					subject = getString(R.string.label_suggest) + "-(" + versioncode + "-" + devModel + "-" + devOs
							+ ")";
				} catch (Exception e) {

				}
				content = getString(R.string.tip_mail_content_suggest);
				break;
			}
			case R.id.setting_about_join: {
				uri = Uri.parse("mailto:" + getString(R.string.label_join_email));
				subject = getString(R.string.label_join);
				content = getString(R.string.tip_mail_content_join);
				break;
			}
			case R.id.setting_about_collaborate: {
				uri = Uri.parse("mailto:" + getString(R.string.label_collabrate_email));
				subject = getString(R.string.label_collabrate);
				content = getString(R.string.tip_mail_content_collabrate);
				break;
			}
			default:
				break;
			}
			// Any exception from starting the intent, such as no app handling mailto, is caught
			// and shown as the no-email-client toast.
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				startActivity(emailIntent);
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.tip_no_email_client, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener onCheckUpdateClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A new helper is created on each tap and checkUpdate is called with the argument 2.
			SoftUpdateHelper softUpdateHelper = new SoftUpdateHelper(mContext);
			softUpdateHelper.checkUpdate(2);
		}
	};

	private View.OnClickListener onPrivacyClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The privacy and terms listeners launch AcWebContainer the same way; only the
			// url_to_open and web_title extras differ.
			Intent intentHelp = new Intent();
			Bundle b = new Bundle();
			b.putString("url_to_open", "http://www.appsite.example/intro/m-detail.php?type=privacy&?p=A");
			b.putString("web_title", getString(R.string.wintitle_privacy));
			intentHelp.putExtras(b);
			intentHelp.setClass(mContext, AcWebContainer.class);
			startActivity(intentHelp);
			// The web page slides in with right_in while this screen stays in place.
			overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	private View.OnClickListener onTermsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intentHelp = new Intent();
			Bundle b = new Bundle();
			// Same launch as the privacy link, with type=service in the URL and the terms window
			// title.
			b.putString("url_to_open", "http://www.appsite.example/intro/m-detail.php?type=service&?p=A");
			b.putString("web_title", getString(R.string.wintitle_terms));
			intentHelp.putExtras(b);
			intentHelp.setClass(mContext, AcWebContainer.class);
			startActivity(intentHelp);
			overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * finish() already requests its own transition; this call then asks for stay/right_out right
	 * after it.
	 */
	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
