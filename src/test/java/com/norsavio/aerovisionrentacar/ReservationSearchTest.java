/*
 * Robolectric tests of the reservation search screen, run against the test server that AppTest
 * provides. search logs in and opens the screen with the confNo and lastName extras, and
 * Screens.start lets that first search answer before any test asserts. searchAgain drives the
 * on-screen form for a second search. The tests check a match and a miss, an empty number that is
 * never sent, cancelling after a confirm dialog, sharing and downloading the voucher PDF, and the
 * voucher page loading in a web view.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ReservationSearchTest extends AppTest {
    /** The search screen as the dashboard's check-reservation box opens it. */
    private static ReservationSearchActivity search(String confNo, String lastName) throws Exception {
        // logIn runs before the screen is started, so the screen opens for that logged-in user.
        logIn("maria.lopez", "Maria2026");
        // Screens.start sends the Intent through a Parcel, sets up the activity and settles, so
        // the search made from the extras has already answered when this returns.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReservationSearchActivity.class)
                .putExtra("confNo", confNo).putExtra("lastName", lastName));
    }

    /**
     * The steps follow a user: reopen the form with btnSearch, fill both fields, then submit with
     * btnSearchReservation.
     */
    private static void searchAgain(ReservationSearchActivity screen, String confNo, String lastName) {
        screen.findViewById(R.id.btnSearch).performClick();
        ((TextView) screen.findViewById(R.id.edtTxtConfirmationNo)).setText(confNo);
        ((TextView) screen.findViewById(R.id.edtTxtLastName)).setText(lastName);
        screen.findViewById(R.id.btnSearchReservation).performClick();
        // The request runs in the background, so without settle the layouts would still show the
        // previous result.
        Screens.settle();
    }

    @Test
    public void findsAReservationByNumberAndLastNameAndNotAnotherName() throws Exception {
        ReservationSearchActivity screen = search("AVS700001", "Lopez");
        assertTrue(screen.findViewById(R.id.layoutReservation).isShown());
        // txtConfirmation holds a label, then ": " and the number, so only the ending is compared.
        assertTrue(screen.txtConfirmation.getText().toString().endsWith(": AVS700001"));

        // The number that just matched, now with another last name, must hide the reservation and
        // show the no-reservation layout.
        searchAgain(screen, "AVS700001", "Smith");
        assertFalse(screen.findViewById(R.id.layoutReservation).isShown());
        assertTrue(screen.findViewById(R.id.layoutNoReservation).isShown());
    }

    @Test
    public void anEmptyConfirmationNumberIsRefused() throws Exception {
        ReservationSearchActivity screen = search("AVS700001", "Lopez");
        // This counts the searches made so far, the opening one included, so the check below can
        // show that the empty search added none.
        int searches = Collections.frequency(server.actions(), "reservation-search");
        searchAgain(screen, "", "Lopez");
        assertEquals(screen.getString(R.string.error_confirmation_no_required), ShadowToast.getTextOfLatestToast());
        assertEquals(searches, Collections.frequency(server.actions(), "reservation-search"));
    }

    /**
     * The server stores AVS700005 as reservation 5.
     */
    @Test
    public void cancelShowsTheReservationCancelled() throws Exception {
        ReservationSearchActivity screen = search("AVS700005", "Lopez");
        // btnClear cancels the reservation, and only after a confirm dialog, whose positive button
        // goes ahead.
        screen.findViewById(R.id.btnClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        assertEquals("cancelled", server.reservationStatus(5));
        assertTrue(screen.txtCancelled.isShown());
        // Once the reservation is cancelled, the cancel button is hidden.
        assertFalse(screen.findViewById(R.id.btnClear).isShown());
    }

    @Test
    public void voucherDownloadsAndShares() throws Exception {
        DashboardTest.phoneStorage();
        ReservationSearchActivity screen = search("AVS700001", "Lopez");
        // Sharing downloads the voucher first; the chooser opens only when the download completes.
        screen.findViewById(R.id.btnShare).performClick();
        DashboardTest.downloadCompletes();
        Intent chooser = Screens.next();
        // The chooser wraps the share Intent, and that Intent carries the PDF as EXTRA_STREAM.
        Uri pdf = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named after the voucher number, VCH500001, and is served by the app's file
        // provider under downloads.
        assertEquals("content://com.norsavio.aerovisionrentacar.fileprovider/downloads/Voucher-VCH500001.pdf", pdf.toString());

        screen.findViewById(R.id.btnPdf).performClick();
        // Reservation AVS700001 has id 1, so its voucher URL ends in reservationId=1.
        assertEquals("http://localhost:" + server.port() + "/api/voucher?reservationId=1", DashboardTest.lastDownloadUrl());
        // After both the share and the PDF download, downloadReceivers is still 1.
        assertEquals(1, DashboardTest.downloadReceivers());
    }

    @Test
    public void voucherScreenShowsThePageAtItsUrl() throws Exception {
        String url = "http://localhost:" + server.port() + "/api/voucher?reservationId=1";
        // The voucher screen is started directly with only the voucherUrl extra.
        ReservationVoucherActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReservationVoucherActivity.class).putExtra("voucherUrl", url));
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.resVoucherWebView)).getLastLoadedUrl());
    }
}
