/*
 * Shows one photo of the album at a time. Only one decoded bitmap is held at once: each step
 * decodes the next photo, shows it, then recycles the old one, and onDestroy recycles the last
 * one.
 */
package com.tc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.touchchina.cityguide.R;

/**
 * Shows the album in the "album_data" extra (a TCData.TCAlbumData): its name as the title and its
 * photos one by one, with previous and next.
 */
public class TCPhotosActivity extends Activity implements View.OnClickListener {
	private TCData.TCAlbumData album;
	private int index;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_photos);
		album = (TCData.TCAlbumData) getIntent().getExtras().getSerializable("album_data");
		((TextView) findViewById(R.id.titleText)).setText(album.name);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.previousButton).setOnClickListener(this);
		findViewById(R.id.nextButton).setOnClickListener(this);
		showPhoto(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previousButton:
			showPhoto(index - 1);
			break;
		case R.id.nextButton:
			showPhoto(index + 1);
			break;
		// The back button and any other click that reaches here leave the screen.
		default:
			onBackPressed();
			break;
		}
	}

	/**
	 * Shows photo i, then updates the counter and the buttons. An empty album or an index out of
	 * range changes nothing. For example, with 3 photos, next at index 2 asks for 3 and returns,
	 * while index 1 shows "2/3" with both buttons enabled.
	 */
	private void showPhoto(int i) {
		int count = album.album == null ? 0 : album.album.size();
		if (count == 0 || i < 0 || i >= count) {
			return;
		}
		index = i;
		Bitmap old = bitmap;
		bitmap = TCUtil.getBitmap(this, album.album.get(i));
		((ImageView) findViewById(R.id.photoImage)).setImageBitmap(bitmap);
		// Recycled only after the view holds the new bitmap, so the view never draws a recycled
		// one.
		TCUtil.recycleBitmap(old);
		((TextView) findViewById(R.id.photoIndexText)).setText((i + 1) + "/" + count);
		findViewById(R.id.previousButton).setEnabled(i > 0);
		findViewById(R.id.nextButton).setEnabled(i < count - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TCUtil.recycleBitmap(bitmap);
	}
}
