/*
 * Extracts zip archives from the app's files directory on a background task and reports progress
 * and the result to a native callback address. unzipFile starts an UnzipTask. Its onPreExecute
 * takes a partial wake lock, and doInBackground extracts entries into a folder named after the
 * archive. onProgressUpdate and onPostExecute forward results through
 * AHXInterface.runOnCocosGlThread, then the lock is released and the archive deleted. Paths come
 * from getWritablePath, which reads the activity held by the weak reference.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class FileObject {
    private static final String TAG = "File ";
    /**
     * Static, so a delegate set on one instance applies to every FileObject and every running
     * UnzipTask; each callback checks it is non-zero before posting, so zero means nothing is
     * sent.
     */
    public static long file_callback_address = 0;
    private final Context _context;
    private WeakReference<Activity> _activity;
    private boolean feature_DEBUG_FILE;
    private String downloadDir;

    public FileObject(Context context, int featuresMask) {
        _context = context;
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        _activity = new WeakReference<Activity>((Activity) context);
        setup(featuresMask);
        // Called for its side effects: it fills downloadDir and creates that directory on disk.
        getDownloadDir();
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void setFileDelegate(long callback_address) {
        file_callback_address = callback_address;
    }

    public void setup(int featuresMask) {
        feature_DEBUG_FILE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_FILE, featuresMask);
    }

    /**
     * Joins the files directory with the workDir value from AHXInterface.config, e.g. files dir F
     * and workDir "cache" give F/cache. If workDir cannot be read, the JSONException is printed
     * and the files directory itself is used. The result is cached in downloadDir and created when
     * absent; a failed mkdirs is only logged, so callers still get the path.
     */
    public String getDownloadDir() {
        File dir = new File(this.getWritablePath());
        try {
            dir = new File(dir, AHXInterface.config.getString("workDir"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        downloadDir = dir.toString();

        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.d(feature_DEBUG_FILE, TAG, "Error: Unable to create directory:" + dir.toString());
            }
        }
        return downloadDir;
    }

    /**
     * Returns true as soon as the task is started; success or failure arrives later through
     * onUnzipFileResponse. The name is resolved against getWritablePath, not downloadDir, so
     * callers pass a path relative to the files directory.
     */
    public boolean unzipFile(String file) {
        UnzipTask unzipTask = new UnzipTask(this._context);
        unzipTask.execute(file);
        return true;
    }

    /**
     * Uses the path exactly as given, unlike unzipFile; returns false when nothing was deleted,
     * including when the file does not exist.
     */
    public boolean deleteFile(String file) {
        return new File(file).delete();
    }
    
    private void resetUnzipTask() {}

    /**
     * One task per unzipFile call. Fields written in doInBackground are read afterwards in the
     * main-thread callbacks. The result string is null on success or the exception text on
     * failure.
     */
    private class UnzipTask extends AsyncTask<String, Integer, String> {
        String currentUnzipFilename = null;
        /**
         * Stays empty when the name has no ".zip", so entries are then written directly into the
         * files directory.
         */
        String unziptodir = "";
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public UnzipTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sFile) {
            byte[] buffer = new byte[4096];
            int len;
            String archive = sFile[0];
            currentUnzipFilename = sFile[0];
            String archivepath = new File(getWritablePath(), archive).toString();
            String res = null;
            ZipInputStream zis = null;

            try {
                // For "levels/pack.zip" the text before the last dot gives "levels/pack", so
                // output goes into a folder beside the archive.
                if (archive.contains(".zip")) {
                    unziptodir = archive.substring(0, archive.lastIndexOf('.'));
                }
                int progressSent = 0;
                File targetDir = new File(getWritablePath(), unziptodir);
                String unziptodirpath = targetDir.toString();
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                int compressedBytesRead = 0;
                // Archive size in bytes, used as the denominator of the progress percentage.
                int fsize = (int) new File(archivepath).length();
                zis = new ZipInputStream(new FileInputStream(archivepath));
                ZipEntry ze = zis.getNextEntry();
                while (ze != null) {
                    String fileName = ze.getName();
                    File newFile = new File(unziptodirpath + File.separator + fileName);
                    // reject entries that would be written outside the target directory
                    if (!newFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Zip entry is outside of the target directory: " + fileName);
                    }
                    // Parent folders are created first because a file entry can appear before, or
                    // without, an entry for its directory.
                    new File(newFile.getParent()).mkdirs();

                    if (!ze.isDirectory()) {
                        FileOutputStream fos = new FileOutputStream(newFile);
                        try {
                            // Reads only the current entry; read returns -1 at the end of the
                            // entry, which ends the copy.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }

                        // Progress compares summed compressed sizes with the archive size. For a
                        // 1000-byte archive with entries of 250 and 50 compressed bytes, the first
                        // gives 25, above 0, so 25 is published and progressSent becomes 10. The
                        // second gives 30, above 10, so 30 is published and progressSent becomes
                        // 20. Directory entries add nothing.
                        compressedBytesRead += ze.getCompressedSize();
                        int progress = (int) (((float) compressedBytesRead / fsize) * 100.0);
                        if (progress > progressSent) {
                            progressSent += 10;
                            this.publishProgress(progress);
                        }
                    }
                    ze = zis.getNextEntry();
                }
                zis.closeEntry();
                zis.close();

            } catch (IOException e) {
                File fd = new File(archivepath);
                fd.delete();
                res = e.toString();
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A missing permission is only logged; the wake lock is still requested below.
            boolean hasPermission = AHXInterface.checkPermission("android.permission.WAKE_LOCK");
            if (!hasPermission) {
                Log.d(feature_DEBUG_FILE, TAG, "FILE check android.permission.WAKE_LOCK permission in manifest.");
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen may turn off during a long
            // extraction; it is released in onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Progress is forwarded only when a delegate is set; lprogress copies the value so the
            // Runnable can use it on the GL thread.
            if (file_callback_address != 0) {
                final int lprogress = progress[0];
                AHXInterface.runOnCocosGlThread(new Runnable() {
                    @Override
                    public void run() {
                        AHXInterface.onUnzipFileProgress(currentUnzipFilename, AHXCodes.CODE_FILE_UNZIP_PROGRESS, lprogress, file_callback_address);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Released first so the lock is dropped on both the error and the success path.
            mWakeLock.release();
            if (result != null) {
                Log.d(feature_DEBUG_FILE, TAG, "File onPostExecute error:" + result);
                if (file_callback_address != 0) {
                    final String lresult = result;
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onUnzipFileResponse(currentUnzipFilename, AHXCodes.CODE_FILE_UNZIP_ERROR, lresult, file_callback_address);
                        }
                    });
                }
            } else {
                Log.d(feature_DEBUG_FILE, TAG, "File unziped:" + unziptodir);
                if (file_callback_address != 0) {
                    AHXInterface.runOnCocosGlThread(new Runnable() {
                        @Override
                        public void run() {
                            AHXInterface.onUnzipFileResponse(currentUnzipFilename, AHXCodes.CODE_FILE_UNZIP_DONE, unziptodir, file_callback_address);
                        }
                    });
                }
            }
            // Deletes the archive after every run, so a successful unzip also consumes it; on the
            // error path it was already removed in doInBackground.
            File fd = new File(getWritablePath(), currentUnzipFilename);
            fd.delete();
            resetUnzipTask();
        }
    }

    /**
     * Returns the app files directory with a trailing slash, or "" if that path is empty. It
     * dereferences the weak activity reference, so the activity must still be alive when this is
     * called.
     */
    public String getWritablePath() {
        String ret = "";
        String tmpstr = this._activity.get().getApplicationContext().getFilesDir().getAbsolutePath();
        if (tmpstr.length() > 0) {
            ret = ret + tmpstr + "/";
        } else {
            ret = "";
        }
        return ret;
    }


    /**
     * These lifecycle hooks do nothing, and nothing in the class relies on them being called.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onDestroy() {

    }

    public void onStart() {

    }

    public void onStop() {

    }
}
