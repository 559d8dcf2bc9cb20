/*
 * Models a checklist task with two kinds of data. Plain fields hold ids, texts, default flags,
 * durations and three id lists kept as strings. The every-N settings (active, alarm, week days,
 * alarm offsets, auto snooze, expiry, unit, priority, notify count) live in a serialized
 * KeyValueStore string. Getters called with force=false apply that string once through
 * loadSerialized, and serializeIfChanged writes the settings back after a setter has marked them
 * dirty; both steps are skipped when the module check fails. The one-line aliases at the end map
 * other names onto these members.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.cards.Modules;

import java.util.ArrayList;
import java.util.List;

public class Task {

	private int id;
	private int groupId;
	private int taskSetId;

	private int categoryId=-1;
	private int valueId;
	private int goalId;
	private int projectId;
	private int sourceId;
	private int checklistId;
	private int extraId;

	private String name;      // task name

	private String groupName;
	private String tagText;
	private String stateText;
	private String extraInfo;
	private int taskType=1;
	private int position=1;
	private String status="active";
	private int durationOverride; // used instead of defaultDuration when positive
	private String remindDefault="Y"; // remind flag default
	private String fdByDefault="N";
	private String fsByDefault="N";
	private String description="";
	private String dailyNote="";

	// clamped between the minimum task duration and AppUtils.minutesPerDay
	private int defaultDuration=30;
	private boolean everyDayFlag=false;
	private String everyDay="N";

	// serialized id lists, parsed on demand
	private String dayListIds;
	private String parallelIdsString;   
	private String instanceList;   

	private String colorName;
	private String soundPath;

	/**
	 * These flags, with weekDays, alarmAfter, alarmBefore, priority, notifyCount, expiry and
	 * unitMode, are the every-N settings held in serializedState. Read them through the Context
	 * getters so the stored string is applied first.
	 */
	private boolean activeFlag;
	private boolean alarmFlag;
	private boolean autoSnoozeFlag;
	private String serializedState;
	private int alarmAfter=600;
	private int alarmBefore=1200;

	private int priority=102;
	private int notifyCount=0;
	private int repeatCount=1;
	private String weekDays="1234567";
	private int unitMode=1;  // 0=hours, 1=days
	private long expiry=1L; // duration

	/**
	 * dirty is set by each every-N setter and cleared only by loadSerialized and
	 * setSerializedState. loaded turns true after a completed loadSerialized.
	 */
	private boolean dirty=false;
	private boolean loaded=false;

	// applies the serialized state on first access; force skips it (used while loading)
	private void loadIfNeeded(Context context, boolean force){
		// When serializedState is blank or the module is unavailable, loadSerialized returns early
		// with loaded still false, so every later non-forced getter tries again.
		if(!loaded&&!force)
			loadSerialized(context);
	}

	/**
	 * Matches by id only, so a different Task instance with the same id counts; a null list or
	 * task gives false.
	 */
	public static boolean containsId(List<Task> list, Task task){

		if(list==null||task==null)
			return false;

		for(Task item: list){
			if(item.getId()==task.getId()){
				return true;
			}
		}
		return false;
	}


	/**
	 * Parses the stored string and removes the first entry equal to id, then joins the rest back.
	 * indexOf boxes the int and remove takes the position. An absent id leaves the string
	 * untouched.
	 */
	public void removeDayListId(int id){
		List<Integer> ids=getDayListIds();
		int index=ids.indexOf(id);
		if(index<0)
			return;
		ids.remove(index);
		setDayListIds(AppUtils.joinIntLists(ids));
	}

	public int getDefaultDuration(){
		return defaultDuration;
	}

	/**
	 * When dirty, builds a new string from the force=true getters so no load is triggered.
	 * getExpiry and getUnitMode return normalized values, so an expiry of 0 is written as 1. The
	 * result is returned but neither stored in serializedState nor used to clear dirty, so
	 * repeated calls rebuild it. When not dirty, or when the module check fails, the held string
	 * is returned as is.
	 */
	public String serializeIfChanged(Context context){
		if(!Modules.isModuleAvailable(
				context, R.integer.mod_prds_id, 300))
			return serializedState;

		if(dirty){
			AppUtils.logWithTag("w", "Serializing "+name+" because state changed");
			KeyValueStore ps=new KeyValueStore();
			ps.putBoolean("A", getActiveFlag(context, true));
			ps.putBoolean("AL", getAlarmFlag(context, true));
			ps.putString("ALO", getWeekDays(context, true));
			ps.putInt("ALA", getAlarmAfter(context, true));
			ps.putInt("ALB", getAlarmBefore(context, true));
			ps.putBoolean("AS", getAutoSnoozeFlag(context, true));

			ps.putLong("EX", getExpiry(context, true));
			ps.putInt("EXU", getUnitMode(context, true));
			ps.putInt("F", getPriority(context, true));
			ps.putInt("NF", getNotifyCount(context, true));
			return ps.serialize("TaskObject:serializeEveryN()");
		}else{
			return serializedState;
		}
	}

	/**
	 * A positive override wins: override 45 gives 45, while override 0 with default 30 gives 30.
	 */
	public int getDuration(){

		if(durationOverride>0)
			return durationOverride;

		return getDefaultDuration();
	}

	public void setActiveNumber(int id) {
		this.extraId = id;
	}

	public boolean getActiveFlag(Context context, boolean force) {
		loadIfNeeded(context, force);
		return activeFlag;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getAlarmAfter(Context context, boolean force) {
		loadIfNeeded(context, force);
		return alarmAfter;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getWeekDays(Context context, boolean force) {
		loadIfNeeded(context, force);
		return weekDays;
	}

	public void setChecklistId(int id) {
		this.checklistId = id;
	}

	/**
	 * Searches weekDays for the decimal text of dayId as a substring, so "135" with 3 gives true
	 * and with 2 gives false. It reads the field directly without applying the serialized state,
	 * and a blank string gives false.
	 */
	public boolean hasWeekDay(int dayId){

		if(AppUtils.isBlank(weekDays))
			return false;

		return weekDays.indexOf(dayId+"")>-1?true:false;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public boolean getAlarmFlag(Context context, boolean force) {
		loadIfNeeded(context, force);
		return alarmFlag;
	}

	public void setParallelIdsString(String parallelIdsString) {
		this.parallelIdsString = parallelIdsString;
	}

	public boolean getAutoSnoozeFlag(Context context, boolean force) {
		loadIfNeeded(context, force);
		return autoSnoozeFlag;
	}

	/**
	 * Writes defaultDuration only. The minimum is checked first, and durationOverride, which
	 * getDuration prefers when positive, is left as it is.
	 */
	public void setDurationClamped(Context context, int duration){

		if(duration<AppUtils.getTaskMinDuration(context))
			duration=AppUtils.getTaskMinDuration(context);
		else if(duration>AppUtils.minutesPerDay)
			duration=AppUtils.minutesPerDay;

		defaultDuration=duration;
	}

	public int getAlarmBefore(Context context, boolean force) {
		loadIfNeeded(context, force);
		return alarmBefore;
	}

	/**
	 * Sets the override that getDuration returns. A zero or negative request is replaced by
	 * AppUtils.getTaskMinDuration and logged, and no upper bound is applied here, unlike
	 * setDurationClamped.
	 */
	public void setMinDuration(Context context, int duration) {

		if(duration<=0){

			durationOverride=AppUtils.getTaskMinDuration(context);

			AppUtils.logWithTag("e", "reseting task ["+name+"] to min duration: "+durationOverride+" (requested="+duration+")");
		}else
			durationOverride = duration;
	}

	/**
	 * Values of 1 or less, including 0 and negatives, are reported as 1 while the field keeps its
	 * value.
	 */
	public long getExpiry(Context context, boolean force) {
		loadIfNeeded(context, force);

		if(expiry<=1)
			return 1;

		return expiry;
	}

	public void setActiveFlag(boolean activeFlag) {
		dirty=true;
		this.activeFlag = activeFlag;
	}

	public String getFormattedDuration(Context context, 
			boolean force, boolean itemized){
		return getFormattedDurationWith(context, force, itemized, null);
	}

	public void setAlarmAfter(int alarmAfter) {
		dirty=true;
		this.alarmAfter = alarmAfter;
	}

	/**
	 * Treats each expiry unit as an hour (3,600,000 ms) and multiplies by 24 in day mode, so
	 * expiry 3 in mode 1 gives 259,200,000 ms. expiryUnits is a long, so the product does not
	 * overflow int. itemizedText and prefix are passed through to buildDurationWithLanguage with
	 * fixed values for the other flags.
	 */
	public String getFormattedDurationWith(
			Context context, boolean force, boolean itemizedText, String prefix) {

		loadIfNeeded(context, force);
		long expiryUnits=getExpiry(context, false);
		long expiryMillis=expiryUnits*1000*60*60;

		if(getUnitMode(context, false)==1){
			expiryMillis=expiryMillis*24;
		}

		return DateTimeUtils.buildDurationWithLanguage(
				context, expiryMillis, false, 
				false,
				false, 
				true,
				false,
				true,
				true, 
				false, 
				itemizedText, 
				false, 
				null, 
				false,
				prefix);
	}

	public void setWeekDays(String weekDays) {
		dirty=true;
		this.weekDays = weekDays;

		if(AppUtils.isBlank(weekDays))
			this.weekDays="";
	}

	/**
	 * Same arithmetic as getFormattedDurationWith but on the raw fields, without loading or
	 * normalizing. So expiry 0 gives 0 here while getExpiry reports 1, and expiry 2 in mode 0
	 * gives 7,200,000.
	 */
	public long getDurationMillis(){
		return (((long)expiry)*60*60*1000*(unitMode==1?24:1));
	}

	public void setAutoSnoozeFlag(boolean autoSnoozeFlag) {
		dirty=true;
		this.autoSnoozeFlag = autoSnoozeFlag;
	}

	/**
	 * Any value other than 0 or 1 is rewritten to 1 in the field without marking dirty.
	 */
	public int getUnitMode(Context context,boolean force) {
		loadIfNeeded(context, force);

		if(unitMode!=0&&unitMode!=1)
			unitMode=1;

		return unitMode;
	}

	public void setAlarmFlag(boolean alarmFlag) {
		dirty=true;
		this.alarmFlag = alarmFlag;
	}

	public int getPriority(Context context, boolean force) {
		loadIfNeeded(context, force);
		return priority;
	}

	public void setAlarmBefore(int alarmBefore) {
		dirty=true;
		this.alarmBefore = alarmBefore;
	}

	public boolean hasNotifyCount(Context context, boolean force) {
		return getNotifyCount(context, force)>0;
	}

	public void setExpiry(long expiry) {
		dirty=true;
		this.expiry = expiry;
	}

	public int getNotifyCount(Context context, boolean force) {
		loadIfNeeded(context, force);
		return notifyCount;
	}

	public void setUnitMode(int unitMode) {
		dirty=true;
		this.unitMode = unitMode;
		if(unitMode!=0&&unitMode!=1)
			this.unitMode=1;
	}

	/**
	 * notifyCount counts minutes, and the long factor keeps the product in long; 5 gives 300,000.
	 */
	public long getNotifyMillis(Context context, boolean force) {
		return getNotifyCount(context, force)*1000L*60;
	}

	public void setPriority(int priority) {
		dirty=true;
		this.priority = priority;
	}

	/**
	 * Triggers the load even though repeatCount is not among the serialized keys; values of 1 or
	 * less give 1.
	 */
	public int getRepeatCount(Context context, boolean force) {
		loadIfNeeded(context, force);
		return repeatCount<=1?1:repeatCount;
	}

	public void setNotifyCount(int notifyCount) {
		dirty=true;
		this.notifyCount = notifyCount;
	}

	/**
	 * Adds id only when absent and then rewrites the string. id==did unboxes did, so values are
	 * compared rather than references.
	 */
	public void addParallelId(int id){

		List<Integer> hids=getParallelIds();

		for(Integer did: hids){
			if(id==did)
				return;
		}
		hids.add(id);
		setParallelIdsString(AppUtils.joinIntLists(hids));
	}

	public String getEveryDay() {
		return everyDay;
	}

	/**
	 * Only an exact "Y" turns the flag on, so "y" leaves it off. A null argument throws on equals.
	 */
	public void setEveryDay(String everyDay) {
		this.everyDay=everyDay;
		this.everyDayFlag=everyDay.equals("Y");
	}

	public String getSerialized(Context context){
		return serializeIfChanged(context);
	}

	public void setEveryDayFlag(boolean everyDayFlag) {
		if(everyDayFlag)
			setEveryDayOn();
		else
			setEveryDayOff();
	}

	public String getDailyNote() {
		return dailyNote;
	}

	/**
	 * Blank input and the string already held are ignored. A new string resets loaded and dirty,
	 * so unsaved setter changes are dropped from serializeIfChanged. The next non-forced getter
	 * applies the new string, and keys missing from it keep the current field values.
	 */
	public void setSerializedState(String serializedState) {

		if(AppUtils.isBlank(serializedState))
			return;

		if(!AppUtils.isBlank(this.serializedState)){
			if(this.serializedState.equals(serializedState))
				return;
		}
		this.serializedState=serializedState;
		loaded=false;
		dirty=false;
	}

	public String getFdByDefault() {
		return fdByDefault;
	}

	public void setDailyNote(String dailyNote) {
		this.dailyNote = dailyNote;
	}

	public String getFsByDefault() {
		return fsByDefault;
	}

	public void setFdByDefault(String fdByDefault) {
		this.fdByDefault = fdByDefault;
	}

	public int getGoalId() {
		return goalId;
	}

	public void setFdEnabled(boolean enabled){
		if(enabled)
			setFdOn();
		else
			clearFdDefault();
	}

	public String getTagText() {
		return tagText;
	}

	public void setFsByDefault(String fsByDefault) {
		this.fsByDefault = fsByDefault;
	}

	/**
	 * Same duplicate check and rewrite as addParallelId.
	 */
	public void addInstanceId(int id){

		List<Integer> hids=getInstanceIds();

		for(Integer did: hids){
			if(id==did)
				return;
		}
		hids.add(id);
		setInstanceList(AppUtils.joinIntLists(hids));
	}

	public int getId() {
		return id;
	}

	public void setGoalId(int goalId) {
		this.goalId = goalId;
	}

	/**
	 * Same duplicate check and rewrite as addParallelId.
	 */
	public void addDayListId(int id){

		List<Integer> ids=getDayListIds();

		for(Integer did: ids){
			if(id==did)
				return;
		}
		ids.add(id);
		setDayListIds(AppUtils.joinIntLists(ids));
	}

	public List<Integer> getInstanceIds(){
		return AppUtils.parseIntList(instanceList);
	}

	public void setTagText(String tagText) {
		this.tagText = tagText;
	}

	public String getInstanceList() {
		return instanceList;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A null list gives null; otherwise each element is copied into a new Task through copyFrom.
	 */
	public static List<Task> copyList(Context context, List<Task> list){

		if(list==null)
			return null;

		List<Task> copyList=new ArrayList<Task>();
		Task newTask=null;
		for(Task oldTask: list){
			newTask=new Task();
			newTask.copyFrom(context, oldTask);
			copyList.add(newTask);
		}
		return copyList;
	}

	/**
	 * checklistId and extraId are not copied. The duration goes through setMinDuration with the
	 * source's effective duration, so a source with no override and default 30 gives a copy whose
	 * override is 30. The every-N settings arrive only through getSerialized, which includes the
	 * source's pending changes when the module is available. They are applied on the copy's first
	 * non-forced getter, and a blank string leaves the copy's defaults.
	 */
	public void copyFrom(Context context, Task other) {
		if(other==null)
			return;
		setId(other.getId());
		setSetId(other.getSetId());
		setTaskSetId(other.getTaskSetId());
		setCategoryId(other.getCategoryId());
		setValueId(other.getValueId());
		setGoalId(other.getGoalId());
		setProjectId(other.getProjectId());
		setSourceId(other.getSourceId());
		setName(other.getName());
		setGroupName(other.getGroupName());
		setTagText(other.getTagText());
		setStateText(other.getStateText());
		setExtraInfo(other.getExtraInfo());
		setTaskType(other.getTaskType());
		setPosition(other.getPosition());

		setMinDuration(context, other.getDuration());
		setStatus(other.getStatus());
		setRemindDefault(other.getRemindDefault());
		setFdByDefault(other.getFdByDefault());
		setFsByDefault(other.getFsByDefault());
		setDescription(other.getDescription());
		setDailyNote(other.getDailyNote());
		setDayListIds(other.getDayListString());
		setInstanceList(other.getInstanceList());
		setParallelIdsString(other.getParallelIdsString());
		setColorName(other.getColorName());
		setSoundPath(other.getSoundPath(false));
		setDurationClamped(context, other.getDefaultDuration());
		setEveryDay(other.getEveryDay());
		setSerializedState(other.getSerialized(context));
	}

	public String getName() {
		return name;
	}

	public void setInstanceList(String instanceList) {
		this.instanceList = instanceList;
	}

	/**
	 * Each key's default comes from the matching getter with force=true, which reads the field
	 * without re-entering this method. The setters mark dirty along the way. The last lines set
	 * loaded and clear dirty, so freshly loaded values do not count as changes.
	 */
	public void loadSerialized(Context context) {

		if(AppUtils.isBlank(serializedState))
			return;

		if(!Modules.isModuleAvailable(
				context, R.integer.mod_prds_id, 300))
			return;

		KeyValueStore ps=new KeyValueStore();
		ps.load(serializedState);

		setActiveFlag(ps.getBoolean("A", getActiveFlag(context, true)));
		setAlarmFlag(ps.getBoolean("AL", getAlarmFlag(context, true)));
		setWeekDays(ps.getNullableString("ALO", getWeekDays(context, true)));
		setAlarmAfter(ps.getInt("ALA", getAlarmAfter(context, true)));
		setAlarmBefore(ps.getInt("ALB", getAlarmBefore(context, true)));
		setAutoSnoozeFlag(ps.getBoolean("AS", getAutoSnoozeFlag(context, true)));

		setExpiry(ps.getLong("EX", getExpiry(context, true)));
		setUnitMode(ps.getInt("EXU", getUnitMode(context, true)));
		// Set on the field: ChecklistTask and TaskSchedule use setPriority for their own priority.
		priority=ps.getInt("F", getPriority(context, true));
		setNotifyCount(ps.getInt("NF", getNotifyCount(context, true)));

		loaded=true;
		dirty=false;
	}

	public List<Integer> getDayListIds(){
		return AppUtils.parseIntList(dayListIds);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEveryDayOff(){
		everyDay="N";
		everyDayFlag = false;
	}

	public String getDayListString() {
		return dayListIds;
	}

	public void setDayListIds(String dayListIds) {
		this.dayListIds = dayListIds;
	}

	public void clearFdDefault() {
		this.fdByDefault="N";
	}

	public void clearFsDefault() {
		this.fsByDefault="N";
	}

	public void clearRemindDefault() {
		this.remindDefault="N";
	}

	/**
	 * Builds multi-line debug text. "notes" prints the day list ids and "daily note" the parallel
	 * ids string, matching getNoteIds and getDailyNoteIds below.
	 */
	public String describe(){

		StringBuilder sb=new StringBuilder();
		sb.append("id        : "+getId()+"\n");
		sb.append("name      : "+getName()+"\n");
		sb.append("type      : "+getTaskType()+"\n");
		sb.append("catId     : "+getCategoryId()+"\n");
		sb.append("valId     : "+getValueId()+"\n");
		sb.append("goalId    : "+getGoalId()+"\n");
		sb.append("projId    : "+getProjectId()+"\n");
		sb.append("status    : "+getStatus()+"\n");
		sb.append("descriptio: "+getDescription()+"\n");
		sb.append("remind def: "+getRemindDefault()+"\n");
		sb.append("FD by def : "+getFdByDefault()+"\n");
		sb.append("FS by def : "+getFsByDefault()+"\n");
		sb.append("everyday  : "+getEveryDay()+"\n");
		sb.append("durat def : "+getDuration()+"\n");
		sb.append("position  : "+getPosition()+"\n");
		sb.append("sound     : "+getSoundPath(false)+"\n");
		sb.append("color     : "+getColorName()+"\n");
		sb.append("CL        : "+getChecklistId()+"\n");
		sb.append("notes     : "+getDayListIds()+"\n");
		sb.append("daily note: "+getParallelIdsString()+"\n");
		sb.append("instance n: "+getInstanceList());

		return sb.toString();
	}

	public int getPosition() {
		return position;
	}

	public static String defaultColor(){
		return "darkblue";
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getTaskSetId() {
		return taskSetId;
	}

	public void setTaskSetId(int taskSetId) {
		this.taskSetId = taskSetId;
	}

	public void setEveryDayOn(){
		everyDay="Y";
		everyDayFlag = true;
	}

	public String getRemindDefault() {
		return remindDefault;
	}

	public void setRemindDefault(String reminReminddefault) {
		this.remindDefault = reminReminddefault;
	}

	public void setFdOn(){
		fdByDefault="Y";
	}

	/**
	 * The set id is kept in groupId, which setSetId writes.
	 */
	public int getSetId() {
		return groupId;
	}

	public void setRemindEnabled(boolean enabled){
		if(enabled)
			setRemindOn();
		else
			clearRemindDefault();
	}

	public void setFsOn(){
		fsByDefault="Y";
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSetId(int groupId) {
		this.groupId = groupId;
	}

	public void setRemindOn(){
		remindDefault="Y";
	}

	/**
	 * Passes the stored path through AudioRecorder in abbreviated or expanded form; copyFrom and
	 * describe use the expanded one.
	 */
	public String getSoundPath(boolean abbreviated) {

		if(abbreviated)
			return(AudioRecorder.abbreviateSdRoot(soundPath));

		return(AudioRecorder.expandSdRoot(soundPath));
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public boolean isEveryDay(){
		return everyDayFlag;
	}

	public String getStatus() {
		return status;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public boolean isFdOn(){
		return fdByDefault.equals("Y");
	}

	public int getTaskType() {
		return taskType;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isFsOn(){
		return fsByDefault.equals("Y");
	}

	public int getValueId() {
		return valueId;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public int getActiveNumber() {
		return extraId;
	}

	public String getStateText() {
		return stateText;
	}

	public void setValueId(int valueId) {
		this.valueId = valueId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Returns false with a log line when the context or the database instance is null. Otherwise
	 * it asks the database with parallelId and this task's taskSetId.
	 */
	public boolean hasParallel(Context context, int parallelId){

		if(context==null){
			AppUtils.logWithTag("e", "HASPT ctx == null");
			return false;
		}

		GoalistDatabase db=GoalistDatabase.getInstance(context);

		if(db==null){
			AppUtils.logWithTag("e", "HASPT db == null");
			return false;
		}

		return db.hasParallel(parallelId, getTaskSetId());
	}

	public void setStateText(String projectText) {
		this.stateText = projectText;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * True for type 1 with a positive valueId.
	 */
	public boolean isValueTask(){
		return getTaskType()==1
				&&getValueId()>0;
	}

	public int getChecklistId() {
		return checklistId;
	}

	/**
	 * Only null falls back to defaultColor(); an empty string is returned as is.
	 */
	public String getColorName() {

		if(colorName==null)
			return defaultColor();

		return colorName;
	}

	public boolean isRemindOn(){
		return remindDefault.equals("Y");
	}

	public List<Integer> getParallelIds(){
		return AppUtils.parseIntList(parallelIdsString);
	}

	/**
	 * Same remove-by-value steps as removeDayListId.
	 */
	public void removeParallelId(int id){

		List<Integer> ids=getParallelIds();
		int index=ids.indexOf(id);

		if(index<0)
			return;

		ids.remove(index);
		setParallelIdsString(AppUtils.joinIntLists(ids));
	}

	public String getParallelIdsString() {
		return parallelIdsString;
	}

	/**
	 * Same remove-by-value steps as removeDayListId.
	 */
	public void removeInstanceId(int id){

		List<Integer> hids=getInstanceIds();
		int index=hids.indexOf(id);

		if(index<0)
			return;

		hids.remove(index);
		setInstanceList(AppUtils.joinIntLists(hids));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The every-N mode without loading the serialized state. TaskSchedule and ChecklistTask keep
	 * their own priority.
	 */
	public int getPriority() {
		return priority;
	}

	// The names below are the ones the rest of the app calls; each works through the member above
	// that holds the value.

	public int getTaskId() {
		return getId();
	}

	public String getTitle() {
		return getName();
	}

	public void setTitle(String title) {
		setName(title);
	}

	public int getType() {
		return getTaskType();
	}

	public void setType(int type) {
		setTaskType(type);
	}

	/**
	 * Same as setMinDuration: the duration this task is planned with.
	 */
	public void setDuration(Context context, int duration) {
		setMinDuration(context, duration);
	}

	public int getMinutes() {
		return getDuration();
	}

	public int getDurationMinutes() {
		return getDuration();
	}

	// The notes text of the task, kept in the description column.
	public String getNotes() {
		return getDescription();
	}

	public void setNotes(String notes) {
		setDescription(notes);
	}

	// Ids of the task's general notes (type 10), daily notes (type 30) and instance notes (type 40).
	public List<Integer> getNoteIds() {
		return getDayListIds();
	}

	public List<Integer> getDailyNoteIds() {
		return getParallelIds();
	}

	public List<Integer> getInstanceNoteIds() {
		return getInstanceIds();
	}

	public void addInstanceNoteId(int id) {
		addInstanceId(id);
	}

	public void removeInstanceNoteId(int id) {
		removeInstanceId(id);
	}

	public void setRemindByDefault(String remindByDefault) {
		setRemindDefault(remindByDefault);
	}

	public boolean isEveryday() {
		return isEveryDay();
	}

	public void setEveryday(String everyday) {
		setEveryDay(everyday);
	}

	// The everyday_data column holds the serialized every-N settings.
	public void setEverydayData(String everydayData) {
		setSerializedState(everydayData);
	}

	public boolean isFixedDuration() {
		return isFdOn();
	}

	public boolean isFixedStart() {
		return isFsOn();
	}

	public void fixDuration() {
		setFdOn();
	}

	public void unfixDuration() {
		clearFdDefault();
	}

	public String getColor() {
		return getColorName();
	}

	public String getColorIndex() {
		return getColorName();
	}

	public void setColor(String color) {
		setColorName(color);
	}

	public String getSoundUri(boolean abbreviated) {
		return getSoundPath(abbreviated);
	}

	public void setSound(String sound) {
		setSoundPath(sound);
	}

	// set_task_rid for a task of a set, rid for a day list entry.
	public int getRid() {
		return getActiveNumber();
	}

	// The parallel tasks id (pt_id) this task belongs to.
	public int getParallelId() {
		return getTaskSetId();
	}

	public int getPtId() {
		return getTaskSetId();
	}

	/**
	 * The narrowing cast keeps only the low 32 bits of the long id.
	 */
	public void setParallelId(long parallelId) {
		setTaskSetId((int) parallelId);
	}

	public void setPtId(int ptId) {
		setTaskSetId(ptId);
	}

	public int getParentProjectId() {
		return getProjectId();
	}

	// The nagger interval: notifyCount minutes, 0 when off.
	public boolean hasInterval(Context context, boolean force) {
		return hasNotifyCount(context, force);
	}

	public long getInterval(Context context, boolean force) {
		return getNotifyMillis(context, force);
	}

	public String formatInterval(Context context, boolean force, boolean itemized) {
		return getFormattedDuration(context, force, itemized);
	}

	public String formatIntervalLocalized(Context context, boolean force, boolean itemized, String language) {
		return getFormattedDurationWith(context, force, itemized, language);
	}
}
