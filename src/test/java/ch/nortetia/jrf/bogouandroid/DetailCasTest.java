/*
 * Robolectric tests of the case detail screen against the stub server. They cover the discussion
 * and the patient popup, replying, uploading a photo or a picked file as an attachment,
 * downloading attachments into the case folder and opening them, and a download cut off midway.
 * They also test the helpers CaseDir.caseGet, DetailCas.suppressId and
 * CaseDocUpdate.casDocAddWiki. Online tests log in first and poll with until while background
 * tasks finish; dialogs and activity results are driven through Robolectric shadows, and files are
 * checked in the folder that folder(no) returns for a case.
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
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import raft.RaftServer;
import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

public class DetailCasTest extends HostSupport {

    /**
     * Opens case no of circle "1" online and waits until the case document has been parsed into
     * detail.cas.
     */
    DetailCas openCase(String no) throws Exception {
        login("anne", "anne1");
        final DetailCas detail = start(DetailCas.class, new Intent(app, DetailCas.class)
                .putExtra("noCas", no).putExtra("circleId", "1").putExtra("isoffline", false));
        until(() -> detail.cas != null);
        return detail;
    }

    @Test
    public void tappedCaseShowsItsDiscussionAndPatient() throws Exception {
        login("anne", "anne1");
        final ListCas list = start(ListCas.class, circle("Cardiologie", "1", false));
        until(() -> list.listCasAdapter != null);
        // The replied filter puts case 102, which has two messages, in the first row.
        shadowOf(list).clickMenuItem(R.id.repliedStatus);
        ((ListView) list.findViewById(R.id.msgListView)).performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("102", next.getStringExtra("noCas"));

        final DetailCas detail = start(DetailCas.class, next);
        until(() -> detail.listMessages.size() == 2);
        assertEquals("Paul Diallo", detail.listMessages.get(0).author);
        // isSelf is set on the first message, and its row is aligned right; masking keeps only the
        // horizontal part of the gravity.
        assertTrue(detail.listMessages.get(0).isSelf);
        assertEquals("Faire une échographie cardiaque.", detail.listMessages.get(1).text);
        assertFalse(detail.listMessages.get(1).isSelf);
        LinearLayout row = (LinearLayout) detail.adapter.getView(0, null, detail.listViewMessages);
        assertEquals(Gravity.RIGHT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // The gender shown in the popup is compared with what Case.getGenderValue returns rather
        // than with a literal.
        detail.btnOpenPopup.performClick();
        assertTrue(detail.popupWindow.isShowing());
        ViewGroup pop = (ViewGroup) detail.popupWindow.getContentView();
        assertEquals("M. Keita", ((TextView) pop.findViewById(R.id.patientpop)).getText().toString());
        assertEquals("Souffle cardiaque", ((TextView) pop.findViewById(R.id.subjectpop)).getText().toString());
        assertEquals("Hôpital du Point G", ((TextView) pop.findViewById(R.id.hospitalpop)).getText().toString());
        assertEquals("1970-09-03", ((TextView) pop.findViewById(R.id.birthDatepop)).getText().toString());
        assertEquals(detail.cas.getGenderValue(), ((TextView) pop.findViewById(R.id.gendrepop)).getText().toString());
    }

    @Test
    public void replyIsSentAndTheDiscussionReloaded() throws Exception {
        final DetailCas detail = openCase("101");
        detail.btnRep.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reply field has no id, so it is found by walking the dialog's view tree.
        first(d.getWindow().getDecorView(), EditText.class).setText("ECG à refaire");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After sending, the case is fetched again: the reply is the second message, under the
        // logged-in user's name, and the status becomes Replied.
        until(() -> detail.listMessages.size() == 2);
        assertEquals("ECG à refaire", detail.listMessages.get(1).text);
        assertEquals("Anne Martin", detail.listMessages.get(1).author);
        assertEquals("Replied", detail.cas.status);
    }

    @Test
    public void photoIsUploadedAndRenamedWithItsId() throws Exception {
        final DetailCas detail = openCase("101");
        // takePhoto leaves a photo file and an open upload dialog. After the upload the photo is
        // moved, not copied, into the case folder as legend(3).jpg, the number following the two
        // existing attachments, and its byte count is recorded.
        File photo = takePhoto(detail);
        long size = photo.length();
        first(detail.uploadDf.getDialog().getWindow().getDecorView(), EditText.class).setText("radio");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> detail.attachments.length == 3);
        assertEquals("radio", detail.attachments[2].legend);
        assertEquals(String.valueOf(size), detail.attachments[2].nbytes);
        assertTrue(new File(folder("101"), "radio(3).jpg").exists());
        assertFalse(photo.exists());

        takePhoto(detail);
        clickDialog(DialogInterface.BUTTON_POSITIVE);       // legend left empty: default name
        until(() -> detail.attachments.length == 4);
        // With an empty legend the photo takes a default name starting with photo_ and is stored
        // the same way.
        assertEquals("photo_3", detail.attachments[3].legend);
        assertTrue(new File(folder("101"), "photo_3(4).jpg").exists());

        File cancelled = takePhoto(detail);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling deletes the photo that was taken.
        assertFalse(cancelled.exists());
    }

    @Test
    public void pickedFileIsCopiedUploadedAndRenamed() throws Exception {
        final DetailCas detail = openCase("103");
        // a second file in the same screen, then a name with spaces and one with no extension
        String[][] picks = {{"report.pdf", "report", "pdf"}, {"report.pdf", "report", "pdf"},
                {"scan coeur.pdf", "scan coeur", "pdf"}, {"notes", "notes", ""}};
        // Pass n adds the n-th attachment to case 103, which starts with none; its file name
        // carries n + 2 because the server's attachment ids continue after the existing ids 1 and
        // 2.
        for (int n = 1; n <= picks.length; n++) {
            File report = new File(Environment.getExternalStorageDirectory(), picks[n - 1][0]);
            FileUtils.writeStringToFile(report, "%PDF-1.4 compte rendu", "UTF-8");
            detail.btnNewAttach.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The negative button of the first dialog starts ExFilePickerActivity for a result.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
            assertEquals(ExFilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

            // The picker itself runs: the row matching the file name is clicked and its result is
            // handed back to DetailCas.
            ExFilePickerActivity picker = start(ExFilePickerActivity.class, pick.intent);
            ListView files = first(picker.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < files.getCount(); i++)
                if (files.getItemAtPosition(i).equals(picks[n - 1][0])) files.performItemClick(null, i, i);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            final int count = n;
            until(() -> detail.attachments.length == count);
            // The legend is the name without its extension and the mimetype is the extension,
            // empty when there is none; the picked file stays in place and a copy goes into the
            // case folder.
            assertEquals(picks[n - 1][1], detail.attachments[n - 1].legend);
            assertEquals(picks[n - 1][2], detail.attachments[n - 1].mimetype);
            assertTrue(new File(folder("103"), picks[n - 1][1] + "(" + (n + 2) + ")." + picks[n - 1][2]).exists());
            assertTrue(report.exists());
        }
    }

    @Test
    public void droppedDownloadLeavesNoFileAndIsFetchedAgain() throws Exception {
        final DetailCas detail = openCase("101");
        server.stop();
        try (ServerSocket dropping = new ServerSocket(8480)) {    // sends a part of the file, then hangs up
            new Thread(() -> {
                try {
                    // Each connection gets a chunked 200 header and one three-byte chunk, then is
                    // closed without the closing chunk, so the client sees a truncated body.
                    while (true) try (Socket s = dropping.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nECG\r\n".getBytes());
                    }
                } catch (IOException closed) { }
            }).start();
            detail.btnGetAttach.performClick();
            // Once the task has ended, no partial file may remain in the case folder.
            until(() -> !detail.mFragment.isTaskExecuting);
        }
        assertFalse(new File(folder("101"), "ecg(1).txt").exists());
        // With the stub server back and a fresh login, the same button downloads the whole file,
        // and its known ending proves that it is complete.
        server = RaftServer.start(8480, "stubs/server/raft/data.xml");
        login("anne", "anne1");
        detail.btnGetAttach.performClick();
        until(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        assertTrue(FileUtils.readFileToString(new File(folder("101"), "ecg(1).txt"), "UTF-8").endsWith("V2-V4."));
    }

    @Test
    public void attachmentsAreDownloadedAndOpened() throws Exception {
        final DetailCas detail = openCase("101");
        detail.btnGetAttach.performClick();
        until(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
        // The download opens the gallery on the case folder, which then holds exactly the two
        // attachment files.
        assertEquals(folder("101").getPath(), gallery.intent.getStringExtra("StartDirectory"));
        assertEquals(Arrays.asList("ecg(1).txt", "irm(2).dcm"), Arrays.asList(folder("101").list()).stream().sorted().toList());

        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataType("text/plain");
        registerActivity("Viewer", view);
        // An activity for text/plain is registered so that ACTION_VIEW resolves; the file is then
        // shared through the FileProvider under its cases path.
        pickInGallery(detail, gallery, "ecg(1).txt");
        Intent shown = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("content://ch.nortetia.jrf.bogouandroid.fileprovider/cases/Cas_101_1/ecg(1).txt",
                shown.getData().toString());
        // Reading a byte shows that the provider actually serves the file.
        assertTrue(app.getContentResolver().openInputStream(shown.getData()).read() > 0);
        FileUtils.writeStringToFile(new File(folder("101"), "bilan final.txt"), "ok", "UTF-8");
        pickInGallery(detail, gallery, "bilan final.txt");  // a name with a space
        // The type comes from the extension even when the name contains a space.
        assertEquals("text/plain", shadowOf(detail).getNextStartedActivityForResult().intent.getType());

        // No activity handles the .dcm file, so a toast asking for an install appears instead;
        // once an activity for the folder-view action with a file scheme is registered, the folder
        // itself is sent as a file URI.
        pickInGallery(detail, gallery, "irm(2).dcm");       // no DICOM viewer: a toast
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install"));
        IntentFilter dicom = new IntentFilter("com.samsung.dicom.intent.action.VIEW_FOLDER");
        dicom.addDataScheme("file");
        registerActivity("Dicom", dicom);
        pickInGallery(detail, gallery, "irm(2).dcm");
        assertEquals(Uri.fromFile(folder("101")), shadowOf(detail).getNextStartedActivityForResult().intent.getData());
    }

    /**
     * Fakes the gallery picker's result: the case folder path with a trailing slash and the chosen
     * name, in the parcel that the picker returns.
     */
    void pickInGallery(DetailCas detail, ShadowActivity.IntentForResult gallery, String name) {
        ArrayList<String> names = new ArrayList<>(Arrays.asList(name));
        Intent picked = new Intent().putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerParcelObject(folder(detail.noCas).getPath() + "/", names));
        shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
    }

    @Test
    public void caseDocumentIsParsedInOrder() {
        Document doc = DocXML.stringToDocument("case",
                "<subject>S</subject><gender>Male</gender><status>Resolved</status>"
                + "<attachment><id>7</id><legend>a</legend><mimetype>pdf</mimetype><nfiles>1</nfiles></attachment>"
                + "<wiki><id>0</id><author>X</author><date>d0</date><msg>first</msg></wiki>"
                + "<wiki><id>1</id><author>Y</author><date>d1</date><msg>last</msg></wiki>");
        doc.getDocumentElement().setAttribute("no", "12");
        Case c = new CaseDir(app).caseGet(doc);
        // The title is "# ", the no attribute, " - " and the subject; the message count, the first
        // author and the last modification come from the wiki elements in document order.
        assertEquals("# 12 - S", c.getTitle());
        assertEquals(7, c.attachments[0].id);
        assertEquals(2, c.getNbMessage());
        assertEquals("X", c.getFirstAuthorName());
        assertEquals("d1", c.getLastModification());
        // getStatus gives this Z-prefixed value for Resolved, and the capitalised Male is not
        // taken as male, so the gender comparison is case-sensitive.
        assertEquals("Zrésolu", c.getStatus());
        assertEquals("ZFéminin", c.getGenderValue());      // only "male" is male
        // A document whose root is toc gives null.
        assertNull(new CaseDir(app).caseGet(DocXML.stringToDocument("toc", "")));
    }

    @Test
    public void suppressIdRemovesOnlyATrailingId() {
        // The activity is only built, not set up, which is enough for a pure string method.
        DetailCas d = Robolectric.buildActivity(DetailCas.class, new Intent().putExtra("isoffline", true)).get();
        // Only a parenthesised number at the very end is removed, one at a time; text without one,
        // or with one at the start, comes back unchanged.
        assertEquals("scan", d.suppressId("scan(42)"));
        assertEquals("scan", d.suppressId("scan"));
        assertEquals("(42)x", d.suppressId("(42)x"));
        assertEquals("a(1)", d.suppressId("a(1)(2)"));
    }

    @Test
    public void addedWikiFollowsTheLastId() {
        CaseDocUpdate cdu = new CaseDocUpdate("Anne", "1");
        Document doc = DocXML.createDomDoc("case", "5");
        // A case with no wiki gets id 0; otherwise the new id is one more than the last wiki's id,
        // so 2 gives 3 even though an earlier wiki has 4. A non-numeric id or a root other than
        // case gives null.
        assertEquals("0", last(cdu.casDocAddWiki(doc, "message", "a")));
        doc = DocXML.stringToDocument("case", "<wiki><id>4</id></wiki><wiki><id>2</id></wiki>");
        assertEquals("3", last(cdu.casDocAddWiki(doc, "attachments", "b")));
        assertNull(cdu.casDocAddWiki(DocXML.stringToDocument("case", "<wiki><id>x</id></wiki>"), "message", "c"));
        assertNull(cdu.casDocAddWiki(DocXML.createDomDoc("toc", null), "message", "d"));
    }

    /**
     * Returns the text of the last id element in document order, which is the id of the wiki just
     * added.
     */
    static String last(Document doc) {
        org.w3c.dom.NodeList ids = doc.getElementsByTagName("id");
        return ids.item(ids.getLength() - 1).getTextContent();
    }
}
