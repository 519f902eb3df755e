/*
 * Downloads one Dropbox file in the background into a DBox folder under the app's external files
 * directory, then reports on the main thread. doInBackground stores failures in mException instead
 * of throwing them, and onPostExecute uses that field to choose between onError and
 * onDownloadComplete.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute; a non-null value means the download
     * failed and the result is null.
     */
    private Exception mException;

    DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first metadata argument is downloaded; any others are ignored.
        FileMetadata metadata = params[0];
        File path;
        try {
            File externalFilesDir = mContext.getApplicationContext().getExternalFilesDir(null);
            if (externalFilesDir == null) {
                mException = new IllegalStateException("External storage is unavailable");
                return null;
            }
            path = new File(externalFilesDir + "/DBox/");
            if (!path.exists())
                path.mkdirs();
            // The local name is the Dropbox file name, so an existing file with the same name is
            // overwritten.
            File file = new File(externalFilesDir + "/DBox/", metadata.getName());
            // Make sure the external files directory exists.
            if (!externalFilesDir.exists()) {
                if (!externalFilesDir.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + externalFilesDir);
                    return null;
                }
            } else if (!externalFilesDir.isDirectory()) {
                mException = new IllegalStateException("Download path is not a directory: " + externalFilesDir);
                return null;
            }

            // Download the file.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Requests the exact revision named in the metadata by its lowercase path and
                // streams it into the file. Try-with-resources closes the stream even when the
                // download throws.
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                        .download(outputStream);
            }
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
