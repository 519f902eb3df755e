/*
 * Fetches the current Dropbox account with DbxClientV2 off the main thread and reports the outcome
 * through Callback. doInBackground stores any DbxException in mException. onPostExecute then calls
 * onError if an exception was stored, and onComplete with the account if not.
 */
package ru.dorvevio.minisklad;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/*
 * Async task to get user's account information
 */
class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the background thread and read in onPostExecute; when it is non-null, onError is
     * called instead of onComplete.
     */
    private Exception mException;

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(result);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            // Returns null in this case, but the callback receives the error rather than the null
            // result.
            mException = e;
        }

        return null;
    }

}
