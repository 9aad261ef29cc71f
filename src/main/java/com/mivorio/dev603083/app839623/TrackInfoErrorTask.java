package com.mivorio.dev603083.app839623;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast39964 outer;

    TrackInfoErrorTask(Podcast39964 podcast39964) {
        outer = podcast39964;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
