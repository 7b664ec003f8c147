/*
 * initKey copies every entity, feature, state and score row into in-memory maps, and all later
 * rules run on those maps, not on the database. Each selection change updates selectedStates or
 * featureInputs, then recomputes remaining from the chosen features and available from remaining,
 * in that order. Events are fired after the lock is released. Public readers are synchronized and
 * return fresh copies, so callers never see a set change under them. Values passed to
 * setAllowMisints, setRetainUncerts and setMatchingType are only stored; they take effect at the
 * next recomputation.
 */
package com.belbeza.lucid.mobile.core;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The identification engine: holds the selected key's scores and the user's selections, and works
 * out the remaining entities and the available features. Changes are sent as events: restart,
 * state_selected, feature_selected, and entities_ or features_ discarded/restored with the
 * Integer count.
 */
public class PlayerKey {

    private final String LOG_TAG = PlayerKey.class.getSimpleName();

    /** Matching type 1: an entity agrees with all selected states of a feature; 0: with any. */
    public static final byte MATCH_ALL = 1;

    /**
     * Each PlayerKey has its own listener registry, separate from any other instance.
     */
    private final AppEventManager eventManager = new AppEventManager();

    /**
     * True only after a complete load; closeKey and a failed load clear it.
     */
    private boolean init;
    private boolean allowMisints;
    private boolean retainUncerts;
    /**
     * Any value other than MATCH_ALL, including the default 0, makes a feature match when the
     * entity agrees with any selected state.
     */
    private byte matchingType;

    /**
     * Every entity id of the key, whatever its entity type, in ascending order; remaining is
     * filtered from this set.
     */
    private final Set<Integer> entityIds = new TreeSet<Integer>();
    /**
     * A TreeMap, so computeAvailable and differences walk the features in id order.
     */
    private final Map<Integer, Byte> featureTypes = new TreeMap<Integer, Byte>();
    /**
     * Lets getChosenFeatures turn selected states into chosen features.
     */
    private final Map<Integer, Integer> stateFeatures = new HashMap<Integer, Integer>();
    /**
     * State ids in the order the state rows were read; signatures follow this order.
     */
    private final Map<Integer, List<Integer>> featureStates = new HashMap<Integer, List<Integer>>();
    /** state id to entity id to score value */
    private final Map<Integer, Map<Integer, Integer>> normalScores = new HashMap<Integer, Map<Integer, Integer>>();
    /** feature id to entity id to scores */
    private final Map<Integer, Map<Integer, List<NumericScore>>> numericScores = new HashMap<Integer, Map<Integer, List<NumericScore>>>();

    /**
     * May hold states of several features; a feature counts as chosen as soon as one of its states
     * is selected.
     */
    private final Set<Integer> selectedStates = new TreeSet<Integer>();
    /**
     * A feature with an input is matched by that value, and any of its selected states are
     * ignored.
     */
    private final Map<Integer, NumericInput> featureInputs = new TreeMap<Integer, NumericInput>();

    /**
     * Replaced by new sets on each recomputation, never changed in place, so changeSelection can
     * keep the old ones to count the differences.
     */
    private Set<Integer> remaining = new TreeSet<Integer>();
    private Set<Integer> available = new TreeSet<Integer>();

    public synchronized boolean isInit() {
        return init;
    }

    public void setAllowMisints(boolean allowMisints) {
        this.allowMisints = allowMisints;
    }

    public void setRetainUncerts(boolean retainUncerts) {
        this.retainUncerts = retainUncerts;
    }

    public void setMatchingType(byte matchingType) {
        this.matchingType = matchingType;
    }

