/*
 * Lets the user edit the categories stored in GoalistDatabase: each category except the task-sets
 * one appears as a button row followed by a toolbar row for ordering, height, font size, color,
 * visibility and removal. onStart opens the database and calls reloadCategories, which reads the
 * list and hands populateCategories to a private looper thread; there the views are built and each
 * insertion is posted to the main handler. Every editing action first records its target in
 * editedCategory and editedCategoryId, then opens a dialog whose fragment tag tells onPositive,
 * onResult or onIconSelected which change to apply. Changes are written to the store at once;
 * small ones patch the cached row in categoryViews, while structural ones rebuild the whole list.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.IconPickerDialog;

import java.util.Iterator;
import java.util.List;

public class CategoriesEditor extends AppCompatActivity 
        implements FlexibleDialog.Callback, IconPickerDialog.IconPickerListener
{
    protected Activity      activity;
    protected Handler       mainHandler;
    /**
     * Bound to the looper of the thread started in onCreate; populateCategories runs on it, and
     * onDestroy quits its looper.
     */
    protected Handler       backgroundHandler;
    public Context          appContext;
    public Context          context;

    public Intent intent;
    public Bundle           extras;
    /**
     * Navigation target read from the launching intent's extras, with 100 and -1 as defaults when
     * absent; both values go to AppUtils.onNavigationItemSelected.
     */
    public byte             destination=100;
    public int              destinationId =-1;

    public ActionBar        actionBar;
    public int              theme;
    public ScrollView       scrollView;
    private ThemeHelper categoryRenderer;
    public IconSet    palette;
    public LinearLayout     outerLayout;
    /**
     * Time of the last populateCategories pass; starting at -1 lets onStart reload on its first
     * run whenever the store's current time is not negative.
     */
    public long             lastUpdateTime=-1;

    public FlexibleDialog   dialog;
    public IconPickerDialog iconDialog;
    public GoalistDatabase categoryStore;
    /**
     * Replaced as a whole by each reloadCategories call; toolbar listeners index into it by the
     * position captured when their row was built.
     */
    public List<ElementStyle> categories;
    /**
     * Category the open dialog applies to; null while the name dialog is creating a new category.
     */
    public ElementStyle     editedCategory;
    public int              editedCategoryId=-1; // we need this in case activity is restored
    /**
     * Cached rows let onPositive change one row's text, height or color without rebuilding the
     * list.
     */
    public SparseArray<View> categoryViews=new SparseArray<>();

    //==========================================================================================

    private void showColorDialog(ElementStyle category)
    {
        // The target is stored before the dialog opens because onPositive receives only the
        // fragment, so it must find the category to change in these fields.
        editedCategory = category;
        if ( category!=null ) editedCategoryId=category.getWidth();
        dialog=new FlexibleDialog(context);
        dialog.putArgument("title", getString(R.string.color));
        // Requests the full-width layout for the color spinner.
        dialog.putArgument("__FD_full_width", "__FD_true");
        dialog.beginElement();
        dialog.setTag("colorSpinner");
        dialog.setInputType("colorSpinner");
        // Preselects the current color only when one is set; otherwise the spinner keeps its own
        // default.
        if ( editedCategory!=null && editedCategory.getColor()!=null ) dialog.setInitialValue(editedCategory.getColor());
        dialog.show( getSupportFragmentManager(), "editColor" );
    } // showColorDialog

    //----------------------------------------------------------------------------------------

    private void showFontSizeDialog(ElementStyle category)
    {
        editedCategory=category;
        if ( category!=null ) editedCategoryId=category.getWidth();
        dialog=new FlexibleDialog(context);
        dialog.putArgument("title", getString(R.string.font_size));
        dialog.beginElement();
        dialog.setTag("fontSize");
        dialog.setDialogId(100);
        dialog.setInputType("numberInput");
        // Callers pass a row's category, which this line requires to be non-null.
        dialog.setInitialIntValue(category.getBorderWidth());
        // A second element displays the range hint, filling min_max_default with 14, 50 and 0;
        // onPositive reads only the "fontSize" element.
        dialog.beginElement();
        dialog.setInputType("text");
        dialog.setTextValue( String.format( getString(R.string.min_max_default),14,50,0) );
        dialog.show( getSupportFragmentManager(), "editFontSize");
    } // showFontSizeDialog

    //----------------------------------------------------------------------------------------

    private void showHeightDialog(ElementStyle category)
    {
        editedCategory=category;
        if ( category!=null ) editedCategoryId=category.getWidth();
        dialog =new FlexibleDialog(context);
        dialog.putArgument("title", getString(R.string.button_height));
        dialog.beginElement();
        dialog.setTag("height");
        dialog.setDialogId(100);
        dialog.setInputType("numberInput");
        dialog.setInitialIntValue( category.getPadding());
        // Same hint element as the font-size dialog, here filled with 48, 500 and 0; onPositive
        // reads only the "height" element.
        dialog.beginElement();
        dialog.setInputType("text");
        dialog.setTextValue( String.format( getString(R.string.min_max_default),48,500,0) );
        dialog.show( getSupportFragmentManager(), "editHeight" );
    } // showHeightDialog

    //----------------------------------------------------------------------------------------

    private void showIconDialog(ElementStyle category)
    {
        editedCategory=category;
        if ( category!=null ) editedCategoryId=category.getWidth();
        iconDialog=new IconPickerDialog();
        iconDialog.putArgument("title", getString(R.string.icon));
        // Themes from 10 up use the icons prefixed s_ic_cat_ on a light background; lower themes
        // use ic_cat_ on a dark one.
        iconDialog.putArgument("iconNameFilter", (theme>=10 ? "s_ic_cat_" : "ic_cat_"));
        iconDialog.putArgument("background", (theme>=10 ? "light" : "dark") );
        // The icon name is stored as the category title, so a non-empty title becomes the picker's
        // preselection.
        if ( editedCategory.getTitle()!=null && !editedCategory.getTitle().equals("")) 
            iconDialog.putArgument("initialValue", editedCategory.getTitle() );
        iconDialog.show( getSupportFragmentManager(), "editIcon" );
    } // showIconDialog

    //----------------------------------------------------------------------------------------

    private void showNameDialog(ElementStyle category)
    {
        editedCategory=category;
        // Resets the id to -1 for a null category so a saved state does not point back to a
        // previously edited row; a null editedCategory makes onPositive create a new category.
        editedCategoryId = category!=null ? category.getWidth() : -1;
        dialog=new FlexibleDialog(context);
        dialog.putArgument("title", getString(R.string.name));
        dialog.beginElement();
        dialog.setTag("name");
        dialog.setDialogId(100);
        dialog.setInputType( "textInput");
        dialog.setHintText( getString(R.string.edit_name_dialog_hint ));
        // Prefills with the displayed label from Categories.getCategoryLabel, skipped when that is
        // null or empty.
        String text=Categories.getCategoryLabel(context,category);
        if ( text!=null && !text.equals("")) dialog.setInitialValue( text );
        dialog.show( getSupportFragmentManager(), "editName" );
    } // showNameDialog

    //----------------------------------------------------------------------------------------

    private void confirmRemove(ElementStyle category)
    {
        // A null category is logged and ignored, since the id and label below need it.
        if ( category==null ) { AppUtils.logWithTag("e", "category==null"); return; }
        editedCategory=category;
        editedCategoryId=category.getWidth();
        // Ids in this list can never be removed: the task-sets id plus -1, 0, 1 and 2.
        int[] forbidden=new int[] {Categories.getTaskSetsId(context),-1,0,1,2};
        if ( AppUtils.containsInt(forbidden,editedCategoryId) )
        {
            DialogFactory.showOkMessage(context,R.string.cat_cannot_remove );
        } else if ( categoryStore.hasActiveTasksInCategory(editedCategoryId) )
        {
            DialogFactory.showOkMessage(context,R.string.cat_not_empty );
        } else
        {
            // The confirmation is tagged "removeCategory"; onResult deletes only when the chosen
            // button's text is the remove label.
            DialogFactory.createDialog( context, Categories.getCategoryLabel(context, category) , getString( R.string.sure_to_remove_category),
                             getString(android.R.string.cancel), getString( R.string.remove), "removeCategory" );
        }
    } // confirmRemove

    //----------------------------------------------------------------------------------------

    private void toggleVisibility(ElementStyle category,Button button)
    {
        editedCategory=category;
        if ( category!=null ) editedCategoryId=category.getWidth();
        // Spacing holds the visibility flag: from 1 it goes to 0 and the button then offers show;
        // any other value becomes 1 and the button offers hide. Only the label and the stored
        // category change; the row is not rebuilt.
        int text=R.string.hide;
        if ( editedCategory.getSpacing()==1 )
        {
            editedCategory.setSpacing( 0 ); text=R.string.show;
        } else editedCategory.setSpacing( 1 );
        button.setText(text);
        categoryStore.updateCategory( editedCategory);
    } // toggleVisibility

    //----------------------------------------------------------------------------------------

    private void swapOrder(ElementStyle category1,ElementStyle category2)
    {
        // Order is swapped by exchanging the two height values, and both categories are persisted
        // before the reload rebuilds every row from the store. Example: heights 3 and 5 become 5
        // and 3.
        int h=category1.getHeight();
        category1.setHeight( category2.getHeight());
        category2.setHeight(h);
        categoryStore.updateCategory( category1);
        categoryStore.updateCategory( category2);
        reloadCategories();
    } // swapOrder

    //----------------------------------------------------------------------------------------

    private int neighbourIndex(int from,int step)
    {
        // Walks from the neighbour of from in the step direction, skipping the task-sets category
        // that populateCategories hides, and returns -1 past either end. Example: for [A, task
        // sets, B], from 2 with step -1 skips index 1 and returns 0.
        int taskSetsId=Categories.getTaskSetsId(context);
        for ( int j=from+step; j>=0 && j<categories.size(); j+=step )
            if ( categories.get(j).getWidth()!=taskSetsId ) return j;
        return -1;
    } // neighbourIndex

    //========================================================================================
    // populateCategories
    //========================================================================================

    public void populateCategories()
    {
        final LinearLayout layout=(LinearLayout)findViewById(R.id.container);
        // k counts only rows actually shown, so view positions stay contiguous while task sets are
        // skipped.
        int k=0;
        for ( int i=0;i<categories.size();i++)
        {
            final ElementStyle category=categories.get(i);
            if ( category.getWidth()==Categories.getTaskSetsId(context)) continue; // skip task sets
            LinearLayout categoryButton=Categories.createCategoryButton(context,palette,category,
                                                                        categoryRenderer);
            final LinearLayout inside=(LinearLayout) categoryButton.findViewById(R.id.inside);
            TextView title=(TextView)categoryButton.findViewById(R.id.text);
            ImageView icon=(ImageView)categoryButton.findViewById(R.id.icon);
            title.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)  
                {
                    // Label and icon taps both flash the row background with the category color
                    // before opening their dialog.
                    categoryRenderer.animateCategoryBackground(mainHandler,inside,category.getColor());
                    showNameDialog(category);
                } 
            });
            icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)  
                {
                    categoryRenderer.animateCategoryBackground(mainHandler,inside,category.getColor());
                    showIconDialog(category);
                } 
            });
            // Each shown category owns two child slots: the button at 2k and its toolbar at 2k+1.
            // Example: the third shown category (k=2) goes to positions 4 and 5.
            final int position=k*2;
            final LinearLayout toolbar,button=categoryButton;
            // Captures the list index, not k, because neighbourIndex and swapOrder work on the
            // categories list, which still contains the task-sets entry.
            final int categoryIndex=i;
            // This method runs on the background handler, so every view insertion is posted to the
            // main handler.
            // Keyed by category id. A reload overwrites the earlier view, so later direct updates
            // reach the current row.
            mainHandler.post( new Runnable() { public void run()
                { AppUtils.addViewAt(layout,button,position); categoryViews.put(category.getWidth(),button); } });

            toolbar=(LinearLayout)AppUtils.inflateLayout(context,null,R.layout.category_edit_toolbar);
            ImageButton up=(ImageButton) toolbar.findViewById(R.id.move_up);
            ImageButton down=(ImageButton)toolbar.findViewById(R.id.move_down);
            ImageButton height=(ImageButton)toolbar.findViewById(R.id.choose_height);
            ImageButton fontSize=(ImageButton)toolbar.findViewById(R.id.choose_font_size);
            ImageButton color=(ImageButton)toolbar.findViewById(R.id.choose_color);
            ImageButton remove=(ImageButton)toolbar.findViewById(R.id.remove);
            final Button showHide=(Button)toolbar.findViewById(R.id.show_hide);
            up.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { int j=neighbourIndex(categoryIndex,-1); if ( j<0 ) return;
                    swapOrder(categories.get(categoryIndex),categories.get(j)); } });
            down.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { int j=neighbourIndex(categoryIndex,1); if ( j<0 ) return;
                    swapOrder(categories.get(categoryIndex),categories.get(j)); } });
            height.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { showHeightDialog(category); } });
            fontSize.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { showFontSizeDialog(category); } });
            color.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { showColorDialog(category); } });
            remove.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { confirmRemove(category); } });
            // Initial label follows the same rule as toggleVisibility: spacing 1 offers hide,
            // anything else offers show.
            showHide.setText( category.getSpacing()==1 ? R.string.hide : R.string.show );
            showHide.setOnClickListener(new View.OnClickListener()
                { @Override public void onClick(final View v) { toggleVisibility(category,showHide); } });
            mainHandler.post( new Runnable() { public void run()
                { AppUtils.addViewAt(layout,toolbar,position+1); } });
            k++;
        }
        // Gets the main handler and k*2, the number of children this pass placed; when the list is
        // shorter than before, children beyond that count are left over from the earlier pass.
        AppUtils.trimChildViewsFromEnd(mainHandler,k*2,0, layout);
        // Stamped after the rows are queued, so onStart skips a reload until the store reports a
        // later time.
        lastUpdateTime= System.currentTimeMillis();
    } // populateCategories

    //========================================================================================
    // onDialogEvent
    //========================================================================================

    @Override
    public void onResult(String name,String action,Object value)
    {
        AppUtils.logError("onFlexibleDialogNotif start");
        // Only the removal confirmation is handled here; other dialog results change nothing.
        if ( name.equals("removeCategory") )
        {
            // Any answer other than the remove button, such as cancel, leaves the category in
            // place.
            if ( editedCategory==null || !value.equals( getString( R.string.remove )) ) return;
            // Deletion is followed by a full reload so the removed category's two rows disappear.
            categoryStore.deleteCategory(editedCategory);
            reloadCategories();
        }
    } // onDialogEvent

    //----------------------------------------------------------------------------------------

    @Override
    public void onPositive(DialogFragment dialogAdapter)
    {
        // Dispatches on the fragment tag set by the matching show method; every branch returns
        // after handling its tag.
        if ( dialogAdapter.getTag().equals("editName"))
        {
            String newName=dialog.getTrimmedText("name");
            // A name that is empty after trimming is ignored, so neither a blank new category nor
            // a blank rename is stored.
            if ( newName!=null && !newName.equals("")) {
                if ( editedCategory==null ) { // new category creation
                    editedCategory=new ElementStyle();
                    editedCategory.setTag( newName );
                    // A new category has no row yet, so the list is reloaded; a rename instead
                    // patches the existing row's text through categoryViews.
                    categoryStore.addCategory(editedCategory);
                    reloadCategories();
                } else { // category renaming
                    editedCategory.setTag( newName );
                    categoryStore.updateCategory( editedCategory);
                    TextView title=(TextView)categoryViews.get(editedCategory.getWidth()).findViewById(R.id.text);
                    title.setText( newName );
                }
            }
            return;
        }
        if ( dialogAdapter.getTag().equals("editHeight"))
        {
            // Unparsable input leaves 0, which then goes through the same steps as any other
            // value.
            int height=0; try { height=Integer.valueOf( dialog.getTextValue("height")); } catch(Exception e) {}
            // An unchanged value returns before anything is written to the store.
            if ( editedCategory.getPadding()==height ) return;
            editedCategory.setPadding(height);
            categoryStore.updateCategory( editedCategory);
            // A positive height is applied in place as the inner layout's height; 0 reloads so the
            // row is rebuilt from the stored category.
            if ( height>0 )
            {
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,editedCategory.getPadding());
                LinearLayout inside=(LinearLayout)categoryViews.get(editedCategory.getWidth()).findViewById(R.id.inside);
                inside.setLayoutParams(params);
            } else
                reloadCategories();
            return;
        }
        if ( dialogAdapter.getTag().equals("editFontSize"))
        {
            int fontSize=0; try { fontSize=Integer.valueOf( dialog.getTextValue("fontSize")); } catch(Exception e) {}
            if ( editedCategory.getBorderWidth()==fontSize ) return;
            editedCategory.setBorderWidth( fontSize );
            categoryStore.updateCategory( editedCategory);
            // Same pattern as height: a positive size resizes the label text directly, 0 triggers
            // a full reload.
            if ( fontSize>0 )
            {
                TextView text=(TextView)categoryViews.get(editedCategory.getWidth()).findViewById(R.id.text);
                text.setTextSize( fontSize );
            } else
                reloadCategories();
            return;
        }
        if ( dialogAdapter.getTag().equals("editColor"))
        {
            String color=dialog.getSpinnerSelectedText("colorSpinner");
            // Null-aware equality: a null selection matches a null stored color, otherwise the
            // strings are compared, so an unchanged choice stops here.
            if ( color==null ? editedCategory.getColor()==null : color.equals(editedCategory.getColor()) ) return;
            editedCategory.setColor(color);
            categoryStore.updateCategory( editedCategory);
            // A non-null color is painted onto the row in its "deselected" state.
            if ( editedCategory.getColor()!=null )
            {
                LinearLayout inside=(LinearLayout)categoryViews.get(editedCategory.getWidth()).findViewById(R.id.inside);
                categoryRenderer.applyColor(inside,editedCategory.getColor(),"deselected");
            }
            return;
        }
    } // onDialogAttached

    //----------------------------------------------------------------------------------------

    @Override
    public void onNegative(DialogFragment d)
    {
        
    } // onDialogDismissed

    //========================================================================================
    // reloadCategories
    //========================================================================================

    public void reloadCategories()
    {
        // The list is read on the calling thread and assigned before the rebuild is posted, so
        // listeners created by that rebuild index into this new list.
        categories=categoryStore.getCategories( 1,false);
        // The rebuild runs on the background looper rather than the calling thread.
        AppUtils.postRunnable(context,backgroundHandler, new Runnable() { public void run()
        {
            populateCategories();
        }}, false,true );
    } // reloadCategories

    //========================================================================================
    // onIconSelected
    //========================================================================================

    @Override
    public void onIconSelected(DialogFragment dialog,String iconName)
    {
        // Only the picker opened by showIconDialog, tagged "editIcon", is handled.
        if ( "editIcon".equals(dialog.getTag()) )
        {
            String currValue = editedCategory!=null && editedCategory.getTitle()!=null ? editedCategory.getTitle() : "";
            // A null selection changes nothing; a chosen name is saved as the category title and
            // the list is rebuilt so the row shows the new icon.
            if ( iconName==null||iconName==currValue ) return;
            editedCategory.setTitle(iconName);
            categoryStore.updateCategory(editedCategory);
            reloadCategories();
        }
    } // onIconSelected

    //========================================================================================
    // onOptionsItemSelected
    //========================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar home arrow closes the editor.
        if ( item.getItemId()==android.R.id.home ) { finish(); return true; }
        String title=(String)item.getTitle();
        // Shared navigation items are handled by AppUtils with the destination read in onCreate;
        // only otherwise is the title matched against the new-category action.
        if ( AppUtils.onNavigationItemSelected(context,item,destination,destinationId)) return true;
        if ( title.equals(getString(R.string.new_category))) {
            // A null category opens the name dialog in creation mode.
            showNameDialog( null );
        }
        return true;
    } // onOptionsItemSelected

    //========================================================================================
    // onCreateOptionsMenu
    //========================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.categories_editor_menu, menu);
        // The inflated menu is then adjusted by AppUtils.setupMenu.
        AppUtils.setupMenu(context,menu);
        return true;
    } // onCreateOptionsMenu

    //========================================================================================
    // onCreate
    //========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext=this.getApplicationContext();
        activity=this; context=this;
        // The theme is applied before setContentView and decides the renderer, icon palette and
        // picker filters used later.
        theme=AppUtils.applyThemeToActivity(this);
        categoryRenderer = ThemeHelper.getInstance( context, theme );
        palette= IconSet.forTheme(context,theme);
        // A dedicated thread with its own Looper backs backgroundHandler; the handler is assigned
        // on that thread after Looper.prepare, and Looper.loop then blocks until onDestroy quits
        // it.
        new Thread(new Runnable() { public void run()
        {
            try {
                Looper.prepare();
                backgroundHandler=new Handler();
                Looper.loop();
            } catch ( Throwable t ) { 
                AppUtils.logMessage( context, "e", "NonUI looper error:", t); }
        }}).start();
        intent=getIntent();
        // Created on the UI thread, so runnables posted to it run there; populateCategories routes
        // every view insertion through it.
        mainHandler=new Handler();
        extras = getIntent().getExtras();
        if ( extras!=null )
        {
            destination=extras.getByte("destination",(byte)100);
            destinationId=extras.getInt("destinationId",-1);
        }
        actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator( palette.getIcon( IconSet.HOME_ICON) );
        setContentView(R.layout.categories_editor);
        outerLayout =(LinearLayout)findViewById(R.id.outer);
        scrollView=(ScrollView)findViewById(R.id.scroll_view);
        // An intent action of "new" opens the creation dialog as soon as the editor starts.
        if ( extras!=null && extras.getString("action")!=null 
                && extras.getString("action").equals("new") ) { showNameDialog(null); }
        //............................................... Ad
        if ( AppUtils.isAdsEnabled(context) )
            AppUtils.createBottomToolbar(context,mainHandler, outerLayout,true,false,false,
                                         false,false,false,false).setVisibility(View.VISIBLE);
        //............................................... Ad
    } // onCreate

    //========================================================================================
    // onDestroy
    //========================================================================================

    @TargetApi(18)
    @Override
    protected void onDestroy()
    {
        // quitSafely, available from API 18, lets messages already due finish; older versions use
        // quit, which discards pending work.
        if ( Build.VERSION.SDK_INT<18 ) backgroundHandler.getLooper().quit();
        else backgroundHandler.getLooper().quitSafely();
        super.onDestroy();
    } // onDestroy

    //========================================================================================
    // onRestoreInstanceState
    //========================================================================================

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
        try {
            // onRestoreInstanceState runs after onStart, whose reloadCategories has already filled
            // categories, so the saved id can be matched against it.
            dialog=savedState.getParcelable("mEditDialog");
            editedCategoryId=savedState.getInt("mEditedCategoryId");
            // Only positive ids are looked up; -1, used for no row or a new category, leaves
            // editedCategory unset.
            if ( editedCategoryId>0 )
            {
                for ( ElementStyle c : categories )
                {
                    if ( c.getWidth()==editedCategoryId ) { editedCategory=c; break; }
                }
            }
            // Reconnects the icon picker's callbacks when a picker reference exists.
            if ( iconDialog!=null ) iconDialog.reattachCallbacks();
            // Scroll restoration waits 300 ms so the rows, inserted through posted runnables, can
            // be in the layout before scrolling.
            mainHandler.postDelayed(new Runnable() { @Override public void run()
            {
                if ( scrollView!=null )
                {
                    if ( savedState!=null && savedState.containsKey("scrollViewPosition") )
                        scrollView.scrollTo(0, savedState.getInt("scrollViewPosition"));
                }
            }}, 300);
        } catch (Exception e) { AppUtils.logWithTag("e", "onRestoreInstanceState error: "); e.printStackTrace(); }
    } // onRestoreInstanceState

    //========================================================================================
    // onSaveInstanceState
    //========================================================================================

    @Override
    protected void onSaveInstanceState(Bundle instanceState)
    {
        super.onSaveInstanceState(instanceState);
        try {
            // Stores the open FlexibleDialog, the edited id and the scroll offset under the same
            // three keys that onRestoreInstanceState reads.
            instanceState.putParcelable("mEditDialog",dialog);
            instanceState.putInt("mEditedCategoryId",editedCategoryId);
            instanceState.putInt("scrollViewPosition",scrollView.getScrollY());
        } catch (Exception e) { e.printStackTrace(); }
    } // onSaveInstanceState

    //========================================================================================
    // onStart
    //========================================================================================

    @Override
    protected void onStart()
    {
        // When the screen no longer matches the applied theme, the main screen is opened and this
        // activity finishes instead of rebuilding.
        if ( AppUtils.hasScreenChanged(this,theme) ) { AppUtils.openMain(context); finish(); }
        super.onStart();
        AppUtils.reportActivityStart2(context);
        // The database handle is fetched again whenever it is missing or closed, before
        // reloadCategories reads from it.
        if ( categoryStore==null || !categoryStore.isDatabaseOpen() )
            categoryStore=GoalistDatabase.getInstance(appContext);
        // Reloads only when the store's current time is later than the last rebuild, skipping the
        // work otherwise.
        if ( GoalistDatabase.currentTime() > lastUpdateTime ) reloadCategories();
    } // onStart

    //========================================================================================
    // onStop
    //========================================================================================

    @Override
    protected void onStop()
    {
        // Stop reporting mirrors the start reporting in onStart.
        AppUtils.reportActivityStop2(context);
        super.onStop();
    } // onStop

    //========================================================================================

} // CategoriesEditor
