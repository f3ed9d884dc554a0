/*
 * Static helpers that move between XML text, streams, files and DOM documents. The parsing methods
 * return null instead of throwing when input is malformed, and the serialising methods log and
 * swallow errors. compactXml chains both directions to strip layout whitespace, and createDomDoc
 * builds the empty roots that CaseDocUpdate fills.
 */
package ch.nortetia.jrf.bogouandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DocXML {
    protected DocumentBuilderFactory dbf;
    protected DocumentBuilder builder;

    /**
     * The private constructor prevents instances; everything is reached through the static
     * methods.
     */
    private DocXML() {
    }

    /**
     * Serialises with indentation so each element starts on its own line, trims every line and
     * joins them without newlines, then parses the result again. Example: "<a>\n  <b>x</b>\n</a>"
     * becomes "<a><b>x</b></a>". Spaces at the start or end of a text line are also lost, and a
     * failed re-parse returns null.
     */
    public static Document compactXml(Document doc) {
        // Compacte un document XML
        String outxml = documentToXml(true, doc);
        BufferedReader reader = new BufferedReader(new StringReader(outxml));
        StringBuffer result = new StringBuffer();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                result.append(line); // without adding a new-line
            }
            String out = result.toString();
            Document compDoc = xmlToDocument(new ByteArrayInputStream(out.getBytes()));
            return compDoc;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null if parsing fails; the stream is closed in every case, so the caller cannot
     * reuse it.
     */
    public static Document xmlToDocument(InputStream in) throws IOException {
        // convertit un InputStream en document
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(null);
            doc = builder.parse(in);
        } catch (Exception ex) {
            Log.d("builder error", "xmlToDocument " + ex);
            ex.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return doc;
    }

    public static Document stringToDocument(String tag, String stringIn) {
        // convertit une string en document
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(null);
            // stringIn is inserted as raw markup, so it must be well-formed content. Example: tag
            // "toc" and "<case/>" give a <toc> root with one empty <case> child.
            String tmp = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><" + tag + ">" + stringIn + "</" + tag + ">";
            InputStream is = new ByteArrayInputStream(tmp.getBytes());
            doc = builder.parse(is);
        } catch (Exception ex) {
            Log.d("builder error", "stringToDocument " + ex);
            ex.printStackTrace();
        }
        return doc;
    }

    /**
     * The three overloads all delegate to the StreamResult version, so they share its settings and
     * error handling.
     */
    public static String documentToXml(boolean indent, Document doc) {
        StringWriter wr = new StringWriter();
        documentToXml(indent, doc, new StreamResult(wr));
        return wr.getBuffer().toString();
    }

    public static void documentToXml(boolean indent, Document doc, OutputStream out) {
        documentToXml(indent, doc, new StreamResult(out));
    }

    public static void documentToXml(boolean indent, Document doc, File f) {
        documentToXml(indent, doc, new StreamResult(f));
    }

    public static void documentToXml(boolean indent, Document doc, StreamResult out) {
        // convertit un document en xml (pour processing ou poster)
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (indent) { // Indent XML encoding ?
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets the indent width to two spaces per nesting level when indent is on.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            // On failure the exception is only logged, so the target may be left empty or partly
            // written.
            t.transform(new DOMSource(doc), out);
        } catch (Exception ex) {
            Log.d("doctoxml", "error ----> exception" + ex);
            ex.printStackTrace();
        }
    }

    public static Document createDomDoc(String tag, String noCas) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.newDocument();

            // Only "case" and "toc" get a root element; any other tag returns a document with no
            // root, and noCas is used only for "case".
            if (tag.equals("case")) {
                Element root = doc.createElement("case");
                root.setAttribute("no", noCas);
                root.setAttribute("version", "3");
                doc.appendChild(root);
            }
            if (tag.equals("toc")) {
                Element root = doc.createElement("toc");
                doc.appendChild(root);
            }
        } catch (ParserConfigurationException e) {
            Log.d("DocXML error", "exception" + e);
        }
        return doc;
    }

}
