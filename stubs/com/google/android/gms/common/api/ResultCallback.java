// Stand-in for Google Play services' client API (play-services-base/-basement) as cards/Backup uses it:
// a real GoogleApiClient needs the Play services app of a device, which isn't here. The client connects
// at once; see drive/Drive for the Drive stand-in it serves. Told of a call's outcome.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
