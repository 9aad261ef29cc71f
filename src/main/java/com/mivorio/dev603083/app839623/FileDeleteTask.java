package com.mivorio.dev603083.app839623;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result back on the main thread: true
 * when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      result &= new File(path).delete();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onComplete(result);
  }
}
