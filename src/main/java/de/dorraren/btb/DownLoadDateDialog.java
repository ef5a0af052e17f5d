/*
 * Shows a dialog with a date as text and reports the chosen date. The calendar icon opens a
 * DatePickerDialog that starts at the displayed date, or at today if the text does not parse, and
 * writes the picked date back as text. OK closes the dialog and, if a listener was set, parses the
 * text and passes the Date on. Cancel only closes it.
 */
package de.dorraren.btb;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorraren.btb.helper.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class DownLoadDateDialog extends Dialog {

    public interface DateDialogListener {
        void onOK(Date date);
    }
    /**
     * A shared no-op listener that marks "no listener set"; the OK handler compares against it by
     * identity and skips parsing when it is still in place.
     */
    private static DateDialogListener sDummyListener = new DateDialogListener() {
        @Override
        public void onOK(Date date) {
        }
    };

    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    private ImageView mImageViewCalendar;
    private Button mButtonOK;
    private Button mButtonCancel;

    private DateDialogListener mDateDialogListener = sDummyListener;

    public DownLoadDateDialog(Context context, String title) {
        super(context);
        setContentView(R.layout.dialog_download_date);
        // The window title comes from a fixed resource, while the title argument fills the text
        // view in the layout.
        setTitle(R.string.dialog_download_date_title_tb);

        mTextViewTitle = (TextView) findViewById(R.id.dialog_download_date_title);
        mTextViewTitle.setText(title);

        mTextViewDate = (TextView) findViewById(R.id.dialog_download_date_edit_value);
        mImageViewCalendar = (ImageView) findViewById(R.id.dialog_download_date_imageview_calendar);
        mButtonOK = (Button) findViewById(R.id.dialog_download_date_button_OK);
        mButtonCancel = (Button) findViewById(R.id.dialog_download_date_button_Cancel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_download_date_imageview_calendar) {
                    setDownloadDateByPicker();
                } else if (v.getId() == R.id.dialog_download_date_button_OK) {
                    DownLoadDateDialog.this.dismiss();
                    if (mDateDialogListener != sDummyListener) {
                        String strDate = mTextViewDate.getText().toString();
                        // The text was written by DateHelper.DateToString, through setDate or the
                        // picker, so DateFromString reads back the same format.
                        Date date = DateHelper.DateFromString(v.getContext(), strDate);
                        mDateDialogListener.onOK(date);
                    }
                } else if (v.getId() == R.id.dialog_download_date_button_Cancel) {
                    DownLoadDateDialog.this.dismiss();
                }
            }
        };
        mImageViewCalendar.setOnClickListener(listener);
        mButtonOK.setOnClickListener(listener);
        mButtonCancel.setOnClickListener(listener);
    }

    public void setDateDialogListener(DateDialogListener dateDialogListener) {
        this.mDateDialogListener = dateDialogListener;
    }

    public void setDate(Date date) {
        mTextViewDate.setText(DateHelper.DateToString(getContext(), date));
    }

    /**
     * Parses the displayed text again on each call instead of keeping a Date field.
     */
    public Date getDate() {
        String strDate = mTextViewDate.getText().toString();
        return DateHelper.DateFromString(getContext(), strDate);
    }

    private void setDownloadDateByPicker() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, and DateHelper.getDate is given a month starting
                // at 1; for example, March arrives as 2 and is passed as 3.
                int iMonth = monthOfYear + 1;

                mTextViewDate.setText(DateHelper.DateToString(getContext(), DateHelper.getDate(year, iMonth, dayOfMonth)));
            }
        };

        Calendar cal = Calendar.getInstance();
        int iDay = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH starts at 0, which is what DatePickerDialog expects for its month
        // argument.
        int iMonth = cal.get(Calendar.MONTH);
        int iYear = cal.get(Calendar.YEAR);

        // get selected date from form
        String strDate = mTextViewDate.getText().toString();
        Date date = DateHelper.DateFromString(getContext(), strDate);
        // Only a defined date replaces today's values; DateHelper.getMonth's result goes straight
        // to the picker, which reads it as a month starting at 0.
        if (!DateHelper.isDateUndef(date)) {
            iDay = DateHelper.getDay(date);
            iMonth = DateHelper.getMonth(date);
            iYear = DateHelper.getYear(date);
        }

        //on below line we are creating a variable for date picker dialog.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                // on below line we are passing context.
                getContext(),
                // on below line we are passing listener
                // and year, month and day.
                onDateSetListener, iYear, iMonth, iDay);
        // at last we are calling show
        // to display our date picker dialog.
        datePickerDialog.show();
    }
}
