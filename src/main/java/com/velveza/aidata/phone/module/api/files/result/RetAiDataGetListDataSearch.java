/*
 * A search hit as Gson binds it from the reply's keys, with modify_time and acl_enable read
 * through getModifyTime and getAclEnable. A missing key leaves a string field null, size 0 and
 * acl_enable false, Java's field defaults.
 */
package com.velveza.aidata.phone.module.api.files.result;

/** One search hit: the keys of a listing entry without item_type. */
public class RetAiDataGetListDataSearch {
    private String path;
    private String name;
    private String type;
    private long size;
    private String modify_time;
    private boolean acl_enable;
    private String permission_acl;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public String getModifyTime() {
        return modify_time;
    }

    public boolean getAclEnable() {
        return acl_enable;
    }

    public String getPermissionAcl() {
        return permission_acl;
    }
}
