package otr.ontrack_parents.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import otr.ontrack_parents.R;

/**
 * Dialog holding a date picker. The int given to newInstance is handed back unchanged, together
 * with the picker, when the user confirms.
 */
public class DatePickerDialog extends DialogFragment {

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface DatePickerDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, DatePicker datePicker, int value);

    }

    DatePickerDialogListener listener;

    private DatePicker datePicker;
    private int value;
    private static final String VALUE = "VALUE";

    /**
     * The value goes into the arguments bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static DatePickerDialog newInstance(int value){
        DatePickerDialog f = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(VALUE, value);
        f.setArguments(args);
        return f;
    }

    // Override the Fragment.onAttach() method to instantiate the DatePickerDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read at attach time, before the dialog is built, so value is already set when the
        // confirm button can be pressed.
        value = getArguments().getInt(VALUE);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DatePickerDialogListener so we can send events to the host
            listener = (DatePickerDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DatePickerDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.request_date);

        View dialogView = inflater.inflate(R.layout.dialog_date_picker, null);
        datePicker = dialogView.findViewById(R.id.requestDate);

        builder.setView(dialogView).setPositiveButton(R.string.confirm_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Passes the picker itself rather than a date, so the listener reads the chosen
                // date from it.
                listener.onDialogPositiveClick(DatePickerDialog.this, datePicker, value);
                // Closed only after the listener returns, so the picker is still live during the
                // callback.
                DatePickerDialog.this.getDialog().cancel();
            }
        });


        return builder.create();
    }

}
