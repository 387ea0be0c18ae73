package com.velveza.aidata.phone.module.api.files.result;

/** One entry of a folder listing; path is the full path on the NAS and serves as the item id. */
public class RetAiDataGetListData {
    private String path;
    private String name;
    /** "dir" for a folder, else the file's extension without the dot. */
    private String type;
    private long size;
    private String modify_time;
    private boolean acl_enable;
    private int item_type;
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

    public int getItemType() {
        return item_type;
    }

    public String getPermissionAcl() {
        return permission_acl;
    }
}
