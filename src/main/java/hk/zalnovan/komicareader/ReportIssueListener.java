/*
 * Menu item handler that opens the new-issue page in a browser through the AppEntry it was built
 * with, then returns false.
 */
package hk.zalnovan.komicareader;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

final class ReportIssueListener implements MenuItem.OnMenuItemClickListener {
    ReportIssueListener(AppEntry entry) {
        this.entry = entry;
    }
    
    private AppEntry entry;
    
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Intent openBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://repo.example/app/issues/new"));
        
        this.entry.startActivity(openBrowser);
        
        return false;
    }
}
