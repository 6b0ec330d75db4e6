/*
 * Starts the mobile ads SDK when the application process is created. The initialisation runs on a
 * background thread through an AsyncTask, so onCreate returns without waiting for it.
 */
package au.com.welberel.readtext2me;

import android.app.Application;
import android.os.AsyncTask;

import com.google.android.gms.ads.MobileAds;

public class ReadText2meApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new InitialiseMobileAdsTask().execute();
    }

    /**
     * Inner (non-static) task, so doInBackground can call the application's getApplicationContext
     * directly.
     */
    private class InitialiseMobileAdsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
            return null;
        }
    }
}
