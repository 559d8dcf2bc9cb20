/*
 * Lets the user pick a category and, for one category entry, a value, then a goal, then a project
 * for a task, shown in a FlexibleDialog. The constructor reads rows of not-archived projects into
 * a value→goal→project hierarchy keyed by integer ids. createDialog (or setupDialog with a dialog)
 * must run before any update runnable, since the runnables touch the dialog field. The runnables
 * rebuild one spinner group at a time. onItemSelected links them into a chain, value spinner to
 * goal spinner to project spinner. The getters turn the spinner positions back into ids by
 * indexing into the same lists that supplied the spinner entries.
 */
package com.valtalio.goalist.auxiliary;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;

public class CatSelect implements Parcelable, AdapterView.OnItemSelectedListener {

	/**
	 * These stay null until their create method runs. The getters below return -1 while their
	 * spinner is null.
	 */
	public Spinner valueSpinner, goalSpinner, projectSpinner;
	/**
	 * Value ids are kept in the order they first appear in the loaded rows. A value spinner
	 * position is an index into this list.
	 */
	public ArrayList<Integer> valueIds = new ArrayList<Integer>();
	public SparseArray<String> valueNames = new SparseArray<String>();
	public SparseArray<ArrayList<Integer>> goalIdsByValue = new SparseArray<ArrayList<Integer>>();
	public SparseArray<String> goalNames = new SparseArray<String>();
	/**
	 * Keyed by goal id alone, so a goal id that appears under two values shares one project list.
	 */
	public SparseArray<ArrayList<Integer>> projectIdsByGoal = new SparseArray<ArrayList<Integer>>();
	public SparseArray<String> projectNames = new SparseArray<String>();
	public Context mContext;
	public GoalistDatabase mDb;
	/**
	 * -1 means nothing is chosen yet. The update runnables fall back to the first entries in that
	 * case.
	 */
	public int mSelectedValueId = -1;
	public int mSelectedGoalId = -1;
	public int mSelectedProjectId = -1;
	
	/**
	 * Tells createUpdateRunnable which group to rebuild: the value, goal or project spinner.
	 */
	public final static int UPDATE_ACTIVITY = 10000;
	public final static int UPDATE_GOAL = 10001;
	public final static int UPDATE_PROJECT = 10002;
					
	public FlexibleDialog dialog;
	public Handler mHandler;
	public Handler mUpdateHandler;
	public FlexibleDialog mParentDialog;
	public SparseArray<String> categoryNames;
	public Task mTask;
	public androidx.fragment.app.FragmentManager manager;
	public String message;

	public FlexibleDialog getDialog() {
		return dialog;
	}
	
	public CatSelect(Context c, GoalistDatabase db, Task task,
			FlexibleDialog parentDialog, Handler handler, Handler updateHandler) {
		mContext = c;
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		manager = ((androidx.fragment.app.FragmentActivity) c).getSupportFragmentManager();
		mDb = db;
		mTask = task;
		mParentDialog = parentDialog;
		mHandler = handler;
		mUpdateHandler = updateHandler;
		
		// Loading here fills the maps before any dialog or spinner reads them.
		loadCategories();
	}

