/*
 * Drives the marketing and sales screens against the local portal that PortalTest starts fresh for
 * each test, acting as a user would. Each test signs in as one employee, opens activities through
 * Robolectric, and idles the main looper until the lists the portal returns are filled. It then
 * reads row texts and follows the intents that taps and menu items start. The private helpers
 * build the client intent VisitDetailsActivity is opened with, fill the new-client and
 * new-quotation forms with fixed values, and collect visible texts. The counts, names and ids
 * asserted depend on the portal's seed data for employees 105 to 108, and every test signs in
 * before opening any screen.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.priribex.cherla_hr.ui.marketing.ClientsFragment;
import com.priribex.cherla_hr.ui.marketing.MeetingListActivity;
import com.priribex.cherla_hr.ui.marketing.NewClientActivity;
import com.priribex.cherla_hr.ui.marketing.VisitDetailsActivity;
import com.priribex.cherla_hr.ui.marketing.VisitsActivity;
import com.priribex.cherla_hr.ui.marketing.VisitsFragment;
import com.priribex.cherla_hr.ui.sales.NewQuotationActivity;
import com.priribex.cherla_hr.ui.sales.QuotationActivity;
import com.priribex.cherla_hr.ui.sales.QuotationDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the per-test portal lifecycle, the proxy setting, and the view helpers open, fragment,
 * rows, count, text and idleUntil from PortalTest.
 */
public class MarketingTest extends PortalTest {

    /** Every TextView text under the view, in layout order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only the TextView's own visibility is checked, not its parents', so a visible TextView
        // inside a hidden group is still collected. EditText and Button extend TextView, so their
        // texts are included too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        // Recurses depth first through each child in index order, so the returned list follows the
        // view tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Builds the explicit intent for one client's visits screen: an int "id" plus four string
     * extras. These are the extras the tests below read back from the intents that the clients
     * list and the meetings list start.
     */
    private static Intent client(int id, String name, String phone, String email, String address) {
        return new Intent(RuntimeEnvironment.getApplication(), VisitDetailsActivity.class).putExtra("id", id)
                .putExtra("name", name).putExtra("phone", phone).putExtra("email", email).putExtra("address", address);
    }

    /** Fills the new-client form with City Hospital's details. */
    private static void fillClient(NewClientActivity form) {
        // Only sets the fields' text. Nothing is validated or sent until the caller clicks the
        // form's button. The phone set here is read back from the visits intent once the new
        // client's row is tapped.
        type(form, R.id.et_name, "City Hospital");
        type(form, R.id.et_phone, "9845067890");
        type(form, R.id.et_email, "it@cityhospital.example");
        type(form, R.id.et_address, "1 Lalbagh Road, Bengaluru");
    }

    /** Fills the new-quotation form with four IP cameras at 1500. */
    private static void fillLine(NewQuotationActivity form) {
        // Price 1500 and quantity 4 give the 6000.00 line amount and subtotal that the quotation
        // tests wait for (4 × 1500 = 6000).
        type(form, R.id.et_price, "1500");
        type(form, R.id.et_product, "IP Camera");
        type(form, R.id.et_prodycttype, "Hardware");
        type(form, R.id.et_quantity, "4");
        type(form, R.id.et_model, "IPC-4");
    }

    /**
     * Works only on explicit intents: for an intent without a component, getComponent returns null
     * and this throws NullPointerException.
     */
    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void visitsHomeShowsTheDaysVisitsAndTheClientsAndOpensQuotations() {
        // In the portal's data, employee 106 has one visit today and two clients.
        signIn("106");
        VisitsActivity home = open(VisitsActivity.class, null);
        View visits = fragment(home, VisitsFragment.class).getView(), clients = fragment(home, ClientsFragment.class).getView();
        // The two tabs load independently, so the wait covers both lists before any row is read.
        idleUntil(() -> count(visits, R.id.rv_list) == 1 && count(clients, R.id.rv_list) == 2);
        View row = rows(visits, R.id.rv_list).get(0);
        assertEquals("Metro Pharma", text(row, R.id.tv_title));
        assertEquals("Order confirmed for 200 units", text(row, R.id.tv_description));
        assertEquals("10:25 AM", text(row, R.id.tv_time));
        assertEquals("Order Confirmed", text(row, R.id.tv_status));
        // The status text colour follows the status: this confirmed order is expected in colorRed,
        // while an interested visit further down is expected in colorTeal.
        assertEquals(ContextCompat.getColor(home, R.color.colorRed), ((TextView) row.findViewById(R.id.tv_status)).getCurrentTextColor());
        assertEquals("Blue Ocean Foods", text(rows(clients, R.id.rv_list).get(1), R.id.tv_name));
        // clickMenuItem invokes the toolbar item directly, and getNextStartedActivity then returns
        // the intent the activity started in response.
        shadowOf(home).clickMenuItem(R.id.action_quotations);
        assertEquals(QuotationActivity.class.getName(), cls(shadowOf(home).getNextStartedActivity()));

        // Another employee's day, as SalesmanListActivity opens it.
        VisitsActivity other = open(VisitsActivity.class, new Intent().putExtra("employee_id", "105")
                .putExtra("date", LocalDate.now().minusDays(1).toString()));
        // The employee_id and date extras make the screen load that employee's visits for that day
        // instead of the signed-in user's today. Employee 105 has two visits yesterday, in this
        // order.
        View day = fragment(other, VisitsFragment.class).getView();
        idleUntil(() -> count(day, R.id.rv_list) == 2);
        List<View> dayRows = rows(day, R.id.rv_list);
        assertEquals("Sunrise Traders", text(dayRows.get(0), R.id.tv_title));
        assertEquals("Interested", text(dayRows.get(0), R.id.tv_status));
        assertEquals(ContextCompat.getColor(home, R.color.colorTeal), ((TextView) dayRows.get(0).findViewById(R.id.tv_status)).getCurrentTextColor());
        assertEquals("Follow Up", text(dayRows.get(1), R.id.tv_status));
    }