    /**
     * Loads the selected key's data. On a database error the key stays uninitialised.
     */
    public synchronized void initKey(Context context) {
        // Clearing first keeps rows of a previously loaded key out of the new maps.
        closeKey();
        try {
            DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
            for (Entity entity : helper.getEntityDao().queryForAll()) {
                entityIds.add(entity.getId());
            }
            for (Feature feature : helper.getFeatureDao().queryForAll()) {
                featureTypes.put(feature.getId(), feature.getFeatureType());
                // Each feature's state list is created before the states are read, because every
                // state appends to its feature's list.
                featureStates.put(feature.getId(), new ArrayList<Integer>());
            }
            for (State state : helper.getStateDao().queryForAll()) {
                stateFeatures.put(state.getId(), state.getFeatureId());
                // A state whose feature id is not in the features table gets null here; the
                // NullPointerException is caught below and leaves the key closed.
                featureStates.get(state.getFeatureId()).add(state.getId());
                normalScores.put(state.getId(), new HashMap<Integer, Integer>());
            }
            for (NormalScore score : helper.getNormalScoreDao().queryForAll()) {
                // A score for a state id that is not loaded aborts the whole load the same way; a
                // second row for the same state and entity replaces the first.
                normalScores.get(score.getStateId()).put(score.getEntityId(), score.getValue());
            }
            for (NumericScore score : helper.getNumericScoreDao().queryForAll()) {
                // Numeric scores are grouped by feature and then by entity, because an entity may
                // have several score rows for one feature.
                Map<Integer, List<NumericScore>> byEntity = numericScores.get(score.getFeatureId());
                if (byEntity == null) {
                    numericScores.put(score.getFeatureId(), byEntity = new HashMap<Integer, List<NumericScore>>());
                }
                List<NumericScore> scores = byEntity.get(score.getEntityId());
                if (scores == null) {
                    byEntity.put(score.getEntityId(), scores = new ArrayList<NumericScore>());
                }
                scores.add(score);
            }
            // remaining must come before available, because separates iterates over remaining. No
            // selections exist at this point, so every entity remains.
            remaining = computeRemaining();
            available = computeAvailable();
            init = true;
        } catch (SQLException | RuntimeException e) {
            L.e(LOG_TAG, "initKey failed: " + e.getMessage(), e);
            closeKey();
        }
    }

    public synchronized void closeKey() {
        init = false;
        entityIds.clear();
        featureTypes.clear();
        stateFeatures.clear();
        featureStates.clear();
        normalScores.clear();
        numericScores.clear();
        selectedStates.clear();
        featureInputs.clear();
        // The sets are replaced, not cleared, as in changeSelection, so a set already handed out
        // for counting is never emptied.
        remaining = new TreeSet<Integer>();
        available = new TreeSet<Integer>();
    }

    public void restartKey(Context context) {
        synchronized (this) {
            selectedStates.clear();
            featureInputs.clear();
            remaining = computeRemaining();
            available = computeAvailable();
        }
        // Only "restart" is sent, with a null value; no discarded or restored counts are sent.
        fireEvent("restart", null);
    }

    /**
     * The same listener can be registered under several keys.
     */
    public void registerEventListener(AppEventManager.AppEventListener listener, String key) {
        eventManager.registerEventListener(listener, key);
    }

    public void unregisterEventListener(AppEventManager.AppEventListener listener) {
        eventManager.unregisterEventListener(listener);
    }

    //
    // Selections
    //

    public void selectState(Context context, int stateId) {
        // Selecting and unselecting both fire "state_selected" with the state id; a listener tells
        // them apart with isStateSelected.
        changeSelection("state_selected", stateId, true, null);
    }

    public void unselectState(Context context, int stateId) {
        changeSelection("state_selected", stateId, false, null);
    }

    /**
     * The input replaces any value already stored for the feature.
     */
    public void selectFeature(Context context, int featureId, NumericInput input) {
        changeSelection("feature_selected", featureId, true, input);
    }

    public void unselectFeature(Context context, int featureId) {
        changeSelection("feature_selected", featureId, false, null);
    }

