/*
 * Drives the identification screens through Robolectric. It checks that ticking states or entering
 * numeric values narrows the remaining entities and that undoing the choice restores them. Each
 * test opens a fresh main activity and keeps its features list. Helpers find rows by flat
 * position, click them and then idle, so the app has responded before assertions read toasts,
 * drawer counts or the player's key. Toast counts are changes from the previous remaining set:
 * going from 10 entities to 4 reports six discarded.
 */
package com.belbeza.lucid.mobile.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.PlayerKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Identifying through the screens: states, numeric values, state pages, chosen features,
 * restart, find best and the key's identification options.
 */
public class IdentifyTest extends AppTest {

    /**
     * Opened afresh before every test; the drawer, the options menu and the pager pages are all
     * reached through it.
     */
    private MainActivity main;
    /**
     * Group rows and the state rows of expanded groups share one flat position numbering.
     */
    private ExpandableListView list;

    @Before
    public void open() {
        main = startMain().get();
        list = fragment(main, FeaturesAvailableFragment.class).getListView();
    }

    /**
     * Fetched on every call instead of being stored, so it reflects whichever key the player holds
     * at that moment.
     */
    private PlayerKey key() {
        return LucidPlayer.getInstance().getPlayerKey();
    }

    /**
     * Child index is the flat position minus the first visible position, so flat 4 with first
     * visible 0 is child 4. texts(list) runs over the list before the lookup.
     */
    private View row(ListView list, int flatPos) {
        texts(list);
        return list.getChildAt(flatPos - list.getFirstVisiblePosition());
    }

    /**
     * Passes the row view, its position and its item id, then idles so the resulting toast or
     * expansion has happened before the caller checks.
     */
    private void tap(ListView list, int flatPos) {
        list.performItemClick(row(list, flatPos), flatPos, list.getItemIdAtPosition(flatPos));
        idle();
    }

    /**
     * findViewById gives null for a row without a check_box view, such as a group row.
     */
    private CheckBox box(ListView list, int flatPos) {
        return (CheckBox) row(list, flatPos).findViewById(R.id.check_box);
    }

