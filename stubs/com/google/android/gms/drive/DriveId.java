// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. Names one folder or file.
package com.google.android.gms.drive;

public class DriveId {

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return resourceId;
    }
}
