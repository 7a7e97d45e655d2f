/*
 * Collects a ticket request (ticket count, names, birthdate, phone, email and wanted date) and
 * hands it to an email app as a prefilled plain-text message. onCreate wires the fields and starts
 * a feed download. When the feed arrives, onFeedDownloadSuccess parses the recipient address into
 * mTicketRequestFeed and enables the submit button. The two date fields can't be typed into; they
 * open managed date-picker dialogs, whose listeners write into the shared Date fields that
 * validate and sendEmail read later. Submitting runs validate, which shows an alert on failure,
 * and then sendEmail; the activity finishes when the email chooser returns.
 */
package com.ixravia.oneohsix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketRequestActivity extends BaseActivity {
   @SuppressWarnings("unused")
   private static final String TAG = TicketRequestActivity.class.getSimpleName();
   /**
    * Upper bound for the ticket count field; the watcher installed in onCreate clamps entries into
    * 1..MAX_TICKETS.
    */
   private static final int MAX_TICKETS = 4;
   /**
    * Applicants must be at least this many years old; onCreate turns it into mMinimumBirthdate,
    * which validate compares against.
    */
   private static final int MIN_AGE_YEARS = 16;
   /**
    * Request code that onActivityResult matches in order to finish after the email chooser
    * returns.
    */
   private static final int REQ_CODE_EMAIL_CHOOSER = 590;
   /**
    * Dialog ids passed to showDialog and dispatched in onCreateDialog.
    */
   private static final int DIALOG_BIRTHDATE = 1;
   private static final int DIALOG_DATE_WANTED = 2;
   private static final int DIALOG_VALIDATE_ERROR = 3;
   /**
    * Lead time added to today for the default wanted date, e.g. today plus 4 weeks.
    */
   private static final long ALLOW_WEEKS_FOR_CONFIRMATION = 4;
   private EditText mNumberOfTickets;
   private EditText mFirstName;
   private EditText mLastName;
   private EditText mBirthdateView;
   /**
    * Today minus MIN_AGE_YEARS; any birthdate after it is too young.
    */
   private Date mMinimumBirthdate;
   /**
    * Picked birthdate, changed in place by mBirthdateSetListener; it starts equal to
    * mMinimumBirthdate.
    */
   private Date mBirthdate;
   private EditText mDateWantedView;
   private Date mDateWanted;
   private EditText mPhone;
   private EditText mEmail;
   private Button mSubmitButton;
   private String mFeedUrl;
   private TicketRequestFeed mTicketRequestFeed;
   /**
    * String resource id shown by the validation alert; validate sets it before showing the dialog.
    */
   private int mValidateMessage= R.string.ticket_validate_fill_all_fields;
   /**
    * Formats dates as month-day-year with two-digit month and day, e.g. March 7 2005 becomes
    * 03-07-2005.
    */
   private SimpleDateFormat mDateFormatter = new SimpleDateFormat("MM-dd-yyyy");

   /**
    * Clamps a numeric field into [mLowerLimit, mUpperLimit] after each edit. Editing s inside
    * afterTextChanged fires the watcher again, but that second pass ends at once: after clear()
    * the text is empty, and after append() the value is in range. With limits 1 and 4, typing 7
    * leaves 4 and typing 0 leaves 1.
    */
   private class NumericRangeCheckTextWatcher implements TextWatcher {
      int mLowerLimit = 0;
      int mUpperLimit = 1;

      public NumericRangeCheckTextWatcher(int lowerLimit, int upperLimit ) {
         mLowerLimit = lowerLimit;
         mUpperLimit = upperLimit;
      }

      @Override
      public void afterTextChanged(Editable s) {
         if ( s.length() > 0 ) {
            try {
               // Text that doesn't parse as an int, including a number beyond the int range, is
               // cleared in the catch.
               int number = Integer.parseInt(s.toString());
               if ( number < mLowerLimit ) {
                  s.clear();
                  s.append(Integer.toString(mLowerLimit));
               } else if ( number > mUpperLimit ) {
                  s.clear();
                  s.append(Integer.toString(mUpperLimit));
               }
            } catch (NumberFormatException e) {
               s.clear();
            }
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
   }

   /**
    * Writes the picker's result into mBirthdate in place, so validate and sendEmail see the chosen
    * value. The deprecated Date setters take the year minus 1900: picking 2005 stores 105, and
    * onCreateDialog adds the 1900 back.
    */
   private DatePickerDialog.OnDateSetListener mBirthdateSetListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
         // ugly hack here
         // Java deprecated these (rightfully) so year of 2000 is year 100
         // but month is 0 based
         mBirthdate.setYear(year - 1900);
         mBirthdate.setMonth(monthOfYear);
         mBirthdate.setDate(dayOfMonth);
         // Filling the view's text is what makes the field count as filled in validate; the hint
         // set in onCreate doesn't count.
         mBirthdateView.setText(mDateFormatter.format(mBirthdate));
         mPhone.requestFocus();
      }
   };

   /**
    * Works like the birthdate listener but for the wanted date, and then moves focus to the ticket
    * count field.
    */
   private DatePickerDialog.OnDateSetListener mDateWantedSetListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
         // ugly hack here
         // Java deprecated these (rightfully) so year of 2000 is year 100
         // but month is 0 based
         mDateWanted.setYear(year - 1900);
         mDateWanted.setMonth(monthOfYear);
         mDateWanted.setDate(dayOfMonth);
         mDateWantedView.setText(mDateFormatter.format(mDateWanted));
         mNumberOfTickets.requestFocus();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      setContentView(R.layout.activity_ticket_request);
      setCustomTitle(this);

      mNumberOfTickets = (EditText) findViewById(R.id.ticket_number_of_tickets);
      mNumberOfTickets.addTextChangedListener(new NumericRangeCheckTextWatcher(1, MAX_TICKETS));
      mFirstName = (EditText) findViewById(R.id.ticket_first_name);
      mLastName = (EditText) findViewById(R.id.ticket_last_name);

      mBirthdateView = (EditText) findViewById(R.id.ticket_birthdate);
      // Only the picker sets a date: without a key listener no key or soft keyboard types into it.
      mBirthdateView.setKeyListener(null);
      // Subtracting years through the deprecated setYear keeps the month and day, giving today's
      // date 16 years back.
      mMinimumBirthdate = new Date();
      mMinimumBirthdate.setYear(mMinimumBirthdate.getYear() - MIN_AGE_YEARS);
      // clone minimum birthdate to get current underlying year
      mBirthdate = new Date();
      // Copying the time gives mBirthdate its own Date equal to the minimum. The picker then opens
      // there, and the listener's in-place edits leave mMinimumBirthdate unchanged.
      mBirthdate.setTime(mMinimumBirthdate.getTime());
      mBirthdateView.setHint(mDateFormatter.format(mBirthdate));
      // Focusing the field opens the picker instead of a keyboard.
      mBirthdateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override public void onFocusChange(View v, boolean hasFocus) {
            if ( hasFocus ) {
               showDialog(DIALOG_BIRTHDATE);
            }
         }
      });
      mBirthdateView.setOnKeyListener(new View.OnKeyListener() {
         @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Any key except back opens the picker. Returning false leaves the key unconsumed, so
            // the EditText still handles it, though it types nothing.
            if ( keyCode != KeyEvent.KEYCODE_BACK) {
               showDialog(DIALOG_BIRTHDATE);
            }
            return false;
         }
      });

      mPhone = (EditText) findViewById(R.id.ticket_phone);
      mEmail = (EditText) findViewById(R.id.ticket_email);

      mDateWantedView = (EditText) findViewById(R.id.ticket_date_wanted);
      // As with the birthdate, only the picker sets this field.
      mDateWantedView.setKeyListener(null);
      mDateWanted = new Date();
      long dateMillis = mDateWanted.getTime();
      // Default wanted date is now plus ALLOW_WEEKS_FOR_CONFIRMATION weeks, moved to Monday if it
      // falls on a weekend.
      dateMillis += DateUtils.WEEK_IN_MILLIS * ALLOW_WEEKS_FOR_CONFIRMATION;
      mDateWanted = new Date(dateMillis);
      mDateWanted = movePastWeekend(mDateWanted);
      mDateWantedView.setHint(mDateFormatter.format(mDateWanted));
      mDateWantedView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override public void onFocusChange(View v, boolean hasFocus) {
            if ( hasFocus ) {
               showDialog(DIALOG_DATE_WANTED);
            }
         }
      });
      mDateWantedView.setOnKeyListener(new View.OnKeyListener() {
         @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ( keyCode != KeyEvent.KEYCODE_BACK) {
               showDialog(DIALOG_DATE_WANTED);
            }
            return false;
         }
      });

      mSubmitButton = (Button) findViewById(R.id.ticket_submit);
      mSubmitButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Email is sent only when every field is filled and the age check passes.
            if ( validate() ) {
               sendEmail();
            }
         }
      });

      // The download result comes back through onFeedDownloadSuccess, matched on mFeedUrl.
      mFeedUrl = ConfigFeed.getUrl(this, ConfigFeed.Feed.TICKET_REQUEST_FEED);
      FeedDownloadService.downloadFeed(this, mFeedUrl);
   }

   /**
    * Builds the alert from whatever mValidateMessage holds when the dialog is created; the OK
    * button only dismisses it.
    */
   private Dialog validateAlertDialog() {
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(R.string.ticket_validate_title);
      alertDialog.setMessage(getString(mValidateMessage));
      alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      return alertDialog;
   }

   private boolean validate() {
      boolean valid = true;
      // Managed dialogs are cached per id, so removing this one first makes the next showDialog
      // rebuild the alert with the current message.
      removeDialog(DIALOG_VALIDATE_ERROR);
      if ( mFirstName.getText().length() == 0 || mLastName.getText().length() == 0 || mBirthdateView.getText().length() == 0 ||
            mPhone.getText().length() == 0 || mEmail.getText().length() == 0 ||
            mDateWantedView.getText().length() == 0 || mNumberOfTickets.getText().length() == 0 ) {
         valid = false;
         mValidateMessage = R.string.ticket_validate_fill_all_fields;
         showDialog(DIALOG_VALIDATE_ERROR);
      } else if ( mBirthdate.after(mMinimumBirthdate) ){
         valid = false;
         mValidateMessage = R.string.ticket_validate_minimum_age;
         showDialog(DIALOG_VALIDATE_ERROR);
      }
      return valid;
   }

   /**
    * Builds an ACTION_SEND intent addressed to the feed's email, with one "Label: value" line per
    * field, and opens it through a chooser so the user picks the mail app. Both dates come from
    * the Date fields rather than the view text, formatted as MM-dd-yyyy.
    */
   private void sendEmail() {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ticket_email_subject));
      String[] recipients = {mTicketRequestFeed.email};
      emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients );

      String message = "First Name: " + mFirstName.getText();
      message += "\nLast Name: " + mLastName.getText();
      message += "\nBirthdate: " + mDateFormatter.format(mBirthdate);
      message += "\nPhone: " + mPhone.getText();
      message += "\nEmail: " + mEmail.getText();
      message += "\nDate Wanted: " + mDateFormatter.format(mDateWanted);
      message += "\nNumber Of Tickets: " + mNumberOfTickets.getText();
      message += "\n";
      emailIntent.putExtra(Intent.EXTRA_TEXT, message );

      startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.email_chooser_title)), REQ_CODE_EMAIL_CHOOSER);
   }

   @Override 
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the chooser ends the activity whatever the result code.
      if ( requestCode == REQ_CODE_EMAIL_CHOOSER ) {
         finish();
      }
      // always call parent to process onActivityResult
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   @SuppressWarnings("deprecation")  // supposedly date pickers were deprecated by problem is still called so lets just use it
   protected Dialog onCreateDialog(int id) {
      Dialog retVal;
      switch ( id ) {
         case DIALOG_BIRTHDATE:
            retVal = new DatePickerDialog(this, mBirthdateSetListener, mBirthdate.getYear() + 1900,
                  mBirthdate.getMonth(), mBirthdate.getDate());
            break;
         case DIALOG_DATE_WANTED:
            retVal = new DatePickerDialog(this, mDateWantedSetListener, mDateWanted.getYear() + 1900,
                  mDateWanted.getMonth(), mDateWanted.getDate());
            break;
         case DIALOG_VALIDATE_ERROR:
            retVal = validateAlertDialog();
            break;
         default:
            retVal = super.onCreateDialog(id);
            break;
      }
      return retVal;
   }

   /**
    * Moves a Saturday forward two days and a Sunday one day, so both land on Monday; other days
    * are returned unchanged. Adding whole-day millis keeps the time of day.
    */
   private Date movePastWeekend(Date sourceDate) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(sourceDate);
      if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
         calendar.setTimeInMillis(calendar.getTimeInMillis() + ( 2 * DateUtils.DAY_IN_MILLIS));
      } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
         calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
      }
      return calendar.getTime();
   }

   @Override
   protected void onFeedDownloadSuccess(String feedKey, int downloadStatus, String jsonFeed) {
      if ( mFeedUrl.equals(feedKey) ) {
         try {
            mTicketRequestFeed = new TicketRequestFeed(jsonFeed);
         } catch (JSONException e) {
            android.util.Log.e(TAG, "parse error", e);
         }
      }
   }

   @Override
   protected void onFeedDownloadFailure(String feedKey, int downloadStatus) {
   }

   /**
    * Parses the feed JSON and reads its email field. getString throws when the key is missing, so
    * the submit button is enabled only once an address has been read.
    */
   private class TicketRequestFeed extends BaseFeed {
      private static final String FEED_EMAIL = "email";
      public String email;

      public TicketRequestFeed(String jsonFeed) throws JSONException {
         JSONObject json = new JSONObject(jsonFeed);
         email = json.getString(FEED_EMAIL);
         mSubmitButton.setEnabled(true);
      }
   }
}
