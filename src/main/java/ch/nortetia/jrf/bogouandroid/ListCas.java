/*
 * Shows a circle's list of cases and lets the user filter, search, open, create or select cases
 * for offline saving. The list comes from the servlet when online, or from a locally saved toc
 * document when offline. Every network request goes through the headless NetworkTaskFrag and
 * returns in onPostExecute, which branches on the shared mode field, so mode must be set before
 * each startBackgroundTask call. The toc in doc is parsed by tocCircle, filtered and sorted by
 * loadEntry, and handed to ListCasAdapter along with the chkbselection checkbox array. Saving
 * chains one GETCASE request per selected case number, plus a GETFILE request when that case has
 * attachments, walking noSaved with icase.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListCas extends AppCompatActivity
    implements View.OnClickListener,
    AdapterView.OnItemClickListener,
    NetworkTaskFrag.TaskStatusCallback, HlpDialogFrag.IFragmentCallback{

    /**
     * File name prefixes for offline storage: the toc is saved as typeToc plus the circle name,
     * and each case as typeCase plus its case number.
     */
    protected final String typeToc ="ftoc_";
    protected final String typeCase="fcas_";

    protected CircleToc toc;

    protected String  progress,
            servletURL,
            mode,
            cercleName,
            cercleLabel,
            circleId,
            casStatus,
            query,
            fNameToc,
            fNameCas;

    /**
     * Names of the two entry fields shown in each row and searched by loadEntry; the first starts
     * as patient, the second as subject.
     */
    protected String fld1name, fld2name;

    /**
     * Case numbers checked for saving, in list order; icase indexes into it during the download
     * chain.
     */
    protected ArrayList<String> noSaved;

    protected TextView    titlemsg;
    protected Button savebtn;
    protected ListView tocListView;

    /**
     * Latest document received. It holds the toc after a GET or an offline load, but during saving
     * and after a POST it holds each case document or other result, because onPostExecute
     * overwrites it every time.
     */
    protected Document doc;

    /**
     * Position in noSaved of the case being downloaded; being static, its value is shared by every
     * instance of this activity.
     */
    protected static int icase;
    /**
     * Length of the list last built by loadEntry; chkbselection is reallocated only when a new
     * list has a different length.
     */
    private int count;
    /**
     * One checkbox flag per displayed row, indexed like tocListe and the adapter's items.
     */
    private boolean[] chkbselection;

    protected Case cas;
    protected Case.Attachment[] attachments;

    protected NetworkTaskFrag mFragment;
    protected ProgressDialog pDialog;
    protected ListCasAdapter listCasAdapter;

    /**
     * List scroll and choice state from a saved bundle, reapplied whenever setListAdapter builds a
     * new adapter.
     */
    private Parcelable listState = null;
    protected ArrayList<CircleToc.Entry> tocListe;
    /**
     * Set by menu choices and cleared once the adapter has been refreshed; a change made before
     * the list exists stays set until a later menu choice.
     */
    protected boolean casStatuschanged = false;
    protected boolean fldchanged = false;

    protected CaseDir caseDir;

    protected DialogFragment hlpDf;

    protected DialogFragment df;

    // implements an offline mode to consult saved msg even when the network is not available
    protected OfflineDoc   ofld;
    /**
     * Read from the isoffline intent extra; it chooses local files over the servlet throughout the
     * activity.
     */
    protected boolean      isOffLine;
    protected SyncFile     syncFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servletURL = getString(R.string.servlet_URL);
        fld1name = "patient";
        fld2name = "subject";
        casStatus = "Open";
        query = "";
        count = 0;
        caseDir = new CaseDir(this);
        setContentView(R.layout.activity_listmsg);

        ofld = new OfflineDoc(getApplicationContext());

        // The views must be looked up before handleIntent, whose non-search branch writes the
        // circle name into titlemsg.
        titlemsg = (TextView) findViewById(R.id.msgInfo);
        savebtn = (Button) findViewById(R.id.saveCas);

        Intent intent = getIntent();
        handleIntent(intent);

        // An existing network fragment is found by its tag and reused, so recreating the activity
        // does not add a second one.
        FragmentManager mMgr = getFragmentManager();
        mFragment = (NetworkTaskFrag) mMgr.findFragmentByTag(NetworkTaskFrag.TAG_HEADLESS_FRAGMENT);
        if (mFragment == null) {
            mFragment = new NetworkTaskFrag();
            mMgr.beginTransaction().add(mFragment, NetworkTaskFrag.TAG_HEADLESS_FRAGMENT).commit();
        }

        hlpDf = HlpDialogFrag.newInstance(R.raw.help_listmsg);

        // Built after handleIntent because cercleName comes from the launching intent.
        fNameToc = typeToc + cercleName;

        // Offline there is no server to download from, so saving is disabled. syncFile is created
        // only here, and the offline branch of doPositiveClick relies on it.
        if (isOffLine) {
            savebtn.setEnabled(false);
            syncFile = new SyncFile(this);
        }else{
            savebtn.setEnabled(true);
        }

        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listCasAdapter != null) {
                    // The adapter's array is read back so its indices line up with getItem
                    // positions; only checked rows contribute their case number.
                    chkbselection = listCasAdapter.getChkbselection();
                    noSaved = new ArrayList<>();
                    for (int i = 0; i < chkbselection.length; i++) {
                        if (chkbselection[i]) {
                            CircleToc.Entry entry = listCasAdapter.getItem(i);
                            String no = entry.no;
                            noSaved.add(no);
                            Log.d("cas for save: ", no);
                        }
                    }

                    // keep in toc document only the case to save with attachments
                    Document newDoc = DocXML.createDomDoc("toc",null);
                    // Each case element of the current toc is matched through its no child. A
                    // match is deep-copied, and the copy is adopted so it belongs to newDoc before
                    // being appended under newDoc's toc root.
                    NodeList nodes = doc.getElementsByTagName("case");
                    int nl = nodes.getLength();
                    for (int in = 0; in < nl; in += 1) {
                        Node inode = nodes.item(in);
                        Element el = DomUtil.getChild(inode, "no");
                        String no = el.getTextContent();
                        if (noSaved.contains(no)){
                            Node selnode = inode.cloneNode(true);
                            newDoc.adoptNode(selnode);
                            newDoc.getDocumentElement().appendChild(selnode);
                        }
                    }

                    //  save ToC document for circle in current directory
                    ofld.saveDoc(newDoc, fNameToc);

                    // send a request to retrieve document and attachments for each
                    // case number stored in noSaved and save them for offline use
                    if (!noSaved.isEmpty()) {
                        // The save runs as a chain: icase starts at 0 and onPostExecute advances
                        // it after each case, stopping at noSaved.size(). With no box checked, the
                        // toc saved above holds no cases and no request is sent.
                        icase = 0;
                        mode = "GETCASE";
                        getCasAttach();
                    }
                }
            }
        });

        // Loads the list: online asynchronously through onPostExecute, offline at once.
        getCas();
    }

    /**
     * Online, asks the servlet for the circle's toc in GET mode, with the result arriving in
     * onPostExecute. Offline, reads the saved toc file and falls back to an empty toc root when
     * none was saved, so tocCircle still finds a toc root.
     */
    public void getCas() {
        if (!isOffLine) {
            // This local query is the request string; it hides the search-text field of the same
            // name.
            String query = "action=circles-toc" + "&circleid=" + circleId;

            mode = "GET";

            if (mFragment != null) {
                mFragment.startBackgroundTask(mode, null, servletURL, query, null);
            }
        }else{
            doc = ofld.getDoc(fNameToc);
            if (doc==null){
                doc= DocXML.createDomDoc("toc", null);
            }
            setListAdapter();
        }
    }

    /**
     * Any dialog still shown is dismissed and replaced, so at most one spinner is on screen. The
     * dialog is not cancelable, so its Cancel button, which goes through onCancelled to stop the
     * background task, is the only way to close it before the task ends.
     */
    public void onPreExecute(String progress) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelled(null);
                }
            });
            pDialog.setMessage(progress);
            pDialog.show();
        }
    }

    /**
     * Dismisses the spinner and cancels the task; the doc argument is not read, which lets the
     * Cancel button pass null.
     */
    public void onCancelled(Document doc) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (mFragment != null) {
            mFragment.cancelBackgroundTask();
        }
    }

    /**
     * Messages that arrive while no dialog exists are dropped.
     */
    public void onProgressUpdate(String progress) {
        if (pDialog != null) {
            pDialog.setMessage(progress);
            pDialog.show();
        }
    }

    /**
     * Ends a save chain: the button is disabled once every selected case has been stored.
     */
    public void callToast(){
        savebtn.setEnabled(false);
        Toast.makeText(this, getText(R.string.savedCas), Toast.LENGTH_LONG).show();
    }

    /**
     * Any intent other than a search supplies the circle name, id and label and the offline flag.
     */
    private void handleIntent(Intent intent) {
        // A search before the list has loaded keeps its query for setListAdapter. The query is
        // lowercased to match the lowercased fields in loadEntry.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("handleIntent" ,"--------->  query="+query);
            query = query.toLowerCase();
            if (listCasAdapter != null) {
                // With a list already loaded, the search applies at once; chkbselection survives
                // only if the filtered list keeps the same length, as loadEntry shows.
                tocListe = loadEntry(toc, query);
                listCasAdapter.updateData(tocListe, chkbselection);
            }

        } else {
            cercleName = intent.getStringExtra("cercleName");
            circleId = intent.getStringExtra("circleId");
            cercleLabel = intent.getStringExtra("cercleLabel");
            isOffLine = intent.getBooleanExtra("isoffline",false);
            titlemsg.setText(getString(R.string.cercleName) +"  "+cercleName);
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent rather than the launch one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Every background result lands here, and mode tells which request it answers. GETCASE and
     * GETFILE form one if/else-if, so a GETCASE result that switches mode to GETFILE does not also
     * run the GETFILE branch in the same call.
     */
    public void onPostExecute(Document result) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (mFragment != null) {
            mFragment.updateExecutingStatus(false);
        }
        doc = result;

        // A failed toc download leaves the old rows on screen, since setListAdapter is not called.
        if (mode.equals("GET")) {
            if (doc == null) {
                Toast.makeText(this, getText(R.string.err_getData), Toast.LENGTH_LONG).show();
            } else {
                setListAdapter();
            }
        }
        if (mode.equals("GETCASE")){
            // A failed download ends the chain; doc no longer holds the toc, so saving waits for
            // the circle to be opened again.
            if (doc == null) {
                savebtn.setEnabled(false);
                Toast.makeText(this, getText(R.string.err_getData), Toast.LENGTH_LONG).show();
                return;
            }
            // onPost :  save document for circledir
            fNameCas = typeCase +noSaved.get(icase);
            // Each case document is stored under typeCase plus its number, e.g. fcas_42 for case
            // 42, before its attachments are fetched.
            ofld.saveDoc(doc, fNameCas);

            // The parsed case supplies the attachment list for the GETFILE request; a case without
            // attachments moves straight on to the next number.
            cas = caseDir.caseGet(doc);
            attachments =cas.attachments;
            if (attachments != null && attachments.length > 0){
                mode = "GETFILE";
                getCasAttach();
            }else {
                icase++;
                if(icase < noSaved.size()){
                    getCasAttach();
                }else{
                    callToast();
                }
            }
        }else if (mode.equals("GETFILE")){
                // Whatever the GETFILE result, the chain moves on to the next case, and callToast
                // runs after the last one. Example: with three numbers saved, icase goes 0, 1, 2,
                // and the toast follows when it reaches 3.
                icase++;
                if(icase < noSaved.size()){
                    mode = "GETCASE";
                    getCasAttach();
                }else{
                    callToast();
                }
        }
        // After a new case is posted, the toc is fetched again so the list includes it.
        if (mode.equals("POST")) {
            String xml = DocXML.documentToXml(true, doc);
            Log.d("doc from post: ", " no attribué: " + xml);
            getCas();
        }
    }

    /**
     * Starts the request for the case at icase in noSaved, with mode choosing between the case
     * document and its attachments. caseDir is pointed at that case first, so getAlbumDir returns
     * that case's folder. In GETFILE mode a request is sent only when that folder exists and
     * attachments are present; otherwise nothing is started.
     */
    public void getCasAttach() {
        String no= noSaved.get(icase);
        caseDir.setCas(no, circleId);
        if(mode.equals("GETCASE")){
            String query = "action=case-get"
                        + "&no=" + no
                        + "&circleid=" + circleId;
                if (mFragment != null) {
                    mFragment.startBackgroundTask(mode, null, servletURL, query, null);
                }
        }
        if(mode.equals("GETFILE")){
            File folder = caseDir.getAlbumDir();
            if (folder != null) {
                String fdirStr = folder.getAbsolutePath();
                ArrayList<Case.Attachment> attachs = new ArrayList<>();
                if (attachments != null && attachments.length > 0) {
                    for (Case.Attachment att: attachments){
                        attachs.add(att);
                    }
                    if (mFragment != null) {
                        // For GETFILE the folder path goes where other modes pass the query
                        // string, followed by the attachment list and the case number.
                        mFragment.startBackgroundTask(mode, attachs, servletURL, fdirStr,noSaved.get(icase));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole list from doc: parses the toc, filters it with the current status and
     * query, and attaches a new adapter. Offline, the status filter is forced to All, so saved
     * cases of all three statuses are listed.
     */
    public void setListAdapter() {

        if(isOffLine) casStatus = "All";

        toc = tocCircle(new Circle(cercleName,cercleLabel,circleId));

        tocListView = (ListView) findViewById(R.id.msgListView);
        tocListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tocListView.setOnItemClickListener(this);

        tocListe = loadEntry(toc, query);

        listCasAdapter = new ListCasAdapter(this, getLayoutInflater(), servletURL);
        listCasAdapter.setFlds(fld1name, fld2name);
        listCasAdapter.setOfflineSwitch(isOffLine);
        listCasAdapter.updateData(tocListe, chkbselection);

        tocListView.setAdapter(listCasAdapter);

        // Reapplies the scroll position and checks recorded by onSaveInstanceState.
        if (listState!=null){
            tocListView.onRestoreInstanceState(listState);
        }
    }

    /**
     * List-view positions index tocListe, which is the same list handed to the adapter.
     */
    private CircleToc.Entry getEntry(int ilist) {
        return tocListe.get(ilist);
    }

    /**
     * Filters toc entries by casStatus and by the search query, then sorts them with the latest
     * ldate first. Entries with no status are always dropped. In All mode the result is grouped as
     * Open, then Replied, then Resolved, each group sorted on its own, and entries with any other
     * status are left out. The query is matched as a substring of the lowercased fld1 and fld2
     * values joined without a separator. With patient Dupont and subject Fever the text is
     * dupontfever, so ntfe matches across the two fields.
     */
    private ArrayList<CircleToc.Entry> loadEntry(CircleToc toc, String query) {

        ArrayList<CircleToc.Entry> tocL     = new ArrayList<>();
        ArrayList<CircleToc.Entry> tocLOpen = new ArrayList<>();
        ArrayList<CircleToc.Entry> tocLReplied = new ArrayList<>();
        ArrayList<CircleToc.Entry> tocLResolved = new ArrayList<>();

        for (CircleToc.Entry entry : toc.list) {
            String status = entry.status;
            if (status != null) {
                // A casStatus of All has no case here, so it lets every status through.
                switch (casStatus) {
                    case "Open":
                        if (!status.equals("Open")) {
                            continue;
                        }
                        break;
                    case "Replied":
                        if (!status.equals("Replied")) {
                            continue;
                        }
                        break;
                    case "Resolved":
                        if (!status.equals("Resolved")) {
                            continue;
                        }
                        break;
                }

                if (query != null && !query.equals("")) {
                    String flstr = "";
                    String entryfld1 = entry.getfld(fld1name);
                    String entryfld2 = entry.getfld(fld2name);

                    if (entryfld1 != null) {
                        flstr = entryfld1.toLowerCase();
                    }
                    if (entryfld2 != null) {
                        flstr = flstr + entryfld2.toLowerCase();
                    }

                    // An entry whose two fields are both missing or empty never matches a
                    // non-empty query.
                    if (flstr.equals("") || !flstr.contains(query)){
                        continue;
                    }
                }

                tocL.add(entry);
                if(this.casStatus.equals("All")){
                    if(status.equals("Open")){
                        tocLOpen.add(entry);
                    }
                    if(status.equals("Replied")){
                        tocLReplied.add(entry);
                    }
                    if(status.equals("Resolved")){
                        tocLResolved.add(entry);
                    }
                }
            }
        }
        if(this.casStatus.equals("All")){
            Collections.sort(tocLOpen, new TocCompare());
            Collections.sort(tocLReplied, new TocCompare());
            Collections.sort(tocLResolved, new TocCompare());

            // tocL already holds the matching entries unsorted; it is rebuilt from the three
            // sorted groups.
            tocL.clear();
            tocL.addAll(tocLOpen);
            tocL.addAll(tocLReplied);
            tocL.addAll(tocLResolved);

        }else{
            Collections.sort(tocL, new TocCompare());
        }
        // créer tableau pour checkbox
        if ( count != tocL.size() ){
            // A new array clears every checkbox. If the length is unchanged, the old flags stay
            // and now mark whichever entries sit at those positions. Example: 5 rows filtered to 3
            // gives three unchecked boxes, while switching between two 4-row lists keeps the marks
            // by position.
            count = tocL.size();
            chkbselection= new boolean[count];
        }
        return tocL;
    }

    // Builds the circle ToC object from the toc document
    protected CircleToc tocCircle(Circle circle) {
        CircleToc toc = new CircleToc(circle);
        // The root must be named toc; any other root throws a RuntimeException.
        Element root = doc.getDocumentElement();

        String tag = root.getTagName();
        if (!tag.equals("toc")) throw new RuntimeException("invalid root tag: " + tag);
        // Case elements are collected at any depth below the root; with none, the toc is returned
        // without its list being set here.
        NodeList list = root.getElementsByTagName("case");
        int len = list.getLength();
        if (len == 0) return toc;
        toc.list = new CircleToc.Entry[len];
        for (int i = 0; i < len; ++i) {
            CircleToc.Entry entry = toc.list[i] = new CircleToc.Entry();
            Element el1 = (Element) list.item(i);
            // Only element children are read, so whitespace text nodes are skipped. Unknown tags
            // are ignored, a repeated tag keeps its last value, and the abstract element fills the
            // entry's text field.
            for (Node p = el1.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                Element el2 = (Element) p;
                switch (el2.getTagName()) {
                    case "no":
                        entry.no = el2.getTextContent();
                        break;
                    case "userid":
                        entry.userid = el2.getTextContent();
                        break;
                    case "author":
                        entry.author = el2.getTextContent();
                        break;
                    case "date":
                        entry.date = el2.getTextContent();
                        break;
                    case "patient":
                        entry.patient = el2.getTextContent();
                        break;
                    case "hospital":
                        entry.hospital = el2.getTextContent();
                        break;
                    case "subject":
                        entry.subject = el2.getTextContent();
                        break;
                    case "abstract":
                        entry.text = el2.getTextContent();
                        break;
                    case "status":
                        entry.status = el2.getTextContent();
                        break;
                    case "lauthor":
                        entry.lauthor = el2.getTextContent();
                        break;
                    case "ldate":
                        entry.ldate = el2.getTextContent();
                        break;
                }
            }
        }
        return toc;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // count is saved with the checkbox array so that loadEntry, finding the same list length
        // after recreation, keeps the restored checks instead of clearing them.
        super.onSaveInstanceState(state);
        state.putSerializable("fld1", fld1name);
        state.putSerializable("fld2", fld2name);
        state.putSerializable("cas", casStatus);
        state.putSerializable("query", query);

        state.putInt("nbCas",count);
        state.putBooleanArray("chkstatus", chkbselection);

        // Save list state
        if(tocListView!=null) {
            // listState is also kept in the field, so a later setListAdapter in this instance
            // reapplies it.
            listState = tocListView.onSaveInstanceState();
            state.putParcelable("liststate", listState);
        }
        state.putString("progress_value", progress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so the defaults set there are replaced here. An
        // offline list already built in onCreate gets the restored checks through
        // putChkbselection, while listState and the filters take effect at the next
        // setListAdapter.
        super.onRestoreInstanceState(savedInstanceState);
        fld1name = (String) savedInstanceState.getSerializable("fld1");
        fld2name = (String) savedInstanceState.getSerializable("fld2");
        casStatus = (String) savedInstanceState.getSerializable("cas");
        query = (String) savedInstanceState.getSerializable("query");

        count = savedInstanceState.getInt("nbCas");
        chkbselection = savedInstanceState.getBooleanArray("chkstatus");
        if(listCasAdapter!=null){
            listCasAdapter.putChkbselection(chkbselection);
        }

        // Retrieve list state and list/item positions
        listState = savedInstanceState.getParcelable("liststate");
        progress = savedInstanceState.getString("progress_value");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_listmsg, menu);

        // Get the SearchView and set the searchableInfo
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The search view is bound to the searchable info registered for this activity's own
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checkbox state is copied from the adapter before leaving, so onSaveInstanceState has the
        // current marks. The tapped case then opens in DetailCas with its number, the circle id
        // and the offline flag.
        Log.d("message", "position: " + position);

        if(listCasAdapter!=null){
            chkbselection = listCasAdapter.getChkbselection();
        }

        Intent detailcas = new Intent(this, DetailCas.class);
        detailcas.putExtra("noCas", getEntry(position).no);
        detailcas.putExtra("circleId", circleId);
        detailcas.putExtra("isoffline", isOffLine);
        startActivity(detailcas);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each choice sets the first or second displayed field, or the status filter; ids ending
        // in 2 change the second field. Help and home are handled after the refresh steps below.
        Log.d("onOptionItemSelected", "item:  "+item);
        // Handle item selection
        int id = item.getItemId();

        // Parent items that only open a submenu change nothing here.
        if (item.hasSubMenu()) return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.patient:
                fld1name = "patient";
                fldchanged = true;
                break;
            case R.id.subject:
                fld1name = "subject";
                fldchanged = true;
                break;
            case R.id.openStatus:
                casStatus = "Open";
                casStatuschanged = true;
                break;
            case R.id.repliedStatus:
                casStatus = "Replied";
                casStatuschanged = true;
                break;
            case R.id.resolvedStatus:
                casStatus = "Resolved";
                casStatuschanged = true;
                break;
            case R.id.allStatus:
                casStatus = "All";
                casStatuschanged = true;
                break;
            case R.id.author:
                fld1name = "author";
                fldchanged = true;
                break;
            case R.id.date:
                fld1name = "date";
                fldchanged = true;
                break;
            case R.id.hospital:
                fld1name = "hospital";
                fldchanged = true;
                break;
            case R.id.resume:
                fld1name = "text";
                fldchanged = true;
                break;
            case R.id.status:
                fld1name = "status";
                fldchanged = true;
                break;
            case R.id.lastAuthor:
                fld1name = "lauthor";
                fldchanged = true;
                break;
            case R.id.lastDate:
                fld1name = "ldate";
                fldchanged = true;
                break;
            case R.id.author2:
                fld2name = "author";
                fldchanged = true;
                break;
            case R.id.date2:
                fld2name = "date";
                fldchanged = true;
                break;
            case R.id.patient2:
                fld2name = "patient";
                fldchanged = true;
                break;
            case R.id.hospital2:
                fld2name = "hospital";
                fldchanged = true;
                break;
            case R.id.subject2:
                fld2name = "subject";
                fldchanged = true;
                break;
            case R.id.resume2:
                fld2name = "text";
                fldchanged = true;
                break;
            case R.id.status2:
                fld2name = "status";
                fldchanged = true;
                break;
            case R.id.lastAuthor2:
                fld2name = "lauthor";
                fldchanged = true;
                break;
            case R.id.lastDate2:
                fld2name = "ldate";
                fldchanged = true;
                break;
        }

        // Only the displayed fields change; the list is not refiltered. Before the list has loaded,
        // both choices wait for setListAdapter, which reads them.
        if (fldchanged && listCasAdapter != null) {
            listCasAdapter.setFlds(fld1name, fld2name);
            listCasAdapter.updateData(tocListe, chkbselection);
            fldchanged = false;
        }

        if (casStatuschanged && listCasAdapter != null) {
            // The status reload passes null as the query, so the search text is not applied to
            // this list, although query still holds it for later reloads.
            tocListe = loadEntry(toc, null);
            listCasAdapter.updateData(tocListe, chkbselection);
            casStatuschanged = false;
        }

        if (id == R.id.action_help) {
            hlpDf.show(getFragmentManager(), "dialog");
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void doNegativeClick(String dummy) {
        // Closes the help dialog; the argument is not read.
        hlpDf.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Opens the new-case dialog with no prefilled values and no error message.
        Log.d("onclick listmsg", "newMsg");
        showAlertDialog(getString(R.string.new_case), null, null, null, null, null, null);
    }

    private void showAlertDialog(String t, String alert, String pat, String sex, String dat, String subj, String txt) {
        // The dialog is kept in df so doPositiveClick can dismiss it after a valid entry. Showing
        // it again with an alert and the typed values lets the user correct a rejected form.
        df = NewCasDialogFragment.newInstance(t, alert, pat, sex, dat, subj, txt);
        df.show(getFragmentManager(), "dialog");
    }

    public void doPositiveClick(EditText patient, EditText gender, EditText bdate, EditText subject, EditText msg) {

        // Validates the new-case form. Gender must be M or F in either case, the birth date must
        // pass isDateValid, and patient, subject and message must be non-empty. Each bad field is
        // replaced by * and the dialog reopens with an error and these values. A valid form is
        // posted online, or stored offline under a temporary number and recorded in syncFile.
        Log.d("listmsg newCas", "patient:" + patient.getText().toString());
        String g = gender.getText().toString();
        // Dots, slashes and spaces all become dashes, but the parts must still be in
        // year-month-day order for isDateValid.
        String d1 = bdate.getText().toString().replace('.', '-').replace('/', '-').replace(' ', '-');
        String p = patient.getText().toString();
        String s = subject.getText().toString();
        String m = msg.getText().toString();
        boolean fx = false;

        if (g == null || !(g.equalsIgnoreCase("M") || g.equalsIgnoreCase("F"))) {
            fx = true;
            g = "*";
        }
        if (d1 == null || !isDateValid(d1)) {
            fx = true;
            d1 = "*";
        }
        if (p == null || p.equals("")) {
            fx = true;
            p = "*";
        }
        if (s == null || s.equals("")) {
            fx = true;
            s = "*";
        }
        if (m == null || m.equals("")) {
            fx = true;
            m = "*";
        }
        if (!fx) {
            // Only M or F can reach here, so anything that is not M means F.
            if (g.equalsIgnoreCase("M")) {
                g = "male";
            } else {
                g = "female";
            }

            mode = "POST";
            String query = "action=case-new";

            if (!isOffLine) {
                if (mFragment != null) {
                    String args;
                    try {
                        // If building the argument string throws, nothing is sent and the dialog
                        // stays open, since the return skips df.dismiss.
                        args = mFragment.args2query(
                            "circleid", circleId,
                            "patient", p,
                            "birthdate", d1,
                            "gender", g,
                            "subject", s,
                            "message", m);
                    } catch (RuntimeException e) {
                        return;
                    }
                    mFragment.startBackgroundTask(mode, null, servletURL, query, args);
                }
            } else{
                // saving updated document with decremented temporary number noCasTmp in toc and
                // cas documents, decrementing noCasTmp in shared preferences
                SharedPreferences sharedPref = getSharedPreferences("mainpref", MODE_PRIVATE);
                String uId = sharedPref.getString("userid", "");
                String name = sharedPref.getString("username", "");
                // Temporary numbers count down from the stored value, which is 0 when none is
                // stored, so the first offline case gets -1 and the next -2.
                int inoCas = sharedPref.getInt("noCasTmp", 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                --inoCas;
                // commit writes the new counter synchronously, before the number is used in any
                // file name.
                editor.putInt("noCasTmp", inoCas).commit();
                String snoCas = Integer.toString(inoCas);

                CaseDocUpdate cdu  = new CaseDocUpdate(name, uId, p, g, d1, s, m);
                // The new case is added to the offline toc in doc, loaded by getCas, and that toc
                // is saved back under the circle's file name.
                doc = cdu.tocDocUpdate(doc, snoCas);
                // save toc
                ofld.saveDoc(doc,fNameToc);

                // get the case document
                Document cdoc = DocXML.createDomDoc("case", snoCas);
                cdoc = cdu.casDocCreate(cdoc);
                // save case document
                fNameCas = typeCase + snoCas;
                ofld.saveDoc(cdoc,fNameCas);

                // The command records the same fields as the online post, plus the temporary
                // number.
                syncFile.saveCmd("mode",mode, "query", query, "circleid", circleId,
                        "no", snoCas,"patient", p, "birthdate", d1, "gender", g,
                        "subject", s, "message", m);

                // The list is rebuilt from the updated doc so the new case shows at once.
                setListAdapter();
            }
            // Reached from both branches, so the dialog closes whether the case was posted or
            // stored locally.
            df.dismiss();

        } else {
            showAlertDialog(getString(R.string.new_case), getString(R.string.new_case_error),
                p, g ,d1, s, m);
        }
    }

    /**
     * Cancelling the new-case dialog needs no action here.
     */
    public void doNegativeClick() {
    }

    /**
     * Parsing is not lenient, so impossible dates such as "1980-02-30" are rejected, and the whole
     * text must be read, so "1980-05-12x" is too.
     */
    public boolean isDateValid(String d) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition returns null on failure instead of throwing, and leaves the
        // index after the last character read.
        return df.parse(d, pos) != null && pos.getIndex() == d.length();
    }

    /**
     * Orders entries by ldate, latest first. Dashes, colons and spaces are removed and the
     * remaining digits are compared as one long, which ranks values correctly only while every
     * ldate has the same layout.
     */
    class TocCompare implements Comparator<CircleToc.Entry> {

        public TocCompare() {
        }

        @Override
        public int compare(CircleToc.Entry e1, CircleToc.Entry e2) {
                String e1s  = e1.ldate.replace("-","").replace(":","").replace(" ","").trim();
                String e2s  = e2.ldate.replace("-","").replace(":","").replace(" ","").trim();
                long e1l = Long.parseLong(e1s);
                long e2l = Long.parseLong(e2s);

                // Returning -1 when e1 is larger puts the larger, later value first; equal values
                // keep their relative order because Collections.sort is stable.
                return e1l > e2l ? -1 : (e1l == e2l ? 0 : 1);
        }
    }
}
