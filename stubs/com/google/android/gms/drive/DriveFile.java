// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. A file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /** Opens the contents for reading, the one mode the app uses. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File file = new File(LocalDrive.dir(client), driveId.getResourceId());
        if (LocalDrive.read(LocalDrive.dir(client), driveId.getResourceId()) == null || !file.isFile())
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR, "No file " + driveId), null));
        if (listener != null)
            listener.onProgress(file.length(), file.length());
        return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.OK, new DriveContents(file, false)));
    }
}
