/*
 * Positive button of the update dialog: opens the download page in a browser, starting the
 * activity from the AppEntry reached through the callback's owner loader.
 */
package hk.zalnovan.komicareader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DownloadClickListener implements DialogInterface.OnClickListener {
    private UpdateCheckCallback owner;
    
    DownloadClickListener(UpdateCheckCallback updateCheckCallback) {
        this.owner = updateCheckCallback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int ignore) {
        Intent openBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://repo.example/app/downloads"));
        
        this.owner.owner.entry.startActivity(openBrowser);
    }
}
