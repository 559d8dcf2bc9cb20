// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir. The items a query found.
package com.google.android.gms.drive;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class MetadataBuffer extends AbstractDataBuffer<Metadata> {

    MetadataBuffer(List<Metadata> items) {
        super(items);
    }
}
