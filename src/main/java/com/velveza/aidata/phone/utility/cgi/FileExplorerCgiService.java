/*
 * Retrofit interface that fetches a file's thumbnail from the server's file explorer CGI. The
 * constants are the query parameter names and the values sent with them.
 */
package com.velveza.aidata.phone.utility.cgi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FileExplorerCgiService {

    String ACT = "act";
    String SID = "sid";
    String PATH = "path";
    String PREFERRED_SHORT_SIDE_LENGTH = "preferred_short_side_length";
    String WAIT_FOR_GENERATING = "wait_for_generating";

    String THUMBNAIL_S = "le256";
    String THUMBNAIL_M = "le512";


    //value
    String THUMBNAIL = "thumbnail";

    final static String DOWNLOAD_THUMBNAIL = "/portal/apis/fileExplorer/download.cgi";

    /**
     * With act THUMBNAIL and size THUMBNAIL_S the query carries act=thumbnail and
     * preferred_short_side_length=le256, along with sid, path and wait_for_generating.
     */
    @GET(DOWNLOAD_THUMBNAIL)
    Call<ResponseBody> getThumbnail(@Query(ACT) String act, @Query(SID) String sid, @Query(PATH) String path, @Query(PREFERRED_SHORT_SIDE_LENGTH) String size, @Query(WAIT_FOR_GENERATING) boolean waitForGenerating);
}
