package app.core;

/**
 * Player events. The old pitch arrives as double and the new one as float.
 */
public interface PlayerCallback {
    void onProgress(int elapsedTime);
    void onPlaybackStopped();
    void onPitchChanged(double oldPitch, float newPitch);
    void onVolumeChanged(int newVolume);
    void showMessage(String message);
}
