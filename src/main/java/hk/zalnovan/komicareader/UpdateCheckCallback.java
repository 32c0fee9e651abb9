/*
 * Handles results from the startup MessageHandler; only result kind 200 is acted on, and any
 * Throwable raised inside is swallowed. It compares the installed versionCode with the published
 * latest version and with the version last recorded in Settings. It then pops the startup
 * placeholder fragment and, on a fresh start, shows HomeFragment, plus BookmarkFragment in
 * two-pane layouts.
 */
package hk.zalnovan.komicareader;

import android.app.AlertDialog;
import android.support.v4.app.FragmentTransaction;

import hk.zalnovan.komicareader.board.BookmarkFragment;
import hk.zalnovan.komicareader.board.HomeFragment;
import hk.zalnovan.komicareader.board.ResultCallback;
import hk.zalnovan.komicareader.update.SiteTables;

final class UpdateCheckCallback implements ResultCallback {
    final StartupLoader owner;

    UpdateCheckCallback(StartupLoader task) {
        this.owner = task;
    }

    @Override
    public final void onResult(int resultKind, Object data) {
        try {
            if (resultKind == 200) {
                int verCode = this.owner.entry.getVersionCode();

                // Offers a download when the published version is above the installed versionCode.
                // The dialog message comes from SiteTables.updateNotice.
                if(SiteTables.latestVersion > verCode) {
                    new AlertDialog.Builder(this.owner.context)
                        .setMessage(SiteTables.updateNotice)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.txt_goDL, new DownloadClickListener(this)).
                        setTitle(R.string.inf_recentUpdate)
                        .show();
                }

                // Settings.appVersion is the version last recorded; e.g. stored 10 with installed
                // 11 shows the notice once, then records 11.
                if(Settings.appVersion < verCode) {
                    new AlertDialog.Builder(this.owner.context).
                    setMessage(R.string.txt_recentUpdate).
                    setTitle(R.string.inf_recentUpdate).
                    show();
                    Settings.setAppVersion(verCode);
                }

                // Removes the EmptyFragment that StartupLoader pushed.
                this.owner.entry.getSupportFragmentManager().popBackStack();
                // After recreation the fragment manager restores the earlier fragments, so new
                // ones are added only on a fresh start.
                if (!this.owner.fromSavedState) {
                    // build transaction object
                    final FragmentTransaction transaction =
                    this.owner.entry.getSupportFragmentManager().beginTransaction();
                    // commit transaction
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragmentlayout, HomeFragment.newInstance(null));

                    if (AppEntry.twoPane) {
                        transaction.replace(R.id.fragmentlayout2, BookmarkFragment.newInstance(null));
                    }

                    transaction.commit();
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }
}
