package com.valtalio.goalist;

import android.app.Activity;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;

public class GoalCardTest extends AppTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; Main.isDirty = true;
        Activity main = ProgramStart.launch();
        Main.isDirty = true;
        Categories cats = drawer(main, 1001);
        click(cats, "Valuable");
        ValueList values = AppHost.openStarted(cats);
        click(values, values.getString(R.string.new_value));
        ValueCard card = AppHost.openStarted(values);
        FlexibleDialog d = dialog(card, "defineValue");
        type(d, 0, "Health");
        ok(d);
        click(card, card.getString(R.string.new_goal));
        GoalCard goal = AppHost.openStarted(card);
        System.out.println("GOAL0 " + texts(goal));
        d = dialog(goal, "defineGoal");
        System.out.println("DLG " + AppHost.texts(view(d)));
        type(d, 0, "Run 5k");
        ok(d);
        System.out.println("GOAL1 " + texts(goal));
        menu(goal, R.string.new_task_group);
        Activity proj = AppHost.openStarted(goal);
        System.out.println("PROJ " + proj.getClass() + texts(proj));
        d = dialog(proj, "defineProject");
        System.out.println("PDLG " + AppHost.texts(view(d)));
        type(d, 0, "Training plan");
        ok(d);
        System.out.println("PROJ finishing " + proj.isFinishing());
        back(proj, goal);
        System.out.println("GOAL2 " + texts(goal));
        menu(goal, R.string.new_task);
        Activity task = AppHost.openStarted(goal);
        d = dialog(task, "defineTask");
        System.out.println("TDLG " + AppHost.texts(view(d)));
        type(d, 0, "Jog 20 min");
        ok(d);
        System.out.println("TASK " + texts(task) + task.isFinishing());
        back(task, goal);
        System.out.println("GOAL3 " + texts(goal));
        click(goal, "Tags");
        System.out.println("GOAL4 " + texts(goal));
        click(goal, goal.getString(R.string.new_tag));
        Activity tags = AppHost.openStarted(goal);
        System.out.println("TAGS " + tags.getClass() + texts(tags));
        click(tags, tags.getString(R.string.new_tag));
        d = dialog(tags, "defineTag");
        type(d, 0, "fitness");
        ok(d);
        System.out.println("TAGS2 " + texts(tags));
        click(tags, "fitness");
        System.out.println("TAGS3 " + texts(tags));
        click(tags, String.format(tags.getString(R.string.tag_assign_selected), 1));
        System.out.println("TAGS finishing " + tags.isFinishing());
        back(tags, goal);
        System.out.println("GOAL5 " + texts(goal));
        click(goal, "No monitoring defined yet. Tap to define it.");
        Activity tr = AppHost.openStarted(goal);
        System.out.println("TRACKER " + tr.getClass() + texts(tr));
        AppHost.settle();
        d = dialog(tr, "defineTracker");
        System.out.println("TDLG " + AppHost.texts(view(d)));
        ok(d);
        System.out.println("TRACKER finishing " + tr.isFinishing());
        back(tr, goal);
        AppHost.settle();
        System.out.println("GOAL6 " + texts(goal));
        Activity dash = drawer(goal, 1005);
        System.out.println("DASH " + dash.getClass() + texts(dash));
        dash.finish(); tags.finish(); card.finish(); values.finish(); cats.finish();
        back(goal, main);
        System.out.println("MAIN " + texts(main));
        click(main, "Alert in 1 goals");
        Activity dash2 = AppHost.openStarted(main);
        System.out.println("DASH2 " + texts(dash2));
    }
}
