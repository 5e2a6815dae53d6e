/*
 * Shows one phrase as a flashcard during a test and reports the user's self-assessment back to the
 * hosting TestActivity. The phrase comes in through the argument bundle built by newInstance and
 * may be restored from saved state in onCreate. onCreateView then either shows a start-lesson
 * panel when there is no phrase, or fills the card and wires its buttons. The remembered and
 * not-remember buttons update the remind list in BookMarkDB, then ask the activity for the next
 * question after 500 ms. setOnClickPhrase must be called before the view is created for the
 * automatic sound to play, and updateStar needs the star views that onCreateView binds.
 */
package com.mivavo.learningkorean.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.TestActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilFunction;

public class TestLearnPhraseFragment extends Fragment {
    /**
     * The phrase under test; when null, onCreateView shows the start-lesson panel instead of a
     * card.
     */
    private GeneralEntry phraseEntry;
    /**
     * Callback that plays the phrase's audio. It is not written to the saved bundle, so after
     * recreation it stays null until set again, and every sound call is skipped.
     */
    OnClickPhrase onClickPhrase;

    /**
     * Root of the inflated layout, kept so the click handlers can look up sibling views after
     * onCreateView returns.
     */
    private View fragment;

    private TextView tvEnglish;
    private TextView tvTranslate;
    private ImageView imgWord;
    /**
     * The five rating stars that updateStar fills; they stay null until onCreateView runs.
     */
    private ImageView imgStar1,imgStar2,imgStar3,imgStar4,imgStar5;

    public TestLearnPhraseFragment() {
        // Required empty public constructor
    }

    /**
     * Call this before onCreateView, because the sound plays automatically only if the callback is
     * already present when the card is built.
     */
    public void setOnClickPhrase(OnClickPhrase phrase) {
        onClickPhrase = phrase;
    }

