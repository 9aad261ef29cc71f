/*
 * Closes the waiting-for-info dialog on podcast and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev603083.app839623;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast39964 podcast;

    TrackInfoErrorTask(Podcast39964 podcast39964) {
        podcast = podcast39964;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39964.DIALOG_WAITING_FOR_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
