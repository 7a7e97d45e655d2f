/*
 * Fills the ticket request form field by field and checks what submit does. A failed rule shows an
 * error dialog; a form that passes yields a chooser wrapping an e-mail built from the fields. The
 * form is reached through the ticket URL scheme from the About screen. Date fields are set only
 * through the picker their focus opens. A test that overrides the ticket feed leaves that route
 * for tearDown to remove.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** J15: the ticket request form, its checks and the e-mail it sends to the ticket feed's address. */
@RunWith(RobolectricTestRunner.class)
public class TicketRequestTest {
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	@After
	public void tearDown() {
		// A null handler drops the route one test sets, so the next test gets the default ticket
		// feed back.
		Host.server().route("/feeds/tickets.json", null);
	}

	private TicketRequestActivity open() {
		// The scheme action is started from a launched About screen, and the next started activity
		// is taken as the form.
		Action.startAction(host.launch(AboutActivity.class), "bet106tickets://");
		return (TicketRequestActivity) host.next();
	}

	private void type(int field, String text) {
		((EditText) host.current.findViewById(field)).setText(text);
	}

	/** Touches a date field and picks the date in the picker it opens. */
	private void pick(int field, int year, int month, int day) {
		// Focus, not a click, opens the picker; idling lets the dialog show before it is fetched
		// as the latest one.
		host.current.findViewById(field).requestFocus();
		host.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here: Calendar.MAY is 4 and appears as 05 in the sent text.
		picker.updateDate(year, month, day);
		host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private String submitError() {
		// Expects submit to show an error alert, reads its message, then closes it with the
		// neutral button before returning.
		host.click(R.id.ticket_submit);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		String message = shadowOf(error).getMessage().toString();
		host.click(error.getButton(DialogInterface.BUTTON_NEUTRAL));
		return message;
	}

	@Test
	public void aFilledFormIsCheckedAndSentToTheFeedsAddress() {
		open();
		assertTrue(host.current.findViewById(R.id.ticket_submit).isEnabled());
		type(R.id.ticket_first_name, "Ann");
		// With only the first name typed, the fill-all-fields rule is the one reported.
		assertEquals(Host.app().getString(R.string.ticket_validate_fill_all_fields), submitError());

		type(R.id.ticket_last_name, "Lee");
		type(R.id.ticket_phone, "555-0100");
		type(R.id.ticket_email, "ann@example.com");
		// Nine tickets are typed, yet the sent text says 4, as the final assertion requires.
		type(R.id.ticket_number_of_tickets, "9");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Next year keeps the wanted date after today whatever day the test runs. Calendar.MARCH
		// is 2, so the text reads 03-02- followed by that year.
		pick(R.id.ticket_date_wanted, year + 1, Calendar.MARCH, 2);
		// A birthdate ten years back fails the minimum age rule; the same day twenty years back
		// passes it.
		pick(R.id.ticket_birthdate, year - 10, Calendar.MAY, 4);
		assertEquals(Host.app().getString(R.string.ticket_validate_minimum_age), submitError());

		pick(R.id.ticket_birthdate, year - 20, Calendar.MAY, 4);
		host.click(R.id.ticket_submit);
		Intent chooser = host.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The recipient comes from the ticket feed's address, not from any form field.
		assertArrayEquals(new String[] { "tickets@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Ticket Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("First Name: Ann\nLast Name: Lee\nBirthdate: 05-04-" + (year - 20) + "\nPhone: 555-0100\nEmail: ann@example.com"
				+ "\nDate Wanted: 03-02-" + (year + 1) + "\nNumber Of Tickets: 4\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDateFieldTakesNoTypingOnlyThePickersDate() {
		open();
		for (int field : new int[] { R.id.ticket_birthdate, R.id.ticket_date_wanted }) {
			EditText view = (EditText) host.current.findViewById(field);
			// A key press for 1 on either date field opens the picker instead of typing. After the
			// picker is dismissed, the field is still empty.
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
			host.idle();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			assertTrue(picker.isShowing());
			picker.dismiss();
			assertEquals("", view.getText().toString());
			// nor can a soft keyboard type into it
			assertNull(view.onCreateInputConnection(new EditorInfo()));
		}
	}

	@Test
	public void aFeedWithoutAnAddressLeavesSubmitOff() {
		// A feed answering an empty JSON object carries no address, and the form then leaves
		// submit disabled.
		Host.server().route("/feeds/tickets.json", request -> "{}");
		open();
		assertFalse(host.current.findViewById(R.id.ticket_submit).isEnabled());
	}
}
