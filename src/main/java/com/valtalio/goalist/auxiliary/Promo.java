/*
 * Full-screen promotion page with two optional buttons: close finishes the activity, while action
 * opens the modules screen tagged with the PROMOTION action type and then finishes.
 */
package com.valtalio.goalist.auxiliary;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;

public class Promo extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promo);
        View close = findViewById(R.id.close);
        View action = findViewById(R.id.action);

        // Each listener is attached only if the layout contains that view, so a layout may omit
        // either button.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        if (action != null) {
            // Captured because inside the listener, this refers to the listener and not to the
            // activity.
            final Context theContext = this;
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openModules(theContext, ActionType.PROMOTION.name(), -1, (byte) 100, -1);
                    finish();
                }
            });
        }
    }
}
