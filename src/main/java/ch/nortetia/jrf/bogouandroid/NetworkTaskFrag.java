/*
 * A retained fragment with no UI runs one HTTP exchange at a time on an AsyncTask and reports each
 * stage to the hosting activity, which must implement TaskStatusCallback. startBackgroundTask
 * builds a BackgroundTask from a method keyword and an optional attachment list, then executes it
 * with the servlet URL, a query and a payload. doInBackground uses that keyword to pick a form
 * POST, a file upload, a GET, attachment downloads or a version fetch, and its Document reaches
 * onPostExecute. Because the instance is retained, a running task survives activity re-creation
 * while onAttach and onDetach swap the callback, and every UI callback checks that callback for
 * null. A static CookieManager shares cookies across requests.
 */
package ch.nortetia.jrf.bogouandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;


public class NetworkTaskFrag extends Fragment {

    /**
     * Progress stages arrive as text messages; the finished or cancelled task passes its Document,
     * which is null when the request failed.
     */
    public interface TaskStatusCallback {
        void onPreExecute(String msg);
        void onProgressUpdate(String msg);
        void onPostExecute(Document doc);
        void onCancelled(Document doc);
    }

    public static final String TAG_HEADLESS_FRAGMENT = "headless_fragment";

    /**
     * Holds the current host activity and is null between onDetach and the next onAttach, so task
     * results that arrive in that gap are dropped.
     */
    TaskStatusCallback mStatusCallback;
    BackgroundTask mBackgroundTask;
    /**
     * Stops a second task from starting; it turns false only through cancelBackgroundTask or
     * updateExecutingStatus, because the task never clears it when it finishes.
     */
    boolean isTaskExecuting = false;

