// Stand-in for Google Play services' client API (play-services-base/-basement) as cards/Backup uses it:
// a real GoogleApiClient needs the Play services app of a device, which isn't here. The client connects
// at once; see drive/Drive for the Drive stand-in it serves. The outcome of a call, done when the call was made, handed on by await or to a callback.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /** The callback gets the result on the main thread, after this call returns. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
