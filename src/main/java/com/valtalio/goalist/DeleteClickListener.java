package com.valtalio.goalist;

import android.view.View;

import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

/**
 * Delete button handler for one note. It asks for confirmation only when confirm is true;
 * otherwise a click deletes at once.
 */
class DeleteClickListener implements View.OnClickListener {

  final NoteMgr noteMgr;

  final boolean confirm;

  final ViewSettings note;

  final FlexibleDialog dialog;

  DeleteClickListener(NoteMgr s, boolean confirm, ViewSettings n, FlexibleDialog d) {
    this.noteMgr = s;
    this.confirm = confirm;
    this.note = n;
    this.dialog = d;
  }

  @Override
  public void onClick(View v) {
    if (confirm) {
      noteMgr.confirmDialog = DialogFactory.createTitledDialog(noteMgr.context,
          null,
          noteMgr.context.getString(R.string.are_you_sure),
          null,
          null,
          noteMgr.context.getString(R.string.remove),
          new DeleteConfirmListener(this),
          null);
    } else {
      new DeleteConfirmListener(this).onClick(v);
    }
  }
}
