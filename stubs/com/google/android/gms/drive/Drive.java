// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
