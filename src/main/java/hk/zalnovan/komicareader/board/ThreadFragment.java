package hk.zalnovan.komicareader.board;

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

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.parser.BoardLoader;
import hk.zalnovan.komicareader.update.RemoteFetcher;
import hk.zalnovan.komicareader.update.SiteTables;

/**
 * Shows one thread as a strip of page tabs. Each page is a TopicFragment kept under the tag
 * "Pages", and only one is shown at a time.
 */
public final class ThreadFragment extends Fragment implements ResultCallback {

	private MessageHandler handler=new MessageHandler(this);
	
	String url; //page url
	String boardName;
	String title;

	int totalReplies; //無數回
	/**
	 * -1 until the thread page has been fetched and counted in onResult. Together with
	 * totalReplies it decides whether onViewCreated fetches or rebuilds.
	 */
	int pageCount=-1;
	
	int replyNo=0; //If the caller specifies this, show this article instead of top of the page.
	
	int replyPage=0; //If this is set, also load that page 
	
	ActionBar actionBar;
	private PageTabs pageTabs;
	private boolean pagesVisible=true;
	private boolean loading; 
	
	private boolean finished=false;
	
	/**
	 * Key of page param; can be set to page_num.
	 */
	public String pageParam=SiteTables.tokens[3];
	
	/**
	 * Create a new ThreadFragment instance, without setting things not belong to initial load.
	 */
	public static Fragment newInstance(String pageurl, int totalr, String boardName, String title) {
		ThreadFragment frag=new ThreadFragment();
		Bundle args=new Bundle();
		args.putString("url", pageurl);
		// Always -1 whatever totalr is, so a fresh instance always fetches the page first to count
		// its pages.
		args.putInt("totalR", -1);
		args.putString("boardname", boardName); 
		args.putString("title", title); 
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Try to detach TopicFragment
	 */
	FragmentTransaction detachPages(FragmentTransaction trans) {
		// Returns trans unchanged when nothing is found for "Pages", so with a null argument the
		// result can be null.
		Fragment p=getFragmentManager().findFragmentByTag("Pages");
		if (p!=null){
			if (trans==null)
				trans=getFragmentManager().beginTransaction();
			trans.detach(p);
		}
		return trans;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pagesVisible=true;
		return inflater.inflate(R.layout.viewpostpage, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		Bundle args=getArguments();
		url=args.getString("url");
		title=args.getString("title");
		boardName=args.getString("boardname");
		
	    actionBar=((ActionBarActivity)getActivity()).getSupportActionBar();
	    actionBar.setTitle(title);
	    actionBar.removeAllTabs();
		
		totalReplies=args.getInt("totalR");
		
		// On first display both counts are unknown, so the page is fetched. When the view is
		// recreated later, the tabs are rebuilt from the existing PageTabs instead.
		if (totalReplies==-1 && pageCount==-1) {
			Toast.makeText(getActivity(), R.string.ifo_downloading, Toast.LENGTH_LONG).show();
			//Build tab strip
			replyNo=args.getInt("replyNo");
			replyPage=args.getInt("replyPage");
			// url must contain '?'. The referrer is everything before it.
			String referrer=url.substring(0, url.indexOf('?'));
			RemoteFetcher.fetchWithReferer(handler, url, referrer);
		}
		else {
			if (pageTabs==null)
				pageTabs=new PageTabs(this);
			// Read before addTabs, since selecting a tab runs PageTabListener, which overwrites
			// currentPage.
			int page=pageTabs.currentPage;
			pageTabs.addTabs();
			pageTabs.selectTab(page);
		}
	}
	
	@Override
	public void onResult(int what, Object o){
		// Runs the switch once, or twice when a second failure turns 44 into 4. Once finished is
		// set, late results are ignored.
		while (!finished) {
			switch(what) {
				case 2:
					String htm=new String((byte[]) o);
					// One tab more than countPages reports, e.g. 4 gives 5 tabs.
					pageCount=(BoardLoader.countPages(htm)+1); 
					pageTabs=new PageTabs(this);
					pageTabs.addTabs();
					break;
				// Failed fetch. The first time, retry with index.php at replyPage. The second
				// time, loading is already set and it falls through to the error dialog.
				case 44:
					//Retry once with index.php, show the failure message on the second failure
					if (loading){
						what=4;
						continue;
					}
					loading=true;
					String referrer=url.substring(0, url.indexOf('?'));
					url=url.replace("pixmicat.php", "index.php"); 
					RemoteFetcher.fetchWithReferer(handler, url+"&"+pageParam+"="+replyPage, referrer);
					break;
				case 4:
					new AlertDialog.Builder(getActivity())
						.setMessage("網絡發生問題導致，此討論串無法被載入！")
						.show();
					break;
			}
			break;
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		pagesVisible=false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		pagesVisible=true;
	}
	
	/**
	 * Move to background
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// pagesVisible is false between onSaveInstanceState() and onResume(). The page fragment is
		// only detached and the tab strip reset while it is true.
		if (pagesVisible){ //Try to delete topic page, if it exists
			FragmentTransaction trans=detachPages(null);
			if (trans!=null)
				trans.commit();
			actionBar.removeAllTabs();
			finished=true;
		}
	}
}
