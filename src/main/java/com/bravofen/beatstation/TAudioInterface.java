/*
 * Wraps a native audio engine behind static methods that share one handle, engineHandle.
 * initEngine sets the device's output stream values, creates the engine, loads its configs, lists
 * drumsets and genres, and marks songsets unlocked from a database table. Every other engine
 * wrapper checks the handle first, so before initEngine or after stopAll or destroyEngine it does
 * nothing or returns false or null. The static On methods forward events to each registered
 * PlayerCallback.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.util.Base64;

import app.core.PlayerCallback;
import app.core.SongDatabaseHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TAudioInterface {

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("main");
    }

    /**
     * Zero means no engine; stopAll and destroyEngine both reset it, so a later initEngine creates
     * a fresh one.
     */
    public static long engineHandle = 0;
    public static ArrayList<String> drumsetNames = new ArrayList<>();
    public static ArrayList<SongsetInfo> genreConfigs = new ArrayList<>();
    public static boolean initEngine(Context context) {
        // A second call while an engine exists skips all setup and just reports true.
        if(engineHandle == 0) {
            // Pass the device's native output sample rate and buffer size to the engine
            AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String nativeParam = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // Integer.parseInt throws NumberFormatException if a property is missing or not
            // numeric. Example: "48000" and "192" give setDefaultStreamValues(48000, 192), which
            // runs before createEngine.
            int nativeSampleRate = Integer.parseInt(nativeParam);
            nativeParam = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int nativeSampleBufSize = Integer.parseInt(nativeParam);
            setDefaultStreamValues(nativeSampleRate, nativeSampleBufSize);

            engineHandle = createEngine();
            if(engineHandle != 0) {
                // Load default configs
                initConfigs(engineHandle, context.getAssets());

                // Get available drumsets and genres
                // A start after stopAll or destroyEngine replaces what the earlier engine listed.
                drumsetNames.clear();
                genreConfigs.clear();
                drumsetNames.addAll(getDrumsetsConfig(engineHandle));
                genreConfigs.addAll(getGenresConfig(engineHandle));

                // Read the unlocked songset names from the database
                SongDatabaseHelper repo = new SongDatabaseHelper(context);
                SQLiteDatabase db = repo.getReadableDatabase();
                HashSet<String> installedSets = new HashSet<>();
                try {
                    // Each SS value is Base64 text. The decoded bytes are passed to getvv, then
                    // read as UTF-8 and compared with songset names. If the query throws
                    // SQLiteException, installedSets stays empty or partial, and only POP songsets
                    // are guaranteed to be unlocked.
                    Cursor cu = db.rawQuery("select SS from Vtable", null);
                    while (cu.moveToNext()) {
                        byte[] data = Base64.decode(cu.getString(0), Base64.DEFAULT);
                        getvv(data, data.length);
                        installedSets.add(new String(data, StandardCharsets.UTF_8));
                    }
                    cu.close();
                } catch (SQLiteException e) {

                }

                // POP songsets are always unlocked, the others only when listed in the database
                for(SongsetInfo info : genreConfigs) {
                    for(Songset songset : info.songsets) {
                        // The POP test checks the genre name, while every other test checks the
                        // songset name. So every songset under POP is unlocked whatever the database
                        // holds. Flags are only ever set to true here and never cleared.
                        if(info.name.equals("POP") || installedSets.contains(songset.name)) {
                            songset.unlocked = true;
                        }
                    }
                }
            }
        }

        // True whenever an engine exists, whether it was created in this call or earlier.
        return engineHandle != 0;
    }
    public static boolean isEnginePlaying(){
        if(engineHandle != 0) {
            return isPlaying(engineHandle);
        }
        return false;
    }

    /**
     * Returns null when there is no engine, so callers must check before use; the list is untyped,
     * just as the native method returns it.
     */
    public static ArrayList getNotes(String key){
        if(engineHandle != 0) {
            return getNotesinfo(engineHandle,key);
        }
        return null;
    }

    /**
     * Returns false without an engine; otherwise it returns the native render result.
     */
    public static boolean renderBlock(float [] outBuf, int offset,double audioT){
        if(engineHandle != 0) {
            return RenderLoop(engineHandle, outBuf, offset, audioT);
        }
        return false;
    }
    public static void startRenderPass(){
        if(engineHandle != 0) {
            startRender(engineHandle);
        }
    }

    //----------control methods----------------//
    public static void loadLoopsFromAssets(Context context, String L, String ss, int g, int nn, int maxnn) {
        if(engineHandle != 0) {
            // L, ss, g, nn and maxnn are passed through unchanged, together with the app's
            // AssetManager for reading assets.
            loadLoops(engineHandle, L, ss, g, nn, maxnn, context.getAssets());
        }
    }

    public static void loadSoundfontFromAssets(Context context, String path) {
        if(engineHandle != 0) {
            loadSoundfont(engineHandle, path, context.getAssets());
        }
    }

    /**
     * Loads a drumset into the engine.
     */
    public static void loadDrumset(Context context, String drumset) {
        // The drumset name is used directly as the soundfont asset path.
        loadSoundfontFromAssets(context, drumset);
    }

    /**
     * Loads a genre's songset with its time signature, then sets its tempo.
     */
    public static void setSongInfo(Context context, String genre, String song, int bpm, int beatsPerBar, int beatUnit) {
        // beatUnit is passed as both nn and maxnn. Example: a 3/4 song at 90 bpm calls loadLoops
        // with g 3, nn 4, maxnn 4, then setBpm 90. Without an engine both steps do nothing.
        loadLoopsFromAssets(context, genre, song, beatsPerBar, beatUnit, beatUnit);
        setTempo(bpm);
    }

    public static void setAutoAccent(boolean autoAcc) {
        if(engineHandle != 0) {
            setautoAccent(engineHandle, autoAcc);
        }
    }

    public static void setTempo(int tempo) {
        if(engineHandle != 0) {
            setBpm(engineHandle, tempo);
        }
    }

    public static void queueRenderLoop(String loop) {
        if(engineHandle != 0) {
            startRenderLoop(engineHandle, loop);
        }
    }

    public static void queueRenderLoopAt(String loop, double audioTime) {
        if(engineHandle != 0) {
            startRenderLoopImmediately(engineHandle, loop, audioTime);
        }
    }

    public static void endRenderPass() {
        if(engineHandle != 0) {
            endRender(engineHandle);
        }
    }

    public static void playLoop(String loopName) {
        if(engineHandle != 0) {
            playloop(engineHandle, loopName);
        }
    }

    public static void seekTo(double time) {
        if(engineHandle != 0) {
            setPlaytime(engineHandle, time);
        }
    }

    public static void playLoopNow(String loopName) {
        if(engineHandle != 0) {
            playloopImmediately(engineHandle, loopName);
        }
    }

    public static void pausePlayback() {
        if(engineHandle != 0) {
            pauseEngine(engineHandle);
        }
    }

    public static void resumePlayback() {
        if(engineHandle != 0) {
            resumeEngine(engineHandle);
        }
    }

    public static void stopPlayback() {
        if(engineHandle != 0) {
            stopPlay(engineHandle);
        }
    }

    public static void restartPlayback() {
        if(engineHandle != 0) {
            restartEngine(engineHandle);
        }
    }

    public static void stopAtLoopEnd() {
        if(engineHandle != 0) {
            stopPlayByEnding(engineHandle);
        }
    }

    /**
     * Calls stopEngine but not deleteEngine, then clears the handle, so every later wrapper treats
     * the engine as gone.
     */
    public static void stopAll() {
        if(engineHandle != 0) {
            stopEngine(engineHandle);
        }
        engineHandle = 0;
    }

    /**
     * Frees the native engine through deleteEngine, then clears the handle; with no engine it only
     * resets the handle.
     */
    public static void destroyEngine() {
        if(engineHandle != 0) {
            deleteEngine(engineHandle);
        }
        engineHandle = 0;
    }

    //--------------callbacks---------------//
    public static Set<PlayerCallback> listeners = new HashSet<>();
    public static void OnLoopChanged(String loop) {
        for (PlayerCallback listener : listeners) {
            listener.onLoopChanged(loop);
        }
    }

    /**
     * The bpm value reaches each listener through onVolumeChanged.
     */
    public static void OnBpmChanged(int bpm) {
        for (PlayerCallback listener : listeners) {
            listener.onVolumeChanged(bpm);
        }
    }

    /**
     * The beat value reaches each listener as onProgress.
     */
    public static void OnBeatChanged(int p) {
        for (PlayerCallback listener : listeners) {
            listener.onProgress(p);
        }
    }

    public static void OnPlayStopped() {
        for (PlayerCallback listener : listeners) {
            listener.onPlaybackStopped();
        }
    }

    public static void OnPlaying(double time, float length) {
        for (PlayerCallback listener : listeners) {
            listener.onPlaying(time, length);
        }
    }

    //--------------------native code---------------//
    private static native void initConfigs(long engineHandle, AssetManager assetManager);
    /**
     * The three Mp3Encode methods take no engine handle, so they do not depend on engineHandle
     * being set.
     */
    public static native void Mp3EncodeInit(int bitRate,int numChannels,int sampleRate);
    public static native int Mp3EncodeEncode(float[] bufferLeft, int sampleRate, byte[] mp3buf, int mp3buf_size);
    public static native void Mp3EncodeDestroy();
    private static native void startRender(long engineHandle);
    private static native void startRenderLoop(long engineHandle,String loopname);
    private static native void startRenderLoopImmediately(long engineHandle, String loopname, double audioTime);
    private static native void playloop(long engineHandle,String loopname);

    private static native void setPlaytime(long engineHandle,double t);

    private static native void playloopImmediately(long engineHandle,String loopname);
    private static native boolean RenderLoop(long engineHandle,float[] stereoOut,int offset,double audioT);
    private static native void endRender(long engineHandle);
    private static native ArrayList getNotesinfo(long engineHandle,String loopname);
    private static native boolean isPlaying(long engineHandle);
    private static native void resumeEngine(long engineHandle);
    private static native void restartEngine(long engineHandle);
    private static native void pauseEngine(long engineHandle);
    private static native void stopEngine(long engineHandle);
    private static native void loadLoops(long engineHandle, String loopsPrefix, String songset,int gg, int nn, int maxnn,AssetManager assetManager);
    private static native void loadSoundfont(long engineHandle, String path, AssetManager assetManager);
    private static native void setBpm(long engineHandle,int bpm);
    private static native void setautoAccent(long engineHandle,boolean b);
    private static native void stopPlay(long engineHandle);
    private static native void stopPlayByEnding(long engineHandle);
    private static native long createEngine();
    private static native void setDefaultStreamValues(int sampleRate, int framesPerBuffer);
    private static native void deleteEngine(long engineHandle);
    private static native ArrayList getDrumsetsConfig(long engineHandle);
    private static native ArrayList getGenresConfig(long engineHandle);

    public static native void getvv(byte[] info,int lgg);

    public static native long gettt(byte[] info);

    public static native String getkk();

    public static native byte[] getbb(long key);
}
