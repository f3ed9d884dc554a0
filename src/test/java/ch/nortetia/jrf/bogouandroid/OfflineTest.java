/*
 * Tests of offline work: saving circles and cases for offline reading, creating cases, replies and
 * photos while offline, queueing those actions in SyncFile and sending or deleting the queue once
 * online again. They also cover the clean and help menus and the document builders. Saved data is
 * read back through OfflineDoc under names such as fcircle, ftoc_<circle> and fcas_<no>, and the
 * queue under fsync. Tests seed the state they need with userSaved(), saveDoc or saveCmd before
 * starting an activity. Helpers click through dialogs and then idle the main looper so the
 * handlers have run before the asserts.
 */
package ch.nortetia.jrf.bogouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OfflineTest extends HostSupport {

    /**
     * Writes the same mainpref entries that a successful login leaves (see StartTest), so offline
     * tests can skip logging in.
     */
    void userSaved() {
        app.getSharedPreferences("mainpref", 0).edit().putString("userid", "1").putString("username", "Anne Martin").commit();
    }

    /**
     * DetailCas extras for circle 1. The caller sets the class and may change isoffline back to
     * false.
     */
    static Intent offlineCase(String no) {
        return new Intent().putExtra("noCas", no).putExtra("circleId", "1").putExtra("isoffline", true);
    }

    /**
     * Opens the reply dialog, types into its first EditText and confirms. The idles let the dialog
     * appear and let the answer be handled before the caller asserts.
     */
    static void reply(DetailCas detail, String text) {
        detail.btnRep.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the new-case form with fixed patient data through CasesListTest.fillForm; the gender
     * "m" is later found queued as "male".
     */
    static void newCase(ListCas cas, String subject) {
        cas.findViewById(R.id.newCas).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CasesListTest.fillForm("Y. Sow", "m", "1990-07-14", subject, "Toux chronique");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedCirclesCasesAndDiscussionAreReadOffline() throws Exception {
        final ListCercles online = start(ListCercles.class, login("anne", "anne1"));
        until(() -> online.listCerclesAdapter != null);
        final ListCas list = start(ListCas.class, circle("Cardiologie", "1", false));
        until(() -> list.listCasAdapter != null);
        shadowOf(list).clickMenuItem(R.id.allStatus);             // 103, 101, 102, 104
        ((ViewGroup) CasesListTest.row(list, 1)).getChildAt(0).performClick();
        ((ViewGroup) CasesListTest.row(list, 2)).getChildAt(0).performClick();
        // Rows 1 and 2 in the order noted above are cases 101 and 102. The save stores them, and
        // the offline list later shows exactly those two.
        list.findViewById(R.id.saveCas).performClick();
        until(() -> list.getString(R.string.savedCas).equals(ShadowToast.getTextOfLatestToast()));
        // With the server down, everything after this can only come from the saved files.
        server.stop();

        // The offline button starts ListCercles without a login, using the user name and circles
        // saved by the online phase.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnOffline).performClick();
        ListCercles circles = start(ListCercles.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Hors ligne : Anne Martin", circles.logInfo.getText().toString());
        assertEquals(2, circles.listCerclesAdapter.getCount());
        ((ListView) circles.findViewById(R.id.circleListView)).performItemClick(null, 0, 0);
        ListCas cas = start(ListCas.class, shadowOf(circles).getNextStartedActivity());
        assertEquals(List.of("101", "102"), CasesListTest.nos(cas));   // every status
        ((ListView) cas.findViewById(R.id.msgListView)).performItemClick(null, 1, 1);
        // Position 1 of the offline list is case 102, whose saved discussion has two messages.
        DetailCas detail = start(DetailCas.class, shadowOf(cas).getNextStartedActivity());
        assertEquals(2, detail.listMessages.size());
        assertEquals("Faire une échographie cardiaque.", detail.listMessages.get(1).text);
        // Replaces the stopped server so that stopHost has a running one to stop.
        server = raft.RaftServer.start(8480, "stubs/server/raft/data.xml");
    }

    @Test
    public void offlineNewCasesGetTemporaryNumbersAndAreQueued() throws Exception {
        userSaved();
        ListCas cas = start(ListCas.class, circle("Cardiologie", "1", true));
        newCase(cas, "Toux");
        newCase(cas, "Dyspnée");
        assertEquals(2, cas.tocListe.size());
        // Offline new cases get negative numbers -1, -2 and so on. Only the set is checked, not
        // the order in the list.
        assertTrue(List.of("-1", "-2").containsAll(CasesListTest.nos(cas)));
        OfflineDoc ofld = new OfflineDoc(app);
        assertEquals(2, ofld.getDoc("ftoc_Cardiologie").getElementsByTagName("case").getLength());
        assertEquals("Dyspnée", new Case(ofld.getDoc("fcas_-2").getDocumentElement()).subject);
        // Commands come back in the order queued. Index 0 belongs to the first case (-1), and
        // index 1 is the case-new of the second case, with the form's gender m stored as male.
        ArrayList<HashMap> cmds = new SyncFile(app).getCmds();
        assertEquals("-1", cmds.get(0).get("no"));
        assertEquals("action=case-new", cmds.get(1).get("query"));
        assertEquals("male", cmds.get(1).get("gender"));
    }

    @Test
    public void offlineReplyAndPhotoAreAddedToTheSavedCaseAndQueued() throws Exception {
        userSaved();
        // Seeds a saved document for case 101 with one message, so the reply and the photo message
        // bring it to three.
        CaseDocUpdate cdu = new CaseDocUpdate("Paul Diallo", "2", "A. Traoré", "male", "1956-04-12", "Douleur", "ECG joint");
        new OfflineDoc(app).saveDoc(cdu.casDocCreate(DocXML.createDomDoc("case", "101")), "fcas_101");
        DetailCas detail = start(DetailCas.class, offlineCase("101").setClass(app, DetailCas.class));
        reply(detail, "Vu hors ligne");
        takePhoto(detail);
        // The legend typed here becomes the file name cliche.jpg in the case folder. The message
        // text is the uploadmsg string followed by the legend.
        first(detail.uploadDf.getDialog().getWindow().getDecorView(), EditText.class).setText("cliche");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(3, detail.listMessages.size());
        assertEquals("Vu hors ligne", detail.listMessages.get(1).text);
        assertEquals(detail.getString(R.string.uploadmsg) + " cliche", detail.listMessages.get(2).text);
        assertEquals(3, new Case(new OfflineDoc(app).getDoc("fcas_101").getDocumentElement()).getNbMessage());
        ArrayList<HashMap> cmds = new SyncFile(app).getCmds();
        assertEquals("action=case-answer", cmds.get(0).get("query"));
        assertEquals(new File(folder("101"), "cliche.jpg").getPath(), cmds.get(1).get("fpath"));
        assertTrue(new File(folder("101"), "cliche.jpg").exists());

        // Case 105 has no saved document, yet its reply and photo are still queued. They come
        // after the two commands of case 101, at indexes 2 and 3.
        DetailCas unsaved = start(DetailCas.class, offlineCase("105").setClass(app, DetailCas.class));
        reply(unsaved, "Sans dossier");                    // a case whose document was not saved
        takePhoto(unsaved);
        clickDialog(DialogInterface.BUTTON_POSITIVE);       // legend left empty: default name
        cmds = new SyncFile(app).getCmds();
        assertEquals("Sans dossier", cmds.get(2).get("message"));
        assertEquals("photo_0", cmds.get(3).get("filename"));
    }

    /**
     * Callers queue commands first. This logs in online and waits until ListCercles shows its sync
     * prompt.
     */
    ListCercles onlineWithPrompt() throws Exception {
        final ListCercles circles = start(ListCercles.class, login("anne", "anne1"));
        until(() -> circles.syncDialog.isShowing());
        return circles;
    }

    @Test
    public void queueIsSentInOrderWithTheServerNumber() throws Exception {
        userSaved();
        // Creates temporary case -1 offline, then answers it and attaches a photo, so three queued
        // commands refer to -1.
        newCase(start(ListCas.class, circle("Cardiologie", "1", true)), "Toux");
        DetailCas detail = start(DetailCas.class, offlineCase("-1").setClass(app, DetailCas.class));
        reply(detail, "Radio faite");
        takePhoto(detail);
        clickDialog(DialogInterface.BUTTON_POSITIVE);             // default name photo_0

        final ListCercles circles = onlineWithPrompt();
        // The positive button sends the queue. Success shows casSyncOk and leaves no fsync
        // document.
        circles.syncDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> circles.getString(R.string.casSyncOk).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new OfflineDoc(app).isDocPresent("fsync"));
        assertTrue(new File(folder("-1"), "photo_0(3).jpg").exists());

        // Reading case 106 online checks that the reply and the attachment queued for -1 were sent
        // to the number the server gave the new case.
        final DetailCas sent = start(DetailCas.class, offlineCase("106").putExtra("isoffline", false).setClass(app, DetailCas.class));
        until(() -> sent.cas != null);
        assertEquals("Toux", sent.cas.subject);
        assertEquals(3, sent.cas.getNbMessage());
        assertEquals("Radio faite", sent.cas.getMessage(1).text);
        assertEquals("photo_0", sent.cas.attachments[0].legend);
    }

    @Test
    public void failedSendKeepsTheUnsentCommands() throws Exception {
        SyncFile sf = new SyncFile(app);
        // The middle command names case 999, and the send stops there. The first command is
        // removed, while the failing one and all after it stay in order.
        sf.saveCmd("mode", "POST", "query", "action=case-answer", "circleid", "1", "no", "101", "message", "un");
        sf.saveCmd("mode", "POST", "query", "action=case-answer", "circleid", "1", "no", "999", "message", "deux");
        sf.saveCmd("mode", "POST", "query", "action=case-answer", "circleid", "1", "no", "101", "message", "trois");
        final ListCercles circles = onlineWithPrompt();
        circles.syncDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> circles.errormsg.getText().toString().equals(circles.getString(R.string.err_synch)));
        ArrayList<HashMap> left = sf.getCmds();
        assertEquals(2, left.size());
        assertEquals("deux", left.get(0).get("message"));
        assertEquals("trois", left.get(1).get("message"));
    }

    @Test
    public void promptCanDeleteTheQueue() throws Exception {
        new SyncFile(app).saveCmd("mode", "POST", "query", "action=case-answer", "no", "101", "message", "x");
        ListCercles circles = onlineWithPrompt();
        // The neutral button asks to delete the queue, and the positive button of the confirmation
        // that follows removes fsync.
        circles.syncDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new OfflineDoc(app).isDocPresent("fsync"));
    }

    /**
     * Runs the activity's create and prepare callbacks on a throwaway menu anchored on logInfo.
     * This reads whether the clean item is enabled without opening the real options menu.
     */
    static boolean cleanEnabled(ListCercles circles) {
        Menu menu = new PopupMenu(circles, circles.logInfo).getMenu();
        circles.onCreateOptionsMenu(menu);
        circles.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.clean).isEnabled();
    }

    @Test
    public void cleanDeletesTheCaseFoldersOnlineWithNoQueue() throws Exception {
        assertTrue(folder("101").mkdirs() && new File(folder("101"), "a.txt").createNewFile());
        assertTrue(folder("102").mkdirs());
        // A folder not named like a case folder, under the same Pictures parent, has to survive
        // the clean.
        File other = new File(folder("101").getParentFile(), "Autres");
        assertTrue(other.mkdirs());
        final ListCercles circles = start(ListCercles.class, login("anne", "anne1"));
        until(() -> circles.listCerclesAdapter != null);
        assertTrue(cleanEnabled(circles));
        shadowOf(circles).clickMenuItem(R.id.clean);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder("101").exists());
        assertFalse(folder("102").exists());
        assertTrue(other.exists());

        // Clean is disabled offline, and online too once any command is queued. putExtra changes
        // this same intent, so the second start is online.
        Intent offline = new Intent(app, ListCercles.class).putExtra("isoffline", true);
        new OfflineDoc(app).saveDoc(DocXML.stringToDocument("circles", ""), "fcircle");
        assertFalse(cleanEnabled(start(ListCercles.class, offline)));
        new SyncFile(app).saveCmd("mode", "POST");
        assertFalse(cleanEnabled(start(ListCercles.class, offline.putExtra("isoffline", false))));
    }

    static void checkHelp(Activity screen, String phrase) {
        shadowOf(screen).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(phrase));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void eachScreenShowsItsHelp() throws Exception {
        // The offline ListCercles needs a fcircle file, and an empty circles document is enough.
        new OfflineDoc(app).saveDoc(DocXML.stringToDocument("circles", ""), "fcircle");
        checkHelp(start(ListCercles.class, new Intent().putExtra("isoffline", true)), "touchez un cercle");
        checkHelp(start(ListCas.class, circle("Cardiologie", "1", true)), "étoile rouge");
        checkHelp(start(DetailCas.class, offlineCase("101")), "\"Répondre\" ajoute un message");
    }

    @Test
    public void syncFileKeepsOrderAndRenumbersOnlyTheTemporaryCase() {
        SyncFile sf = new SyncFile(app);
        assertTrue(sf.getCmds().isEmpty());
        sf.saveCmd("query", "action=case-new", "no", "-1");
        sf.saveCmd("query", "action=case-new", "no", "-2");
        // The message holds < and &, which checks that XML special characters survive writeSync
        // and getCmds.
        sf.saveCmd("query", "action=case-answer", "no", "-1", "message", "a < b & c");
        sf.saveCmd("query", "action=case-answer", "no", "-2");
        // setNo("120", 0, cmds) takes the number of command 0 (-1). Later commands with no -1
        // become 120, so index 2 changes while index 0 keeps -1 and the -2 commands are untouched.
        ArrayList<HashMap> cmds = sf.setNo("120", 0, sf.getCmds());
        assertEquals("-1", cmds.get(0).get("no"));
        assertEquals("-2", cmds.get(1).get("no"));
        assertEquals("120", cmds.get(2).get("no"));
        assertEquals("-2", cmds.get(3).get("no"));
        cmds.remove(0);
        // writeSync replaces the stored queue with the given list, here the three remaining
        // commands.
        sf.writeSync(cmds);
        cmds = sf.getCmds();
        assertEquals(3, cmds.size());
        assertEquals("a < b & c", cmds.get(1).get("message"));
        sf.deletefn();
        assertTrue(sf.getCmds().isEmpty());
    }

    @Test
    public void caseDocUpdateBuildsTocRecordAndCaseDocument() {
        CaseDocUpdate cdu = new CaseDocUpdate("Anne", "1", "P", "female", "1990-01-02", "S", "M");
        // tocDocUpdate appends a case record with the given number, status Open and the author
        // name under a toc root. A document with a case root gives null.
        Document toc = cdu.tocDocUpdate(DocXML.createDomDoc("toc", null), "-3");
        Element rec = (Element) toc.getElementsByTagName("case").item(0);
        assertEquals("-3", rec.getElementsByTagName("no").item(0).getTextContent());
        assertEquals("Open", rec.getElementsByTagName("status").item(0).getTextContent());
        assertEquals("Anne", rec.getElementsByTagName("lauthor").item(0).getTextContent());
        assertNull(cdu.tocDocUpdate(DocXML.createDomDoc("case", "1"), "-3"));

        // casDocCreate fills a case root: the first message gets id 0 and the last constructor
        // argument as text, and the first author id is the second argument. A toc root gives null.
        Case c = new Case(cdu.casDocCreate(DocXML.createDomDoc("case", "-3")).getDocumentElement());
        assertEquals("-3", c.no);
        assertEquals("Open", c.status);
        assertEquals("M", c.getMessage(0).text);
        assertEquals("0", c.getMessage(0).id);
        assertEquals("1", c.getFirstAuthorId());
        assertNull(cdu.casDocCreate(DocXML.createDomDoc("toc", null)));
    }
}
