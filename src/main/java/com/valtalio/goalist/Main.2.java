package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,FlexibleDialog.Callback,AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener{

    public static String currentDateKey;
    public static Calendar selectedDate;
    /**
     * -1 in these index and id fields means no entry.
     */
    private static volatile int lastMenuPosition=-1;
    public static String addMode="add";
    public static float dragStartY;
    public static int destinationId=-1;
    public static ArrayList<ChecklistTask> tasks;
    static int pendingCount;
    static volatile LinearLayout activeLayout;
    static volatile int markedTaskIdx=-1,lastAddedId=-1,markedTaskId= -1;
    private static volatile int contextMenuTaskIdx=-1;
    static boolean doneExpanded;
    /**
     * Static, so the expanded state carries over to new instances of the activity.
     */
    private static boolean statsExpanded;
    private static boolean skipChecklistCheck;
    public IconSet actionIds;
    public ChecklistState ckFolder;
    public LinearLayout contentLayout;
    public int dateOffset;
    public ImageView dateIcon;
    public TextView titleView;
    public ChecklistTask selectedTask;
    public Context appContext;
    private int contextMenuPosition;
    private Bundle bundle;
    private View rootView;
    private int statType;
    private LinearLayout statsContainer,contentLayout3;
    LinearLayout listLayout2;
    private ThemeHelper colorSchemes;
    private FlexibleDialog dateDialog;
    public GoalistDatabase taskStore;
    protected Handler uiHandler,backgroundHandler;
    public int layoutVersion;
    public boolean pendingRefresh, incNotDone;
    public boolean pendingRefresh2;
    private TableLayout statsTable=null;
    private long lastStatsRefresh=-1;
    public SparseArray<LinearLayout> rowViews= new SparseArray<>();
    Map<Integer,Long> alarmTimes= new HashMap<>();
    public ArrayList<Integer[]> conflictRanges= new ArrayList<>();

    /**
     * Orders int arrays ascending by element 2. A null on either side compares equal to anything.
     */
    static class ThirdFieldComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] arg0, int[] arg1) {
            if (arg0 == null || arg1 == null) {
                return 0;
            } else {
                return (arg0[2] - arg1[2]);
            }
        }

    }

    /**
     * Builds the start view for a day list: one request card or a quote, followed by the action
     * buttons. Selection is cleared first, even when activeLayout is null and nothing else
     * happens.
     */
    private void buildDayListStart() {
        unmarkAll();
        selectedTask = null;
        contextMenuTaskIdx = -1;

        if (activeLayout == null) {
            return;
        }
        
        long lastGvsReg = AppUtils.getLongPref2(appContext, PrefKey.GVS_LAST_REG_REQ.name());
        long lastGvsVote = AppUtils.getLongPref2(appContext, PrefKey.GVS_LAST_VOTE_REQ.name());
        long lastRateReq = AppUtils.getLongPref2(appContext, PrefKey.LAST_RATE_REQ.name());
        long lastForumReq = AppUtils.getLongPref2(appContext, PrefKey.LAST_FORUM_REQ.name());
        long nowMillis = System.currentTimeMillis();

        // At most one request card (register, vote, forum, rate) is shown, otherwise a quote view
        final LinearLayout dayRequests;

        // 2419200000 ms is 28 days (28 × 86,400,000). hasVoterId makes the register and vote
        // branches exclusive: registration is offered only to non-voters, the vote card only to
        // voters with votes left.
        if (Ops.getMapListTaskCount() > 20 && nowMillis - lastGvsReg > 2419200000L
                && Modules.hasVotePower(appContext) && !Modules.hasVoterId(appContext) && !pendingRefresh2) {
            // Setting this flag blocks every request branch on later calls while it stays true, so
            // at most one request card appears per flag cycle.
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_gvs_register);
            if (dayRequests == null)
                return;
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[] = getResources().getStringArray(R.array.gvs_register);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                // split takes a regex, so the pipe is escaped; a bare "|" would be an empty
                // alternation and split between every character. Entries are "title|body|button",
                // and fields past the third are ignored here.
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openRegistration(appContext);
                        }
                    });
                }
            }
            // The timestamp is saved even when the string array is empty or an entry has fewer
            // than three fields, so the 28-day wait restarts whether or not any text was shown.
            AppUtils.saveRelativeTime(appContext,PrefKey.GVS_LAST_REG_REQ.name(),nowMillis);
        } else if (Ops.getMapListTaskCount() > 20 && nowMillis - lastGvsVote > 2419200000L
                && Modules.hasVotePower(appContext) && Modules.hasVoterId(appContext)
                && Modules.getVotesRemaining(appContext) > 0 && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_gvs_register);
            if (dayRequests == null)
                return;
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[] = getResources().getStringArray(R.array.gvs_vote);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    // The second field is a format pattern that receives the remaining vote count.
                    msg2.setText(String.format(msgDetails[1],Modules.getVotesRemaining(appContext)));
                    btn.setText(msgDetails[2]);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openModules(appContext,null,-1, (byte) 100,destinationId);
                        }
                    });
                }
            }
            AppUtils.saveRelativeTime(appContext, PrefKey.GVS_LAST_VOTE_REQ.name(), nowMillis);
        } else if (nowMillis - lastForumReq > 2419200000L && Ops.isDayBusy(appContext)
                && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_rate_us);
            if (dayRequests == null)
                return;
            ImageView img = dayRequests.findViewById(R.id.img);
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[]= getResources().getStringArray(R.array.join_forum);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                String forumLink = getString(R.string.goalist_forum);
                // An optional fourth field overrides the default forum link for this message only.
                if (msgDetails.length >= 4)
                    forumLink = msgDetails[3];
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                    AppUtils.bindClickOpenLink(appContext,btn,forumLink);
                }
            }
            AppUtils.saveRelativeTime(appContext,PrefKey.LAST_FORUM_REQ.name(),nowMillis);
        } else if (nowMillis - lastRateReq > 1814400000L && Ops.isDayBusy(appContext)
                && !pendingRefresh2) {
            pendingRefresh2 = true;
            dayRequests = (LinearLayout) AppUtils.inflateLayout(appContext, activeLayout, R.layout.day_list_start_rate_us);
            if (dayRequests == null)
                return;
            ImageView img = dayRequests.findViewById(R.id.img);
            final TextView msg1 = dayRequests.findViewById(R.id.msg1);
            final TextView msg2 = dayRequests.findViewById(R.id.msg2);
            Button btn = dayRequests.findViewById(R.id.btn);
            String messages[]= getResources().getStringArray(R.array.rate_req);
            if (messages.length > 0) {
                Random generator = new Random();
                int idx = generator.nextInt(messages.length);
                String msgDetails[] = messages[idx].split("\\|");
                if (msgDetails.length >= 3) {
                    msg1.setText(msgDetails[0]);
                    msg2.setText(msgDetails[1]);
                    btn.setText(msgDetails[2]);
                }
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.refreshActivity(appContext);
                    }
                });
            }
            AppUtils.saveRelativeTime(appContext,PrefKey.LAST_RATE_REQ.name(),nowMillis);
        } else {
            // Only the quote path scrolls to the top; request cards leave the scroll position as
            // is.
            scrollToTop();
            dayRequests = AppUtils.createDayQuoteView(appContext, actionIds, activeLayout, 10);
        }

        LinearLayout buttons;
        // Layout version 10 and above builds the buttons in code; lower versions use the fixed
        // legacy layout with this activity as click listener.
        boolean useLightButtons = layoutVersion >= 10;
        if (useLightButtons) {
            buttons = (LinearLayout) AppUtils.inflateLayout(appContext,activeLayout,
                    R.layout.day_list_start_buttons_light);
        } else
            buttons = (LinearLayout) AppUtils.inflateLayout(appContext,activeLayout,R.layout.day_list_start_buttons);

        if (useLightButtons) {
           Map<?,?> views=null;
           View copyDayOuter=null, addOtxrOuter=null, addTsOuter=null, showTutOuter=null,
                   addEveryNOuter=null;
            // Copy-day is offered when any of the three counts is positive.
            if (Ops.getMapListTaskCount() > 0 || taskStore.countActiveTasks() > 0
                    || taskStore.countRows("map_list_task") > 0) {
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                                appContext.getString(R.string.day_list_start_copy_day),
                                AppUtils.getThemeResourceId(appContext,R.attr.ic_copy));				
                copyDayOuter=(View) views.get("container");
                if (copyDayOuter!=null) {
                    copyDayOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dateDialog=createCalendarDialog(appContext,
                                    backgroundHandler,uiHandler,
                                    getDisplayedDate(),
                                    "datePickCopyDay");
                        }
                    });
                }
                buttons.addView(copyDayOuter);
            }

            views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                            appContext.getString(R.string.day_list_start_add_task),
                            AppUtils.getThemeResourceId(appContext,R.attr.ic_add_item));
            addOtxrOuter=(View) views.get("container");
            if (addOtxrOuter!=null) {
                addOtxrOuter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskStore.rebuildSearchIndex(false);
                        startSearch(null,true,null,false);
                    }
                });
            }
            buttons.addView(addOtxrOuter);

            if (taskStore.countActiveTasks() > 0) {
                int addRecId;
                // The periodic wording needs both vote power and the module version; otherwise the
                // everyday wording is used.
                if (Modules.hasVotePower(appContext)
                        && Modules.meetsModuleVersion(appContext,
                        R.integer.mod_prds_id))
                    addRecId=R.string.add_periodic_tasks;
                else
                    addRecId=R.string.main_menu_add_everyday;
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                        appContext.getString(addRecId),
                        AppUtils.getThemeResourceId(appContext,R.attr.ic_recurrent));
                addEveryNOuter=(View) views.get("container");
                if (addEveryNOuter!=null) {
                    addEveryNOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEverydayTasksDialog();
                        }
                    });
                }
                buttons.addView(addEveryNOuter);

            }

            views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                    appContext.getString(R.string.day_list_start_add_ts),actionIds.getDrawableRes(IconSet.ADD_TS));
            addTsOuter=(View) views.get("container");
            if (addTsOuter!=null) {
                addTsOuter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskStore.rebuildSearchIndex(false);
                        startSearch(null,true,null,false);
                    }
                });
            }
            buttons.addView(addTsOuter);

          {
                views=AppUtils.createTagItem(appContext,actionIds,colorSchemes,buttons,
                                appContext.getString(R.string.day_list_start_help),
                                AppUtils.getThemeResourceId(appContext,R.attr.ic_manual));
                showTutOuter=(View) views.get("container");
                if (showTutOuter!=null) {
                    showTutOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openWelcome(appContext);
                        }
                    });
                }
                buttons.addView(showTutOuter);
            }

        } else { // !useLightButtons

            View copyDayOuter = buttons.findViewById(R.id.copy_day_outer);
            Button copyDay = buttons.findViewById(R.id.copy_day);
            View addTsOuter = buttons.findViewById(R.id.add_ts_outer);
            Button addTs = buttons.findViewById(R.id.add_ts);
            View showTutOuter = buttons.findViewById(R.id.show_tut_outer);
            Button showTut = buttons.findViewById(R.id.show_tut);
            View showRelOuter = buttons.findViewById(R.id.show_rel_outer);
            Button showRel = buttons.findViewById(R.id.show_rel);
            View addEveryNOuter = buttons.findViewById(R.id.add_everyn_outer);
            Button addEveryN = buttons.findViewById(R.id.add_everyn);
            View addTaskOuter = buttons.findViewById(R.id.add_task_outer);
            Button addTask = buttons.findViewById(R.id.add_task);
            // Returning here leaves activeLayout and alarmTimes untouched, so the previous content
            // stays on screen.
            if (copyDay == null || addEveryN == null || addTask == null || showTut == null || showRel == null
                    || addTs == null) {
                return;
            }
            // The legacy layout keeps the copy-day button only when all three counts are positive;
            // the light layout shows it when any one is.
            if (Ops.getMapListTaskCount() == 0 || taskStore.countActiveTasks() <= 0
                    || taskStore.countRows("map_list_task") <= 0) {
                if (copyDayOuter != null) {
                    copyDayOuter.setVisibility(View.GONE);
                    // Nulling the reference keeps the listener block below from wiring the hidden
                    // button.
                    copyDay = null;
                }
            }

            if (taskStore.countActiveTasks() <= 0 && addEveryNOuter != null) {
                addEveryNOuter.setVisibility(View.GONE);
                addEveryN = null;
            }

            if (addTs != null) {
                addTs.setCompoundDrawablesWithIntrinsicBounds(0, 0, actionIds.getDrawableRes(IconSet.ADD_TS), 0);
            }

            if (addEveryN != null && Modules.hasVotePower(appContext)
                    && Modules.meetsModuleVersion(appContext, R.integer.mod_prds_id)) {
                addEveryN.setText(R.string.add_periodic_tasks);
            }

            try {
                if (copyDay != null) {
                    copyDay.setOnClickListener(this);
                }
                if (addEveryN != null) {
                    addEveryN.setOnClickListener(this);
                }

                if (addTs != null) {
                    addTs.setOnClickListener(this);
                }

                if (addTask != null) {
                    addTask.setOnClickListener(this);
                }
                if (showRel != null) {
                    showRel.setOnClickListener(this);
                }
                if (showTut != null) {
                    showTut.setOnClickListener(this);
                }
            } catch (Exception e) {
                AppUtils.logError("e", "setUpEmptyListView error: ", e);
            }
        }

        // Both entries get the same time used for the request checks above.
        alarmTimes.put(2, nowMillis);
        alarmTimes.put(4, nowMillis);

        // Views are built on the calling thread but attached on uiHandler. removeAllViews runs
        // first so a rebuild replaces the old content rather than appending to it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listLayout2 != null)
                    listLayout2.setVisibility(View.GONE);
                if (contentLayout != null)
                    contentLayout.setVisibility(View.GONE);

                if (activeLayout != null) {
                    activeLayout.removeAllViews();
                    if (dayRequests != null) {
                        activeLayout.addView(FlexibleDialog.createSpacer(appContext, 24));
                        activeLayout.addView(dayRequests);
                    }
                    if (buttons != null) {
                        activeLayout.addView(FlexibleDialog.createSpacer(appContext, 16));
                        activeLayout.addView(buttons);
                    }
                }
            }
        });

    }

    /**
     * id is 1-based: id 3 targets tasks index 2. In replace mode id must be between 1 and
     * tasks.size(), or tasks.get throws; with id 0 both indexes stay -1.
     */
    private void populateSearchResult(int id) {
        // Replace always clears marks; addBefore clears them only when something is selected;
        // other modes keep the selection.
        if (addMode.equals("replace"))
            unmarkAll();
        else if (getSelectedCount() > 0)
            if (addMode.equals("addBefore"))
                unmarkAll();

        if (!addMode.equals("split"))
            reloadDayTaskList("processSearchResultPopulateAfterSingleOper");

        int idxFrom=-1,idxTo=-1;
        if (addMode.equals("replace") && id > 0) {
            idxFrom = id - 1;
            AppUtils.logError("MODE_REPLACE populateIdxFrom=" + idxFrom);
            ChecklistTask taskInfo= tasks.get(idxFrom);
            lastAddedId=taskInfo.getActiveNumber();
            markedTaskId=taskInfo.getMarkedId();
            idxTo=idxFrom;
        } else if (addMode.equals("addBefore")) {
            idxFrom = id - 1;
            AppUtils.logError("MODE_ADD_BEFORE populateIdxFrom=" + idxFrom);
        } else if (addMode.equals("add") || addMode.equals("addAgain"))
            idxTo=idxFrom = tasks.size()-1;
        // Split mode skips both reloads, so the list is left as it was.
        if (!addMode.equals("split"))
            reloadList(idxFrom, idxTo, "processSearchResPopAfterSingleOp (REPLACE/SPLIT)");
    }
    
    /**
     * The stats container is hidden whenever the stats module is unavailable; otherwise the
     * expander goes in at index 0, above existing children.
     */
    private void setUpStatsContainer() {
        listLayout2=(LinearLayout) findViewById(R.id.day_list_stats_container);
        if (Modules.isModuleAvailable(appContext,R.integer.mod_stats_id,300)==false) {
            AppUtils.setViewVisibility(appContext,
                    uiHandler, backgroundHandler, listLayout2,View.GONE);
            return;
        }
        LinearLayout statsLayout=AppUtils.createExpanderLayout(appContext,actionIds,
                getString(R.string.expand_stats_header_text),statsExpanded,10,true);
        if (statsLayout==null)
            return;
        listLayout2.addView(statsLayout,0);
        statsContainer=AppUtils.findExpanderContainer(statsLayout);
        dateIcon=AppUtils.findExpanderUpDownIcon(statsLayout);
        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDayPanel();
            }
        };
        View inner=AppUtils.findExpanderInnerView(statsLayout);
        inner.setOnClickListener(toggleListener);
    }
    
    /**
     * Returns true only when the table was rebuilt. Without loadedStats, an existing table is kept
     * unless the last day check is newer than the last refresh.
     */
    private boolean refreshStatsView(int childCount, boolean loadedStats, boolean updateLayout) {
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_stats_id, 300)) {
            return false;
        }
        if (!loadedStats) {
            if (statsTable != null && Ops.getLastDayCheck() <= lastStatsRefresh) {
                return false;
            }
        }

        // A loading string is passed only when updateLayout is set; otherwise 0 is passed.
        int resId=(updateLayout ? R.string.loading_stats:0);
        statsTable = AppUtils.createStatsTable(appContext, taskStore,
                statsContainer, "default", currentDateKey, currentDateKey,
                statType, pendingRefresh, incNotDone, resId);
        lastStatsRefresh=System.currentTimeMillis();

        return true;
    }

    private void markTaskDone(int childCount) {
        if (selectedTask == null) {
            AppUtils.logError(
                    "mContextMenuTask is null");
            return;
        }
        // skipChecklistCheck is one-shot: it is cleared below, so the next call checks the
        // checklist again unless set anew.
        if (!skipChecklistCheck && !shouldShowChecklistOnMd(selectedTask)) {
            int[] countInt = Checklist.countItemsByState(
                    appContext,
                    selectedTask.getId(),
                    selectedTask.getNote());
            // countInt[1] holds the incomplete item count; any value above zero shows the
            // confirmation dialog and stops here.
            if (countInt != null && countInt.length >= 2) {
                if (countInt[1] > 0) {
                    // Kept so the dialog's answer can act on the same row later.
                    contextMenuPosition = childCount;
                    DialogFactory.createDialog(
                            appContext,
                            null,
                            getResources().getQuantityString(
                                    R.plurals.cl_incomplete, countInt[1],
                                    countInt[1]),
                            getString(R.string.show_checklist),
                            getString(R.string.mark_done_anyway),
                            "markDoneAndAdjustShowChecklist");
                    return;
                }
                AppUtils.logWithTag("e","not done # = " + countInt[1]);
            } else {
                AppUtils.logWithTag("e","count is null or size < 2");
            }
        }
        // Reached only when no dialog was shown, so the flag survives until the marking actually
        // happens.
        skipChecklistCheck = false;

        // The duration change comes before both reloads so the rebuilt list reflects it.
        changeTaskDuration(childCount);

        reloadDayTaskList("markDoneAndAdjust");
        reloadList(contextMenuTaskIdx,-1,"markDoneAndAdjust");
    }
    
    private void markDoneWithOffset(ChecklistTask t) {
        // The row index is shifted by dateOffset: row 3 with offset 2 passes 5.
        markTaskDone((t.getRowIndex() + dateOffset));
    }
    
    /**
     * Removes every key mapped to this exact layout instance; values are compared by reference,
     * not equals.
     */
    private void removeCachedLayout(LinearLayout layout) {
        int rowCount=rowViews.size();
        // backwards, so removing an entry does not shift the ones still to check
        for (int i=rowCount - 1; i >= 0; i--)
            if (rowViews.valueAt(i) == layout) {
                rowViews.remove(rowViews.keyAt(i));
            }
    }
    
    private void markSelectedTasksDone() {
        boolean somethingDone = false;
        if (getSelectedCount() <= 0) {
            return;
        }
        // statsList is put in ascending order of its third element before tasks are processed.
        Collections.sort(Ops.statsList, new ThirdFieldComparator());
        ChecklistTask firstTask = getFirstTask();
        // Taken once, before the loop removes tasks: a first task at list position 5 gives 4, or 3
        // when the done section is expanded.
        int lastScrollableIdx2 = firstTask.getListPosition() - 1;
        if (doneExpanded)
            lastScrollableIdx2--;        
        while (getSelectedCount() > 0) {
            firstTask = getFirstTask();
            if (firstTask == null) {
                AppUtils.logWithTag("e", "MARK_DONE_MULTI null task");
                // A null entry is still removed, otherwise the selected count would never drop and
                // the loop would not end.
                removeFirstTask();
                continue;
            }
            taskStore.markTaskDone(destinationId,firstTask);

            // Each pass removes the day view at the same fixed slot, matching the one task just
            // removed from the selection.
            removeDayViewAt(2, 0);
            removeFirstTask();
            somethingDone = true;
        }
        // The follow-up runs only when at least one task was written, not when every entry was
        // null.
        if (somethingDone)
            finishMultiAction("markDoneMulti", lastScrollableIdx2, -1);

    }    

}
