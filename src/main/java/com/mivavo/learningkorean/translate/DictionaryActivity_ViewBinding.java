/*
 * Binds DictionaryActivity's text, card, progress and no-internet views by resource id, and routes
 * two buttons to its OnClickOk and OnClickSearch methods. The constructor fills the activity's
 * fields. unbind() clears them and detaches the listeners, and it may be called only once.
 */
package com.mivavo.learningkorean.translate;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.awabe.englishvocab3000.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class DictionaryActivity_ViewBinding implements Unbinder {
  private DictionaryActivity target;

  private View btnOkView;

  private View btnOpenTranslateView;

  @UiThread
  public DictionaryActivity_ViewBinding(DictionaryActivity target) {
    // Uses the window's decor view as the root, so lookups cover the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DictionaryActivity_ViewBinding(final DictionaryActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or the view has another type, naming the
    // field in its message.
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.txt_example_title, "field 'textTitle'", TextView.class);
    target.meanGoogle = Utils.findRequiredViewAsType(source, R.id.tv_result_google, "field 'meanGoogle'", TextView.class);
    target.meanYandex = Utils.findRequiredViewAsType(source, R.id.tv_result_yandex, "field 'meanYandex'", TextView.class);
    target.cardGoogle = Utils.findRequiredViewAsType(source, R.id.card_view_result_google, "field 'cardGoogle'", LinearLayout.class);
    target.cardYandex = Utils.findRequiredViewAsType(source, R.id.card_view_result_yandex, "field 'cardYandex'", LinearLayout.class);
    target.layoutNoInternet = Utils.findRequiredViewAsType(source, R.id.layout_no_internet, "field 'layoutNoInternet'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_dictionary_search, "field 'progressBar'", SmoothProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btnOk, "method 'OnClickOk'");
    btnOkView = view;
    // The debouncing listener drops further clicks until the main thread has run again after the
    // first one, so a double tap calls OnClickOk once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClickOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_open_translate, "method 'OnClickSearch'");
    btnOpenTranslateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClickSearch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DictionaryActivity target = this.target;
    // A null target marks the bindings as already cleared, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.meanGoogle = null;
    target.meanYandex = null;
    target.cardGoogle = null;
    target.cardYandex = null;
    target.layoutNoInternet = null;
    target.progressBar = null;

    // The listeners are removed because they hold the activity, and then the view references are
    // dropped.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnOpenTranslateView.setOnClickListener(null);
    btnOpenTranslateView = null;
  }
}
