/*
 * Adds a row view that ThemeCardItemBuilder has already filled in to the card's container, at the
 * builder's index, when mainHandler runs it.
 */
package com.valtalio.goalist.cards;

import android.view.View;

import com.valtalio.goalist.AppUtils;

class ThemeItemRevealTask implements Runnable {
    final ThemeCardItemBuilder builder;
    final View view;

    ThemeItemRevealTask(ThemeCardItemBuilder builder, View view) {
        this.builder = builder;
        this.view = view;
    }

    @Override
    public void run() {

        AppUtils.addViewAt(builder.themesCard.container, view, builder.index);

    }

}
