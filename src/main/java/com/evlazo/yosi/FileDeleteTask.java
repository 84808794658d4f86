package com.evlazo.yosi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and reports the outcome to the
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // A missing or empty path counts as failure and never touches the file system.
        if ((paths == null) || (paths.length == 0) || (paths[0] == null) || (paths[0].length() == 0))
        {
            return false;
        }
        File file = new File(paths[0]);
        // A file that is already gone counts as success, so deleting twice still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            // A null result is reported as false.
            callback.onComplete((success != null) && success);
        }
    }
}
