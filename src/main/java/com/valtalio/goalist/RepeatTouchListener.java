/*
 * Makes holding a view add step repeatedly to an EditText. Press (action 0) schedules
 * RepeatRunnable after 250 ms, lift (1) adds one step and stops the repeats, and cancel (3) only
 * stops them. A non-null handler marks a press in progress and is the handler RepeatRunnable
 * reposts on.
 */
package com.valtalio.goalist;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

final class RepeatTouchListener implements View.OnTouchListener {
    final int step;
    final EditText editText;
    Handler handler;
    int repeatCount;
    int currentValue;
    long delayMillis;
    Runnable repeatTask;

    RepeatTouchListener(int step, EditText editText) {
        this.step = step;
        this.editText = editText;
        this.repeatCount = 0;
        this.currentValue = step;
        this.delayMillis = 250;
        this.repeatTask = new RepeatRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action != 0) {
            if (action == 1) {
                if (this.handler == null) {
                    return true;
                }
                AppUtils.addToNumberField(this.editText, this.step);
                this.handler.removeCallbacks(this.repeatTask);
                this.handler = null;
            } else if (action == 3 && this.handler != null) {
                this.handler.removeCallbacks(this.repeatTask);
                this.handler = null;
            }
        } else if (this.handler != null) {
            // A second press while one is active is consumed, so only one repeat chain runs at a
            // time.
            return true;
        } else {
            this.handler = new Handler();
            // Only repeatCount is reset per press; RepeatRunnable resets the step and delay itself
            // on its first two ticks.
            this.repeatCount = 0;
            this.handler.postDelayed(this.repeatTask, 250);
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
