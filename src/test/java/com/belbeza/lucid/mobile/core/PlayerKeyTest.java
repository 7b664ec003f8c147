/*
 * Tests PlayerKey's identification rules on the key that LucidPlayer loads: misinterpretations and
 * uncertainties, any-or-all matching, numeric ranges, feature availability, findBest ordering and
 * events. The states() and length() helpers restart the key, set the two flags, apply the
 * selections and return the remaining entity ids as a string such as "[5, 8, 9]". Tests that use
 * key directly rely on the state left by load() or by an earlier helper call.
 */
package com.belbeza.lucid.mobile.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.NumericInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's rules (DESIGN §3) on key 1's data.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerKeyTest {

    private Context app;
    private PlayerKey key;

    @Before
    public void load() {
        app = RuntimeEnvironment.getApplication();
        LucidPlayer.getInstance().initKey();
        key = LucidPlayer.getInstance().getPlayerKey();
    }

    /**
     * restartKey runs first so earlier selections do not carry over. The flags are set before
     * selecting, so they apply to every selection here.
     */
    private String states(boolean misints, boolean uncerts, int... stateIds) {
        key.restartKey(app);
        key.setAllowMisints(misints);
        key.setRetainUncerts(uncerts);
        for (int stateId : stateIds) {
            key.selectState(app, stateId);
        }
        return key.getEntitiesRemainingIdSet().toString();
    }

    /**
     * Restarts with the flags and no states, then gives feature 4 the numeric value, so only that
     * feature filters.
     */
    private String length(boolean misints, boolean uncerts, double value) {
        states(misints, uncerts);
        key.selectFeature(app, 4, new NumericInput(value, 2));
        return key.getEntitiesRemainingIdSet().toString();
    }

    @Test
    public void misinterpretationsAndUncertainties() {
        // Turning on misinterpretations widens state 5 from [5, 8, 9] to five entities. Turning
        // off retained uncertainties drops 7 for state 3 and 10 for the length 9.
        assertEquals("[2, 4, 5, 8, 9]", states(true, true, 5));
        assertEquals("[5, 8, 9]", states(false, true, 5));
        assertEquals("[6, 10]", states(true, true, 4));
        assertEquals("[10]", states(false, true, 4));
        assertEquals("[5, 6, 7, 8]", states(true, true, 3));
        assertEquals("[5, 6, 8]", states(true, false, 3));
        assertEquals("[6, 7, 10]", length(true, true, 9));
        assertEquals("[7, 10]", length(false, true, 9));
        assertEquals("[6, 7]", length(true, false, 9));
    }

    @Test
    public void matchingAnyOrAllStatesOfEachFeature() {
        // States 5 and 6 together widen the result, while 5 with 13 narrows it. With MATCH_ALL, 5
        // and 6 keep only [2, 9].
        assertEquals("[2, 3, 4, 5, 8, 9, 10]", states(true, true, 5, 6));
        assertEquals("[2, 4, 5, 8]", states(true, true, 5, 13));
        key.setMatchingType(PlayerKey.MATCH_ALL);
        assertEquals("[2, 9]", states(true, true, 5, 6));
    }

    @Test
    public void numericOutsideRangeEdgesAndUnselect() {
        // The bounds are inclusive: 1.5 and 2.5 keep entities that 1.49 and 2.51 drop.
        assertEquals("[2, 3, 4, 9, 10]", length(true, true, 1.5));
        assertEquals("[9, 10]", length(true, true, 1.49));
        assertEquals("[2, 3, 4, 10]", length(true, true, 2.5));
        assertEquals("[2, 4, 10]", length(true, true, 2.51));
        // Unselecting the feature restores all 10 entities and clears its stored value to null.
        key.unselectFeature(app, 4);
        assertEquals(10, key.getEntitiesRemainingCount());
        assertFalse(key.isFeatureSelected(4));
        assertNull(key.getFeatureInputValue(4));
    }

    @Test
    public void availableFeaturesDropAndComeBack() {
        // The id set holds 7 ids while the count is 5, so the count and the set size differ. The
        // test checks both.
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", key.getFeaturesAvailableIdSet().toString());
        assertEquals(5, key.getFeaturesAvailableCount());
        states(true, true, 1);
        assertEquals("[1, 2, 3, 4, 5, 7]", key.getFeaturesAvailableIdSet().toString());
        states(true, true, 11);
        assertEquals("[1, 5, 6]", key.getFeaturesAvailableIdSet().toString());
        assertEquals(1, key.getFeaturesAvailableCount());
        // Unselecting state 11 brings the count back from 1 to 5.
        key.unselectState(app, 11);
        assertEquals(5, key.getFeaturesAvailableCount());
    }

    @Test
    public void findBestOrdersByExpectedRemainingThenId() {
        // From a fresh key the order is 2, 6, 7, 3. After states 3 and 9 only 3 and 7 remain.
        assertEquals(asList(2, 6, 7, 3), key.findBest(app));
        states(true, true, 3, 9);
        assertEquals(asList(3, 7), key.findBest(app));
    }

    @Test
    public void eventsCarryIntegerCountsOnlyAboveZero() {
        final List<Object> events = new ArrayList<Object>();
        AppEventManager.AppEventListener listener = new AppEventManager.AppEventListener() {
            @Override
            public void onEvent(String name, AppEvent event) {
                events.addAll(asList(name, event.getValue()));
            }
        };
        for (String name : asList("restart", "state_selected", "feature_selected", "entities_discarded",
                "entities_restored", "features_discarded", "features_restored")) {
            key.registerEventListener(listener, name);
        }
        key.selectState(app, 11);
        // Each event value is an Integer: the state or feature id, or the number of entities or
        // features dropped. Here state 11 drops 9 entities and 4 features.
        assertEquals(asList("state_selected", 11, "entities_discarded", 9, "features_discarded", 4), events);
        events.clear();
        key.unselectState(app, 11);
        // Unselecting also fires "state_selected", followed by restore events with the same
        // counts.
        assertEquals(asList("state_selected", 11, "entities_restored", 9, "features_restored", 4), events);
        events.clear();
        key.selectFeature(app, 4, new NumericInput(9, 0));
        // No features event follows this pick, because no features were dropped.
        assertEquals(asList("feature_selected", 4, "entities_discarded", 7), events);
        events.clear();
        key.restartKey(app);
        // A restart carries a null value.
        assertEquals(asList("restart", null), events);
        events.clear();
        key.unregisterEventListener(listener);
        key.selectState(app, 11);
        assertEquals(asList(), events);
    }
}
