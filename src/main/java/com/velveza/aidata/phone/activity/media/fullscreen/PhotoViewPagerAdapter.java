/*
 * Shows a swipeable, full-screen page for each FileData in the list, loading a server thumbnail or
 * a status drawable into a PhotoView. instantiateItem builds a thumbnail URL and a download URL
 * from the member's session and host, and stores the download link back on the item. It then picks
 * what to draw from the item's thumbnail status. A failed thumbnail load flags the item and
 * reports its position through CheckThumbnailStatusListener. Each page is tagged with its
 * position, so getItemPosition can ask the hosting FullScreenActivity which page is current and
 * rebuild only that one on notifyDataSetChanged.
 */
package com.velveza.aidata.phone.activity.media.fullscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.GlideApp;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoViewPagerAdapter extends PagerAdapter {
    public static final String TAG = PhotoViewPagerAdapter.class.getSimpleName();

    /**
     * Must be a FullScreenActivity: getItemPosition casts it to read the current page, and
     * createDisplayLink reads the AiDataApp SSL flag from its application context.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, and null until setList; instantiateItem writes download links
     * into these same FileData objects.
     */
    private ArrayList<FileData> mList;
    private OnImageClickListener mImageClickListener;
    /**
     * Called with the page position and item after a thumbnail load fails and the item's
     * need-check flag is set.
     */
    private CheckThumbnailStatusListener mCheckThumbnailStatusListener;
    /**
     * Supplies the session id, host and SSL-only setting used to build both URLs.
     */
    private Member mMember;

    PhotoViewPagerAdapter(Context context, Member member, OnImageClickListener imageClickListener, CheckThumbnailStatusListener checkThumbnailStatusListener) {
        mContext = context;
        mMember = member;
        mImageClickListener = imageClickListener;
        mCheckThumbnailStatusListener = checkThumbnailStatusListener;
    }

    /**
     * Swaps the list reference and makes the pager call getItemPosition for each page it is
     * holding.
     */
    public void setList(ArrayList<FileData> list) {
        mList = list;
        notifyDataSetChanged();
    }

    private FileData getFileData(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The page object returned by instantiateItem is the View itself, so identity is enough.
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // An empty, non-null list marks every page as gone so the pager drops them; a null list
        // falls through to the tag check.
        if (mList != null && mList.size() == 0) {
            return POSITION_NONE;
        } else {
            // Only the page currently shown gets recreated
            View currentView = (View) object;
            // For example, with pages tagged 2, 3 and 4 and current position 3, only page 3 is
            // rebuilt by instantiateItem and picks up a new thumbnail status, while 2 and 4 keep
            // their views.
            int currentItem = ((FullScreenActivity) mContext).getCurrentPosition();
            // The tag is the Integer position set at the end of instantiateItem.
            int view_position = (int) currentView.getTag();

            return currentItem == view_position ? POSITION_NONE : POSITION_UNCHANGED;
        }
    }

    /**
     * The file id is URL-encoded before the map is turned into a query string, and the scheme is
     * prefixed last because the host comes without one.
     */
    private String createDisplayLink(FileData item, String domain, boolean waitForGenerating){
        // download.cgi?act=thumbnail&sid=<sid>&path=%2FMusic&preferred_short_side_length=le512&wait_for_generating=false
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("act", "thumbnail");
        parameters.put("sid", mMember.getSid());
        parameters.put("path", Utility.urlEncoder(item.getId()));
        parameters.put("preferred_short_side_length", "le512");
        parameters.put("wait_for_generating", waitForGenerating);
        String result = domain + "/portal/apis/fileExplorer/download.cgi?" + WebUtils.parseToQueryString(parameters);

        // The scheme follows the app-wide useSSLConnection flag, while createDownloadLink follows
        // the member's SSL-only setting.
        if (((AiDataApp) mContext.getApplicationContext()).useSSLConnection) {
            result = "https://" + result;
        }else{
            result = "http://" + result;
        }

        return result;
    }

    /**
     * Appends mod_cntype=2 for Video and Music kinds and mod_cntype=1 for every other kind, then
     * prefixes https only when the member's SSL-only value equals "true" in any letter case.
     */
    private String createDownloadLink(FileData item, String domain) {
        String downloadLink;

        downloadLink = domain
                + "/portal/apis/fileExplorer/download.cgi?" + ParamAiDataFiles.getDownload(mMember, item.getId(), item.getName(), 1);

        switch (item.getKind()) {
            case Video:
            case Music:
                downloadLink += "&mod_cntype=2";
                break;
            default:
                downloadLink += "&mod_cntype=1";
        }

        if (mMember.getSSLOnly().equalsIgnoreCase("true"))
            downloadLink = "https://" + downloadLink;
        else
            downloadLink = "http://" + downloadLink;

        return downloadLink;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final FileData item = mList.get(position);

        String domain = HelperLogin.getHost(mMember);

        // Requested with wait_for_generating=false.
        String displayLink = createDisplayLink(item, domain, false);

        String finalDownloadLink = createDownloadLink(item, domain);

        // Same object as item, so the link is stored on the shared list entry and the play button
        // below reads the same value.
        mList.get(position).setDownloadLink(finalDownloadLink);

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a parent; container.addView attaches it at the end.
        View view = inflater.inflate(R.layout.image_fullscreen_new, null);
        final FileData itemFileData = getFileData(position);

        // With a null id the page stays a bare layout with no image or listeners, but it is still
        // tagged and added.
        if (item.getId() != null) {
            final PhotoView fullscreenImage = (PhotoView) view.findViewById(R.id.pager_item_image);
            // Stays false when the kind is null.
            boolean isVideo = false;
            if(item.getKind() != null){
                isVideo = item.getKind().equals(EnumFile.Kind.Video);
            }

            fullscreenImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageClickListener.onClick();
                }
            });

            // Zoom stays off unless a real thumbnail loads for a non-video item; the transcoding
            // and error cases never turn it on.
            fullscreenImage.setZoomable(false);

            // 0 loads the server thumbnail, 1 shows an animated transcoding drawable and 2 shows
            // an error drawable; any other value leaves the image empty.
            switch (itemFileData.getThumbnailStatus()) {
                case 0: {
                    final boolean finalIsVideo = isVideo;
                    // Cancels any earlier request on this view so a late result cannot land on the
                    // rebuilt page.
                    GlideApp.with(mContext).clear(fullscreenImage);
                    GlideApp.with(mContext)
                            .load(displayLink)
                            .fitCenter()
                            .placeholder(isVideo ? R.drawable.video_loading : R.drawable.image_loading)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    Log.e(TAG, "load image failed. " + item.getName());
                                    itemFileData.setNeedCheckThumbnail(true);
                                    mCheckThumbnailStatusListener.check(position, itemFileData);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    Log.i(TAG, "load image success. " + item.getName());

                                    if(!finalIsVideo){
                                        fullscreenImage.setZoomable(true);
                                    }

                                    itemFileData.setThumbnailStatus(0);
                                    itemFileData.setNeedCheckThumbnail(false);
                                    return false;
                                }
                            })
                            .into(fullscreenImage);
                    break;
                }
                case 1: {
                    GlideApp.with(mContext).clear(fullscreenImage);
                    // These loading drawables are decoded as GIFs so they animate.
                    GlideApp.with(mContext)
                            .asGif()
                            .load(isVideo ? R.drawable.video_loading_transcode : R.drawable.image_loading_transcode)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(fullscreenImage);
                    break;
                }
                case 2: {
                    GlideApp.with(mContext).clear(fullscreenImage);
                    GlideApp.with(mContext)
                            .load(isVideo ? R.drawable.video_loading_error : R.drawable.image_loading_error)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(fullscreenImage);
                    break;
                }
            }

            final ImageView icon_video = (ImageView)  view.findViewById(R.id.icon_video);
            if(isVideo){
                icon_video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the download URL to any installed video player, with the item name
                        // in both the standard title extra and a plain "title" extra.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(finalDownloadLink), "video/*");
                        intent.putExtra(Intent.EXTRA_TITLE, item.getName());
                        intent.putExtra("title", item.getName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // Without a matching activity, startActivity would throw
                        // ActivityNotFoundException, so a warning dialog is shown instead.
                        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                            mContext.startActivity(intent);
                        } else {
                            AlertDialog dialog = HelperDialog.getSimpleDialog(mContext,
                                    mContext.getString(R.string.warn),
                                    mContext.getString(R.string.No_Activity_found_to_handle_Intent)).create();

                            dialog.show();
                        }
                    }
                });

                icon_video.setVisibility(View.VISIBLE);
                fullscreenImage.setZoomable(false);
            }else{
                icon_video.setVisibility(View.GONE);
            }
        }
        // getItemPosition reads this tag to find the page that is currently shown.
        view.setTag(position);
        container.addView(view);

        return view;
    }

    public interface OnImageClickListener {
        void onClick();
    }

    /**
     * Lets the owner follow up on a thumbnail that failed to load.
     */
    public interface CheckThumbnailStatusListener{
        void check(int position, final FileData item);
    }
}
