/*
 * Writes case data into DOM documents for the server: tocDocUpdate appends a summary <case> record
 * to a <toc> index, casDocCreate fills a new <case> document with the patient fields and the first
 * <wiki> message, and casDocAddWiki appends later messages. The user, the case fields and today's
 * date are fixed when the object is built. Each method checks the root tag, edits the caller's
 * document in place and returns it, or returns null after any exception. The tags written match
 * those that Case reads back.
 */
package ch.nortetia.jrf.bogouandroid;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CaseDocUpdate {

    // données
    protected String noCas;
    protected String userId;
    protected String userName;
    protected String now;
    protected String patient, gender, date, subject;
    protected String message;

    /**
     * Sets only the user, so patient, gender, date, subject and message stay null; casDocAddWiki
     * uses none of them.
     */
    public CaseDocUpdate(String nom, String id) {
        userId = id;
        userName = nom;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date as yyyy-MM-dd in the default time zone, taken once at construction; an
        // object kept past midnight still writes the earlier date.
        now = df.format(new Date());
    }

    public CaseDocUpdate(String nom, String id, String p, String g, String d, String s, String m) {
        patient = p;
        gender = g;
        date = d;
        subject = s;
        message = m;
        userId = id;
        userName = nom;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        now = df.format(new Date());
    }

    /**
     * Records are appended after the existing ones, so two calls with the same number add two
     * entries with that number.
     */
    public Document tocDocUpdate(Document doc, String noCas) {
        // doc : toc document to be updated with a new <case> entry
        this.noCas = noCas;
        try {
            Element toc = doc.getDocumentElement();
            String tag = toc.getTagName();
            Element el;
            // The check runs before anything is appended, but an exception thrown later leaves the
            // partly built record in the caller's document even though null is returned.
            if (!tag.equals("toc"))
                throw new RuntimeException("tag <toc> not found...");
            Element record = doc.createElement("case");
            toc.appendChild(record);
            el = doc.createElement("no");
            record.appendChild(el);
            el.setTextContent(noCas);
            el = doc.createElement("userid");
            record.appendChild(el);
            el.setTextContent(userId);
            el = doc.createElement("author");
            record.appendChild(el);
            el.setTextContent(userName);
            el = doc.createElement("patient");
            record.appendChild(el);
            el.setTextContent(patient);
            el = doc.createElement("birthdate");
            record.appendChild(el);
            el.setTextContent(date);
            el = doc.createElement("gender");
            record.appendChild(el);
            el.setTextContent(gender);
            el = doc.createElement("subject");
            record.appendChild(el);
            el.setTextContent(subject);
            el = doc.createElement("message");
            record.appendChild(el);
            el.setTextContent(message);
            el = doc.createElement("status");
            record.appendChild(el);
            // New cases start as "Open", and ldate and lauthor record the latest change, which
            // here is the creation itself.
            el.setTextContent("Open");
            el = doc.createElement("ldate");
            record.appendChild(el);
            el.setTextContent(now);
            el = doc.createElement("lauthor");
            record.appendChild(el);
            el.setTextContent(userName);
        } catch (Exception tfe) {
            tfe.printStackTrace();
            doc = null;
        }
        return doc;  // Document with <case>
    }

    /**
     * Expects a root made by DocXML.createDomDoc("case", no), which already carries the no
     * attribute; a second call on the same document adds a second set of fields and another
     * message with id 0.
     */
    public Document casDocCreate(Document doc) {
        // doc : case document to be filled
        try {
            Element cas = doc.getDocumentElement();
            String tag = cas.getTagName();
            Element el;
            if (!tag.equals("case"))
                throw new RuntimeException("tag <case> not found...");
            el = doc.createElement("subject");
            cas.appendChild(el);
            el.setTextContent(subject);
            el = doc.createElement("patient");
            cas.appendChild(el);
            el.setTextContent(patient);
            el = doc.createElement("birthdate");
            cas.appendChild(el);
            el.setTextContent(date);
            el = doc.createElement("gender");
            cas.appendChild(el);
            el.setTextContent(gender);
            el = doc.createElement("status");
            cas.appendChild(el);
            el.setTextContent("Open");

            // The opening message gets id 0 and action "message"; casDocAddWiki numbers later
            // entries from it.
            Element record = doc.createElement("wiki");
            cas.appendChild(record);
            el = doc.createElement("id");
            record.appendChild(el);
            el.setTextContent("0");
            el = doc.createElement("userid");
            record.appendChild(el);
            el.setTextContent(userId);
            el = doc.createElement("author");
            record.appendChild(el);
            el.setTextContent(userName);
            el = doc.createElement("date");
            record.appendChild(el);
            el.setTextContent(now);
            el = doc.createElement("action");
            record.appendChild(el);
            el.setTextContent("message");
            el = doc.createElement("msg");
            record.appendChild(el);
            el.setTextContent(message);
        } catch (Exception tfe) {
            tfe.printStackTrace();
            doc = null;
        }
        return doc;  // Document with case
    }


    public Document casDocAddWiki(Document doc, String action, String mes) {
        // doc : case document to which a <wiki> entry is added
        int id;

        id = -1;
        try {
            Element cas = doc.getDocumentElement();
            String tag = cas.getTagName();
            Element el;
            if (!tag.equals("case"))
                throw new RuntimeException("tag <case> not found...");
            NodeList elts = cas.getChildNodes();
            int nelts = elts.getLength();
            // the new id follows the id of the last <wiki> entry
            for (int n = 0; n < nelts; n++) {
                if (elts.item(n).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element node = (Element) elts.item(n);
                tag = node.getNodeName();
                // The loop keeps overwriting id, so the result is the id of the last <wiki> child
                // in document order, not the largest. Example: ids 0, 1, 2 give a new id of 3;
                // with no <wiki> child, id stays -1 and becomes 0.
                if (tag.equals("wiki")) {
                    // getElementsByTagName searches all descendants and takes the first match. A
                    // <wiki> with no <id> makes wiki null, and the resulting NullPointerException,
                    // like a non-numeric id, ends in the catch and a null return.
                    Element wiki = (Element) node.getElementsByTagName("id").item(0);
                    id = Integer.parseInt(wiki.getTextContent());
                }
            }
            Element record = doc.createElement("wiki");
            cas.appendChild(record);
            el = doc.createElement("id");
            record.appendChild(el);
            id++;
            String sid = String.valueOf(id);
            el.setTextContent(sid);
            el = doc.createElement("userid");
            record.appendChild(el);
            el.setTextContent(userId);
            el = doc.createElement("author");
            record.appendChild(el);
            el.setTextContent(userName);
            el = doc.createElement("date");
            record.appendChild(el);
            el.setTextContent(now);
            el = doc.createElement("action");
            record.appendChild(el);
            el.setTextContent(action);
            el = doc.createElement("msg");
            record.appendChild(el);
            el.setTextContent(mes);
        } catch (Exception tfe) {
            tfe.printStackTrace();
            doc = null;
        }
        return doc;  // Document with cas
    }

}
