/*
 * Checks the app's enums against each other and against codes already in use: each cloud's action
 * value maps back to the same member type, every member type has a namesake in the drive helpers'
 * enum, action values are distinct and avoid the taken request and result codes, and file kinds
 * are found from extensions, file names, MIME types and NAS types.
 */
package com.velveza.aidata.phone.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class EnumTest {

    @Test
    public void cloudTypeExtraReadsTheSameUnderBothEnums() {
        // An EnumAct value read back with EnumMember.Type.getKey gives the member type of the same
        // cloud, so one extra can be read under either enum.
        assertEquals(EnumMember.Type.Velveza, EnumMember.Type.getKey(EnumAct.CloudFromVelveza.getValue()));
        assertEquals(EnumMember.Type.FTP, EnumMember.Type.getKey(EnumAct.CloudFromFTP.getValue()));
        assertEquals(EnumMember.Type.Dropbox, EnumMember.Type.getKey(EnumAct.CloudFromDropbox.getValue()));
        assertEquals(EnumMember.Type.GoogleDrive, EnumMember.Type.getKey(EnumAct.CloudFromGoogleDrive.getValue()));
        assertEquals(EnumMember.Type.BoxNet, EnumMember.Type.getKey(EnumAct.CloudFromBoxNet.getValue()));
        // For EZSYNC the mapping is checked the other way, from the member type's value to
        // EnumAct.
        assertEquals(EnumAct.EZSYNC, EnumAct.getKey(EnumMember.Type.EZSYNC.getValue()));
        for (EnumMember.Type type : EnumMember.Type.values()) {
            // valueOf throws IllegalArgumentException for a name it lacks, so every member type
            // must exist by name in the drive helpers' enum.
            assertNotNull(com.velveza.drive_helpers.EnumMember.Type.valueOf(type.name()));
        }
    }

    @Test
    public void valuesUsedAsRequestAndResultCodesAvoidTheOtherCodes() {
        // These are codes already used elsewhere; -1, 0 and 1 match Activity's RESULT_OK,
        // RESULT_CANCELED and RESULT_FIRST_USER.
        List<Integer> taken = Arrays.asList(-1, 0, 1, 101, 102, 103, 201, 1234, 9999, 20136, 20137);
        HashSet<Integer> acts = new HashSet<>();
        for (EnumAct act : EnumAct.values()) {
            assertFalse(act.name(), taken.contains(act.getValue()));
            acts.add(act.getValue());
        }
        // The set drops repeats, so a size equal to the number of actions means no two actions
        // share a value.
        assertEquals(EnumAct.values().length, acts.size());
        // Member types only have to avoid the taken codes; they are not checked for repeats.
        for (EnumMember.Type type : EnumMember.Type.values()) {
            assertFalse(type.name(), taken.contains(type.getValue()));
        }
    }

    @Test
    public void kindMapsExtensionsMimeTypesAndNasTypes() {
        // The upper-case extension MP3 still gives Music.
        assertEquals(EnumFile.Kind.Music, EnumFile.Kind.getFileType("MP3"));
        assertEquals(EnumFile.Kind.Image, EnumFile.Kind.getKey("image/jpeg"));
        // A name with several dots is judged by its last extension, mp4.
        assertEquals(EnumFile.Kind.Video, EnumFile.Kind.getFileTypeByFileName("holiday.2019.mp4"));
        assertEquals(EnumFile.Kind.Folder, EnumFile.Kind.getKey("dir"));
        assertEquals(EnumFile.Kind.Compress, EnumFile.Kind.getFileTypeByFileName("backup.zip"));
        // A name with no extension falls back to Other, and so does a null type.
        assertEquals(EnumFile.Kind.Other, EnumFile.Kind.getFileTypeByFileName("README"));
        assertEquals(EnumFile.Kind.Other, EnumFile.Kind.getKey((String) null));
        // Text's own value read back through getKey gives Text.
        assertEquals(EnumFile.Kind.Text, EnumFile.Kind.getKey(EnumFile.Kind.Text.getValue()));
    }
}
