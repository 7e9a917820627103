/*
 * Covers connecting, cached dialer settings, the balance fetch, the service notification and the
 * pipe-separated account format. A local HttpServer plays the balance page: each test sets page to
 * the body it should answer, and queries records every request's query string. Tests set the
 * siglib.* system properties, and tearDown clears them, resets Host and stops the server.
 */
package com.ci.connectdialer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.CallStateReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerStatusInfo;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.StarCodeHandler;
import com.ci.connectdialer.ui.MainActivity;
import com.connect.dialer.speed.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connecting, the balance, the service notification; the balance page rules and the account format. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page;
    /**
     * A thread-safe list, since the handler thread adds entries while the test reads them.
     * String.valueOf records a missing query as "null".
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        Host.reset();
        System.clearProperty("siglib.balance.url");
        System.clearProperty("siglib.dialer.name");
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local balance page; answers the current {@link #page}. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b", exchange -> {
            // The query is stored before the response is written, so it is present by the time the
            // fetch has read the body.
            queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/b";
    }

    @Test
    public void connectShowsConnectedThenOffline() throws Exception {
        MainActivity main = Host.connect("1234", "pw").get();
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi network; the broadcast that follows lets
        // the app see the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        Host.sendConnectivityChange();
        assertTrue(Host.shows(main, R.id.dialerState, "INVALID"));
        assertTrue(Host.shows(main, R.id.dialerBalance, "You are offline!"));
    }

    @Test
    public void accountWithoutPasswordIsRefusedAsInvalid() throws Exception {
        MainActivity main = Host.connect("1234", "").get();
        assertTrue(Host.shows(main, R.id.dialerState, "INVALID"));
    }

    private static long settingsTime() {
        // The default of 0 means "never saved", so a positive value shows the settings were
        // stored.
        return PreferenceUtils.getLongPref(Host.app(), DialerPreferences.lastAuthUpdateEpoch, 0);
    }

    @Test
    public void dialerSettingsComeFromCacheUntilTheCacheIsCleared() throws Exception {
        System.setProperty("siglib.dialer.name", "Speed Test");
        MainActivity main = Host.connect("1234", "pw").get();
        // "Connected" comes after the settings are saved; the name may show while they are.
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));
        assertEquals("Speed Test", Host.text(main, R.id.dialerName));
        long handedOut = settingsTime();
        assertTrue(handedOut > 0);

        // The app offers its cache; the engine takes it back and the settings keep their time.
        CallStateReceiver.getCallManager().refreshAccount();
        assertTrue(Host.idleUntil(() -> "127.0.0.1".equals(CksNativeLibrary.getInstance().GetVpnAddress()), 15000));
        assertTrue(Host.shows(main, R.id.dialerState, "Connected"));
        // An unchanged timestamp shows the refresh reused the cached settings instead of storing
        // new ones.
        assertEquals(handedOut, settingsTime());
        assertEquals("Speed Test", Host.text(main, R.id.dialerName));

        // The hidden prefix stands as "", so the handler takes any nine characters for it.
        assertTrue(StarCodeHandler.getInstance().handleStarCode(main, "1234567890101#"));
        // Confirms the dialog the star code opened. The wait below then needs a later timestamp,
        // which shows fresh settings were saved.
        Host.confirm();
        assertTrue(Host.idleUntil(() -> settingsTime() > handedOut, 15000));
        assertTrue(Host.shows(main, R.id.dialerName, "Speed Test"));
    }

    /** Connects with the balance page answering "12.5"; the toolbar shows the balance. */
    private MainActivity connectWithBalance() throws Exception {
        page = "12.5";
        // The <pin> placeholder is replaced by the username; balanceShownAfterConnect checks the
        // request arrives as pin=1234.
        System.setProperty("siglib.balance.url", serve() + "?pin=<pin>");
        MainActivity main = Host.connect("1234", "pw").get();
        // The page's "12.5" is shown with two decimals as 12.50.
        assertTrue(Host.shows(main, R.id.dialerBalance, "Balance: 12.50"));
        return main;
    }

    @Test
    public void balanceShownAfterConnect() throws Exception {
        connectWithBalance();
        assertEquals("pin=1234", queries.get(0));
    }

    @Test
    public void serviceNotificationShowsState() throws Exception {
        connectWithBalance();
        // The notification is read only after the balance thread has finished, so a late update
        // cannot race the check.
        awaitBalanceFetch();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.idleUntil(() -> {
            Notification n = shadowOf(nm).getNotification(R.string.service_running);
            return n != null && "Connected".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, 15000));
        assertEquals("channel_connect_speed", shadowOf(nm).getNotification(R.string.service_running).getChannelId());
    }

    /** Hands the engine's balance URL over and waits for the fetch; answers the stored balance. */
    private String balanceFor(String url, String body) throws Exception {
        page = body;
        // Clearing the balance first means a skipped fetch or a rejected page leaves "" rather
        // than an older value.
        DialerController.balance = "";
        CksNativeLibrary.getInstance().receivedBalanceURL(url);
        awaitBalanceFetch();
        return DialerController.balance;
    }

    private static void awaitBalanceFetch() throws InterruptedException {
        // Finds the fetch thread by its class-name suffix and joins it for at most 10 s. If no
        // such thread is running, the method returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("BalanceQueryThread")) {
                t.join(10000);
            }
        }
    }

    @Test
    public void balancePageRules() throws Exception {
        // Builds only the service, the username and the call manager, so the engine's balance URL
        // can be handed over without an activity.
        Host.service = Robolectric.buildService(CksTabService.class).create();
        PreferenceUtils.putStringPref(Host.app(), DialerPreferences.username, "1234");
        CallStateReceiver.getCallManager();
        String url = serve();

        // The first three cases make one request each. The bare "12.5" becomes "12.50", the number
        // in "Credit: 7.25 USD" is kept, and "Your balance: 12.50 USD" stores nothing.
        assertEquals("12.50", balanceFor(url + "?pin=<pin>", "12.5"));
        assertEquals("7.25", balanceFor(url + "?pin=<pin>", "Credit: 7.25 USD"));
        assertEquals("", balanceFor(url + "?pin=<pin>", "Your balance: 12.50 USD"));
        assertEquals(3, queries.size());
        // A URL without <pin> leaves the count at 3, so no request is made and the balance stays
        // "".
        assertEquals("", balanceFor(url, "12.5"));
        assertEquals(3, queries.size());
    }

    @Test
    public void statusInfoFormat() {
        DialerStatusInfo info = new DialerStatusInfo();
        info.setEnabled(true);
        info.setCode(7);
        info.setUsername("1234");
        info.setPassword("pw");
        info.setPhoneNumber("555");
        info.setAccountName("Account 1");
        // Field order: enabled, code, username, password, phone number, two empty fields, then the
        // account name.
        assertEquals("true|7|1234|pw|555|||Account 1", info.toString());
        assertEquals(info.toString(), DialerStatusInfo.parse(info.toString()).toString());

        info.setCustomAuthIp("10.0.0.1");
        info.setCustomDnsIp("10.0.0.2");
        // parseBasic drops the custom auth and DNS addresses, so the string comes back with those
        // two fields empty.
        assertEquals("true|7|1234|pw|555|||Account 1", DialerStatusInfo.parseBasic(info.toString()).toString());

        String empty = new DialerStatusInfo().toString();
        // Too few fields, or an empty account name, give the default object instead of an error.
        assertEquals(empty, DialerStatusInfo.parse("true|7|1234").toString());
        assertEquals(empty, DialerStatusInfo.parse("true|7|1234|pw|555|||").toString());
        // A non-numeric code is the one case here that throws.
        try {
            DialerStatusInfo.parse("true|x|1234|pw|555|||Account 1");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