    /**
     * Returns the drawable resource the arrow was created from, for comparison with the grey and
     * blue up-arrows.
     */
    private int arrow(int flatPos) {
        ImageView arrow = (ImageView) row(list, flatPos).findViewById(R.id.right_arrow);
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Each count follows its label in the drawer's text order, so ["Entities remaining", "4"]
     * yields "4". A missing label makes indexOf return -1, which yields the first text.
     */
    private String drawerCount(String label) {
        List<String> texts = texts(main.findViewById(R.id.left_drawer));
        return texts.get(texts.indexOf(label) + 1);
    }

    /**
     * Searches only rows that are currently children of the drawer and fails with the label if
     * none of them contains it.
     */
    private void drawer(String label) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        texts(drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (texts(drawer.getChildAt(i)).contains(label)) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Returns the latest alert dialog, which is a new one only if the item opened one.
     */
    private AlertDialog menu(int itemId) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(itemId));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Expanding Body form at 1 inserts its four states at flat 2 to 5. Ticking the state at 4
     * discards 6 of 10 entities, and the group arrow stays blue while one of its states is ticked.
     */
    @Test
    public void tickingStatesNarrowsAndUntickingRestores() {
        assertEquals(asList("Appearance", "Body form", "Colour", "Body length", "Damage", "Damage type",
                "Host plant"), texts(list));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.right_arrow).getVisibility());
        tap(list, 1);
        assertEquals(asList("Appearance", "Body form", "Soft, pear-shaped body", "Hard, shiny body",
                "Caterpillar or maggot", "Slimy, no legs", "Colour"), texts(list).subList(0, 7));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.thumb_img).getVisibility());
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.thumb_img).getVisibility());
        assertEquals(R.drawable.up_arrow_grey, arrow(1));

        tap(list, 4);
        assertEquals("6 entities discarded, 4 remaining", toast());
        assertTrue(box(list, 4).isChecked());
        assertEquals(R.drawable.up_arrow_blue, arrow(1));
        assertEquals("4", drawerCount("Entities remaining"));
        assertEquals("1", drawerCount("Features chosen"));

        // Clicking the check box itself, rather than the row, also undoes the selection.
        box(list, 4).performClick();
        idle();
        assertEquals("6 entities restored, 10 remaining", toast());
        assertFalse(box(list, 4).isChecked());
        assertEquals(R.drawable.up_arrow_grey, arrow(1));
        assertEquals("10", drawerCount("Entities remaining"));
    }

    @Test
    public void numericValueSelectsAndClearingUnselects() {
        // Body length sits at flat 3 while all groups are collapsed. Its screen applies the typed
        // value when the Done action fires.
        tap(list, 3);
        FeatureActivity feature = startNext(main, FeatureActivity.class);
        assertTrue(texts(feature.findViewById(R.id.fact_sheet)).get(0).length() > 20);
        assertEquals(View.VISIBLE, feature.findViewById(R.id.gallery).getVisibility());
        EditText input = (EditText) feature.findViewById(R.id.numeric_input);
        input.setText("2.50");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("6 entities discarded, 4 remaining", toast());
        assertEquals("[2, 3, 4, 10]", key().getEntitiesRemainingIdSet().toString());
        feature.finish();

        // The value is counted against the four entities still remaining, so changing it to .5
        // discards 3 and leaves 1.
        tap(list, 3);
        input = (EditText) startNext(main, FeatureActivity.class).findViewById(R.id.numeric_input);
        assertEquals("2.50", input.getText().toString());
        input.setText(".5");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("3 entities discarded, 1 remaining", toast());

        // Flat 1 now opens the numeric feature, whose input shows .5 rewritten as 0.5. Clearing
        // the input deselects feature 4 and restores all 9.
        tap(list, 1);
        input = (EditText) startNext(main, FeatureActivity.class).findViewById(R.id.numeric_input);
        assertEquals("0.5", input.getText().toString());
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("9 entities restored, 10 remaining", toast());
        assertFalse(key().isFeatureSelected(4));
    }

    @Test
    public void stateWithFactSheetOpensItsPagerWhoseBoxSelects() {
        // Tapping a state that has a fact sheet opens a pager over the feature's four states.
        // Ticking the box on a page selects that state.
        tap(list, 1);
        tap(list, 2);
        StatePagerActivity states = startNext(main, StatePagerActivity.class);
        ViewPager pager = (ViewPager) states.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        View page = page(states, 1);
        assertEquals("Soft, pear-shaped body", ((TextView) page.findViewById(R.id.state_name)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fact_sheet).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.gallery).getVisibility());
        page.findViewById(R.id.check_box).performClick();
        assertEquals("7 entities discarded, 3 remaining", toast());
        assertTrue(key().isStateSelected(1));

        // State 2 has no fact sheet, so its page hides that view.
        pager.setCurrentItem(1);
        idle();
        page = page(states, 2);
        assertEquals("Hard, shiny body", ((TextView) page.findViewById(R.id.state_name)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.fact_sheet).getVisibility());

        // States that can't be read leave the pager empty
        main.getHelper().getWritableDatabase().execSQL("ALTER TABLE states RENAME TO states_gone");
        Intent intent = new Intent(main, StatePagerActivity.class).putExtra("state_id", 1);
        states = Robolectric.buildActivity(StatePagerActivity.class, intent).setup().get();
        assertEquals(0, ((ViewPager) states.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    /**
     * Finds a page through the state_id argument of its fragment and fails with the id if no
     * fragment carries it.
     */
    private View page(StatePagerActivity states, int stateId) {
        for (Fragment f : states.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("state_id") == stateId) {
                return f.getView();
            }
        }
        throw new AssertionError(stateId);
    }

    /**
     * On the chosen page, at pager index 0, flat positions 1 to 4 are the states of the expanded
     * group. Only the ticked third state, at 3, is checked.
     */
    @Test
    public void chosenPageListsChosenFeaturesTicked() {
        tap(list, 1);
        tap(list, 4);
        drawer("Features chosen");
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        ListView chosen = fragment(main, FeaturesChosenFragment.class).getListView();
        assertEquals(asList("Body form"), texts(chosen));
        tap(chosen, 0);
        assertEquals(5, texts(chosen).size());
        assertTrue(box(chosen, 3).isChecked());
        assertFalse(box(chosen, 1).isChecked() || box(chosen, 2).isChecked() || box(chosen, 4).isChecked());
    }

    /**
     * Expanding Body form moves Colour to flat 6, so Green is at 7 and Yellow or orange at 9.
     * Unticking Green keeps Colour listed. Unticking the last ticked colour restores 1 entity,
     * back to Body form's 4, and drops Colour.
     */
    @Test
    public void chosenPageDropsAFeatureWhenItsLastStateIsUnticked() {
        tap(list, 1);
        tap(list, 4);
        tap(list, 6);
        tap(list, 7);
        tap(list, 9);
        drawer("Features chosen");
        ListView chosen = fragment(main, FeaturesChosenFragment.class).getListView();
        tap(chosen, 1);
        box(chosen, 2).performClick();
        idle();
        assertEquals(asList("Body form", "Colour", "Green", "Black or dark", "Yellow or orange", "Grey or brown"),
                texts(chosen));
        assertTrue(box(chosen, 4).isChecked());
        box(chosen, 4).performClick();
        idle();
        assertEquals("1 entity restored, 4 remaining", toast());
        assertEquals(asList("Body form"), texts(chosen));
    }

    /**
     * Ticking the dialog's box before confirming makes later restarts skip the dialog. The
     * drawer's Restart then clears a state that was selected directly on the key.
     */
    @Test
    public void restartConfirmsOnceWhenToldAndClearsSelections() {
        tap(list, 1);
        tap(list, 4);
        AlertDialog dialog = menu(R.id.action_restart);
        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
        ok(dialog);
        assertEquals("Restarted, 10 entities remaining", toast());
        assertEquals(0, key().getFeaturesChosenCount());

        key().selectState(main, 5);
        drawer("Restart");
        // The latest dialog is still the earlier one, so no confirmation was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Restarted, 10 entities remaining", toast());
        assertFalse(key().isStateSelected(5));
    }

    /**
     * Find best switches the pager to index 1 and scrolls the best feature to flat 1. A second run
     * expands group 5. After a selection or a key restart, the best feature is again at flat 1.
     */
    @Test
    public void findBestExpandsTheBestThenTheNextAndRecomputes() {
        drawer("Features chosen");
        AlertDialog dialog = menu(R.id.action_find_best);
        ok(dialog);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(1, top());
        ok(menu(R.id.action_find_best));
        assertTrue(list.isGroupExpanded(5));

        key().selectState(main, 9);
        ok(menu(R.id.action_find_best));
        assertEquals(1, top());
        LucidPlayer.getInstance().restartKey();
        drawer("Find best");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, top());
    }

    /**
     * Lays the list out at a fixed 480 by 150 before reading it, so any scroll the app requested
     * has been applied.
     */
    private int top() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 150);
        return list.getFirstVisiblePosition();
    }

    @Test
    public void keyOptionsDecideWhatRemains() {
        // In the first key, ticking Green leaves 5 of 10 entities. After switching to Common
        // Weeds, with 5 entities, two ticks leave 2 and then 1.
        tap(list, 2);
        tap(list, 3);
        assertEquals("5 entities discarded, 5 remaining", toast());
        assertTrue(key().getEntitiesRemainingIdSet().contains(4));

        drawer("Common Weeds");
        tap(list, 1);
        tap(list, 3);
        assertEquals("3 entities discarded, 2 remaining", toast());
        tap(list, 5);
        assertEquals("1 entity discarded, 1 remaining", toast());
    }
}
