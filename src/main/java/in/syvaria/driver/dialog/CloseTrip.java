/*
 * Shows a two-button alert asking whether the trip being closed was single or double sided, and
 * reports the answer through a callback. The host calls setOnClosingTripSelectedListener before
 * showing the dialog. onCreateDialog then wires each button to pass SINGLE_SIDE or DOUBLE_SIDE to
 * that listener.
 */
package in.syvaria.driver.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A dialog asking the user about the type of trip when closing it.
 *
 */
public class CloseTrip extends DialogFragment {

    public static final int SINGLE_SIDE = 0;
    public static final int DOUBLE_SIDE = 1;

    public interface OnClosingTripSelectedListener {
        void onClosingTripSelected(int tripType);
    }

    /**
     * This is a plain field, so it stays null unless it is set on this instance. The click
     * handlers check for null and, when it is null, the button only closes the dialog.
     */
    OnClosingTripSelectedListener onClosingTripSelectedListener;

    public void setOnClosingTripSelectedListener(OnClosingTripSelectedListener onClosingTripSelectedListener) {
        this.onClosingTripSelectedListener = onClosingTripSelectedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Type Of Trip")
                .setPositiveButton("SingleSide", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(onClosingTripSelectedListener != null){
                            onClosingTripSelectedListener.onClosingTripSelected(SINGLE_SIDE);
                        }
                    }
                })
                .setNegativeButton( "Double Side", new DialogInterface.OnClickListener() {
                    // The negative button carries a real choice, not a cancel. Closing the dialog
                    // with back or a touch outside it therefore sends no value at all.
                    public void onClick(DialogInterface dialog, int id) {
                        if(onClosingTripSelectedListener != null){
                            onClosingTripSelectedListener.onClosingTripSelected(DOUBLE_SIDE);
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