	/**
	 * The runnable works out spinner positions from the stored selection ids, replacing ids that
	 * no longer fit the hierarchy with the first entry. It then clears one group and rebuilds its
	 * spinner.
	 */
	public Runnable createUpdateRunnable(final int type) {

		return new Runnable() {

			@Override
			public void run() {

				
				int value = mSelectedValueId;
				int goal = mSelectedGoalId;
				int project = mSelectedProjectId;
				if (type == UPDATE_ACTIVITY) {
					
					// Only the first category entry shows the value/goal/project pickers. Any
					// other choice hides both groups and stops here.
					int categoryIdx = dialog.getSelectedIndex("categoryIdx");
					if (categoryIdx != 0) {
						dialog.hideElement("groupValuable");
						dialog.hideElement("groupNoValue");
						return;
						
					}
					
					// With no values loaded, only the "no values yet" error group is shown, and no
					// spinner is built.
					if (valueIds == null || valueIds.size() == 0) {
						dialog.showElement("groupNoValue");
						
						return;
					} else {
						dialog.showElement("groupValuable");
						dialog.hideElement("groupNoValue");
						
					}


				}
				int iValue = 0;
				int iGoal = 0;
				int iProject = 0;
				
				// Each id loaded through loadCategories comes with at least one goal per value and
				// one project per goal. That is why the .get(0) calls below find an entry.
				// Example: value 5 has goals [7, 8], goal is 8, and project 20 is not under goal
				// 8. The third branch then keeps goal 8 and takes the first project of goal 8.
				if (goalIdsByValue == null || projectIdsByGoal == null || (value > -1 && goalIdsByValue.get(value) == null)) {
					// Nothing known for the current selection: keep the first entries.
				} else if (value > -1 && goal > -1 && project > -1 &&
				  goalIdsByValue.get(value).contains(goal) && projectIdsByGoal.get(goal).contains(project)) {
				  
					iValue = indexOfValue(value);
					iGoal = indexOfGoal(value, goal);
					iProject = indexOfProject(goal, project);
				  
				} else if (value > -1 && goal > -1 && goalIdsByValue.get(value).contains(goal)) {
					iValue = indexOfValue(value);
					
					iGoal = indexOfGoal(value, goal);
					project = projectIdsByGoal.get(goal).get(0);	
					iProject = indexOfProject(goal, project);
					
				
				} else if (value <= -1) {
					value = valueIds.get(0);
					iValue = 0;
					goal = goalIdsByValue.get(value).get(0);
					iGoal = 0;
					project = projectIdsByGoal.get(goal).get(0);
					iProject = 0;
					
					
				} else {
					iValue = indexOfValue(value);
					goal = goalIdsByValue.get(value).get(0);
					
					iGoal = indexOfGoal(value, goal);
					project = projectIdsByGoal.get(goal).get(0);	
					iProject = indexOfProject(goal, project);

				}
				
				// Only one group is rebuilt here. The next group is rebuilt when the new spinner
				// reports its selection to onItemSelected.
				if (type == UPDATE_ACTIVITY) {
					dialog.clearElement("groupValue");
					createValueSpinner(iValue);
					
				} else if (type == UPDATE_GOAL) {
					dialog.clearElement("groupGoal");
					createGoalSpinner(value, iGoal);
				} else if (type == UPDATE_PROJECT) {
					dialog.clearElement("groupProject");
					createProjectSpinner(goal, iProject);
				}

			}
		};
	}

	/**
	 * Choosing a value updates only mSelectedValueId. The UPDATE_GOAL run then keeps the old goal
	 * only if it belongs to the new value. Choosing a goal re-reads both ids and rebuilds the
	 * projects. The project spinner has no listener, so it starts nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
		// Spinner ids: value 10001, goal 10002, project 10003.
		if (parent.getId() == 10001) {
			mSelectedValueId = getSelectedCategoryId();
			AppUtils.runOnUi(mContext, mUpdateHandler,
					createUpdateRunnable(UPDATE_GOAL));
		}
		if (parent.getId() == 10002) {
			mSelectedValueId = getSelectedCategoryId();
			mSelectedGoalId = getSelectedGoalId(mSelectedValueId);
			AppUtils.runOnUi(mContext, mUpdateHandler,
					createUpdateRunnable(UPDATE_PROJECT));
		}

	}
	
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
	
	public CatSelect(Parcel in) {

	}

	/**
	 * Adds a value with the given id, unless it is already known.
	 * 
	 * @param value
	 *            The value id to add.
	 * @param valueName
	 *            The name of the value.
	 */
	private void addValue(int value, String valueName) {
		// A repeated value id is ignored, so the first name loaded for it is kept.
		if (valueNames.get(value) != null)
			return;
		valueIds.add(value);
		valueNames.put(value, valueName);
		goalIdsByValue.put(value, new ArrayList<Integer>());
		
	}

	/**
	 * Adds a goal to the given value and prepares its project list.
	 * 
	 * @param value
	 *            The value id the goal belongs to.
	 * @param goal
	 *            The goal id to add.
	 * @param goalName
	 *            The name of the goal.
	 */
	private void addGoal(int value, int goal, String goalName) {
		// The goal name is overwritten on each call. The goal id is added to its value's list only
		// once, and only if the value was added before.
		goalNames.put(goal, goalName);

		if (goalIdsByValue.get(value) != null && !goalIdsByValue.get(value).contains(goal)) {
			goalIdsByValue.get(value).add(goal);
		}
		
		if (projectIdsByGoal.get(goal) == null) {
			ArrayList<Integer> projectIds = new ArrayList<Integer>();
			projectIdsByGoal.put(goal, projectIds);
		}

	}

