/*
 * Carries out a confirmed delete: it closes the NoteMgr's confirmation and editor dialogs, deletes
 * the note and tells the dialog's listener, then sets notesDeleted.
 */
package com.valtalio.goalist;

import android.view.View;

import com.valtalio.goalist.dialogs.FlexibleDialog;

class DeleteConfirmListener implements View.OnClickListener {

  final DeleteClickListener outer;

  DeleteConfirmListener(DeleteClickListener outer) {
    this.outer = outer;
  }

  @Override
  public void onClick(View v) {
    FlexibleDialog.dismissDialog(outer.noteMgr.confirmDialog);
    FlexibleDialog.dismissDialog(outer.noteMgr.editDialog);
    outer.noteMgr.deleteNote(outer.note, outer.dialog, true);
    outer.noteMgr.notesDeleted = true;
  }
}
