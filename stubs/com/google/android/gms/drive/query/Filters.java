// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls; see drive/Drive. Builds conditions.
package com.google.android.gms.drive.query;

import java.util.Objects;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, Object value) {
        return metadata -> Objects.equals(field.value.apply(metadata), value);
    }

    public static Filter not(Filter toNegate) {
        return metadata -> !toNegate.matches(metadata);
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        return metadata -> {
            if (!filter.matches(metadata))
                return false;
            for (Filter other : additionalFilters)
                if (!other.matches(metadata))
                    return false;
            return true;
        };
    }
}
