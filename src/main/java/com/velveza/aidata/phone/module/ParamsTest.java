/*
 * Supplies fixed sample data: login constants and three factory methods that build FileData lists.
 * Each call builds a new list of new FileData objects, so a caller can change the result without
 * affecting later calls.
 */
package com.velveza.aidata.phone.module;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.util.ArrayList;

public class ParamsTest {

    /**
     * These are compile-time String constants, so Java copies their values into the classes that
     * use them, and those classes must be recompiled to see a change.
     */
    public static final String LOGIN_HOST = "demo-nas.example";
    public static final String LOGIN_NAME = "admin";
    public static final String LOGIN_PW = "PASSWORD_PLACEHOLDER";
    public static final String LOGIN_ID = "demo-nas";

    public static final String LOGIN_ID1 = "apps";
    public static final String LOGIN_NAME1 = "admin";
    public static final String LOGIN_PW1 = "PASSWORD_PLACEHOLDER";
    /**
     * The {id} and {port} tokens are literal text in this constant; nothing here replaces them.
     */
    public static final String IP = "{id}.myasustor.com:{port}";

    /**
     * Returns two folder entries with ids "0" and "1" and no size or modify time.
     */
    public static final ArrayList<FileData> GET_FOLDER() {
        ArrayList<FileData> data = new ArrayList<FileData>();
        // temp is assigned a new FileData before each add, so every list entry is a distinct
        // object. Reusing one instance would fill the list with the same entry several times.
        FileData temp = new FileData();
        temp.setId("0");
        temp.setName("Public");
        temp.setKind(EnumFile.Kind.Folder);
        data.add(temp);
        temp = new FileData();
        temp.setId("1");
        temp.setName("Download");
        temp.setKind(EnumFile.Kind.Folder);
        data.add(temp);

        return data;
    }

    /**
     * Two folders come first, then three files whose sizes are display text such as "1.11 MB", in
     * contrast to the digit strings in GET_FAVORITE_FILES.
     */
    public static final ArrayList<FileData> GET_FILES() {
        ArrayList<FileData> data = new ArrayList<FileData>();
        FileData temp = new FileData();
        temp.setId("0");
        temp.setName("Folder1");
        temp.setKind(EnumFile.Kind.Folder);
        data.add(temp);
        temp = new FileData();
        temp.setId("1");
        temp.setName("Folder2");
        temp.setKind(EnumFile.Kind.Folder);
        data.add(temp);
        temp = new FileData();
        temp.setId("2");
        temp.setName("File1");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("1.11 MB");
        temp.setModifyTime("2013/12/31");
        data.add(temp);
        temp = new FileData();
        temp.setId("3");
        temp.setName("File2");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("2.22 MB");
        temp.setModifyTime("2013/12/31");
        data.add(temp);
        temp = new FileData();
        temp.setId("4");
        temp.setName("File3");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("3.33 MB");
        temp.setModifyTime("2013/12/31");
        data.add(temp);

        return data;
    }

    /**
     * Sizes here are digit strings of byte counts. The largest, "1324352329", still fits in an
     * int, whose maximum is 2147483647. Fav_File1 has Kind Folder yet still carries a size and
     * time.
     */
    public static final ArrayList<FileData> GET_FAVORITE_FILES() {
        ArrayList<FileData> data = new ArrayList<FileData>();
        FileData temp = new FileData();
        temp.setId("0");
        temp.setName("Fav_File1");
        temp.setKind(EnumFile.Kind.Folder);
        temp.setSize("1204000");
        temp.setModifyTime("12/21/2013 AM 08:31");
        data.add(temp);
        temp = new FileData();
        temp.setId("1");
        temp.setName("Fav_File2");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("2485011");
        temp.setModifyTime("12/21/2013 AM 08:31");
        data.add(temp);
        temp = new FileData();
        temp.setId("2");
        temp.setName("File1");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("23940581");
        temp.setModifyTime("12/21/2013 AM 08:31");
        data.add(temp);
        temp = new FileData();
        temp.setId("3");
        temp.setName("File2");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("41382945");
        temp.setModifyTime("12/21/2013 AM 08:31");
        data.add(temp);
        temp = new FileData();
        temp.setId("4");
        temp.setName("File3");
        temp.setKind(EnumFile.Kind.Other);
        temp.setSize("1324352329");
        temp.setModifyTime("12/21/2013 AM 08:31");
        data.add(temp);

        return data;
    }

}
