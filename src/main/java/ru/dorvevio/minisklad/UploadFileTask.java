/*
 * Runs one Dropbox upload off the main thread and reports the outcome on the UI thread.
 * doInBackground returns the file metadata, or stores the failure in mException and returns null.
 * onPostExecute then calls onError with that exception, onError(null) for a null result with no
 * exception, or onUploadComplete.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one local file to a Dropbox folder, replacing a file of the same name there. The
 * outcome is reported through Callback.
 */
class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    public interface Callback {
        void onUploadComplete(FileMetadata result);
        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written in doInBackground and read in onPostExecute. An AsyncTask runs only once, so the
     * value never carries over to another upload.
     */
    private Exception mException;

    UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        // params[0] - file:// URI локального файла, params[1] - папка в Dropbox ("" - корень)
        File localFile = new File(Uri.parse(params[0]).getPath());
        String remoteFolderPath = params[1];
        try (InputStream inputStream = new FileInputStream(localFile)) {
            // The remote path is the folder plus the file name: folder "/backup" with local
            // "sb-sklad.sdb" gives "/backup/sb-sklad.sdb", and folder "" gives "/sb-sklad.sdb".
            // The try-with-resources closes the stream on failure too.
            return mDbxClient.files().uploadBuilder(remoteFolderPath + "/" + localFile.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
