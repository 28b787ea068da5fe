/*
 * Queues HTTP requests and runs them one at a time on an AsyncTask. Each response body is written
 * to a file under the download directory, and progress and the outcome go to a native delegate
 * address through AHXInterface. request appends one entry to the parallel queues;
 * startNextDownloadTask reads entry zero, prepares the target file and starts a DownloadTask
 * unless one is already running. When the task finishes, its onPostExecute removes entry zero from
 * every queue, delivers the result and calls startNextDownloadTask again, so the queues drain in
 * arrival order. A connectivity receiver is registered in setup and unregistered in onDestroy.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkObject {
    /**
     * Address of the native delegate that receives progress and response callbacks. It is static,
     * so every NetworkObject shares it. While it is 0 no callback is made, though requests still
     * run.
     */
    public static long network_callback_address = 0;

    private static final String TAG = "Network ";
    private final Context _context;
    private WeakReference<Activity> _activity;
    private FileObject _fileObject;
    /**
     * True from the moment a task is started until its onPostExecute ends. It stops
     * startNextDownloadTask from starting a second task, so at most one request runs at a time.
     */
    private boolean isDownloadFileInProgress;
    private ConnectivityChangeReceiver _connectivityReceiver;
    private boolean feature_DEBUG_NETWORK;
    /**
     * rids, urls, headers, responseToFiles, postDatas, dataInfos and requestOptions are parallel
     * queues: entry i of each belongs to the same request. request appends to all of them and
     * onPostExecute removes entry 0 from all of them, so they must always keep equal lengths.
     */
    private List<String> rids = new ArrayList<String>(); //request id(for callback)
    private List<String> urls = new ArrayList<String>(); //url to download
    private List<String> headers = new ArrayList<String>(); // name@value|name@value
    private List<String> responseToFiles = new ArrayList<String>(); // path relative to the download dir
    private List<String> postDatas = new ArrayList<String>();
    private List<String> dataInfos = new ArrayList<String>(); // dispositionType|contentType|dispositionParams
    private List<String> contentencodings = new ArrayList<String>();
    private List<Integer> requestOptions = new ArrayList<Integer>(); // request option bitmask


    /**
     * The context is cast to Activity and held weakly, so it must be an Activity; setup then
     * registers the connectivity receiver through that Activity.
     */
    public NetworkObject(Context context, int featuresMask, FileObject fobj) {
        _context = context;
        _activity = new WeakReference<Activity>((Activity) context);
        _fileObject = fobj;
        setup(featuresMask);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Stores the delegate in the static field, which changes the callback target for every
     * instance at once.
     */
    public void setNetworkDelegate(long delegate_address) {
        network_callback_address = delegate_address;
    }

    public void setup(int featuresMask) {
        // Debug logging for this object follows the DEBUG_NETWORK bit of featuresMask.
        feature_DEBUG_NETWORK = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_NETWORK, featuresMask);

        // The null check registers the receiver only once, so calling setup again only refreshes
        // the debug flag. Registration goes through the Activity in the weak reference, which must
        // still be alive here.
        if (_connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            _connectivityReceiver = new ConnectivityChangeReceiver();
            _activity.get().registerReceiver(_connectivityReceiver, filter);
        }

    }


    /**
     * Starts the request at the head of the queues when none is running and the queue is not
     * empty. Otherwise it returns, and the request waits until the running task's onPostExecute
     * calls this again.
     */
    private void startNextDownloadTask() {
        if (!isDownloadFileInProgress) {//download a new file to downloadTmpFile
            if (urls.size() == 0) {
                return;
            }
            isDownloadFileInProgress = true;

            String rid = rids.get(0);
            String url = urls.get(0);
            String headers = this.headers.get(0);
            String responseToFile = this.responseToFiles.get(0);
            String postData = this.postDatas.get(0);
            String dataInfo = dataInfos.get(0);
            int options = this.requestOptions.get(0);

            Log.d(feature_DEBUG_NETWORK, TAG, "Network start request rid:" + rid + " url:" + url + " headers:" + headers + " responseToFile:" + responseToFile +
                    " postData:" + postData + " dataInfo:" + dataInfo + " options:" + options);

            // Option bits are decoded once here. The HEAD bit only takes effect without post data,
            // because a non-empty postData always makes the task send a POST.
            boolean allowGZIP = !AHXInterface.isBitmaskSet(AHXCodes.REQUEST_GZIP_OFF, options);
            boolean readPostDataFromFile = AHXInterface.isBitmaskSet(AHXCodes.REQUEST_POST_DATA_READ_FILE, options);
            boolean isMultipart = AHXInterface.isBitmaskSet(AHXCodes.REQUEST_CONTENT_TYPE_MULTIPART, options);
            boolean isHeadMethod = AHXInterface.isBitmaskSet(AHXCodes.REQUEST_METHOD_HEAD, options);

            // With an empty responseToFile this File names the download directory itself.
            // doInBackground then appends /tmp.tmp to the same full path, which matches the target
            // deleted below.
            File tmpFile = new File(_fileObject.getDownloadDir(), responseToFile);

            // The task gets the head entry's values in its own fields; the entry itself stays in
            // the queues until onPostExecute removes it.
            DownloadTask downloadTask = new DownloadTask(_context);
            downloadTask.url = url;
            downloadTask.rid = rid;
            downloadTask.headers = headers;
            downloadTask.responseToFile = responseToFile;
            downloadTask.responseToFileFullPath = tmpFile.toString();
            downloadTask.postData = postData;
            downloadTask.dataInfo = dataInfo;
            downloadTask.options = options;
            downloadTask.allowGZIP = allowGZIP;
            downloadTask.readPostDataFromFile = readPostDataFromFile;
            downloadTask.isMultipart = isMultipart;
            downloadTask.isHeadMethod = isHeadMethod;

            // Removes a file left by an earlier request at the same path and creates its parent
            // directories before the task writes there. Without a responseToFile that path is
            // tmp.tmp in the download directory, which itself stays.
            File target = responseToFile.isEmpty() ? new File(tmpFile, "tmp.tmp") : tmpFile;
            _fileObject.deleteFile(target.toString());
            new File(target.getParent()).mkdirs();
            // execute runs doInBackground off the main thread; the url passed here is the same one
            // already stored in the task's field.
            downloadTask.execute(url);
        }
    }

    /**
     * Appends a request and starts it at once when idle. rid comes back unchanged in every
     * callback. An empty responseToFile makes the body be returned as text instead of a path, and
     * an empty postData makes a GET or HEAD.
     */
    public void request(String rid, String url, String headers, String responseToFile, String postData, String dataInfo, int options) {
        //set up new request

        urls.add(url);
        // Each of the seven queues gets exactly one entry, keeping their indexes aligned.
        this.rids.add(rid);
        this.headers.add(headers);
        this.responseToFiles.add(responseToFile);
        this.postDatas.add(postData);
        this.dataInfos.add(dataInfo);
        this.requestOptions.add(options);
        startNextDownloadTask();
    }


    private void resetDownloadTask() {


    }


    /**
     * Decodes the whole stream with the given charset and closes it even when reading or decoding
     * throws; an empty stream gives an empty string.
     */
    public String readFile(InputStream inputStream, String charsetName) throws IOException {
        try {
            return new String(readFully(inputStream), charsetName);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; closing it is left to the
     * caller.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }


    public void onResume() {

    }

    public void onPause() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Unregisters the receiver from setup through the same Activity reference.
     */
    public void onDestroy() {
        if (_connectivityReceiver != null) {
            _activity.get().unregisterReceiver(_connectivityReceiver);
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }


    /**
     * Runs one queued request. doInBackground performs the HTTP exchange and saves the body to
     * responseToFileFullPath, returning null on success or an error text. The UI-thread callbacks
     * hold a wake lock around the work, forward progress and pass the outcome to the delegate.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        String url = "";
        String rid = "";
        String headers = "";
        String responseToFile = "";
        String responseToFileFullPath = "";
        String responseHeaders = ""; // JSON of selected response headers
        String responseContentType = ""; //pokud jde o text abychom pouzili utf-8
        String postData = "";
        String dataInfo = "";
        /**
         * HTTP status of the response, stored before the status check so onPostExecute can map 304
         * and 503 to their own codes.
         */
        int statusCode = 0;
        int options = 0;
        /**
         * True only when the caller named a response file. When false, the body goes to a
         * temporary tmp.tmp and onPostExecute returns its content instead of a path.
         */
        boolean isSaveAllowed;
        private boolean allowGZIP = true;
        private boolean readPostDataFromFile = false;
        private boolean isMultipart = false;
        private boolean isHeadMethod = false;

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null when the body was saved, or a message for any status other than 200, 304
         * and 503 and for any exception; onPostExecute reports a message as an error.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection conn = null;
            int progressSentOnProgress = 0;

            url = sUrl[0];


            if(!responseToFile.isEmpty())
            {
                isSaveAllowed = true;
            }
            else
            {
                // responseToFile becomes tmp.tmp so the path built in onPostExecute still names a
                // file, and the full path gets the same name appended.
                responseToFile = "tmp.tmp";
                responseToFileFullPath += ("/" + responseToFile);
                isSaveAllowed = false;
            }
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();

                //set what url request set up
                conn.setConnectTimeout(5000);
                conn.setUseCaches(false);
                // Output is enabled only when there is a body to send.
                if (postData.isEmpty())
                    conn.setDoOutput(false);
                else
                    conn.setDoOutput(true);

                conn.setDoInput(true);

                // Accept-Encoding asks for a gzip reply whenever GZIP is allowed, while
                // Content-Encoding is declared only when a body will be compressed below.
                if (allowGZIP) {
                    if (!postData.isEmpty())
                        conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                }
                //headers: name@value|name@value
                String pieces[];
                // Example: Authorization@abc|X-Id@7 sets both headers. Entries shorter than three
                // characters, or that do not split into exactly two parts on @ (such as a value
                // that itself contains @), are skipped.
                pieces = this.headers.split("\\|");
                for (String header : pieces) {
                    if (header.length() >= 3) {
                        String parts[] = header.split("@");
                        if (parts.length == 2) {
                            conn.setRequestProperty(parts[0], parts[1]);
                        }
                    }
                }

                //dataInfo: dispositionType|contentType|dispositionParams

                String dispositionType = "";
                String boundaryContentType = "";
                String dispositionParams = "";
                {
                    // An empty dataInfo splits into one empty part, so all three values stay
                    // empty. For example, form-data|image/png|name="file" fills all three.
                    String[] dataInfoParts = dataInfo.split("\\|");
                    if (dataInfoParts.length > 0) {
                        dispositionType = dataInfoParts[0];
                    }
                    if (dataInfoParts.length > 1) {
                        boundaryContentType = dataInfoParts[1];
                    }
                    if (dataInfoParts.length > 2) {
                        dispositionParams = dataInfoParts[2];
                    }
                }

                String boundary = null;
                boolean encodeUrl = true;
                // Chooses the Content-Type. Multipart sets its own type later with the boundary.
                // Otherwise a given content type becomes the whole header and the body is sent as
                // raw UTF-8; without one, a non-empty body is sent form-encoded.
                if (isMultipart) {
                    Log.d(feature_DEBUG_NETWORK, TAG, "if(isMultipart)");

                } else {
                    Log.d(feature_DEBUG_NETWORK, TAG, "not multipart");
                    if (!boundaryContentType.isEmpty()) {
                        Log.d(feature_DEBUG_NETWORK, TAG, "boundaryContentType.isEmpty() == false");
                        conn.setRequestProperty("Content-Type", boundaryContentType); //set whole content type
                        encodeUrl = false; //do not encode post data in form
                    } else {
                        Log.d(feature_DEBUG_NETWORK, TAG, "postData == isEmpty()");
                        if (!postData.isEmpty()) {
                            Log.d(feature_DEBUG_NETWORK, TAG, "!postData.isEmpty()");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        }
                    }
                }
                conn.setRequestProperty("Accept", "*/*");


                // baos collects the uncompressed body through dos; gzipbaos receives its
                // compressed form when GZIP is allowed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ByteArrayOutputStream gzipbaos = new ByteArrayOutputStream();

                DataOutputStream dos = new DataOutputStream(baos);
                Log.d(feature_DEBUG_NETWORK, TAG, "XX Network bg start request rid:" + rid + " url:" + url + " headers:" + this.headers + " responseToFile:" + responseToFile + " postData:" + postData + " isMultipart:" + isMultipart + " postData.isEmpty():" + postData.isEmpty());

                if (!postData.isEmpty()) {
                    if (isMultipart) {
                        // Fixed boundary. The body becomes CRLF, --boundary, the
                        // Content-Disposition line, an optional Content-Type line, a blank line,
                        // the data, then CRLF and the closing --boundary--.
                        boundary = "Dr3YxCpK";
                        String lineEnd = "\r\n";
                        String twoHyphens = "--";

                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

                        // With empty fields the part header defaults to Content-Disposition:
                        // form-data; name="0".
                        dispositionType = dispositionType.isEmpty() ? "form-data" : dispositionType;
                        dos.writeBytes("Content-Disposition: " + dispositionType);
                        dispositionParams = dispositionParams.isEmpty() ? "name=\"0\"" : dispositionParams;
                        dos.writeBytes("; " + dispositionParams);
                        dos.writeBytes(lineEnd);
                        if (!boundaryContentType.isEmpty())
                            dos.writeBytes("Content-Type: " + boundaryContentType + lineEnd);
                        dos.writeBytes(lineEnd);

                    }


                    // A non-empty body always makes the method POST, whatever the HEAD bit says.
                    conn.setRequestMethod("POST");

                    // Form encoding escapes the whole string, separators included, so a=1&b=2 is
                    // sent as a%3D1%26b%3D2. writeBytes keeps only the low byte of each char,
                    // which suits the ASCII output of URLEncoder; the raw branch writes UTF-8
                    // bytes instead.
                    if (!isMultipart && encodeUrl) {
                        dos.writeBytes(URLEncoder.encode(postData, "UTF-8"));
                    } else {
                        dos.write(postData.getBytes("UTF-8"));
                    }
                    if (isMultipart) {
                        // closing boundary
                        String lineEnd = "\r\n";
                        String twoHyphens = "--";
                        dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
                    }

                    // Size of the body before compression, taken for the
                    // X-Uncompressed-Content-Length header.
                    int uncompresslen = baos.size();

                    // Closing the GZIP stream writes its trailer into gzipbaos, so the compressed
                    // size read after it is complete.
                    if (allowGZIP) {
                        GZIPOutputStream gzipos = new GZIPOutputStream(gzipbaos);
                        gzipos.write(baos.toByteArray());
                        gzipbaos.close();
                        gzipos.close();

                        conn.setRequestProperty("X-Compressed-Content-Length", Integer.toString(gzipbaos.size()));
                    }
                    dos.close();
                    conn.setRequestProperty("X-Uncompressed-Content-Length", Integer.toString(uncompresslen));

                    // Content-Length matches the bytes written below: the compressed array with
                    // GZIP, otherwise the count written through dos.
                    int datalen = allowGZIP ? gzipbaos.size() : dos.size();
                    conn.setRequestProperty("Content-Length", Integer.toString(datalen));
                } else { //request "GET" or "HEAD"
                    if(isHeadMethod)
                        conn.setRequestMethod("HEAD");
                    else
                        conn.setRequestMethod("GET");
                }

                conn.setRequestProperty("Accept-Language", "");





                // An exception while writing the body is only printed, and the code still goes on
                // to read the response status.
                if (!postData.isEmpty()) {
                    //send data
                    DataOutputStream wr = null;
                    try {
                        wr = new DataOutputStream(conn.getOutputStream());
                        if (allowGZIP) {
                            wr.write(gzipbaos.toByteArray());
                        } else {
                            Log.d(feature_DEBUG_NETWORK, TAG, "Network baos:" + baos.toString("US-ASCII"));

                            wr.write(baos.toByteArray());
                        }
                        wr.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (wr != null)
                            wr.close();
                    }
                }


                // getResponseCode sends the request if that has not yet happened, as for GET and
                // HEAD, and its value is kept for onPostExecute.
                statusCode = conn.getResponseCode();
                // expect HTTP 200, 304 or 503, so we don't mistakenly save error report
                // instead of the file
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED && conn.getResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE) {

                    // This text becomes the error payload in onPostExecute; the output file is not
                    // opened in this case, so nothing is written to it.
                    return "Server returned HTTP " + conn.getResponseCode()
                            + " " + conn.getResponseMessage() + "/" + conn.getErrorStream();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = conn.getContentLength();

                // download the file; a 503 body comes through the error stream
                input = statusCode == HttpURLConnection.HTTP_UNAVAILABLE ? conn.getErrorStream() : conn.getInputStream();
                // Opened only after the status check passes, so just 200, 304 and 503 bodies reach
                // the file.
                output = new FileOutputStream(responseToFileFullPath);

                // Only Content-Type, X-Ahx-hash and X-Ahx-Data-Version are kept, each with its
                // first value. Names are matched without regard to case but stored under the key
                // as the server sent it. The null key that holds the status line is skipped.
                Map<String, List<String>> map = conn.getHeaderFields();
                Map<String, String> responseHeadersH = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {

                    boolean addVal = false;
                    if (entry.getKey() != null) {
                        if (entry.getKey().compareToIgnoreCase("content-type") == 0) {
                            addVal = true;
                        } else if (entry.getKey().compareToIgnoreCase("X-Ahx-hash") == 0) {
                            addVal = true;
                        } else if (entry.getKey().compareToIgnoreCase("X-Ahx-Data-Version") == 0) {
                            addVal = true;
                        }

                        if (addVal) {
                            String val = "";
                            if (entry.getValue() != null && entry.getValue().size() > 0)
                                val = entry.getValue().get(0);
                            responseHeadersH.put(entry.getKey(), val);
                        }
                    }
                }

                // responseHeaders stays empty when none of these headers came back.
                if (responseHeadersH.size() > 0) {
                    JSONObject json = new JSONObject(responseHeadersH);
                    Log.d(feature_DEBUG_NETWORK, TAG, "responseHeaders:" + json.toString(2));
                    responseHeaders = json.toString();
                }
                String encodingS = conn.getContentEncoding();
                responseContentType = conn.getContentType();
                // A missing Content-Type becomes empty, so onPostExecute can lowercase it without
                // a null check.
                responseContentType = responseContentType == null ? "" : responseContentType;

                boolean isgzip = false;

                ExposedGZIPInputStream zinput = null;
                // A Content-Encoding containing gzip wraps the stream, so the file receives the
                // decompressed bytes.
                if (encodingS != null && encodingS.indexOf("gzip") != -1) {
                    isgzip = true;
                    input = zinput = new ExposedGZIPInputStream(input);
                    Log.d(feature_DEBUG_NETWORK, TAG, "NETWORK using gzip encoding");
                }

                byte data[] = new byte[4096];
                long total = 0L;
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    // for gzip, count the compressed bytes consumed so far
                    total = isgzip ? zinput.inflater().getBytesRead() : total + count;

                    // Example with fileLength 1000: after 250 bytes progress is 25, above 0, so 25
                    // is published and the threshold rises to 10. At 300 bytes, 30 beats 10 and is
                    // published, with threshold 20. The threshold grows by 10 per publish, not to
                    // the value sent, and at most one update goes out per chunk.
                    if (fileLength > 0) {// only if total length is known
                        int progress = (int) ((float) total / fileLength * 100.0);
                        if (progress > progressSentOnProgress) {
                            progressSentOnProgress += 10;
                            publishProgress(progress);
                        }
                    }

                }


            } catch (Exception e) {
                Log.d(feature_DEBUG_NETWORK, TAG, "Network download Exception:" + e.toString());
                return e.toString();
            } finally {
                // Both streams are closed and the connection released on every path, including the
                // early error return.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    Log.d(feature_DEBUG_NETWORK, TAG, "Network download IOException:" + ignored.toString());
                }

                if (conn != null)
                    conn.disconnect();
            }
            // null tells onPostExecute that the body was saved.
            return null;
        }

        /**
         * A missing WAKE_LOCK permission is only logged and the lock is still requested. The
         * partial lock keeps the CPU running until onPostExecute releases it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            if (!AHXInterface.checkPermission("android.permission.WAKE_LOCK")) {
                Log.d(feature_DEBUG_NETWORK, TAG, "Network check android.permission.WAKE_LOCK permission in manifest.");
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

        }

        /**
         * Forwards the percentage directly from the UI thread, unlike the final response, and only
         * while a delegate address is set.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (network_callback_address != 0)
                AHXInterface.onNetworkRequestProgress(rid, AHXCodes.CODE_NET_DOWNLOAD_PROGRESS, progress[0], network_callback_address);
        }

        /**
         * Removes the finished request from the head of every queue and reports its outcome, then
         * clears the busy flag and starts the next request.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            //pop items and set up another download if prepared

            if (NetworkObject.this.urls.size() != 0) {
                NetworkObject.this.urls.remove(0);
                NetworkObject.this.rids.remove(0);
                NetworkObject.this.headers.remove(0);
                NetworkObject.this.responseToFiles.remove(0);
                NetworkObject.this.postDatas.remove(0);
                NetworkObject.this.dataInfos.remove(0);
                NetworkObject.this.requestOptions.remove(0);
            }

            Log.d(feature_DEBUG_NETWORK, TAG, "Network onPostExecute response responseHeaders:" + responseHeaders);

            // A non-null result is the error text from doInBackground. It is delivered with
            // CODE_NET_DOWNLOAD_ERROR together with any response headers collected.
            if (result != null) {
                Log.d(feature_DEBUG_NETWORK, TAG, "Network onPostExecute error:" + result);
                if (network_callback_address != 0) {
                    final String lresult = result;
                    // The callback captures rid, url and responseHeaders from this task and is run
                    // through AHXInterface.runOnCocosGlThread.
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onNetworkRequestResponse(rid, AHXCodes.CODE_NET_DOWNLOAD_ERROR, lresult, responseHeaders, url, network_callback_address);
                        }
                    });
                }

            } else {
                Log.d(feature_DEBUG_NETWORK, TAG, "Network file downloaded:" + responseToFile);


                // On success the reported value is workDir from AHXInterface.config plus / and
                // responseToFile, not the download-directory path the file was written to. If
                // workDir cannot be read, the exception is printed and the value stays empty.
                String absPath = "";
                try {
                    absPath = AHXInterface.config.getString("workDir");
                    absPath += "/" + responseToFile;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                result = absPath;

                // For a temporary file the body text replaces the path. It is read as UTF-8 when
                // the Content-Type mentions utf-8 in any case, otherwise as US-ASCII. If reading
                // fails, the path stays as the result.
                if (!isSaveAllowed) {//responseToFileFullPath is temporary file, return its content
                    try {
                        if (responseContentType.toLowerCase().contains("utf-8")) {
                            result = readFile(new FileInputStream(responseToFileFullPath), "UTF-8");
                        } else {
                            result = readFile(new FileInputStream(responseToFileFullPath), "US-ASCII");
                        }
                    } catch (IOException e) {
                        Log.d(feature_DEBUG_NETWORK, TAG, "NETWORK error in readint tmp file:" + responseToFileFullPath);
                    }
                }
                Log.d(feature_DEBUG_NETWORK, TAG, "NETWORK result::" + result + " resultLen:" + result.length());
                final String lresult = result;
                // Status 304 maps to CODE_NET_NOT_MODIFIED, 503 to CODE_NET_SERVER_MAINTENANCE,
                // and 200, the only other status that reaches here, to CODE_SUCCESS.
                final int code = statusCode == HttpURLConnection.HTTP_NOT_MODIFIED ? AHXCodes.CODE_NET_NOT_MODIFIED : (statusCode == HttpURLConnection.HTTP_UNAVAILABLE ? AHXCodes.CODE_NET_SERVER_MAINTENANCE : AHXCodes.CODE_SUCCESS);
                //notify cocos2dx that file was downloaded.
                if (network_callback_address != 0) {
                    Log.d(feature_DEBUG_NETWORK, TAG, "NETWORK lresult::" + lresult + " lresultLen:" + lresult.length());

                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onNetworkRequestResponse(rid, code, lresult, responseHeaders, url, network_callback_address);
                        }
                    });
                }
            }
            // Cleared only after the outcome is handed on, so the next queued request starts here
            // whether this one failed or succeeded.
            isDownloadFileInProgress = false;
            //start down-loading next file from queue
            startNextDownloadTask();
        }
    }
}
