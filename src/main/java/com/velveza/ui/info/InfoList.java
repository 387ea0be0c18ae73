package com.velveza.ui.info;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveza.feedback.NasProperties;
import com.velveza.nasdata.R;

import java.util.ArrayList;

/**
 * About the app: its version, the device's Android version, the firmware and model of the NAS
 * signed in to last, and the open-source parts the app is built with.
 */
public class InfoList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_list);
		ArrayList<String> lines = new ArrayList<String>();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			lines.add(getString(R.string.app_name) + " " + getString(R.string.info_version, info.versionName, info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			lines.add(getString(R.string.app_name));
		}
		lines.add("Android " + Build.VERSION.RELEASE);
		if (NasProperties.model != null) {
			lines.add(getString(R.string.info_nas, NasProperties.model, NasProperties.version == null ? "" : NasProperties.version));
		}
		for (String part : getResources().getStringArray(R.array.info_open_source)) {
			lines.add(part);
		}
		((ListView) findViewById(R.id.lsv_info_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
	}
}
