package hk.zalnovan.komicareader.board;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;

/**
 * A class for ActionBar tabs initialization
 */
final class PageTabs {

	final ThreadFragment owner;
	private Tab[] tabs;
	int currentPage=0; 

	/**
	 * Construct and initialize for all tabs
	 */
	public PageTabs(ThreadFragment tf) {
		owner=tf;
		
		// One tab per 30 replies, counting from one, e.g. 65 replies give 3 tabs and 0 replies
		// give 1. Otherwise the count parsed from the page is used.
		if (tf.totalReplies!=-1)
			tabs=new Tab[tf.totalReplies/30+1];
		else
			tabs=new Tab[tf.pageCount];
		// Must be below tabs.length, since addTabs indexes tabs with it.
		currentPage=tf.replyPage;
		
		for (int i=0; i<tabs.length; i++) {
			Tab tab=tf.actionBar.newTab();
			tab.setTabListener(new PageTabListener(this, i, tf.url));
			tab.setText("第"+i+"頁");
			tabs[i]=tab;
		}
	}

	/**
	 * Add all tabs to action bar
	 */
	public void addTabs() {
		for (Tab tab:tabs)
			owner.actionBar.addTab(tab);
		owner.actionBar.selectTab(tabs[currentPage]);
		owner.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	/**
	 * Select a tab visually
	 */
	public void selectTab(int page) {
		owner.actionBar.selectTab(tabs[page]);
	}
}
