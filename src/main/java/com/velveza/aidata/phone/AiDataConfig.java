/*
 * Shared constants: the preference file name for app state, storage sub-paths, the UI layout
 * states, and the name, table and version of the member and loader databases.
 */
package com.velveza.aidata.phone;

public class AiDataConfig {
    // DEBUG Mode
    public static final boolean DEBUG = true;

    public static final String PREFS_NAME_AIDATA_STATE = "AiData_State";

    // PATH
    public static final String PATH_ROOT = "/velveza";
    /**
     * Joins to "/aidata/fav"; PATH_TEMP shares the same "/aidata" prefix.
     */
    public static final String PATH_AIDATA = "/aidata" + "/fav";
    public static final String PATH_TEMP = "/aidata" + "/temp";

    // STATE
    public enum UIType { ONE_FRAME, TWO_FRAMES, OPEN_LIST, FULL_MODE, NONE };

    //database member type
    public static final String DB_NAME_MEMBER = "aidata.db.member";
    public static final String DB_TAB_MEMBER = "Member";
    public static final int DB_VER_MEMBER = 8;

    //database loader type
    public static final String DB_NAME_LOADER = "aidata.db.loader";
    public static final String DB_TAB_LOADER = "Loader";
    public static final int DB_VER_LOADER = 2;
}
