/*
 * Robolectric tests of the circle and case list screens against the stub server that the
 * HostSupport base provides. They cover listing and saving circles, the status, field and search
 * choices of ListCas, creating a case through the form, saving checked cases with their
 * attachments for offline use, and what happens when the server stops. Most tests log in first and
 * poll with until for the background downloads to fill listCasAdapter before asserting. The last
 * tests call ListCas methods directly on documents set by hand to check sorting, filtering and
 * date validation.
 */
package ch.nortetia.jrf.bogouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

public class CasesListTest extends HostSupport {

    /**
     * Kept as a field so that tests can send new intents to the same activity, as the search tests
     * do.
     */
    ActivityController<ListCas> controller;

    /**
     * Logs in, opens the circle with id "1" and blocks until its case list adapter exists, so
     * callers can read tocListe at once.
     */
    ListCas openCircle() throws Exception {
        login("anne", "anne1");
        controller = Robolectric.buildActivity(ListCas.class, circle("Cardiologie", "1", false)).setup();
        final ListCas cas = controller.get();
        until(() -> cas.listCasAdapter != null);
        return cas;
    }

    /**
     * Case numbers in the order ListCas shows them after filtering and sorting.
     */
    static List<String> nos(ListCas cas) {
        List<String> l = new ArrayList<>();
        for (CircleToc.Entry e : cas.tocListe) l.add(e.no);
        return l;
    }

