// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls; see drive/Drive. Metadata a query can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class SearchableField {

    public static final SearchableField TITLE = new SearchableField(Metadata::getTitle);
    public static final SearchableField MIME_TYPE = new SearchableField(Metadata::getMimeType);
    public static final SearchableField TRASHED = new SearchableField(Metadata::isTrashed);

    final Function<Metadata, Object> value;

    private SearchableField(Function<Metadata, Object> value) {
        this.value = value;
    }
}
