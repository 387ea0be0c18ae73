package com.velveza.aidata.phone.activity.media.fullscreen;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.util.ArrayList;

/**
 * Full-screen pager over the photos and videos of a NAS folder listing. The list is handed over
 * statically before the start; the "currentPosition" extra indexes the photos and videos alone.
 */
public class FullScreenActivity extends AppCompatActivity {

	private static ArrayList<FileData> sMediaList = new ArrayList<>();

	private ViewPager mPager;
	private PhotoViewPagerAdapter mAdapter;

	/**
	 * Keeps the listing's photos and videos, and gives each item the number of other items before
	 * it as its offset, so that its list position less its offset is its page.
	 */
	public static void setFileList(ArrayList<FileData> list) {
		sMediaList = new ArrayList<>();
		int others = 0;
		for (FileData file : list) {
			file.setOffset(others);
			if (EnumFile.Kind.Image.equals(file.getKind()) || EnumFile.Kind.Video.equals(file.getKind())) {
				sMediaList.add(file);
			} else {
				others++;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);

		Member member = (Member) getIntent().getSerializableExtra("member");
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new PhotoViewPagerAdapter(this, member, new PhotoViewPagerAdapter.OnImageClickListener() {
			@Override
			public void onClick() {
				if (getSupportActionBar() == null) return;
				if (getSupportActionBar().isShowing()) getSupportActionBar().hide();
				else getSupportActionBar().show();
			}
		}, new PhotoViewPagerAdapter.CheckThumbnailStatusListener() {
			@Override
			public void check(int position, FileData item) {
				// The NAS could not give a thumbnail: the page shows the error image instead.
				item.setThumbnailStatus(2);
				mAdapter.notifyDataSetChanged();
			}
		});
		mAdapter.setList(getMediaList());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(getIntent().getIntExtra("currentPosition", 0));
	}

	protected ArrayList<FileData> getMediaList() {
		return sMediaList;
	}

	public int getCurrentPosition() {
		return mPager.getCurrentItem();
	}
}