    /**
     * Example: if remaining goes from {1,2,3} to {2,4}, the key event is fired first, then
     * entities_discarded 2 (ids 1 and 3) and entities_restored 1 (id 4).
     */
    private void changeSelection(String key, int id, boolean select, NumericInput input) {
        Set<Integer> oldRemaining;
        Set<Integer> oldAvailable;
        synchronized (this) {
            // Any key other than "state_selected" changes featureInputs.
            if ("state_selected".equals(key)) {
                if (select) {
                    selectedStates.add(id);
                } else {
                    selectedStates.remove(id);
                }
            } else if (select) {
                featureInputs.put(id, input);
            } else {
                featureInputs.remove(id);
            }
            // The old sets stay untouched because the recomputation builds new objects.
            oldRemaining = remaining;
            oldAvailable = available;
            remaining = computeRemaining();
            available = computeAvailable();
        }
        fireEvent(key, id);
        fireCount("entities_discarded", oldRemaining, remaining);
        fireCount("entities_restored", remaining, oldRemaining);
        fireCount("features_discarded", oldAvailable, available);
        fireCount("features_restored", available, oldAvailable);
    }

    /**
     * Sends the number of ids in before that are not in after, when there are any.
     */
    private void fireCount(String key, Set<Integer> before, Set<Integer> after) {
        // With before {5,6,7} and after {6}, the count is 2.
        int count = 0;
        for (Integer id : before) {
            if (!after.contains(id)) {
                count++;
            }
        }
        if (count > 0) {
            fireEvent(key, count);
        }
    }

    /**
     * The value is null for restart, the id for a selection, or a count.
     */
    private void fireEvent(String key, Object value) {
        eventManager.fireEvent(key, new AppEvent(value));
    }

    public synchronized boolean isStateSelected(int stateId) {
        return selectedStates.contains(stateId);
    }

    /**
     * A feature counts as chosen through a selected state of it or through a numeric input.
     */
    public synchronized boolean isFeatureSelected(int featureId) {
        return getChosenFeatures().contains(featureId);
    }

    /**
     * Null when no value is selected for the feature.
     */
    public synchronized NumericInput getFeatureInputValue(int featureId) {
        return featureInputs.get(featureId);
    }

    /**
     * An id that is not in the key gives false.
     */
    public synchronized boolean isEntityDiscarded(int entityId) {
        return entityIds.contains(entityId) && !remaining.contains(entityId);
    }

    //
    // Sets and counts
    //

    public synchronized Set<Integer> getEntitiesIdSet() {
        // These are copies, so callers may change them freely.
        return new TreeSet<Integer>(entityIds);
    }

    public synchronized Set<Integer> getEntitiesRemainingIdSet() {
        return new TreeSet<Integer>(remaining);
    }

    public synchronized int getEntitiesRemainingCount() {
        return remaining.size();
    }

    /**
     * The available features, grouping dividers included.
     */
    public synchronized Set<Integer> getFeaturesAvailableIdSet() {
        return new TreeSet<Integer>(available);
    }

    /**
     * The available features that can be picked: grouping dividers are not counted.
     */
    public synchronized int getFeaturesAvailableCount() {
        int count = 0;
        for (Integer featureId : available) {
            // Example: available {10,11,12} with 11 a divider gives 2.
            if (featureTypes.get(featureId) != 3) {
                count++;
            }
        }
        return count;
    }

    public synchronized Set<Integer> getFeaturesChosenIdSet() {
        return getChosenFeatures();
    }

    public synchronized int getFeaturesChosenCount() {
        return getChosenFeatures().size();
    }

    /**
     * A new set on each call: the features with an input plus the feature of each selected state.
     * Two states of one feature add it only once.
     */
    private Set<Integer> getChosenFeatures() {
        Set<Integer> chosen = new TreeSet<Integer>(featureInputs.keySet());
        for (Integer stateId : selectedStates) {
            chosen.add(stateFeatures.get(stateId));
        }
        return chosen;
    }

    //
    // Rules
    //

