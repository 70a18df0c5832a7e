/*
 * Plays a venue's intro video from a path passed in the intent, then moves on to the venue map.
 * When playback finishes, when it fails, on the back key and on the cross button, startSGMap runs.
 * It opens the route list when the venue has more than one route and the map otherwise, then
 * finishes this activity. The playback position is saved on pause and restored on resume, so
 * coming back to the screen continues the video instead of restarting it.
 */
package com.tc.sg;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tc.TCUtil;
import com.touchchina.cityguide.R;

public class SGVideoActivity extends SGBaseActivity implements OnCompletionListener, OnErrorListener {

  public final static String KEY_VIDEO_PATH = "video_path";

  private ImageView crossButton;
  private VideoView videoView;
  private MediaController mediaController;
  /**
   * Saved playback position in milliseconds; -1 means there is nothing to restore.
   */
  private int position = -1;

  private String videoPath;

  private void startSGMap() {
    // More than one route leads to the route chooser; exactly one route, or none, leads straight
    // to the map.
    if (SG_DATA.SITE_DATA.routeData.routes.size() > 1) {
      startActivity(this, SGRoutesActivity.class);
    } else {
      startActivity(this, SGMapActivity.class);
    }

    TCUtil.finishActivity(this);
  }

  @Override
  public void onBackPressed() {
    startSGMap();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    startSGMap();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sg_video);

    this.videoPath = this.getIntent().getExtras().getString(KEY_VIDEO_PATH);

    crossButton = (ImageView) findViewById(R.id.crossImageButton);
    crossButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startSGMap();
      }
    });

    videoView = (VideoView) findViewById(R.id.videoView);
    mediaController = new MediaController(this, true);
    videoView.setMediaController(mediaController);
    videoView.setOnCompletionListener(this);
    videoView.setOnErrorListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Any playback error skips straight to the next screen. Returning true marks it handled, so
    // no error dialog follows and completion doesn't open the next screen again.
    startSGMap();

    return true;
  }

  @Override
  public void onPause() {
    // The position is read before stopPlayback is called.
    position = videoView.getCurrentPosition();
    videoView.stopPlayback();
    super.onPause();
  }

  @Override
  public void onResume() {
    // This runs after onStart has set the path and started playback, so the seek moves the running
    // video to the saved point; the sentinel is then reset so a later resume without a pause does
    // not seek again.
    if (position >= 0) {
      videoView.seekTo(position);
      position = -1;
    }

    super.onResume();
  }

  @Override
  public void onStart() {
    // The path is set again on every start because onPause stopped playback.
    videoView.setVideoPath(this.videoPath);
    videoView.start();
    super.onStart();
  }

}
