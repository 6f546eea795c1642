package app.core;

/**
 * Player events. The position in beats arrives as double and the loop length as float.
 */
public interface PlayerCallback {
    void onProgress(int elapsedTime);
    void onPlaybackStopped();
    void onPlaying(double position, float loopLength);
    void onVolumeChanged(int newVolume);
    void onLoopChanged(String loop);
}
