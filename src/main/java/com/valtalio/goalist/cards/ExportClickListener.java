/*
 * Handles the export click by posting a new ExportRunnable to the Backup screen's worker handler
 * through AppUtils.postRunnable.
 */
package com.valtalio.goalist.cards;

import android.view.View;

import com.valtalio.goalist.AppUtils;

class ExportClickListener implements View.OnClickListener {

    final Backup backup;

    ExportClickListener(Backup _exec) {
        backup = _exec;
    }

    @Override
    public void onClick(View v) {

        final Runnable importRunable = new ExportRunnable(this);
        AppUtils.postRunnable(backup.context, backup.workerHandler, importRunable, false, true);
    }

}
