/*
 * Builds the app's main screen: a toolbar, a side menu whose entries open content fragments or
 * outside actions, and a fragment area that first shows either the home list or a favorite entry.
 * Menu clicks hand the helper its current state, then schedule their action on a Timer; fragment
 * swaps go back through a Handler that reads the shared typeChangeFragment value. A static
 * TextToSpeech engine and a static ImageLoader are set up in onCreate and used by the static
 * helpers. Each onStart downloads a database file and calls getAppList when the download
 * completes.
 */
package com.mivavo.learningkorean;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.fragment.FavoriteFragment;
import com.mivavo.learningkorean.fragment.HomeFragment;
import com.mivavo.learningkorean.fragment.RememberedFragment;
import com.mivavo.learningkorean.fragment.SettingFragment;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import mivavo.lib.awabeapp.AwabeAppActivity;
import mivavo.lib.base.BaseActionBarActivity;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.materialdesign.menu.MaterialMenuDrawable;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import other.extras.toolbar.BaseActivityHelper;
import other.extras.toolbar.MaterialMenuIconToolbar;

/**
 * Acts as the click listener for every side-menu row, so onClick tells the rows apart by view id.
 */
public class HomeActivity extends BaseActionBarActivity implements View.OnClickListener {
    LinearLayout menu_app_awabe, menu_phrase, menu_fav, menu_rating, menuSetting, menu_email;
    /**
     * Static so other classes can reach the loader set up in initImageLoader without holding this
     * activity.
     */
    public static ImageLoader imageloader;
    /**
     * Static engine shared by every instance and by speakUSLocale; it is null before initializeTTS
     * and after shutdownTTS.
     */
    static TextToSpeech tts;
    /**
     * Set only from onInit, which the engine calls some time after the constructor returns, so
     * speakUSLocale does nothing until then.
     */
    static boolean isTTSInitialized;
    Toolbar toolbar;
    GeneralEntry Entry = new GeneralEntry();
    private MaterialMenuIconToolbar materialMenu;
    protected BaseActivityHelper helper;

    /**
     * Kept only so the search and dictionary buttons can stop its sounds; it stays null until the
     * remembered screen has been opened once.
     */
    RememberedFragment rememberedFragment;
    FavoriteFragment favoriteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated with the language already applied.
        UtilLanguage.updateLanguage(this);
        Util.changeSystemStatusBar(com.mivavo.library.R.color.main_awabe, this);
        // Lets the hardware volume keys change the music stream, which speech and word sounds play
        // on, rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        menu_app_awabe = (LinearLayout) findViewById(R.id.menu_app_awabe);
        menu_phrase = (LinearLayout) findViewById(R.id.menu_level1);
        menu_fav = (LinearLayout) findViewById(R.id.menu_fav);
        menu_rating = (LinearLayout) findViewById(R.id.menu_rating);
        menu_email = (LinearLayout) findViewById(R.id.menu_mail);
        menuSetting = (LinearLayout) findViewById(R.id.menu_setting);

