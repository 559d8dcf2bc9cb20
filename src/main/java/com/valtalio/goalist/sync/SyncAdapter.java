package com.valtalio.goalist.sync;

/**
 * Preference keys of the sync time stamps that DevOptions shows. Server sync is reachable only
 * from Main's debug menu (debugDump), and no sync service is registered, so the keys are all that
 * is used.
 */
public class SyncAdapter {
    public static final String lastSyncStart = "lastSyncStart";
    public static final String lastSyncRequest = "lastSyncRequest";
}
