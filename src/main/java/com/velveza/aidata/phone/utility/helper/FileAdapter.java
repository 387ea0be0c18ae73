/*
 * Converts server listings and local java.io.File entries into FileData objects for the file
 * lists. The three server conversions copy the same fields item by item in the server's order.
 * They differ in the response type they read and in whether they apply the server version check.
 * The local-file methods read name, extension, size and time from the filesystem, and
 * setListByFile puts folders before files.
 */
package com.velveza.aidata.phone.utility.helper;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListData;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListDataSearch;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetTreeData;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter {

    /**
     * datas must not be null. Each entry's path becomes the FileData id.
     */
    public static final ArrayList<FileData> setListByAiDataTree(ArrayList<RetAiDataGetTreeData> datas)
    {
        ArrayList<FileData> result = new ArrayList<FileData>();

        FileData file;
        for(RetAiDataGetTreeData data : datas)
        {
            // The NAS marks its EzSync folder with type "ezsync"; it opens in the EzSync screen.
            file = "ezsync".equalsIgnoreCase(data.getType()) ? new EzSyncFile() : new FileData();
            file.setId( data.getPath());
            file.setName( data.getName());
            file.setKind( EnumFile.Kind.getKey(data.getType()));
            file.setAiFileType( data.getType());
            file.setSize((double)data.getSize());
            file.setModifyTime(data.getModifyTime());
            file.setAclEnable( data.getAclEnable());
            file.setItemType( data.getItemType());

            // older servers have no ACL; grant full permissions
            if (Integer.parseInt(HelperLogin.getVersion()) < 230) {
                file.setAclPermission("8191");
            } else {
                file.setAclPermission( data.getPermissionAcl());
            }

            result.add(file);
        }

        return result;
    }

    /**
     * Same mapping as the tree conversion, but every item becomes a plain FileData.
     */
    public static final ArrayList<FileData> setListByAiDataFile(ArrayList<RetAiDataGetListData> datas)
    {
        ArrayList<FileData> result = new ArrayList<FileData>();

        FileData file;
        for(RetAiDataGetListData data : datas)
        {
            file = new FileData();
            file.setId( data.getPath());
            file.setName( data.getName());
            file.setKind( EnumFile.Kind.getKey(data.getType()));
            file.setAiFileType( data.getType());
            file.setSize((double)data.getSize());
            file.setModifyTime(data.getModifyTime());
            file.setAclEnable( data.getAclEnable());
            file.setItemType( data.getItemType());

            if (Integer.parseInt(HelperLogin.getVersion()) < 230) {
                file.setAclPermission("8191");
            } else {
                file.setAclPermission( data.getPermissionAcl());
            }

            result.add(file);
        }

        return result;
    }

    /**
     * Search results get no item type and always take the server's ACL permission, whatever the
     * server version.
     */
    public static final ArrayList<FileData> setListByAiDataFileSearch(ArrayList<RetAiDataGetListDataSearch> datas)
    {
        ArrayList<FileData> result = new ArrayList<FileData>();

        FileData file;
        for(RetAiDataGetListDataSearch data : datas)
        {
            file = new FileData();
            file.setId( data.getPath());
            file.setName( data.getName());
            file.setKind( EnumFile.Kind.getKey(data.getType()));
            file.setAiFileType( data.getType());
            file.setSize((double)data.getSize());
            file.setModifyTime(data.getModifyTime());
            file.setAclEnable( data.getAclEnable());
            file.setAclPermission( data.getPermissionAcl());

            result.add(file);
        }

        return result;
    }


    /**
     * Returns null when nothing exists at path. Otherwise the id and the file path are both the
     * path held by File, and kind and type come from the name's extension.
     */
    public static final FileData getFileDataByPath(String path)
    {
        FileData file_data = null;
        File file = new File(path);

        if (file.exists())
        {
            file_data = new FileData();
            file_data.setId(file.getPath());

            file_data.setFilePath(file_data.getId());

            file_data.setName(file.getName());

            String extension  = HelperFile.getFileExtension(file.getName());

            file_data.setKind(EnumFile.Kind.getKey(extension));
            file_data.setAiFileType(extension);
            file_data.setSize(  (double)file.length());
            file_data.setModifyTime(file.lastModified());
        }

        return file_data;
    }

    /**
     * Order within each group follows the input array, and a null array throws
     * NullPointerException. For input b.txt, A, .x and c, where A and c are directories, the
     * result is A, c, b.txt.
     */
    public static final ArrayList<FileData> setListByFile(File[] datas)
    {
        ArrayList<FileData> all = new ArrayList<FileData>();
        ArrayList<FileData> folders = new ArrayList<FileData>();
        ArrayList<FileData> files = new ArrayList<FileData>();

        FileData file;
        for(File data : datas)
        {
            // skip hidden files
            if (data.exists() && !data.getName().startsWith("."))
            {
                file = new FileData();
                file.setId( data.getPath());
                file.setName( data.getName());

                if (data.isDirectory()) {
                    file.setKind(EnumFile.Kind.Folder);
                    file.setAiFileType("dir");

                }
                else {
                    String extension = HelperFile.getFileExtension(data.getName());
                    file.setKind( EnumFile.Kind.getKey(extension));
                    file.setAiFileType(extension);
                }

                // Java leaves File.length unspecified for a directory, so a folder's size carries
                // no meaning.
                file.setSize((double) data.length());
                file.setModifyTime( data.lastModified() );


                if (data.isDirectory())
                {
                    folders.add(file);
                }
                else
                {
                    files.add(file);
                }

            }

        }

        all.addAll(folders);
        all.addAll(files);

        return all;
    }
}
