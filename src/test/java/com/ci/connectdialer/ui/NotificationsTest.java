/*
 * Drives notifications end to end under Robolectric. A tapped push intent opens the main screen
 * and a detail screen, the pushed image is fetched from a local HTTP server and cached, and the
 * full list is then read, deleted from, refreshed by a pull-down and emptied. A second test calls
 * NotificationDatabase directly to check duplicates, read states, ordering and the image files
 * tied to rows. The tests share state through Host and the database file, and Host.reset runs
 * after each one.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.Host;
import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.store.NotificationInfo;
import com.ci.connectdialer.pushNotification.PushNotificationStarter;
import com.connect.dialer.speed.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @After
    public void tearDown() {
        // Runs after every test so state held by Host does not carry into the next one.
        Host.reset();
    }

    /**
     * Builds a new helper on each call under the app's notification database name at version 3, so
     * the test reads the same file the activities write without keeping a handle open between
     * steps.
     */
    private static NotificationDatabase db() {
        return new NotificationDatabase(Host.app(), "com.connect.dialer.speed.notificatation.db", null, 3);
    }

    /**
     * Builds a row from an id, a creation time and a read state; title, heading and body are
     * derived from the id, so id 7 gives "Title 7".
     */
    private static NotificationInfo info(int id, long time, int read) {
        return new NotificationInfo(id, "Title " + id, "Heading " + id, "Body " + id, null, null, null,
                null, null, time, read);
    }

    /**
     * Reads the drawer's Notifications menu title, which carries the unread count in parentheses
     * when there is one, e.g. "Notifications (1)".
     */
    private static String badge(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_notifications).getTitle().toString();
    }

    /** A pull-down gesture; Robolectric draws no frames, so the host ends the spinner's view animation. */
    private static void swipeDown(SwipeRefreshLayout view) throws Exception {
        // All events share one down time t, and each move is stamped 1 ms per pixel of travel, so
        // the drag reads as a steady pull.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves in 60 px steps from y=60 to y=1200, a pull long enough that isRefreshing is
        // true on release, as checked below.
        for (int y = 60; y <= 1200; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(view.isRefreshing());
        // onAnimationEnd is not public on View, so reflection with setAccessible is used to finish
        // each child's animation by hand.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The ListView child is skipped so that only the spinner's animation is ended.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (!(view.getChildAt(i) instanceof ListView)) {
                animationEnd.invoke(view.getChildAt(i));
            }
        }
    }

    @Test
    public void pushIsShownStoredListedMarkedReadDeletedAndCountedOnTheBadge() throws Exception {
        // An 8×8 red PNG for the local server to hand out; its width of 8 is checked later on the
        // decoded image.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, and the image URL below reads the real port
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // One older unread row, with time 1000, is already stored, so the badge shows a count
            // of 1 before the push is handled.
            db().insert(info(7, 1000L, NotificationInfo.STATE_UNREAD));
            // The extras a tapped push carries to the splash screen; the quoted title, the HTML
            // body and the link without a scheme test how each is cleaned on its way to the screen
            // and the database.
            Intent tapped = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(Host.app(), SplashActivity.class)
                    .putExtra("push_notification_id", "42")
                    .putExtra("push_notification_title", "\"Promo\"")
                    .putExtra("push_notification_msg_title", "Half price")
                    .putExtra("push_notification_msg", "<b>Calls</b> to all")
                    .putExtra("push_notification_img_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png")
                    .putExtra("push_notification_details_url", "example.com/offer")
                    .putExtra("push_notification_details_button_title", "Details");
            Host.launch(tapped, true);

            MainActivity main = Host.mainBehindCheck(Host.next(MainActivity.class)).get();
            assertEquals("Notifications (1)", badge(main));
            // onCreate's next step once the build check has passed and initApp() ran
            PushNotificationStarter.start(Host.app());

            // Starting the push queued a NotificationActivity intent, and Host.next hands it over
            // to be built.
            NotificationActivity shown = Robolectric.buildActivity(NotificationActivity.class,
                    Host.next(NotificationActivity.class)).setup().get();
            assertEquals("Half price", Host.text(shown, R.id.notification_msg_title));
            // The <b> markup is stripped, leaving "Calls to all".
            assertEquals("Calls to all", Host.text(shown, R.id.notification_msg_body));
            ImageView image = (ImageView) shown.findViewById(R.id.notification_image);
            // The image loads off the main thread, so the test idles for up to 10 s until the view
            // is shown.
            assertTrue(Host.idleUntil(() -> image.getVisibility() == View.VISIBLE, 10000));
            assertEquals(8, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // The download is saved in the cache as "notification_img_" plus the push id, and the
            // surrounding quotes are dropped from the stored title.
            assertEquals("notification_img_42", db().getById(42).getImgPath());
            assertEquals("Promo", db().getById(42).getTitle());
            assertTrue(new File(Host.app().getCacheDir(), "notification_img_42").exists());

            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/offer"));
            // A made-up browser is registered for that view intent so that the shadow package
            // manager can resolve it.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "org.browser";
            browser.activityInfo.name = "org.browser.Main";
            shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(browse, browser);
            shown.findViewById(R.id.notification_details_button).performClick();
            assertEquals(browse.getData(), shadowOf(shown).getNextStartedActivity().getData());

            Host.tapDrawer(main, R.id.nav_notifications);
            NotificationAllActivity all = Robolectric.buildActivity(NotificationAllActivity.class,
                    Host.next(NotificationAllActivity.class)).setup().get();
            ListView list = (ListView) all.findViewById(R.id.notification_list);
            Host.idle();
            // Two rows, the stored id 7 and push 42; the push comes first, which fits newest-first
            // ordering against time 1000.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Promo", ((TextView) list.getChildAt(0).findViewById(R.id.notification_item_msg_title)).getText().toString());
            // Opening the full list leaves no unread rows.
            assertEquals(0, db().countUnread());

            // Deleting row 0 asks for confirmation, which Host.confirm accepts; the row's cached
            // image file is removed along with it.
            list.getChildAt(0).findViewById(R.id.notification_item_delete).performClick();
            Host.confirm();
            assertEquals(1, list.getAdapter().getCount());
            assertNull(db().getById(42));
            assertFalse(new File(Host.app().getCacheDir(), "notification_img_42").exists());

            // A new unread row timed a second in the future, so it sorts ahead of the rest once
            // the list reloads.
            db().insert(info(8, System.currentTimeMillis() + 1000, NotificationInfo.STATE_UNREAD));
            // The pull-down reloads from the database: after the earlier delete the list holds id
            // 7 and id 8, and the spinner must stop once the reload is done.
            swipeDown((SwipeRefreshLayout) all.findViewById(R.id.swipe_refresh_layout));
            assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
            assertFalse(((SwipeRefreshLayout) all.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
            // Toggling the drawer refreshes the badge, which after the list's reload shows no
            // count.
            main.findViewById(R.id.drawerToggleMenu).performClick();
            assertEquals("Notifications", badge(main));

            // Remove-all, once confirmed, empties the table and replaces the list with the empty
            // message.
            all.findViewById(R.id.removeAllNotification).performClick();
            Host.confirm();
            assertEquals(View.VISIBLE, all.findViewById(R.id.no_notification_msg).getVisibility());
            assertEquals(View.GONE, list.getVisibility());
            assertTrue(db().getAll().isEmpty());
        } finally {
            // Stops with no delay so the server thread and port do not outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void readStatesUnreadCountAndDeletesWithTheirImages() throws Exception {
        NotificationDatabase db = db();
        // Times run from 100 to 400 with mixed states; id 4 is hidden, and countUnread does not
        // count it, which gives 2 from ids 1 and 2.
        db.insert(info(1, 100L, NotificationInfo.STATE_UNREAD));
        db.insert(info(2, 300L, NotificationInfo.STATE_UNREAD));
        db.insert(info(3, 200L, NotificationInfo.STATE_READ));
        db.insert(info(4, 400L, NotificationInfo.STATE_HIDDEN));
        // Inserting an existing id is refused with -1.
        assertEquals(-1, db.insert(info(1, 500L, NotificationInfo.STATE_UNREAD)));
        assertEquals(2, db.countUnread());

        db.markRead(2);
        assertEquals(1, db.countUnread());
        assertEquals(NotificationInfo.STATE_READ, db.getById(2).getRead());
        ArrayList<Integer> order = new ArrayList<>();
        for (NotificationInfo n : db.getAll()) {
            order.add(n.getId());
        }
        // getAll orders by time, newest first: times 400, 300, 200, 100 give ids 4, 2, 3, 1, with
        // the hidden row included.
        assertEquals("[4, 2, 3, 1]", order.toString());

        // Empty cache files stand in for row images; deleting a row must remove its own file and
        // no other.
        File image1 = new File(Host.app().getCacheDir(), "img_1");
        File image3 = new File(Host.app().getCacheDir(), "img_3");
        assertTrue(image1.createNewFile() && image3.createNewFile());
        db.updateImagePath(1, "img_1");
        db.updateImagePath(3, "img_3");
        db.deleteById(1);
        assertNull(db.getById(1));
        assertFalse(image1.exists());
        assertTrue(image3.exists());
        // Row 1 was the last unread row, so the count drops to 0.
        assertEquals(0, db.countUnread());

        // deleteAll also removes the image of every remaining row, here img_3.
        db.deleteAll();
        assertTrue(db.getAll().isEmpty());
        assertFalse(image3.exists());

        // pushes without an id, built one after another, get positive ids of their own
        NotificationInfo first = info(-1, 500L, NotificationInfo.STATE_READ);
        // Both are built in quick succession, and each insert succeeds, so they did not collide on
        // id.
        NotificationInfo second = info(-1, 600L, NotificationInfo.STATE_READ);
        // An id of -1 is replaced at construction by a positive generated id.
        assertTrue(first.getId() > 0);
        assertTrue(db.insert(first) != -1);
        assertTrue(db.insert(second) != -1);
    }
}
