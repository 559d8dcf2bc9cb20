// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls; see drive/Drive. Which items of a folder to list, and in what order.
package com.google.android.gms.drive.query;

public class Query {

    private final Filter filter;
    private final SortOrder sortOrder;

    private Query(Builder builder) {
        filter = builder.filter;
        sortOrder = builder.sortOrder;
    }

    /** Null when every item passes. */
    public Filter getFilter() {
        return filter;
    }

    /** Null when the order is not asked for. */
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {

        private Filter filter;
        private SortOrder sortOrder;

        /** Items must pass every filter added. */
        public Builder addFilter(Filter filter) {
            this.filter = this.filter == null ? filter : Filters.and(this.filter, filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
