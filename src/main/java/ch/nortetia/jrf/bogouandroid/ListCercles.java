/*
 * Shows the user's circles and, when a local sync file exists, replays queued case commands to the
 * server one by one. At start it either asks a headless NetworkTaskFrag for the circle list or,
 * offline, reads the cached document. onPostExecute then fills the list, caches the fresh document
 * and, if commands are pending, offers to sync. Sync state lives in updtcases, iSync and nSync:
 * startSync sends the first command, each successful reply goes through getNextCase, which sends
 * the next one or clears the file when all are done, and a failed reply writes the unsent rest
 * back. Tapping a circle opens ListCas once write-storage permission is held.
 */
package ch.nortetia.jrf.bogouandroid;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListCercles extends AppCompatActivity implements NetworkTaskFrag.TaskStatusCallback, AdapterView.OnItemClickListener, HlpDialogFrag.IFragmentCallback {

    protected NetworkTaskFrag mFragment;
    protected ProgressDialog pDialog;
    protected SyncFile sf;
    protected FileInputStream fsync;
    /**
     * Queued commands read from the sync file, each a map with keys such as mode, query, circleid
     * and fpath; iSync indexes the command in flight and nSync is their count.
     */
    protected ArrayList<HashMap> updtcases;
    protected HashMap<String,String> caseSyn;
    /**
     * Commands already answered in this run; on failure they are removed from updtcases before the
     * list is written back.
     */
    protected ArrayList<HashMap> updtdonecases;
    /**
     * True when the file named fsync exists in app storage, which onCreate checks at start.
     */
    protected boolean isSync = false;
    protected boolean isOffLine = false;
    protected int nSync;
    protected int iSync;
    protected String servletURL;
    /**
     * Last query sent; onPostExecute compares it to tell a circle-list reply from a sync reply, so
     * it must be set before each request.
     */
    protected String query;
    protected Context context;
    protected Intent intent;
    /**
     * Key under which the circle-list document is saved and reloaded offline.
     */
    protected final String type = "fcircle";
    protected Document doc = null;
    protected OfflineDoc ofld;

    protected Circle[] circles;
    protected ArrayList<Circle> circlesListe;
    protected ListCerclesAdapter listCerclesAdapter;
    protected ListView circlesListView;
    protected TextView errormsg;
    protected TextView logInfo;
    protected String logId;
    protected DialogFragment hlpDf;
    protected AlertDialog syncDialog;
    protected AlertDialog delDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_cercles);

        context = getApplicationContext();
        sf = new SyncFile(context);

        Intent intent = getIntent();

        hlpDf = HlpDialogFrag.newInstance(R.raw.help_getcercles);

        ofld = new OfflineDoc(getApplicationContext());

        logId = intent.getStringExtra("login_msg");
        isOffLine =intent.getBooleanExtra("isoffline",false);

        errormsg = (TextView) findViewById(R.id.errormsg);
        logInfo = (TextView) findViewById(R.id.logInfo);




        FragmentManager mMgr = getFragmentManager();

        // Looked up by tag first, so a fragment kept across a configuration change is reused
        // instead of a second one being added.
        mFragment = (NetworkTaskFrag) mMgr.findFragmentByTag(NetworkTaskFrag.TAG_HEADLESS_FRAGMENT);

        if (mFragment == null) {
            mFragment = new NetworkTaskFrag();
            mMgr.beginTransaction().add(mFragment, NetworkTaskFrag.TAG_HEADLESS_FRAGMENT).commit();
        }

        try {
            // Only the file's presence matters: opening succeeds when queued commands exist, and
            // any exception, such as FileNotFoundException, means there are none.
            fsync = context.openFileInput("fsync");
            fsync.close();
            isSync = true;
        } catch (Exception e) {
            isSync = false;
        }



        // Confirms discarding the queued commands; No goes back to the sync prompt instead of
        // closing everything.
        AlertDialog.Builder delsynchbuilder = new AlertDialog.Builder(this);
        delsynchbuilder.setTitle(getString(R.string.delsynchTitre));
        delsynchbuilder.setMessage(getString(R.string.delsynchMsg));
        delsynchbuilder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                sf.deletefn();
            }
        });
        delsynchbuilder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                syncDialog.show();
            }
        });
        final AlertDialog delsynchDialog = delsynchbuilder.create();


        // Sync prompt shown after the circle list loads: Yes replays the queue, No leaves it for
        // later, and the neutral button leads to the discard confirmation.
        AlertDialog.Builder syncbuilder = new AlertDialog.Builder(this);
        syncbuilder.setTitle(getString(R.string.syncTitre));
        syncbuilder.setMessage(getString(R.string.syncMsg));
        syncbuilder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                startSync();
                if (syncDialog != null) syncDialog.cancel();
            }
        });
        syncbuilder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        syncbuilder.setNeutralButton(getString(R.string.delfsync), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                delsynchDialog.show();
            }

        });
        syncDialog = syncbuilder.create();


        AlertDialog.Builder delbuilder = new AlertDialog.Builder(this);
        delbuilder.setTitle(getString(R.string.delTitre));
        delbuilder.setMessage(getString(R.string.delMsg));
        delbuilder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
                // Case folders are removed only when online with no pending sync, the same cases
                // in which onPrepareOptionsMenu enables the menu item; otherwise Yes just closes
                // the dialog.
                if (!isOffLine && !isSync) {
                    sf.delCasDir("Cas_");
                    if (delDialog != null) delDialog.cancel();
                }
            }
        });
        delbuilder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        delDialog = delbuilder.create();

        // Online, the list is fetched with a GET; offline, it is rebuilt from the document saved
        // by the last successful fetch.
        if (!isOffLine) {
            if (mFragment != null) {
                query = "action=circles-list";
                String mode = "GET";
                servletURL = getString(R.string.servlet_URL);
                mFragment.startBackgroundTask(mode, null, servletURL, query, null);
            }

        } else {
            doc = ofld.getDoc(type);
            setListAdapter();
        }

    }

    @Override
    public void onPreExecute(String msg) {
        // Creates the spinner only when none exists yet; its Cancel button goes through
        // onCancelled to stop the background task.
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.setMessage(msg);

            pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelled(null);
                }
            });
            pDialog.show();
        }
    }

    /**
     * Expects at least one queued command, since with an empty list get(0) throws
     * IndexOutOfBoundsException. Only the first is sent here; the rest follow from onPostExecute
     * through getNextCase.
     */
    public void startSync(){
        updtcases = sf.getCmds();
        nSync = updtcases.size();
        iSync =0;
        caseSyn = updtcases.get(iSync);

        netSave(caseSyn);

    }


    /**
     * Builds the request for one queued command from its map and starts it on the fragment; a
     * query that matches none of the three cases starts no request.
     */
    public void netSave(HashMap<String,String> cmd) {
        String mode = cmd.get("mode");
        query = cmd.get("query");
        if (mFragment != null) {
            try {
                switch (query) {
                    case "action=case-new":
                        String args =  mFragment.args2query(
                                "circleid", cmd.get("circleid"),
                                "patient", cmd.get("patient"),
                                "birthdate", cmd.get("birthdate"),
                                "gender", cmd.get("gender"),
                                "subject", cmd.get("subject"),
                                "message", cmd.get("message")
                        );
                        mFragment.startBackgroundTask(mode,null,servletURL, query, args);
                        break;

                    case "case-attach-upload-add":
                        // the upload sends the full query as URL arguments and the file path as body
                        String uploadArgs = mFragment.args2query("action", query,
                                "circleid", cmd.get("circleid"),
                                "no", cmd.get("no"),
                                "filename", cmd.get("filename"),
                                "mimetype", cmd.get("mimetype"),
                                "raw", "true");
                        mFragment.startBackgroundTask(mode, null, servletURL, uploadArgs, cmd.get("fpath"));
                        break;

                    case "action=case-answer":
                        String args1 = mFragment.args2query(
                                "circleid", cmd.get("circleid"),
                                "no", cmd.get("no"),
                                "message", cmd.get("message")
                        );
                        mFragment.startBackgroundTask(mode, null, servletURL, query, args1);
                        break;
                }


            } catch (RuntimeException e) {
                // A RuntimeException while building or starting the request is only logged, and
                // the queue does not advance.
                Log.d("network error : ", "mode=" + mode + " query=" + query + " " + e);
            }

        }
    }


    @Override
    public void onPostExecute(Document doc){
        // Marks the fragment idle before any next request is started from getNextCase below.
        if (pDialog != null) pDialog.dismiss();
        if(mFragment != null) mFragment.updateExecutingStatus(false);

         this.doc=doc;

        // A null document means the request failed.
        if (doc == null){
            // During a sync, the commands already answered are removed and the rest are written
            // back through sf.writeSync, so a later sync starts with the one that failed.
            if (isSync && nSync >0) {
                errormsg.setText(getString(R.string.err_synch));
                if (updtdonecases != null) {
                    for (HashMap cas : updtdonecases) {
                        updtcases.remove(cas);
                    }
                }
                sf.writeSync(updtcases);
                Log.d("synch", "erreur" + caseSyn.toString());
            }else{
                errormsg.setText(getString(R.string.err_getData));
            }

        } else {
            // A fresh circle list is cached for offline use before the view is built from it.
            if (query.equals("action=circles-list")){
                ofld.saveDoc(doc,type);

                setListAdapter();


                if (isSync ) {
                    syncDialog.show();
                }

            } else {

                if (query.equals("action=case-new")){
                    String xml = DocXML.documentToXml(true,doc);
                    // The new case number is the text between the first ':' and the last '<' of
                    // the serialized reply; for "...:42</r>" it is "42". It goes with iSync to
                    // sf.setNo, which returns the updated queue.
                    String noServlet = xml.substring(xml.indexOf(':') + 1, xml.lastIndexOf('<'));
                    Log.d("doc from post: ", noServlet + " from" + xml);
                    updtcases=sf.setNo(noServlet, iSync, updtcases);
                }
                if  (query.equals("case-attach-upload-add") ) {
                            // This local caseSyn shadows the field but reads the same command in
                            // flight.
                            HashMap caseSyn = updtcases.get(iSync);
                            String xml = DocXML.documentToXml(true,doc);
                            String idAtt = xml.substring(xml.indexOf(':') + 1, xml.lastIndexOf('<'));
                            Log.d("doc from post ", idAtt+" from"+xml);
                            String destPath = (String) caseSyn.get("fpath");
                            if (idAtt !=null && destPath!=null){
                                String fdesfin;
                                File cpFile= new   File(destPath);
                                // The id is inserted before the extension: "/x/photo.jpg" with id
                                // 17 becomes "/x/photo(17).jpg"; a path with no '.' gets it at the end.
                                int idot = destPath.lastIndexOf('.');
                                fdesfin = idot < 0 ? "" : destPath.substring(idot);
                                String destPathId = destPath.substring(0, destPath.length() - fdesfin.length()) + "(" + idAtt + ")" + fdesfin;
                                cpFile.renameTo(new File(destPathId));
                            }

                }

                // Runs after each successful reply that is not the circle list, whatever its
                // query.
                getNextCase();

            }


        }
    }

    /**
     * Records the finished command, then sends the next one; after the last, when iSync reaches
     * nSync (for example 3 of 3), it calls sf.deletefn and shows the success toast.
     */
    public void  getNextCase(){
        if(updtdonecases==null) updtdonecases = new ArrayList<HashMap>();
        updtdonecases.add(caseSyn);
        iSync++;
        if (iSync < nSync) {
            caseSyn = updtcases.get(iSync);
            netSave(caseSyn);
        } else {
            sf.deletefn();
            callToast();
        }
    }


    public void callToast(){
        Toast.makeText(this, getText(R.string.casSyncOk), Toast.LENGTH_LONG).show();
    }

    /**
     * Also called with null by the spinner's Cancel button; dismisses the spinner and stops the
     * task.
     */
    public void onCancelled(Document doc) {
        if (pDialog != null) pDialog.dismiss();
        if(mFragment != null) mFragment.cancelBackgroundTask();
    }

    /**
     * Ignored until onPreExecute has created the spinner.
     */
    public  void onProgressUpdate(String msg){
        if (pDialog != null) {
            pDialog.setMessage(msg);
            pDialog.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_get_cercles, menu);
        return true;
    }

    /**
     * Rebuilds the circles array from doc and attaches a fresh adapter; circles is kept because
     * onItemClick indexes it by position.
     */
    public void setListAdapter() {
        logInfo.setText(logId);


        circles = listCircles();
        // An unreadable or wrong document gives an empty list and the read error.
        if (circles == null) {
            circles = new Circle[0];
            errormsg.setText(getString(R.string.err_getData));
        }

        circlesListView = (ListView) findViewById(R.id.circleListView);
        circlesListe = new ArrayList<Circle>();

        for (Circle cr : circles) {
            circlesListe.add(cr);
            Log.d("bogou", "cercle: " + cr.getTitle());
        }

        listCerclesAdapter = new ListCerclesAdapter(this, circlesListe);

        circlesListView.setAdapter(listCerclesAdapter);
        circlesListView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

        // Position maps straight into circles, since the adapter list was filled from it in the
        // same order.
        Log.d("listcercle","getId cercle: " + circles[position].getId());


        intent = new Intent(ListCercles.this, ListCas.class);

        intent.putExtra("cercleName", circles[position].getTitle());
        intent.putExtra("circleId", circles[position].getId());
        intent.putExtra("cercleLabel", circles[position].getLabel());
        intent.putExtra("isoffline",isOffLine);


        // Below Android 6 the permission is granted at install. Otherwise the activity starts only
        // if the permission is already held, and the tap must be repeated after the user answers
        // the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isWritePermissionGranted()) {
            startActivity(intent);
        }



    }

    /**
     * Returns false right after asking for the permission with request code 1; the answer is not
     * awaited here.
     */
    public boolean isWritePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }


    /**
     * Returns null with no document or when the root element is not <circles>.
     */
    protected Circle[] listCircles() {
        if (doc == null) return null;
        Element el0 = doc.getDocumentElement();
        Circle[] result = null;
        if (el0.getTagName().equals("circles")) {
            // getElementsByTagName finds circle elements at any depth under the root, in document
            // order.
            NodeList circlesNL = el0.getElementsByTagName("circle");
            int len = circlesNL.getLength();
            if (len == 0) {
                result = new Circle[0];
            } else {
                result = new Circle[len];
                for (int i = 0; i < len; i++) {
                    Circle c = new Circle();
                    result[i] = c;
                    Element el1 = (Element) circlesNL.item(i);
                    // Only direct element children are read. id, title and label fill the Circle,
                    // other tags and text or whitespace nodes are skipped, and a missing child
                    // leaves its field untouched.
                    for (Node p = el1.getFirstChild(); p != null; p = p.getNextSibling()) {
                        if (p.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        Element el2 = (Element) p;
                        switch (el2.getTagName()) {
                            case "id":
                                c.id = el2.getTextContent();
                                break;
                            case "title":
                                c.title = el2.getTextContent();
                                break;
                            case "label":
                                c.label = el2.getTextContent();
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent ifs, and the item is always passed on to the superclass.
        int id= item.getItemId();
        if (id == R.id.action_help) {
            hlpDf.show(getFragmentManager(), "dialog");
        }
        if (id == R.id.clean){
            Log.d("menu efface","les dossiers Cas_");
            delDialog.show();
        }
        if (id== android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from the help dialog's negative button; the tag is not used.
     */
    public void doNegativeClick(String tag) { hlpDf.dismiss(); }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The second menu item is taken as the delete entry, so the menu must keep it at index 1;
        // it is disabled in the same cases where delDialog would not act.
        MenuItem delmenu = menu.getItem(1);

        if (isOffLine || isSync) {
            delmenu.setEnabled(false);
        } else {
            delmenu.setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);

    }



}
