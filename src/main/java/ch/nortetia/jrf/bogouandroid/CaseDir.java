/*
 * Locates the on-device folder for one case's files and turns a fetched XML document into a Case.
 * setCas must be called first, because the folder name is built from the case number and circle
 * id. getAlbumDir then creates that folder under external storage, and getStorageDir reports its
 * path only if it exists.
 */
package ch.nortetia.jrf.bogouandroid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Classe pour récupérer Cas et ses attachments
 */

public class CaseDir {
    private AlbumStorageDirFactory mAlbumStorageDirFactory;
    private Context context;

    protected String mode;
    protected String servletURL;
    protected Document doc; // IN or OUT  doc
    protected Case cas;     // IN Case
    protected Case.Attachment[] attachments;
    protected String noCas;
    protected String circleId;
    protected File storageDir; // OUT storage directory

    /**
     * Reads the servlet URL from resources once; the factory decides where album folders live.
     */
    public CaseDir(Context current) {
        context = current;
        servletURL = context.getString(R.string.servlet_URL);
        mAlbumStorageDirFactory = new BaseAlbumDirFactory();
    }

    private String getAlbumName() {
        return context.getString(R.string.photo_album);
    }

    public void setCas(String no, String cId) {
        noCas = no;
        circleId = cId;
    }

    /**
     * Example: with case "42" and circle "7", the name is the photo_album resource followed by
     * "42_7"; before setCas it ends in "null_null".
     */
    public String getAlbumNameFull() {
        return getAlbumName() + noCas + "_" + circleId;
    }

    public String getStorageDir() {
        storageDir = getAlbumDir();
        return (storageDir != null && storageDir.exists()) ? storageDir.getPath() : null;
    }

    public File getAlbumDir() {
        storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumNameFull());
            if (storageDir != null) {
                // mkdirs also returns false when the folder already exists, so only a folder that
                // still does not exist counts as a failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("getAlbumDir", "failed to create directory");
                        return null;
                    }
                }
                Log.d("getAlbumDir  ", "directory: " + storageDir.toString());
            }
        } else {
            Log.d(context.getString(R.string.app_name), "External storage not mounted READ/WRITE.");
        }
        return storageDir;
    }

    /**
     * Only a document whose root tag is "case" yields a Case; any other root, such as "toc", gives
     * null after a log line.
     */
    public Case caseGet(Document doc) {
        // doc ->cas
        Element ecas = doc.getDocumentElement();

        String situ = ecas.getTagName();
        Case c;
        if (situ.equals("case")) c = new Case(ecas);
        else {
            c = null;
            Log.d("caseGet", "------> erreur lecture cas: " + situ);
        }
        return c;
    }

}
