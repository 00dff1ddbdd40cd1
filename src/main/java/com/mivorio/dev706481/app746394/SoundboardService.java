/*
 * A concrete AudioService for a soundboard that supplies fixed service and notification ids and
 * its own intent action strings. Each start intent is routed by its action to the matching
 * playback method of the base class. Audio focus is requested as a transient gain. A play request
 * that arrives while already playing first seeks to position 0, when the controls support it,
 * before delegating to the base class. When the player is prepared, the state switches to Playing
 * and a notification shows the now-playing text.
 */
package com.mivorio.dev706481.app746394;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final int getServiceId() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	protected final void onPlaybackStart() {
	}

	@Override
	protected final void onPlaybackStop() {
	}

	@Override
	protected final void onPlaybackComplete() {
	}

	@Override
	protected final void onPlaybackError() {
	}

	@Override
	final void updateFocus() {
		// Focus is requested only when not already focused; if the request fails, the state stays
		// unchanged so the next call tries again.
		if (focusState != FocusState.Focused && focusManager != null) {
			if (focusManager.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev706481.app746394.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev706481.app746394.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev706481.app746394.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction() {
		return "com.mivorio.dev706481.app746394.soundboard.action.SKIP";
	}

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev706481.app746394.soundboard.action.REWIND";
    }

	@Override
	final void play(Intent intent) {
		if (state == PlaybackState.Playing) {
			// The seek is skipped when there are no controls or they lack SEEK_TO, and play then
			// proceeds unchanged.
			if (controls != null && controls.supports(MediaControls.Capability.SEEK_TO)) {
				controls.seekTo(0);
			}
		}
		
		super.play(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}


	@Override
	protected final void setSource(String content) {
	}
	
	@Override
	protected final void start(String urlPath, long id) {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents are ignored, and an action matching none of the branches does nothing.
		if (intent != null) {
			String action = intent.getAction();
			// Comparing the constant against the action means a null action simply matches nothing
			// instead of throwing.
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
			} else if ("com.mivorio.dev706481.app746394.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev706481.app746394.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.mivorio.dev706481.app746394.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setState(PlaybackState.Playing);
		// The text is the now-playing text plus the localized playing string in parentheses, e.g.
		// "Clip (playing)".
		setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}
}