    /**
     * The entry travels in the arguments bundle rather than a constructor parameter, so a fragment
     * the framework rebuilds through the empty constructor gets the same phrase back.
     */
    public static TestLearnPhraseFragment newInstance(GeneralEntry phrase) {
        TestLearnPhraseFragment fragment = new TestLearnPhraseFragment();
        Bundle b = new Bundle();
        b.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY, phrase);
        fragment.setArguments(b);
        return fragment;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            phraseEntry = (GeneralEntry) bundle.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
        }
        // Saved state is read after the arguments, so on restore the saved entry replaces the
        // argument one. Both come from this same field, so they normally match.
        if (savedInstanceState != null) {
            phraseEntry = (GeneralEntry) savedInstanceState.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The entry is saved under the same key as the argument, so onCreate reads either source
        // in the same way.
        outState.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY,phraseEntry);
        super.onSaveInstanceState(outState);
    }

    /**
     * The placeholder drawable shows both while the image loads and if it fails. Images are cached
     * in memory and on disk, so showing the same phrase again avoids another download.
     */
    DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.ic_awabe)
            .showImageOnLoading(R.drawable.ic_awabe)
            .cacheInMemory(true)
            .considerExifParams(true)
            .cacheOnDisk(true)
            .build();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(com.awabe.englishvocab3000.R.layout.fragment_test_learn_phrase, container, false);
        tvEnglish = (TextView) fragment.findViewById(com.awabe.englishvocab3000.R.id.tvenglish);
        tvTranslate = (TextView) fragment.findViewById(com.awabe.englishvocab3000.R.id.tvtranslate);
        imgWord = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_word);

        imgStar1 = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_star1);
        imgStar2 = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_star2);
        imgStar3 = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_star3);
        imgStar4 = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_star4);
        imgStar5 = (ImageView) fragment.findViewById(com.awabe.englishvocab3000.R.id.img_star5);

        // Without a phrase, the card area is hidden and the start panel is shown. Its button tells
        // TestActivity that the category has been passed.
        if (phraseEntry == null) {
            fragment.findViewById(com.awabe.englishvocab3000.R.id.fr_learn_phrase).setVisibility(View.GONE);
            fragment.findViewById(com.awabe.englishvocab3000.R.id.fr_start_lesson).setVisibility(View.VISIBLE);

            fragment.findViewById(com.awabe.englishvocab3000.R.id.cb_start_lesson).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity returns null once the fragment is detached, so the cast and call
                    // only run while it is added.
                    if(isAdded()) {
                        ((TestActivity) getActivity()).updatePassedCategoryEntry(true);
                    }
                }
            });
        } else {
            // tvEnglish receives the Korean text, which is also the key for the image URL, the
            // translate call and the dictionary call.
            tvEnglish.setText(phraseEntry.getKorean());
            // With an empty translation, the text view is hidden and a translate icon is shown in
            // its place. The icon's handler at the end of this method sends the Korean text to
            // Util.translate.
            if(phraseEntry.getTranslate().equals("")){
                tvTranslate.setVisibility(View.GONE);
                fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setVisibility(View.VISIBLE);
            }
            else {
                tvTranslate.setText(phraseEntry.getTranslate());
                fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setVisibility(View.GONE);
            }
            // The image URL is the Korean text with spaces removed and lowercased, plus ".png".
            // For example, "Good Day" becomes URL_IMAGE_WORD + "goodday.png". If the shared loader
            // is null, no image is requested.
            if (HomeActivity.imageloader != null)
                HomeActivity.imageloader.displayImage(Def.URL_IMAGE_WORD + phraseEntry.getKorean().replace(" ", "").toLowerCase() + ".png", imgWord, optionsImage);

            // The image is made visible only for vocabulary entries, and then only in portrait or
            // on a tablet. In every other case it keeps the layout's own visibility.
            if(phraseEntry.getType() == Def.TYPE_VOCABULARY) {
                if (!UtilFunction.isLandScape(getActivity()))
                    imgWord.setVisibility(View.VISIBLE);
                else if (UtilFunction.isTablet(getActivity()))
                    imgWord.setVisibility(View.VISIBLE);
            }

            // Plays the phrase once as soon as the card is built; the speak icon below replays it
            // on demand.
            if(onClickPhrase!=null) onClickPhrase.playSoundPhrase(-1);

            fragment.findViewById(com.awabe.englishvocab3000.R.id.ic_speak).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickPhrase!=null) onClickPhrase.playSoundPhrase(-1);
                }
            });

            fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button stops a repeat tap from scoring again during the 500 ms
                    // wait.
                    fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setClickable(false);

                    ((TestActivity) getActivity()).updateScore(Def.NUM_SCORE_CORRECT);
                    // A phrase the user remembers is taken off the remind list after the
                    // correct-answer score is added.
                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                    bookMarkDB.removeRemindEntry(phraseEntry);
                    // The 500 ms delay lets the tap register visually before the activity swaps
                    // questions. The isAdded check skips the advance if the fragment has left in
                    // the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded()) {
                                ((TestActivity) getActivity()).nextQuestion();
                            }
                        }
                    }, 500L);
                }
            });
            fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_not_remember).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons are disabled at once, so a second tap during the 500 ms delay
                    // cannot draw another question.
                    v.setClickable(false);
                    fragment.findViewById(com.awabe.englishvocab3000.R.id.ln_btn_remembered).setClickable(false);
                    // The database write, the toast and the advance happen only while the fragment
                    // is attached. If it is detached, both buttons stay disabled and nothing else
                    // happens.
                    if(isAdded()) {
                        BookMarkDB bookmarkDB = new BookMarkDB(getActivity());
                        // A phrase the user does not remember is added to the remind list; no
                        // score is sent in this branch.
                        bookmarkDB.addRemindEntry(phraseEntry);
                        Toast toast = Toast.makeText(getActivity(), com.awabe.englishvocab3000.R.string.add_remind_sucessful, Toast.LENGTH_SHORT);
                        // The toast is placed at the top of the screen, 10 px down.
                        toast.setGravity(Gravity.TOP, 0, 10);
                        toast.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(isAdded()) {
                                    ((TestActivity) getActivity()).nextQuestion();
                                }
                            }
                        }, 500L);
                    }
                }
            });

            fragment.findViewById(com.awabe.englishvocab3000.R.id.img_translate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the Korean text with the learning-language code, so the translation
                    // starts from that language.
                    Util.translate(getActivity(), phraseEntry.getKorean(), Def.LANG_CODE_LEARNING);
                }
            });
            // The dictionary icon is shown only when the named package is installed; otherwise it
            // is hidden, so its click handler cannot be reached.
            if(UtilFunction.isAppInstall(getActivity(), "com.awabe.dictionary"))
                fragment.findViewById(com.awabe.englishvocab3000.R.id.img_dictionary).setVisibility(View.VISIBLE);
            else
                fragment.findViewById(com.awabe.englishvocab3000.R.id.img_dictionary).setVisibility(View.GONE);
            fragment.findViewById(com.awabe.englishvocab3000.R.id.img_dictionary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilFunction.transEnglishWithDict(getActivity(),phraseEntry.getKorean());
                }
            });
        }
        return fragment;
    }

    /**
     * Lights the first "score" stars from the left and turns the rest off. For example, 3 lights
     * stars 1 to 3 and turns off stars 4 and 5. Any value outside 1 to 5, such as 0, a negative
     * number or 6, turns all five off. Call it only after onCreateView, since the star fields are
     * null before then.
     */
    public void updateStar(int score) {
        switch (score){
            // Listing default first does not change matching: a value from 1 to 5 still goes to
            // its own case, and only the other values land here.
            default: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                break;
            }
            case 1: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                break;
            }
            case 2: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                break;
            }
            case 3: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                break;
            }
            case 4: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
                break;
            }
            case 5: {
                imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
                break;
            }
        }
    }
}
