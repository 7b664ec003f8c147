package com.belbeza.lucid.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The drawer (rows 0 header, 1-3 views, 5-6 keys, 8 restart, 9 find best, 10 differences,
 * 14 settings), key switching, settings, back and the restart-required dialog.
 */
public class DrawerTest extends AppTest {

    static void tap(MainActivity main, int pos) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        texts(drawer);
        drawer.performItemClick(drawer.getChildAt(pos), pos, pos);
        idle();
    }

    private static boolean checked(MainActivity main, int pos) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        texts(drawer);
        return ((CheckedTextView) drawer.getChildAt(pos).findViewById(R.id.text_view)).isChecked();
    }

    private static String dialogTexts() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void drawerShowsCountsKeysAndActionsAndSwitchesPages() {
        MainActivity main = startMain().get();
        assertEquals(Arrays.asList("Garden Pests", "Features available", "5", "Features chosen", "0",
                "Entities remaining", "10", "Keys", "Garden Pests", "Common Weeds", "Restart", "Find best",
                "Differences", "How to use", "Reports", "About", "Settings"), texts(main.findViewById(R.id.left_drawer)));
        assertTrue(checked(main, 5) && !checked(main, 6));

        main.getPlayerKey().selectState(main, 5); // Green: entities 2, 4, 5, 8, 9 remain
        idle();
        assertEquals(Arrays.asList("Features available", "5", "Features chosen", "1", "Entities remaining", "5"),
                texts(main.findViewById(R.id.left_drawer)).subList(1, 7));

        tap(main, 3);
        assertEquals(MainActivity.PAGER_ENTITIES_REMAINING, ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Entities", main.getSupportActionBar().getTitle());
        tap(main, 2);
        assertEquals("Selections", main.getSupportActionBar().getTitle());
    }

    @Test
    public void tappingTheOtherKeyLoadsItAndKeepsItAfterARestart() {
        MainActivity main = startMain().get();
        tap(main, 6);
        assertEquals("Common Weeds", texts(main.findViewById(R.id.left_drawer)).get(0));
        assertTrue(checked(main, 6) && !checked(main, 5));
        assertEquals(Arrays.asList("Flower colour", "Leaf shape", "Habit"),
                texts(fragment(main, FeaturesAvailableFragment.class).getListView()));
        List<String> entities = texts(fragment(main, EntitiesRemainingFragment.class).getListView());
        assertTrue(entities.toString(), entities.contains("Dandelion") && !entities.contains("Slug"));

        MainActivity again = startMain().get();
        assertEquals("Common Weeds", texts(again.findViewById(R.id.left_drawer)).get(0));
        assertTrue(checked(again, 6));
        assertEquals(5, again.getPlayerKey().getEntitiesRemainingCount());
    }

    @Test
    public void tickedSettingsHideTheirMessages() {
        MainActivity main = startMain().get();
        tap(main, 14);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        ListView list = settings.findViewById(android.R.id.list);
        List<String> rows = texts(list);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Hide welcome message",
                "Hide find best message", "Hide restart message")));
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }

        tap(main, 8);
        assertEquals("Restarted, 10 entities remaining",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        tap(main, 9);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        startMain();
        assertFalse(dialogTexts(), dialogTexts().contains(main.getString(R.string.confirm_welcome_message)));
    }

    @Test
    public void backClosesDrawerThenReturnsToDefaultPageThenConfirmsExit() {
        MainActivity main = startMain().get();
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        ListView drawer = main.findViewById(R.id.left_drawer);
        layout.openDrawer(drawer, false);
        assertTrue(layout.isDrawerOpen(drawer));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll(); // a frame: the closing slide settles
        idle();
        assertFalse(layout.isDrawerOpen(drawer));

        tap(main, 3);
        main.onBackPressed();
        assertEquals("Features", main.getSupportActionBar().getTitle());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.confirm_exit_key_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void keyThatFailedToInitialiseAsksForRestartAndRestartLoadsIt() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        LucidPlayer.getInstance().getPlayerKey().closeKey();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.dialog_restart_required_message)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.getPlayerKey().isInit());
        assertEquals("10", texts(main.findViewById(R.id.left_drawer)).get(6));
        assertTrue(texts(fragment(main, FeaturesAvailableFragment.class).getListView()).contains("Body form"));
    }
}
