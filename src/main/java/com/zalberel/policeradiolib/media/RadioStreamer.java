package com.zalberel.policeradiolib.media;

import java.io.IOException;

/**
 * A player for a live radio stream, given by URL and bitrate.
 */
public interface RadioStreamer {
    /**
     * Start streaming radio on the specified stream
     * @param streamUrl URL of the stream to play
     * @param streamBitrate Bitrate of the stream
     */
    public void start(String streamUrl, int streamBitrate) throws IOException;
    /** Stop all playback **/
    public void stop();
    /** Return whether we are actively playing a stream or not **/
    public boolean isPlaying();
    /** Sets a new playback listener **/
    public void setListener(PlaybackListener listener);
    /** Whether we are currently buffering between media play **/
    public boolean isBuffering();


    /**
     * Callbacks from a streamer about starting, the stream ending, and failures of download or
     * playback.
     */
    public interface PlaybackListener {
        public void onPlaybackStarted();
        public void onStreamEnded();
        public void onPlaybackFailed();
    }
}
