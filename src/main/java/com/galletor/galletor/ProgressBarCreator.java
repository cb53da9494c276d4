/*
 * Changes the language off the UI thread, then opens a page. A toast is shown first, and the
 * background step switches the Translator's target language when that language exists. Afterwards,
 * PageCreator.ShowTriggeredPage opens pageId.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarCreator extends AsyncTask<Integer, Integer, Integer> {
    Context context;
    Activity mainActivity;
    View view;
    ProgressBar progressBar;
    int pageId;

    ProgressBarCreator(Context context, Activity mainActivity, View view, int pageId){
        this.mainActivity = mainActivity;
        this.view = view;
        this.context = context;
        this.pageId = pageId;
    }

    protected Integer doInBackground(Integer... languageId) {
        if(Translator.hasLanguage(languageId[0])) {
            Translator.setTargetLanguage(languageId[0], false);

            return 1;
        }

        // The result is 1 whether or not the language exists, and onPostExecute ignores it, so the
        // page is shown either way.
        return 1;
    }

    @Override
    protected void onPreExecute() {
        CustomToast.ShowShortToast(this.mainActivity, Translator.tryTranslate("Changing language, one moment please..."));
    }

    @Override
    protected void onPostExecute(Integer result) {
        PageCreator.ShowTriggeredPage(this.context, this.pageId, "", "", "", "");
    }
}
