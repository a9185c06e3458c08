/*
 * Drives the reservations dashboard under Robolectric on a phone-sized screen, logging in as
 * different users against the inherited test server. The helpers form a chain: `list` logs in and
 * starts a fresh screen, `row` scrolls position by position to a reservation, `expand` taps it
 * open, and `tapAndConfirm` presses a row button and its dialog, each ending with `Screens.settle`
 * so requests finish. The static download helpers read Robolectric's DownloadManager shadow and
 * are package-visible for other tests. The tests cover paging and its stop, failures, details,
 * cancel, approval, notify, PDF downloads, storage permission, sharing, search and navigation.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** A phone-sized screen: on Robolectric's default 320x470 one a reservation row is taller than the list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class DashboardTest extends AppTest {
    /**
     * Every call logs in again and starts a new DashboardActivity, so a test that calls it twice
     * works on a second screen from then on.
     */
    private static RecyclerView list(String username, String password) throws Exception {
        logIn(username, password);
        DashboardActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        return screen.findViewById(R.id.recyclerView2);
    }

    private static int listRequests() {
        // Server actions include every request of every kind, logins among them, so tests compare
        // this count before and after a step rather than using it whole.
        return Collections.frequency(server.actions(), "reservation-list");
    }

    /** Swipes up a little, then down to the last row, as a user does, and lets the load this starts run. */
    private static void scrollToEnd(RecyclerView list) {
        // The short swipe up guarantees that the long swipe down really moves the list even when
        // it already sits at the bottom, so the list sees a new downward scroll each time.
        list.scrollBy(0, -500);
        list.scrollBy(0, 100000);
        Screens.settle();
    }

    /** The row of this reservation number, scrolled into sight. */
    private static View row(RecyclerView list, String number) {
        // Positions are tried from 0 upward with no bound of their own, until a row's confirmation
        // number matches; callers pass only numbers that are in the list.
        for (int p = 0; ; p++) {
            list.scrollToPosition(p);
            // Idling the main looper after each scroll lets the list lay out and bind position p,
            // so it has a view holder to read.
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(p).itemView;
            // endsWith lets the shown text carry a prefix before the number, as in matching
            // "AVS700011".
            if (((TextView) row.findViewById(R.id.txtConfirmationNo)).getText().toString().endsWith(number)) return row;
        }
    }

    /** Taps a row's button, then the positive button of the dialog that follows, and lets the requests run. */
    private static void tapAndConfirm(View row, int button) {
        row.findViewById(button).performClick();
        // The latest dialog is the confirmation that the row button opened; its positive button
        // carries out the action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    /** The expanded row of this reservation: tapped, its details loaded. */
    private static View expand(RecyclerView list, String number) {
        // After the details load, the row is looked up again rather than reused, because the
        // reservation may now be bound to another view.
        row(list, number).findViewById(R.id.resLayout).performClick();
        Screens.settle();
        return row(list, number);
    }

    /** The id of the latest download enqueued (Robolectric numbers them from 0). */
    static long lastDownload() {
        // With no download enqueued this gives -1.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequestCount() - 1;
    }

    static String lastDownloadUrl() {
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The manager's shadow hands back the stored request, and that request's own shadow gives
        // its URI.
        return shadowOf(shadowOf(downloads).getRequest(lastDownload())).getUri().toString();
    }

    /**
     * The download manager finishes the latest download and says so. Its Robolectric cursor answers 0
     * for the id column the app compares, so this matches a test's first download only.
     */
    static void downloadCompletes() {
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The request is marked successful before the broadcast, so the app's status query already
        // sees a finished download when its receiver runs.
        shadowOf(shadowOf(downloads).getRequest(lastDownload())).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastDownload()));
        Screens.settle();
    }

    /** The receivers waiting for a finished download. */
    static long downloadReceivers() {
        // Counts the registered receivers whose filter includes ACTION_DOWNLOAD_COMPLETE, so a
        // test can check that several downloads leave just one.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    /** Storage as on a phone: the permissions granted, the public Download folder inside the external storage. */
    static void phoneStorage() {
        // With both storage permissions granted, a download starts at once instead of asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The external storage root becomes the parent of the public Download folder, so that
        // folder lies inside it as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    @Test
    public void pagesLoadOnScrollAndStopAtTheLastPage() throws Exception {
        // Taken before logging in, so the total below also counts the first page's request.
        int before = listRequests();
        RecyclerView list = list("maria.lopez", "Maria2026");
        assertEquals(10, list.getAdapter().getItemCount());

        // The first scroll to the end loads a second page with rows, so the count goes above 10.
        scrollToEnd(list);
        int all = list.getAdapter().getItemCount();
        assertTrue(all > 10);
        scrollToEnd(list); // an empty page: the last was the one before
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(all, list.getAdapter().getItemCount());
        // Three list requests: the first page, the page with more rows, and one empty page; the
        // two further scrolls send none, so paging stops after an empty page.
        assertEquals(3, listRequests() - before);
    }

    @Test
    public void failedListRequestsLeaveTheScreenWorking() throws Exception {
        // The first list reply is null; the screen must still open its search box.
        server.answerNext("reservation-list", null);
        DashboardActivity screen = (DashboardActivity) list("maria.lopez", "Maria2026").getContext();
        screen.findViewById(R.id.btnSearch).performClick();
        assertTrue(screen.findViewById(R.id.layoutSearchHolder).isShown());

        // a page that fails is asked for again on the next scroll
        RecyclerView list = list("maria.lopez", "Maria2026");
        server.answerNext("reservation-list", null);
        scrollToEnd(list);
        // The failed page adds no rows, and the following scroll must ask for it again.
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertTrue(list.getAdapter().getItemCount() > 10);
    }

    @Test
    public void rowTapShowsItsDetailsWithTheirTaxRowsOnce() throws Exception {
        RecyclerView list = list("maria.lopez", "Maria2026");
        View row = expand(list, "AVS700011");
        assertTrue(row.findViewById(R.id.resLayoutExpanded).isShown());
        assertTrue(((TextView) row.findViewById(R.id.txtRenterInfo)).getText().toString().endsWith(": Maria Lopez"));
        // Remembers the detail table's row count after the first binding, to compare after the row
        // is bound again.
        int tableRows = ((TableLayout) row.findViewById(R.id.layoutTableDetail)).getChildCount();

        expand(list, "AVS700012"); // the first row is bound again
        // An equal count shows that binding again does not add the tax rows a second time.
        assertEquals(tableRows, ((TableLayout) row(list, "AVS700011").findViewById(R.id.layoutTableDetail)).getChildCount());
    }

    @Test
    public void cancelGreysTheRow() throws Exception {
        // The admin user is the one shown cancelling here.
        RecyclerView list = list("elena.admin", "Admin2026");
        tapAndConfirm(row(list, "AVS700014"), R.id.btnClear);

        View row = row(list, "AVS700014");
        // The server keeps the reservation as record 14, which the list shows as AVS700014.
        assertEquals("cancelled", server.reservationStatus(14));
        assertTrue(row.findViewById(R.id.txtCancelled).isShown());
        // Alpha 0.5 is how the cancelled row is greyed.
        assertEquals(0.5f, row.findViewById(R.id.resLayout).getAlpha(), 0);
        assertFalse(row.findViewById(R.id.btnClear).isShown());
    }

    @Test
    public void approverApprovesAPendingReservationAndItsPdfButtonAppears() throws Exception {
        // The agent user sees no approve button on the pending reservation 13, while the admin
        // below does.
        assertFalse(row(list("tomas.agent", "Agent2026"), "AVS700013").findViewById(R.id.btnApproveVoucher).isShown());

        RecyclerView list = list("elena.admin", "Admin2026");
        assertTrue(row(list, "AVS700013").findViewById(R.id.btnApproveVoucher).isShown());
        tapAndConfirm(row(list, "AVS700013"), R.id.btnApproveVoucher);
        // Approval shows a second dialog after the confirmation; its positive button is pressed
        // too before the requests are settled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        assertEquals("approved", server.reservationStatus(13));
        assertFalse(row(list, "AVS700013").findViewById(R.id.btnApproveVoucher).isShown());
        // Once approved, the reservation's expanded details offer the PDF button.
        assertTrue(expand(list, "AVS700013").findViewById(R.id.btnPdf).isShown());
    }

    @Test
    public void notifySendsAMailAndTheReloadedListPagesAgain() throws Exception {
        RecyclerView list = list("maria.lopez", "Maria2026");
        // Scrolling to the end twice loads every page, up to the empty one, so paging has stopped
        // before notify is tapped.
        scrollToEnd(list);
        int all = list.getAdapter().getItemCount();
        scrollToEnd(list); // the empty page after the last
        int mails = server.mails().size();

        tapAndConfirm(row(list, "AVS700012"), R.id.btnNotify);
        assertEquals("Notification sent for reservation AVS700012", ShadowToast.getTextOfLatestToast());
        assertEquals(mails + 1, server.mails().size());
        // After notify the list is reloaded down to its first 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // Scrolling again brings back every row, so the reload also reset the stopped paging.
        assertEquals(all, list.getAdapter().getItemCount());
    }

    @Test
    public void voucherAndReceiptButtonsDownloadTheirPdfs() throws Exception {
        // With storage set up as on a phone, both taps below download at once.
        phoneStorage();
        View row = expand(list("maria.lopez", "Maria2026"), "AVS700011");
        row.findViewById(R.id.btnPdf).performClick();
        assertEquals("http://localhost:" + server.port() + "/api/voucher?reservationId=11", lastDownloadUrl());
        row.findViewById(R.id.btnReceipt).performClick();
        assertEquals("http://localhost:" + server.port() + "/api/receipt?reservationId=11", lastDownloadUrl());
        // Two downloads, yet only one completion receiver is registered.
        assertEquals(1, downloadReceivers());
    }

    @Test
    public void receiptTappedBeforeTheStoragePermissionDownloadsOnceGranted() throws Exception {
        RecyclerView list = list("maria.lopez", "Maria2026");
        // Without phoneStorage the permission is missing, so the tap asks for it and starts no
        // download yet.
        expand(list, "AVS700011").findViewById(R.id.btnReceipt).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows
        ((DashboardActivity) list.getContext()).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("http://localhost:" + server.port() + "/api/receipt?reservationId=11", lastDownloadUrl());
    }

    @Test
    public void shareSendsTheDownloadedVoucherThroughTheFileProvider() throws Exception {
        phoneStorage();
        RecyclerView list = list("maria.lopez", "Maria2026");
        expand(list, "AVS700011").findViewById(R.id.btnShare).performClick();
        // This is the test's first download, which is the case where downloadCompletes matches.
        downloadCompletes();

        // The chooser is the next activity intent the app started once the download finished.
        Intent chooser = Screens.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri pdf = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The FileProvider URI names the file after voucher number VCH500011, not after the
        // reservation number.
        assertEquals("content://com.norsavio.aerovisionrentacar.fileprovider/downloads/Voucher-VCH500011.pdf", pdf.toString());
    }

    @Test
    public void checkReservationBoxOpensTheSearch() throws Exception {
        DashboardActivity screen = (DashboardActivity) list("maria.lopez", "Maria2026").getContext();
        screen.findViewById(R.id.btnSearch).performClick();
        ((TextView) screen.findViewById(R.id.edtTxtConfirmationNo)).setText("AVS700001");
        ((TextView) screen.findViewById(R.id.edtTxtLastName)).setText("Lopez");
        screen.findViewById(R.id.btnSearchReservation).performClick();

        // The search button starts ReservationSearchActivity with the typed values as the extras
        // "confNo" and "lastName".
        Intent search = Screens.next();
        assertEquals(ReservationSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("AVS700001", search.getStringExtra("confNo"));
        assertEquals("Lopez", search.getStringExtra("lastName"));
    }

    @Test
    public void bottomNavigationAndTopMenuOpenTheirScreens() throws Exception {
        DashboardActivity screen = (DashboardActivity) list("maria.lopez", "Maria2026").getContext();
        BottomNavigationView nav = screen.findViewById(R.id.nav_view);
        // Selecting a bottom navigation item starts its screen, read here as the next started
        // intent.
        nav.setSelectedItemId(R.id.nav_booking);
        assertEquals(SearchFormActivity.class.getName(), Screens.next().getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_locations);
        assertEquals(LocationActivity.class.getName(), Screens.next().getComponent().getClassName());
        // The top menu item is pressed through the activity shadow, which delivers it as a chosen
        // options item.
        shadowOf(screen).clickMenuItem(R.id.menu_navigation);
        assertEquals(NavigationActivity.class.getName(), Screens.next().getComponent().getClassName());
    }
}
