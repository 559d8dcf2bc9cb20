/*
 * Builds and drives one editable row of a checklist screen: a text field and a checkbox inflated
 * from a layout. The constructor wires listeners that copy focus and check state into fields,
 * repaint the row background and notify ChecklistMgr of focus, progress and Enter presses. show
 * and hide go through AppUtils with the main and background handlers, and act only when the row's
 * visibility would change. If inflation fails, the constructor returns early and leaves the text
 * field and checkbox unset.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ChecklistMgr;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;

public class ChecklistRow {
    private int itemId;
    private boolean focused;
    private boolean checked;
    private Handler mainHandler;
    private Handler backHandler;
    private ChecklistMgr manager;
    private IconSet itemFactory;
    private LinearLayout rowView;
    private Context context;
    private EditText textField;
    private CheckBox checkBox;

    public ChecklistRow(Context con, ViewGroup parentLayout, Handler backHnd, Handler mainHnd, ChecklistMgr manager, int itemId, String text, boolean checked) {
        this.context = con;
        this.mainHandler = mainHnd;
        this.backHandler = backHnd;
        this.manager = manager;
        this.itemId = itemId;
        this.checked = checked;
        if (this.itemFactory == null) {
            this.itemFactory = IconSet.forTheme(con, AppUtils.getThemeId(con));
        }
        this.rowView = (LinearLayout) AppUtils.inflateLayout(context, parentLayout, R.layout.checklist_elem);
        if (this.rowView == null) {
            return;
        }
        this.textField = (EditText) this.rowView.findViewById(R.id.text);
        // The item id doubles as the text field's view id.
        this.textField.setId(this.itemId);
        if (!AppUtils.isBlank(text)) {
            this.textField.setText(text);
        }
        this.textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ChecklistRow.this.focused = hasFocus;
                // Only gaining focus is reported to the manager; losing focus just repaints the
                // row.
                if (ChecklistRow.this.focused) {
                    ChecklistRow.this.manager.setFocus(ChecklistRow.this.itemId, ChecklistRow.this.focused);
                }
                ChecklistRow.this.updateBackground();
            }
        });
        updateKeyListener();
        this.checkBox = (CheckBox) this.rowView.findViewById(R.id.checkbox);
        // The initial state is set before the listener is attached, so building the row does not
        // trigger updateProgress.
        if (this.checked) {
            this.checkBox.setChecked(this.checked);
        }
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change of the checkbox, whether from a tap or from setChecked with a new
                // value, records the state, repaints and asks the manager to recompute progress.
                ChecklistRow.this.checked = isChecked;
                ChecklistRow.this.updateBackground();
                ChecklistRow.this.manager.updateProgress();
            }
        });
        updateBackground();
    }

    private void updateKeyListener() {
        // With no manager, or with Enter-to-add turned off, the listener is null, which also
        // removes any listener set earlier. refresh runs this again so that the current setting
        // applies.
        View.OnKeyListener listener = (this.manager == null || !this.manager.isEnterNewEnabled()) ? null : new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Reacts only to the down event of the Enter key (KeyEvent.ACTION_DOWN is 0 and
                // KEYCODE_ENTER is 66), so one press is handled once. Returning true consumes the
                // event.
                if (keyEvent.getAction() != 0 || keyCode != 66) {
                    return false;
                }
                ChecklistRow.this.manager.addNewIfEnabled(ChecklistRow.this.itemId);
                return true;
            }
        };
        this.textField.setOnKeyListener(listener);
    }

    /**
     * The background follows focus only: a themed transparent primary colour when focused, plain
     * transparent otherwise.
     */
    private void updateBackground() {
        if (this.focused) {
            this.rowView.setBackgroundResource(AppUtils.getThemeResourceId(context, R.attr.colorPrimaryTransparentBackgrounds));
        } else {
            this.rowView.setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Skips posting when the row is already visible, so repeated calls do not post the view again.
     */
    public void show() {
        if (!isVisible()) {
            AppUtils.postViewToHandlers(context, mainHandler, backHandler, this.rowView);
        }
    }

    public void hide() {
        if (isVisible()) {
            AppUtils.hideViewAsync(context, mainHandler, backHandler, this.rowView);
        }
    }

    public int getItemId() {
        return this.itemId;
    }

    /**
     * Returns the trimmed text, or "" if reading the field fails, for example when inflation left
     * the field unset.
     */
    public String getText() {
        try {
            return this.textField.getText().toString().trim();
        } catch (Exception exc) {
            AppUtils.logThrowable(exc);
            return "";
        }
    }

    public View getView() {
        return this.rowView;
    }

    public void refresh() {
        updateKeyListener();
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void requestFocus() {
        AppUtils.showKeyboard(this.context, this.textField);
    }

    /**
     * Sets the field first, then the widget. If the widget's state changes, its listener fires and
     * progress is updated.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        this.checkBox.setChecked(checked);
    }

    /**
     * A missing view, any state other than VISIBLE, or an exception counts as hidden.
     */
    public boolean isVisible() {
        if (this.rowView != null) {
            try {
                if (this.rowView.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            } catch (Exception e) {
            }
        }
        return false;
    }
}
