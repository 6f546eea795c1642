/*
 * Renders the current song to a WAV or MP3 file on a background thread while a non-cancelable
 * dialog shows progress, then shares the file. onCreate builds the views and starts a worker that
 * walks the song's parts and asks TAudioInterface to render fixed-length blocks. Each block is
 * either converted to 16-bit PCM or passed to the MP3 encoder. The worker never touches views; it
 * posts numbered messages to the handler, which updates the progress bar, shows error toasts,
 * starts the share and dismisses the dialog. The volatile exporting flag links the cancel button
 * and the worker: clearing it makes the worker stop, delete the partial file and report
 * cancellation. For WAV, a placeholder header is written first and its two size fields are patched
 * once the data length is known.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.core.DisplayScaler;
import app.core.BeatLabel;
import app.core.SongsetManager;
import app.core.SoundPackInfo;
import base.BaseDialog;
import share.ShareIntent;

public class ExportDialog extends BaseDialog {
    /**
     * Marker type with no methods; the share step casts it to SongFragment, so a source of any
     * other type fails there.
     */
    public static interface ExportSource {

    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the dialog, and the worker's messages are handled there. Codes: 0 export failed, 1 progress,
     * 2 finished, 3 cancelled, 4 song has no parts.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Context ctx;
            switch (msg.what) {
                case 0:
                    ctx = ExportDialog.this.getContext();
                    Toast.makeText(ctx, R.string.exportfailed, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // arg1 is the total number of part repetitions and arg2 the number rendered so
                    // far; returning here skips the dismiss below, which codes 0, 2, 3 and 4
                    // reach.
                    progressBar.setMax(msg.arg1);
                    progressBar.setProgress(msg.arg2);
                    return false;
                case 2:
                    if (source != null) {
                        // Rebuilds the same path the worker wrote, from outputDir (set on the
                        // worker thread), the project name and the chosen format.
                        String path = new File(outputDir, project.name + (mp3 ? ".mp3" : ".wav")).getAbsolutePath();
                        SongFragment fragment = (SongFragment)source;
                        ShareIntent.ShareIntentBuilder builder = new ShareIntent.ShareIntentBuilder(fragment.getActivity());
                        builder.type = "*/*";
                        Context fragmentContext = fragment.getContext();
                        File file = new File(path);
                        Uri uri = null;
                        if (fragmentContext == null) {
                            Log.e("Share", "getFileUri current activity is null.");
                        } else if (file.exists()) {
                            // the content type is fixed, so this check has no effect
                            TextUtils.isEmpty("*/*");
                            // Looks up the file's row in the external media store by its absolute
                            // path to build a content uri; when no row matches, uri stays null.
                            Cursor cursor = fragmentContext.getContentResolver().query(
                                    MediaStore.Files.getContentUri("external"), new String[]{"_id"}, "_data=? ",
                                    new String[]{file.getAbsolutePath()}, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst())
                                    uri = MediaStore.Files.getContentUri("external",
                                            cursor.getInt(cursor.getColumnIndex("_id")));
                                cursor.close();
                            }
                            if (uri == null) {
                                // fall back to a file:// uri
                                try {
                                    StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure").invoke(null);
                                } catch (Exception e) {
                                    Log.e("Share", Log.getStackTraceString(e));
                                }
                                uri = Uri.parse("file://" + file.getAbsolutePath());
                            }
                        } else {
                            Log.e("Share", "getFileUri file is null or not exists.");
                        }
                        // uri is still null here when there is no context or the file does not
                        // exist; the share is started with it either way.
                        builder.uri = uri;
                        builder.title = fragment.getString(R.string.shareaudio);
                        ShareIntent intent = new ShareIntent(builder, null);
                        intent.share();
                    }
                    break;
                case 3:
                    // Cancellation shows no message; it only falls through to the dismiss.
                    break;
                case 4:
                    ctx = ExportDialog.this.getContext();
                    Toast.makeText(ctx, R.string.blanksong, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // Unknown codes neither dismiss the dialog nor mark the message as handled.
                    return false;
            }
            ExportDialog.this.dismiss();
            return false;
        }
    });
    /**
     * Written by the UI thread through the cancel button and read by the worker on every block,
     * hence volatile; it is false from construction until onCreate starts the worker.
     */
    public volatile boolean exporting;
    public SoundPackInfo project;
    /**
     * Assigned on the worker thread and read by the handler to build the share path.
     */
    public File outputDir;
    public ExportSource source;
    public ProgressBar progressBar;
    /**
     * Selects the file extension, and whether rendered blocks go to the encoder or are converted
     * to PCM.
     */
    public boolean mp3;
    public Thread worker;

    /**
     * Builds the 44-byte RIFF/WAVE header, with every multi-byte field stored little-endian, least
     * significant byte first. dataLength fills the RIFF size at offset 4 and audioLength fills the
     * data chunk size at offset 40; only their low 32 bits are kept. Channel count, sample rate
     * and byte rate come from the arguments, while block align and bit depth are fixed at 4 bytes
     * and 16 bits. Example: 44100 Hz stereo passes byteRate 44100*4 = 176400.
     */
    public static void writeWavHeader(ExportDialog d, FileOutputStream out, long audioLength, long dataLength,
                                      long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Each shift-and-mask picks one byte, lowest first; for example, dataLength 36 is stored
        // as 36, 0, 0, 0.
        header[4] = (byte)(dataLength & 0xff);
        header[5] = (byte)((dataLength >> 8) & 0xff);
        header[6] = (byte)((dataLength >> 16) & 0xff);
        header[7] = (byte)((dataLength >> 24) & 0xff);
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt '
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1
        header[21] = 0;
        header[22] = (byte)channels;
        header[23] = 0;
        header[24] = (byte)(longSampleRate & 0xff);
        header[25] = (byte)((longSampleRate >> 8) & 0xff);
        header[26] = (byte)((longSampleRate >> 16) & 0xff);
        header[27] = (byte)((longSampleRate >> 24) & 0xff);
        header[28] = (byte)(byteRate & 0xff);
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        header[32] = 4; // block align
        header[33] = 0;
        header[34] = 16; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte)(audioLength & 0xff);
        header[41] = (byte)((audioLength >> 8) & 0xff);
        header[42] = (byte)((audioLength >> 16) & 0xff);
        header[43] = (byte)((audioLength >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayScaler.applyDensity(getContext(), "width");

        setContentView(R.layout.dialog_export);
        // Not cancelable, so before the worker finishes the only way out is the cancel button,
        // which waits for the worker.
        setCancelable(false);
        progressBar = findViewById(R.id.progress_bar);
        ((TextView)findViewById(R.id.fileTitle)).setText(project.name + (mp3 ? ".mp3" : ".wav"));
        ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes the worker leave its loops at its next check; join then
                // blocks the UI thread until the worker has closed and deleted the partial file.
                exporting = false;
                try {
                    worker.join();
                } catch (InterruptedException e) {}
                dismiss();
            }
        });

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // export
                if (project.parts.size() == 0) {
                    Message.obtain(handler, 4).sendToTarget();
                    exporting = false;
                    return;
                }
                SongsetManager store = SongsetManager.getInstance(getContext());
                // Falls back to the app's private files directory only when the external folder is
                // missing and cannot be created; if that directory is also missing, the export
                // fails.
                outputDir = new File(Environment.getExternalStorageDirectory(), "/BeatStation");
                if (!outputDir.exists())
                    if (!outputDir.mkdirs()) {
                        outputDir = getContext().getFilesDir();
                        if (!outputDir.exists()) {
                            Message.obtain(handler, 0).sendToTarget();
                            exporting = false;
                            return;
                        }
                    }
                FileOutputStream fos;
                File outputFile;
                if (mp3) {
                    outputFile = new File(outputDir, project.name + ".mp3");

                    try {
                        fos = new FileOutputStream(outputFile, false);
                    } catch (FileNotFoundException e) {
                        Message.obtain(handler, 0).sendToTarget();
                        exporting = false;
                        return;
                    }
                } else {
                    try {
                        outputFile = new File(outputDir, project.name + ".wav");
                        fos = new FileOutputStream(outputFile, false);
                        // Placeholder sizes: 0 data bytes and a RIFF size of 36, which is the
                        // header length minus its first 8 bytes; both are rewritten after
                        // rendering.
                        writeWavHeader(ExportDialog.this, fos, 0, 36, 44100, 2, 44100*4);
                    } catch (IOException e) {
                        Message.obtain(handler, 0).sendToTarget();
                        exporting = false;
                        return;
                    }
                }
                boolean notempty = true;
                int total = 0;
                // index is a part's repeat count, so total is the number of progress steps; for
                // example, parts repeated 4 and 2 times give 6.
                for (int i = 0; i < project.parts.size(); i++)
                    total += project.parts.get(i).index;
                // Opens the render pass that endRenderPass closes once the loops are done.
                TAudioInterface.startRenderPass();
                // one block is 1/64 of a beat
                int len = (int)(60.0 / project.length * 44100.0 / 64.0);
                // Samples are interleaved stereo, so a block holds 2*len floats and renderBlock is
                // asked for max / 2 = len frames.
                int max = 2*len;
                float[] buf = new float[max];
                // Beats per bar counted in quarter notes: 4/4 gives 4, 3/4 gives 3, 6/8 gives 3.
                double tpm = store.songset.beatsPerBar * 4.0 / store.songset.beatUnit;
                byte[] buffer = null;
                int bufsize = 7200 + (int)(((double)len) * 1.25);
                long pos = 0;
                if (mp3) {
                    buffer = new byte[bufsize];
                    TAudioInterface.Mp3EncodeInit(2, 44100, 192);
                }

                int done = 0;
                // When accents are enabled this holds the previous part's preset, so an accent is
                // queued only when a part switches to Main_A or Main_B from a different preset;
                // two Main_A parts in a row get one accent.
                String lastAccent = "";

                for (int ml = 0; ml < project.parts.size(); ml++) {
                    if (!exporting)
                        break;
                    BeatLabel loopSetting = project.parts.get(ml);
                    TAudioInterface.queueRenderLoop(loopSetting.presetName);
                    // t counts beats from the start of this part, and loop is the beat at which
                    // the current repetition ends, one bar in.
                    double t = 0;
                    double loop = tpm;
                    if (project.enabled) {
                        if ((loopSetting.presetName.equals("Main_A") || loopSetting.presetName.equals("Main_B"))
                            && !lastAccent.equals(loopSetting.presetName))
                            TAudioInterface.queueRenderLoopAt("Accent", t);
                        lastAccent = loopSetting.presetName;
                    }
                    for (int loopc = 0; loopc < loopSetting.index; loopc++) {
                        if (!exporting)
                            break;
                        // Renders blocks until the bar is covered; the last block may pass the bar
                        // line, and that overshoot carries into the next repetition because t is
                        // not reset.
                        while (t < loop && exporting) {
                            // notempty keeps the result of the bar's last block, which decides
                            // below whether the loop restarts.
                            notempty = TAudioInterface.renderBlock(buf, max / 2, t);
                            if (mp3) {
                                // Only the byte count the encoder returns is written from the
                                // shared output buffer.
                                int encoded = TAudioInterface.Mp3EncodeEncode(buf, max / 2, buffer, bufsize);
                                try {
                                    fos.write(buffer, 0, encoded);
                                } catch (IOException e) {
                                    TAudioInterface.Mp3EncodeDestroy();
                                    TAudioInterface.endRenderPass();
                                    try {
                                        fos.close();
                                    } catch (IOException e2) {
                                    }
                                    Message.obtain(handler, 0).sendToTarget();
                                    exporting = false;
                                    return;
                                }
                            } else {
                                byte[] written = new byte[2 * max];
                                for (int j = 0; j < max; j++) {
                                    short s = 0;
                                    // Samples beyond the clip limits are pinned to the 16-bit
                                    // extremes; all others are scaled by 32767.5 and truncated
                                    // toward zero, so 0.5 becomes 16383.
                                    if (buf[j] < -1.0000457f)
                                        s = -32768;
                                    else if (buf[j] > 1.0000151f)
                                        s = 32767;
                                    else
                                        s = (short)(buf[j] * 32767.5f);
                                    // Low byte first, as WAV PCM data is little-endian.
                                    written[2*j] = (byte)(s & 0x00FF);
                                    written[2*j + 1] = (byte)((s >> 8) & 0x00FF);
                                }
                                long l = 0l;
                                try {
                                    fos.write(written);
                                    // l stays 0 if the write throws, and the check below turns
                                    // that into a failure.
                                    l = 2l * (long)max; // success
                                } catch (IOException e) {

                                }
                                if (l == 0) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                    }
                                    Message.obtain(handler, 0).sendToTarget();
                                    exporting = false;
                                    return;
                                }
                                // pos counts the PCM bytes written and later becomes the data
                                // chunk size.
                                pos += l;
                            }
                            // Advances t in beats: len samples at 44100 Hz, times bpm/60 beats per
                            // second; at 120 bpm, 344 samples advance about 0.0156 beats, close to
                            // 1/64.
                            t += ((double)len) /*number of samples in this block*/ / 44100.0 /*sample rate*/
                                    * project.length /*bpm*/ / 60.0 /*seconds per minute*/;
                        }
                        // An empty last block means the preset has finished, so it is queued again
                        // and timing restarts at 0; otherwise the target moves one more bar ahead
                        // and t keeps running.
                        if (!notempty) {
                            TAudioInterface.queueRenderLoop(loopSetting.presetName);
                            t = 0;
                            loop = tpm;
                        } else
                            loop += tpm;
                        done++;
                        // One progress step per repetition, matching the total counted above.
                        Message.obtain(handler, 1, total, done).sendToTarget();
                    }
                }
                if (mp3) {
                    if (exporting) {
                        // Calls the encoder with zero samples to collect the data it still holds;
                        // this is skipped when the export was cancelled.
                        int encoded = TAudioInterface.Mp3EncodeEncode(buf, 0, buffer, bufsize);
                        try {
                            fos.write(buffer, 0, encoded);
                        } catch (IOException e) {
                            TAudioInterface.Mp3EncodeDestroy();
                            TAudioInterface.endRenderPass();
                            try {
                                fos.close();
                            } catch (IOException e2) {
                            }
                            Message.obtain(handler, 0).sendToTarget();
                            exporting = false;
                            return;
                        }
                    }
                    TAudioInterface.Mp3EncodeDestroy();
                }
                TAudioInterface.endRenderPass();
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // exporting is still true here only when every repetition was rendered and no
                // write failed.
                if (exporting) {
                    if (!mp3) {
                        RandomAccessFile rac = null;
                        try {
                            rac = new RandomAccessFile(outputFile, "rw");
                            // The RIFF size counts everything after its own first 8 bytes, that is
                            // 36 header bytes plus pos data bytes; one second of 44100 Hz stereo
                            // gives pos 176400 and a size of 176436.
                            long dataSize = pos + 36;
                            rac.seek(4);
                            byte[] bDsize = new byte[4];
                            bDsize[0] = (byte) (dataSize & 0xFF);
                            bDsize[1] = (byte) ((dataSize >> 8) & 0xFF);
                            bDsize[2] = (byte) ((dataSize >> 16) & 0xFF);
                            bDsize[3] = (byte) ((dataSize >> 24) & 0xFF);
                            rac.write(bDsize);
                            // data chunk size
                            bDsize[0] = (byte) (pos & 0xFF);
                            bDsize[1] = (byte) ((pos >> 8) & 0xFF);
                            bDsize[2] = (byte) ((pos >> 16) & 0xFF);
                            bDsize[3] = (byte) ((pos >> 24) & 0xFF);
                            // Offset 40 is the data chunk size field that writeWavHeader filled
                            // with 0.
                            rac.seek(40);
                            rac.write(bDsize);
                            rac.close();
                        } catch (IOException e) {
                            if (rac != null) {
                                try {
                                    rac.close();
                                } catch (IOException e2) {
                                }
                            }
                            Message.obtain(handler, 0).sendToTarget();
                            exporting = false;
                            return;
                        }
                    }
                    Message.obtain(handler, 2).sendToTarget();
                } else {
                    // A cancelled export leaves no partial file, and message 3 just dismisses the
                    // dialog.
                    if (outputFile.exists())
                        outputFile.delete();
                    Message.obtain(handler, 3).sendToTarget();
                }
            }
        });
        // Set only now, right before the worker starts, so the worker's first check sees true.
        exporting = true;
        worker.start();
    }

    /**
     * Only stores the inputs; the views and the worker are created in onCreate, which reads
     * project, so project must not be null when the dialog is shown.
     */
    public ExportDialog(Context context, SoundPackInfo project, ExportSource src, boolean mp3) {
        super(context, R.style.ExportDialog);
        this.project = project;
        exporting = false;
        source = src;
        this.mp3 = mp3;
    }
}
