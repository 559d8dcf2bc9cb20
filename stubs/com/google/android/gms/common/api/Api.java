// Stand-in for Google Play services' client API (play-services-base/-basement) as cards/Backup uses it:
// a real GoogleApiClient needs the Play services app of a device, which isn't here. The client connects
// at once; see drive/Drive for the Drive stand-in it serves. Names an API that a client may use.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
