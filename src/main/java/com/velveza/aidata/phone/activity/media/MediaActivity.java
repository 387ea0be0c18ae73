package com.velveza.aidata.phone.activity.media;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows one file of "file_data" from its file path (a local file, or a stream link for music):
 * music plays with a play/pause button, a photo shows, a text file's content shows.
 */
public class MediaActivity extends AppCompatActivity {

	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);

		FileData file = (FileData) getIntent().getSerializableExtra("file_data");
		String path = file.getFilePath();
		((TextView) findViewById(R.id.txt_media_name)).setText(file.getName());

		EnumFile.Kind kind = EnumFile.Kind.getFileTypeByFileName(file.getName());
		try {
			switch (kind) {
				case Music:
					playMusic(path);
					break;
				case Image:
				case Graph:
					ImageView image = (ImageView) findViewById(R.id.img_media);
					image.setImageBitmap(BitmapFactory.decodeFile(path));
					image.setVisibility(View.VISIBLE);
					break;
				default:
					TextView text = (TextView) findViewById(R.id.txt_media_text);
					text.setText(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
					text.setVisibility(View.VISIBLE);
					break;
			}
		} catch (IOException e) {
			((TextView) findViewById(R.id.txt_media_text)).setText(R.string.FILE_NOT_EXIST_OR_NOT_SUPPORT);
			findViewById(R.id.txt_media_text).setVisibility(View.VISIBLE);
		}
	}

	private void playMusic(String path) throws IOException {
		mPlayer = new MediaPlayer();
		mPlayer.setDataSource(path);
		final Button play = (Button) findViewById(R.id.btn_media_play);
		play.setVisibility(View.VISIBLE);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
				play.setText(R.string.media_pause);
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					play.setText(R.string.media_play);
				} else {
					mPlayer.start();
					play.setText(R.string.media_pause);
				}
			}
		});
		mPlayer.prepareAsync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) mPlayer.release();
	}
}
