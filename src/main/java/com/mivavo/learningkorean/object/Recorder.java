/*
 * Records microphone audio for one Korean phrase into a cache file and plays that file back. The
 * file name comes from the phrase through getFileName, so the constructor's existence check,
 * start() and playSoundRecorded() all address the same file. A typical sequence is start(), then
 * polls of getAmplitude(), then stop(), then playSoundRecorded(). release() frees both the
 * recorder and the player. The playback methods lock on this instance, while the recording methods
 * do not.
 */
package com.mivavo.learningkorean.object;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.mivavo.learningkorean.common.Def;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class Recorder {
    /**
     * Non-null from a successful start() until release(). stop() leaves it set, so start() does
     * nothing again until release() has dropped it.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Kept between plays so playSoundRecorded() can reset and reuse it. Only stopPlayRecorded(),
     * release() or a failed play clear it.
     */
    private MediaPlayer mp3Sound;
    Context context;
    boolean isRecording = false;
    boolean isRecorded = false;
    String name;

    public Recorder(Context context, String korean) {
        this.context = context;
        this.name = korean;
        // The folder is passed here as one joined path, whereas createCacheFile in start() takes
        // the two folder names separately. A null result is read as no earlier recording.
        File file = UtilStorage.getCacheFile(context, Def.SDCARD_FOLDER + File.separator +Def.SDCARD_RECORD_FOLDER_NAME, getFileName());
        if(file == null){
            isRecorded = false;
        }else {
            isRecorded = true;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public boolean isRecorded() {
        return isRecorded;
    }

    public void setRecorded(boolean recorded) {
        isRecorded = recorded;
    }

    /**
     * Does nothing while a recorder already exists, so call release() before starting again. If
     * no file can be made, or prepare or start throws, the recorder is released and dropped so a
     * later start() can retry.
     */
    public void start() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Uses the same folders and getFileName() as the constructor and playback, so both of
            // them look up this file.
            File file = UtilStorage.createCacheFile(context, 1024 * 1024, Def.SDCARD_FOLDER, Def.SDCARD_RECORD_FOLDER_NAME, getFileName(), false);
            if (file == null) {
                mRecorder.release();
                mRecorder = null;
                return;
            }
            mRecorder.setOutputFile(file.getAbsolutePath());
            try {
                mRecorder.prepare();
                mRecorder.start();
                setRecording(true);
            } catch (Exception e) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * A stop that fails, as when it comes right after start with no audio received, leaves no
     * valid recording, so nothing is marked recorded.
     */
    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                setRecording(false);
                return;
            }
        }
        // Also reached when no recorder exists, since only a throwing stop() skips these two
        // steps.
        setRecording(false);
        setRecorded(true);
    }

    /**
     * MediaRecorder reports the peak amplitude sampled since the previous call, so each poll
     * covers only the time since the last one. Without a recorder the result is 0.
     */
    public double getAmplitude() {
        if (mRecorder != null) {
            return mRecorder.getMaxAmplitude();
        } else
            return 0;
    }

    /**
     * Trims and lowercases the phrase with the default locale and removes ?, ', ., , and !. It
     * then turns spaces, hyphens and slashes into underscores, so a slash cannot split the name
     * into a path. For example "What's up, friend!" gives "whats_up_friend".
     */
    private String getFileName() {
        String fileName = this.name.trim()
                .toLowerCase(Locale.getDefault())
                .replace("?", "")
                .replace("'", "").trim()
                .replace(".", "").trim()
                .trim().replace(",", "").trim()
                .trim().replace("!", "").trim();

        if(fileName.contains(" ")){
            fileName = fileName.replace(" ", "_");
        }

        if(fileName.contains("-")){
            fileName = fileName.replace("-", "_");
        }

        if(fileName.contains("/")){
            fileName = fileName.replace("/", "_");
        }

        return fileName;
    }

    /**
     * Release errors are ignored and the field is cleared either way, so the next
     * playSoundRecorded() builds a fresh player.
     */
    public void stopPlayRecorded() {
        synchronized (this) {
            try {
                if (mp3Sound != null) {
                    mp3Sound.release();
                }
            } catch (Exception e) {
            }
            mp3Sound = null;
        }
    }

    /**
     * Reuses the player after reset() when one exists. Returns the duration in milliseconds, or 0
     * if an exception released and dropped the player.
     */
    public int playSoundRecorded() {
        synchronized (this) {
            try {
                if (mp3Sound != null) {
                    // reset() returns a reused player to its idle state so a new data source can
                    // be set on it.
                    mp3Sound.reset();
                } else {
                    mp3Sound = new MediaPlayer();
                }
                File file = UtilStorage.getCacheFile(context, Def.SDCARD_FOLDER + File.separator +Def.SDCARD_RECORD_FOLDER_NAME, getFileName());
                if(file != null) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned, or failed.
                    try {
                        mp3Sound.setDataSource(fileInputStream.getFD());
                    } finally {
                        fileInputStream.close();
                    }
                    mp3Sound.prepare();
                    mp3Sound.start();
                }
            } catch (Exception e) {
                // Any failure, from opening the file through start(), releases and drops the
                // player, so the method returns 0.
                if (mp3Sound != null)
                    mp3Sound.release();
                mp3Sound = null;
            }
        }

        if (mp3Sound != null) {
            return mp3Sound.getDuration();
        }

        return 0;
    }

    /**
     * Frees the player under the same lock that playback uses, then frees the recorder. Afterwards
     * start() can create a new recorder.
     */
    public void release(){
        synchronized (this) {
            if (mp3Sound != null) {
                try {
                    mp3Sound.release();
                } catch (Exception e) {
                }
                mp3Sound = null;
            }
        }

        if (mRecorder != null) {
            try {
                mRecorder.release();
            } catch (Exception e) {
            }
            mRecorder = null;
        }
    }
}
