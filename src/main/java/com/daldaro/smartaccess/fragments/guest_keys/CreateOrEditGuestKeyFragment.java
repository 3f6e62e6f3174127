/*
 * Builds the form for creating a new guest key or changing the validity window of an existing one,
 * and sends it to the server. onCreateView picks the mode from the arguments. Without arguments
 * the four date and time fields start at the current moment. With arguments, which
 * GuestKeysFragment.editToken passes, the fields are filled from the stored key and the guest
 * fields are locked. Pressing done runs validateInputFields, which checks the input and then calls
 * either createNewKey or updateExistingKey. Both show a progress dialog and queue a request; on
 * success they post a MessageEvent and pop this fragment off the back stack. Every date travels as
 * text in MM/dd/yyyy HH:mm:ss form, made by joining a date field and its time field with one
 * space.
 */
package com.daldaro.smartaccess.fragments.guest_keys;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.events.MessageEvent;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrEditGuestKeyFragment extends Fragment {
    private static final String TAG = "CreateOrEditFragment";
    /**
     * Date and time are kept in separate fields, and every check and request joins a date field
     * with its time field, so each pair must hold MM/dd/yyyy and HH:mm:ss text.
     */
    private EditText validFromDate, validFromTime, validToDate, validToTime, email, username;
    private Switch noExpirationSwitch;
    private TextView activeTo, activeFrom;
    private ProgressDialog spinnerDialog;
    /**
     * Set only when arguments are present; it picks updateExistingKey over createNewKey and lifts
     * the rule that a new key may not start more than a day in the past.
     */
    private boolean isUpdatingKey = false;
    /**
     * Id of the key being edited, sent as tokenId by updateExistingKey; it stays null in create
     * mode.
     */
    private String tokenId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_guest_key, container, false);

        validFromDate = view.findViewById(R.id.validFromDate);
        validFromTime = view.findViewById(R.id.validFromTime);
        validToDate = view.findViewById(R.id.validToDate);
        validToTime = view.findViewById(R.id.validToTime);
        email = view.findViewById(R.id.enter_guest_email);
        username = view.findViewById(R.id.enter_guest_username);
        noExpirationSwitch = view.findViewById(R.id.noExpirationSwitch);
        activeTo = view.findViewById(R.id.activeTo);
        activeFrom = view.findViewById(R.id.activeFrom);
        view.findViewById(R.id.button_done).setOnClickListener(v -> validateInputFields());
        // Cancel leaves the form without sending anything.
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        // No arguments means a new key, so both ends start at the current date and time and the
        // user moves them from there.
        if (getArguments() == null) {
            validFromDate.setText(formatDate(new Date()));
            validFromTime.setText(formatTime(new Date()));
            validToDate.setText(formatDate(new Date()));
            validToTime.setText(formatTime(new Date()));
        } else {
            tokenId = getArguments().getString(GuestKeysFragment.TOKEN_ID);
            isUpdatingKey = true;

            String dateFrom = getArguments().getString(GuestKeysFragment.VALID_FROM_DATE_KEY);
            // The stored value is expected as "date time" with a single space, so index 0 holds
            // the MM/dd/yyyy part and index 1 the HH:mm:ss part.
            String[] fromDate = dateFrom.split(" ");

            Date fromDateObject = stringToDate(dateFrom);
            Date today = new Date();

            // A key whose start has already passed keeps that start: the from fields are disabled,
            // so only the end can move.
            if (fromDateObject.getTime() < today.getTime()) {
                disableDateFromChanges();
            }
            String[] toDate = getArguments().getString(GuestKeysFragment.VALID_TO_DATE_KEY).split(" ");
            validFromDate.setText(fromDate[0]);
            validFromTime.setText(fromDate[1]);
            validToDate.setText(toDate[0]);
            validToTime.setText(toDate[1]);
            username.setText(getArguments().getString(GuestKeysFragment.GUEST_NAME_KEY));
            // Guest name and email are locked when editing, and updateExistingKey does not send
            // them.
            username.setEnabled(false);
            email.setText(getArguments().getString(GuestKeysFragment.GUEST_EMAIL_KEY));
            email.setEnabled(false);
        }

        // Clicking one of these fields opens a picker that overwrites its text; a disabled field
        // gets no clicks, so locked start fields cannot be changed this way.
        showDatePicker(validFromDate);
        showTimePicker(validFromTime);
        showDatePicker(validToDate);
        showTimePicker(validToTime);
        // The switch state is also read again at validation and send time, not only here.
        noExpirationSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> setNoExpirationState(isChecked));
        return view;
    }

    /**
     * Greys out and disables both start fields and their label, used when an edited key has
     * already begun.
     */
    private void disableDateFromChanges() {
        validFromDate.setEnabled(false);
        validFromTime.setEnabled(false);
        validFromDate.setTextColor(getResources().getColor(R.color.middleGrey));
        validFromTime.setTextColor(getResources().getColor(R.color.middleGrey));
        activeFrom.setTextColor(getResources().getColor(R.color.middleGrey));
    }

    /**
     * When checked, the end fields are disabled and greyed; when unchecked they are enabled again
     * in the darker colour.
     */
    private void setNoExpirationState(boolean isChecked) {
        validToDate.setEnabled(!isChecked);
        validToDate.setTextColor(isChecked ? getResources().getColor(R.color.middleGrey) : getResources().getColor(R.color.darkGrey));
        validToTime.setEnabled(!isChecked);
        validToTime.setTextColor(isChecked ? getResources().getColor(R.color.middleGrey) : getResources().getColor(R.color.darkGrey));
        activeTo.setTextColor(isChecked ? getResources().getColor(R.color.middleGrey) : getResources().getColor(R.color.darkGrey));

    }

    private void showDatePicker(EditText editText) {

        // Each field gets its own Calendar, captured by both lambdas: a pick updates it, so the
        // next dialog opens on the last picked date instead of today.
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Same pattern as formatDate, so stringToDate can parse the result.
            String myFormat = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            editText.setText(sdf.format(calendar.getTime()));

        };

        editText.setOnClickListener(view -> new DatePickerDialog(getActivity(), date, calendar
                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show());

    }

    private void showTimePicker(EditText editText) {

        // Pads hour and minute to two digits and always writes zero seconds, e.g. h=9, m=5 gives
        // 09:05:00.
        TimePickerDialog.OnTimeSetListener dateTime = (timePicker, h, m) -> {

            String hour = "";
            if (h < 10) {
                hour += "0";
            }

            String minutes = m < 10 ? "0" + m : "" + m;
            String seconds = "00";

            editText.setText(hour + h + ":" + minutes + ":" + seconds);
        };

        // Built once per field with 12:00 in 24-hour mode as its start; it is not set from the
        // field's current text.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), dateTime, 12, 0, true);

        editText.setOnClickListener(view -> timePickerDialog.show());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return sdf.format(date);
    }

    private String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return sdf.format(date);
    }

    /**
     * Zeroes only seconds and milliseconds; used for the one-day look-back limit in
     * validateInputFields.
     */
    private Date normalizeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /**
     * Returns null when the text does not match MM/dd/yyyy HH:mm:ss, and validateInputFields then
     * skips every date check for that attempt.
     */
    private Date stringToDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        try {
            return format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void validateInputFields() {

        // Old errors are cleared first so only the problems of this attempt show.
        validFromDate.setError(null);
        validFromTime.setError(null);
        validToDate.setError(null);
        validToTime.setError(null);
        email.setError(null);
        username.setError(null);
        boolean cancel = false;
        // When several fields fail, the last failing check takes focus, so an empty username wins
        // focus over an email error.
        View focusView = null;
        String theEmail = email.getText().toString();
        // thePass holds the username text.
        String thePass = username.getText().toString();

        if (TextUtils.isEmpty(theEmail)) {
            email.setError("Please enter email.");
            focusView = email;
            cancel = true;
        }

        // The entered email is compared with the signed-in user's stored email in lower case, so
        // the own address is refused in any casing.
        String current = Storage.getString("users_email", "");
        current = current.toLowerCase();
        String compareEmail = theEmail.toLowerCase();

        if (compareEmail.equals(current)) {
            email.setError("You cannot create key for yourself.");
            focusView = email;
            cancel = true;
        }

        if (TextUtils.isEmpty(thePass)) {
            username.setError("Please enter username.");
            focusView = username;
            cancel = true;
        }
        String dateFrom = validFromDate.getText().toString() + " " + validFromTime.getText().toString();
        String dateTo = validToDate.getText().toString() + " " + validToTime.getText().toString();

        Date from = stringToDate(dateFrom);
        Date to = stringToDate(dateTo);

        if (from != null && to != null) {
            // All three end checks are skipped while the no-expiration switch is on, because the
            // end fields are then replaced when sending.
            if (from.getTime() > to.getTime() && !noExpirationSwitch.isChecked()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.dates_incorrect), Toast.LENGTH_SHORT).show();
                cancel = true;
            }

            if (from.getTime() == to.getTime() && !noExpirationSwitch.isChecked()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.dates_incorrect_too_short), Toast.LENGTH_SHORT).show();
                cancel = true;
            }
            Date today = new Date();
            // The end must lie at least one hour after now: with now at 10:00, an end at 10:30 is
            // rejected and one at 11:05 passes.
            today = new Date(today.getTime() + (60 * 60 * 1000));
            if (today.getTime() > to.getTime() && !noExpirationSwitch.isChecked()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.dates_incorrect_too_near), Toast.LENGTH_SHORT).show();
                cancel = true;
            }

            Date currentDate = normalizeDate(new Date());

            // New keys only: the start may be at most 24 hours before now with seconds dropped.
            // With now 10:00:30 counted as 10:00:00, a start on the previous day at 10:00:00
            // passes, while one at 09:59:00 is 24h 1m back and fails.
            if (!isUpdatingKey && (currentDate.getTime() - from.getTime()) > ((60 * 60 * 1000) * 24)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.dates_incorrect_too_long), Toast.LENGTH_SHORT).show();
                cancel = true;
            }
        }


        // Every check runs before this point, so several toasts can show at once, and nothing is
        // sent.
        if (cancel) {
            if (focusView != null)
                focusView.requestFocus();
        } else {
            // The dialog must exist before either send method runs, since their callbacks dismiss
            // it.
            spinnerDialog = ProgressDialog.show(getContext(), "", "Creating access key in progress...", true);
            if (isUpdatingKey) {
                updateExistingKey();
            } else {
                createNewKey();
            }
        }
    }

    private void createNewKey() {
        JSONObject data = new JSONObject();

        try {
            String validFrom = validFromDate.getText().toString() + " " + validFromTime.getText().toString();
            String validUntil;

            if (!noExpirationSwitch.isChecked()) {
                validUntil = validToDate.getText().toString() + " " + validToTime.getText().toString();
            } else {
                // With no expiration, this fixed far-future value replaces the end, in the same
                // text format as the fields.
                validUntil = "12/31/2220 11:59:59";
            }

            data.put("valid_from", validFrom);
            data.put("valid_until", validUntil);
            data.put("guest", username.getText().toString());
            data.put("guest_email", email.getText().toString());
            data.put("sip_id", Storage.getString("sip_id", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        WLJsonRequest request = VouchersRequestService.generateNewGuestTimestampedAccessVoucher(SmartAccessApplication.getAppContext(), data,
                response -> {

                    Log.i(TAG, "Created Guest Access Code Voucher: " + response.toString());

                    Toast.makeText(SmartAccessApplication.getAppContext(), SmartAccessApplication.getAppContext().getString(R.string.sip_success_adding), Toast.LENGTH_SHORT).show();

                    spinnerDialog.dismiss();
                    // The MessageEvent makes a started GuestKeysFragment reload its list; then
                    // this form is popped.
                    EventBus.getDefault().post(new MessageEvent());
                    getActivity().getSupportFragmentManager().popBackStack();
                }, error -> {

            android.util.Log.d(TAG, "sendRequest: " + "ERROR: " + error.getMessage());
            spinnerDialog.dismiss();

            JSONObject responseObject = null;

            try {
                // The error message is expected to be a JSON object holding error_code; if it is
                // not, the JSONException is only logged and no toast shows.
                responseObject = new JSONObject(String.valueOf(error.getMessage()));
                String errorCode = responseObject.getString("error_code");
                android.util.Log.d(TAG, "onErrorResponse:" + responseObject.toString());
                // When the app has its error table, the code is mapped to a message. Otherwise
                // serErrorCodes is called and a generic toast shows.
                if (((SmartAccessApplication) getActivity().getApplication()).errorCodesGiven) {
                    Toast.makeText(getContext(), ((SmartAccessApplication) getActivity().getApplication()).getErrorCodes().getString(errorCode), Toast.LENGTH_LONG).show();
                } else {
                    ((SmartAccessApplication) getActivity().getApplication()).serErrorCodes();
                    Toast.makeText(getContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }

    private void updateExistingKey() {
        JSONObject postData = new JSONObject();
        try {
            String validFrom = validFromDate.getText().toString() + " " + validFromTime.getText().toString();
            String validUntil;

            if (!noExpirationSwitch.isChecked()) {
                validUntil = validToDate.getText().toString() + " " + validToTime.getText().toString();
            } else {
                validUntil = "12/31/2220 11:59:59";
            }
            // Only the id and the two ends are sent, so guest name and email cannot change through
            // an edit.
            postData.put("tokenId", tokenId);
            postData.put("valid_from", validFrom);
            postData.put("valid_until", validUntil);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shows again the dialog that validateInputFields has already opened.
        spinnerDialog.show();
        WLJsonRequest request = VouchersRequestService.editTimestampedAccessToken(getActivity(), postData, response -> {
            android.util.Log.d(TAG, "updateExistingKey success");
            spinnerDialog.dismiss();
            EventBus.getDefault().post(new MessageEvent());
            getActivity().getSupportFragmentManager().popBackStack();
        }, error -> {
            android.util.Log.d(TAG, "updateExistingKey error: " + error.getMessage());
            spinnerDialog.dismiss();
            // Unlike createNewKey, the error body is not parsed; one fixed message shows.
            Toast.makeText(getActivity(), getString(R.string.error_updating_token), Toast.LENGTH_SHORT).show();
        });
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }
}