        menu_app_awabe.setOnClickListener(this);
        menu_phrase.setOnClickListener(this);
        menu_fav.setOnClickListener(this);
        menu_rating.setOnClickListener(this);
        menu_email.setOnClickListener(this);
        menuSetting.setOnClickListener(this);
        findViewById(R.id.ln_menu_header).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.menu_pronun).setOnClickListener(this);
        findViewById(R.id.menu_remembered).setOnClickListener(this);
        findViewById(R.id.menu_channel).setOnClickListener(this);

        // setUpHeader must run before the helper exists, which is safe because its navigation
        // listener reads helper only when clicked, after setUpMenu has assigned it.
        setUpHeader();

        setUpMenu();
        initFragment();

        // Both reminder alarms are scheduled again on every onCreate.
        Util.setAlarmLearnDaily(this, Def.NUM_DAY_ALARM_LEARN_DAILY);
        Util.setAlarmLearnWordFav(this);

        initAds(false, false);

        // Must run before any fragment uses the static imageloader, or that field is still null.
        initImageLoader(this);

        initializeTTS(this);

    }

    private void initFragment() {
        // Without the extra the default -1 selects the plain home screen; any other value opens
        // the favorite list at that position.
        int pos = getIntent().getIntExtra(DefMessage.EXTRA_PHRASE_ENTRY_POS, -1);
        if (pos == -1) {
            changeFragment(new HomeFragment());
        } else {
            favoriteFragment = FavoriteFragment.newInstance(pos);
            changeFragment(favoriteFragment);
        }
    }

    /**
     * Wires the toolbar buttons; the search and dictionary buttons also stop any sounds playing in
     * the favorite or remembered screen before the new screen takes over.
     */
    private void setUpHeader() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.changeStatus(helper.getState());
            }
        });

        findViewById(R.id.img_dictionary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilFunction.startComboTranslate(HomeActivity.this);
                if (favoriteFragment != null) {
                    favoriteFragment.pausePlayAllSound();
                }
                if (rememberedFragment != null) {
                    rememberedFragment.pausePlayAllSound();
                }

            }
        });

        findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SearchActivity.class));
                if (favoriteFragment != null) {
                    favoriteFragment.pausePlayAllSound();
                }
                if (rememberedFragment != null) {
                    rememberedFragment.pausePlayAllSound();
                }

            }
        });
    }

    /**
     * Builds the animated menu icon, hands it and the root view to the helper, then sizes the side
     * menu as a share of screen width.
     */
    private void setUpMenu() {
        materialMenu = new MaterialMenuIconToolbar(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN) {
            @Override
            public int getToolbarViewId() {
                return R.id.toolbar;
            }
        };
        materialMenu.setNeverDrawTouch(false);

        helper = new BaseActivityHelper();
        helper.init(getWindow().getDecorView(), materialMenu);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        View viewTemp = findViewById(R.id.menu);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTemp.getLayoutParams();
        param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Landscape is checked before tablet, so a tablet in landscape gets 0.55; for example a
        // 1080-pixel-wide phone in portrait gets (int)(1080 * 0.77) = 831 pixels.
        if (UtilFunction.isLandScape(this)) {
            param.width = (int) (metrics.widthPixels * 0.55);
        } else if (UtilFunction.isTablet(this)) {
            param.width = (int) (metrics.widthPixels * 0.66);
        } else {
            param.width = (int) (metrics.widthPixels * 0.77);
        }

        viewTemp.setLayoutParams(param);
    }

    /**
     * Uses one tag, "fragment", for every screen, so each replace swaps out whatever the container
     * held.
     */
    private void changeFragment(Fragment newFragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, newFragment, "fragment")
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Written by the Timer tasks and read by the Handler; each task sets it just before sending
     * the message, so the handler acts on the latest choice.
     */
    int typeChangeFragment = Def.TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL1;

    public int getTypeChangeFragment() {
        return typeChangeFragment;
    }

    public void setTypeChangeFragment(int typeChangeFragment) {
        this.typeChangeFragment = typeChangeFragment;
    }

    /**
     * Created while the activity is built, so it belongs to the main thread, and each fragment
     * transaction sent from a Timer thread runs there instead.
     */
    Handler handerChangeFragment = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message carries no data; the choice comes from the field, so two quick clicks
            // both act on whichever value was set last.
            int typeChange = getTypeChangeFragment();
            switch (typeChange) {
                case Def.TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL1:
                    changeFragment(HomeFragment.newInstance(1));
                    break;
                case Def.TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL2:
                    changeFragment(HomeFragment.newInstance(2));
                    break;
                case Def.TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL3:
                    changeFragment(HomeFragment.newInstance(3));
                    break;
                case Def.TYPE_CHANGE_FRAGMENT_FAVORITE:
                    // A new instance is stored each time so the sound-pausing code in setUpHeader
                    // reaches the one on screen.
                    favoriteFragment = new FavoriteFragment();
                    changeFragment(favoriteFragment);
                    break;
                case Def.TYPE_CHANGE_FRAGMENT_SETTING:
                    changeFragment(new SettingFragment());
                    break;
                case Def.TYPE_CHANGE_OPEN_PRONUNCIATION:
                    UtilFunction.startPronunciation(HomeActivity.this);
                    break;
                case Def.TYPE_CHANGE_FRAGMENT_REMEMBERED:
                    rememberedFragment = new RememberedFragment();
                    changeFragment(rememberedFragment);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // by default.
            return false;
        }
    });

    /**
     * Every case first passes the helper its current state, then schedules the chosen action to
     * run Def.DUR milliseconds later on a new Timer.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ln_menu_header:
                helper.changeStatus(helper.getState());
                break;
            case R.id.menu_share:
                helper.changeStatus(helper.getState());
                // Share, rating, feedback, other-apps and channel actions start directly from the
                // Timer thread; only fragment changes go through the Handler.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UtilFunction.share(HomeActivity.this, getString(R.string.app_name), getString(R.string.app_des));
                    }
                }, Def.DUR);
                break;
            case R.id.menu_level1:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setTypeChangeFragment(Def.TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL1);
                        // The message's what value is unused; the handler reads the type set on
                        // the previous line.
                        handerChangeFragment.sendEmptyMessage(0);
                    }
                }, Def.DUR);
                break;

            case R.id.menu_fav:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setTypeChangeFragment(Def.TYPE_CHANGE_FRAGMENT_FAVORITE);
                        handerChangeFragment.sendEmptyMessage(0);
                    }
                }, Def.DUR);
                break;

            case R.id.menu_setting:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setTypeChangeFragment(Def.TYPE_CHANGE_FRAGMENT_SETTING);
                        handerChangeFragment.sendEmptyMessage(0);
                    }
                }, Def.DUR);
                break;
            case R.id.menu_rating:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UtilFunction.gotoAppMarket(HomeActivity.this, getPackageName());
                    }
                }, Def.DUR);
                break;

            case R.id.menu_mail:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UtilFunction.sendFeedback(HomeActivity.this, getString(R.string.app_name), getString(com.mivavo.library.R.string.email_deverloper));
                    }
                }, Def.DUR);
                break;
            case R.id.menu_pronun:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setTypeChangeFragment(Def.TYPE_CHANGE_OPEN_PRONUNCIATION);
                        handerChangeFragment.sendEmptyMessage(0);
                    }
                }, Def.DUR);
                break;

            case R.id.menu_remembered:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setTypeChangeFragment(Def.TYPE_CHANGE_FRAGMENT_REMEMBERED);
                        handerChangeFragment.sendEmptyMessage(0);
                    }
                }, Def.DUR);
                break;

            case R.id.menu_app_awabe:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startActivity(new Intent(HomeActivity.this, AwabeAppActivity.class));
                    }
                }, Def.DUR);
                break;

            case R.id.menu_channel:
                helper.changeStatus(helper.getState());
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Opens the hard-coded channel address in whatever app handles a web view
                        // intent.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/UCWvET5QmCxteX1MPjFKLRAw")));
                    }
                }, Def.DUR);
                break;
        }
    }

    /**
     * Configures the library's global singleton, then stores it in the static field; calling it
     * again re-inits the same instance.
     */
    public static void initImageLoader(Context context) {
        // Images fade in over 500 ms after a 50 ms delay and are cached in memory only, never on
        // disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(500))
                .delayBeforeLoading(50).cacheInMemory(true).cacheOnDisk(false)
                .considerExifParams(false).bitmapConfig(Bitmap.Config.ARGB_8888)
                .handler(new Handler()).build();

        // Two loader threads at one step below normal priority take tasks in the order they were
        // queued.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(2).threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(1 * 1024 * 1024)).memoryCacheSize(1 * 1024 * 1024).memoryCacheSizePercentage(13)
                .imageDownloader(new BaseImageDownloader(context)).defaultDisplayImageOptions(defaultOptions).build();

        ImageLoader.getInstance().init(config);
        imageloader = ImageLoader.getInstance();
    }

    /**
     * The engine is built with the given context; a failure to construct it is only logged,
     * leaving tts null and speech disabled.
     */
    public void initializeTTS(Context context) {
        // The engine is shared, so one left by an activity that was recreated is shut down first.
        shutdownTTS();
        try {
            tts = new TextToSpeech(context,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            // Any status other than SUCCESS, including a later failed init, leaves
                            // speech turned off.
                            if (status == TextToSpeech.SUCCESS) {
                                isTTSInitialized = true;
                                Log.d("TTS", "isTTSInitialized = true;");
                            } else {
                                isTTSInitialized = false;
                                Log.d("TTS", "isTTSInitialized = false;");
                            }
                        }
                    });
        } catch (Exception e) {
            // On this path isTTSInitialized keeps its earlier value, but tts is null, so
            // speakUSLocale still does nothing.
            Log.e("TTS", "initializeTTS : " + e.toString());
        }
    }

    /**
     * Silent no-op until the engine is ready; errors from the engine are logged and swallowed.
     */
    public static void speakUSLocale(String text) {
        if (isTTSInitialized && tts != null) {
            try {
                // Results of LANG_AVAILABLE (0) or higher, such as LANG_COUNTRY_AVAILABLE (1),
                // switch to US English; negative codes keep the current voice.
                if (tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE)
                    tts.setLanguage(Locale.US);
                // 0.60 is 60 percent of normal speed, so each word is spoken slowly.
                tts.setSpeechRate(0.60f);
                // QUEUE_FLUSH drops anything still queued, so a new word cuts off the one being
                // spoken.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    /**
     * Safe to call repeatedly: after the first call tts is null and later calls do nothing.
     */
    public static void shutdownTTS() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception e) {
            }
            // Cleared even when shutdown throws, so the next initializeTTS always starts a new
            // engine.
            tts = null;
        }
    }

    @Override
    public void finish() {
        // The engine is released on finish(); after the system destroys the activity some other
        // way, the next onCreate shuts it down in initializeTTS.
        shutdownTTS();
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so the download is attempted each time the activity
        // becomes visible.
        getAwabeAppDB();
    }

    private void getAwabeAppDB() {
        // Picks a storage folder named "com.awabe" with at least 2 * 1024 * 1024 (2,097,152) free;
        // a null result skips the download.
        File mFile = UtilStorage.getStorageDirByMinFreeSpace(this, "com.awabe", 2 * 1024 * 1024, true);
        if (UtilFunction.isOnline(this) && mFile != null) {
            String path = mFile.getAbsolutePath();
            // A File's absolute path is never null, so this check never blocks the download.
            if (null != path) {
                // The server base plus a resource path gives the URL; the file is saved under the
                // resource file name in the chosen folder, tagged "downloadAwabeApp" so the
                // request can be found by that tag.
                AndroidNetworking.download(Def.URL_SERVER + getResources().getString(R.string.url_database_awabe_app), path, getResources().getString(R.string.sdcard_awabe_db_new))
                        .setTag("downloadAwabeApp")
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener(new DownloadProgressListener() {
                            @Override
                            public void onProgress(long bytesDownloaded, long totalBytes) {

                            }
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // getAppList runs only after a complete download; a failed one
                                // calls nothing and is retried on the next onStart.
                                getAppList();
                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });
            }
        }
    }
}