    /**
     * Scores 1 and 2 agree; 8 and 16 when misinterpretations are allowed; 4 when uncertainties
     * are retained.
     */
    private boolean agrees(int value) {
        switch (value) {
            case 1:
            case 2:
                return true;
            case 8:
            case 16:
                return allowMisints;
            case 4:
                return retainUncerts;
            default:
                return false;
        }
    }

    private boolean agreesWithState(int entityId, int stateId) {
        // An entity with no score row for the state disagrees with it.
        Integer value = normalScores.get(stateId).get(entityId);
        return value != null && agrees(value);
    }

    private boolean agreesWithValue(int entityId, int featureId, double value) {
        for (NumericScore score : getNumericScores(featureId, entityId)) {
            // The conditional is evaluated last. A score of 4 agrees with any value when
            // uncertainties are retained, with no range check. Score 1, and score 8 when
            // misinterpretations are allowed, agree only when the value lies within
            // outsideMin..outsideMax inclusive. For example, a range of 2 to 5 takes 5 but not
            // 5.1. One agreeing row is enough.
            if (score.getValue() == 4 ? retainUncerts
                    : (score.getValue() == 1 || (score.getValue() == 8 && allowMisints))
                    && score.getOutsideMin() <= value && value <= score.getOutsideMax()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing feature or entity gives an empty list, so that entity agrees with no value.
     */
    private List<NumericScore> getNumericScores(int featureId, int entityId) {
        Map<Integer, List<NumericScore>> byEntity = numericScores.get(featureId);
        List<NumericScore> scores = byEntity != null ? byEntity.get(entityId) : null;
        return scores != null ? scores : Collections.<NumericScore>emptyList();
    }

    private boolean agreesWithFeature(int entityId, int featureId) {
        NumericInput input = featureInputs.get(featureId);
        if (input != null) {
            return agreesWithValue(entityId, featureId, input.getValue());
        }
        // Example: states A and B of a feature are selected and the entity agrees only with A;
        // under MATCH_ALL, all is false and the entity is discarded, otherwise any is true and it
        // stays.
        boolean any = false;
        boolean all = true;
        for (Integer stateId : featureStates.get(featureId)) {
            if (selectedStates.contains(stateId)) {
                boolean agrees = agreesWithState(entityId, stateId);
                any |= agrees;
                all &= agrees;
            }
        }
        return matchingType == MATCH_ALL ? all : any;
    }

    /**
     * An entity stays only if it agrees with every chosen feature; with nothing chosen, every
     * entity remains.
     */
    private Set<Integer> computeRemaining() {
        Set<Integer> chosen = getChosenFeatures();
        Set<Integer> result = new TreeSet<Integer>();
        for (Integer entityId : entityIds) {
            boolean agrees = true;
            for (Integer featureId : chosen) {
                if (!agreesWithFeature(entityId, featureId)) {
                    agrees = false;
                    break;
                }
            }
            if (agrees) {
                result.add(entityId);
            }
        }
        return result;
    }

    /**
     * Dividers and chosen features are always available; any other feature only while it still
     * separates the remaining entities.
     */
    private Set<Integer> computeAvailable() {
        Set<Integer> chosen = getChosenFeatures();
        Set<Integer> result = new TreeSet<Integer>();
        for (Map.Entry<Integer, Byte> feature : featureTypes.entrySet()) {
            int featureId = feature.getKey();
            if (feature.getValue() == 3 || chosen.contains(featureId) || separates(featureId)) {
                result.add(featureId);
            }
        }
        return result;
    }

    /**
     * True when the remaining entities do not all agree with the same states, or the same
     * numeric ranges, of the feature.
     */
    private boolean separates(int featureId) {
        // Lists are equal when they hold the same elements in the same order. The loop stops at
        // the second distinct signature, and with zero or one remaining entity a feature never
        // separates.
        Set<Object> signatures = new HashSet<Object>();
        for (Integer entityId : remaining) {
            signatures.add(getSignature(entityId, featureId));
            if (signatures.size() > 1) {
                return true;
            }
        }
        return false;
    }

    private Object getSignature(int entityId, int featureId) {
        List<Object> signature = new ArrayList<Object>();
        // For a numeric feature, the signature lists the ranges the entity agrees with, or "?" for
        // a retained uncertain score. For other feature types, it lists the state ids the entity
        // agrees with.
        if (featureTypes.get(featureId) == 2) {
            for (NumericScore score : getNumericScores(featureId, entityId)) {
                if (score.getValue() == 4 && retainUncerts) {
                    signature.add("?");
                } else if (score.getValue() == 1 || (score.getValue() == 8 && allowMisints)) {
                    signature.add(score.getOutsideMin() + "-" + score.getOutsideMax());
                }
            }
        } else {
            for (Integer stateId : featureStates.get(featureId)) {
                if (agreesWithState(entityId, stateId)) {
                    signature.add(stateId);
                }
            }
        }
        return signature;
    }

    /**
     * The available, unchosen normal features, best first: the fewest entities expected to remain
     * after picking one of their states (the sum of n squared over the states, divided by the sum
     * of n, n being the remaining entities agreeing with the state), then by id.
     */
    public synchronized List<Integer> findBest(Context context) {
        // Example: a feature whose states match 3 and 1 remaining entities scores 10/4 = 2.5,
        // while one matching 2 and 2 scores 8/4 = 2 and ranks first. A feature where no remaining
        // entity agrees with any state (sum 0) is left out.
        final Map<Integer, Double> expected = new HashMap<Integer, Double>();
        Set<Integer> chosen = getChosenFeatures();
        for (Integer featureId : available) {
            if (featureTypes.get(featureId) != 1 || chosen.contains(featureId)) {
                continue;
            }
            double sum = 0;
            double squares = 0;
            for (Integer stateId : featureStates.get(featureId)) {
                int n = 0;
                for (Integer entityId : remaining) {
                    if (agreesWithState(entityId, stateId)) {
                        n++;
                    }
                }
                sum += n;
                squares += (double) n * n;
            }
            if (sum > 0) {
                expected.put(featureId, squares / sum);
            }
        }
        List<Integer> best = new ArrayList<Integer>(expected.keySet());
        Collections.sort(best, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Equal expectations are ordered by the smaller id, so the order is stable.
                int c = Double.compare(expected.get(a), expected.get(b));
                return c != 0 ? c : a.compareTo(b);
            }
        });
        return best;
    }

    /**
     * The normal and numeric features, in id order, on which the entities differ: their present
     * states (scores 1 and 2), or their normal ranges, are not all the same.
     */
    public synchronized List<Integer> differences(Context context, Set<Integer> entities) {
        // Uses raw scores only: allowMisints and retainUncerts are not applied, and numeric
        // features compare the normal range rather than the outside range.
        List<Integer> result = new ArrayList<Integer>();
        for (Map.Entry<Integer, Byte> feature : featureTypes.entrySet()) {
            int featureId = feature.getKey();
            if (feature.getValue() == 3) {
                continue;
            }
            // An entity with no present state gives an empty description, which still differs from
            // a non-empty one; fewer than two entities never differ.
            Set<List<Object>> descriptions = new HashSet<List<Object>>();
            for (Integer entityId : entities) {
                List<Object> description = new ArrayList<Object>();
                if (feature.getValue() == 2) {
                    for (NumericScore score : getNumericScores(featureId, entityId)) {
                        if (score.getValue() == 1) {
                            description.add(score.getNormalMin() + "-" + score.getNormalMax());
                        }
                    }
                } else {
                    for (Integer stateId : featureStates.get(featureId)) {
                        Integer value = normalScores.get(stateId).get(entityId);
                        if (value != null && (value == 1 || value == 2)) {
                            description.add(stateId);
                        }
                    }
                }
                descriptions.add(description);
            }
            if (descriptions.size() > 1) {
                result.add(featureId);
            }
        }
        return result;
    }
}
