/*
 * Shows the about screen, with a title that changes once premium is unlocked, the installed
 * version name and a block of clickable HTML links. A later intent carrying the shareApp URI opens
 * a plain-text share chooser.
 */
package com.zallezo.roku_remote_gear.acts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zallezo.roku_remote_gear.App;
import com.zallezo.roku_remote_gear.R;

public class AboutAct extends Activity {

	public void close(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dlg);

		App app = (App) getApplication();
		if (app.premiumUnlocked) {
			TextView txtApp = (TextView) findViewById(R.id.txtApp);
			txtApp.setText(R.string.instant_about_title);
		}

		// Falls back to 1.0 if the package lookup throws, so the version line still gets a value.
		String version = "1.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("REMOTE_GEAR", "AboutAct.onCreate.getPackageInfo", e);
		}
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText(getString(R.string.version, version));

		TextView links = (TextView) findViewById(R.id.txtLinks);
		links.setText(Html.fromHtml(getString(R.string.links)));
		// Without LinkMovementMethod the links parsed from the HTML would show but not respond to
		// taps.
		links.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Android calls this when an intent is delivered to an instance that is already running.
		super.onNewIntent(intent);
		try {
			String scheme = "com.zallezo.roku_remote_gear://shareApp";
			// Only an exact match of the whole data string opens the chooser, and other intents
			// are ignored. A failure to start it is logged instead of crashing.
			if (scheme.equals(intent.getDataString())) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_sub));
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
				startActivity(Intent.createChooser(share, getString(R.string.share_using)));
			}
		} catch (Exception e) {
			Log.e("REMOTE_GEAR", "AboutAct.onNewIntent", e);
		}
	}
}