    /**
     * Builds a fresh row for position i without recycling, so it shows the adapter's current field
     * choices.
     */
    static View row(ListCas cas, int i) {
        return cas.listCasAdapter.getView(i, null, cas.tocListView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void onlineCirclesAreListedAndSaved() throws Exception {
        final ListCercles circles = start(ListCercles.class, login("anne", "anne1"));
        until(() -> circles.listCerclesAdapter != null);
        assertEquals("Pédiatrie", circles.listCerclesAdapter.getItem(1).getTitle());
        Document saved = new OfflineDoc(app).getDoc("fcircle");
        assertEquals(2, saved.getElementsByTagName("circle").getLength());
    }

    @Test
    public void tappedCircleShowsItsOpenCasesNewestFirst() throws Exception {
        final ListCercles circles = start(ListCercles.class, login("anne", "anne1"));
        until(() -> circles.listCerclesAdapter != null);
        ListView lv = circles.findViewById(R.id.circleListView);
        lv.performItemClick(null, 0, 0);
        Intent next = shadowOf(circles).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("circleId"));
        assertEquals("Cardiologie", next.getStringExtra("cercleName"));

        final ListCas cas = start(ListCas.class, next);
        until(() -> cas.listCasAdapter != null);
        // By default only open cases are shown, the most recently modified first; the same list
        // comes back when Open is chosen in the menu.
        assertEquals(List.of("103", "101"), nos(cas));
        final View row = row(cas, 0);
        assertEquals("patient: S. Coulibaly", text(row, R.id.fld1_text));
        assertEquals("subject: Palpitations", text(row, R.id.fld2_text));
        // The thumbnail and the star are set asynchronously, so the test waits for Picasso's
        // drawable and then for a bitmap star, whose source resource shows which marker the case
        // got.
        until(() -> ((ImageView) row.findViewById(R.id.author_thumbnail)).getDrawable()
                .getClass().getSimpleName().equals("PicassoDrawable"));
        until(() -> ((ImageView) row.findViewById(R.id.star)).getDrawable() instanceof BitmapDrawable);
        BitmapDrawable star = (BitmapDrawable) ((ImageView) row.findViewById(R.id.star)).getDrawable();
        assertEquals(R.drawable.star_red, shadowOf(star.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void statusMenuFiltersTheCases() throws Exception {
        ListCas cas = openCircle();
        shadowOf(cas).clickMenuItem(R.id.repliedStatus);
        assertEquals(List.of("102"), nos(cas));
        shadowOf(cas).clickMenuItem(R.id.resolvedStatus);
        assertEquals(List.of("104"), nos(cas));
        shadowOf(cas).clickMenuItem(R.id.allStatus);
        // With All, the replied and resolved cases follow the open ones instead of being mixed
        // into one date order.
        assertEquals(List.of("103", "101", "102", "104"), nos(cas));
        shadowOf(cas).clickMenuItem(R.id.openStatus);
        assertEquals(List.of("103", "101"), nos(cas));
    }

    @Test
    public void fieldMenusChooseTheTwoFieldsShown() throws Exception {
        ListCas cas = openCircle();
        // The first choice sets the first shown field and the second choice the second; each label
        // is the field name, a colon and the value.
        shadowOf(cas).clickMenuItem(R.id.author);
        shadowOf(cas).clickMenuItem(R.id.lastDate2);
        View row = row(cas, 0);
        assertEquals("author: Anne Martin", text(row, R.id.fld1_text));
        assertEquals("ldate: 2026-12-03 14:22", text(row, R.id.fld2_text));
    }

    @Test
    public void searchKeepsTheMatchingCases() throws Exception {
        ListCas cas = openCircle();
        // A search arrives as a new ACTION_SEARCH intent to the running activity; the query in
        // capitals still matches, so matching ignores case.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "PALPIT"));
        assertEquals(List.of("103"), nos(cas));
        assertEquals(1, cas.listCasAdapter.getCount());
    }

    /**
     * Fills the newest dialog, which is the new-case form, and presses its positive button; the
     * dialog is returned so that callers can compare it with the next one shown.
     */
    static AlertDialog fillForm(String patient, String gender, String date, String subject, String msg) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.patient)).setText(patient);
        ((EditText) d.findViewById(R.id.gender)).setText(gender);
        ((EditText) d.findViewById(R.id.birthDate)).setText(date);
        ((EditText) d.findViewById(R.id.subject)).setText(subject);
        ((EditText) d.findViewById(R.id.txtLegend)).setText(msg);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void newCaseIsSentAndTheListReloaded() throws Exception {
        final ListCas cas = openCircle();
        cas.findViewById(R.id.newCas).performClick();
        // The form is opened through the main looper, so the looper is idled before the dialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fillForm("J. Doe", "f", "1980/02/29", "Syncope", "Perte de connaissance");
        // Three entries mean the server accepted the case and the list was fetched again, with the
        // new case first.
        until(() -> cas.tocListe.size() == 3);
        assertEquals("106", cas.tocListe.get(0).no);
        assertEquals("Syncope", cas.tocListe.get(0).subject);
    }

    @Test
    public void invalidNewCaseFieldsComeBackMarked() throws Exception {
        ListCas cas = openCircle();
        cas.findViewById(R.id.newCas).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Gender X, an impossible date and an empty subject are all refused. The form comes back
        // as a new dialog that keeps the valid patient, clears the bad fields and marks their
        // hints red, and no case is added.
        AlertDialog first = fillForm("J. Doe", "X", "1980-02-30", "", "msg");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != first);
        assertEquals("J. Doe", ((EditText) again.findViewById(R.id.patient)).getText().toString());
        for (int id : new int[] {R.id.gender, R.id.birthDate, R.id.subject}) {
            EditText e = again.findViewById(id);
            assertEquals("", e.getText().toString());
            assertEquals(Color.RED, e.getCurrentHintTextColor());
        }
        assertEquals(2, cas.tocListe.size());
    }

    @Test
    public void checkedCasesAreSavedForOfflineWithTheirAttachments() throws Exception {
        final ListCas cas = openCircle();
        ((android.view.ViewGroup) row(cas, 1)).getChildAt(0).performClick();   // case 101's checkbox
        cas.findViewById(R.id.saveCas).performClick();
        until(() -> cas.getString(R.string.savedCas).equals(ShadowToast.getTextOfLatestToast()));
        OfflineDoc ofld = new OfflineDoc(app);
        // Only the checked case enters the circle's saved table of contents and gets its own case
        // document. Its attachments are downloaded into a folder named from the case number and
        // circle id, each file name carrying the attachment id in parentheses.
        assertEquals(1, ofld.getDoc("ftoc_Cardiologie").getElementsByTagName("case").getLength());
        assertTrue(ofld.isDocPresent("fcas_101"));
        assertFalse(ofld.isDocPresent("fcas_103"));
        CaseDir dir = new CaseDir(app);
        dir.setCas("101", "1");
        assertTrue(dir.getAlbumDir().getName().equals("Cas_101_1"));
        assertTrue(new File(dir.getAlbumDir(), "ecg(1).txt").exists());
        assertTrue(new File(dir.getAlbumDir(), "irm(2).dcm").exists());
        // The save button ends up disabled once the save has run.
        assertFalse(cas.savebtn.isEnabled());
    }

    @Test
    public void failedDownloadsShowAnErrorAndKeepTheScreen() throws Exception {
        login("anne", "anne1");
        // With the server stopped before the activity is built, the first download fails with the
        // error toast.
        server.stop();
        controller = Robolectric.buildActivity(ListCas.class, circle("Cardiologie", "1", false)).setup();
        final ListCas early = controller.get();
        until(() -> early.getString(R.string.err_getData).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(early).clickMenuItem(R.id.repliedStatus);      // no list yet: the choices wait for it
        shadowOf(early).clickMenuItem(R.id.author);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "palpit"));
        // The search query is kept on the activity even though there is no list to filter yet.
        assertEquals("palpit", early.query);
        ShadowToast.reset();

        // The server is restarted on the same port and data file so that the rest of the test can
        // log in and list cases.
        server = raft.RaftServer.start(8480, "stubs/server/raft/data.xml");
        final ListCas cas = openCircle();
        ((android.view.ViewGroup) row(cas, 1)).getChildAt(0).performClick();
        server.stop();
        // Saving with the server stopped writes no case document and still leaves the button
        // disabled; the server is restarted afterwards for the tests that follow.
        cas.findViewById(R.id.saveCas).performClick();
        until(() -> cas.getString(R.string.err_getData).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new OfflineDoc(app).isDocPresent("fcas_101"));
        assertFalse(cas.savebtn.isEnabled());
        server = raft.RaftServer.start(8480, "stubs/server/raft/data.xml");
    }

