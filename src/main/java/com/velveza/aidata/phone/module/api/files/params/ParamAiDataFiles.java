package com.velveza.aidata.phone.module.api.files.params;

import com.velveza.aidata.phone.enumeration.EnumAiData;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Query strings ("k=v&k=v", act first, sid last) for fileExplorer.cgi, download.cgi, upload.cgi
 * and recyclebin.cgi. Every value is URL-encoded here (UTF-8, space as %20), so callers pass raw
 * paths and names. Several files or entries are joined with "///" in one "file" value.
 */
public class ParamAiDataFiles {

    public static final String SPLIT = "///";

    /** Sort keys for the list/search sort index: 0 name, 1 type, 2 size, 3 date; +4 descending. */
    private static final String[] SORT_KEYS = {"name", "type", "size", "date"};

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String sid(Member member) {
        return "&sid=" + encode(member.getSid());
    }

    private static String sort(int sortType) {
        int index = (sortType < 0 || sortType > 7) ? 0 : sortType;
        return "&sort=" + SORT_KEYS[index % 4] + "&order=" + (index >= 4 ? "desc" : "asc");
    }

    /** The folder part of an item id: "/Public/a/b.txt" gives "/Public/a"; a top-level id gives "/". */
    public static String getParentPath(String id) {
        int slash = id.lastIndexOf('/');
        return slash <= 0 ? "/" : id.substring(0, slash);
    }

