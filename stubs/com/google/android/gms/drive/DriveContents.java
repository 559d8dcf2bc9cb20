// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. The contents of a file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final File file;
    private final boolean unfiled;

    /** unfiled: new contents that no file holds yet. */
    DriveContents(File file, boolean unfiled) {
        this.file = file;
        this.unfiled = unfiled;
    }

    File getFile() {
        return file;
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Done with the contents: new contents that were never filed are dropped. */
    public void discard(GoogleApiClient client) {
        if (unfiled && LocalDrive.read(file.getParentFile(), file.getName()) == null)
            file.delete();
    }
}
