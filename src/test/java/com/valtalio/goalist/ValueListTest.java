package com.valtalio.goalist;

import android.app.Activity;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertTrue;

public class ValueListTest extends AppTest {

    @Test
    public void explore() throws Exception {
        Activity main = ProgramStart.launch();
        AppHost.openStarted(main); // welcome
        Categories cats = drawer(main, 1001);
        click(cats, "Valuable");
        ValueList values = AppHost.openStarted(cats);
        click(values, values.getString(R.string.new_value));
        ValueCard card = AppHost.openStarted(values);
        FlexibleDialog d = dialog(card, "defineValue");
        System.out.println("DLG " + AppHost.texts(view(d)));
        type(d, 0, "Health");
        ok(d);
        System.out.println("CARD " + texts(card));
        back(card, values);
        System.out.println("LIST " + texts(values));
        longPress(values, "Health");
        FlexibleDialog m = dialog(values, "contextMenuValue");
        System.out.println("CTX " + AppHost.texts(view(m)));
        menu(values, R.string.sort_by);
        FlexibleDialog s = dialog(values, "valueSort");
        System.out.println("SORT " + AppHost.texts(view(s)));

    }
}
