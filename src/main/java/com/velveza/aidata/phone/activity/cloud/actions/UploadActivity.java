package com.velveza.aidata.phone.activity.cloud.actions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.cloud.FileListUploadActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.UtilUpload;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The upload picker FileListActivity opens on a remote folder ("cloud_type", "member",
 * "folder_path"). It asks where the local files come from, lets FileListUploadActivity pick them,
 * then queues them for that folder through UtilUpload and returns RESULT_OK.
 */
public class UploadActivity extends BaseActivity {

    /** Request codes of the picker levels; FileListUploadActivity passes a child's choice up on them. */
    public static final int RESULT_LOAD_FAVORITE = 0x2101;
    public static final int RESULT_LOAD_IMAGE = 0x2102;
    public static final int RESULT_GET_IMAGE_PATH = 0x2103;

    private static final EnumFile.Actions[] SOURCES = {EnumFile.Actions.Gallery, EnumFile.Actions.Favorite, EnumFile.Actions.Path};

    private EnumMember.Type mCloudType;
    private Member mMember;
    private String mTargetPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        ((AiDataApp) getApplication()).addUploadActivity(this);

        mCloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
        mMember = (Member) getIntent().getSerializableExtra("member");
        mTargetPath = getIntent().getStringExtra("folder_path");

        ListView sources = (ListView) findViewById(R.id.lsv_upload_source);
        sources.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.upload_from_gallery), getString(R.string.upload_from_favorite), getString(R.string.upload_from_storage)}));
        sources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(SOURCES[position]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        HelperSetting.setLockScreen(this);
    }

    /**
     * The remote folder_path is not passed on: FileListUploadActivity reads folder_path as a local
     * folder. Device storage starts at the storage root.
     */
    private void pick(EnumFile.Actions source) {
        int request = source == EnumFile.Actions.Gallery ? RESULT_LOAD_IMAGE : RESULT_LOAD_FAVORITE;
        Intent intent = new Intent(this, FileListUploadActivity.class);
        intent.putExtra("actions_type", source.getValue());
        intent.putExtra("actions_request", request);
        intent.putExtra("cloud_type", mCloudType.getValue());
        if (source == EnumFile.Actions.Path) {
            intent.putExtra("folder_path", Environment.getExternalStorageDirectory().getPath());
        }
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra("is_upload", false)) {
            return;
        }
        String[] paths = data.getStringArrayExtra("upload_file");
        ArrayList<FileData> files = new ArrayList<FileData>();
        for (String path : paths == null ? new String[0] : paths) {
            File file = new File(path);
            FileData item = new FileData();
            item.setId(path);
            item.setName(file.getName());
            item.setSize(Double.valueOf(file.length()));
            item.setKind(file.isDirectory() ? EnumFile.Kind.Folder : EnumFile.Kind.Other);
            files.add(item);
        }
        if (files.size() > 0) {
            UtilUpload upload = UtilUpload.getInstance(this);
            upload.setCloudType(mCloudType.name(), mMember);
            upload.setUploadTarget(mTargetPath);
            upload.initialUpload(this, files);
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
