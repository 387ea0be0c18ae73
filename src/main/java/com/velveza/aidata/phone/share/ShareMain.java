/*
 * Entry activity for content shared into the app: it first asks for external storage read and
 * write permission and closes if that is refused. After that it stores the incoming intent, its
 * extras and the file paths resolved from the shared stream uris in static fields of AiDataApp,
 * then opens the file index screen or the cloud screen and finishes. Sharing one item reads a
 * single stream uri, and any other action reads a list. If the first uri is null or any path can't
 * be resolved, the stored share is cleared instead.
 */
package com.velveza.aidata.phone.share;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.library.PermissionHelper;
import com.velveza.library.login.LoginTool;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class ShareMain extends PermissionHelper {
    
    public static final int SHARE_RESULT = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_main);

        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // The permission answer comes back through this callback, and setShareResult runs only
        // when both permissions are granted.
        checkPermission(permissions, new OnCheckPermissionDonListener() {
            @Override
            public void done(boolean allow) {
                if (allow) {
                    setShareResult();
                }
                else
                {
                    finish();
                }
            }
        });
    }

    //接到分享東西，暫存在 AiDataApp中 靜態變數。
    private void setShareResult() {

        // A new LoginTool is attached to the app on every share before any screen is opened.
        AiDataApp mApp = (AiDataApp) getApplicationContext();
        mApp.setLoginTool(new LoginTool(mApp));
        // These static fields are overwritten on each share and are how later screens read what
        // was shared.
        AiDataApp.share_bundle = this.getIntent().getExtras();
        AiDataApp.share_intent = this.getIntent();

        ArrayList<Uri> imageUris = new ArrayList<>();

        try {
            // ACTION_SEND carries one uri, and a missing extra adds null to the list, which the
            // check below turns into an abort; any other action is read as a uri list.
            if (Intent.ACTION_SEND.equals(AiDataApp.share_intent.getAction())) {
                Uri imageUri = AiDataApp.share_intent.getParcelableExtra(Intent.EXTRA_STREAM);
                imageUris.add(imageUri);
            } else {
                imageUris = AiDataApp.share_intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A share without a stream list is a share of nothing.
        if (imageUris == null) {
            imageUris = new ArrayList<>();
        }


        if(AiDataApp.mShareUris == null){
            AiDataApp.mShareUris = new ArrayList<>();
        }

        // Cleared so paths from an earlier share never remain; the paths are added in the same
        // order as imageUris.
        AiDataApp.mShareUris.clear();
        
        for (int i = 0; i < imageUris.size(); i++) {
            AiDataApp.mShareUris.add(getRealPathFromURI(this, imageUris.get(i)));
        }

        // With zero uris nothing is aborted, and the next screen opens with an empty mShareUris.
        if (imageUris.size() > 0) {
            // A null first uri, or a uri whose file path can't be read, aborts the share and
            // clears the stored intent and extras so later screens see no share.
            if (imageUris.get(0) == null || AiDataApp.mShareUris.contains(null)) {
                AiDataApp.share_bundle = null;
                AiDataApp.share_intent = null;

                Toast.makeText(this, this.getString(R.string.FILE_NOT_EXIST_OR_NOT_SUPPORT), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        Intent fileExplorer = new Intent();
        fileExplorer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent intent;
        // Logged in: go straight to the Velveza cloud file index with the current member.
        // Otherwise go to the cloud screen as if opened from the launcher.
        if (AiDataApp.isLogin) {
            intent = new Intent(ShareMain.this, FileIndexActivity.class);
            intent.putExtra("cloud_type", EnumAct.CloudFromVelveza.getValue());
            intent.putExtra("member", AiDataApp.getCurrentMember());
        } else {
            intent = new Intent(ShareMain.this, CloudActivity.class);
            intent.putExtra("from_launcher", true);
        }

        startActivity(intent);
        finish();
    }

    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return contentUri.toString().replace("file://", "");
            }
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return and the exception, so the cursor is
            // always closed once opened.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

   
}
