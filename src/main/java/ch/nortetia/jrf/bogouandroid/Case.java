/*
 * Turns a parsed <case> element into a read-only view of one case. The constructor walks the
 * root's direct children, copies the scalar fields, and builds one Message per <wiki> child and
 * one Attachment per <attachment> child, both kept in document order. The getters then derive
 * display values from those fields. Several getters index msgs, so they assume the case held at
 * least one <wiki> entry.
 */
package ch.nortetia.jrf.bogouandroid;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Case {

    /**
     * One <wiki> entry of a case; each field stays null when its child tag is absent.
     */
    public class Message {
        public String id;
        public String userid;
        public String author;
        public String date;
        public String action;
        public String text;

        /**
         * Reads only direct element children: text and comment nodes are skipped, unknown tags are
         * ignored, and a repeated tag keeps the last value. The body comes from <msg>, the tag
         * CaseDocUpdate writes.
         */
        private Message(Element msg) {
            for (Node p = msg.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element e = (Element) p;
                switch (e.getTagName()) {
                    case "id":
                        id = e.getTextContent();
                        break;
                    case "userid":
                        userid = e.getTextContent();
                        break;
                    case "author":
                        author = e.getTextContent();
                        break;
                    case "date":
                        date = e.getTextContent();
                        break;
                    case "action":
                        action = e.getTextContent();
                        break;
                    case "msg":
                        text = e.getTextContent();
                        break;
                }

            }
        }
    }

    /**
     * One <attachment> entry; nbytes is kept as text while id and nfiles are parsed as ints.
     */
    public class Attachment {
        public int id;
        public String ref;
        public String legend;
        public String mimetype;
        public String nbytes;
        public int nfiles;

        private Attachment(Element att) {
            for (Node p = att.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element e = (Element) p;
                switch (e.getTagName()) {
                    case "id":
                        // Integer.parseInt throws NumberFormatException on empty or non-numeric
                        // text, and nothing here catches it, so a bad id or nfiles aborts the
                        // whole Case constructor.
                        id = Integer.parseInt(e.getTextContent());
                        break;
                    case "ref":
                        ref = e.getTextContent();
                        break;
                    case "legend":
                        legend = e.getTextContent();
                        break;
                    case "nbytes":
                        nbytes = e.getTextContent();
                        break;
                    case "mimetype":
                        mimetype = e.getTextContent();
                        break;
                    case "nfiles":
                        nfiles = Integer.parseInt(e.getTextContent());
                        break;
                }
            }
        }
    }

    public String no;
    public String status;
    public String patient, hospital, gender, birthdate, subject;
    public Message[] msgs;
    public Attachment[] attachments;

    /**
     * msgs and attachments are built only in the else branch, so they stay null if that branch is
     * skipped. Example: a root with two <wiki> children and one <attachment> gives msgs.length 2
     * and attachments.length 1, in document order.
     */
    Case(Element ecas) {        // contient tout les champs d'un cas
        no = ecas.getAttribute("no");
        if (no == null) {
            Log.d("Case", "------>erreur no==null");
        } else {
            ArrayList<Attachment> att = new ArrayList<>();
            ArrayList<Message> mes = new ArrayList<>();

            for (Node p = ecas.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (p.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element e = (Element) p;
                switch (e.getTagName()) {
                    case "subject":
                        subject = e.getTextContent();
                        break;
                    case "hospital":
                        hospital = e.getTextContent();
                        break;
                    case "patient":
                        patient = e.getTextContent();
                        break;
                    case "birthdate":
                        birthdate = e.getTextContent();
                        break;
                    case "gender":
                        gender = e.getTextContent();
                        break;
                    case "status":
                        status = e.getTextContent();
                        break;
                    case "attachment":
                        att.add(new Attachment(e));
                        break;
                    case "wiki":
                        mes.add(new Message(e));
                        break;
                }
            }
            // Copies the lists into arrays sized exactly to the entries found; zero entries give
            // empty arrays, not null.
            attachments = new Attachment[att.size()];
            att.toArray(attachments);

            msgs = new Message[mes.size()];
            mes.toArray(msgs);
        }
    }

    public Message getMessage(int n) {
        return msgs[n];
    }

    /**
     * Example: no "12" and subject "Fever" give "# 12 - Fever"; a missing subject prints as
     * "null".
     */
    public String getTitle() {
        return "# " + no + " - " + subject;
    }

    /**
     * Known status values map to fixed labels, and any other value is returned unchanged; a null
     * status throws NullPointerException in the switch.
     */
    public String getStatus() {
        String s;
        switch (status) {
            case "Open":
                s = "Zen cours";
                break;
            case "Resolved":
                s = "Zrésolu";
                break;
            case "Replied":
                s = "Zrépondu";
                break;
            default:
                s = status;
        }
        return s;
    }

    public String getPatient() {
        return patient;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The creator is taken from message 0; an empty msgs array throws
     * ArrayIndexOutOfBoundsException here and in the other msgs[0] getters.
     */
    public String getFirstAuthorName() {
        return msgs[0].author;
    }

    public String getFirstAuthorId() {
        return msgs[0].userid;
    }

    /**
     * The last entry in document order counts as the latest change, because CaseDocUpdate appends
     * new entries at the end.
     */
    public String getLastModification() {
        return msgs[msgs.length - 1].date;
    }

    public String getCreationDate() {
        return msgs[0].date;
    }

    public int getNbMessage() {
        return msgs.length;
    }

    public String getHospital() {
        return hospital;
    }

    /**
     * Only the exact string "male" gives the first label; every other value, including "Male",
     * gives the second, and gender must be non-null.
     */
    public String getGenderValue() {
        return gender.equals("male") ? "ZMasculin" : "ZFéminin";
    }

    public String getBirthdate() {
        return birthdate;
    }

}
