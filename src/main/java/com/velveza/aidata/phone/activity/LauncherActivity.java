package com.velveza.aidata.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start (MAIN/LAUNCHER) and its restart after a lost session: opens the server list in a
 * new task, asking it to try the auto sign-in, and finishes.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CloudActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("from_launcher", true);
		startActivity(intent);
		finish();
	}
}
