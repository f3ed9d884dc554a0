package ch.nortetia.jrf.bogouandroid;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The queue of commands made offline, kept in order as <cmd> elements of the private document
 * "fsync"; each child element of a <cmd> is one name/value pair.
 */
public class SyncFile {

    protected static final String type = "fsync";
    protected Context context;
    protected OfflineDoc ofld;

    public SyncFile(Context ctx) {
        context = ctx;
        ofld = new OfflineDoc(ctx);
    }

    /**
     * Appends one command given as alternating names and values.
     */
    public void saveCmd(String... args) {
        HashMap<String, String> cmd = new HashMap<>();
        for (int n = 0; n + 1 < args.length; n += 2)
            cmd.put(args[n], args[n + 1]);
        ArrayList<HashMap> cmds = getCmds();
        cmds.add(cmd);
        writeSync(cmds);
    }

    /**
     * The queued commands in their order; an empty list when nothing is queued.
     */
    public ArrayList<HashMap> getCmds() {
        ArrayList<HashMap> cmds = new ArrayList<>();
        Document doc = ofld.getDoc(type);
        if (doc == null) return cmds;
        for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            HashMap<String, String> cmd = new HashMap<>();
            for (Node p = c.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() == Node.ELEMENT_NODE)
                    cmd.put(p.getNodeName(), p.getTextContent());
            }
            cmds.add(cmd);
        }
        return cmds;
    }

    /**
     * Replaces the queue with cmds.
     */
    public void writeSync(ArrayList<HashMap> cmds) {
        Document doc = DocXML.createDomDoc("sync", null);
        Element root = doc.createElement("sync");
        doc.appendChild(root);
        for (HashMap<String, String> cmd : cmds) {
            Element ecmd = doc.createElement("cmd");
            root.appendChild(ecmd);
            for (String name : cmd.keySet()) {
                Element el = doc.createElement(name);
                el.setTextContent(cmd.get(name));
                ecmd.appendChild(el);
            }
        }
        ofld.saveDoc(doc, type);
    }

    /**
     * Command i created a case under a temporary number: the later commands on that number take
     * the number the server gave.
     */
    public ArrayList<HashMap> setNo(String no, int i, ArrayList<HashMap> cmds) {
        String tmpNo = (String) cmds.get(i).get("no");
        for (int n = i + 1; n < cmds.size(); n++) {
            if (tmpNo != null && tmpNo.equals(cmds.get(n).get("no")))
                cmds.get(n).put("no", no);
        }
        return cmds;
    }

    public void deletefn() {
        context.deleteFile(type);
    }

    /**
     * Deletes every case folder whose name starts with prefix, with its files.
     */
    public void delCasDir(String prefix) {
        File[] dirs = new BaseAlbumDirFactory().getAlbumStorageDir(prefix).getParentFile().listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (dir.isDirectory() && dir.getName().startsWith(prefix))
                FileUtils.deleteQuietly(dir);
        }
    }
}
