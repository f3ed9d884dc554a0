/*
 * Shared base for the Robolectric tests of the app. Before each test it starts a RaftServer on
 * port 8480 from an XML data file, sets external storage to mounted, empties FileProvider's static
 * root cache and grants storage and camera permissions. After the test it stops that server.
 * Subclasses drive activities through the helpers: until() runs the main looper until a condition
 * holds, login() and circle() give the intents that open ListCercles and ListCas, and takePhoto()
 * clicks through the attach dialog and camera result of a DetailCas until its upload dialog is
 * added.
 */
package ch.nortetia.jrf.bogouandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import raft.RaftServer;

/**
 * The host's part for the job tests: a fresh stand-in server per test, external storage mounted,
 * the permissions granted, and a main looper idled until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSupport {
    /**
     * Reassigned by every startHost and stopped by stopHost. A test that stops it early starts a
     * new one before it returns, so stopHost has a running server to stop.
     */
    protected RaftServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = RaftServer.start(8480, "stubs/server/raft/data.xml");
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted again in each test; folder() and the photo files of takePhoto() live
        // under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots of the first test's storage folder in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted before any activity starts, so the app's permission checks report granted
        // without showing a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Polls at most 500 times. Each round runs all pending main-looper tasks, tests the condition,
     * then sleeps 20 ms, so background work such as server calls gets about 10 s in total. The
     * condition is tested once more at the end, and if it still fails, the assertion fails the
     * test with the message.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Runs the activity through setup (create, start, resume, visible) with the given intent and
     * returns the live instance.
     */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in through the start screen; returns the intent it sent to ListCercles. */
    public Intent login(String user, String password) throws InterruptedException {
        // Types the credentials and clicks login, then waits until either an activity start is
        // recorded or errormsg holds text. On a failed login nothing was started, so the returned
        // intent is null; StartTest relies on this.
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.user)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
        until(() -> shadowOf(main).peekNextStartedActivity() != null || main.errormsg.length() > 0);
        shadowOf(main).getNextStartedActivityForResult();  // the same start, in the other list
        return shadowOf(main).getNextStartedActivity();
    }

    /** The first view of that class in a view tree, for views that the code builds without an id. */
    public static <T extends View> T first(View root, Class<T> cls) {
        // Depth-first and pre-order: the root is tested before its children and children in index
        // order, so the earliest match in layout order wins; null when nothing matches.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks one button of the newest dialog, which must be a support AlertDialog or the cast
     * throws. It then idles the main looper so the click's handler has run on return.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picture folder of a case: case "101" gives Pictures/Cas_101_1 under external storage, and a
     * temporary case "-1" gives Cas_-1_1.
     */
    static File folder(String no) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/Cas_" + no + "_1");
    }

    /**
     * Adds an activity of package viewer.app answering the filter, so an implicit intent for that
     * action resolves in Robolectric's package manager. The DEFAULT category is needed because
     * startActivity only matches filters that carry it.
     */
    public void registerActivity(String name, IntentFilter filter) {
        ComponentName c = new ComponentName("viewer.app", name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    public File takePhoto(DetailCas detail) throws Exception {
        registerActivity("Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        detail.btnNewAttach.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        // Writes an 8x8 black JPEG to the uri the app passed as EXTRA_OUTPUT, as a camera app
        // would.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", os);
        }
        // The written photo is the first file in the case folder whose name starts with "#"; if
        // there is none, the [0] index throws.
        File photo = folder(detail.noCas).listFiles((dir, n) -> n.startsWith("#"))[0];
        assertTrue(photo.length() > 0);
        // Returns RESULT_OK for the camera request. Afterwards the uploadDf fragment must be
        // added, and the caller then sets a legend and confirms it.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.uploadDf.isAdded());
        return photo;
    }

    /**
     * Builds a ListCas intent with the extras it reads: circle name and id, an empty label and the
     * offline flag.
     */
    public Intent circle(String name, String id, boolean offline) {
        return new Intent(app, ListCas.class).putExtra("cercleName", name).putExtra("circleId", id)
                .putExtra("cercleLabel", "").putExtra("isoffline", offline);
    }
}
