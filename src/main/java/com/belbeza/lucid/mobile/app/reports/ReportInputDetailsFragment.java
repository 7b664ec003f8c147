/*
 * Binds the report details form to the Report held by the hosting ReportInputActivity, using the
 * same pause/resume cycle: each resume refills the widgets from the report and each pause copies
 * them back. The problem spinner lists the names of entities fetched by the player key's
 * remaining-id set, followed by an appended "other" string. Its initial selection is the entity
 * whose id came in the "entity_id" argument. The field spinner comes from a string array.
 * validateFields checks only the problem and variety widgets and returns string resource ids for
 * those found empty.
 */
package com.belbeza.lucid.mobile.app.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportInputDetailsFragment extends LucidFragment implements ReportConstants {

    private static final int INPUT_PROBLEM = R.id.input_problem;
    private static final int INPUT_VARIETY = R.id.input_variety;
    private static final int INPUT_FIELD = R.id.input_field;
    private static final int INPUT_LOCATION = R.id.input_location;
    private static final int INPUT_TREATMENTS = R.id.input_treatments;
    private static final int INPUT_COMMENTS = R.id.input_comments;
    private static final int INPUT_SELECTION_DATA = R.id.input_selection_data;

    private final String LOG_TAG = ReportInputDetailsFragment.class.getSimpleName();
    /**
     * Id of the entity to preselect in the problem spinner; -1 means none was requested.
     */
    private int mEntityId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d(LOG_TAG, "onActivityCreated, entered..");

        initProblemsSpinner();
        initSpinner(INPUT_FIELD, R.array.report_field_array);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without the key, the id stays -1 and no entity is preselected.
        if (getArguments() != null) {
            mEntityId = getArguments().getInt("entity_id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_input_details_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d(LOG_TAG, "onPause...");

        saveFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(LOG_TAG, "onResume...");

        resetFields();
    }

    /**
     * Resets all of the form fields.
     */
    public void resetFields() {
        Report report = ((ReportInputActivity) getActivity()).getReport();

        // This runs on each resume, after initProblemsSpinner, so the report's stored problem text
        // decides the selection; resetSpinnerInput picks position 0 when nothing matches.
        resetSpinnerInput(INPUT_PROBLEM, report.getProblem());
        resetSpinnerInput(INPUT_FIELD, report.getField());
        resetStringInput(INPUT_VARIETY, report.getVariety());
        resetStringInput(INPUT_LOCATION, report.getLocation());
        resetStringInput(INPUT_TREATMENTS, report.getTreatments());
        resetStringInput(INPUT_COMMENTS, report.getComments());
        resetBooleanInput(INPUT_SELECTION_DATA, report.getSendSelectionData());
    }

    /**
     * Saves each of the report inputs.
     */
    public void saveFields() {
        Report report = ((ReportInputActivity) getActivity()).getReport();

        report.setProblem(getSpinnerInput(INPUT_PROBLEM));
        report.setField(getSpinnerInput(INPUT_FIELD));
        report.setVariety(getStringInput(INPUT_VARIETY));
        report.setLocation(getStringInput(INPUT_LOCATION));
        report.setTreatments(getStringInput(INPUT_TREATMENTS));
        report.setComments(getStringInput(INPUT_COMMENTS));
        report.setSendSelectionData(getBooleanInput(INPUT_SELECTION_DATA));
    }

    /**
     * Performs validation of the inputs.
     *
     * @return the string resource ids of the validation errors found
     */
    public List<Integer> validateFields() {
        List<Integer> errors = new ArrayList<>();

        // The problem spinner always holds at least the appended "other" entry, so its selected
        // text comes from the entity names or that string.
        if (StringUtils.isEmpty(getSpinnerInput(INPUT_PROBLEM))) {
            errors.add(R.string.report_problem_invalid);
        }
        if (StringUtils.isEmpty(getStringInput(INPUT_VARIETY))) {
            errors.add(R.string.report_variety_invalid);
        }

        return errors;
    }

    /**
     * Builds an empty adapter and adds items one by one, because the entries come from the
     * database rather than a resource array.
     */
    private void initProblemsSpinner() {
        // Create the SpinnerAdapter with the entries from the DB
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.report_spinner_item,
                android.R.id.text1);

        adapter.setDropDownViewResource(R.layout.report_spinner_dropdown_item);

        // Now set the options
        int selected = -1;
        // index mirrors the adapter position, since names are added in list order before "other".
        // With entities A (id 5) and B (id 9) and mEntityId 9, selected becomes 1 and the adapter
        // holds A, B, other.
        int index = 0;

        for (Entity e : getEntities(true)) {
            adapter.add(e.getName());

            // Does current match desired?
            if (e.getId() == mEntityId) {
                // If two entities share the id, the later position wins.
                selected = index;
            }

            index++;
        }

        // Appending "other" last keeps entity positions at 0..n-1, matching the indexes counted
        // above.
        adapter.add(getResources().getString(R.string.report_problem_other));

        Spinner sp = getSpinner(INPUT_PROBLEM);
        sp.setAdapter(adapter);

        // With no match the spinner stays at its default first position.
        if (selected != -1) {
            sp.setSelection(selected);
        }

        // The spinner is shown only after its adapter is in place.
        sp.setVisibility(View.VISIBLE);
    }

    /**
     * remaining chooses between the player key's remaining-id set and its full id set, and the DAO
     * fetches the entities in that set.
     */
    private List<Entity> getEntities(boolean remaining) {
        List<Entity> entities;

        Set<Integer> filterSet;

        if (remaining) {
            filterSet = getPlayerKey().getEntitiesRemainingIdSet();
        } else {
            filterSet = getPlayerKey().getEntitiesIdSet();
        }

        try {
            entities = getHelper().getEntityDao().getEntities(filterSet);
        } catch (SQLException ex) {
            L.e(LOG_TAG, "exception fetching entities: " + ex.getMessage(), ex);
            entities = new ArrayList<>();
        }

        return entities;
    }

    private void initSpinner(int fieldId, int arrayId) {
        Spinner sp = getSpinner(fieldId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                arrayId,
                R.layout.report_spinner_item);

        adapter.setDropDownViewResource(R.layout.report_spinner_dropdown_item);
        sp.setAdapter(adapter);
    }

    private Boolean getBooleanInput(int id) {
        // The primitive from isChecked is boxed to match the report setter's Boolean.
        return getCheckBox(id).isChecked();
    }

    private String getSpinnerInput(int id) {
        return getSpinner(id).getSelectedItem().toString();
    }

    private String getStringInput(int id) {
        return getEditText(id).getText().toString().trim();
    }

    private void resetBooleanInput(int fieldId, boolean value) {
        getCheckBox(fieldId).setChecked(value);
    }

    private void resetSpinnerInput(int fieldId, String value) {
        Spinner sp = getSpinner(fieldId);
        // Unlike the contact form, a missing match falls back to position 0 instead of keeping the
        // current selection.
        int position = -1;

        for (int i = 0; i < sp.getCount(); i++) {
            final String current = sp.getItemAtPosition(i).toString();
            if (value.equals(current)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            sp.setSelection(position);
        } else {
            sp.setSelection(0);
        }
    }

    private void resetStringInput(int fieldId, String value) {
        getEditText(fieldId).setText(value);
    }

    private CheckBox getCheckBox(int id) {
        // These lookups go through getView(), so they work only while the fragment's view exists,
        // from onCreateView until it is destroyed.
        return (CheckBox) getView().findViewById(id);
    }

    private EditText getEditText(int id) {
        return (EditText) getView().findViewById(id);
    }

    private Spinner getSpinner(int id) {
        return (Spinner) getView().findViewById(id);
    }
}
