/*
 * Binds a contact form to the Report held by the hosting ReportInputActivity. The form has name,
 * email and phone text boxes and a role spinner. The role spinner is filled from a string array
 * once the activity is created. Each resume copies the report's values into the widgets, and each
 * pause copies the trimmed widget values back, so the report keeps the user's input while this
 * view comes and goes. validateFields reads the widgets, not the report, and returns string
 * resource ids for an empty name, email or role.
 */
package com.belbeza.lucid.mobile.app.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportInputContactFragment extends LucidFragment implements ReportConstants {

    private static final int INPUT_NAME = R.id.input_contact_name;
    private static final int INPUT_EMAIL = R.id.input_contact_email;
    private static final int INPUT_PHONE = R.id.input_contact_phone;
    private static final int INPUT_ROLE = R.id.input_contact_role;

    private final String LOG_TAG = ReportInputContactFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d(LOG_TAG, "onActivityCreated, entered..");

        // The adapter must be set before onResume runs resetSpinnerInput, which searches the
        // adapter's items for the stored role.
        initSpinner(INPUT_ROLE, R.array.report_input_role_array);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_input_contact_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d(LOG_TAG, "onPause...");

        // Copying back on pause keeps edits in the shared Report when another screen takes over;
        // it reads through getView(), so the view must still exist here.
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
        // The cast ties this fragment to ReportInputActivity; any other host throws
        // ClassCastException.
        Report report = ((ReportInputActivity) getActivity()).getReport();

        resetStringInput(INPUT_NAME, report.getContactName());
        resetStringInput(INPUT_EMAIL, report.getContactEmail());
        resetStringInput(INPUT_PHONE, report.getContactPhone());
        // The role is stored as the entry's text, so it is restored by matching text rather than
        // position.
        resetSpinnerInput(INPUT_ROLE, report.getContactRole());
    }

    /**
     * Saves each of the report inputs.
     */
    public void saveFields() {
        Report report = ((ReportInputActivity) getActivity()).getReport();

        report.setContactName(getStringInput(INPUT_NAME));
        report.setContactEmail(getStringInput(INPUT_EMAIL));
        report.setContactPhone(getStringInput(INPUT_PHONE));
        report.setContactRole(getSpinnerInput(INPUT_ROLE));
    }

    /**
     * Performs validation of the inputs.
     *
     * @return the string resource ids of the validation errors found
     */
    public List<Integer> validateFields() {
        List<Integer> errors = new ArrayList<>();

        // Inputs are trimmed first, so a name of only spaces is checked as an empty string; errors
        // accumulate in field order, so several can be returned at once.
        if (StringUtils.isEmpty(getStringInput(INPUT_NAME))) {
            errors.add(R.string.report_contact_name_invalid);
        }
        if (StringUtils.isEmpty(getStringInput(INPUT_EMAIL))) {
            errors.add(R.string.report_contact_email_invalid);
        }
        if (StringUtils.isEmpty(getSpinnerInput(INPUT_ROLE))) {
            errors.add(R.string.report_contact_role_invalid);
        }

        return errors;
    }

    private EditText getEditText(int id) {
        return (EditText) getView().findViewById(id);
    }

    private Spinner getSpinner(int id) {
        return (Spinner) getView().findViewById(id);
    }

    private String getSpinnerInput(int id) {
        return getSpinner(id).getSelectedItem().toString();
    }

    private String getStringInput(int id) {
        // Trimming here means stored and validated values never carry leading or trailing spaces.
        return getEditText(id).getText().toString().trim();
    }

    private void initSpinner(int fieldId, int arrayId) {
        Spinner sp = getSpinner(fieldId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                arrayId,
                R.layout.report_spinner_item);

        // The closed spinner and its dropdown use separate item layouts.
        adapter.setDropDownViewResource(R.layout.report_spinner_dropdown_item);
        sp.setAdapter(adapter);
    }

    private void resetSpinnerInput(int fieldId, String value) {
        Spinner sp = getSpinner(fieldId);

        // Linear exact-text search; for a stored role equal to the third entry, index 2 is
        // selected. With no match the spinner keeps its current selection.
        for (int i = 0; i < sp.getCount(); i++) {
            final String current = sp.getItemAtPosition(i).toString();
            if (value.equals(current)) {
                sp.setSelection(i);
                break;
            }
        }
    }

    private void resetStringInput(int fieldId, String value) {
        getEditText(fieldId).setText(value);
    }
}
