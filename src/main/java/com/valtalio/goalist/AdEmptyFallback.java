/*
 * Posted to the UI thread after an empty ad response; shows a fallback ad in the loader's
 * container and makes it visible.
 */
package com.valtalio.goalist;

class AdEmptyFallback implements Runnable {
    final AdLoader loader;

    AdEmptyFallback(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        AppUtils.showFallbackAd(this.loader.context, this.loader.container);
        this.loader.container.setVisibility(0);
    }
}
