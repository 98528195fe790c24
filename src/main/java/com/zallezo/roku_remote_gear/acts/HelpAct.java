/*
 * Help screen: shows the help_act layout, and openAbout starts AboutAct.
 */
package com.zallezo.roku_remote_gear.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallezo.roku_remote_gear.R;

public class HelpAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_act);
	}

	/**
	 * The View parameter is the shape a layout's onClick attribute needs; the view itself is not
	 * used.
	 */
	public void openAbout(View v) {
		startActivity(new Intent(this, AboutAct.class));
	}
}
