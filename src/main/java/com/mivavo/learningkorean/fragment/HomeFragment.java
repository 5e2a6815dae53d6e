/*
 * Home screen fragment that loads the categories for one level from the server, shows them in both
 * a list and a grid, then loads every phrase and shows one random flash card at a time.
 * onCreateView wires the card buttons and calls getData. getData's handler applies bookmark state,
 * binds the shared adapter and calls getAllVocab. That handler passes the phrases through
 * BookMarkDB.removeRemembered, reveals the card panel and calls initQuestionVocab, which draws a
 * card and re-enables the answer buttons. Each answer button updates the remind list in BookMarkDB
 * and draws the next card 500 ms later, while onResume reapplies bookmark state to the cached
 * categories.
 */
package com.mivavo.learningkorean.fragment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.adapter.CategoryAdapter;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.WebserviceMess;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
    /**
     * Root of the inflated layout; the click handlers and response handlers look up buttons and
     * panels through it after onCreateView returns.
     */
    private View fragment;
    ListView listView;
    GridView gridviewCategory;
    Toolbar toolbar;
    /**
     * Category list from the last server response, kept so onResume can reapply bookmark state
     * without another request.
     */
    ArrayList<GeneralEntry> lstcategory;
    CategoryAdapter adapter;
    /**
     * Pool of phrases for the cards; it stays null until getAllVocab's response arrives, and
     * initQuestionVocab does nothing while it is null or empty.
     */
    ArrayList<GeneralEntry> vocabLst;
    TextView tvVocabQuestion, tvVocabTransQuestion;
    ImageView imgVocab,imgtheme;
    /**
     * Card now on screen, replaced on every draw; the translate and answer buttons act on whatever
     * entry it holds when tapped.
     */
    GeneralEntry currentEntry = new GeneralEntry();
    /**
     * Level sent with the category request; it stays 1 when neither the arguments nor the saved
     * state supply one.
     */
    int level = 1;
    /**
     * Image options shared by every card: the same placeholder while loading and on failure, with
     * memory and disk caching and EXIF orientation respected.
     */
    DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.ic_awabe)
            .showImageOnLoading(R.drawable.ic_awabe)
            .cacheInMemory(true)
            .considerExifParams(true)
            .cacheOnDisk(true)
            .build();

    /**
     * The level goes into the arguments Bundle so that onCreate can read it back when the
     * framework recreates the fragment.
     */
    public static HomeFragment newInstance(int level) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable(DefMessage.EXTRA_CATEGOEY_LEVEL, level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            level = bundle.getInt(DefMessage.EXTRA_CATEGOEY_LEVEL);
        }
        // Read after the arguments, so a saved level overrides the one the fragment was created
        // with.
        if (savedInstanceState != null) {
            level = savedInstanceState.getInt(DefMessage.EXTRA_CATEGOEY_LEVEL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The int is boxed to an Integer here, and getInt in onCreate reads it back.
        outState.putSerializable(DefMessage.EXTRA_CATEGOEY_LEVEL, level);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contain, Bundle savedInstanceState) {
        fragment = inflater.inflate(com.awabe.englishvocab3000.R.layout.fragment_home, contain, false);
        // The toolbar is found in the host activity, not in this fragment's layout, so the
        // activity must contain that view.
        toolbar = (Toolbar) getActivity().findViewById(com.awabe.englishvocab3000.R.id.toolbar);
        toolbar.setTitle(getString(com.awabe.englishvocab3000.R.string.app_name));
        listView = (ListView) fragment.findViewById(com.awabe.englishvocab3000.R.id.listcategory);
        gridviewCategory = (GridView) fragment.findViewById(com.awabe.englishvocab3000.R.id.gridview_category);
        tvVocabQuestion = (TextView) fragment.findViewById(com.awabe.englishvocab3000.R.id.tvenglish);
        tvVocabTransQuestion = (TextView) fragment.findViewById(com.awabe.englishvocab3000.R.id.tvtranslate);
        imgVocab = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_vocab);

        imgtheme = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_theme_main);
        fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.translate(getActivity(), currentEntry.getKorean(), Def.LANG_CODE_LEARNING);
            }
        });

        fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_not_remember).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the next card is drawn, both buttons stay disabled, so this card cannot be
                // answered again or also removed.
                v.setClickable(false);
                fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setClickable(false);
                if (isAdded()) {
                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                    bookMarkDB.addRemindEntry(currentEntry);
                    Toast toast = Toast.makeText(getActivity(), com.awabe.englishvocab3000.R.string.add_remind_sucessful, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 10);
                    toast.show();
                    // The next card comes only 500 ms later, and initQuestionVocab is what makes
                    // both buttons clickable again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initQuestionVocab();
                        }
                    }, 500);
                }
            }
        });
        fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button is disabled here; the entry is then dropped from the remind
                // list and the next card is drawn after 500 ms.
                fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setClickable(false);
                BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                bookMarkDB.removeRemindEntry(currentEntry);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initQuestionVocab();
                    }
                }, 500);
            }
        });
        // Starts the load chain: categories first, then phrases once the categories are in.
        getData();
        return fragment;
    }

    private void getData() {
        WebserviceMess wss = new WebserviceMess();
        wss.setMessId(Def.MESS_ID_GET_LIST_CATEGORY_COMMUNICATE);
        wss.setData(level);

        // The Handler is built on the UI thread in onCreateView, so this callback touches the
        // views on that thread when the request posts its result.
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The fades run before any check, so the list and grid appear even when the
                // response is empty or missing.
                UtilFunction.fadeInView(listView, 400);
                UtilFunction.fadeInView(gridviewCategory, 400);
                WebserviceMess wssResponseEntry = (WebserviceMess) msg.obj;
                if (wssResponseEntry == null) {
                    return false;
                }
                lstcategory = (ArrayList<GeneralEntry>) wssResponseEntry.getData();

                // An early return here also skips getAllVocab, so the card panel never leaves its
                // loading state.
                if (lstcategory == null || lstcategory.size() == 0 || getActivity() == null || !isAdded()) {
                    return false;
                }

                BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                // Bookmark flags are applied to the entries before the adapter is built from them.
                bookMarkDB.setCategoryBookMark(lstcategory);
                // A single adapter serves both the list and the grid, so one data change updates
                // both.
                adapter = new CategoryAdapter(getActivity(), lstcategory);
                listView.setAdapter(adapter);
                gridviewCategory.setAdapter(adapter);
                getAllVocab();
                return false;
            }
        }), wss);
        // Runs on the thread pool executor instead of AsyncTask's default serial queue, so other
        // tasks in the app do not delay it.
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getAllVocab() {
        WebserviceMess wss = new WebserviceMess();
        wss.setMessId(Def.MESS_ID_GET_ALL_LIST_PHRASE);

        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                WebserviceMess wssResponseEntry = (WebserviceMess) msg.obj;
                // Stops if the fragment was detached while the request ran, as the category
                // handler does.
                if (wssResponseEntry == null || !isAdded()) {
                    return false;
                }
                vocabLst = (ArrayList<GeneralEntry>) wssResponseEntry.getData();
                if (vocabLst == null || vocabLst.size() == 0) {
                    // With no phrases, the whole card frame is hidden, including the loading
                    // indicator inside it.
                    fragment.findViewById(com.awabe.englishvocab3000.R.id.fr_vocab).setVisibility(View.GONE);
                    return false;
                }
                BookMarkDB db = new BookMarkDB(getActivity());
                // The list is passed through removeRemembered before the first card is drawn from
                // it.
                db.removeRemembered(vocabLst);
                fragment.findViewById(com.awabe.englishvocab3000.R.id.prb_loading).setVisibility(View.GONE);
                fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_voca).setVisibility(View.VISIBLE);
                initQuestionVocab();
                return false;
            }
        }), wss);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initQuestionVocab() {
        if (vocabLst == null || vocabLst.size() == 0 || !isAdded()) {
            return;
        }
        UtilFunction.fadein(getActivity(), com.awabe.englishvocab3000.R.id.ln_voca, 500);
        // The index comes from UtilRandom.random with bounds 0 and size minus 1; for 10 phrases,
        // the bounds are 0 and 9.
        currentEntry = vocabLst.get(UtilRandom.random(0, vocabLst.size() - 1));
        tvVocabQuestion.setText(currentEntry.getKorean());
        tvVocabTransQuestion.setText(currentEntry.getTranslate());
        if (HomeActivity.imageloader != null) {
            // The image name is the Korean text with spaces removed, lowercased and suffixed with
            // .png; "Good Morning" becomes the base URL plus "goodmorning.png".
            String url=Def.URL_IMAGE_WORD+currentEntry.getKorean().replace(" ","").toLowerCase()+".png";
            HomeActivity.imageloader.displayImage(url, imgVocab, optionsImage);
        }
        // Without a translation, offer the translate button instead
        if(currentEntry.getTranslate().equals("")) {
            fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setVisibility(View.VISIBLE);
            tvVocabTransQuestion.setVisibility(View.GONE);
        }else {
            fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setVisibility(View.GONE);
            tvVocabTransQuestion.setVisibility(View.VISIBLE);
        }
        // Undoes the setClickable(false) calls made by the answer handlers, so a card can be
        // answered only once until the next draw.
        fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setClickable(true);
        fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_not_remember).setClickable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first category response has been bound, there is nothing to refresh.
        if (adapter == null || lstcategory == null) {
            return;
        }
        BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
        // Bookmark state is read again on every resume, so changes made on other screens show up
        // in the list and grid.
        bookMarkDB.setCategoryBookMark(lstcategory);
        adapter.setData(lstcategory);
        adapter.notifyDataSetChanged();
    }
}
