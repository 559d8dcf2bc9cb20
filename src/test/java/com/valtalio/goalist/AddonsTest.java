package com.valtalio.goalist;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valtalio.goalist.checklist.ChecklistTask;

import org.junit.Test;

public class AddonsTest extends AppTest {

    static Main dayWith(int... taskIds) throws Exception {
        Main main = (Main) ProgramStart.launch();
        for (int id : taskIds) {
            Intent pick = new Intent(Intent.ACTION_SEARCH);
            pick.setData(Uri.parse("" + id));
            main.onNewIntent(pick);
            AppHost.settle();
        }
        return main;
    }

    @Test
    public void explore() throws Exception {
        Main main = dayWith(13);
        System.out.println("A1 " + AppHost.texts(main.getWindow().getDecorView()));
        for (ChecklistTask t : GoalistDatabase.getInstance(main).getDayTasksForList(main.destinationId, "test")) System.out.println("A2 " + t.getName());
    }
}