	/**
	 * Adds a project to the given goal.
	 * 
	 * @param value
	 *            The value id the project belongs to.
	 * @param goal
	 *            The goal id the project belongs to.
	 * @param project
	 *            The project id to add.
	 * @param projectName
	 *            The name of the project.
	 */
	private void addProject(int value, int goal, int project, String projectName) {

		// Projects are appended in load order, with no duplicates, which fixes their spinner
		// positions.
		projectNames.put(project, projectName);
		if (projectIdsByGoal.get(goal) != null && !projectIdsByGoal.get(goal).contains(project)) {
			projectIdsByGoal.get(goal).add(project);
		} 
		
		

	}

	
	/**
	 * Builds the dialog element tree in this order: the category spinner, then the "groupValuable"
	 * group, then the hidden "groupNoValue" group and its error text, then the empty value, goal
	 * and project groups inside "groupValuable". The spinners are added later by the update
	 * runnables.
	 */
	public void setupDialog(FlexibleDialog d, int categoryId, int value, int goal, int project) {
		AppUtils.logError("addCatSelect " + categoryId + " " + value + " " +goal + " " + project);
		int iCategory = 0;
		
		dialog = d;
		
		mSelectedValueId = value;
		mSelectedGoalId = goal;
		mSelectedProjectId = project;
		
		dialog.newElement();
		dialog.setTag("categoryIdx");
		dialog.setType("multiLineSpinner");
		
		categoryNames = AppUtils.buildCategoryNames(mContext,
				 mDb.getCategories(1, true), true, false);

		String[] categoryStrings = new String[categoryNames.size()];
		for (int i = 0; i < categoryNames.size(); i++) {
			categoryStrings[i] = categoryNames.valueAt(i);
			// A key equal to categoryId is selected. If categoryId is below -1 and the task type
			// is not 1, the task's own category is selected instead. A later match in the loop
			// replaces an earlier one, and position 0 is the default.
			if (categoryId == categoryNames.keyAt(i)) {
				iCategory = i;	
			} else if (categoryId < -1 && mTask.getType() != 1 &&
					categoryNames.keyAt(i) == mTask.getCategoryId()) {
				iCategory = i;	
			}
			// The runnable is registered inside the loop, so an empty category list registers
			// none.
			dialog.setSelectionRunnable(createUpdateRunnable(UPDATE_ACTIVITY));
		}
		dialog.setList(categoryStrings);	
		
		AppUtils.logError("addCatSelect initialValue=" + iCategory);
		dialog.setSelectedIndex(iCategory);

		
		dialog.newElement();
		dialog.setType("group");
		dialog.setTag("groupValuable");
		
	
		

		
		dialog.newElement();
		dialog.setType("group");
		dialog.setTag("groupNoValue");
		dialog.setHidden(true);
		
		dialog.newElement();
		dialog.setType("error");
		dialog.setParent("groupNoValue");
		
		dialog.setText("\n" + mContext.getString(R.string.cat_sel_no_values_yet));
		

		dialog.newElement();
		dialog.setType("group");
		dialog.setParent("groupValuable");
		dialog.setTag("groupValue");
		dialog.putInt("minHeight", R.dimen.action_button_min_height);
		
		dialog.newElement();
		dialog.setType("group");
		dialog.setParent("groupValuable");
		dialog.setTag("groupGoal");
		dialog.putInt("minHeight", R.dimen.action_button_min_height);
		dialog.newElement();
		dialog.setType("group");
		dialog.setParent("groupValuable");
		dialog.setTag("groupProject");
		dialog.putInt("minHeight", R.dimen.action_button_min_height);

	}

	
	/**
	 * Names come out in valueIds order, so a spinner position maps straight back to a value id.
	 */
	public String[] getValueNames() {
		String[] arrayValue = new String[valueIds.size()];
		for (int i = 0; i < valueIds.size(); i++) {
			arrayValue[i] = valueNames.get(valueIds.get(i));
		}
		return arrayValue;
		
	}
	
	/**
	 * An unknown value gives an empty array instead of throwing.
	 */
	public String[] getGoalNames(int value) {
		if (goalIdsByValue.size() == 0) return new String[] {};
			
		if (goalIdsByValue.get(value) == null) {
			return new String[] {};
		}
		String[] arrayGoal = new String[goalIdsByValue.get(value).size()];
		for (int i = 0; i < goalIdsByValue.get(value).size(); i++) {
			arrayGoal[i] = goalNames.get(goalIdsByValue.get(value).get(i));
		}
		return arrayGoal;
		
	}	
	
