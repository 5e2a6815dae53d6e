package com.mivavo.learningkorean.translate;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import butterknife.ButterKnife;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import mivavo.lib.common.UtilFunction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shows a text (EXTRA_WORD_TRANSLATE) translated from EXTRA_FROM_TRANSLATE to EXTRA_TO_TRANSLATE
 * by Google and by Yandex, each in its card; a failing service says why in its card.
 */
public class DictionaryActivity extends Activity {
    TextView textTitle, meanGoogle, meanYandex;
    LinearLayout cardGoogle, cardYandex, layoutNoInternet;
    SmoothProgressBar progressBar;

    String text, from, to;
    int running = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);
        ButterKnife.bind(this);

        text = getIntent().getStringExtra(Def.EXTRA_WORD_TRANSLATE);
        if (text == null) text = "";
        from = getIntent().getStringExtra(Def.EXTRA_FROM_TRANSLATE);
        to = getIntent().getStringExtra(Def.EXTRA_TO_TRANSLATE);
        textTitle.setText(text);

        if (!UtilFunction.isOnline(this)) {
            layoutNoInternet.setVisibility(View.VISIBLE);
            cardGoogle.setVisibility(View.GONE);
            cardYandex.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        running = 2;
        new TranslateTask(true, meanGoogle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new TranslateTask(false, meanYandex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void OnClickOk() {
        finish();
    }

    void OnClickSearch() {
        UtilFunction.startComboTranslate(this);
    }

    /**
     * Asks one service; the result is the translation, or null with an error code from
     * Contants.ErrorCode.
     */
    private class TranslateTask extends AsyncTask<Void, Void, String> {
        boolean google;
        TextView mean;
        String key = getString(R.string.yandex_api_key);
        int error;

        TranslateTask(boolean google, TextView mean) {
            this.google = google;
            this.mean = mean;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (text.trim().equals("")) {
                error = Contants.ErrorCode.TEXT_EMPTY;
                return null;
            }
            StringBuilder result = new StringBuilder();
            try {
                String q = URLEncoder.encode(text, "UTF-8");
                if (google) {
                    // [[["translated","source",...],...],...]: one segment per sentence
                    JSONArray segments = new JSONArray(get(Def.URL_TRANSLATE_GOOGLE
                            + "/translate_a/single?client=gtx&sl=" + from + "&tl=" + to + "&dt=t&q=" + q)).getJSONArray(0);
                    for (int i = 0; i < segments.length(); i++) {
                        result.append(segments.getJSONArray(i).getString(0));
                    }
                } else {
                    // {"code":200,"lang":"ko-en","text":["..."]}
                    JSONObject json = new JSONObject(get(Def.URL_TRANSLATE_YANDEX
                            + "/api/v1.5/tr.json/translate?key=" + key + "&text=" + q + "&lang=" + from + "-" + to));
                    if (json.optInt("code") != 200) {
                        error = Contants.ErrorCode.API;
                        return null;
                    }
                    JSONArray texts = json.getJSONArray("text");
                    for (int i = 0; i < texts.length(); i++) {
                        result.append(texts.getString(i));
                    }
                }
            } catch (IOException e) {
                error = Contants.ErrorCode.NETWORK;
                return null;
            } catch (JSONException e) {
                error = google ? Contants.ErrorCode.GOOGLEAPI : Contants.ErrorCode.API;
                return null;
            }
            if (result.toString().trim().equals("")) {
                error = Contants.ErrorCode.NULL;
                return null;
            }
            return result.toString();
        }

        /** The body of a GET answered with HTTP 200; other answers throw. */
        private String get(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                in.close();
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mean.setText(result != null ? result : getString(R.string.dictionary_error, error));
            if (--running == 0) progressBar.setVisibility(View.GONE);
        }
    }
}
