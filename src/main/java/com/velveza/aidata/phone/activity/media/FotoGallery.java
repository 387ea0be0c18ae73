package com.velveza.aidata.phone.activity.media;

import com.velveza.aidata.phone.activity.media.fullscreen.FullScreenActivity;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.util.ArrayList;

/**
 * The photo it is given ("file_data"), in the full-screen pager.
 */
public class FotoGallery extends FullScreenActivity {
	@Override
	protected ArrayList<FileData> getMediaList() {
		ArrayList<FileData> list = new ArrayList<>();
		list.add((FileData) getIntent().getSerializableExtra("file_data"));
		return list;
	}
}
