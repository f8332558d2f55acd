/*
 * Each test starts a MockWebServer and points BASE_URL at it, so ApiUtils builds a client for that
 * server. The dispatcher answers by "METHOD path" from replies and records every request with its
 * body in received. The activity runs under Robolectric, and await pumps the main looper while the
 * server threads answer. Screens are checked as strings read from the bound cards, such as "name
 * action" per row, and traffic is checked as recorded request lines.
 */
package com.brinozo.bus_driver.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brinozo.bus_driver.R;
import com.brinozo.bus_driver.helper.SharedPreferenceUtil;
import com.brinozo.bus_driver.network.ApiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app against a mock bus API and checks what the driver sees and what the API gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher reads this on a server thread while tests write to it, hence a concurrent
     * map.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Appended from the server thread and read by the test thread, so it is synchronised.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Uses the same application context as the activity, so values set before start() are what the
     * activity reads.
     */
    private final SharedPreferenceUtil preferences = new SharedPreferenceUtil(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // These are the default replies. A test overwrites entries before calling start() to
        // change a load.
        replies.put("GET /settings", json("{\"mobile_number\":\"555-0100\",\"email\":\"a@school.test\",\"address\":\"1 School Rd\"}"));
        // Ids 1 to 4 sit at HOME, SCHOOL, BUS and PARK. Only id 3 is on the bus, so it alone shows
        // Drop at the start.
        replies.put("GET /students", json("[" + student(1, "Asha", "HOME") + "," + student(2, "Vikram", "SCHOOL") + ","
                + student(3, "Nila", "BUS") + "," + student(4, "Omar", "PARK") + "]"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The key includes the whole path, for example "PUT /students/1".
                String call = request.getMethod() + " " + request.getPath();
                // Reading the body drains it, so it is captured here once, giving lines like "PUT
                // /bus {\"onBus\":true}".
                received.add(call + " " + request.getBody().readUtf8());
                // Unlisted routes get a 200 with {}, so the bus flag and batch calls succeed
                // without a setup step.
                return replies.containsKey(call) ? replies.get(call) : json("{}");
            }
        });
        server.start();
        // Must happen before the activity starts, because the first getClient() call compares
        // against this value.
        ApiUtils.BASE_URL = server.url("/").toString();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void startShowsTabsAndCardsOpenAndDial() throws Exception {
        preferences.setStringPreference("api key", "key-1");
        start();
        // The order follows the server's list, and only the BUS student shows Drop.
        assertEquals("[Asha Pick, Vikram Pick, Nila Drop, Omar Pick]", rows(0));
        assertEquals("[Nila Drop]", rows(1));
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.studentActionAllContainer).getVisibility());
        assertEquals(View.GONE, tab(1).findViewById(R.id.studentActionAllContainer).getVisibility());
        assertEquals("5 A 4 Hill St Guardian 1 555-0001", texts(card(0, 0), R.id.class_section, R.id.Address, R.id.father_name, R.id.father_contact_no));
        assertEquals("555-0100 a@school.test 1 School Rd", texts(tab(2), R.id.contact2, R.id.mail, R.id.address));
        // The students call is made only after the settings reply arrives, so the first recorded
        // request is the settings call.
        assertEquals("key-1", server.takeRequest().getHeader("Api-Key"));
        assertEquals("On bus", tabs().getPageTitle(1));
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching destroys and rebuilds tab 1's view, and the check after it
        // expects the same rows to come back from the shared list.
        fragments.beginTransaction().detach(tabs().getItem(1)).commitNow();
        fragments.beginTransaction().attach(tabs().getItem(1)).commitNow();
        settle();
        assertEquals("[Nila Drop]", rows(1));

        View card = card(0, 1);
        // A first click on the card opens the details area and a second click closes it.
        card.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.expandArea).getVisibility());
        card.performClick();
        assertEquals(View.GONE, card.findViewById(R.id.expandArea).getVisibility());
        // Card 1 is student 2, whose guardian number ends in 0002, and that number is what the
        // dial intent should carry.
        card.findViewById(R.id.phone1).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:555-0002", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void failedLoadShowsEmptyTextAndLayoutContact() throws Exception {
        // The settings call fails with 500, so the toast appears, and the students call returns an
        // empty list.
        replies.put("GET /settings", new MockResponse().setResponseCode(500));
        replies.put("GET /students", json("[]"));
        start();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.emptyText).getVisibility());
        // With no students, the batch buttons' container is expected to be hidden while the empty
        // text shows.
        assertEquals(View.GONE, tab(0).findViewById(R.id.studentActionAllContainer).getVisibility());
        // Nothing was saved, so the contact field is expected to keep the text it starts with.
        assertEquals("School's mobile number", texts(tab(2), R.id.contact2));
    }

    @Test
    public void pickSendsUpdateAndBusFlagAndShowsServerCopyInBothTabs() throws Exception {
        // The server's copy puts student 1 on the bus. That copy must reach both tabs, so Asha
        // appears under "On bus".
        replies.put("PUT /students/1", json(student(1, "Asha", "BUS")));
        start();
        click(0);
        // The student update and the bus flag are separate calls that may finish in either order,
        // so the wait covers both.
        await(() -> rows(1).contains("Asha") && received.contains("PUT /bus {\"onBus\":true}"));
        // A single update has no students key, because the two-argument request leaves the list
        // null.
        assertTrue(received.contains("PUT /students/1 {\"location\":\"BUS\",\"status\":\"PICKED\"}"));
        assertEquals("[Asha Drop, Vikram Pick, Nila Drop, Omar Pick]", rows(0));
        assertEquals("[Asha Drop, Nila Drop]", rows(1));

        // Neither HOME, SCHOOL nor BUS: nothing is sent and the spinner clears.
        int calls = received.size();
        // Student 4 is at PARK.
        click(3);
        settle();
        // An unchanged count shows that no request went out.
        assertEquals(calls, received.size());
        assertEquals(View.INVISIBLE, card(0, 3).findViewById(R.id.studentActionProgress).getVisibility());

        // Student 2 is at SCHOOL, and after this action the bus flag is expected to go out as
        // false.
        click(1);
        await(() -> received.contains("PUT /bus {\"onBus\":false}"));
    }

    @Test
    public void dropsOfOneStudentAlternateSchoolThenHome() throws Exception {
        // The reply leaves student 3 at BUS, so the row still offers Drop after each update.
        replies.put("PUT /students/3", json(student(3, "Nila", "BUS")));
        start();
        click(2);
        // The first drop of this student is expected to send SCHOOL. The wait also covers the
        // spinner clearing, so the second click is not made while the first is still running.
        await(() -> received.contains("PUT /students/3 {\"location\":\"SCHOOL\",\"status\":\"DROPPED\"}")
                && card(0, 2).findViewById(R.id.studentActionProgress).getVisibility() == View.INVISIBLE);
        click(2);
        // Because the server kept the student on the bus, the second drop is expected to send
        // HOME.
        await(() -> received.contains("PUT /students/3 {\"location\":\"HOME\",\"status\":\"DROPPED\"}"));
    }

    @Test
    public void refusedOrLostUpdateShowsToastAndKeepsRow() throws Exception {
        // A 500 reply goes through onResponse and a dropped connection through onFailure, so both
        // failure paths are covered.
        replies.put("PUT /students/1", new MockResponse().setResponseCode(500));
        replies.put("PUT /students/2", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        start();
        for (int position : new int[] {0, 1}) {
            // Clears the earlier toast, which would otherwise satisfy the wait at once.
            ShadowToast.reset();
            click(position);
            await(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
            settle();
            assertEquals(View.INVISIBLE, card(0, position).findViewById(R.id.studentActionProgress).getVisibility());
            assertEquals("Pick", texts(card(0, position), R.id.studentAction));
        }
        // Starts two updates and then removes tab 0 while they are in flight. settle lets their
        // replies arrive, and the test passes as long as nothing throws.
        click(0);
        click(1);
        activity.getSupportFragmentManager().beginTransaction().remove(tabs().getItem(0)).commitNow();
        settle();
    }

    @Test
    public void pickAllSendsOnlyStudentsAtSchool() throws Exception {
        start();
        tab(0).findViewById(R.id.pickAll).performClick();
        // Four requests in all: the two loads plus the ones caused by the batch. Only student 2
        // was at SCHOOL, so only that student is in the batch body.
        await(() -> rows(1).contains("Vikram") && received.size() == 4);
        assertTrue(received.contains(batch("BUS", "PICKED", student(2, "Vikram", "SCHOOL"))));
        assertEquals("[Asha Pick, Vikram Drop, Nila Drop, Omar Pick]", rows(0));

        int calls = received.size();
        // Nobody is left at SCHOOL, so the second press only shows a toast and sends nothing.
        tab(0).findViewById(R.id.pickAll).performClick();
        assertEquals("No students to pick from school", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(calls, received.size());
    }

    @Test
    public void dropAllSendsStudentsOnTheBusWhoseNextDropIsAtSchool() throws Exception {
        // This flag is stored for student 3 before start, and with it drop-all finds nobody, even
        // though student 3 is on the bus.
        preferences.setBooleanPreference("3fromschool", true);
        replies.put("PUT /students/1", json(student(1, "Asha", "BUS")));
        start();
        tab(0).findViewById(R.id.dropAll).performClick();
        assertEquals("No students to drop to school", ShadowToast.getTextOfLatestToast());

        // Picking student 1 puts that student on the bus through the server's copy, and drop-all
        // then sends student 1 alone with SCHOOL and DROPPED.
        click(0);
        await(() -> rows(1).contains("Asha"));
        tab(0).findViewById(R.id.dropAll).performClick();
        // After the drop, only student 3 is left on the bus tab.
        await(() -> rows(1).equals("[Nila Drop]"));
        assertTrue(received.contains(batch("SCHOOL", "DROPPED", student(1, "Asha", "BUS"))));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** A student's JSON in the order Gson writes it, so that a batch body compares whole. */
    private static String student(int id, String name, String location) {
        // The guardian number ends in the id, so this pattern holds only for single-digit ids.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"classs\":\"5 A\",\"address\":\"4 Hill St\",\"guardian\":{\"name\":\"Guardian "
                + id + "\",\"mobile_number\":\"555-000" + id + "\"},\"current_location\":\"" + location + "\"}";
    }

    private static String batch(String location, String status, String students) {
        // Matches the line the dispatcher records for a batch, so assertions can compare whole
        // strings.
        return "PUT /students {\"location\":\"" + location + "\",\"status\":\"" + status + "\",\"students\":[" + students + "]}";
    }

    private void start() throws InterruptedException {
        // Returns only once tab 1's view exists and its progress bar is gone, which happens after
        // the students call has ended.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> tab(1) != null && tab(1).findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** Runs the main looper until done holds, then one more frame. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms. idleFor advances the looper clock and runs the tasks that
        // are due, and the real sleep gives the server and network threads time to reply.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
        // One more frame, so that work posted by the last callback is done before the caller
        // asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void settle() throws InterruptedException {
        // Waits 500 ms of real time while the looper keeps running, so the test can check that
        // nothing further happens.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    private FragmentPagerAdapter tabs() {
        return (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    private View tab(int tab) {
        // There is no adapter until the settings call ends, so this returns null and start() can
        // poll before the pager is built.
        return tabs() == null ? null : tabs().getItem(tab).getView();
    }

    private View card(int tab, int position) {
        // findViewHolderForAdapterPosition finds only cards that are laid out, and the class's
        // h1000dp screen is tall enough to lay out all four.
        return ((RecyclerView) tab(tab).findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rows(int tab) {
        List<String> rows = new ArrayList<>();
        // Reads the bound cards as "name action" pairs, such as "Nila Drop".
        for (int position = 0; position < ((RecyclerView) tab(tab).findViewById(R.id.recyclerView)).getAdapter().getItemCount(); position++)
            rows.add(texts(card(tab, position), R.id.name, R.id.studentAction));
        return rows.toString();
    }

    private void click(int position) {
        // Always clicks in tab 0, so the position is the index in the full list of four.
        card(0, position).findViewById(R.id.studentAction).performClick();
    }

    private static String texts(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids)
            texts.append(texts.length() > 0 ? " " : "").append(((TextView) view.findViewById(id)).getText());
        return texts.toString();
    }
}
