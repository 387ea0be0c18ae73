/*
 * Shows a copy screen with one cloud button; tapping it opens FileActionActivity and passes the
 * Copy action's integer value, so that screen starts in copy mode.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.nasdata.R;

public class FileCopySelectCloudActivity extends BaseActivity {

    private TextView mTxtTitle;
    private Button mBtnCloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_copy_select_cloud);

        setView();
    }

    private void setView() {
        mTxtTitle = ((TextView) findViewById(R.id.txt_header_title));
        mTxtTitle.setText(getString(R.string.title_copy));

        mBtnCloud = (Button) findViewById(R.id.btn_cloud);
        mBtnCloud.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i_copy = new Intent(FileCopySelectCloudActivity.this, FileActionActivity.class);
                // The action travels as the enum's integer value under the key "anywhere_door", so
                // any change to the key or the value must also be made where that extra is read.
                i_copy.putExtra("anywhere_door", EnumFile.Actions.Copy.getValue());
                startActivity(i_copy);
            }
        });
    }
}
