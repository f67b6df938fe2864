/*
 * Tests the inquiry form reached from a house's email-the-owner button. It covers local checks,
 * validation errors from the server, an answer that arrives after the form is gone, and a house
 * that needs dates chosen in DatePickerActivity. send() clicks the send button in the action bar
 * and waits until the form finishes or a dialog other than the sending progress appears. It
 * returns null for success, otherwise that dialog's message. The shared server records each
 * inquiry's posted fields, and successful tests read the newest one.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenbelio.adwell.util.FormPostTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class EmailTheOwnerTest {
    /**
     * Shared by every test in the class; inquiries() holds the posted fields of each inquiry,
     * newest last.
     */
    private static Server sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandIn.start();
    }

    /**
     * Opens the house, clicks its email-the-owner view, checks that the started intent targets
     * EmailTheOwnerActivity, and builds the form from that intent.
     */
    private static EmailTheOwnerActivity openForm(int areaId, int houseId) {
        HouseActivity house = HouseActivityTest.openHouse(areaId, houseId);
        house.findViewById(R.id.email_the_owner_view).performClick();
        Intent intent = shadowOf(house).getNextStartedActivity();
        assertEquals(EmailTheOwnerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EmailTheOwnerActivity.class, intent).setup().get();
    }

    private static void fill(EmailTheOwnerActivity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static String send(EmailTheOwnerActivity form) {
        // The latest dialog before the click is kept so the wait below can tell a new dialog from
        // an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_send).performClick();
        String sending = form.getString(R.string.send_progress);
        // Waiting ends when the form finishes or a dialog newer than before shows text other than
        // the send-progress string; stopping at the progress dialog would return its text instead
        // of the result.
        StandIn.waitFor(() -> form.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != before
                && !sending.equals(message(ShadowAlertDialog.getLatestAlertDialog()))));
        // A finished form returns null, which the tests read as sent.
        return form.isFinishing() ? null : message(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theFormIsCheckedHereAndByTheServerAndResentWithTheServersId() {
        EmailTheOwnerActivity form = openForm(3, 101);
        assertEquals("Harbor View Cottage", ((TextView) form.findViewById(R.id.to_view)).getText().toString().replace("To: ", ""));
        assertTrue(form.findViewById(R.id.dates_view).isFocusable()); // dates are typed where none are required
        fill(form, R.id.name_view, "Jo");
        fill(form, R.id.email_view, "jo@example.com");
        fill(form, R.id.message_view, "Is the cottage free in May?");
        // With the name Jo, send returns the form's own invalid-name message.
        assertEquals(form.getString(R.string.inquiry_error_name_invalid), send(form));

        fill(form, R.id.name_view, "Jonathan");
        // Jonathan passes the local check but is rejected by the server, whose message must
        // mention a first and a last name.
        String serverError = send(form);
        assertTrue(serverError, serverError.contains("first and a last name"));

        fill(form, R.id.name_view, "Jonathan Smith");
        assertEquals(null, send(form));
        // The newest recorded inquiry carries the full name and an inquiry[id] field.
        Map<String, String> sent = sServer.inquiries().get(sServer.inquiries().size() - 1);
        assertEquals("Jonathan Smith", sent.get("inquiry[user_attributes][name]"));
        assertTrue(sent.containsKey("inquiry[id]"));
    }

    @Test
    public void aServerErrorAfterTheFormClosedIsDroppedAndAPlainStringIsTheFieldsMessage() throws Exception {
        HouseActivity house = HouseActivityTest.openHouse(3, 101);
        house.findViewById(R.id.email_the_owner_view).performClick();
        ActivityController<EmailTheOwnerActivity> controller = Robolectric.buildActivity(
                EmailTheOwnerActivity.class, shadowOf(house).getNextStartedActivity()).setup();
        EmailTheOwnerActivity form = controller.get();
        fill(form, R.id.name_view, "Jonathan");
        fill(form, R.id.email_view, "jo@example.com");
        fill(form, R.id.message_view, "Is the cottage free in May?");
        // The count of inquiry posts before sending, so the wait below detects the new one.
        long posts = sServer.requests().stream().filter(r -> r.startsWith("/api/inquiry")).count();
        form.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_send).performClick();
        // The form is destroyed right after the click, before the server answers, so the answer
        // arrives with no form to show it.
        controller.pause().stop().destroy();
        StandIn.waitFor(() -> sServer.requests().stream().filter(r -> r.startsWith("/api/inquiry")).count() > posts);
        // Waits one more second after the post, so any handling of the answer to the closed form
        // has time to run and would fail the test here.
        long answered = System.currentTimeMillis() + 1000;
        StandIn.waitFor(() -> System.currentTimeMillis() > answered);

        // The example in FormPostTask's comment: a field's message as a plain string.
        FormPostTask.ValidationError[] error = {null};
        FormPostTask.FormPostListener listener = new FormPostTask.FormPostListener() {
            public void onPostCompleted() { }
            public void onPostFailed() { }
            public void onPostValidationError(FormPostTask.ValidationError e) { error[0] = e; }
        };
        // A connection that reports 400 with a JSON error body in which name maps to a plain
        // string; connect and disconnect do nothing, so nothing goes over the network.
        HttpURLConnection answer = new HttpURLConnection(new URL("http://localhost/api/inquiry")) {
            public int getResponseCode() { return 400; }
            public InputStream getErrorStream() {
                return new ByteArrayInputStream("{\"status\":\"error\",\"error\":{\"name\":\"needs a last name\"}}".getBytes());
            }
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
        };
        // The anonymous subclass's instance initializer sets the listener, parses the error
        // response and calls onPostExecute(null) itself, so the listener runs without the task
        // being executed.
        new FormPostTask() {
            {
                setPostListener(listener);
                processErrorResponse(answer);
                onPostExecute(null);
            }
        };
        // The plain string "needs a last name" becomes the field's full sentence.
        assertEquals("That name needs a last name.", error[0].message);
    }

    @Test
    public void aFlipkeyHouseNeedsDatesWhichThePickerFillsAndTheFormSends() {
        // House 102 requires dates, so the first send, without them, returns the missing-dates
        // error.
        EmailTheOwnerActivity form = openForm(3, 102);
        fill(form, R.id.name_view, "Jonathan Smith");
        fill(form, R.id.email_view, "jo@example.com");
        assertEquals(form.getString(R.string.inquiry_error_dates_missing), send(form));

        form.findViewById(R.id.dates_view).performClick();
        // The dates view starts the picker for a result; the request's intent builds the picker
        // here and later carries the result back.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(DatePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, request.intent).setup().get();
        View screen = picker.getWindow().getDecorView();
        TextView status = (TextView) screen.findViewById(R.id.status_view);

        AreaActivityTest.tapDay(screen, 4);
        // After a tap on day 4 the status still asks for the arrival day.
        assertEquals("Which day do you arrive?", status.getText().toString());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The range from day 2 to day 9 is refused with the booked error in a new dialog.
        AreaActivityTest.tapDay(screen, 2);
        AreaActivityTest.tapDay(screen, 9);
        assertEquals(form.getString(R.string.date_picker_error_booked), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);

        // Days 9 to 11 are accepted as two nights.
        AreaActivityTest.tapDay(screen, 9);
        AreaActivityTest.tapDay(screen, 11);
        assertTrue(status.getText().toString().contains("for 2 nights"));
        picker.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the form here, as the system would on
        // return.
        shadowOf(form).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(((TextView) form.findViewById(R.id.dates_view)).getText().length() > 0);

        assertEquals(null, send(form));
        Map<String, String> sent = sServer.inquiries().get(sServer.inquiries().size() - 1);
        // inquiry[when] is expected as two MM/dd/yyyy dates in GMT joined by '-'. The dates are
        // today+9 and today+11 days, where today is the current time cut down to the start of its
        // UTC day by integer division.
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long day = 86400000L;
        long today = System.currentTimeMillis() / day * day;
        assertEquals(fmt.format(new Date(today + 9 * day)) + "-" + fmt.format(new Date(today + 11 * day)), sent.get("inquiry[when]"));
    }
}
