package com.belbeza.lucid.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.DatabaseHelperManager;
import com.belbeza.lucid.mobile.core.PlayerKey;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Drawer, Differences: the entity list, its Calculate button and the page of each differing feature.
 */
public class DifferencesTest extends AppTest {

    private static DifferencesListActivity openList(MainActivity main) {
        DrawerTest.tap(main, 10);
        return startNext(main, DifferencesListActivity.class);
    }

    private static void tick(DifferencesListActivity list, int... positions) {
        ListView view = list.findViewById(android.R.id.list);
        texts(view);
        for (int pos : positions) {
            view.performItemClick(view.getChildAt(pos), pos, pos);
        }
    }

    private static String message() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void listHelpsOnceAndCalculatesTheTickedEntitiesDifferences() {
        MainActivity main = startMain().get();
        DifferencesListActivity list = openList(main);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(), message().contains(list.getString(R.string.differences_help_message)));
        ((CheckBox) help.findViewById(R.id.check_box)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> rows = texts(list.findViewById(android.R.id.list));
        assertEquals(10, rows.size());
        assertTrue(rows.toString(), rows.contains("Slug"));

        Button calculate = list.findViewById(R.id.calculate_button);
        tick(list, 1);
        assertEquals("Calculate", calculate.getText().toString());
        tick(list, 4);
        assertEquals("Calculate (2)", calculate.getText().toString());
        calculate.performClick();
        tick(list, 6); // ticked while the result is on its way: not compared
        idle();
        DifferencesActivity page = startNext(list, DifferencesActivity.class);
        assertEquals(Arrays.asList(2, 5), page.getIntent().getSerializableExtra("_entities"));
        assertEquals(Arrays.asList(2, 3, 4), page.getIntent().getSerializableExtra("_features"));

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        openList(main);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageListsEveryEntityWithTheTextOfEachScore() {
        MainActivity main = startMain().get();
        DifferencesListActivity list = openList(main);
        list.findViewById(R.id.calculate_button).performClick();
        idle();
        DifferencesActivity page = startNext(list, DifferencesActivity.class);
        Spinner spinner = page.findViewById(R.id.input_features);
        assertEquals(Arrays.asList("Body form", "Colour", "Body length", "Damage type", "Host plant"),
                names(spinner));

        String bodyForm = html(page, spinner, 0);
        assertTrue(bodyForm, bodyForm.contains("<strong>APHIDS</strong>&#58;</span><br/></p>"));
        assertTrue(bodyForm, bodyForm.contains(desc("Hard, shiny body, or Caterpillar or maggot (?)")));
        assertTrue(bodyForm, bodyForm.contains(desc("Caterpillar or maggot, or Slimy, no legs (by misinterpretation)")));
        String colour = html(page, spinner, 1);
        assertTrue(colour, colour.contains(desc("Green (by misinterpretation), Black or dark, or Yellow or orange (rarely)")));
        String length = html(page, spinner, 2);
        for (String range : new String[] {"(1.5-)2.0-3.0(-4.0) mm", "1.5-2.5 mm", "(?) mm",
                "(5.0-)6.0-9.0(-10.0) (by misinterpretation) mm"}) {
            assertTrue(range, length.contains(desc(range)));
        }
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return names;
    }

    private static String desc(String text) {
        return "<span style='padding-left:1em;'>" + text + "</span>";
    }

    private static String html(DifferencesActivity page, Spinner spinner, int pos) {
        spinner.setSelection(pos);
        idle();
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void oneEntityLeftOrNoDifferenceShowsItsError() {
        MainActivity main = startMain().get();
        main.getPlayerKey().selectState(main, 11); // Tunnels in roots: only Carrot fly
        DifferencesListActivity list = openList(main);
        list.findViewById(R.id.calculate_button).performClick();
        assertTrue(message(), message().contains(list.getString(R.string.differences_error_minimum)));

        // Flea beetle unscored, like the grouping row APHIDS: the two do not differ
        SQLiteDatabase db = main.getHelper().getWritableDatabase();
        try {
            db.execSQL("DELETE FROM normal_scores WHERE entity_id = 2");
            db.execSQL("DELETE FROM numeric_scores WHERE entity_id = 2");
            LucidPlayer.getInstance().initKey();
            list = openList(main);
            tick(list, 0, 1);
            list.findViewById(R.id.calculate_button).performClick();
            idle();
            assertTrue(message(), message().contains(list.getString(R.string.differences_error_nodiffs)));
        } finally {
            DatabaseHelperManager.releaseHelper();
        }
    }

    @Test
    public void differencesComparePresentStatesAndNormalRanges() {
        LucidPlayer.getInstance().initKey();
        PlayerKey key = LucidPlayer.getInstance().getPlayerKey();
        Context context = RuntimeEnvironment.getApplication();
        // Colour differs only by a rare state (2, 3) or a misinterpreted one (4, 8); id order, no grouping features
        assertEquals(Arrays.asList(2, 3, 4, 6, 7), key.differences(context, ids(2, 3)));
        assertEquals(Arrays.asList(2, 3, 4, 6, 7), key.differences(context, ids(4, 8)));
        // Body form alike but for an uncertain (7) or a rare misinterpreted (6) state
        assertEquals(Arrays.asList(3, 4, 7), key.differences(context, ids(2, 7)));
        assertEquals(Arrays.asList(3, 4, 6, 7), key.differences(context, ids(5, 6)));
        // Body length scored only by misinterpretation (6) or as uncertain (10): no normal ranges
        assertEquals(Arrays.asList(2, 3, 6, 7), key.differences(context, ids(6, 10)));
        assertEquals(Collections.emptyList(), key.differences(context, ids(3)));
    }

    private static HashSet<Integer> ids(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }
}
