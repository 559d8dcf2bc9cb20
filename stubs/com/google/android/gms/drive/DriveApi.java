// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class DriveApi {

    public static class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class DriveIdResult implements Result {

        private final Status status;

        DriveIdResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class MetadataBufferResult implements Result {

        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    DriveApi() {
    }

    /** Empty contents for a new file, which DriveFolder.createFile then files. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        File file = new File(LocalDrive.dir(client), UUID.randomUUID().toString());
        try {
            if (!file.createNewFile())
                throw new IOException("Cannot create " + file);
            return new PendingResult<>(new DriveContentsResult(LocalDrive.OK, new DriveContents(file, true)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(Status.INTERNAL_ERROR, e.toString()), null));
        }
    }

    /** Succeeds when an item with this resource id exists. */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        boolean found = LocalDrive.ROOT_ID.equals(resourceId) || LocalDrive.read(LocalDrive.dir(client), resourceId) != null;
        return new PendingResult<>(new DriveIdResult(found ? LocalDrive.OK : new Status(Status.INTERNAL_ERROR, "No item " + resourceId)));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(LocalDrive.ROOT_ID));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }
}
