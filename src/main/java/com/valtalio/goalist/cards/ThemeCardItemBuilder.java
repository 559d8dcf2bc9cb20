/*
 * Fills in one row of the themes list and hands it back for insertion; ThemesCard passes each
 * instance to AppUtils.postRunnable along with its worker handler. run inflates the item layout
 * against the shared card's container, colours it, sets the icon, the button and the texts, then
 * posts a ThemeItemRevealTask on the card's mainHandler so the finished view is added at this
 * row's index. The card's context, container, both handlers and currentThemeId must be set before
 * run is called.
 */
package com.valtalio.goalist.cards;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;

class ThemeCardItemBuilder implements Runnable {
    /**
     * Shared owner; its fields are read during run, not when the builder is created.
     */
    final ThemesCard themesCard;
    /**
     * A colour resource id, so it is applied with setBackgroundResource rather than as a colour
     * value.
     */
    final int primaryColor;
    final String iconName;
    final int themeId;
    final View.OnClickListener clickListener;
    final String title;
    final String subtitle;
    /**
     * Insert position in the container; populateThemes passes 0, 1, 2 and so on in call order.
     */
    final int index;

    ThemeCardItemBuilder(ThemesCard themesCard, int primaryColor, String iconName, int themeId, View.OnClickListener clickListener, String title, String subtitle, int index) {
        this.themesCard = themesCard;
        this.primaryColor = primaryColor;
        this.iconName = iconName;
        this.themeId = themeId;
        this.clickListener = clickListener;
        this.title = title;
        this.subtitle = subtitle;
        this.index = index;
    }

    @Override
    public void run() {

        // Each early return here leaves the container unchanged, because the reveal task is never
        // posted.
        View outerView = AppUtils.inflateLayout(themesCard.context, themesCard.container, R.layout.themes_card_item);
        if (outerView == null) {
            return;
        }

        LinearLayout innerView = (LinearLayout) outerView.findViewById(R.id.inner);
        if (innerView == null) {
            return;
        }

        innerView.setBackgroundResource(primaryColor);

        ImageView imageIcon = (ImageView) outerView.findViewById(R.id.image);
        Button btn = (Button) outerView.findViewById(R.id.btn);
        if (imageIcon != null && iconName != null) {
            AppUtils.setImageFromUri(imageIcon, AppUtils.getDrawableUriPrefix(themesCard.context) + iconName);
        }

        // currentThemeId is read when run executes, not when the builder was posted; the current
        // theme's button gets no click listener, so tapping it does nothing.
        if (btn != null && themeId == themesCard.currentThemeId) {
            btn.setText(R.string.theme_btn_current);
            btn.setBackgroundResource(R.drawable.round_button_red_dark_on);
        } else if (btn != null) {
            btn.setText(R.string.theme_btn_use);
            btn.setBackgroundResource(R.drawable.custom_button_brown_round);
            btn.setOnClickListener(clickListener);
        }

        if (title != null) {
            TextView tvName = (TextView) outerView.findViewById(R.id.title);
            if (tvName != null) {
                tvName.setText(title);
                AppUtils.applyTypeface(tvName, Ops.boldFont);
            }
        }

        if (subtitle != null) {
            TextView tvName = (TextView) outerView.findViewById(R.id.subtitle);
            if (tvName != null) {
                tvName.setText(subtitle);
                AppUtils.postViewToHandlers(themesCard.context, themesCard.mainHandler, themesCard.workerHandler, tvName);
                AppUtils.applyTypeface(tvName, Ops.regularFont);
            }
        }

        btn.setPadding(16, 0, 16, 0);

        // mainHandler is bound to the looper of the thread that ran onCreate, so the container is
        // only modified there.
        themesCard.mainHandler.post(new ThemeItemRevealTask(this, outerView));

    }

}
