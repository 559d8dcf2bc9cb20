/*
 * Drives the category editor from the library screen and checks the database as well as what the
 * screens show. Each test begins with newCategory, which keeps the library controller so a test
 * can finish the editor and come back to the same library. Rows are found through tool, which
 * walks the editor's container as pairs of button and toolbar, and press follows every click with
 * AppHost.settle before anything is read. Stored state comes straight from GoalistDatabase: one
 * category is matched by its tag, and the list order is read by label.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.CategoriesEditor;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.valtalio.goalist.LibraryHost.*;
import static org.junit.Assert.*;

/** Custom categories, inside the trial that the first start grants. */
public class CategoriesEditorTest extends AppTest {

    /**
     * Set by newCategory and used again after the editor finishes, when comeBack returns to this
     * same library.
     */
    private ActivityController<Categories> library;

    /** The library from the drawer, then its menu's "new category": the editor opens asking for the name. */
    private CategoriesEditor newCategory(String name) throws Exception {
        Activity main = start();
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1001, 0);
        library = open(main);
        menu(library.get(), R.string.new_category);
        // The editor is the activity that the library's menu started, and its editName dialog is
        // already up, so the name can be typed at once.
        CategoriesEditor editor = AppHost.openStarted(library.get());
        type(dialog(editor, "editName"), 0, name);
        ok(dialog(editor, "editName"));
        return editor;
    }

    /**
     * Returns the first stored category whose tag equals name, or null when none does; the removal
     * test relies on that null.
     */
    private static ElementStyle stored(Activity a, String name) {
        for (ElementStyle c : GoalistDatabase.getInstance(a).getCategories(1, false)) {
            if (name.equals(c.getTag())) return c;
        }
        return null;
    }

    /**
     * Labels are kept in the order the database returns the categories, so moving a row up shows
     * as two neighbours trading places.
     */
    private static List<String> order(Activity a) {
        List<String> names = new ArrayList<>();
        for (ElementStyle c : GoalistDatabase.getInstance(a).getCategories(1, false)) names.add(Categories.getCategoryLabel(a, c));
        return names;
    }

    /** A view of the category's row (its button, then its toolbar below). */
    private static View tool(CategoriesEditor editor, String name, int id) {
        LinearLayout container = editor.findViewById(R.id.container);
        // Children alternate between button and toolbar, so i steps by 2 and i + 1 is the toolbar
        // of row i; a tool that is not in the button is looked for there.
        for (int i = 0; i < container.getChildCount(); i += 2) {
            TextView text = container.getChildAt(i).findViewById(R.id.text);
            if (name.equals(text.getText().toString())) {
                View inButton = container.getChildAt(i).findViewById(id);
                return inButton != null ? inButton : container.getChildAt(i + 1).findViewById(id);
            }
        }
        // Failing here names the row that is missing, rather than ending in a null pointer later.
        throw new AssertionError("no row " + name);
    }

    private static void press(View v) throws Exception {
        v.performClick();
        AppHost.settle();
    }

    @Test
    public void aNewCategoryIsNamedInTheEditorAndShownInTheLibrary() throws Exception {
        CategoriesEditor editor = newCategory("Garden");

        // Checked both in the database and in the editor's own texts before the library is shown
        // again.
        assertNotNull(stored(editor, "Garden"));
        assertTrue(texts(editor).contains("Garden"));
        editor.finish();
        comeBack(library);
        assertTrue(texts(library.get()).contains("Garden"));
    }

    @Test
    public void aCategoryIsRenamedStyledAndGivenAnIcon() throws Exception {
        CategoriesEditor editor = newCategory("Garden");

        tap(editor, "Garden");
        type(dialog(editor, "editName"), 0, "Yard");
        ok(dialog(editor, "editName"));
        // Each tool opens its own dialog and stores the value on OK; the test reads the font size
        // back through getBorderWidth and the height through getPadding.
        press(tool(editor, "Yard", R.id.choose_font_size));
        type(dialog(editor, "editFontSize"), 0, "30");
        ok(dialog(editor, "editFontSize"));
        press(tool(editor, "Yard", R.id.choose_height));
        type(dialog(editor, "editHeight"), 0, "120");
        ok(dialog(editor, "editHeight"));
        press(tool(editor, "Yard", R.id.choose_color));
        Spinner colours = (Spinner) ((FlexibleDialog) dialog(editor, "editColor")).getElementView("colorSpinner");
        colours.setSelection(2);
        // The label is read from the spinner after the selection, so the assertion does not depend
        // on what the colour list holds.
        String colour = String.valueOf(colours.getSelectedItem());
        ok(dialog(editor, "editColor"));

        ElementStyle yard = stored(editor, "Yard");
        assertEquals(30, yard.getBorderWidth());
        assertEquals(120, yard.getPadding());
        assertEquals(colour, yard.getColor());

        press(tool(editor, "Yard", R.id.icon));
        // Picking the icon in icon_middle stores a name that is read through getTitle; only its
        // ic_cat_ part is checked.
        view(dialog(editor, "editIcon")).findViewById(R.id.icon_middle).performClick();
        AppHost.settle();
        assertTrue(stored(editor, "Yard").getTitle().contains("ic_cat_"));
    }

    @Test
    public void aHiddenCategoryLeavesTheLibraryAndMovingUpSwapsOrder() throws Exception {
        CategoriesEditor editor = newCategory("Garden");
        List<String> before = order(editor);
        // The test relies on Garden not being first in the order, so that at - 1 is a valid index.
        int at = before.indexOf("Garden");

        press(tool(editor, "Garden", R.id.move_up));
        List<String> after = order(editor);
        // Example: if the order is [A, Garden], moving up gives [Garden, A], so A now sits at
        // Garden's old index and Garden sits one above it.
        assertEquals(before.get(at - 1), after.get(at));
        assertEquals("Garden", after.get(at - 1));

        press(tool(editor, "Garden", R.id.show_hide));
        // Hiding is stored as a spacing of 0, and it turns the toolbar button's label to Show.
        assertEquals(0, stored(editor, "Garden").getSpacing());
        assertEquals(editor.getString(R.string.show), ((TextView) tool(editor, "Garden", R.id.show_hide)).getText().toString());
        editor.finish();
        comeBack(library);
        assertFalse(texts(library.get()).contains("Garden"));
    }

    @Test
    public void onlyAnEmptyCustomCategoryIsRemoved() throws Exception {
        CategoriesEditor editor = newCategory("Garden");
        GoalistDatabase db = GoalistDatabase.getInstance(editor);

        // Recreational exists from the first start without being created here, and the editor
        // refuses to remove it.
        press(tool(editor, "Recreational", R.id.remove));
        assertTrue(AppHost.texts(view(dialog(editor, "okDialog"))).contains(editor.getString(R.string.cat_cannot_remove)));
        dialog(editor, "okDialog").dismiss();

        Task walk = db.getTasksForParent(0, -1, true).get(0);
        // The category's id is read through getWidth. Moving a task there makes Garden non-empty,
        // so its removal is refused and the row stays.
        db.moveTaskToAnotherProject(walk, stored(editor, "Garden").getWidth());
        press(tool(editor, "Garden", R.id.remove));
        assertTrue(AppHost.texts(view(dialog(editor, "okDialog"))).contains(editor.getString(R.string.cat_not_empty)));
        dialog(editor, "okDialog").dismiss();
        assertNotNull(stored(editor, "Garden"));

        // Moving the task back to project 0 empties Garden again, and only then does Remove ask
        // for confirmation in removeCategory.
        db.moveTaskToAnotherProject(walk, 0);
        press(tool(editor, "Garden", R.id.remove));
        ok(dialog(editor, "removeCategory"));
        assertNull(stored(editor, "Garden"));
        assertFalse(texts(editor).contains("Garden"));
    }
}