    /**
     * The static block installs it as the default CookieHandler when the class loads, so
     * HttpURLConnection in the whole process stores cookies and sends them back; for example, a
     * session cookie set by one response goes out on later calls.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static { CookieHandler.setDefault(cookieManager); }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // TaskStatusCallback.
        mStatusCallback = (TaskStatusCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its running AsyncTask alive across configuration changes; only
        // the activity reference changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks during a re-creation are skipped and never reach the old
        // activity.
        mStatusCallback = null;
    }


    /**
     * Joins key/value pairs into a query string with no leading '?', and URL-encodes only the
     * values as UTF-8; for example, ("a","x y","b","é") gives "a=x+y&b=%C3%A9". Zero arguments
     * give "".
     */
    public String args2query(String... args ) {
        // An odd count, such as three arguments, has a key with no value and fails before anything
        // is built.
        if (args.length%2!=0) throw new RuntimeException("invalid args...");
        try {
            StringBuilder sb=new StringBuilder();
            for (int n=0; n<args.length; n+=2)
                sb.append(n>0?"&":"")
                        .append(args[n])
                        .append('=')
                        .append(URLEncoder.encode(args[n+1], "UTF-8"));
            return sb.toString();
        }
        catch (Exception ex) {
            // RuntimeExceptions pass through unchanged; the checked encoding exception is wrapped
            // so callers need no throws clause.
            if (ex instanceof RuntimeException)
                throw (RuntimeException)ex;
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fetches a short plain-text number on the calling thread and returns it as an int. It returns
     * 0 on a non-200 status or an IOException, while a body that does not parse as an integer
     * throws NumberFormatException.
     */
    public int requestServerVersion()
    {
        String url = "https://server.example/bogou_version";
        int sv = 0;
        try {
            URL u = new URL(url);
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            int code = c.getResponseCode();
            if (code!=200) {
                sv = 0;
            }
            else {
                InputStream in = c.getInputStream();
                InputStreamReader reader = null;
                if (in != null) {
                    reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[1024];
                    // One read of at most 1024 chars; a body such as "12\n" trims to "12" and
                    // yields 12.
                    int nread = reader.read(buffer);
                    if (nread > 0) {
                        String s = new String(buffer, 0, nread).trim();
                        sv = Integer.parseInt(s);
                    }
                }
                if (in != null)
                    in.close();
                if (c != null)
                    c.disconnect();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return sv;
    }


    /**
     * Ignored while a task is marked executing. meth selects the branch in doInBackground, p is
     * used only by GETFILE, and args becomes params[2]: the POST body, the local file path for
     * POSTFILE, or the case number for GETFILE.
     */
    public void startBackgroundTask(String meth, ArrayList<Case.Attachment> p, String servletURL, String query, String args) {
        if (!isTaskExecuting) {
            mBackgroundTask = new BackgroundTask(meth, p);
            mBackgroundTask.execute(servletURL, query, args);
            isTaskExecuting = true;
        }
    }

    public void cancelBackgroundTask() {
        if (isTaskExecuting) {
            // Passing true interrupts the worker thread, and the framework then calls onCancelled
            // instead of onPostExecute.
            mBackgroundTask.cancel(true);
            isTaskExecuting = false;
        }
    }

    /**
     * The only way the guard turns false after a task ends on its own, so the owner must call this
     * before it can start a new task.
     */
    public void updateExecutingStatus(boolean isExecuting) {
        isTaskExecuting = isExecuting;
    }


    /**
     * Takes String parameters (URL, query, payload), reports Integer progress values and returns a
     * Document.
     */
    private class BackgroundTask extends AsyncTask<String, Integer, Document> {
        /**
         * Each branch overwrites this; in GETFILE only the status of the last attachment handled
         * is returned.
         */
        protected Document doc;

        protected Context context;

        protected String servletURL;
        protected String method = "GET";
        protected ArrayList<Case.Attachment> params;
        protected Case.Attachment attachments[];

        /**
         * Copies the list into an array for the GETFILE loop; with a null list the array stays
         * null, so GETFILE needs a non-null list.
         */
        public BackgroundTask(String m, ArrayList p) {

            method = m;
            params = p;

            if (p != null) {
                attachments = new Case.Attachment[params.size()];
                for (int i = 0; i < params.size(); i++) {
                    attachments[i] = params.get(i);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (mStatusCallback != null) {
                String msgprogress = "Get from Raft...";
                // POSTXML and POSTFILE also start with "POST", so every upload gets the send
                // message.
                if (method.startsWith("POST"))
                    msgprogress = "Send to Raft...";
                mStatusCallback.onPreExecute(msgprogress);
            }
        }

        @Override
        protected Document doInBackground(String... params) {
            // Each query is appended to this base URL with no separator, so the base and the query
            // together must form the full URL.
            servletURL = params[0];
            try {
                // The checks are separate ifs on exact keywords; an unknown keyword matches none
                // and the task returns null.
                if (method.equals("POSTXML")) {
                    // Called with no values; onProgressUpdate reacts only for GETFILE and
                    // POSTFILE, so this sends no message for POSTXML.
                    publishProgress();
                    doc = wpostXml(params[1], params[2].getBytes("UTF-8"));
                }
                if (method.equals("POST")) {
                    publishProgress();
                    doc = wpost(params[1], params[2].getBytes("UTF-8"));
                }
                if (method.equals("POSTFILE")) {
                    // params[2] is a local path here. The name is stored before publishProgress so
                    // the progress message can show it.
                    File f = new File(params[2]);
                    postFileName = f.getName();
                    publishProgress();
                    doc = wpost(params[1], f);
                }
                if (method.equals("GET")) {
                    publishProgress();
                    doc = wget(params[1]);
                }
                if (method.equals("GETCASE")) {
                    publishProgress();
                    doc = wget(params[1]);
                }
                if (method.equals("GETFILE")) {
                    String path = params[1];
                    String noCas = params[2];
                    int ifile = 0;
                    int totfile = attachments.length;
                    for (Case.Attachment att : attachments) {
                        ifile++;
                        // The values are file index, total and case number; the third of five
                        // files gives (3, 5, case). A non-numeric noCas throws
                        // NumberFormatException, which the IOException handler does not catch.
                        publishProgress(ifile, totfile, Integer.parseInt(noCas));

                        String mimeType = att.mimetype;
                        // The local name is built from the attachment; legend "scan", id 7 and
                        // mimetype "pdf" give "scan(7).pdf".
                        String legend = att.legend + "(" + att.id + ")." + mimeType;

                        File file = new File(path, legend);
                        // A legend that resolves outside path, for example one containing "../",
                        // is not written and gives an err_ result.
                        if (!isInsideFolder(new File(path, "."), file)) {
                            Log.d("doInBgr", "attachment name outside folder: " + legend);
                            doc = DocXML.stringToDocument("text", "err_" + legend);
                        }
                        else if (file.exists()) {
                            Log.d("doInBgr", "attachment already exist : " + file.toString());
                            doc = DocXML.stringToDocument("text", "ok_" + legend);
                        }
                        else {
                            // noCas and the id go into the query without URL encoding.
                            String query = "action=case-get-attachment&no=" + noCas + "&id=" + att.id;
                            InputStream is = wgetInputStream(query);
                            writeFile(file, is);
                            // The file is left only when the whole stream was written, so its
                            // presence is the success test.
                            if (file.exists()) {
                                Log.d("doInBgr", "got attachment : " + file.toString());
                                doc = DocXML.stringToDocument("text", "ok_" + legend);
                            } else {
                                Log.d("doInBgr", "get attachment failed: " + file.toString());
                                doc = DocXML.stringToDocument("text", "err_" + legend);
                            }
                        }
                    }
                }
                if (method.equals("GETVERSION")) {
                    publishProgress();
                    // GETVERSION treats params[0] as the complete URL and ignores the query.
                    URL u = new URL(params[0]);
                    doc = wget(u);
                }
            } catch (IOException ioex) {
                // An IOException ends the whole task with null, so in GETFILE the remaining
                // attachments are skipped.
                Log.d("doInBgr", "login_err:" + ioex);
                return null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document result) {
            if(mStatusCallback != null) {
                mStatusCallback.onPostExecute(result);
            }
        }

        /**
         * Written on the worker thread before publishProgress and read on the UI thread in
         * onProgressUpdate.
         */
        protected String postFileName;
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(mStatusCallback != null) {
                if (method.equals("GETFILE")) {
                    // For example, case 42, file 3 of 5 shows "Cas: 42  loading file: 3 / 5".
                    mStatusCallback.onProgressUpdate("Cas: " + values[2] + "  loading file: " + values[0] + " / " + values[1]);
                }
                if (method.equals("POSTFILE")) {
                    mStatusCallback.onProgressUpdate("Send to Raft... file: " + postFileName);
                }
            }
        }

        @Override
        protected void onCancelled(Document result) {
            if(mStatusCallback != null) {
                mStatusCallback.onCancelled(result);
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
         * separator stops a sibling such as /data/ab from matching /data/a. When resolution fails
         * it returns false, so the file counts as outside.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath();
                if (!base.endsWith(File.separator))
                    base = base + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException ioex) {
                Log.d("isInsideFolder", "ioex:" + ioex);
                return false;
            }
        }

        /**
         * Closes both streams. When the stream is null, or it breaks off, no file is left.
         */
        protected void writeFile(File file, InputStream is) {
            // no stream when the download failed: leave the file absent
            if (is == null) {
                Log.d("writeFile", "no input stream for: " + file);
                return;
            }
            FileOutputStream output = null;
            try {
                // Creates the file or truncates an existing one.
                output = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Stops when read returns -1 at end of stream, or 0.
                while ((len = is.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
                output.close();
                is.close();
            } catch (IOException ioex) {
                Log.d("writeFile", "ioex:" + ioex);
                try { if (output != null) output.close(); } catch (IOException x) { }
                try { is.close(); } catch (IOException x) { }
                // a part of the file would later pass as already downloaded
                file.delete();
            }
        }

        /**
         * Sends data as a form-encoded body and parses the response body as XML. It returns null
         * on a non-200 status or on any exception, and it also stores the result in the doc field.
         */
        private Document wpostXml(String query, byte[] data) {
            URL u;
            Document d = null;
            OutputStream out = null;
            try {
                u = new URL(servletURL + query);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                // Declares the exact body length up front, so the request is streamed instead of
                // buffered, and the body written must match data.length.
                c.setFixedLengthStreamingMode(data.length);
                out = c.getOutputStream();
                out.write(data);
                int code = c.getResponseCode();
                if (code != 200) {
                    Log.d("wpostxml", "--------->login_err code: "+ code);
                    return null;
                }
                doc = DocXML.xmlToDocument(c.getInputStream());
                d = doc;
            }
            catch (Exception e) { d = null; }
            finally { try { if (out != null) out.close(); } catch (Exception x) { } }
            return d;
        }

        /**
         * Like wpostXml, but the response is read as text by wReadResponse and passed to
         * DocXML.stringToDocument with "text" instead of being parsed as XML.
         */
        private Document wpost(String query, byte[] data) {
            Document d = null;
            OutputStream out = null;
            try {
                URL u = new URL(servletURL + query);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                c.setFixedLengthStreamingMode(data.length);
                out = c.getOutputStream();
                out.write(data);
                int code = c.getResponseCode();
                if (code != 200) {
                    Log.d("wpost", "--------->post failed code: "+ code);
                    return null;
                }
                d = DocXML.stringToDocument("text", wReadResponse(c.getInputStream()));
            }
            catch (Exception e) { d = null; }
            finally { try { if (out != null) out.close(); } catch (Exception x) { } }
            return d;
        }

        /**
         * Uploads the raw file bytes as application/octet-stream and builds the result from the
         * text response, as the byte-array overload does; it returns null on a non-200 status or
         * any exception.
         */
        private Document wpost(String query, File file) {
            Document d = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                // The length is cast to int because it is the declared content length for
                // fixed-length streaming.
                int nbytes = (int) file.length();
                URL u = new URL(servletURL + query);
                long t0 = System.currentTimeMillis(), t1;
                int posted_pc = 0;
                int nps = 50;
                int p = 0, fpos = 0;
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-type", "application/octet-stream");
                c.setFixedLengthStreamingMode(nbytes);
                out = c.getOutputStream();
                byte[] buf = new byte[128*1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    fpos += n;
                    // The long cast keeps 100 * fpos from overflowing int on large files;
                    // 3,000,000 of 12,000,000 bytes gives 25. An empty file never enters the loop,
                    // so there is no division by zero.
                    p = (int) (100 * ((long) fpos) / nbytes);
                    // posted_pc advances only when the percentage has risen and at least nps (50)
                    // ms have passed since the last advance.
                    if (p > posted_pc) {
                        if ((t1 = System.currentTimeMillis()) >= t0 + nps) {
                            t0 = t1;
                            posted_pc = p;
                        }
                    }
                }
                int code = c.getResponseCode();
                if (code != 200) {
                    Log.d("wpostFile", "--------->post failed code: "+ code);
                    return null;
                }
                d = DocXML.stringToDocument("text", wReadResponse(c.getInputStream()));
            }
            catch (Exception e) { d = null; }
            finally {
              try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                }
                catch (Exception x) { }
            }
            return d;
        }

        /**
         * Reads the whole stream into a buffer that grows by 1024 bytes each time it fills, then
         * decodes it as UTF-8. For a 2500-byte body it grows at 1024 and 2048 and ends with off =
         * 2500. It returns null on any exception.
         */
        private String wReadResponse(InputStream in) {
            String w = null;
            try {
                byte[] buf = new byte[1024];
                int delta = 1024, off = 0, nleft = buf.length, n;
                while ( (n = in.read(buf, off, nleft)) != -1 ) {
                    off += n;
                    nleft -= n;
                    if (off == buf.length) {
                        buf = Arrays.copyOf(buf, buf.length+delta);
                        nleft = delta;
                    }
                }
                w = new String(buf, 0, off, "UTF-8");
            }
            catch (Exception e) {
                w = null;
            }
            return w;
        }

        /**
         * Returns the open body stream, which the caller must read and close, or null on a non-200
         * status or any error; the local RuntimeException exists only to reach that null return.
         */
        private InputStream wgetInputStream(String query) {
            URL u;
            InputStream inputStream = null;

            try {
                u = new URL(servletURL + query);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                int code = c.getResponseCode();
                if (code != 200) throw new RuntimeException("error code: "+code);
                inputStream = c.getInputStream();
            }
            catch (Exception ex) {
                Log.d("wgetImputStream","-------> exception ex  : " + ex);
                ex.printStackTrace();
                return null;
            }
            return inputStream;
        }

        /**
         * GETs servletURL + query and parses the body as XML; it returns null on a non-200 status
         * or any exception.
         */
        private Document wget(String query) {
            URL u;
            Document d = null;

            try {
                u = new URL(servletURL + query);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                int code = c.getResponseCode();
                if (code != 200)
                    Log.d("wget", "-------> reponse code != 200 code : " + code);
                else {
                    d = DocXML.xmlToDocument(c.getInputStream());
                }
            }
            catch (Exception ex) {
                Log.d("wget", "-------> exception ex  : " + ex);
                ex.printStackTrace();
            }
            return(d);
        }

        /**
         * Same as wget(String), but it opens the given absolute URL.
         */
        private Document wget(URL u) {
            Document d = null;

            try {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                int code = c.getResponseCode();
                if (code != 200)
                    Log.d("wget", "-------> reponse code != 200 code : " + code);
                else {
                    d = DocXML.xmlToDocument(c.getInputStream());
                }
            }
            catch (Exception ex) {
                Log.d("wget", "-------> exception ex  : " + ex);
                ex.printStackTrace();
            }
            return(d);
        }
    }
}
