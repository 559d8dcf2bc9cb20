package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;

import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.StatsCollector;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.ChartUtils;

import java.util.ArrayList;
import java.util.List;

final class StatsTableLoader implements Runnable {
    final FlexibleDialog dialog;
    final Context context;
    final StatsCollector preloaded;
    final GoalistDatabase database;
    final String label1;
    final String label2;
    final String label3;
    final int kind;
    final boolean showPercent;
    final boolean extra;
    final String[] sortState;
    final TableLayout table;
    final ViewGroup parent;
    final int progressMax;
    final boolean flag;

    StatsTableLoader(FlexibleDialog dialog, Context context, StatsCollector preloaded, GoalistDatabase database, String label1, String label2, String label3, int kind, boolean showPercent, boolean extra, String[] sortState, TableLayout table, ViewGroup parent, int progressMax, boolean flag) {
        this.dialog = dialog;
        this.context = context;
        this.preloaded = preloaded;
        this.database = database;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.kind = kind;
        this.showPercent = showPercent;
        this.extra = extra;
        this.sortState = sortState;
        this.table = table;
        this.parent = parent;
        this.progressMax = progressMax;
        this.flag = flag;
    }

    @Override
    public void run() {
        int[] chartColors = AppUtils.getChartColors();
        if (this.dialog != null) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StatsTableLoader.this.dialog.show(((androidx.fragment.app.FragmentActivity) StatsTableLoader.this.context).getSupportFragmentManager(), "statsLoading");
                    } catch (Exception e) {
                    }
                }
            });
        }
        StatsCollector statsCollector = this.preloaded != null ? this.preloaded : StatsCollector.getStats(this.context, this.database, this.label1, this.label2, this.label3, this.kind, this.showPercent, this.extra, this.dialog, R.string.loading_stats);
        if (statsCollector != null) {
            String[] sortOrder = new String[]{"sortDuration", "desc"};
            if (this.sortState != null) {
                sortOrder = this.sortState;
            }
            statsCollector.sortEntries(sortOrder[0], sortOrder[1], statsCollector.getTotal());
            this.table.setTag(sortOrder);
            List pieLabels = new ArrayList();
            List pieEntries = new ArrayList();
            List pieColors = new ArrayList();
            final Button nameHeader = (Button) this.table.findViewById(R.id.header1);
            final Button durationHeader = (Button) this.table.findViewById(R.id.header2);
            final Button occurrencesHeader = (Button) this.table.findViewById(R.id.header3);
            final boolean sameDates = statsCollector.hasSameDates() == 1;
            final Button avgDHeader = (Button) this.table.findViewById(sameDates ? R.id.header5 : R.id.header4);
            final Button avgXHeader = (Button) this.table.findViewById(sameDates ? R.id.header4 : R.id.header5);
            if (sameDates) {
                AppUtils.hideViewAsync(this.context, null, null, avgXHeader);
                AppUtils.setButtonTextAsync(this.context, null, null, avgDHeader, this.context.getString(R.string.stats_header_avg_x));
            }
            View.OnClickListener headerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    String[] tag = (String[]) StatsTableLoader.this.table.getTag();
                    if (id == R.id.header1) {
                        AppUtils.resetSortIndicators(id, durationHeader, occurrencesHeader, avgDHeader, avgXHeader);
                        if (tag[0].equals("sortName")) {
                            tag[1] = AppUtils.toggleSortOrder(tag[1]);
                        } else {
                            tag[0] = "sortName";
                            tag[1] = "asc";
                        }
                        AppUtils.setSortIndicator(nameHeader, tag[1]);
                    } else if (id == R.id.header2) {
                        AppUtils.resetSortIndicators(id, nameHeader, occurrencesHeader, avgDHeader, avgXHeader);
                        if (tag[0].equals("sortDuration")) {
                            tag[1] = AppUtils.toggleSortOrder(tag[1]);
                        } else {
                            tag[0] = "sortDuration";
                            tag[1] = "desc";
                        }
                        AppUtils.setSortIndicator(durationHeader, tag[1]);
                    } else if (id == R.id.header3) {
                        AppUtils.resetSortIndicators(id, nameHeader, durationHeader, avgDHeader, avgXHeader);
                        if (tag[0].equals("sortOccurrences")) {
                            tag[1] = AppUtils.toggleSortOrder(tag[1]);
                        } else {
                            tag[0] = "sortOccurrences";
                            tag[1] = "desc";
                        }
                        AppUtils.setSortIndicator(occurrencesHeader, tag[1]);
                    } else if (id == R.id.header4 || (sameDates && id == R.id.header5)) {
                        AppUtils.resetSortIndicators(id, nameHeader, durationHeader, occurrencesHeader, avgXHeader);
                        if (tag[0].equals("sortAvgD")) {
                            tag[1] = AppUtils.toggleSortOrder(tag[1]);
                        } else {
                            tag[0] = "sortAvgD";
                            tag[1] = "desc";
                        }
                        AppUtils.setSortIndicator(avgDHeader, tag[1]);
                    } else if (id == R.id.header5) {
                        AppUtils.resetSortIndicators(id, nameHeader, durationHeader, occurrencesHeader, avgDHeader);
                        if (tag[0].equals("sortAvgX")) {
                            tag[1] = AppUtils.toggleSortOrder(tag[1]);
                        } else {
                            tag[0] = "sortAvgX";
                            tag[1] = "desc";
                        }
                        AppUtils.setSortIndicator(avgXHeader, tag[1]);
                    }
                    AppUtils.createTableLayoutAsync(StatsTableLoader.this.context, StatsTableLoader.this.database, StatsTableLoader.this.parent, statsCollector, StatsTableLoader.this.table, StatsTableLoader.this.label1, StatsTableLoader.this.label2, StatsTableLoader.this.label3, tag, StatsTableLoader.this.kind, StatsTableLoader.this.showPercent, StatsTableLoader.this.extra, StatsTableLoader.this.dialog, R.string.sorting_data, false);
                }
            };
            nameHeader.setOnClickListener(headerClickListener);
            durationHeader.setOnClickListener(headerClickListener);
            occurrencesHeader.setOnClickListener(headerClickListener);
            avgDHeader.setOnClickListener(headerClickListener);
            avgXHeader.setOnClickListener(headerClickListener);
            int childCount = this.table.getChildCount();
            boolean oddRow = true;
            boolean cancelled = false;
            int rowIndex = 1;
            // one row per entry, then a summary row and a row for the remaining time
            while (rowIndex < (statsCollector.getSize() + 2) + 1) {
                final int loadPercent = (rowIndex * 100) / (statsCollector.getSize() + 1);
                TableRow row;
                if (rowIndex == statsCollector.getSize() + 1) {
                    row = (TableRow) AppUtils.inflateLayout(this.context, null, R.layout.stats_table_row_summary);
                } else if (rowIndex > statsCollector.getSize() + 1) {
                    row = (TableRow) AppUtils.inflateLayout(this.context, null, R.layout.stats_table_row_even);
                } else if (oddRow) {
                    row = (TableRow) AppUtils.inflateLayout(this.context, null, R.layout.stats_table_row_odd);
                    oddRow = false;
                } else {
                    row = (TableRow) AppUtils.inflateLayout(this.context, null, R.layout.stats_table_row_even);
                    oddRow = true;
                }
                TextView nameView = (TextView) row.findViewById(R.id.col1);
                TextView durationView = (TextView) row.findViewById(R.id.col2);
                TextView occurrencesView = (TextView) row.findViewById(R.id.col3);
                TextView avgDView;
                TextView avgXView;
                if (!sameDates) {
                    avgDView = (TextView) row.findViewById(R.id.col4);
                    avgXView = (TextView) row.findViewById(R.id.col5);
                } else {
                    avgDView = (TextView) row.findViewById(R.id.col5);
                    avgXView = (TextView) row.findViewById(R.id.col4);
                    AppUtils.hideViewAsync(this.context, null, null, avgXView);
                }
                ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress_bar);
                String label;
                if (rowIndex < statsCollector.getSize() + 1) {
                    int index = rowIndex - 1;
                    StatsCollector.Entry entry = statsCollector.getEntry(index);
                    label = entry.getName();
                    int duration = entry.getDuration();
                    int occurrences = entry.getOccurrences();
                    int averageDuration = entry.getAverageDuration();
                    int durationShare = entry.getDurationShare();
                    if (this.dialog != null && this.dialog.isClosedByButton()) {
                        cancelled = true;
                        break;
                    }
                    if (this.dialog != null) {
                        ((Activity) this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogFactory.setLoadingProgress(StatsTableLoader.this.context, StatsTableLoader.this.dialog, StatsTableLoader.this.progressMax, loadPercent);
                            }
                        });
                    }
                    int percent = entry.getPercentOf(statsCollector.getTotal());
                    progressBar.setProgress(percent);
                    if (percent < 1) {
                        progressBar.setProgress(1);
                    }
                    String percentText = "<1%";
                    if (percent > 100) {
                        percentText = "100%";
                    } else if (percent >= 1 || (percent == 0 && duration == 0)) {
                        percentText = percent + "%";
                    }
                    durationView.setText(DateTimeUtils.formatMinutes(this.context, duration) + "\n" + percentText);
                    occurrencesView.setText("" + occurrences);
                    avgDView.setText(AppUtils.formatDuration(this.context, averageDuration));
                    if (!sameDates) {
                        avgXView.setText(AppUtils.formatDuration(this.context, durationShare));
                    }
                    if (percent > 1 && (percent >= statsCollector.getSize() / 10 || ((index < 2 && percent >= statsCollector.getSize() / 40) || (index < 4 && percent >= statsCollector.getSize() / 20)))) {
                        pieLabels.add(ChartUtils.buildPieLabel(this.context, label, null, percent, statsCollector.getSize()));
                    } else {
                        pieLabels.add("");
                    }
                    pieEntries.add(new Entry(ChartUtils.formatEntryValue(0, entry.getFraction(statsCollector.getTotal()), statsCollector.getSize()), pieEntries.size()));
                    pieColors.add(Integer.valueOf(androidx.core.content.ContextCompat.getColor(this.context, chartColors[index % chartColors.length])));
                } else if (rowIndex == statsCollector.getSize() + 1) {
                    int percent = statsCollector.getPercent(statsCollector.getTotal());
                    String percentText;
                    if (percent > 100) {
                        percentText = "100%";
                    } else if (percent >= 1 || percent == 0) {
                        percentText = percent + "%";
                    } else {
                        percentText = "<1%";
                    }
                    String shownPercent = this.showPercent ? percentText : "";
                    label = String.format(this.context.getString(R.string.x_total), new Object[]{Integer.valueOf(statsCollector.getSize())});
                    int totalOccurrences = statsCollector.getTotalOccurrences();
                    progressBar.setVisibility(8);
                    durationView.setText(DateTimeUtils.formatMinutes(this.context, statsCollector.getTotalMinutes()) + "\n" + shownPercent);
                    occurrencesView.setText("" + totalOccurrences);
                    if (totalOccurrences > 0) {
                        avgDView.setText(DateTimeUtils.formatMinutes(this.context, statsCollector.getTotalMinutes() / totalOccurrences));
                    }
                    if (statsCollector.getTotalOccurrences() > 0) {
                        avgDView.setText(AppUtils.formatDuration(this.context, statsCollector.getAverageMinutesPerEntry()));
                    }
                    if (!sameDates && statsCollector.getTotalMinutes() > 0) {
                        avgXView.setText(AppUtils.formatDuration(this.context, statsCollector.getAverageMinutesPerDay()));
                    }
                } else if (this.showPercent && this.kind != 1 && rowIndex == (statsCollector.getSize() + 1) + 1 && statsCollector.getRemainingDuration() > 0) {
                    label = this.context.getString(this.kind == 0 || this.kind == 5 ? R.string.time_without_plan : R.string.time_other);
                    progressBar.setVisibility(8);
                    int percent = statsCollector.getRemainingPercent(statsCollector.getTotal());
                    if (percent < 1) {
                        progressBar.setProgress(1);
                    }
                    durationView.setText(DateTimeUtils.formatMinutes(this.context, statsCollector.getRemainingDuration()) + "\n" + ((percent >= 1 || percent == 0) ? percent + "%" : "<1%"));
                    if (statsCollector.getRemainingDuration() > 0) {
                        if (percent > 1) {
                            if (percent < statsCollector.getSize() / 10) {
                                int index = rowIndex - 1;
                                if ((index >= 2 || percent < statsCollector.getSize() / 40) && (index >= 4 || percent < statsCollector.getSize() / 20)) {
                                    pieLabels.add("");
                                } else {
                                    pieLabels.add(ChartUtils.buildPieLabel(this.context, label, null, percent, statsCollector.getSize()));
                                }
                            } else {
                                pieLabels.add(ChartUtils.buildPieLabel(this.context, label, null, percent, statsCollector.getSize()));
                            }
                        } else {
                            pieLabels.add("");
                        }
                        pieEntries.add(new Entry(ChartUtils.formatEntryValue(0, statsCollector.getRemainingFraction(statsCollector.getTotal()), statsCollector.getSize()), pieEntries.size()));
                        pieColors.add(Integer.valueOf(androidx.core.content.ContextCompat.getColor(this.context, R.color.grey_medium)));
                    }
                    if (!sameDates) {
                        avgXView.setText(AppUtils.formatDuration(this.context, statsCollector.getAverageRemainingMinutesPerDay()));
                    }
                } else {
                    row = null;
                    label = null;
                }
                nameView.setText(label);
                if (row != null) {
                    final TableRow rowToAdd = row;
                    final int position = rowIndex + 1;
                    ((Activity) this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.addViewAt(StatsTableLoader.this.table, rowToAdd, position);
                        }
                    });
                }
                rowIndex++;
            }
            if (!cancelled) {
                ((Activity) this.context).runOnUiThread(new PieChartBuilder(this, statsCollector, pieColors, chartColors, pieEntries, pieLabels, childCount, statsCollector));
                if (statsCollector.getSize() == 0) {
                    final TextView messageView = (TextView) AppUtils.inflateLayout(this.context, this.table, R.layout.message_view);
                    if (messageView != null) {
                        messageView.setText(AppUtils.getNoStatsResultsText(this.context, this.kind));
                        ((Activity) this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StatsTableLoader.this.table.addView(messageView);
                            }
                        });
                    }
                }
            }
        }
    }
}
