package com.velveza.aidata.phone.share;

import android.app.Activity;
import android.os.Bundle;

/**
 * End of the share flow: started in a cleared task, it closes at once and so leaves nothing of the
 * flow behind.
 */
public class ShareFinish extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
