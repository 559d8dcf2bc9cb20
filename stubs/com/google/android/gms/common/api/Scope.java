// Stand-in for Google Play services' client API (play-services-base/-basement) as cards/Backup uses it:
// a real GoogleApiClient needs the Play services app of a device, which isn't here. The client connects
// at once; see drive/Drive for the Drive stand-in it serves. An OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
