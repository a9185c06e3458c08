/*
 * Drives the booking flow screen by screen, through search form, results, rental plans, booking
 * and confirmation, while the replacement web service prices each quote. Each private helper
 * starts a screen from an Intent, presses one button and returns the Intent that screen started.
 * Tests chain the helpers and begin from a ready-made search Intent when the form itself is not
 * under test. Some tests replace one server answer with server.answerNext to reach the empty and
 * failed cases. The expected totals in the comments are worked out from a three-day rental at the
 * first car's rate.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class BookingTest extends AppTest {
    /**
     * The application context, used to build Intents and reach shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedInUserBooksFromTheSearchFormToTheConfirmation() throws Exception {
        logIn("maria.lopez", "Maria2026");
        SearchFormActivity form = Screens.start(new Intent(app, SearchFormActivity.class));
        fillForm(form);
        form.findViewById(R.id.btnSearch).performClick();
        Intent results = Screens.next();
        // The form passes its choices as a serializable map, keyed the way results() builds it.
        assertEquals("San Juan Airport", ((Map<?, ?>) results.getSerializableExtra("requestInfo")).get("pickupLocation"));

        // Takes the first rate, keeps the searched plan and books, returning the confirmation's
        // Intent.
        Intent confirm = book(bookIntent(rateIntent(results)));
        PurchaseConfirmActivity confirmation = Screens.start(confirm);
        // ECAR at Pelicar: 3 days x 29.00 = 87.00, tax 8.70, airport fee 12.00
        assertTrue(Screens.texts(confirmation).contains("107.70"));
        DashboardTest.phoneStorage();
        // Pressing PDF twice must register one download receiver, not one per press.
        confirmation.findViewById(R.id.btnPdf).performClick();
        confirmation.findViewById(R.id.btnPdf).performClick();
        assertEquals(1, DashboardTest.downloadReceivers());
    }

    @Test
    public void guestSignsUpThroughThePopupThenBooks() throws Exception {
        // Only the provider code is stored, with no logIn, so the booking starts without a
        // signed-in user.
        app.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE).edit().putString("PROVIDERCODE", "AVS").commit();
        BookActivity book = Screens.start(bookIntent(rateIntent(results(""))));
        // Booking without a user opens the sign-up popup instead of booking.
        book.findViewById(R.id.btnBook).performClick();
        Intent signUp = Screens.next();
        RegisterPopupActivity popup = Screens.start(signUp);
        ((EditText) popup.findViewById(R.id.edtUsername)).setText("nora.guest");
        ((EditText) popup.findViewById(R.id.edtPassword)).setText("Nora2026");
        ((EditText) popup.findViewById(R.id.edtFirstName)).setText("Nora");
        ((EditText) popup.findViewById(R.id.edtLastName)).setText("Quiles");
        popup.findViewById(R.id.btnRegister).performClick();
        Screens.settle();

        // Robolectric does not route a started activity's result back by itself, so the popup's
        // result is handed to the booking screen by hand, as onActivityResult would receive it.
        shadowOf(book).receiveResult(signUp, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Screens.settle();
        // The reservation carries the newly signed-up last name, so the booking used the new
        // account; its total matches the logged-in case because the quote is the same.
        Map<?, ?> reservation = (Map<?, ?>) Screens.next().getSerializableExtra("reservationInfo");
        assertEquals("Quiles", reservation.get("lastName"));
        assertEquals("107.70", reservation.get("totalAmount"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void codesPickedInTheirListsShowWholeAndReachTheSearch() throws Exception {
        logIn("maria.lopez", "Maria2026");
        SearchFormActivity form = Screens.start(new Intent(app, SearchFormActivity.class));
        // Row 0 of the discount list and row 1 of the promo list; the promo button then shows its
        // code.
        pickCode(form, R.id.btnCdp, 0);
        pickCode(form, R.id.btnPromoCode, 1);
        Button promo = form.findViewById(R.id.btnPromoCode);
        assertEquals("Promo code: WEEKEND20", promo.getText().toString());
        // the whole text stands on one line inside the button
        assertEquals(1, promo.getLayout().getLineCount());
        // The first line's width must fit inside the button less its left and right padding, so no
        // part of the text is cut off.
        assertTrue(promo.getLayout().getLineWidth(0) <= promo.getWidth() - promo.getTotalPaddingLeft() - promo.getTotalPaddingRight());

        // The codes are picked before the rest of the form is filled, so the search carries both.
        fillForm(form);
        form.findViewById(R.id.btnSearch).performClick();
        SearchResultActivity results = Screens.start(Screens.next());
        // CORP10 then WEEKEND20: 87.00 less 10% = 78.30, less 20% = 62.64, tax 6.26, airport fee 12.00
        assertTrue(Screens.texts(results).contains("80.90 USD"));
    }

    @Test
    public void anotherPlanPickedOnThePlansScreenIsTheRateBooked() throws Exception {
        logIn("maria.lopez", "Maria2026");
        RentalPlanRateActivity plans = Screens.start(rateIntent(results("")));
        RecyclerView rows = plans.findViewById(R.id.recyclerView);
        // Row 1 is the second plan, the one the reservation below must name.
        rows.getChildAt(1).findViewById(R.id.rateRadio).performClick();
        plans.findViewById(R.id.btnContinue).performClick();

        Map<?, ?> reservation = (Map<?, ?>) book(Screens.next()).getSerializableExtra("reservationInfo");
        assertEquals("Plus", reservation.get("rentalPlan"));
        // Plus (x1.25): 108.75, tax 10.88, airport fee 12.00
        assertEquals("131.63", reservation.get("totalAmount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSearchedPlanAfterTheFirstLeavesEachPlanWithItsOwnRate() throws Exception {
        logIn("maria.lopez", "Maria2026");
        Intent plus = results("");
        ((Map<String, String>) plus.getSerializableExtra("requestInfo")).putAll(Map.of("rentalPlanId", "2", "rentalPlan", "Plus"));
        Intent rate = rateIntent(plus);
        // Both plans are listed so the screen shows a row for each; row 0 is then the first plan,
        // not the searched one.
        server.answerNext("veh-associative-rental-plans", "{\"result\":{\"success\":{\"body\":{\"vehAssociativeRentalPlans\":["
                + "{\"id\":\"1\",\"name\":\"Basic\",\"description\":\"\"},{\"id\":\"2\",\"name\":\"Plus\",\"description\":\"\"}]}}}}");
        RentalPlanRateActivity plans = Screens.start(rate);
        ((RecyclerView) plans.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.rateRadio).performClick();
        plans.findViewById(R.id.btnContinue).performClick();

        Map<?, ?> reservation = (Map<?, ?>) book(Screens.next()).getSerializableExtra("reservationInfo");
        assertEquals("Basic", reservation.get("rentalPlan"));
        // The first plan's own total of 107.70, not the searched plan's 131.63, shows each row
        // kept its own rate.
        assertEquals("107.70", reservation.get("totalAmount"));
    }

    @Test
    public void aPlanWithoutAnAnswerHasNoRateAndWithoutPlansContinueBooksNothing() throws Exception {
        logIn("maria.lopez", "Maria2026");
        Intent rate = rateIntent(results(""));
        // With no answer to the rate request the row must show N/A instead of staying on its
        // loading text.
        server.answerNext("veh-avail-rate", null);
        RentalPlanRateActivity plans = Screens.start(rate);
        assertTrue(Screens.texts(plans).contains("N/A"));
        assertFalse(Screens.texts(plans).contains("Loading..."));

        // With an empty plan list Continue has nothing to book and starts no screen.
        server.answerNext("veh-associative-rental-plans", "{\"result\":{\"success\":{\"body\":{\"vehAssociativeRentalPlans\":[]}}}}");
        plans = Screens.start(rate);
        plans.findViewById(R.id.btnContinue).performClick();
        assertNull(Screens.next());
    }

    @Test
    public void aDatePickerOpenWhenTheFormIsCreatedAgainStillFillsItsField() throws Exception {
        logIn("maria.lopez", "Maria2026");
        // Built with a controller so the same form can be recreated while its date picker is open.
        ActivityController<SearchFormActivity> form = Robolectric.buildActivity(SearchFormActivity.class, new Intent(app, SearchFormActivity.class)).setup();
        Screens.settle();
        form.get().findViewById(R.id.txtReturnDate).performClick();
        Screens.settle();
        // Re-creating the form leaves the dialog up; the test checks that its callback still fills
        // the new form's field.
        form.recreate();
        Screens.settle();

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 5 gives the 06 in the expected text.
        dialog.updateDate(2030, 5, 13);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals("2030-06-13", ((TextView) form.get().findViewById(R.id.txtReturnDate)).getText().toString());
    }

    @Test
    public void cancellingFromTheConfirmationCancelsAndOpensTheDashboard() throws Exception {
        logIn("maria.lopez", "Maria2026");
        Intent confirm = book(bookIntent(rateIntent(results(""))));
        PurchaseConfirmActivity confirmation = Screens.start(confirm);
        confirmation.findViewById(R.id.btnClear).performClick();
        // The first dialog confirms the cancellation; the second, shown after the server answers,
        // acknowledges it and leads to the dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        String id = (String) ((Map<?, ?>) confirm.getSerializableExtra("reservationInfo")).get("reservationId");
        // The server's own record must read cancelled, not just the screen.
        assertEquals("cancelled", server.reservationStatus(Integer.parseInt(id)));
        assertEquals(DashboardActivity.class.getName(), Screens.next().getComponent().getClassName());
    }

    @Test
    public void searchFormRefusesAnEmptyLocationOrDate() throws Exception {
        logIn("maria.lopez", "Maria2026");
        SearchFormActivity form = Screens.start(new Intent(app, SearchFormActivity.class));
        form.findViewById(R.id.btnSearch).performClick();
        // With nothing filled in, the location check comes first.
        assertEquals(form.getString(R.string.error_pickup_location_required), ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.spinnerPickupLocation)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinnerReturnLocation)).setSelection(1);
        form.findViewById(R.id.btnSearch).performClick();
        // Once both locations are chosen, the next missing field is the pickup date, and no search
        // starts.
        assertEquals(form.getString(R.string.error_pickup_date_required), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.next());
    }

    @Test
    public void aQuoteAlreadyBookedIsRefused() throws Exception {
        logIn("maria.lopez", "Maria2026");
        Intent bookIntent = bookIntent(rateIntent(results("")));
        book(bookIntent);

        // The same quote is booked a second time; the server refuses it, the screen shows the
        // server's message and starts no confirmation.
        book(bookIntent);
        assertEquals("Quote not found", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.next());
    }

    /** The search form's San Juan Airport, 2030-06-10 to 2030-06-13 at 10:00, Basic plan. */
    private static void fillForm(SearchFormActivity form) {
        ((Spinner) form.findViewById(R.id.spinnerPickupLocation)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinnerReturnLocation)).setSelection(1);
        // Index 1 in both location spinners, and days 10 and 13, give the three-day rental the
        // price comments assume.
        pickDate(form, R.id.txtPickupDate, 10);
        pickDate(form, R.id.txtReturnDate, 13);
    }

    /**
     * Opens the code list from the form's button, taps one row and hands that screen's result back
     * to the form as the system would.
     */
    private static void pickCode(SearchFormActivity form, int button, int row) throws Exception {
        form.findViewById(button).performClick();
        Intent pick = Screens.next();
        CdpPcActivity codes = Screens.start(pick);
        ((RecyclerView) codes.findViewById(R.id.recyclerView)).getChildAt(row).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        Screens.settle();
    }

    private static void pickDate(Activity form, int field, int day) {
        form.findViewById(field).performClick();
        Screens.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Year and month are fixed; only the day differs between the two fields.
        dialog.updateDate(2030, 5, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    /** The Intent the search form gives SearchResultActivity for the same search. */
    private Intent results(String cdp) {
        // Map.of takes at most ten pairs, so ten go here and the last three are added below; the
        // HashMap copy is mutable and serializable, which putExtra and the test that edits it
        // need.
        HashMap<String, String> requestInfo = new HashMap<>(Map.of("pickupLocation", "San Juan Airport", "pickupLocationId", "SJU-P",
                "pickupDate", "2030-06-10", "pickupTime", "10:00", "returnLocation", "San Juan Airport", "returnLocationId", "SJU-P",
                "returnDate", "2030-06-13", "returnTime", "10:00", "rentalPlan", "Basic", "rentalPlanDesc", "Unlimited mileage"));
        requestInfo.putAll(Map.of("rentalPlanId", "1", "cdp", cdp, "promoCode", ""));
        return new Intent(app, SearchResultActivity.class).putExtra("requestInfo", requestInfo);
    }

    /** The first car's first rate (Pelicar, prepay) tapped on the results screen. */
    private static Intent rateIntent(Intent results) throws Exception {
        Activity screen = Screens.start(results);
        // findViewById returns the first btnAmount in the layout, which is the first car's first
        // rate.
        screen.findViewById(R.id.btnAmount).performClick();
        return Screens.next();
    }

    /** Continue on the plans screen with the searched plan. */
    private static Intent bookIntent(Intent rate) throws Exception {
        Activity plans = Screens.start(rate);
        // Continue without touching a row keeps the searched plan.
        plans.findViewById(R.id.btnContinue).performClick();
        return Screens.next();
    }

    /** Books as the logged-in user; the Intent of the confirmation, if any. */
    private static Intent book(Intent book) throws Exception {
        Activity screen = Screens.start(book);
        screen.findViewById(R.id.btnBook).performClick();
        // Waits for the booking request to finish before reading which screen it started.
        Screens.settle();
        return Screens.next();
    }
}