    @Test
    public void clientAddedIsListedAndItsRowOpensTheClientsVisits() {
        // Employee 105 starts with three clients, so the new one becomes the fourth row.
        signIn("105");
        VisitsActivity home = open(VisitsActivity.class, null);
        View clients = fragment(home, ClientsFragment.class).getView();
        idleUntil(() -> count(clients, R.id.rv_list) == 3);
        shadowOf(home).clickMenuItem(R.id.action_new);
        // The add item starts the form for a result, so its intent is taken from the for-result
        // queue rather than from getNextStartedActivity.
        Intent add = shadowOf(home).getNextStartedActivityForResult().intent;
        NewClientActivity form = open(NewClientActivity.class, add);
        // Submitting the empty form must flag all four fields at once, not stop at the first empty
        // one.
        form.findViewById(R.id.btn_new_client).performClick();
        assertEquals(s(R.string.error_empty_name), ((TextInputLayout) form.findViewById(R.id.new_client_name_label)).getError());
        assertEquals(s(R.string.error_empty_phone), ((TextInputLayout) form.findViewById(R.id.new_client_mobile_label)).getError());
        assertEquals(s(R.string.error_empty_email), ((TextInputLayout) form.findViewById(R.id.new_client_email_label)).getError());
        assertEquals(s(R.string.error_empty_address), ((TextInputLayout) form.findViewById(R.id.new_client_address_label)).getError());
        fillClient(form);
        form.findViewById(R.id.btn_new_client).performClick();
        // The portal answers asynchronously, so the test idles until the form finishes itself with
        // RESULT_OK after the client is accepted.
        idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not route a result to the fragment that asked for it: hand it on as
        // FragmentActivity does, with the fragment's own request code.
        fragment(home, ClientsFragment.class).onActivityResult(1, Activity.RESULT_OK, null);
        // The forwarded result makes the clients list reload, and the new client appears as the
        // fourth row.
        idleUntil(() -> count(clients, R.id.rv_list) == 4);
        View row = rows(clients, R.id.rv_list).get(3);
        assertEquals("City Hospital", text(row, R.id.tv_name));
        row.performClick();
        Intent visits = shadowOf(home).getNextStartedActivity();
        assertEquals(VisitDetailsActivity.class.getName(), cls(visits));
        // The portal assigns id 6 to the client created in this run, and the row passes it on with
        // the client's phone.
        assertEquals(6, visits.getIntExtra("id", 0));
        assertEquals("9845067890", visits.getStringExtra("phone"));
        // The row also carries the signed-in employee's id, so the visits screen loads that
        // employee's visits for the client.
        assertEquals("105", visits.getStringExtra("employee_id"));
        // Opening a client's visits also finishes the home activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void clientFormLeftWhileSendingCanBeSentOnReturn() {
        signIn("105");
        // Built through a controller rather than open, so the test can drive the lifecycle
        // afterwards.
        ActivityController<NewClientActivity> screen = Robolectric.buildActivity(NewClientActivity.class).setup();
        NewClientActivity form = screen.get();
        fillClient(form);
        form.findViewById(R.id.btn_new_client).performClick();
        // The click starts sending and shows the progress bar. Nothing idles the looper here, so
        // the request is still pending when the screen is left.
        assertEquals(View.VISIBLE, form.findViewById(R.id.pb_loading).getVisibility());
        // Leaving and returning while the send is pending must bring the button back and hide the
        // progress bar, so the user can submit again.
        screen.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_new_client).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void salesAdminGetsNoAddClientItem() {
        // Employee 107 sees five clients but gets no add-client item, while the quotations item
        // stays.
        signIn("107");
        VisitsActivity home = open(VisitsActivity.class, null);
        // Waiting for the list first ensures the screen has finished loading before the toolbar
        // menu is inspected.
        idleUntil(() -> count(fragment(home, ClientsFragment.class).getView(), R.id.rv_list) == 5);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_quotations) != null);
        assertNull(toolbar.getMenu().findItem(R.id.action_new));
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void visitUpdatedShowsOutcomeAndJoinsTheDaysVisits() {
        // The AddressBook shadow replaces Geocoder, so a recorded position becomes an address such
        // as "Near 12.98, 77.61", formatted to two decimals.
        signIn("105");
        Context app = RuntimeEnvironment.getApplication();
        // Location permission and a last known GPS fix are set before the screen opens, so an
        // update records position 12.98, 77.61.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.98);
        here.setLongitude(77.61);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        VisitDetailsActivity details = open(VisitDetailsActivity.class, client(1, "Sunrise Traders", "9845012345",
                "contact@sunrise-traders.example", "12 MG Road, Bengaluru"));
        assertEquals("Sunrise Traders", text(details, R.id.tv_client_name));
        // Client 1 has two visits for 105. The first is still scheduled and so offers the update
        // action.
        idleUntil(() -> count(details.getWindow().getDecorView(), R.id.rv_list) == 2);
        View root = details.getWindow().getDecorView();
        View row = rows(root, R.id.rv_list).get(0);
        assertEquals(s(R.string.schedule), text(row, R.id.tv_status));
        row.findViewById(R.id.tv_update).performClick();
        // The update action opens an AlertDialog. The test picks spinner entry 3 and expects it to
        // show as Order Confirmed afterwards.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spr_status)).setSelection(3);
        ((EditText) dialog.findViewById(R.id.et_description)).setText("Ordered ten scanners");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The geocoded address starting with "Near" marks that the updated visit has been shown.
        // The row is looked up again after the wait instead of reusing the earlier view.
        idleUntil(() -> text(rows(root, R.id.rv_list).get(0), R.id.tv_address).startsWith("Near"));
        row = rows(root, R.id.rv_list).get(0);
        assertEquals("Order Confirmed", text(row, R.id.tv_status));
        assertEquals("Ordered ten scanners", text(row, R.id.tv_description));
        assertEquals("Near 12.98, 77.61", text(row, R.id.tv_address));
        // The met-at time begins with today's date in the form AppDate's getCalenderDate gives.
        assertTrue(text(row, R.id.tv_met_at_time).startsWith(new com.priribex.cherla_hr.custom.date.AppDate(new java.util.Date()).getCalenderDate()));
        // Once a visit is updated, its update action is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tv_update).getVisibility());

        // The address opens a map at the visit's position.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // A map activity is registered for geo VIEW intents, so the intent the address tap builds
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        row.findViewById(R.id.tv_address).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        // The geo URI centres on 0,0 and queries the recorded coordinates, labelled with the
        // client's name in parentheses.
        assertEquals("geo:0,0?q=12.98,77.61(Sunrise Traders)", map.getData().toString());

        // The updated visit is now 105's one visit today on the home screen.
        VisitsActivity home = open(VisitsActivity.class, null);
        View visits = fragment(home, VisitsFragment.class).getView();
        idleUntil(() -> count(visits, R.id.rv_list) == 1);
        List<String> shown = texts(rows(visits, R.id.rv_list).get(0));
        // Matched by text anywhere in the row rather than by view ids. The collected texts serve
        // as the failure message.
        assertTrue(shown.toString(), shown.contains("Sunrise Traders") && shown.contains("Ordered ten scanners") && shown.contains("Order Confirmed"));
    }

    @Test
    public void meetingsListScheduledVisitsAndRowOpensTheClient() {
        signIn("105");
        // The returned Runnable must run before later screens load, or they stay offline too.
        Runnable online = offline();
        MeetingListActivity away = open(MeetingListActivity.class, null);
        assertEquals(s(R.string.error_no_internet_connection), toast());
        // Opened offline, the screen shows the no-connection toast and must not leave the refresh
        // spinner running.
        assertFalse(((SwipeRefreshLayout) away.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        online.run();
        // A second instance is opened once the network is back. The first one is left as it is.
        MeetingListActivity meetings = open(MeetingListActivity.class, null);
        View root = meetings.getWindow().getDecorView();
        // Three of 105's visits are still scheduled, with the earliest first.
        idleUntil(() -> count(root, R.id.rv_list) == 3);
        View row = rows(root, R.id.rv_list).get(0);
        assertEquals("Sunrise Traders", text(row, R.id.tv_name));
        row.performClick();
        Intent visits = shadowOf(meetings).getNextStartedActivity();
        assertEquals(VisitDetailsActivity.class.getName(), cls(visits));
        // The meetings row passes the same client extras as the clients list: id, email and the
        // signed-in employee's id.
        assertEquals(1, visits.getIntExtra("id", 0));
        assertEquals("105", visits.getStringExtra("employee_id"));
        assertEquals("contact@sunrise-traders.example", visits.getStringExtra("email"));
    }

    @Test
    public void quotationLineAddedAndTotalled() {
        signIn("105");
        QuotationActivity list = open(QuotationActivity.class, null);
        View root = list.getWindow().getDecorView();
        // Employee 105 has one quotation.
        idleUntil(() -> count(root, R.id.rv_list) == 1);
        View row = rows(root, R.id.rv_list).get(0);
        assertEquals("Sunrise Traders", text(row, R.id.tv_customer_name));
        row.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(QuotationDetailActivity.class.getName(), cls(detail));
        // The quotation row passes the customer's id and phone to the detail screen.
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("9845012345", detail.getStringExtra("phone"));
        shadowOf(list).clickMenuItem(R.id.action_new_quotation);
        assertEquals(NewQuotationActivity.class.getName(), cls(shadowOf(list).getNextStartedActivity()));

        // A new line for another client, from that client's page.
        VisitDetailsActivity details = open(VisitDetailsActivity.class, client(3, "Green Valley School", "9845034567",
                "admin@greenvalley.example", "8 Hosur Road, Bengaluru"));
        // From a client's page, the new-quotation item carries that client's id, here 3.
        shadowOf(details).clickMenuItem(R.id.action_new_quotation);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("id", 0));
        NewQuotationActivity form = open(NewQuotationActivity.class, next);
        // With the form empty, the price is checked and reported by toast rather than by a field
        // error.
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("Please Enter Price", toast());
        fillLine(form);
        // Filled but offline, the error comes as a snackbar and the form stays open. The same
        // click succeeds once the network returns.
        Runnable online = offline();
        form.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> s(R.string.error_no_internet_connection).equals(snackbar(form)));
        online.run();
        form.findViewById(R.id.btn_next).performClick();
        idleUntil(form::isFinishing);
        // After saving, the form starts QuotationDetailActivity for the new quotation and
        // finishes.
        Intent shown = shadowOf(form).getNextStartedActivity();
        assertEquals(QuotationDetailActivity.class.getName(), cls(shown));
        QuotationDetailActivity quotation = open(QuotationDetailActivity.class, shown);
        // Subtotal 6000.00 is quantity 4 × price 1500, with two decimals. Waiting on it ensures
        // the lines have loaded before they are read.
        idleUntil(() -> text(quotation, R.id.tv_subtotal).equals("6000.00"));
        assertEquals("Green Valley School", text(quotation, R.id.tv_customer_name));
        List<View> lines = rows(quotation.getWindow().getDecorView(), R.id.rv_product);
        assertEquals(1, lines.size());
        // Columns in row order: product type, product, quantity, unit price, then amount (4 ×
        // 1500.00 = 6000.00).
        assertEquals(List.of("Hardware", "IP Camera", "4", "1500.00", "6000.00"), List.of(text(lines.get(0), R.id.tv_producttype),
                text(lines.get(0), R.id.tv_description), text(lines.get(0), R.id.tv_quantity), text(lines.get(0), R.id.tv_price),
                text(lines.get(0), R.id.tv_amount)));
    }

    @Test
    public void quotationListRefreshedEmptyDropsItsRows() {
        // Employee 108 has no quotation in the seed data, so this test creates a client and then a
        // quotation for that client's id 6.
        signIn("108");
        NewClientActivity client = open(NewClientActivity.class, null);
        fillClient(client);
        client.findViewById(R.id.btn_new_client).performClick();
        idleUntil(client::isFinishing);
        NewQuotationActivity form = open(NewQuotationActivity.class, new Intent().putExtra("id", 6));
        fillLine(form);
        form.findViewById(R.id.btn_next).performClick();
        idleUntil(form::isFinishing);
        QuotationActivity list = open(QuotationActivity.class, null);
        View root = list.getWindow().getDecorView();
        // rows() lays the list out, so this waits for an actual row view, not just an adapter
        // count.
        idleUntil(() -> rows(root, R.id.rv_list).size() == 1);

        // The portal starts over from its seed, where this employee has no quotation.
        portal.stop();
        startFreshPortal();
        // Called directly, as a pull to refresh would. The empty answer must drop the old row and
        // show the empty state.
        list.onRefresh();
        idleUntil(() -> root.findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(root, R.id.rv_list).size());
    }
}
