/*
 * Compound view that shows and controls a PoiAudio through a play/pause button, a seek bar, a
 * remaining-time text, a name and an info button. State changes arrive as broadcasts with action
 * com.touchchina.action.AUDIO_BROADCAST, and the receiver acts only when BROADCAST_ID matches the
 * current audio's id. While audio plays, a handler message re-posts itself every 100 ms to move
 * the seek bar and update the time. The receiver is dropped when the audio reports released or
 * when the view detaches, and setAudio registers a new one if needed. Callbacks call the
 * PoiAudioListener directly, so one must be set before the first broadcast or click.
 */
package com.tc.sg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.touchchina.cityguide.R;
import com.tc.TCUtil;

public class AudioController extends LinearLayout implements OnClickListener,OnTouchListener {
	/**
	 * The what value of the self-repeating refresh message; it is also the key used to check for
	 * and cancel that message.
	 */
	private static int REFRESH_SEEKBAR = 0;

	private TextView audioName;
	private TextView audioTime;
	private ImageView seePOI;
	private ImageView pauseButton;
	private SeekBar seekBar;

	private PoiAudioListener poiAudioListener;
	private PoiAudio poiAudio;

	private BroadcastReceiver broadcastReceiver;

	public AudioController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_controller, this);
		initView();
		initBroadcastReceiver(context);
	}

	public AudioController(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_controller, this);
		initView();
		initBroadcastReceiver(context);
	}
	private void initBroadcastReceiver(final Context context) {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				if(null != poiAudio){
					// A broadcast without BROADCAST_ID yields -1 and matches only an audio whose
					// id is -1.
					if(poiAudio.getPoiAudioId() == intent.getIntExtra("BROADCAST_ID", -1)){
						// Once the audio is released, the receiver unregisters itself and the
						// refresh loop stops, until setAudio is given another audio.
						if(poiAudio.isRelease()){
							receiverContext.unregisterReceiver(broadcastReceiver);
							broadcastReceiver = null;
							refreshSeekbarhandler.removeMessages(REFRESH_SEEKBAR);
						}else{
							if (poiAudio.isPlaying()) {
								pauseButton
										.setImageResource(R.drawable.audio_pause);
								audioName.setText(poiAudio.getPlayingAudioName());
								seekBar.setMax(poiAudio.getDuration());
								seekBar.setEnabled(true);
								// This check keeps a single refresh chain; without it, each
								// broadcast during playback would start another chain and the
								// updates would multiply.
								if (!refreshSeekbarhandler.hasMessages(REFRESH_SEEKBAR)) {
									refreshSeekbarhandler
											.sendEmptyMessage(REFRESH_SEEKBAR);
								}
								poiAudioListener.refreshUI();
							} else {
								pauseButton
										.setImageResource(R.drawable.audio_play);
								audioName.setText(poiAudio.getPlayingAudioName());
								poiAudioListener.refreshUI();
								refreshSeekbarhandler
										.removeMessages(REFRESH_SEEKBAR);
								// When paused, the loop is stopped first and then position and
								// remaining time are set once, so the bar stays where playback
								// stopped.
								seekBar.setProgress(poiAudio.getCurrentPosition());
								audioTime.setText(playerTimeToString(poiAudio
										.getDuration()
										- poiAudio.getCurrentPosition()));
								poiAudioListener.refreshUI();
							}
						}
					}
				}
				
			}
		};
		context.registerReceiver(this.broadcastReceiver, new IntentFilter(
				"com.touchchina.action.AUDIO_BROADCAST"));
	}

	private void initView() {
		audioName = (TextView) findViewById(R.id.audioNameText);
		seePOI = (ImageView) findViewById(R.id.infoButton);
		seePOI.setOnClickListener(this);
		seePOI.setOnTouchListener(this);
		pauseButton = (ImageView) findViewById(R.id.playButton);
		pauseButton.setOnClickListener(this);
		pauseButton.setOnTouchListener(this);
		audioTime = (TextView) findViewById(R.id.audioTimeText);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setEnabled(false);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Set only between start and stop of a user drag, so the refresh loop's own
			// setProgress calls do not seek; a drag seeks and then starts playback even if it was
			// paused.
			boolean touching = false;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				this.touching = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				this.touching = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int value,
					boolean fromUser) {
				if (this.touching) {
					poiAudio.seekTo(value);
					poiAudio.start();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler refreshSeekbarhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_SEEKBAR) {
				seekBar.setProgress(poiAudio.getCurrentPosition());
				audioTime.setText(playerTimeToString(poiAudio.getDuration()
						- poiAudio.getCurrentPosition()));
				// Reposts itself until removeMessages cancels it, in onDetachedFromWindow, on
				// release, or on a pause broadcast.
				sendEmptyMessageDelayed(REFRESH_SEEKBAR, 100);
			}
		}
	};

	/**
	 * Converts milliseconds to mm:ss with minutes wrapping at 60: 3725000 ms gives 3725 s, second
	 * 5 and minute 62 % 60 = 2, so the result is "02:05".
	 */
	private String playerTimeToString(int time) {
		int totalSeconds = time / 1000;
		int second = totalSeconds % 60;
		int minute = (totalSeconds / 60) % 60;
		return String.format("%02d:%02d", minute, second);
	}

	public PoiAudio getAudio() {
		return poiAudio;
	}

	public void inPOI() {
		audioName.setVisibility(View.GONE);
		seePOI.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.infoButton:
			poiAudioListener.setPOIcenter();
			break;
		case R.id.playButton:
			// Without audio support only a tip is shown; with support but no audio yet, the
			// listener is asked to provide one.
			if (SGService.isAudioSupport) {
				if(poiAudio!=null){
					if (poiAudio.isPlaying()) {
						poiAudio.pause();
						pauseButton.setImageResource(R.drawable.audio_play);
					} else {
						poiAudio.start();
						pauseButton.setImageResource(R.drawable.audio_pause);
					}
				}else{
					poiAudioListener.needPoiAudio();
				}
			} else {
				TCUtil.showTip(getContext(), R.string.sg_audio_error);
			}
			break;
		}

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims the pressed image to alpha 100 and restores 255 on release or cancel; returning
		// false lets the click still be delivered.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			((ImageView)v).setAlpha(100);
		}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
			((ImageView)v).setAlpha(255);
		}
		return false;
	}

	public void setAudio(PoiAudio poiAudio) {
		this.poiAudio = poiAudio;
		// The receiver may have been dropped when an earlier audio was released, so it is
		// registered again for the new one.
		if (broadcastReceiver == null) {
			initBroadcastReceiver(getContext());
		}
		// The bar, time and button are set up only when the audio has a POI; otherwise only the
		// field changes.
		if (poiAudio.getAudioPOI() != null) {
			this.seekBar.setMax(poiAudio.getDuration());
			this.seekBar.setEnabled(true);
			this.audioTime.setText(playerTimeToString(poiAudio.getDuration()
					- poiAudio.getCurrentPosition()));
			if (poiAudio.isPlaying()) {
				this.pauseButton.setImageResource(R.drawable.audio_pause);
				this.refreshSeekbarhandler.sendEmptyMessage(REFRESH_SEEKBAR);
			} else {
				this.pauseButton.setImageResource(R.drawable.audio_play);
			}
			this.poiAudioListener.refreshUI();
		}
	}

	/** The screen is gone: its receiver and refresh loop go with it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (broadcastReceiver != null) {
			getContext().unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		refreshSeekbarhandler.removeMessages(REFRESH_SEEKBAR);
	}

	/**
	 * Sets the same field as setPoiAudioListener.
	 */
	public void setPOIListener(PoiAudioListener poiAudioListener) {
		this.poiAudioListener = poiAudioListener;
	}

	public interface PoiAudioListener {
		public void setPOIcenter();

		public void refreshUI();

		public void needPoiAudio();
	}

	public void setPoiAudioListener(PoiAudioListener poiAudioListener) {
		this.poiAudioListener = poiAudioListener;
	}
}
