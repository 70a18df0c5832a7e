/*
 * Plays a point of interest's audio clips one after another on a single MediaPlayer. Whenever
 * playback state changes it broadcasts an intent carrying this player's id. setAudioPOI chooses
 * the point, and start lazily loads the clip at point.playingAudioIndex through setAudio, then
 * plays it. The completion listener advances that index and plays the next clip; after the last
 * clip it rewinds to the first, prepares it without playing and broadcasts. The current index
 * lives on the PoiPoint, so it survives switching points. Most methods require that release has
 * not yet been called.
 */
package com.tc.sg;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.tc.sg.SGData.PoiData.PoiPoint;

import java.io.IOException;

public class PoiAudio {
    public static final String AUDIO_BROADCAST = "com.touchchina.action.AUDIO_BROADCAST";
    public static final String BROADCAST_ID = "BROADCAST_ID";
    /**
     * Put in every broadcast so receivers can tell which player changed.
     */
    private int poiAudioId;
    private Intent broadcastIntent;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * True only after prepare succeeded for the current clip; start reloads when it is false.
     */
    private boolean isLoaded;
    private SGData.PoiData.PoiPoint poiPoint;
    private AssetFileDescriptor assetFileDescriptor;

    public PoiAudio(Context context, int id) {
        this.poiAudioId = id;
        broadcastIntent = new Intent(AUDIO_BROADCAST);
        broadcastIntent.putExtra(BROADCAST_ID, poiAudioId);
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (poiPoint != null) {
                    if (poiPoint.playingAudioIndex < poiPoint.audios.size() - 1) {
                        poiPoint.playingAudioIndex++;
                        setAudio();
                        start();
                    } else {
                        // Leaves the first clip prepared but paused, so the next start plays from
                        // the beginning of the list.
                        poiPoint.playingAudioIndex = 0;
                        setAudio();
                        sendBroadcast();
                    }
                }
            }
        });
        poiPoint = null;
        isLoaded = false;
    }

    public static boolean isAudioSupport(Context context, String uri) {
        boolean result = true;
        MediaPlayer player = new MediaPlayer();
        try {
            if (uri.startsWith("file:///android_asset/")) {
                AssetFileDescriptor afd = context.getResources().getAssets().openFd(uri.substring("file:///android_asset/".length()));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(uri);
            }
            player.prepare();
            player.release();
        } catch (IOException e) {
            player.release();
            result = false;
        }
        return result;
    }

    private void sendBroadcast() {
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * reset is needed so a player that has already been used accepts a new data source. If an
     * IOException occurs, isLoaded stays false and the error is only printed.
     */
    private void setAudio() {
        String url = null;
        if (poiPoint != null) {
            mediaPlayer.reset();
            isLoaded = false;
            try {
                url = poiPoint.audios.get(poiPoint.playingAudioIndex).url;
                if (url.startsWith("file:///android_asset/")) {
                    assetFileDescriptor = context.getResources().getAssets().openFd(url.substring("file:///android_asset/".length()));
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    assetFileDescriptor.close();
                } else {
                    mediaPlayer.setDataSource(url);
                }
                mediaPlayer.prepare();
                isLoaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public PoiPoint getAudioPOI() {
        return poiPoint;
    }

    public int getCurrentPosition() {
        int result = 0;
        if (mediaPlayer != null) {
            result = mediaPlayer.getCurrentPosition();
        }
        return result;
    }

    public int getDuration() {
        int result = 0;
        if (mediaPlayer != null) {
            result = mediaPlayer.getDuration();
        }
        return result;
    }

    public String getPlayingAudioName() {
        String result = "";
        if (poiPoint != null) {
            // Formats as point title, colon, clip name, using the current index.
            result = poiPoint.title + ": " + poiPoint.audios.get(poiPoint.playingAudioIndex).name;
        }
        return result;
    }

    public int getPoiAudioId() {
        return poiAudioId;
    }

    public boolean isLoaded() {
        return this.isLoaded;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isRelease() {
        boolean result = false;
        if (mediaPlayer == null) {
            result = true;
        }
        return result;
    }

    /**
     * The broadcast lets listeners update their play or pause state.
     */
    public void pause() {
        mediaPlayer.pause();
        sendBroadcast();
    }

    /**
     * Needs a point set through setAudioPOI. Clearing isLoaded makes start reset the player and
     * prepare the chosen clip.
     */
    public void playSelectedAudio(int index) {
        mediaPlayer.stop();
        poiPoint.playingAudioIndex = index;
        isLoaded = false;
        start();
    }

    /**
     * The broadcast is sent before context is cleared, because sendBroadcast needs it; afterwards
     * isRelease returns true.
     */
    public void release() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        sendBroadcast();
        isLoaded = false;
        poiPoint = null;
        context = null;
    }

    public void seekTo(int progress) {
        mediaPlayer.seekTo(progress);
    }

    /**
     * Choosing a point with the same id keeps the current playback untouched. A different id stops
     * and resets the player, but the new point keeps its own playingAudioIndex.
     */
    public void setAudioPOI(PoiPoint point) {
        if (poiPoint == null) {
            poiPoint = point;
            isLoaded = false;
        } else {
            if (poiPoint.id != point.id) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                poiPoint = point;
                isLoaded = false;
            }
        }
    }

    public void start() {
        if (!isLoaded) {
            setAudio();
        }
        // A clip that failed to load is not started; the next start tries to load it again.
        if (isLoaded) {
            mediaPlayer.start();
        }
        // Broadcasts even when the clip failed to load, so listeners can see that nothing is
        // playing.
        sendBroadcast();
    }
}
