// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. What is known of one item.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public class Metadata {

    private final DriveId driveId;
    private final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType");
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(properties.getProperty("trashed"));
    }

    public Date getModifiedDate() {
        return new Date(Long.parseLong(properties.getProperty("modified", "0")));
    }
}
