package callbacks;

/**
 * What RadioService tells its listeners: playback failed, started, stopped for the background,
 * ended with the stream, or timed out in the free version.
 */
public interface Listener {
	
	void onPlaybackFailed();
	
	void onPlaybackStarted();
	
	void onEnteredBackground();
	
	void onStreamEnded();
	
	void onPlaybackTimedOut();

}
