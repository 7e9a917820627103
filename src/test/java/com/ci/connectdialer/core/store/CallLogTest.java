/*
 * Checks the call log store and the history screen: an ended call being stored and listed,
 * most-frequent ordering, trimming, the 50-row listing and day headers. Each helper opens its own
 * CallLogDatabase and closes it, so every stored() call reads the current rows. call() builds a
 * type-2 record with an empty name and a given date.
 */
package com.ci.connectdialer.core.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.ui.CallHistoryAdapter;
import com.ci.connectdialer.ui.CallTest;
import com.ci.connectdialer.ui.MainActivity;
import com.connect.dialer.speed.R;
import com.telrerix.DialerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    @After
    public void tearDown() {
        DialerController.callEstablished = false;
        Host.reset();
    }

    private static CallLogDatabase open() {
        return new CallLogDatabase(Host.app()).open();
    }

    private static Vector<CallRecord> stored() {
        CallLogDatabase db = open();
        Vector<CallRecord> calls = db.getAllCalls();
        db.close();
        return calls;
    }

    private static CallRecord call(String number, long date) {
        CallRecord record = new CallRecord();
        record.setName("");
        record.setNumber(number);
        record.setDate(date);
        record.setType(2);
        return record;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void endedCallIsListedAndFillsDialer() throws Exception {
        // CallTest's helpers type 5551 and press call; cancelCall then ends the call, which must
        // store one type-2 record.
        ActivityController<MainActivity> screen = CallTest.registeredMain();
        MainActivity main = screen.get();
        CallTest.type(main, "5551");
        CallTest.press(main, R.id.btnCall);
        CallTest.incallScreen(DialerState.ECallEstablished);
        DialerController.cancelCall();
        assertTrue(Host.idleUntil(() -> stored().size() == 1, 15000));
        assertEquals("5551", stored().get(0).getNumber());
        assertEquals(2, stored().get(0).getType());

        // A long press on delete clears the typed number. Pause and resume then make the screen
        // reload the log.
        main.findViewById(R.id.btnDel).performLongClick();
        screen.pause().resume();
        ListView list = (ListView) main.findViewById(R.id.logList);
        // Waits until the list has its single row and the second most-frequent slot shows
        // "(None)", which means the screen has refreshed.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 1
                && "(None)".equals(text(main.findViewById(R.id.freq_2nd), R.id.freq_person_tv)), 15000));
        assertEquals("5551", text(main.findViewById(R.id.freq_1st), R.id.freq_person_tv));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Today", text(row, R.id.dateSectionHeader));
        assertEquals("5551", text(row, R.id.number));

        // Clicking a history row puts its number back into the dialer field.
        list.performItemClick(row, 0, 0);
        EditText number = (EditText) main.findViewById(R.id.EditTextPhoneNumber);
        assertTrue(Host.idleUntil(() -> "5551".contentEquals(number.getText()), 5000));
    }

    @Test
    public void mostFrequentOrdersByCountAndLeavesEmptySlotsNull() {
        CallLogDatabase db = open();
        // Counts are 222 three times, 333 twice and 111 once. The two empty numbers do not take a
        // slot, so the fourth of the four entries is null.
        String[] numbers = {"111", "222", "222", "222", "333", "333", "", ""};
        for (String number : numbers) {
            db.insert(call(number, 1000L));
        }
        CallRecord[] frequent = db.getMostFrequent(4);
        db.close();
        assertEquals(4, frequent.length);
        assertEquals("222", frequent[0].getNumber());
        assertEquals("333", frequent[1].getNumber());
        assertEquals("111", frequent[2].getNumber());
        assertNull(frequent[3]);
    }

    @Test
    public void trimKeepsNewestFiveHundredAndListShowsNewestFifty() {
        CallLogDatabase db = open();
        // The dates rise with i, so trimming to the newest 500 drops "0", "1" and "2".
        // getMostFrequent(600) asks for more than exist so that every kept number is read.
        for (int i = 0; i < 503; i++) {
            db.insert(call(String.valueOf(i), 1000L + i));
        }
        db.trimOldCalls();
        Set<String> kept = new HashSet<>();
        for (CallRecord record : db.getMostFrequent(600)) {
            if (record != null) {
                kept.add(record.getNumber());
            }
        }
        Vector<CallRecord> listed = db.getAllCalls();
        db.close();
        assertEquals(500, kept.size());
        assertFalse(kept.contains("0") || kept.contains("1") || kept.contains("2"));
        // getAllCalls lists only the newest 50 rows, newest first, so "502" leads.
        assertEquals(50, listed.size());
        assertEquals("502", listed.get(0).getNumber());
    }

    @Test
    public void historyShowsDayHeaderOnlyWhenDayChanges() {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        long older = now - 5 * day;
        Vector<CallRecord> calls = new Vector<>();
        calls.add(call("1", now));
        calls.add(call("2", now));
        calls.add(call("3", now - day));
        calls.add(call("4", older));
        CallHistoryAdapter adapter = new CallHistoryAdapter(Host.app(), null);
        adapter.setCalls(calls);

        String[] headers = new String[4];
        for (int i = 0; i < 4; i++) {
            // The header is visible only when a row's day differs from the row above it. Row 1
            // shares today with row 0, so headers[1] stays null.
            View row = adapter.getView(i, null, null);
            View header = row.findViewById(R.id.dateSectionHeader);
            headers[i] = header.getVisibility() == View.VISIBLE ? text(row, R.id.dateSectionHeader) : null;
        }
        assertEquals("Today", headers[0]);
        assertNull(headers[1]);
        assertEquals("Yesterday", headers[2]);
        // Calls older than yesterday use the "EEE, MMM dd" pattern.
        assertEquals(new SimpleDateFormat("EEE, MMM dd").format(new Date(older)), headers[3]);
    }
}
