/*
 * Ties one ActionBar tab to one TopicFragment page of a thread. The page URL and fragment are
 * built once, from the owning ThreadFragment's url, pageParam, board name, title and reply number.
 * On selection, the page currently shown is detached. This page is added the first time and
 * reattached after that, and the tab position is stored as PageTabs.currentPage.
 */
package hk.zalnovan.komicareader.board;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import hk.zalnovan.komicareader.R;

/**
 * Tab listener for ActionBar operation
 */
final class PageTabListener implements ActionBar.TabListener {

	private PageTabs owner;
	private Fragment fragment;
	private int pageIndex;
	private String url; //page URL
	private boolean fragmentAdded;
	
	/**
	 * @param pageIndex Page number start from 0
	 * @param baseurl The URL of the thread
	 */
	public PageTabListener(PageTabs tabs, int pageIndex, String baseurl){
		owner=tabs;
		fragmentAdded=false;
		this.pageIndex=pageIndex;
		// The page parameter is joined with &. For example, baseurl x?res=1 with pageParam
		// page_num and pageIndex 2 gives x?res=1&page_num=2.
		url=baseurl+"&"+owner.owner.pageParam+"="+pageIndex;
		Bundle args=new Bundle();
		args.putString("url", url);
		args.putString("boardname", tabs.owner.boardName);
		args.putString("topictitle", tabs.owner.title);		
		args.putInt("jumpto", tabs.owner.replyNo);
		fragment=TopicFragment.newInstance(args);
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// detachPages finds the shown page by the "Pages" tag, the same tag used in the add below,
		// and detaches it in this same transaction.
		owner.owner.detachPages(ft);
		if (!fragmentAdded) {
			ft.add(R.id.fragholder, fragment, "Pages");
			fragmentAdded=true;
		}
		else //Attach
			ft.attach(fragment);
		owner.currentPage=tab.getPosition();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
