package com.velveza.aidata.phone.utility.helper;

/**
 * Access rights of a NAS file or folder, as the server sends them in "permission_acl": a decimal
 * bit mask of the 13 NFSv4-style rights, 8191 when every bit is set. FileData's default "8127"
 * lacks only DELETE_CHILD (64).
 */
public class HelperAclPrivilegeChecker {
    public static final int ASACL_PERM_READ_DATA_OR_LIST_DIR = 1;
    public static final int ASACL_PERM_WRITE_DATA_OR_ADD_FILE = 2;
    public static final int ASACL_PERM_APPEND_DATA_OR_ADD_DIR = 4;
    public static final int ASACL_PERM_EXECUTE_OR_TRAVERSE = 32;
    public static final int ASACL_PERM_DELETE = 512;

    /** True when every bit of the asked right is in the granted mask. */
    public static boolean checkAclPrivilege(int privilege, int permission) {
        return (privilege & permission) == permission;
    }
}
