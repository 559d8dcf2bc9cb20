/*
 * On the UI thread, attaches the loader's WebView to its container, loads the fetched HTML into
 * it, then shows the container.
 */
package com.valtalio.goalist;

class AdContentShower implements Runnable {
    final AdLoader loader;
    final String output;

    AdContentShower(AdLoader loader, String output) {
        this.loader = loader;
        this.output = output;
    }

    @Override
    public void run() {
        this.loader.container.addView(this.loader.webView);
        AppUtils.loadHtmlInWebView(this.loader.webView, this.output);
        this.loader.container.setVisibility(0);
    }
}
