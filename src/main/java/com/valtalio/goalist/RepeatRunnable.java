/*
 * One tick of press-and-hold auto-repeat. It reads the field, picks the step size and delay from
 * state shared with RepeatTouchListener, adds the step, and reposts itself on the listener's
 * handler.
 */
package com.valtalio.goalist;

class RepeatRunnable implements Runnable {
    final RepeatTouchListener touch;

    RepeatRunnable(RepeatTouchListener touch) {
        this.touch = touch;
    }

    @Override
    public void run() {
        int value = AppUtils.readIntFromEditText(this.touch.editText);
        // after enough repeats on a multiple of ten, switch to steps of ten
        if (this.touch.repeatCount < 2 || (value < 10 && value > -10)) {
            this.touch.currentValue = this.touch.step;
            this.touch.delayMillis = 250;
        } else if (this.touch.repeatCount > 9 && this.touch.currentValue == this.touch.step && value % 10 == 0) {
            this.touch.currentValue = this.touch.step * 10;
            this.touch.delayMillis = 300;
        }
        if (this.touch.currentValue == this.touch.step && this.touch.repeatCount > 1) {
            this.touch.delayMillis = 150;
        }
        AppUtils.addToNumberField(this.touch.editText, this.touch.currentValue);
        this.touch.handler.postDelayed(this, this.touch.delayMillis);
        this.touch.repeatCount = this.touch.repeatCount + 1;
    }
}
