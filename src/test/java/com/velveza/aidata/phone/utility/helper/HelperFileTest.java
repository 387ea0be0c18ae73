/*
 * Checks HelperFile's local helpers: listing a folder into FileData entries, formatting byte
 * counts with a unit, and finding a name already taken in a target list. Each test builds its own
 * files in a TemporaryFolder or in memory, so no state is shared between tests.
 */
package com.velveza.aidata.phone.utility.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelperFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsAFolderByPathKindAndSizeLeavingHiddenOut() throws Exception {
        File root = tmp.newFolder("Pictures");
        // Two folders and one file; the dot-named folder is expected to be left out, so two
        // entries remain.
        new File(root, "trip").mkdir();
        new File(root, ".thumbnails").mkdir();
        // 1536 bytes is 1.5 × 1024, expected to read as 1.5 KB.
        FileOutputStream out = new FileOutputStream(new File(root, "a.JPG"));
        out.write(new byte[1536]);
        out.close();

        ArrayList<FileData> list = HelperFile.getFileList(root);
        assertEquals(2, list.size());
        for (FileData file : list) {
            // Each entry's id is its absolute path, so it can be passed back as a path.
            assertEquals(new File(root, file.getName()).getAbsolutePath(), file.getId());
            if (file.getName().equals("trip")) {
                assertEquals(EnumFile.Kind.Folder, file.getKind());
            } else {
                // The upper-case .JPG extension must still be classed as an image.
                assertEquals(EnumFile.Kind.Image, file.getKind());
                assertEquals("1.5 KB", file.getFileSize());
            }
        }
        // A missing folder: empty from a File (the gallery adds to it), null from a path.
        assertTrue(HelperFile.getFileList(new File(root, "none")).isEmpty());
        assertNull(HelperFile.getFileList(new File(root, "none").getPath()));
    }

    @Test
    public void sizesTakeTheLargestUnitOf1024() {
        // 1023 stays in bytes with a grouping comma; 1024 is the first value shown in KB; 2.5 ×
        // 1024 × 1024 reads as 2.5 MB.
        assertEquals("1,023 Bytes", HelperFile.getSizeWithUnit(1023d));
        assertEquals("1 KB", HelperFile.getSizeWithUnit(1024d));
        assertEquals("2.5 MB", HelperFile.getSizeWithUnit(2.5 * 1024 * 1024));
        assertEquals("", HelperFile.getSizeWithUnit(null));
    }

    @Test
    public void aTakenNameIsRefusedOnlyWhenSameFileHandlingIsOff() {
        FileData existing = new FileData();
        existing.setName("report.txt");
        ArrayList<FileData> list = new ArrayList<FileData>();
        list.add(existing);
        FileData target = new FileData();
        target.setName("report.txt");

        // With same-file handling off, an exact name match returns error 5008.
        RetAiDataError error = HelperFile.checkSameName(RuntimeEnvironment.getApplication(), target, list, false);
        assertFalse(error.isSuccess());
        assertEquals(5008, error.getErrCode());
        // With it on, null means no error, even for the same name.
        assertNull(HelperFile.checkSameName(RuntimeEnvironment.getApplication(), target, list, true));
        // A name differing only in case is expected not to count as a match.
        target.setName("Report.txt");
        assertNull(HelperFile.checkSameName(RuntimeEnvironment.getApplication(), target, list, false));
    }
}
