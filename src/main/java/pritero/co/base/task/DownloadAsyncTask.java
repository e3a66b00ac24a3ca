/*
 * Downloads one URL to a file under Tool.getSavePath(folder) off the main thread. doInBackground
 * skips the network when the target already exists and overwrite is false. Otherwise it streams
 * the body into path.tmp and then replaces the target by delete and rename. Any failure is stored
 * in error and removes the temporary file, and onPostExecute reports the path or that error to the
 * listener on the main thread. setOverwrite must be called before execute to have any effect.
 */
package pritero.co.base.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;

/**
 * Downloads url into Tool.getSavePath(folder) + fileName. A file already there counts as done
 * unless setOverwrite(true). The listener is called on the main thread with the file's path.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, String> {
    private final String TAG = getClass().getSimpleName();

    private String url;
    private String folder;
    private String fileName;
    private OnDownCompleteListener listener;
    private boolean overwrite = false;
    private Throwable error;

    public DownloadAsyncTask(String url, String folder, String fileName, OnDownCompleteListener listener) {
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
        this.listener = listener;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = null;
        try {
            if (Tool.isEmpty(url)) {
                throw new IOException("empty url");
            }
            // No separator is added between the save path and fileName, so any separator must
            // already end the value getSavePath returns.
            String path = Tool.getSavePath(folder) + fileName;
            File file = new File(path);
            if (file.exists() && !overwrite) {
                return path;
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setInstanceFollowRedirects(true);
            // Only 200 is accepted; any other code, 204 or 206 included, fails the task and leaves
            // an existing file untouched.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }

            // Written to a temporary file first, so a broken download never leaves a partial file
            // under the final name.
            tmpFile = new File(path + ".tmp");
            in = conn.getInputStream();
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked once per 8 KB chunk, so a cancel stops the copy within one read; the
                // exception goes to the catch block, which deletes the temporary file.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, len);
            }
            // Closed and set to null before the rename, so the file is complete on disk and the
            // finally block does not close it again.
            out.close();
            out = null;

            // The old file is deleted first because renameTo may fail when the target exists; if
            // the delete fails, the task aborts and the old file stays.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + path);
            }
            if (!tmpFile.renameTo(file)) {
                throw new IOException("cannot write " + path);
            }
            return path;
        } catch (Throwable e) {
            logUtil.d_e(TAG, e);
            error = e;
            // tmpFile is still null if the failure came before the stream was opened, so there is
            // nothing to remove in that case.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener == null) {
            return;
        }
        if (path != null) {
            listener.onSuccess(path);
        } else {
            listener.onError(error);
        }
    }

    public interface OnDownCompleteListener {
        void onSuccess(String path);

        void onError(Throwable e);
    }
}
