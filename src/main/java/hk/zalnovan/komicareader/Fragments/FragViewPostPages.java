/*
 * Shows a discussion thread as one ActionBar tab per page, each tab putting a FragViewPost for
 * that page into R.id.fragholder under the tag "Pages". When the reply count is known, the page
 * count comes straight from it. When the count is -1 (the jump-to-reply entry point), the thread
 * URL is downloaded first, and the Msger callback doMsg works out the page count from the HTML
 * before it builds the PageManager. PageManager owns the tab array and the last selected tab, and
 * onViewCreated reuses it so the same tab comes back. The isExit and exited flags, set by
 * onSaveInstanceState, onResume and onDestroyView, decide whether the tabs and page fragment are
 * torn down.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Parsers.PageParser;
import hk.zalnovan.komicareader.R;

public class FragViewPostPages extends Fragment implements Msger.MsgerCallBack {
    private String url, title, boardname;
    private int totalR, totalPage = -1, jumpTo = 0, jumpToPage = 0;
    private ActionBar ab;
    private Msger msg = new Msger(this);
    private PageManager pm;

    /**
     * Jump-to-reply entry: passes -1 as the reply count so onViewCreated downloads the thread to
     * count its pages. It also adds the target reply number and its page, and only the tab for
     * that page receives the jump target.
     */
    public static Fragment newInstance(String url, String boardname, String topictitle, int replyNo, int replyPage) {
        Fragment f = FragViewPostPages.newInstance(url, -1, boardname, topictitle);
        Bundle b = f.getArguments();
        b.putInt("replyNo", replyNo);
        b.putInt("replyPage", replyPage);
        return f;
    }

    /**
     * onViewCreated reads these Bundle keys back; a totalReply of -1 means the count is unknown
     * and forces a download.
     */
    public static Fragment newInstance(String url, int totalReply, String boardname, String topictitle) {
        FragViewPostPages frag = new FragViewPostPages();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putInt("totalR", totalReply);
        b.putString("boardname", boardname);
        b.putString("title", topictitle); // use as ActionBar title
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isExit = true; // reset the saveInstanceState flag to detect if the view is intent to be detach or removed
        return inflater.inflate(R.layout.viewpostpage, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle b = getArguments();
        url = b.getString("url");
        title = b.getString("title");
        boardname = b.getString("boardname");

        // Assumes the host is an ActionBarActivity; tabs left by a previous screen are cleared
        // before this thread's tabs are added.
        ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ab.setTitle(title);
        ab.removeAllTabs();

        totalR = b.getInt("totalR");
        // totalPage stays -1 until a download succeeds, so a view rebuilt after doMsg has run
        // takes the else branch and reuses the existing tabs instead of downloading again.
        if (totalR == -1 && totalPage == -1) {
            Toast.makeText(getActivity(), R.string.ifo_downloading, Toast.LENGTH_LONG).show();
            jumpTo = b.getInt("replyNo");
            jumpToPage = b.getInt("replyPage");
            String refer = url.substring(0, url.indexOf('?'));
            Downloader.startDownload(msg, url, refer);
        } else {
            if (pm == null)
                pm = new PageManager();
            // Read before addToActionBar, whose tab selection fires onTabSelected and rewrites
            // lastTab.
            int last = pm.lastTab;
            pm.addToActionBar();
            pm.selectTab(last); // select the lastTab visited when the fragment appears
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The navigation mode is reset on every view teardown. The tabs and the page fragment are
        // removed only when the view is really going away, not when state is being saved.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        if (isExit) {
            // With null, removeFragment opens its own transaction only if a "Pages" fragment
            // exists and otherwise returns null, hence the check.
            FragmentTransaction ft = removeFragment(null);
            if (ft != null)
                ft.commit();
            ab.removeAllTabs();
            // From here on, doMsg ignores late download results, which would otherwise reach the
            // ActionBar and activity of a fragment that has left.
            exited = true;
        }
    }

    /**
     * Detaches the page fragment found by the tag "Pages". It reuses the caller's transaction when
     * one is given, as the tab listener does, or creates one that the caller must commit.
     */
    private FragmentTransaction removeFragment(FragmentTransaction ft) {
        Fragment f = this.getFragmentManager().findFragmentByTag("Pages");
        if (f != null) {
            if (ft == null)
                ft = this.getFragmentManager().beginTransaction();
            ft.detach(f);
        }
        return ft;
    }

    // save state

    private boolean isExit = true, exited = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state means the fragment is being stopped, not removed, so the next onDestroyView
        // keeps the tabs; onResume sets the flag again.
        isExit = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isExit = true;
    }

    /**
     * Name of the query parameter for the page number, used in every page URL and in the fallback
     * download.
     */
    public String pageParameter = SpecialBoard.keyword[3];

    // msg handling

    @Override
    public void doMsg(int statusCode, Object attachment) {
        // Results are dropped once onDestroyView has set exited.
        if (!exited)
            switch (statusCode) {
            case Downloader.DOWNLOAD_EXCEPTION: {
                new AlertDialog.Builder(getActivity()).setMessage("網絡發生問題導致，此討論串無法被載入！").show();
                break;
            }
            case Downloader.DOWNLOAD_DOWNLOADED: {
                // Adding one turns the highest page number into a count, so a result of 2 gives
                // three tabs, labelled 第0頁 to 第2頁.
                totalPage = PageParser.findMaxPageNum(new String((byte[]) attachment)) + 1;
                hk.zalnovan.komicareader.System.out.println(totalPage);
                // totalR is still -1 here, so PageManager sizes its array from totalPage.
                pm = new PageManager();
                pm.addToActionBar();
                break;
            }
            // On the first not-found, pixmicat.php is replaced by index.php and the page holding
            // the target reply is requested; a second not-found is shown as the network error. The
            // rewritten url is kept, so tabs built after a successful retry use it.
            case Downloader.DOWNLOAD_NOTFOUND: {
                if (isRetry) {
                    this.doMsg(Downloader.DOWNLOAD_EXCEPTION, attachment);
                    return;
                }
                isRetry = true;
                String refer = url.substring(0, url.indexOf('?'));
                url = url.replace("pixmicat.php", "index.php");
                Downloader.startDownload(msg, url + "&" + pageParameter + "=" + jumpToPage, refer);
                break;
            }
            }
    }

    /**
     * Set after the first not-found so the fallback download is tried only once.
     */
    private boolean isRetry;

    /**
     * Its constructor reads totalR, totalPage, jumpToPage and url, so it must be created only
     * after those are set.
     */
    private class PageManager {
        private ActionBar.Tab[] tabs;
        private int lastTab = 0;

        public PageManager() {
            // A known reply count assumes 30 replies a page: 59 replies give 59/30+1 = 2 tabs, and
            // 60 give 3.
            if (totalR != -1)
                tabs = new ActionBar.Tab[totalR / 30 + 1];
            else
                tabs = new ActionBar.Tab[totalPage];
            // Starts on the page holding the target reply; jumpToPage is 0 unless the
            // jump-to-reply entry was used.
            lastTab = jumpToPage;
            for (int i = 0; i < tabs.length; i++) {
                ActionBar.Tab t = ab.newTab();
                TabEvent te = new TabEvent(i, url);
                t.setTabListener(te); // create a page tab with corresponding
                // action
                t.setText("第" + i + "頁");
                tabs[i] = t;
            }
        }

        public void selectTab(int num) {
            ab.selectTab(tabs[num]); // select the tab by number
        }

        public void addToActionBar() {
            for (ActionBar.Tab t : tabs)
                ab.addTab(t);
            // Selecting fires onTabSelected, which adds or reattaches that page's fragment.
            ab.selectTab(tabs[lastTab]); // select the tab from last visit
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        /**
         * One listener per tab; it owns that page's FragViewPost, created in the constructor,
         * added on first selection, then detached and reattached as tabs change.
         */
        private class TabEvent implements ActionBar.TabListener {
            private String url;
            private boolean isAttached = false;
            private Fragment frag;
            private int page;

            public TabEvent(int page, String rurl) {
                this.page = page;
                // e.g. page 2 of "...?res=5" becomes "...?res=5&" plus pageParameter plus "=2".
                url = rurl + "&" + pageParameter + "=" + page;
                // only the page holding the target reply jumps to it
                int jumpTo = 0;
                if (page == jumpToPage)
                    jumpTo = FragViewPostPages.this.jumpTo;
                Bundle argument = new Bundle();
                argument.putString("url", url);
                argument.putString("boardname", boardname);
                argument.putString("topictitle", title);
                argument.putInt("jumpto", jumpTo);
                // extra arguments for FragViewPost
                frag = FragViewPost.newInstance(argument);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Detaches the page on show inside the transaction the ActionBar commits, so only
                // one "Pages" fragment is attached at a time.
                removeFragment(ft);
                // The first selection adds the fragment and later ones reattach the same instance.
                if (!isAttached) {
                    ft.add(R.id.fragholder, frag, "Pages");
                    isAttached = true;
                } else {
                    ft.attach(frag);
                }
                // Kept so onViewCreated can reselect this tab when the view is rebuilt.
                lastTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }
    }
}
