/*
 * Saves a DOM Document as XML text in the app's private internal storage, one file per type
 * string, and reads it back. saveDoc serializes through DocXML.documentToXml, getDoc parses
 * through DocXML.xmlToDocument, and isDocPresent only checks that the file opens. The doc field
 * keeps the last document saved or loaded.
 */
package ch.nortetia.jrf.bogouandroid;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.w3c.dom.Document;

public class OfflineDoc {

    Context context;
    private Document doc;

    public OfflineDoc(Context ctx) { this.context = ctx; }

    public boolean saveDoc(Document d, String type)
    {
        doc = d;
        FileOutputStream fout = null;
        try {
            // MODE_PRIVATE replaces any earlier file with the same name.
            fout = context.openFileOutput(type, Context.MODE_PRIVATE);
            String xml_toStore = DocXML.documentToXml(true, doc);
            // getBytes() uses the default charset, which is UTF-8 on Android.
            fout.write(xml_toStore.getBytes());
            fout.close();

        }
        catch (Exception e) {
            try { if (fout != null) fout.close(); } catch (Exception x) { }
            Log.d("offlinedoc", "error writing file: " + type);
            e.printStackTrace();
            return(false);
        }
        return(true);
    }

    public Document getDoc(String type)
    {
        FileInputStream fin = null;
        try {
            fin = context.openFileInput(type);
            doc = DocXML.xmlToDocument(fin);
            fin.close();
        }
        catch (Exception e) {
            try { if (fin != null) fin.close(); } catch (Exception x) { }
            Log.d("offlinedoc", "error read file: " + type);
            // Any failure, including a missing file or XML that does not parse, returns null
            // instead of throwing.
            return null;
        }
        return doc;
    }

    public boolean isDocPresent(String type)
    {
        try {
            FileInputStream fin = context.openFileInput(type);
            fin.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
