// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls; see drive/Drive. The order of a query's results: by the first field, then the next on ties.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortOrder implements Comparator<Metadata> {

    private final List<SortableField> fields;
    private final List<Boolean> ascending;

    private SortOrder(Builder builder) {
        fields = new ArrayList<>(builder.fields);
        ascending = new ArrayList<>(builder.ascending);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Metadata a, Metadata b) {
        for (int i = 0; i < fields.size(); i++) {
            Comparable<Object> left = (Comparable<Object>) fields.get(i).value.apply(a);
            Object right = fields.get(i).value.apply(b);
            int order = left == null ? (right == null ? 0 : -1) : right == null ? 1 : left.compareTo(right);
            if (order != 0)
                return ascending.get(i) ? order : -order;
        }
        return 0;
    }

    public static class Builder {

        private final List<SortableField> fields = new ArrayList<>();
        private final List<Boolean> ascending = new ArrayList<>();

        public Builder addSortAscending(SortableField field) {
            fields.add(field);
            ascending.add(true);
            return this;
        }

        public Builder addSortDescending(SortableField field) {
            fields.add(field);
            ascending.add(false);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(this);
        }
    }
}
