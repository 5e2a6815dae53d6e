/*
 * Shows the splash layout and checks that write access to external storage is granted. After a
 * one-second delay it sends a startup check request to the server and opens HomeActivity when any
 * reply comes. A denied permission closes the splash, while a granted one re-enters startup. The
 * timer fires on its own thread, so it posts to handlerHomeCopy, which runs homeCopy on the main
 * thread.
 */
package com.mivavo.learningkorean;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.google.android.gms.ads.MobileAds;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.WebserviceMess;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, this.getString(R.string.admob_app_id));
        Util.changeSystemStatusBar(com.mivavo.library.R.color.main_awabe, this);
        setContentView(com.mivavo.library.R.layout.activity_splash);
        UtilFunction.fadein(this, com.mivavo.library.R.id.lnSplash, 200);
        UtilLanguage.setLanguageCode(this);

        startup();
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 110;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // The permission is checked again instead of reading grantResults. If granted, startup
            // runs again; otherwise the splash closes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                startup();
            else
                finish();
        }
    }

    private void startup() {
        // Without the permission, startup stops here and resumes from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handlerHomeCopy.sendEmptyMessage(0);
            }
        };
        timer = new Timer();
        timer.schedule(task, 1000);
    }

    Timer timer;

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends cancels the timer, so the home screen does not open.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Created while the activity is built on the main thread, so its messages are handled there.
     */
    Handler handlerHomeCopy = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            homeCopy();
            return false;
        }
    });

    private void homeCopy() {
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(Def.MESS_ID_CHECK_DB_ON_START_UP);

        // The reply's content is not read; any reply opens the home screen.
        ServerDataController serverDataController = new ServerDataController(SplashActivity.this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                startMainActivity();
                return false;
            }
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(com.mivavo.library.R.animator.zoom_enter, com.mivavo.library.R.animator.zoom_exit);
        // Finishing the splash keeps it off the back stack, so back from home does not return to
        // it.
        finish();
    }
}
