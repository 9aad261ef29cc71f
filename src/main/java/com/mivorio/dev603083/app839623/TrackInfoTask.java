package com.mivorio.dev603083.app839623;

import android.os.AsyncTask;

/**
 * A background look-up behind the track info dialog of the podcast lists: the server info of a
 * live stream (MetadataLoadTask) or the tags of a file (AssetMetadataTask, RemoteMetadataTask).
 * Cancelling the progress dialog cancels it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
