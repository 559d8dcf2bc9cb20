// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. A folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DriveFolder extends DriveResource {

    public static class DriveFileResult implements Result {

        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class DriveFolderResult implements Result {

        private final Status status;

        DriveFolderResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    /** The items in this folder that pass the query's filter, in its sort order. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        Filter filter = query.getFilter();
        for (Metadata metadata : LocalDrive.children(LocalDrive.dir(client), driveId.getResourceId()))
            if (filter == null || filter.matches(metadata))
                found.add(metadata);
        if (query.getSortOrder() != null)
            found.sort(query.getSortOrder());
        return new PendingResult<>(new DriveApi.MetadataBufferResult(LocalDrive.OK, new MetadataBuffer(found)));
    }

    /** Files the contents from DriveApi.newDriveContents in this folder. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File dir = LocalDrive.dir(client);
        File file = contents.getFile();
        String mimeType = changeSet.mimeType == null ? "application/octet-stream" : changeSet.mimeType;
        Status status = file.isFile() && dir.equals(file.getParentFile())
                ? LocalDrive.create(dir, file.getName(), driveId.getResourceId(), changeSet, mimeType)
                : new Status(Status.INTERNAL_ERROR, "Contents not from newDriveContents");
        return new PendingResult<>(new DriveFileResult(status));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        Status status = LocalDrive.create(LocalDrive.dir(client), UUID.randomUUID().toString(),
                driveId.getResourceId(), changeSet, LocalDrive.FOLDER_MIME_TYPE);
        return new PendingResult<>(new DriveFolderResult(status));
    }
}