    private static String joinNames(ArrayList<FileData> files, boolean checkedOnly) {
        StringBuilder sb = new StringBuilder();
        for (FileData file : files) {
            if (checkedOnly && !file.isChecked()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SPLIT);
            }
            sb.append(file.getName());
        }
        return sb.toString();
    }

    private static int count(ArrayList<FileData> files, boolean checkedOnly) {
        int n = 0;
        for (FileData file : files) {
            if (!checkedOnly || file.isChecked()) {
                n++;
            }
        }
        return n;
    }

    public static String getAiCloudParam(Member member, String type) {
        return "act=get_tree&type=" + encode(type) + sid(member);
    }

    /** filter null or empty lists everything. */
    public static String getFileList(Member member, String path, int start, int limit, String filter, int sortType) {
        return "act=get_file_list&path=" + encode(path) + "&start=" + start + "&limit=" + limit
                + ((filter == null || filter.isEmpty()) ? "" : "&filter=" + encode(filter))
                + sort(sortType) + sid(member);
    }

    /** Search of the whole NAS. */
    public static String getSearchAllFileList(Member member, String keyword) {
        return "act=search&keyword=" + encode(keyword) + sid(member);
    }

    /** Search under one folder. */
    public static String getSearchAllFileList(Member member, String keyword, String path) {
        return "act=search&keyword=" + encode(keyword) + "&path=" + encode(path) + sid(member);
    }

    public static String getSearchStatus(Member member, String pid) {
        return "act=search_status&pid=" + encode(pid) + sid(member);
    }

    public static String getSearchList(Member member, String searchlist, int sortType) {
        return "act=search_list&searchlist=" + encode(searchlist) + sort(sortType) + sid(member);
    }

    public static String getCreateFolder(Member member, String parent, String name) {
        return "act=createdir&dest_path=" + encode(parent) + "&dest_folder=" + encode(name) + sid(member);
    }

    public static String getRename(Member member, String dir, String oldName, String newName) {
        return "act=rename&path=" + encode(dir) + "&source_name=" + encode(oldName)
                + "&dest_name=" + encode(newName) + sid(member);
    }

    /** The request part of a delete; the names go separately through getFileWithSplit. */
    public static String getDelete(Member member, String parentDir, int total) {
        return "act=delete&path=" + encode(parentDir) + "&total=" + total + sid(member);
    }

    /** The "file" part naming one item of the folder. */
    public static String getFileWithSplit(FileData file) {
        return "file=" + encode(file.getName());
    }

    /** The raw names joined by "///": a request body the *Extract calls send as its "file" value. */
    public static String getFileListWithSplit(ArrayList<FileData> files) {
        return joinNames(files, false);
    }

    /**
     * Restores the checked items of one recycle-bin folder. mode: 0 refuse a clash, 1 skip,
     * 2 overwrite, 4 keep both.
     */
    public static String getRecycleRestoreParam(Member member, ArrayList<FileData> fileList, int mode) {
        String path = "/";
        for (FileData file : fileList) {
            if (file.isChecked()) {
                path = getParentPath(file.getId());
                break;
            }
        }
        return "act=restore&path=" + encode(path) + "&file=" + encode(joinNames(fileList, true))
                + "&total=" + count(fileList, true) + "&conflict=" + mode + sid(member);
    }

    public static String getRecycleEmptyParam(Member member, String share) {
        return "act=empty&share=" + encode(share) + sid(member);
    }

    /**
     * Compresses the named items of the current folder (their names go in the request body).
     * dst "-1" = the current folder. A password of null, "" or "-1" means none.
     */
    public static String getCompressFile(Member member, String name, ArrayList<FileData> files, String type, String dst,
                                         int speed, int encrypt, String password) {
        String path = files.isEmpty() ? "/" : getParentPath(files.get(0).getId());
        return "act=compress&path=" + encode(path) + "&name=" + encode(name) + "&type=" + encode(type)
                + "&dest_path=" + encode(dst) + "&speed=" + speed + "&encrypt=" + encrypt
                + ((password == null || password.isEmpty() || password.equals("-1")) ? "" : "&password=" + encode(password))
                + "&total=" + files.size() + sid(member);
    }

    /**
     * Extracts archive (in dir) into dst. With partial entries, only those (the body's "file"
     * value) are extracted. A password "-1" means none.
     */
    public static String getExtractFile(Member member, String dir, String archive, String type, String dst, double size,
                                        String updatePath, String password, ArrayList<String> partial) {
        boolean isPartial = partial != null && partial.size() > 0;
        return "act=extract&path=" + encode(dir) + "&archive=" + encode(archive) + "&type=" + encode(type)
                + "&dest_path=" + encode(dst) + "&size=" + (long) size
                + (updatePath == null ? "" : "&update_path=" + encode(updatePath))
                + ((password == null || password.equals("-1")) ? "" : "&password=" + encode(password))
                + (isPartial ? "&partial=1" : "") + sid(member);
    }

    /** Entries of archive (in dir); a password of null or "-1" means none. */
    public static String getCompressList(Member member, String dir, String archive, String password) {
        return "act=list_archive&path=" + encode(dir) + "&archive=" + encode(archive)
                + ((password == null || password.equals("-1")) ? "" : "&password=" + encode(password)) + sid(member);
    }

    public static String getCompressFileStatus(Member member, String pid) {
        return "act=compress_status&pid=" + encode(pid) + sid(member);
    }

    public static String getStopCompressExtract(Member member, String pid) {
        return "act=stop_compress&pid=" + encode(pid) + sid(member);
    }

    /** Copies (or moves) the checked items of the list into dest; overwrite replaces clashing ones. */
    public static String getCopyOrMove(Member member, boolean isMove, ArrayList<FileData> files, String dest, boolean overwrite) {
        String path = "/";
        for (FileData file : files) {
            if (file.isChecked()) {
                path = getParentPath(file.getId());
                break;
            }
        }
        return "act=" + (isMove ? "move" : "copy") + "&path=" + encode(path) + "&file=" + encode(joinNames(files, true))
                + "&total=" + count(files, true) + "&dest_path=" + encode(dest) + "&overwrite=" + (overwrite ? 1 : 0)
                + sid(member);
    }

    public static String getCopyOrMoveStatus(Member member, String pid) {
        return "act=copy_progress&pid=" + encode(pid) + sid(member);
    }

    /** ids: full paths joined by "///". */
    public static String getFilePropertiesParam(Member member, String ids, String parent, int count) {
        return "act=get_properties&path=" + encode(parent) + "&file=" + encode(ids) + "&total=" + count + sid(member);
    }

    public static String getFilePropertiesProgressParam(Member member, String pid) {
        return "act=properties_status&pid=" + encode(pid) + sid(member);
    }

    /**
     * Links for the checked items (all items when none is checked). type: 0 relative ("d-HH"),
     * 1 until a date ("MM-dd-yyyy-HH-mm"), 2 forever. access: 0 LAN, 1 WAN. zip 1: one link for all.
     */
    public static String getShareLinkParam(Member member, String format, ArrayList<FileData> files, int type, String endDate,
                                           String password, int access, int zip) {
        boolean checkedOnly = count(files, true) > 0;
        String path = "/";
        for (FileData file : files) {
            if (!checkedOnly || file.isChecked()) {
                path = getParentPath(file.getId());
                break;
            }
        }
        return "act=share_link&path=" + encode(path) + "&file=" + encode(joinNames(files, checkedOnly))
                + "&total=" + count(files, checkedOnly) + "&expire_type=" + type + "&expire_time=" + encode(endDate)
                + "&format=" + encode(format) + "&password=" + encode(password) + "&access=" + access
                + "&zip=" + zip + sid(member);
    }

    /** download.cgi: one item by its id (full path) and name. */
    public static String getDownload(Member member, String id, String name, int total) {
        return "act=download&path=" + encode(getParentPath(id)) + "&file=" + encode(name) + "&total=" + total + sid(member);
    }

    /** download.cgi on servers before 3.2.2: a small preview image of one item. */
    public static String getPreviewFileParam(Member member, String id, String name) {
        return "act=preview&path=" + encode(getParentPath(id)) + "&file=" + encode(name) + sid(member);
    }

    /** upload.cgi into target. */
    public static String getUpload(Member member, String target, EnumAiData.Overwrite overwrite) {
        return "act=upload&overwrite=" + (overwrite == EnumAiData.Overwrite.Overwrite ? 1 : 0)
                + "&path=" + encode(target) + sid(member);
    }
}
