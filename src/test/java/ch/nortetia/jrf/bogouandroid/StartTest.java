/*
 * Tests of the start screen against the running server. A good login saves the user in mainpref
 * and opens ListCercles online with its circles loaded. A wrong or empty password starts nothing
 * and saves no user. The offline button depends on a saved fcircle file.
 */
package ch.nortetia.jrf.bogouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends HostSupport {

    @Test
    public void loginOpensTheCirclesWithTheUserSaved() throws Exception {
        // login() gives the intent MainActivity sent to ListCercles; the online flag must be
        // false.
        Intent next = login("anne", "anne1");
        assertEquals(ListCercles.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isoffline", true));
        SharedPreferences pref = app.getSharedPreferences("mainpref", 0);
        assertEquals("1", pref.getString("userid", ""));
        assertEquals("Anne Martin", pref.getString("username", ""));

        final ListCercles circles = start(ListCercles.class, next);
        until(() -> circles.listCerclesAdapter != null);
        assertTrue(circles.logInfo.getText().toString().contains("Anne Martin"));
        assertEquals(2, ((ListView) circles.findViewById(R.id.circleListView)).getAdapter().getCount());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysWithAnError() throws Exception {
        // Null because login() returns the next started activity, and a rejected login starts
        // none.
        assertNull(login("anne", "nope"));
        assertNull(login("anne", ""));
        assertTrue(app.getSharedPreferences("mainpref", 0).getString("userid", "").isEmpty());
    }

    @Test
    public void offlineStartNeedsSavedCircles() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnOffline).performClick();
        // With no fcircle file, nothing starts and offline_err is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.offline_err), main.errormsg.getText().toString());

        app.openFileOutput("fcircle", 0).close();          // unreadable: an empty list with the error
        main.findViewById(R.id.btnOffline).performClick();
        ListCercles unread = start(ListCercles.class, shadowOf(main).getNextStartedActivity());
        assertEquals(0, unread.listCerclesAdapter.getCount());
        assertEquals(main.getString(R.string.err_getData), unread.errormsg.getText().toString());

        // A readable, though empty, circles document lets the offline start go ahead with
        // isoffline true.
        new OfflineDoc(app).saveDoc(DocXML.stringToDocument("circles", ""), "fcircle");
        main.findViewById(R.id.btnOffline).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListCercles.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isoffline", false));
    }
}
