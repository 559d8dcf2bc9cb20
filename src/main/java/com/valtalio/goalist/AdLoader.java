/*
 * Fetches an ad body by posting the names and values lists, paired by position, as a form. When
 * Main.debugDump is set, it hands the result to AdEmptyFallback or AdContentShower on the UI
 * thread, so the context must be an Activity. A non-blank body is also saved to preferences
 * together with the retrieval time.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.List;

final class AdLoader implements Runnable {
    final List names;
    final List values;
    final Context context;
    final LinearLayout container;
    final WebView webView;
    final long timestamp;

    AdLoader(List names, List values, Context context, LinearLayout container, WebView webView, long timestamp) {
        this.names = names;
        this.values = values;
        this.context = context;
        this.container = container;
        this.webView = webView;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        String output = AppUtils.postForm("http://www.adserver.example/app/re/re.php", this.names, this.values);
        // A blank response ends the run here, before anything is saved, so the previous AD_BODY
        // and AD_LAST_RETRIEVED stay as they were.
        if (AppUtils.isBlank(output)) {
            AppUtils.logWithTag("e", "GOALISTAD empty output");
            if (Main.debugDump) {
                AppUtils.logWithTag("e", "GOALISTAD loading failback 1");
                ((Activity) this.context).runOnUiThread(new AdEmptyFallback(this));
                return;
            }
            return;
        }
        AppUtils.logWithTag("e", "GOALISTAD got output");
        if (Main.debugDump) {
            AppUtils.logWithTag("e", "GOALISTAD loading output 1");
            ((Activity) this.context).runOnUiThread(new AdContentShower(this, output));
        }
        // The body and time are stored whether or not debugDump let it be shown.
        AppUtils.saveRelativeTime(this.context, "AD_LAST_RETRIEVED", this.timestamp);
        AppUtils.savePrefString(this.context, "AD_BODY", output, false);
    }
}
