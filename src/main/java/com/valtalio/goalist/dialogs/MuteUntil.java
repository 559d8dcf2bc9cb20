package com.valtalio.goalist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Reminders;

public class MuteUntil  extends Activity {
    public Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getApplicationContext();
        context=this;
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            AppUtils.log("e", "extras is null");
            finish();
            return;
        }
        final int notifId = extras.getInt("NOTIF_ID", -1);
        final String caller = extras.getString("caller", "");
        // A missing NOTIF_ID falls back to -1, so the activity closes without showing the dialog
        // unless a positive id was passed.
        if (notifId <= 0) {
            AppUtils.log("e", "notifId="+notifId);
            finish();
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.mute_until, null);
        Button left = (Button) dialogView.findViewById(R.id.fd_button_left);
        Button right = (Button) dialogView.findViewById(R.id.fd_button_right);
        // The mute end time is stored per notification under the key prefix plus the id, e.g. id 7
        // gives "MUTED_UNTIL_NOTIF_ID7".
        long mutedUntil = Conf.getLong(context, PrefKey.MUTED_UNTIL_NOTIF_ID.name()+notifId);
        long now = System.currentTimeMillis();
        Main.setupMuteButtons(context, dialogView, mutedUntil);
        ImageButton delete = (ImageButton) dialogView.findViewById(R.id.delete);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Reminders card is flagged to reload; other callers get no refresh
                // signal.
                if (AppUtils.equalsNullable(caller, "Reminders")) Reminders.reloadNeeded = true;
                dialog.dismiss();
                // Removing the key is what cancels the mute.
                Conf.remove(context, PrefKey.MUTED_UNTIL_NOTIF_ID.name()+notifId);
                AppUtils.showToastById(context, R.string.mute_canceled, "short");
                finish();
            }
        });
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.equalsNullable(caller, "Reminders")) Reminders.reloadNeeded = true;
                dialog.dismiss();
                // The time is measured from when the dialog opened, not from the click. The L
                // suffixes keep the product in long, e.g. 30 minutes adds 1,800,000 ms.
                long mutedTime = now+ (Main.getSelectedIndex() * 60L * 1000L);
                Conf.putLong(context, PrefKey.MUTED_UNTIL_NOTIF_ID.name()+notifId, mutedTime);
                finish();
            }
        });
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
