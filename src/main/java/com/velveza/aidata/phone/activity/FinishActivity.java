package com.velveza.aidata.phone.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a cleared task to leave the app: it finishes at once, so nothing of the app stays open.
 */
public class FinishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
