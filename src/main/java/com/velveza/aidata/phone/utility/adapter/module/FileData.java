/*
 * Holds one file or folder entry (ids, names, paths, links, kind, sizes, times, ACL values and
 * thumbnail state) and can be serialized. The kind is kept as an int and turned back into an
 * EnumFile.Kind when read. Display text for size and time comes from HelperFile and HelperTimer.
 * getItemType reclassifies recycle-bin entries from the id and the server version, and stores its
 * answer in the item.
 */
package com.velveza.aidata.phone.utility.adapter.module;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperTimer;

import java.io.Serializable;

public class FileData implements Serializable {
    private String mId;

    /**
     * Kept fixed so that instances serialized earlier still deserialize after the class changes.
     */
    private static final long serialVersionUID = 2686900346953801081L;
    private boolean mIsChecked = false;
    private String mName;
    private String mPath;
    private String mParentId;
    private String mParentName;
    private String mLink;
    private String mShareLinek;
    private int mKind;
    private int mKindResource;
    /**
     * Boxed, so getSize throws NullPointerException while no size is set. mByteSize is a separate
     * value that this class does not keep in step with it.
     */
    private Double mSize;
    private long mByteSize;
    private String mSizeWithUnit;
    private String mModifyTime;
    private boolean mOpenMenu = false;
    private boolean mAclEnable = false;
    private String mAclPermission = "8127";
    private String mAiFileType;
    private int mItemType = 1;//1 = data, 2 = file in recycle bin, 4 = folder in recycle bin, 8 = recycle bin folder
    private String ezSyncUid;

    private int mOffset;
    private String mThumbnailPath;
    private int thumbnailStatus;

    public boolean isNeedCheckThumbnail() {
        return needCheckThumbnail;
    }

    public void setNeedCheckThumbnail(boolean needCheckThumbnail) {
        this.needCheckThumbnail = needCheckThumbnail;
    }

    private boolean needCheckThumbnail;

    public void setChecked(boolean checked) {
        mIsChecked = checked;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDownloadLink(String link) {
        mLink = link;
    }

    public String getDownloadLink() {
        // Callers get "" instead of null when no link is set, and getShareLink does the same.
        return mLink == null ? "" : mLink;
    }

    public void setShareLink(String link) {
        mShareLinek = link;
    }

    public String getShareLink() {
        return mShareLinek == null ? "" : mShareLinek;
    }

    public void setFilePath(String path) {
        mPath = path;
    }

    public String getFilePath() {
        return mPath;
    }

    /** The folder holding the item, where the item's id does not name it (Box). */
    public void setParent(String id, String name) {
        mParentId = id;
        mParentName = name;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getParentName() {
        return mParentName;
    }


    /**
     * Only the int value is kept, and getKind converts it back through EnumFile.Kind.getKey.
     */
    public void setKind(EnumFile.Kind kind) {
        mKind = kind.getValue();
    }

    public void setFileTypeByMimeType(String mimeType) {
        mKind = EnumFile.Kind.getFileType(mimeType).getValue();
    }

    public void setFileTypeByFileName(String fileName) {
        mKind = EnumFile.Kind.getFileTypeByFileName(fileName).getValue();
    }

    public EnumFile.Kind getKind() {
        return EnumFile.Kind.getKey(mKind);
    }

    public void setAiFileType(String aiFileType) {
        mAiFileType = aiFileType;
    }

    public String getAiType() {
        return mAiFileType;
    }

    public void setKindRes(int res) {
        mKindResource = res;
    }

    public int getKindRes() {
        return mKindResource;
    }

    public void setSize(Double size) {
        mSize = size;
    }

    public void setSize(String size) {
        // Parsed with Double.valueOf, so a non-numeric string throws NumberFormatException and the
        // old size stays.
        mSize = Double.valueOf(size);
    }

    public String getFileSize() {
        return HelperFile.getSizeWithUnit(mSize);
    }

    public double getSize() {
        return mSize;
    }

    public long getByteSize() {
        return mByteSize;
    }

    public void setByteSize(long mByteSize) {
        this.mByteSize = mByteSize;
    }

    public void setSizeWithUnit(String size) {
        mSizeWithUnit = size;
    }

    public String getSizeWithUnit() {
        return mSizeWithUnit;
    }

    public void setModifyTime(String time) {
        mModifyTime = time;
    }

    public void setModifyTime(long time) {
        // The long form is turned into text by HelperTimer, while the String overload stores its
        // text unchanged.
        mModifyTime = HelperTimer.parseToAppFormat(time);
    }

    public String getModifyTime() {
        return mModifyTime;
    }

    public void setOpenMenu(boolean status) {
        mOpenMenu = status;
    }

    public Boolean isOpenMenu() {
        return mOpenMenu;
    }

    public void setAclEnable(boolean status) {
        mAclEnable = status;
    }

    public Boolean isAclEnable() {
        return mAclEnable;
    }

    public void setAclPermission(String value) {
        mAclPermission = value;
    }

    public String getAclPermission() {
        return mAclPermission;
    }

    public void setItemType(int type) {
        mItemType = type;
    }

    public int getItemType() {
        // A server below version 250 always gets 1, whatever was stored. From 250 on, an item
        // still marked 1 whose id contains "#Recycle" is reclassified and the new value is kept:
        // an id ending in "#Recycle" gives 8, a folder under it gives 4, and anything else gives
        // 2. For example, a file with id "/a#Recycle/b.txt" gives 2. getVersion must parse as an
        // int.
        if (Integer.parseInt(HelperLogin.getVersion()) >= 250) {
            if (mItemType == 1 && mId.contains("#Recycle")) {
                if (mId.endsWith("#Recycle")) {
                    mItemType = 8;
                } else if (getKind().equals(EnumFile.Kind.Folder)) {
                    mItemType = 4;
                } else {
                    mItemType = 2;
                }
            }
            return mItemType;
        }
        return 1;
    }


    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String mThumbnailPath) {
        this.mThumbnailPath = mThumbnailPath;
    }

    public String getEzSyncUid() {
        return ezSyncUid;
    }

    public void setEzSyncUid(String ezSyncUid) {
        this.ezSyncUid = ezSyncUid;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public int getThumbnailStatus() {
        return thumbnailStatus;
    }

    public void setThumbnailStatus(int thumbnailStatus) {
        this.thumbnailStatus = thumbnailStatus;
    }
}
