// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls; see drive/Drive. Metadata a query can sort by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class SortableField {

    public static final SortableField TITLE = new SortableField(Metadata::getTitle);
    public static final SortableField MODIFIED_DATE = new SortableField(Metadata::getModifiedDate);

    final Function<Metadata, Comparable<?>> value;

    private SortableField(Function<Metadata, Comparable<?>> value) {
        this.value = value;
    }
}