	/**
	 * loadCategories stores the no_group string for projects named "-_". This check therefore
	 * finds those projects by their display name.
	 */
	public boolean isNoGroup(int projectId) {
		String projectName = getProjectName(projectId);
		if (projectName == null) return false;
		return (projectName.equals(mContext.getString(R.string.no_group)));
	}
	
	public String[] getProjectNames(int goal) {
		if (projectIdsByGoal.size() == 0) return new String[] {};
		if (projectIdsByGoal.get(goal) == null) return new String[] {};
			
		String[] arrayProject = new String[projectIdsByGoal.get(goal).size()];
	
		for (int i = 0; i < projectIdsByGoal.get(goal).size(); i++) {
			arrayProject[i] = projectNames.get(projectIdsByGoal.get(goal).get(i));
			
		}
		return arrayProject;
		
	}
	
	/**
	 * The index-of helpers return 0 when the id is missing, so a stale id selects the first entry.
	 */
	public int indexOfValue(int value) {
		for (int i = 0; i < valueIds.size(); i++) {
			if (value == valueIds.get(i)) {
				return i;
			}
		}
		return 0;
	}
	
	public int indexOfGoal(int value, int goal) {
		if (goalIdsByValue == null || goalIdsByValue.size() ==0 ||goalIdsByValue.get(value) == null) return 0;
		if (goalIdsByValue.get(value).size() == 0) return 0;
		for (int i = 0; i < goalIdsByValue.get(value).size(); i++) {
			if (goal == goalIdsByValue.get(value).get(i)) {
				return i;
			}
		}
		return 0;
	}
	
	public int indexOfProject(int goal, int project) {
		if (projectIdsByGoal == null || projectIdsByGoal.size() ==0 ||projectIdsByGoal.get(goal) == null) return 0;
		if (projectIdsByGoal.get(goal).size() == 0) return 0;
		for (int i = 0; i < projectIdsByGoal.get(goal).size(); i++) {
			if (project == projectIdsByGoal.get(goal).get(i)) {
				return i;
			}
		}
		return 0;
	}
	

	public void createValueSpinner(int select) {

		valueSpinner = dialog.createSpinner(getValueNames(), select);
		valueSpinner.setId(10001);
		valueSpinner.setOnItemSelectedListener(this);
		
		dialog.addViewToGroup("groupValue", valueSpinner);




	}
	
	public void createGoalSpinner(int value, int select) {
		// Goal and project names are passed through AppUtils.truncateStrings with 149 before
		// display. The spinner position still matches the list index.
		goalSpinner = dialog.createSpinner(AppUtils.truncateStrings(getGoalNames(value), 149), select);

		goalSpinner.setId(10002);
		goalSpinner.setOnItemSelectedListener(this);
		dialog.addViewToGroup("groupGoal", goalSpinner);

	}
	
	/**
	 * No listener is attached here. The project choice is read only on demand through
	 * getProjectIdAt.
	 */
	public void createProjectSpinner(int goal, int select) {
		projectSpinner = dialog.createSpinner(AppUtils.truncateStrings(getProjectNames(goal), 149), select);
		projectSpinner.setId(10003);
		dialog.addViewToGroup("groupProject", projectSpinner);
	}
	


	/**
	 * Returns the value id at the spinner's position, not a category id. Returns -1 before the
	 * value spinner exists.
	 */
	public int getSelectedCategoryId() {
		if (valueSpinner == null) return -1;
		int selectedCategory = valueSpinner.getSelectedItemPosition();
		return valueIds.get(selectedCategory);
				
	}
	
	public int getSelectedGoalId(int value) {
		if (goalSpinner == null) return -1;
		int selectedGoal = goalSpinner.getSelectedItemPosition();
		return goalIdsByValue.get(value).get(selectedGoal);
		
	}
	
	/**
	 * Returns -1 as soon as any level is missing. Otherwise it walks value, then goal, then
	 * project using the current spinner positions.
	 */
	public int getSelectedProjectId() {
		int value = getSelectedCategoryId();
		if (value == -1) return -1;
		int goal = getSelectedGoalId(value);
		if (goal == - 1) return -1;
		return getProjectIdAt(goal);
		
	}
	
	
	public int getProjectIdAt(int goal) {
		if (projectSpinner == null) return -1;
		// Any exception gives -1, for example a goal with no project list or a position outside
		// the list.
		try {
		int selectedProject = projectSpinner.getSelectedItemPosition();
		return projectIdsByGoal.get(goal).get(selectedProject);
		} catch (Exception e) {
			return -1;
		}
		
	}
	

