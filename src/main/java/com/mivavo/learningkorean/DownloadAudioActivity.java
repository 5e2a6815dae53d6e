package com.mivavo.learningkorean;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.entry.GeneralEntry;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads a category's audio zip (EXTRA_CATEFORY_ENTRY) and unpacks its mp3 files into
 * Def.SDCARD_FOLDER/<entry.getSdcardAudioFolder()>, where the players look them up; then closes.
 */
public class DownloadAudioActivity extends Activity {
    ProgressBar progressBar;
    TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_audio);
        progressBar = (ProgressBar) findViewById(R.id.prb_download_audio);
        tvStatus = (TextView) findViewById(R.id.tv_download_audio);

        GeneralEntry entry = (GeneralEntry) getIntent().getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY);
        // Same storage choice (5 MB free) as the database, so getCacheFile finds the files.
        File dir = UtilStorage.getStorageDirByMinFreeSpace(this, Def.SDCARD_FOLDER, 1024 * 1024 * 5, true);
        if (entry == null || entry.getUrlAudio().equals("") || dir == null) {
            done(false);
            return;
        }
        final File zip = new File(dir, Def.AUDIO_ZIP_FILENAME + ".zip");
        final File audioDir = new File(dir, entry.getSdcardAudioFolder());
        tvStatus.setText(getString(R.string.download_audio_progress, 0));
        AndroidNetworking.download(entry.getUrlAudio(), dir.getAbsolutePath(), zip.getName())
                .setTag("downloadAudio")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        if (totalBytes > 0) {
                            int percent = (int) (bytesDownloaded * 100 / totalBytes);
                            progressBar.setProgress(percent);
                            tvStatus.setText(getString(R.string.download_audio_progress, percent));
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        progressBar.setIndeterminate(true);
                        tvStatus.setText(R.string.download_audio_unzip);
                        new UnzipTask(zip, audioDir).execute();
                    }

                    @Override
                    public void onError(ANError anError) {
                        zip.delete();
                        done(false);
                    }
                });
    }

    private void done(boolean success) {
        Toast.makeText(this, success ? R.string.download_audio_done : R.string.download_audio_fail, Toast.LENGTH_SHORT).show();
        setResult(success ? RESULT_OK : Def.RST_CODE_FILE_DOWNLOAD_FAIL);
        finish();
    }

    /**
     * Unpacks every file of the zip, by its bare name, into the audio folder and deletes the zip.
     * Fails on a bad zip or one without files.
     */
    private class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        File zip, audioDir;

        UnzipTask(File zip, File audioDir) {
            this.zip = zip;
            this.audioDir = audioDir;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int count = 0;
            try {
                audioDir.mkdirs();
                ZipFile zipFile = new ZipFile(zip);
                try {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        if (zipEntry.isDirectory()) continue;
                        InputStream in = zipFile.getInputStream(zipEntry);
                        OutputStream out = new FileOutputStream(new File(audioDir, new File(zipEntry.getName()).getName()));
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                        out.close();
                        in.close();
                        count++;
                    }
                } finally {
                    zipFile.close();
                }
            } catch (IOException e) {
                count = 0;
            }
            zip.delete();
            return count > 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            done(success);
        }
    }
}
