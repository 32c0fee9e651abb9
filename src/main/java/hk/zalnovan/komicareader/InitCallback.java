/*
 * Second stage of startup, run when DataDirs.init finishes. It registers the known sites, sets up
 * the cache and the database, and loads the site tables. It then resolves the theme's refresh icon
 * and runs the StartupLoader on a new thread.
 */
package hk.zalnovan.komicareader;

import android.content.res.TypedArray;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.update.Callback;
import hk.zalnovan.komicareader.update.RemoteFetcher;
import hk.zalnovan.komicareader.update.SiteTables;

final class InitCallback implements Callback {
    private StartupLoader owner;
    
    InitCallback(StartupLoader loader) {
        this.owner = loader;
    }
    
    @Override
    public final void onDone() {
        RemoteFetcher.registerKnownSites();
        CacheManager.init(this.owner.context);
        Database.openDatabase(this.owner.context);
        // SiteTables receives the MessageHandler that wraps UpdateCheckCallback.
        SiteTables.init(this.owner.context, this.owner.loader);
        
        TypedArray ta = this.owner.context.obtainStyledAttributes(new int[] { R.attr.ic_refresh });
        // Falls back to the dark refresh icon when the theme defines no ic_refresh.
        AppEntry.refreshIconId = ta.getResourceId(0, R.drawable.dark_ic_action_refresh);
        ta.recycle();
        
        new Thread(this.owner).start();
    }
}