	/**
	 * Returns the category key at the selected index of the category spinner. It returns 2 when
	 * there are no category names or the index is out of range.
	 */
	public int getDialogCategoryId() {
		if (categoryNames == null || categoryNames.size()== 0) return 2;
		int selectedCategory = dialog.getSelectedIndex("categoryIdx");
		if (selectedCategory >= 0 && selectedCategory < categoryNames.size()) {
			return categoryNames.keyAt(selectedCategory);
		} else {
			return 2;
		}

				
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static final Parcelable.Creator<CatSelect> CREATOR = new Parcelable.Creator<CatSelect>() {
		public CatSelect createFromParcel(Parcel in) {
			return new CatSelect(in);
		}

		public CatSelect[] newArray(int size) {
			return new CatSelect[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each row holds, in order: value id, value name, goal id, goal name, project id and project
	 * name. Ids are parsed with Integer.valueOf, so a non-numeric id throws NumberFormatException.
	 * Example: the row {"3","Health","9","Run","12","-_"} adds value 3, goal 9 under it, and
	 * project 12 under goal 9, named by the no_group string.
	 */
	public void loadCategories() {
		ArrayList<String[]> values = mDb.getNotArchivedProjects();
		int value, goal, project;
		
		for (int i = 0; i < values.size(); i++) {
			value = Integer.valueOf(values.get(i)[0]);
			addValue(value, values.get(i)[1]);
			goal = Integer.valueOf(values.get(i)[2]);
			addGoal(value,goal, values.get(i)[3]);
			project = Integer.valueOf(values.get(i)[4]);
			String projectName = values.get(i)[5];
			if (projectName.equals("-_")) projectName = mContext.getString(R.string.no_group);
				
			addProject(value, goal, project, projectName);
			
		}

	
	}
	
	public String getProjectName(int projectId) {
		return projectNames.get(projectId);
	}


	
	/**
	 * The dialog title argument is the task's title. The title parameter is passed only to show.
	 * The right button is labelled with the "move" string.
	 */
	public FlexibleDialog createDialog(String title, Bundle savedInstanceState, String prefix) {

		dialog = new FlexibleDialog(mContext);
	
		dialog.setParentDialog(mParentDialog);
		dialog.setDialogHandler(mHandler);
		dialog.setCallbackHandler(mUpdateHandler);

		dialog.putArgument("__FD_full_width", "__FD_true");
		dialog.putArgument("title", mTask.getTitle());
		
		if (message != null) 
			dialog.putArgument("message", message);
		dialog.putArgument("__FD_rightButton",
				mContext.getString(R.string.move));
		
		// A fresh dialog starts from the task's own ids. A task of type 1 gets category -1. A
		// saved state whose prefix + "Visible" flag is true restores the four ids stored under the
		// same prefix.
		if (savedInstanceState == null || !savedInstanceState.getBoolean(prefix + "Visible")) {
			int categoryId, type, valueId, goalId, projectId;
			categoryId = mTask.getCategoryId();
			type = mTask.getType();
			if (type == 1) {
				categoryId = -1;
			}
			
			valueId = mTask.getValueId();
			goalId = mTask.getGoalId();
			projectId = mTask.getProjectId();
	
	
			setupDialog(dialog, categoryId, valueId, goalId, projectId);
		} else {
			setupDialog(dialog, savedInstanceState.getInt(prefix + "CategoryId"),
					savedInstanceState.getInt(prefix + "ValueId"),
					savedInstanceState.getInt(prefix + "GoalId"),
					savedInstanceState.getInt(prefix + "ProjectId"));
		}
		
		
		
		dialog.show(manager, title);
		
		return dialog;

	}

	// The chosen category, value, goal and project, under the names the task card reads them by.
	public int getCategoryId() {
		return getDialogCategoryId();
	}

	public int getValueId() {
		return getSelectedCategoryId();
	}

	public int getGoalId(int value) {
		return getSelectedGoalId(value);
	}

	public int getProjectId(int goal) {
		return getProjectIdAt(goal);
	}

	public void setMessage(String message) {
		this.message = message;
		
	}

}
