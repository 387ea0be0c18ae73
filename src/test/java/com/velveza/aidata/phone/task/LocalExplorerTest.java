/*
 * Opens LocalExplorer from the download-folder entry in Settings on the NASdata folder. It checks
 * that only the three folders are listed, ordered so that "Photos 2" comes before "Photos 10". A
 * child explorer opened for "docs" is left with Back, and its cancelled result leaves the top
 * level open. Pressing OK then stores the folder the top level shows, sets RESULT_OK and finishes.
 */
package com.velveza.aidata.phone.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.setting.SettingsActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;
import com.velveza.ui.localhelper.LocalFilesItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J30: the download folder is chosen in LocalExplorer, opened from Settings' download-folder entry. */
@RunWith(RobolectricTestRunner.class)
public class LocalExplorerTest {

    /**
     * setup brings the explorer to a resumed, visible state on the given intent.
     */
    private static ActivityController<LocalExplorer> open(Intent intent) {
        return Robolectric.buildActivity(LocalExplorer.class, intent).setup();
    }

    private static String name(LocalExplorer explorer, int row) {
        ListView list = explorer.findViewById(R.id.listview);
        // Rows are LocalFilesItem entries, read by their name.
        return ((LocalFilesItem) list.getAdapter().getItem(row)).getName();
    }

    @Test
    public void okStoresTheFolderShownNotTheLastOpened() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "NASdata");
        for (String dir : new String[]{"Photos 10", "docs", "Photos 2"}) {
            new File(root, dir).mkdirs();
        }
        new File(root, "a.txt").createNewFile();
        // Settings' download-folder entry opens the chooser on NASdata.
        AiDataApp.setCurrentMember(new Member(EnumMember.Type.Velveza));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_setting_save_folder).performClick();
        LocalExplorer top = open(shadowOf(settings).getNextStartedActivity()).get();
        ListView list = top.findViewById(R.id.listview);
        // Three rows for the four entries: a.txt is not listed.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("docs|Photos 2|Photos 10", name(top, 0) + "|" + name(top, 1) + "|" + name(top, 2));

        // Into "docs" and Back: the child ends without a result and the top level stays open.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rlv_file_item).performClick();
        // Tapping a folder opens a child explorer for a result.
        Intent child = shadowOf(top).getNextStartedActivityForResult().intent;
        LocalExplorer docs = open(child).get();
        docs.onBackPressed();
        // Delivers the cancelled result that the child's Back would produce.
        shadowOf(top).receiveResult(child, Activity.RESULT_CANCELED, null);
        assertFalse(top.isFinishing());

        // goAction(null) is the OK press. The stored path must be NASdata, not docs.
        top.goAction(null);
        assertEquals(root.getPath(), new HelperSetting(top).getStoragePath());
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertTrue(top.isFinishing());
    }
}