    @Test
    public void tocCompareOrdersNewestFirst() {
        ListCas cas = Robolectric.buildActivity(ListCas.class, circle("x", "9", true)).setup().get();
        // TocCompare is an inner class, so it needs an activity instance to be created.
        ListCas.TocCompare cmp = cas.new TocCompare();
        CircleToc.Entry a = new CircleToc.Entry(), b = new CircleToc.Entry();
        a.ldate = "2026-12-01 09:05";
        b.ldate = "2026-12-01 10:00";
        // A later date sorts first, so an earlier first argument gives a positive result, and
        // equal dates give zero.
        assertTrue(cmp.compare(a, b) > 0);
        assertTrue(cmp.compare(b, a) < 0);
        b.ldate = "2026-12-01 09:05";
        assertEquals(0, cmp.compare(a, b));
        b.ldate = "2025-12-31";   // an offline case's date without time still compares as a number
        assertTrue(cmp.compare(a, b) < 0);
    }

    @Test
    public void loadEntryFiltersByStatusAndSearchesBothShownFields() {
        ListCas cas = Robolectric.buildActivity(ListCas.class, circle("x", "9", true)).setup().get();
        // Table of contents built by hand: cases 1 and 4 are open, case 2 is resolved, case 3 has
        // no status, and ldate gives the date order.
        cas.doc = DocXML.stringToDocument("toc",
                "<case><no>1</no><patient>Smith</patient><subject>Cough</subject><status>Open</status><ldate>1</ldate></case>"
                + "<case><no>2</no><patient>Brown</patient><subject>Rash</subject><status>Resolved</status><ldate>3</ldate></case>"
                + "<case><no>3</no><patient>Smithson</patient><subject>Pain</subject><ldate>2</ldate></case>"
                + "<case><no>4</no><patient>Green</patient><subject>Cold</subject><status>Open</status><ldate>5</ldate></case>");
        cas.isOffLine = false;
        cas.casStatus = "Open";
        cas.setListAdapter();
        // Only the open cases remain, with ldate 5 before ldate 1.
        assertEquals(List.of("4", "1"), nos(cas));
        // Under All, resolved case 2 with ldate 3 still comes after open case 1 with ldate 1, so
        // the status groups come before the date order.
        cas.casStatus = "All";
        cas.setListAdapter();
        assertEquals(List.of("4", "1", "2"), nos(cas));     // no status: dropped
        cas.query = "hcou";                                 // across patient and subject
        cas.setListAdapter();
        // "hcou" matches case 1 only by spanning the end of its patient and the start of its
        // subject, so both shown fields are searched as one joined string, ignoring case.
        assertEquals(List.of("1"), nos(cas));
    }

    @Test
    public void isDateValidRejectsImpossibleDates() {
        ListCas cas = Robolectric.buildActivity(ListCas.class, circle("x", "9", true)).setup().get();
        // 1980 is a leap year, so 29 February passes there but not in 1981; month 13 and a plain
        // word fail too.
        assertTrue(cas.isDateValid("1980-02-29"));
        assertFalse(cas.isDateValid("1981-02-29"));
        assertFalse(cas.isDateValid("1980-13-01"));
        assertFalse(cas.isDateValid("hier"));
    }
}
