/*
 * Shows one case's message thread and lets the user reply, attach a photo or a file, and browse
 * the case's attachments. When online, every request goes through the retained NetworkTaskFrag,
 * and its callbacks pick the follow-up step from the shared mode field. When offline, each action
 * edits the locally saved case Document, saves it through OfflineDoc and queues the same request
 * in SyncFile; getDiscussion then rebuilds the list from that saved copy. handleIntent must run
 * before any other step, because noCas, circleId, isOffLine and caseDir all come from it.
 */
package ch.nortetia.jrf.bogouandroid;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

/**
 * Acts as the callback target for three pieces: the network fragment's task lifecycle, the help
 * dialog's dismiss, and the positive/negative clicks of the reply and upload dialogs.
 */
public class DetailCas extends AppCompatActivity implements NetworkTaskFrag.TaskStatusCallback,
        PhotoGalleryFrag.OnFragmentInteractionListener,
        HlpDialogFrag.IFragmentCallback {
    protected DialogFragment repDf;
    protected DialogFragment hlpDf;
    protected UploadAttachDialogFragment uploadDf;
    protected NetworkTaskFrag mFragment;

    /**
     * mode is overwritten by every request start, and onPostExecute reads it at completion to
     * decide between refreshing, renaming, rebuilding the list or opening the gallery.
     */
    protected String circleId, mode, servletURL, noCas,uid, username;
    protected CaseDir caseDir;
    protected File uplFile;

    // file picker
    private static final int EX_FILE_PICKER_RESULT  = 33; // file browser activity gallery showing files in app private directory
    /**
     * Result code for returning from a viewer; it reopens the case gallery so the user lands back
     * in the picker.
     */
    private static final int EX_FILE_PICKER_COMEBACK  = 444; //return from any file app for visualisation
    private static final int EX_FILE_PICKER_UPLOAD = 34; // file browser for choosing a file to upload
    // photo galery
    private static final int REQUEST_IMAGE_CAPTURE = 1; // got photo upload
    /**
     * Static, so the pending photo path outlives this activity instance; it holds the temporary
     * "#n_" file until the upload renames it or a cancel deletes it.
     */
    private static String mCurrentPhotoPath;


    protected Button btnRep, btnNewAttach, btnGetAttach;
    protected ListView listViewMessages;

    protected List<MsgView> listMessages;
    protected Case cas;
    protected CasMsgAdapter adapter;
    protected boolean isOffLine;
    protected Document doc;

    protected PopupWindow popupWindow = null;
    protected Button btnOpenPopup;
    protected ImageButton btnCloseImg;

    /**
     * Prefix for the offline document name; for example, case "17" is saved and read as "fcas_17".
     */
    protected final String typeCase="fcas_";
    protected OfflineDoc ofld;
    /**
     * syncFile and fNameCas are assigned only in the offline branch of getDiscussion, which
     * onCreate runs; the offline paths of the upload and reply methods depend on that.
     */
    protected SyncFile syncFile;
    protected String fNameCas;
    protected ProgressDialog pDialog;
    protected Dialog uplfDialog;
    /**
     * Counts photos saved without a legend in this instance, so each unnamed photo gets a
     * different default name.
     */
    protected int nbUploadFile = 0;
    protected Case.Attachment[] attachments;
    /**
     * Set by doUpload or the photo doPositiveClick, then read by onPostExecute to add the server
     * id to the local file name.
     */
    protected String destPath; // path and filename for upload doc
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_cas);

        servletURL = getString(R.string.servlet_URL);

        btnRep = findViewById(R.id.btnRep);
        btnNewAttach = findViewById(R.id.btnNewAttach);
        btnGetAttach = findViewById(R.id.btnGetAttach);
        btnCloseImg = findViewById(R.id.imgClosebtn);
        btnCloseImg.setVisibility(View.GONE);
        btnOpenPopup = findViewById(R.id.msgInfoDetailBtn); //button for popup window
        listViewMessages = findViewById(R.id.list_view_messages);

        // Holds the per-user identity used to sign offline edits made through CaseDocUpdate.
        ofld=new OfflineDoc(getApplicationContext());
        SharedPreferences sharedPref = getSharedPreferences("mainpref", Context.MODE_PRIVATE);
        uid = sharedPref.getString("userid", "");
        username = sharedPref.getString("username", "");

        hlpDf = HlpDialogFrag.newInstance(R.raw.help_detailcas);

        // show the case info popup
        btnOpenPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated on every tap, so each popup shows the current case values.
                View popupView = layoutInflater.inflate(R.layout.cas_info_popup , null);

                // Before the case document has loaded, the tap does nothing.
                if(cas != null) {
                    // Dismiss any earlier popup first, so only one is ever on screen and the field
                    // holds the visible one.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    popupWindow = new PopupWindow( popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    TextView patientpop = (TextView)popupView.findViewById(R.id.patientpop);
                    patientpop.setText(cas.getPatient());

                    TextView subjectpop = (TextView)popupView.findViewById(R.id.subjectpop);
                    subjectpop.setText(cas.getSubject());

                    TextView hopitalpop = (TextView)popupView.findViewById(R.id.hospitalpop);
                    hopitalpop.setText(cas.getHospital());

                    TextView genderpop = (TextView)popupView.findViewById(R.id.gendrepop);
                    genderpop.setText(cas.getGenderValue());

                    TextView birthpop = (TextView)popupView.findViewById(R.id.birthDatepop);
                    birthpop.setText(cas.getBirthdate());

                    Button btnDismiss = (Button) popupView.findViewById(R.id.close);
                    btnDismiss.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    // Anchors the popup under the button, shifted 50 px right and 30 px up.
                    popupWindow.showAsDropDown(btnOpenPopup, 50, -30);
                }
            }
        });
        //Ensure that the keyboard does not cover the fields on the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnRep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("onclick DetailCas", "newMsg");
                // Before the case has loaded, the title has no subject.
                showAlertDialog(getString(R.string.subject)+": "+(cas == null ? "" : cas.subject));
            }
            private void showAlertDialog(String title ) {
                repDf = RepDialogFragment.newInstance(title);

                repDf.show(getFragmentManager(), "dialog");
            }
        });

        // Builds the attachment source chooser once: Photo goes to the camera flow, File opens the
        // picker with the upload result code, Close just cancels.
        AlertDialog.Builder uplbuilder = new AlertDialog.Builder(this);
        uplbuilder.setTitle(getString(R.string.upldTitre));
        uplbuilder.setMessage(getString(R.string.upldMsg));
        // add the buttons
        uplbuilder.setPositiveButton(getString(R.string.photo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       prisePhoto();
                    }
                });
        uplbuilder.setNegativeButton(getString(R.string.file),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exFilePicker(null,EX_FILE_PICKER_UPLOAD);
                    }
                });
        uplbuilder.setNeutralButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        // get the AlertDialog from create()
        final AlertDialog uplDialog = uplbuilder.create();

        btnNewAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uplDialog.show();
            }
        });

        btnGetAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onclick----->", " loadAttach called");
                // Offline, only files already in the album can be shown. Online, loadAttach
                // downloads them first, and onPostExecute opens the gallery when the GETFILE task
                // ends.
                if(isOffLine) getGallery();
                else loadAttach();
            }
        });

        // Confirms the upload of the file picked with EX_FILE_PICKER_UPLOAD; Yes reads uplFile,
        // which onActivityResult sets just before showing this dialog.
        AlertDialog.Builder upfbuilder = new AlertDialog.Builder(this);
        upfbuilder.setTitle(getString(R.string.uplFileTitre));
        upfbuilder.setMessage(getString(R.string.uplFileMsg));
        // add the buttons
        upfbuilder.setPositiveButton(getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        doUpload(uplFile);
                    }
                });
        upfbuilder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        uplfDialog=upfbuilder.create();

        // The adapter keeps this same list instance, so setupListMsg must clear and refill it
        // instead of replacing it.
        listMessages = new ArrayList<>();
        adapter = new CasMsgAdapter(this, listMessages);
        listViewMessages.setAdapter(adapter);

        // Runs before the fragment lookup and getDiscussion, because both the query and the
        // offline document name need noCas and circleId.
        handleIntent(getIntent());
        //  add UI-less fragment to handle network task
        //    and saves its state across device configuration changes.
        FragmentManager mMgr  = getFragmentManager();
        mFragment = (NetworkTaskFrag) mMgr.findFragmentByTag(NetworkTaskFrag.TAG_HEADLESS_FRAGMENT);
        if (mFragment == null) {
            mFragment = new NetworkTaskFrag();
            mMgr.beginTransaction().add(mFragment, NetworkTaskFrag.TAG_HEADLESS_FRAGMENT).commit();
        }
        // The first load: a GET task online, or a read of the saved document offline.
        getDiscussion();
    }

    public void getDiscussion() {
        if(!isOffLine) {
            // Values go into the query string as they are, without encoding.
            String query = "action=case-get&no=" + noCas + "&circleid=" + circleId;
            mode = "GET";
            // The result arrives in onPostExecute, which sees mode "GET" and calls setupListMsg.
            if (mFragment != null) {
                mFragment.startBackgroundTask(mode, null, servletURL, query, null);
            }
        }else{
            syncFile=new SyncFile(this);
            fNameCas = typeCase + noCas;
            // A null document means this case was never saved for offline use, so the list stays
            // empty.
            doc = ofld.getDoc(fNameCas);
            if (doc == null) Log.d("detailCas", "pas de document sauvé cas: " + noCas);
            else setupListMsg();
        }
    }

    public void prisePhoto() {
        // Removes a photo file still left from an earlier capture. If the upload already renamed
        // that file, the delete finds nothing.
        if (mCurrentPhotoPath != null) (new File(mCurrentPhotoPath)).delete();
        mCurrentPhotoPath = null;
        dispatchTakePictureIntent();
    }

    /**
     * Downloads every known attachment into the case album. It does nothing if setupListMsg has
     * not yet filled attachments or the case has none.
     */
    public void loadAttach(){
        mode = "GETFILE";
        File folder = caseDir.getAlbumDir();
        if(folder != null) {
            String fdirStr = folder.getAbsolutePath();
            ArrayList<Case.Attachment> attachs = new ArrayList<>();
            if (attachments == null || attachments.length <= 0) {
                return;
            }


            for(Case.Attachment att : attachments) {attachs.add(att);
            }
            if (mFragment != null) {
                // Here the fourth argument carries the album directory path, where the download
                // goes, instead of a query, and noCas goes in the last slot.
                mFragment.startBackgroundTask(mode, attachs, servletURL, fdirStr, noCas);
            }
        }
    }
    /**
     * Opens the picker for a single item, starting in folder when one is given; result selects
     * which branch of onActivityResult handles the choice.
     */
    public void exFilePicker(File folder, int result) {
        Intent intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
        if(folder != null) intent.putExtra("StartDirectory", folder.getPath());
        intent.putExtra("OnlyOneItem", true);// single selection for gallery
        intent.putExtra("DisableNewFolderButton", true);
        // display a cancel button
        intent.putExtra("EnableCancelButton", true);
        startActivityForResult(intent, result);
    }
    /**
     * Opens the picker on the case album. An empty album is deleted when online and kept when
     * offline.
     */
    public void getGallery(){
        File folder = caseDir.getAlbumDir();
        if(folder != null){
            String[] fl = folder.list();
            Log.d("folder contient", "nb : " + fl.length);
            if ( fl.length == 0) {
                if(!isOffLine) folder.delete();
            } else exFilePicker(folder, EX_FILE_PICKER_RESULT);
        }
    }
    //  starts an intent for capturing the photo.
    private void dispatchTakePictureIntent() {
        // When the permission is missing, the call below asks for it and this tap ends without a
        // photo; a later tap after the grant starts the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isCameraPermissionGranted()) {
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File f = null;
        try {
            // setUpPhotoFile records the path in mCurrentPhotoPath before the camera starts, so
            // onActivityResult can find the file.
            f = setUpPhotoFile();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    getApplicationContext(), "ch.nortetia.jrf.bogouandroid.fileprovider", f));
        } catch (IOException e) {
            // If the file can't be created, the camera still starts, but without EXTRA_OUTPUT;
            // with mCurrentPhotoPath null, handleCameraPhoto then skips the upload.
            e.printStackTrace();
            if(f != null && f.exists()) f.delete();
            mCurrentPhotoPath = null;
        }

        //check a suitable camera app available in the framework.

        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }
    private File setUpPhotoFile() throws IOException {

        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }
    /**
     * Names the temp file "#n_" plus random digits and ".jpg" in the album, where n is the number
     * of entries plus one. For example, 3 existing files give "#4_". The prefix is always at least
     * three characters, as File.createTempFile requires. doPositiveClick later cuts the name at
     * the '#'.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File albumF = caseDir.getAlbumDir();
        String[] allFiles = albumF.list();
        int next = allFiles.length +1; //--> sequence number
        String imageFileName = "#"+next+"_";

        Log.d("imageFileName","filename : "+imageFileName);
        File tmpImageFile = File.createTempFile(
                imageFileName,/* prefix */
                JPEG_FILE_SUFFIX,  /* suffix */
                albumF             /* directory */
        );
        return tmpImageFile;
    }
    /**
     * On API 23 and later it requests CAMERA with request code 2 and returns false until the grant
     * exists. Below 23 the install-time grant is enough.
     */
    public boolean isCameraPermissionGranted(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    /**
     * Method that is called when a started activity returns its result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Get captured picture

        if(requestCode == REQUEST_IMAGE_CAPTURE){
            // On success the full-size photo is already in mCurrentPhotoPath, because the camera
            // wrote to EXTRA_OUTPUT.
            if(resultCode == RESULT_OK){
                handleCameraPhoto();
            }else{ //no pict: remove temp file
                if(mCurrentPhotoPath != null) (new File(mCurrentPhotoPath)).delete();
            }
        }
        //View a file picked from the case gallery
        if (requestCode == EX_FILE_PICKER_RESULT && data != null) {
            ExFilePickerParcelObject object = (ExFilePickerParcelObject) data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
            // A picker result with no item chosen (count 0) does nothing.
            if (object.count > 0) {
                File file = new File(object.path + object.names.get(0));
                String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                // Files whose extension starts with "dcm" are opened as their whole parent folder
                // through a vendor-specific view action. A toast is shown when no app handles it
                // or the launch throws.
                if(extension.startsWith("dcm")) {
                   try {
                        File rep = file.getParentFile();
                        Intent dicom = new Intent("com.samsung.dicom.intent.action.VIEW_FOLDER");
                        dicom.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        dicom.setData(Uri.fromFile(rep));
                        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(dicom,PackageManager.MATCH_DEFAULT_ONLY);
                        if (!activities.isEmpty()) {
                            startActivityForResult(dicom, EX_FILE_PICKER_COMEBACK);
                        }else{
                            Toast.makeText(this, "Install Samsung “Dicomite“ application from Google Store",Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e)
                    {
                        Log.d ("exception", e.toString());
                        Toast.makeText(this, "Install Samsung “Dicomite“ application from Google Store",Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // Other files are shared through the FileProvider content Uri with read
                    // permission, and the type is looked up from the lower-cased extension.
                    Uri contentUri = FileProvider.getUriForFile(
                            getApplicationContext(),
                            "ch.nortetia.jrf.bogouandroid.fileprovider",
                            file
                    );

                    intent.setDataAndType(contentUri, type);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                    // If no app can view this type, nothing opens and the picker is not reopened,
                    // since the COMEBACK result never arrives.
                    if (!activities.isEmpty()) {
                        startActivityForResult(intent,EX_FILE_PICKER_COMEBACK);
                    }
                }
            } // end count
        }
        if (requestCode == EX_FILE_PICKER_COMEBACK) {
            getGallery();
        }
        //Get file from file picker
        if (requestCode == EX_FILE_PICKER_UPLOAD && data != null) {
            ExFilePickerParcelObject object = (ExFilePickerParcelObject) data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
            if (object.count > 0) {
                // Keeps the picked file for the confirm dialog, whose title is replaced each time
                // with the file's name.
                uplFile = new File(object.path + object.names.get(0));
                uplfDialog.setTitle(getString(R.string.uplFileTitre)+" "+uplFile.getName());
                uplfDialog.show();
            }
        }

    }

    /**
     * Copies the file into the case storage directory under its name without a server id, then
     * either starts the upload (online) or records it in the saved document and queues it
     * (offline).
     */
    public void doUpload(File file){
        if(uplfDialog != null) uplfDialog.dismiss(); // kept for the next file
        if(uploadDf != null) { uploadDf.dismiss(); uploadDf=null;}

        String oripath = file.getPath();
        String fn = file.getName();
        // Splits at the last dot. Example: "report(17).pdf" gives "report(17)", then "report",
        // then "report.pdf" in the case storage directory; "notes" has the extension "".
        String extension = FilenameUtils.getExtension(fn);
        String filenameid = FilenameUtils.removeExtension(fn);
        // A name already tagged by an earlier upload, such as "scan(42).pdf", goes up as "scan"
        // again instead of keeping the old id.
        String filename = suppressId(filenameid); //remove the server id from the file name
        String filename_ext = filename+"."+extension;
        destPath = caseDir.getStorageDir() + "/" + filename_ext;
        File fdest = new File(destPath);
        try {
            // copy the file into the case storage directory
            FileUtils.copyFile(file, fdest);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Offline, the queued command reads the copy at destPath, so a failed copy leaves
            // nothing to send. Online, the upload reads from oripath, so it goes on.
            if (isOffLine) return; // no copy to queue for sending
        }
        mode = "POSTFILE";
        String query = "case-attach-upload-add";
        if(!isOffLine){
            if (mFragment != null) {
                String args;
                try{
                    args = mFragment.args2query("action",query,"circleid",circleId,"no",noCas
                            ,"filename",filename,"mimetype",extension,"raw","true");
                } catch (RuntimeException e) {
                    return; // err message in error with the arguments
                }
                // Sends the original file from oripath; destPath is kept so onPostExecute can tag
                // the local copy with the returned id.
                mFragment.startBackgroundTask(mode, null, servletURL, args, oripath);
            }
        }else{
            String msgUpload = getString(R.string.uploadmsg) + " " + filename_ext;
            // Adds an upload note under "attachments" to the saved document and queues the request
            // with fpath pointing at the local copy. getDiscussion then reloads the list from the
            // saved copy.
            doc= new CaseDocUpdate(username,uid).casDocAddWiki(doc,"attachments",msgUpload);
            ofld.saveDoc(doc,fNameCas);
            syncFile.saveCmd("mode",mode,"query",query,"circleid",circleId,"no",noCas
                    ,"filename",filename,"mimetype",extension,"raw","true","fpath",destPath);
            getDiscussion();
        }
    }
    /**
     * Strips a trailing "(id)" group: "x(2)" becomes "x", while "a(1)b" and "notes" are returned
     * unchanged because ')' is not the last character.
     */
    public String suppressId(String filen){
        String res;
        int ifp = filen.lastIndexOf(')');
        // ifp > 0 requires at least one character before ')'.
        if(ifp > 0 && ifp == filen.length() -1){
            res = filen.substring(0,filen.lastIndexOf('('));
        }else res = filen;
        return res;
    }

    private void handleCameraPhoto() {

        if (mCurrentPhotoPath != null) {
            //set options for displaying by defining a Bitmap given dimensions  prior to loading
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = false;
            // A sample size of 2 halves each side, so a 4000x3000 photo decodes to 2000x1500 for
            // the preview; the file on disk stays full size and is what gets uploaded.
            bmOptions.inSampleSize = 2;
            //decodeFile: the decoded bitmap minus decoding constraints
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
            uploadPict(getString(R.string.uploadPict), bitmap);
        }
    }

    /**
     * The dialog shows the bitmap; its answer comes back through doPositiveClick(EditText,
     * ImageView) or doNegativeClick().
     */
    protected void uploadPict(String title, Bitmap bitmap) {
        uploadDf = UploadAttachDialogFragment.newInstance(title, bitmap);

        uploadDf.show(getFragmentManager(), "dialog");
    }

    /**
     * Photo upload confirmed: it renames the "#n_" temp file to the legend and uploads or queues
     * it like doUpload, with mimetype "jpg".
     */
    public void doPositiveClick(EditText legend, ImageView x){
        if(uploadDf != null) { uploadDf.dismiss(); uploadDf=null;}
        String legendStr;
        if(legend != null) {legendStr = legend.getText().toString();}
        else{ // provide a default file name by using the upload image filename number increment
            // Default name: with 3 known attachments, the first unnamed photo gets noName+"3" and
            // the next gets noName+"4", since the count is added before nbUploadFile increments.
            legendStr = getString(R.string.noName)+((attachments == null ? 0 : attachments.length) +(nbUploadFile++));
        }
        // replace the "#n_" temporary name by the legend

        destPath = mCurrentPhotoPath.substring(0,mCurrentPhotoPath.lastIndexOf('#')) +
                legendStr+JPEG_FILE_SUFFIX;

        File cpFile = new File(mCurrentPhotoPath);
        // The rename result is not checked; the upload then reads destPath.
        cpFile.renameTo(new File(destPath));
        mode = "POSTFILE";
        String query = "case-attach-upload-add";
        if(!isOffLine) {
            if (mFragment != null) {
                String args;
                try {
                    args = mFragment.args2query("action", query, "circleid", circleId, "no", noCas,
                            "filename", legendStr, "mimetype", JPEG_FILE_SUFFIX.substring(1), "raw", "true");
                } catch (RuntimeException e) {
                    return; // err message in error with the arguments
                }
                mFragment.startBackgroundTask(mode, null, servletURL, args, destPath);
            }
         }else{
            String msgUpload = getString(R.string.uploadmsg) + " " + legendStr;
            doc= new CaseDocUpdate(username,uid).casDocAddWiki(doc,"attachments",msgUpload);
            ofld.saveDoc(doc,fNameCas);
            syncFile.saveCmd("mode",mode,"query",query,"circleid",circleId,"no",noCas
                    ,"filename",legendStr,"mimetype",JPEG_FILE_SUFFIX.substring(1),"raw","true","fpath",destPath);
            getDiscussion();
        }
    }

    /**
     * The photo was declined; the path is left set, and the next prisePhoto deletes it again
     * harmlessly.
     */
    public void doNegativeClick() { // delete the temporary photo file
        if(mCurrentPhotoPath != null) (new File(mCurrentPhotoPath)).delete();
    }

    /**
     * Posts a reply to the case. When online, the message travels in the args body and the refresh
     * happens in onPostExecute.
     */
    public void doPositiveClick(EditText msg){
        Log.d("DetailCas newMsg", "msg:" + msg.getText().toString());
        final String m = String.valueOf(msg.getText());

        String query = "action=case-answer";
        mode = "POST";
        if(!isOffLine) {
            if (mFragment != null) {
                String args;
                try {
                    // If building the arguments throws, the method returns before the dismiss
                    // below, so the reply dialog stays open.
                    args = mFragment.args2query("circleid", circleId, "no", noCas, "message", m);
                } catch (RuntimeException e) {
                    return; // err message in error with the arguments
                }
                mFragment.startBackgroundTask(mode, null, servletURL, query, args);
            }
        }else{
            // Offline, the message is added to the saved document and re-read, the same request is
            // queued, and getDiscussion rebuilds the list from the saved copy.
            doc= new CaseDocUpdate(username,uid).casDocAddWiki(doc,"message",m);
            ofld.saveDoc(doc,fNameCas);
            doc=ofld.getDoc(fNameCas);
            syncFile.saveCmd("mode",mode,"query",query,"circleid",circleId,"no",noCas,"message",m);
            getDiscussion();
        }
        // The dialog is closed only after the message has been sent or queued.
        if(repDf != null) { repDf.dismiss(); repDf=null;}
    }

    /**
     * Reads noCas, circleId and the offline flag (false by default) from the intent, and points
     * caseDir at this case's storage and album directories.
     */
    private void handleIntent(Intent intent) {
        noCas = getIntent().getStringExtra("noCas");
        circleId = intent.getStringExtra("circleId");
        isOffLine = intent.getBooleanExtra("isoffline",false);
        caseDir = new CaseDir(this);
        caseDir.setCas(noCas, circleId); // cas dir info for doc storage
    }

    /**
     * The spinner is built and shown only once, when pDialog is first null. Later tasks reuse the
     * same dialog, which onProgressUpdate shows again.
     */
    @Override
    public void onPreExecute(String progress) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.setMessage(progress);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel goes through the same path as a task cancellation: dismiss,
                            // then stop the fragment's task.
                            onCancelled(null);
                        }
                    });
            pDialog.show();
        }
    }

    @Override
    public void onPostExecute(Document result) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (mFragment != null) {
            // Clears the fragment's running flag so a new task can be started.
            mFragment.updateExecutingStatus(false); //call back when work done
        }
        doc = result;
        // A null result only logs; the list and doc state from before are not refreshed.
        if (doc == null) {
            Log.d("detailcas", "doc null : " + getString(R.string.err_getMsg));
        } else if(mode.equals("POST"))  {
            getDiscussion();
        } else if(mode.equals("POSTFILE")) { //rename the local copy with the attachment id returned by the server
            String xml = DocXML.documentToXml(true,doc);
            // The id is taken as the text between the first ':' and the last '<' of the serialized
            // reply.
            String idAtt=xml.substring(xml.indexOf(':') +1,xml.lastIndexOf('<'));
            Log.d("doc from post ", idAtt+" from"+xml);
            if(idAtt != null && destPath != null){
                File cpFile = new File(destPath); // path-olddest name
                String fdesfin = destPath.substring(destPath.lastIndexOf('.'));
                // For example, ".../scan.pdf" with id "42" becomes ".../scan(42).pdf". This is the
                // "(id)" form that suppressId strips on re-upload.
                String destPathId = destPath.replace(fdesfin,"("+
                        idAtt+")"+fdesfin);
                boolean success = cpFile.renameTo(new File(destPathId)); //path-newdestname
                if(!success) Log.d("postfile detailCas","erreur rename"+cpFile.getPath()+" to "+destPathId);
                else Log.d("postfile detailCas","rename ok"+cpFile.getPath()+" to "+destPathId);
            }
            getDiscussion();
        } else{ // GET or GETFILE

                // mode chooses the step: "GET" rebuilds the message list, "GETFILE" opens the
                // album now that the attachments are downloaded.
                if(mode.equals("GET")) setupListMsg();
                if(mode.equals("GETFILE")) getGallery();
        }
    }

    /**
     * Rebuilds the visible thread from doc and refreshes attachments, which loadAttach and the
     * default photo names depend on.
     */
    void setupListMsg(){
        listMessages.clear();
        cas = caseDir.caseGet(doc);
        attachments = cas.attachments;
        btnOpenPopup.setText(getString(R.string.patient) + ": " + cas.getPatient() + "    + .....");
        String author = cas.getFirstAuthorName();
        // type MsgView: author, text of msg, true if message sent
        for (int i = 0; i < cas.getNbMessage(); i++) {
            Case.Message m = cas.getMessage(i);
            // A message counts as "self" when its author equals the case's first author, not the
            // logged-in user.
            boolean isSelf = author.equals(m.author);
            listMessages.add(new MsgView(m.author, m.text, isSelf));
        }
        // The adapter shares listMessages, so only a redraw is needed.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCancelled(Document doc) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (mFragment != null) {
            mFragment.cancelBackgroundTask();
        }
    }

    @Override
    public void onProgressUpdate(String progress) {
        // Also shows the dialog again, which a task after the first relies on, since onPreExecute
        // then skips it.
        if (pDialog != null) {
            pDialog.setMessage(progress);
            pDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_cas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            // The help fragment is built once in onCreate and shown again on each tap.
            hlpDf.show(getFragmentManager(), "dialog");
            return true;
        }
        // The Up arrow behaves like Back and finishes this activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onFragmentInteraction(Uri uri){}
    @Override
    public void doNegativeClick(String dummy) {
        // The help dialog's only button; it just closes the dialog.
        hlpDf.dismiss(); // as no action is done by this dialog, just dismiss it.
    }

}
