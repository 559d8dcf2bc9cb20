package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.Monitor;
import com.valtalio.goalist.checklist.NamedEntry;
import com.valtalio.goalist.checklist.Note;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ValueItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Open helper for the app's SQLite data. It builds the search, graph and note queries and maps
 * rows to and from model objects.
 */
public class GoalistDatabase extends SQLiteOpenHelper
{
    protected static Context appContext;

    private static int openCount;
    // values with an id up to this one are built-in and not listed
    private static int limit = 10;
    public static Map<String, Integer> columnIndexes;
    private static boolean busy;
    private SQLiteDatabase database;

    /**
     * Exact, case-sensitive match on active values only. Returns the first row, or null when there
     * is none or reading fails, and the cursor is always closed.
     */
    public ValueItem getValueByName(String name)
    {
        Cursor cursor = rawQuery(" SELECT * FROM value WHERE name = ?  AND status = ?  ; ", new String[] {name, "active"});
        ValueItem value = null;
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    value = readValue(cursor);
                }
            }
            catch (Exception e)
            {
                AppUtils.logError("e", "getValueByName", e);
            }
            finally
            {
                cursor.close();
            }
        }
        return value;
    } // getValueByName

    /**
     * name_lc is only put for a non-null name. An update with a null name then leaves the stored
     * name_lc as it was, since absent keys are not written.
     */
    public ContentValues namedEntryValues(NamedEntry entry)
    {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        if (entry.getName() != null)
            values.put("name_lc", entry.getName().toLowerCase());
        return values;
    } // namedEntryValues

    /**
     * Returns the number of rows deleted and notifies listeners even when that is zero.
     */
    public int wipeTable (String tbl, String where, String [] whereArgs)
    {
        int reZ = database.delete (tbl, where, whereArgs);

        notifyDataChanged ("wipeTable " + tbl);

        return reZ;
    } // wipeTable

    // Renumbers the positions of the tasks in the given task set as 1, 2, 3, ...
    public void correctTaskPositions(int zSetId)
    {
        int i = 1;

        // Set ids below 1 and empty sets are left untouched.
        if (zSetId < 1)
            return;

        List<Task> taskSetItems = getSetTasks(zSetId);
        if ((taskSetItems == null) || (taskSetItems.size() == 0))
            return;

        // Every rewrite commits together. An exception leaves the transaction unmarked, so
        // endTransaction rolls back and the refresh and notify are skipped.
        database.beginTransaction();
        try
        {
            // i advances for every task, so positions follow the order getSetTasks returns. For
            // example, positions 1, 3, 4 become 1, 2, 3, and only the second and third are
            // rewritten.
            for (Task dos : taskSetItems)
            {
                if (dos.getPosition() != i)
                {
                    addTaskSet(
                            dos, zSetId, dos.getProjectId(), i,
                            dos.getTaskType(),
                            dos.getTaskName(), dos.getTaskItemId(), dos.getStatus());
                }
                i++;
            }
            database.setTransactionSuccessful();
            refreshWidgets("correctTaskSetTasksPositions");
            notifyDataChanged ("correctTaskSetTasksPositions");
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "FATAL", e);
        }
        finally
        {
            database.endTransaction ();
        }
    } // correctTaskPositions

    /**
     * The caller binds every ? in order: six with showRecurring (LIKE, LIKE, MATCH, LIKE, MATCH,
     * LIKE) or three without (LIKE, MATCH, LIKE), then any held by the auxiliary query.
     */
    public String buildSearchQuery(String search, String today, boolean showRecurring,
            boolean filterActiveAndArchive, boolean filterTrash)
    {
        StringBuilder CO_Sb = new StringBuilder("");
        // task sets, type and comparator are filled in with String.format
        String CO_TaskSetsQuery = " SELECT %d AS  TYPE  , id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order , used FROM "
                                  + "search_add_task_FTS3" + " WHERE " + "name_lc" + " %s ? " + " AND "
                                  + "id" + " < " + -10000;
        Integer CO_TypeTaskLists = 2;
        Integer CO_TypeTaskSets = 1;

        if (showRecurring)
        {
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " LIKE "));
            CO_Sb.append(" UNION ");
        }

        // regular tasks
        String CO_TaskListsQuery = " SELECT %d AS  TYPE  , id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order , used FROM "
                                   + "search_add_task_FTS3" + " WHERE " + "name_lc" + " %s ? " + " AND "
                                   + "id" + " > 0 ";
        CO_Sb.append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " LIKE "));

        if (showRecurring)
        {
            // token matches that are not already substring matches
            CO_Sb.append(" UNION ");
            CO_Sb.append(String.format(" SELECT %d AS  TYPE  , _id , suggest_intent_data , suggest_text_1 , suggest_text_2 , suggest_icon_1 , category_order , used FROM ",
                    Integer.valueOf(3)));
            CO_Sb.append(" ( ");
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " MATCH "));
            // The EXCEPT is needed because rows from the LIKE and MATCH halves carry different
            // TYPE values, so UNION alone would not drop a task found both ways.
            CO_Sb.append(" EXCEPT ");
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " LIKE "));
            CO_Sb.append(" ) ");
        }

        // TYPE sets the group order of the union: 1 recurring substring hits, 2 regular substring
        // hits, 3 recurring token-only hits, 4 regular token-only hits, then the auxiliary rows.
        // LIMIT 15 applies to the whole union, so later groups only fill what the earlier ones
        // leave.
        return CO_Sb.append(" UNION ")
                .append(String.format(" SELECT %d AS  TYPE  , _id , suggest_intent_data , suggest_text_1 , suggest_text_2 , suggest_icon_1 , category_order , used FROM ",
                        Integer.valueOf(4)))
                .append(" ( ").append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " MATCH ")).append(" EXCEPT ")
                .append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " LIKE ")).append(" ) ")
                .append(" UNION " + buildAuxTasksQuery("", today, filterActiveAndArchive, filterTrash))
                .append(" ORDER BY  TYPE  ASC  , used DESC  , category_order , suggest_text_1 COLLATE LOCALIZED  , suggest_text_2 COLLATE LOCALIZED ")
                .append(" LIMIT 15").toString();
    } // buildSearchQuery

    /**
     * Returns null when the note is missing, the cursor is null or reading fails.
     */
    public Note getNoteById(int noteId)
    {
        Cursor cursor = rawQuery(" SELECT * FROM notes WHERE n_id = " + noteId, null);
        if (cursor == null)
            return null;

        try
        {
            if (!cursor.moveToFirst())
                return null;
            return readNote(cursor);
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            cursor.close();
        }
    } // getNoteById

    /**
     * The cursor must contain every column read here, as SELECT * on value does. A missing column
     * makes the read fail inside the caller's try.
     */
    public ValueItem readValue(Cursor cursor)
    {
        ValueItem value = new ValueItem();
        value.setId(cursor.getInt(cursor.getColumnIndex("id")));
        value.setImportance(cursor.getInt(cursor.getColumnIndex("importance")));
        value.setPrefix(cursor.getInt(cursor.getColumnIndex("prefix")));
        value.setName(cursor.getString(cursor.getColumnIndex("name")));
        value.setColor(cursor.getString(cursor.getColumnIndex("color")));
        value.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        value.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        value.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        return value;
    } // readValue

    public ContentValues monitorValues(Monitor monitor)
    {
        ContentValues values = new ContentValues();
        values.put("name", monitor.getName());
        values.put("tag_id", Integer.valueOf(monitor.getTagId()));
        values.put("metric_id", Integer.valueOf(monitor.getMetricId()));
        values.put("type_id", Integer.valueOf(monitor.getTypeId()));
        values.put("for_elem", monitor.getForElem());
        values.put("for_id", Integer.valueOf(monitor.getForId()));
        values.put("mon_on", Integer.valueOf(monitor.getMonOn()));
        values.put("alarm_on", Integer.valueOf(monitor.getAlarmOn()));
        values.put("period", monitor.getPeriod());
        values.put("detail", monitor.getDetail());
        return values;
    } // monitorValues

    public int countActiveTasks ()
    {
        return tableSize ("new_task", "status = ? ", new String [] {"active"});
    } // countActiveTasks

    /**
     * Prefix token search: "ab" is bound as "ab*". Ids below -10000 are included only with
     * showRecurring. A non-empty cursor is returned already on its first row and the caller must
     * close it.
     */
    public Cursor searchTasks2(String search, String today, boolean showRecurring,
                               boolean filterActiveAndArchive, boolean filterTrash)
    {
        Cursor CO_Return =
                rawQuery(" SELECT id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order FROM search_add_task_FTS3 WHERE name_lc MATCH ?  AND  ( id > 0 "
                         + (showRecurring ? " OR id < -10000" : "")
                         + " )  ORDER BY used DESC  , category_order , name_lc COLLATE LOCALIZED  , path COLLATE LOCALIZED ",
                         new String[] { search + "*" });

        if (CO_Return != null)
            try
            {
                if (CO_Return.moveToFirst())
                {
                    return CO_Return;
                }
            }
            catch (Exception e)
            {
                AppUtils.logError("e", "getCursorTasks", e);
            }

        // no token match: fall back to the auxiliary entries
        return getAuxTasksCursor(search, today, filterActiveAndArchive, filterTrash);
    } // searchTasks2

    /**
     * Same rule as readValue: every notes column read here must be in the cursor.
     */
    public Note readNote(Cursor cursor)
    {
        Note note = new Note();
        note.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
        note.setType(cursor.getInt(cursor.getColumnIndex("n_type")));
        note.setDay(cursor.getString(cursor.getColumnIndex("n_day")));
        note.setText(cursor.getString(cursor.getColumnIndex("n_txt")));
        note.setShowUtn(cursor.getInt(cursor.getColumnIndex("n_show_utn")));
        note.setShowAmd(cursor.getInt(cursor.getColumnIndex("n_show_amd")));
        note.setTaskId(cursor.getInt(cursor.getColumnIndex("n_task_id")));
        note.setEnableHtml(cursor.getInt(cursor.getColumnIndex("n_enable_html")));
        note.setSimplifiedHtml(cursor.getInt(cursor.getColumnIndex("n_simplified_html")));
        return note;
    } // readNote

    /**
     * Rows with id up to limit are always excluded. where and orderBy are inserted as raw SQL. For
     * example, where "status = ?" gives " WHERE status = ? AND id > 10". Returns an empty list,
     * never null, on no rows or error.
     */
    public List<ValueItem> getValues(String where, String[] whereArgs, String orderBy)
    {
        if (orderBy == null)
            orderBy = "";
        String CO_OrderBy = !orderBy.equals("") ? " ORDER BY " + orderBy + " " : orderBy;
        String CO_Where = (where != null && !where.equals("")) ? " WHERE " + where + " AND " : " WHERE ";
        List<ValueItem> CO_Return = new ArrayList<>();

        // whereArgs must match the ? placeholders in where, since the id bound is a literal.
        Cursor cursor = rawQuery(" SELECT * FROM value" + CO_Where + "id > " + limit + CO_OrderBy + " ; ", whereArgs);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readValue(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "getValues", e);
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    } // getValues

    /**
     * The placeholder is the project named "-_" under parentElementId. After creating it, the row
     * is looked up again so the returned object is the one read back from the table. It is null if
     * creation did not store it.
     */
    public TaskSnapshot getOrCreatePlaceholder(int parentPosition, int parentElementId)
    {
        TaskSnapshot dos = getProjectByName("-_", parentElementId);

        if (dos==null)
        {
            TaskSnapshot placeholder = new TaskSnapshot();
            placeholder.setName("-_");
            placeholder.setParentPosition(parentPosition);
            placeholder.setParentElementId(parentElementId);
            getValuesArray (placeholder);
            return getProjectByName("-_", parentElementId);
        }

        return dos;
    } // getOrCreatePlaceholder

    public com.valtalio.goalist.graphs.GraphData buildGraphData(int zEntityType, int zEntityId, String dayFrom, String dayTo,
            boolean withParallels, boolean ignoreCompletion)
    {
        com.valtalio.goalist.graphs.GraphData CO_GraphData = new com.valtalio.goalist.graphs.GraphData();
        String zEntityIdCol;
        // Entity types 100, 101 and 102 select the value, goal or project column of new_task.
        if (zEntityType == 100)
            zEntityIdCol = "value_id";
        else if (zEntityType == 101)
            zEntityIdCol = "goal_id";
        else if (zEntityType == 102)
            zEntityIdCol = "project_id";
        else
            zEntityIdCol = null;

        String CO_Query = " SELECT day_list.day , map_list_task.duration , new_task.color FROM day_list , map_list_task , new_task WHERE new_task."
                + zEntityIdCol + " = " + zEntityId
                + " AND day_list.id = map_list_task.day_list_id AND map_list_task.task_id = new_task.id AND map_list_task.task_type = 1";
        // Without ignoreCompletion only entries with status 'done' are counted.
        CO_Query = (!ignoreCompletion ? CO_Query + " AND  map_list_task.status =  'done' " : CO_Query)
                + dayFromClause(dayFrom) + dayToClause(dayTo);

        if (withParallels)
        {
            // UNION ALL keeps identical rows, such as two entries with the same day, duration and
            // color, which UNION would merge into one point. The day clauses are appended again
            // because the second SELECT needs its own filter.
            String CO_Parallels = CO_Query
                    + " UNION ALL  SELECT day_list.day , parallels.pt_duration , new_task.color FROM day_list , map_list_task , parallels , new_task WHERE new_task."
                    + zEntityIdCol + " = " + zEntityId
                    + " AND day_list.id = map_list_task.day_list_id AND map_list_task.mlt_pt_id = parallels.pt_id AND new_task.id = parallels.pt_task_id AND new_task.task_type = 1";
            CO_Query = (!ignoreCompletion ? CO_Parallels + " AND  map_list_task.status =  'done' " : CO_Parallels)
                    + dayFromClause(dayFrom) + dayToClause(dayTo);
        }

        Cursor cursor = rawQuery(CO_Query + " ORDER BY day_list.day", null);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                String zDay = cursor.getString(0);
                int zDuration = cursor.getInt(1);
                String zEntityColor = cursor.getString(2);
                // Tasks without a color are drawn with the default task color mapped through the
                // current theme.
                if (zEntityColor == null)
                    zEntityColor = Task.defaultColor();

                CO_GraphData.addPointWithColor(zDay, zDuration,
                        (Integer) ((Map) ThemeHelper.getInstance(appContext, AppUtils.getThemeId(appContext))
                                .getColorMap(zEntityColor).get("deselected")).get("category_bg"));
            }
        }
        catch (Exception e)
        {
            printStackTraceIfDebug (e);
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_GraphData;
    } // buildGraphData

    /**
     * ids is inserted as a raw comma-separated list. A blank list gives an empty list, while a
     * query error gives null, so callers must handle both.
     */
    public List<Note> getNotesByIds(String ids, String day)
    {
        List<Note> CO_Return = new ArrayList<>();
        if (AppUtils.isBlank(ids))
        {
            AppUtils.logWithTag("e", "Empty ids=" + ids);
            return CO_Return;
        }

        String CO_Query = " SELECT * FROM notes WHERE n_id IN  ( " + ids + " ) ";
        String[] CO_Args;
        if (!AppUtils.isBlank(day))
        {
            // type 10 notes are shown on every day
            CO_Query = CO_Query + " AND  ( n_type = 10 OR n_day = ?  ) ";
            CO_Args = new String[] {day};
        }
        else
        {
            CO_Args = null;
        }

        String CO_SortOrder;
        if (Conf.getBooleanPref(appContext, PrefKey.SN_SORT_DESC.name()))
            CO_SortOrder = " DESC ";
        else
            CO_SortOrder = " ASC ";

        // n_type DESC orders by type first. The preference SN_SORT_DESC then flips both the day
        // and the id order.
        Cursor cursor = rawQuery(CO_Query + " ORDER BY n_type DESC  , n_day" + CO_SortOrder + " , n_id" + CO_SortOrder, CO_Args);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readNote(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    } // getNotesByIds

    /**
     * Returns null when the widget is missing, the cursor is null or reading fails.
     */
    public com.valtalio.goalist.widgets.WidgetConfig getWidgetById(int widgetId)
    {
        Cursor cursor = rawQuery(" SELECT * FROM widget WHERE w_id = " + widgetId, null);
        if (cursor == null)
            return null;

        try
        {
            if (!cursor.moveToFirst())
                return null;
            return readWidget(cursor);
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            cursor.close();
        }
    } // getWidgetById

    /**
     * The id is not included, so the same values serve for inserts and for updates keyed by id.
     */
    public ContentValues valueContentValues(ValueItem value)
    {
        ContentValues values = new ContentValues();
        values.put("importance", Integer.valueOf(value.getImportance()));
        values.put("prefix", Integer.valueOf(value.getPrefix()));
        values.put("name", value.getName());
        values.put("color", value.getColor());
        values.put("icon", value.getIcon());
        values.put("status", value.getStatus());
        values.put("description", value.getDescription());
        return values;
    } // valueContentValues

    /**
     * The helper is closed first, then this class's own handle is closed and its reference
     * released.
     */
    @Override //  android.database.sqlite.SQLiteOpenHelper
    public synchronized void close()
    {
        Log.w("DB", "DBAccess: close()");
        super.close();
        if (( database != null) && database.isOpen())
            database.close ();
        if (database != null)
            database.releaseReference ();
    } // close

    /**
     * A null list from getActiveReminders counts as 0.
     */
    public int countCategories ()
    {
        List<ReminderSettings> rsl = getActiveReminders ();

        return (rsl == null) ? 0 : rsl.size();
    } // countCategories

    /**
     * The category id is read from getWidth(). Ids 1 and 2 are never deleted, and a category with
     * active tasks is left unchanged.
     */
    public void deleteCategory(ElementStyle dro)
    {
        int zCategoryId = dro.getWidth();
        if (zCategoryId <= 2)
        {
            AppUtils.logWithTag("e", "cannot delete system category id=" + zCategoryId);
            return;
        }

        if (hasActiveTasksInCategory(zCategoryId) )
        {
            AppUtils.logWithTag("e", "can't delete cat - active tasks id=" + zCategoryId);
            return;
        }

        if (hasTasksInCategory(zCategoryId) )
        {
            // categories still referenced by tasks are only marked, not removed
            dro.setLineCount(2);
            updateCategory(dro);
        }
        else
        {
            // Only reached when no task references the category.
            database.delete("category", "id = " + zCategoryId, null);
            refreshAfterChange ("deleteCategory", true);
            notifyDataChanged ("deleteCategory");
        }
    } // deleteCategory

    public com.valtalio.goalist.graphs.GraphData getTagDurations(int zId, String dayFrom, String dayTo,
            boolean perWeek, boolean skipTagTasks, boolean ignoreCompletion)
    {
        com.valtalio.goalist.graphs.GraphData CO_GraphData = new com.valtalio.goalist.graphs.GraphData();
        String CO_Query;
        // With perWeek each row is one day's duration sum and entry count (grouped below);
        // otherwise each row is a single day/duration pair.
        CO_Query = "" + (perWeek ? " SELECT  SUM  ( map_list_task.duration )  ,  COUNT(*) " : " SELECT day_list.day , map_list_task.duration");

        CO_Query += " FROM day_list , map_list_task WHERE day_list.id = map_list_task.day_list_id";
        // Types 0 and 2 count only when tagged directly. Type 1 also inherits the tag from its
        // project, goal or value, where -1 marks a level the tag row does not fix. For example,
        // task_id -1 with project_id 7 tags every type-1 task in project 7.
        CO_Query = (!ignoreCompletion ? CO_Query + " AND  map_list_task.status =  'done' " : CO_Query)
                + " AND  (  ( map_list_task.task_type IN (0, 2)  AND  EXISTS  (  SELECT 1 FROM map_tag_element WHERE map_tag_element.tag_id = "
                + zId
                + " AND map_tag_element.task_type IN (0, 2)  AND map_tag_element.task_id = map_list_task.task_id )  )  OR  ( map_list_task.task_type = 1 AND  EXISTS  (  SELECT 1 FROM map_tag_element , new_task WHERE map_tag_element.tag_id = "
                + zId
                + " AND new_task.id = map_list_task.task_id AND  (  ( map_tag_element.task_type = 1 AND map_tag_element.task_id = map_list_task.task_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = new_task.project_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = new_task.goal_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = -1 AND map_tag_element.value_id = new_task.value_id )  )  )  )  ) "
                + dayFromClause(dayFrom) + dayToClause(dayTo);
        if (perWeek)
            CO_Query += " GROUP BY day_list.day";
        if (!skipTagTasks)
            CO_Query += buildTagTasksQuery(zId, dayFrom, dayTo, perWeek, ignoreCompletion);

        // The day ordering is only added for per-day rows.
        Cursor cursor = rawQuery(!perWeek ? CO_Query + " ORDER BY day_list.day" : CO_Query, null);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                if (perWeek)
                    CO_GraphData.addTotals(cursor.getInt(0), cursor.getInt(1));
                else
                    CO_GraphData.addPoint (cursor.getString(0), cursor.getInt(1));
            }
        }
        catch (Exception e)
        {
            if (com.valtalio.goalist.Main.debugDump) e.printStackTrace();
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_GraphData;
    } // getTagDurations

    /**
     * A blank day returns an empty list and an error returns null. excludedIds is a raw
     * comma-separated list, and an empty types array adds no type filter.
     */
    public List<Note> getNotesForDay(String day, String excludedIds, int... types)
    {
        List<Note> CO_Return = new ArrayList<>();
        if (AppUtils.isBlank(day))
        {
            AppUtils.logWithTag("e", "Empty day");
            return CO_Return;
        }

        String CO_Query = " SELECT * FROM notes";
        String[] CO_Args;
        if (!AppUtils.isBlank(day))
        {
            // type 10 notes are shown on every day
            CO_Query = new StringBuilder().append(" SELECT * FROM notes").append(" WHERE  ( n_type = 10 OR n_day = ?  ) ")
                    .toString();
            CO_Args = new String[] {day};
            if (!AppUtils.isBlank(excludedIds))
                CO_Query = CO_Query + " AND ";
        }
        else
        {
            if (!AppUtils.isBlank(excludedIds))
                CO_Query = new StringBuilder().append(" SELECT * FROM notes").append(" WHERE ").toString();
            CO_Args = null;
        }

        if (!AppUtils.isBlank(excludedIds))
            CO_Query = CO_Query + "n_id NOT  IN  ( " + excludedIds + " ) ";

        ArrayList<Integer> CO_Types = new ArrayList<>();
        if (types != null)
        {
            for (int type : types)
            {
                CO_Types.add(Integer.valueOf(type));
            }
            if (CO_Types.size() > 0)
                CO_Query = CO_Query + " AND n_type IN  ( " + AppUtils.joinList(CO_Types) + " ) ";
        }

        Cursor cursor = rawQuery(CO_Query + " ORDER BY n_type DESC ", CO_Args);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readNote(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    } // getNotesForDay

    /**
     * Every widget column read here must be in the cursor.
     */
    public com.valtalio.goalist.widgets.WidgetConfig readWidget(Cursor cursor)
    {
        com.valtalio.goalist.widgets.WidgetConfig widget = new com.valtalio.goalist.widgets.WidgetConfig();
        widget.setId(cursor.getInt(cursor.getColumnIndex("w_id")));
        widget.setLogId(cursor.getInt(cursor.getColumnIndex("w_log_id")));
        widget.setTagId(cursor.getInt(cursor.getColumnIndex("w_tag_id")));
        widget.setPeriod(cursor.getInt(cursor.getColumnIndex("w_period")));
        widget.setThreshold(cursor.getInt(cursor.getColumnIndex("w_threshold")));
        widget.setName(cursor.getString(cursor.getColumnIndex("w_name")));
        widget.setCondition1(cursor.getInt(cursor.getColumnIndex("w_condition1")));
        widget.setCondition2(cursor.getInt(cursor.getColumnIndex("w_condition2")));
        return widget;
    } // readWidget

} //class GoalistDatabase
