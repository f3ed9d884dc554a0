/*
 * Start screen that either logs in through the servlet or opens the circle list from saved offline
 * data. Network work runs in a headless NetworkTaskFrag, found or added by tag in onCreate, which
 * calls back through onPreExecute, onPostExecute and onCancelled. The progress dialog created in
 * onPreExecute is dismissed in the other two. A successful login stores the user id and name in
 * the "mainpref" preferences, which the offline button later reads for its greeting, then starts
 * ListCercles with a message and an offline flag.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Start screen: logs in to the servlet, or opens the circles saved for offline work.
 */
public class MainActivity extends AppCompatActivity implements NetworkTaskFrag.TaskStatusCallback {

    protected NetworkTaskFrag mFragment;
    protected ProgressDialog pDialog;
    protected EditText user, password;
    protected TextView errormsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        user = (EditText) findViewById(R.id.user);
        password = (EditText) findViewById(R.id.password);
        errormsg = (TextView) findViewById(R.id.errormsg);

        FragmentManager mMgr = getFragmentManager();
        // Reusing the fragment already registered under the tag avoids adding a second headless
        // fragment when the activity is recreated.
        mFragment = (NetworkTaskFrag) mMgr.findFragmentByTag(NetworkTaskFrag.TAG_HEADLESS_FRAGMENT);
        if (mFragment == null) {
            mFragment = new NetworkTaskFrag();
            mMgr.beginTransaction().add(mFragment, NetworkTaskFrag.TAG_HEADLESS_FRAGMENT).commit();
        }
    }

    public void onClick(View v) {
        errormsg.setText("");
        SharedPreferences sharedPref = getSharedPreferences("mainpref", MODE_PRIVATE);
        // Offline mode needs only a saved "fcircle" document; the greeting uses the name stored at
        // the last online login, or an empty name if none was saved.
        if (v.getId() == R.id.btnOffline) {
            if (new OfflineDoc(getApplicationContext()).isDocPresent("fcircle")) {
                openCircles(getString(R.string.offline_msg, sharedPref.getString("username", "")), true);
            } else {
                errormsg.setText(R.string.offline_err);
            }
            return;
        }
        String u = user.getText().toString();
        String p = password.getText().toString();
        // An empty user or password is rejected before any request is made.
        if (u.equals("") || p.equals("")) {
            errormsg.setText(R.string.login_err);
            return;
        }
        // The reply to this POSTXML request comes back through onPostExecute.
        mFragment.startBackgroundTask("POSTXML", null, getString(R.string.servlet_URL), "action=login",
                mFragment.args2query("user", u, "password", p));
    }

    protected void openCircles(String msg, boolean offline) {
        Intent intent = new Intent(this, ListCercles.class);
        intent.putExtra("login_msg", msg);
        intent.putExtra("isoffline", offline);
        startActivity(intent);
    }

    @Override
    public void onPostExecute(Document doc) {
        if (pDialog != null) pDialog.dismiss();
        // The task is marked finished before the reply is checked, so this also happens when the
        // login fails.
        mFragment.updateExecutingStatus(false);
        // The servlet answers <user><id/><name/></user>, or an error status that gives null.
        if (doc == null) {
            errormsg.setText(R.string.login_err);
            return;
        }
        Element root = doc.getDocumentElement();
        String name = DomUtil.getChild(root, "name").getTextContent();
        getSharedPreferences("mainpref", MODE_PRIVATE).edit()
                .putString("userid", DomUtil.getChild(root, "id").getTextContent())
                .putString("username", name)
                .commit();
        openCircles(getString(R.string.login_msg, name), false);
    }

    @Override
    public void onPreExecute(String msg) {
        pDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(msg);
        pDialog.show();
    }

    @Override
    public void onProgressUpdate(String msg) {
    }

    @Override
    public void onCancelled(Document doc) {
        if (pDialog != null) pDialog.dismiss();
    }
}
