/*
 * Shows one board's list of topics. newDownload builds a page address from the board URL, the page
 * number and boardType, then starts Downloader with the Msger handler, whose results come back
 * through doMsg. Downloaded bytes go to PageParser.TopicListParser, and its PARSER_DONE result
 * becomes dc. extractData reads thread ids, field names, board type and the PHP URL from dc before
 * a ContentList adapter replaces the status-message adapter. A sub-board page instead lists links
 * in sysMsg, and a tap on one loads that board. dc is saved in the fragment's arguments so that a
 * recreated view can skip the download.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Parsers.Data;
import hk.zalnovan.komicareader.Parsers.DataTopicList;
import hk.zalnovan.komicareader.Parsers.PageParser;
import hk.zalnovan.komicareader.Parsers.TextUtils;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.ContentList;
import hk.zalnovan.komicareader.Widgets.DialogMenu;
import hk.zalnovan.komicareader.Widgets.FooterControl;

import java.util.ArrayList;

public class FragTopicList extends ListFragment implements Msger.MsgerCallBack, ContentList.OnItemClickListener, FooterControl.OnButtonClickListener, AdapterView.OnItemClickListener, ActionBar.OnNavigationListener{

	private ListView lv;
	private FooterControl footer;
	/**
	 * Given to Downloader and the parser; doMsg is the callback it was built with.
	 */
	private Msger ts_handler = new Msger(this);
	private DataTopicList dc;
	/**
	 * isDone becomes true on any final outcome (parsed, failed or sub-board) and gates the menu
	 * and navigation. isFailed blocks posting and adding to the home page.
	 */
	private boolean isDone, isFailed, isRetrying, isExiting, isSidebar, isRedirected;
	/**
	 * boardType stays -1 until the first parse. status holds the last handled code, and list taps
	 * act only when it is PARSER_HAS_SUBBOARD.
	 */
	private int status, boardType = -1, lastSelected, page=0, selectedTopic;
	private String url, phpURL, pageParameter, boardname, threadid[];
	private String[] subboardUrl, subboardTitle;
	private ContentList cl;
	private ArrayAdapter<String> sysMsg, pageNum;
	private ActionBar ab;
	private PostData.FieldName fieldname;
	private DialogMenu topicMenu;

	public static FragTopicList newInstance(Bundle argument) {
		FragTopicList frag = new FragTopicList();
		frag.setArguments(argument);
		return frag;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topliclist_menu, menu);
	}
	
	@Override
	public void onViewCreated(View v, Bundle b){
		setHasOptionsMenu(true);
		Bundle arg = getArguments();
		lv = getListView();
		// A sidebar instance gets no hint and no footer, and it pops the back stack before opening
		// a topic.
		isSidebar = arg.containsKey("sideBar");
		if(!isSidebar){
			new Bundle().putBoolean("sideBar", true);
			displayHint();
			footer = new FooterControl(getActivity(),page,this);
			lv.addFooterView(footer.getView());
		}
		lv.setOnItemClickListener(this);
		sysMsg = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,new ArrayList<String> ());
		ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
		// pageNum survives view recreation, so the navigation callbacks are registered only once
		// per fragment instance.
		if(pageNum==null){
			pageNum = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,new ArrayList<String> ());
			ab.setListNavigationCallbacks(pageNum,this);
		}
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// These keys are removed once read, so a later view recreation without a fresh save
		// downloads again.
		if(arg.containsKey("dc")){
			dc = (DataTopicList) arg.getSerializable("dc");
			lastSelected = arg.getInt("lastSelected");
			page = arg.getInt("page");
			arg.remove("dc");
			arg.remove("lastSelected");
			arg.remove("page");			
		}
		boardname = arg.getString("title");
		url = arg.getString("url");
		topicMenu = new DialogMenu(R.array.item_topicList,getActivity());
		topicMenu.setListClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int originalBoardType = 0;
				switch(position){
				case 0:
					FragTopicList.this.onItemClick(selectedTopic);
					break;
				case 1:
					// Forces boardtype 2 for this one call so onItemClick(int) opens the paged
					// viewer, then restores it: for example 0 becomes 2, the topic opens, and it
					// goes back to 0. Type 1 keeps its value and opens the full thread.
					originalBoardType = dc.boardtype;
					if(originalBoardType!=1){
						dc.boardtype = 2;
					}
					else Toast.makeText(getActivity(), "此討論版不支援分頁；將以全串模式打開", Toast.LENGTH_SHORT).show();
					FragTopicList.this.onItemClick(selectedTopic);
					dc.boardtype = originalBoardType;
					break;
				}
			}
			
		});
		// A restored dc replays PARSER_DONE without network access; doMsg keeps the existing dc
		// instead of the attachment.
		if(dc!=null){
			if(footer!=null) footer.getView().setVisibility(View.VISIBLE);
			isExiting = true;
			ts_handler.run(PageParser.PARSER_DONE);
		}else newDownload();
	}
	
	private void newDownload(){
		// A new page always starts scrolled to the top.
		lastSelected = 0;
		if(footer!=null) footer.setVisibie(false);
		displayMsg(getString(R.string.ifo_downloading));
		// dc must be cleared here, because PARSER_DONE keeps any non-null dc and would otherwise
		// show the old list again.
		if(isDone&&dc!=null){
			dc.recycleBitmap();
			dc = null;
		}
		isDone = false;
		String spec = SpecialBoard.chk_subboard(url);
		// A non-null result is passed on as a downloaded String, which doMsg treats as a list of
		// sub-board links.
		if(spec!=null)doMsg(Downloader.DOWNLOAD_DOWNLOADED,spec);
		// A board the parser reported as type 2 is paged like the special host's boards.
		else if(boardType==2||url.contains(SpecialBoard.keyword[6])){
			Downloader.startDownload(ts_handler,url + "?" + SpecialBoard.keyword[3] + "=" + page, url);
		}
		else {
			switch(boardType){
			case -1:
			case 0:
				// For a board URL U on page 2 this requests U + "pixmicat.php?page_num=2". Type 1
				// requests U + "index.htm" for page 0 and U + "3.htm" for page 3.
				Downloader.startDownload(ts_handler,url + "pixmicat.php?page_num=" +page);
				break;
			case 1:
				Downloader.startDownload(ts_handler,url + (page==0?"index":page) + ".htm");
				break;
			}
		}
	}
	
	private void displayMsg(String...msg){
		// Swaps in the message adapter only when it isn't already shown, then replaces its rows
		// with one row per argument.
		if(lv.getAdapter()!=sysMsg)setListAdapter(sysMsg);
		sysMsg.clear();
		for(int i=0,size=msg.length;i<size;i++)sysMsg.add(msg[i]);
	}
	
	private void extractData(){
		dc.url = url;
		threadid = dc.threadid;
		fieldname = dc.fieldname;
		boardType = dc.boardtype;
		hk.zalnovan.komicareader.System.out.println(url);
		// A per-URL entry keyed by url.hashCode() overrides the name chosen by board type. Type 2
		// appends nothing, so phpURL equals url.
		String phpName=SpecialBoard.specialPhpName.get(url.hashCode());
		if(phpName == null) {
			switch(boardType) {
			case 0:
				phpName = "pixmicat.php";
				break;
			case 1:
				phpName = "index.php";
				break;
			case 2:
				phpName = "";
				break;
			}
		}
		phpURL = url+phpName;
	}
	
	private void displayHint(){
		// The hint shows only while bit 2 of Setting.hintdisplay is clear, and then
		// Setting.writeHintStatus(2) is called.
		if((Setting.hintdisplay&2)!=0);
		else{
			new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_hint_topiclist).show();
			Setting.writeHintStatus(2);
		}
	}
	
	@Override
	public void doMsg(int StatusCode, Object Attachment) {
		// Results that arrive after the fragment is detached are dropped.
		if(getActivity()!=null){
			switch(StatusCode){
			case Downloader.DOWNLOAD_STARTED:
				displayMsg(getString(R.string.ifo_downloading));
				break;
			case Downloader.DOWNLOAD_DOWNLOADED:
				if(Attachment instanceof String){
					// The recursive call sets status itself, so this returns early.
					doMsg(PageParser.PARSER_HAS_SUBBOARD,TextUtils.extractAllLink((String) Attachment));
					return;
				}
				else {
					displayMsg("分析網頁資料中，請稍候...");
					// new String(byte[]) decodes with the platform default charset. The parser
					// reports back through ts_handler.
					PageParser.TopicListParser(ts_handler, new String((byte[])Attachment));
					// isDone is false at this point, so onNavigationItemSelected ignores any
					// callback this selection triggers. The list then offers page labels 0 to 9
					// only, although the footer's right button can go further.
					ab.setSelectedNavigationItem(page);
					pageNum.clear();
					int i=0;
					while(i<10)pageNum.add("第"+(i++)+"頁");
				}
				break;
			case PageParser.PARSER_DONE:
				isRetrying = false;
				isDone = true;
				dc = dc!=null?dc:(DataTopicList)Attachment;
				extractData();
				// Only type 0 boards pass a page parameter name on to the paged viewer.
				if(dc.boardtype == 0)pageParameter = "page_num";
				cl = new ContentList(getActivity(),dc);
				cl.setOnItemClickListener(this);
				setListAdapter(cl);
				if(footer!=null)footer.setVisibie(true);
				// Restores the scroll position saved by onItemClick or by the arguments.
				lv.setSelection(lastSelected);
				if(isRedirected){
					Toast.makeText(getActivity(), R.string.inf_plzaddtohomepage, Toast.LENGTH_SHORT).show();
					isRedirected = false;
				}
				ab.setTitle(boardname);
				break;
			case Downloader.DOWNLOAD_EXCEPTION:
				displayMsg(getString(R.string.err_connection),(String)Attachment);
				isDone = true;
				isFailed = true;
				break;
			case PageParser.PARSER_EXCEPTION:
				displayMsg(getString(R.string.err_parsing),(String)Attachment);
				isDone = true;
				isFailed = true;
				break;
			case Downloader.DOWNLOAD_NOTCHANGED:
				Toast.makeText(getActivity(), "沒有新留言，將使用暫存資料", Toast.LENGTH_SHORT).show();
				break;
			case Downloader.DOWNLOAD_NOTFOUND:
				// The first not-found retries with the .htm form of the page; a second one is
				// reported as a connection error. PARSER_DONE resets isRetrying.
				if(isRetrying){
					doMsg(Downloader.DOWNLOAD_EXCEPTION,Attachment);
					return;
				}
				else {
					isRetrying = true;
					Downloader.startDownload(ts_handler, url + (page==0?"index":page) + ".htm");
					hk.zalnovan.komicareader.System.out.println("Retrying");
				}
				break;
			case PageParser.PARSER_HAS_SUBBOARD:
				Data linkData = (Data) Attachment;
				subboardUrl = linkData.thumbUrl;
				subboardTitle = linkData.title;
				displayMsg(subboardTitle);
				// This header row shifts every link down by one position, which
				// onItemClick(AdapterView) undoes.
				sysMsg.insert(getResources().getString(R.string.inf_notboard),0);
				isDone = true;
				isFailed = true;
				break;
			case Downloader.DOWNLOAD_OFFLINE_MODE:
				Toast.makeText(getActivity(), R.string.inf_offlinemode, Toast.LENGTH_LONG).show();
				break;
			default:
				// Unknown codes leave status unchanged.
				return;
			}
			status = StatusCode;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle ss){
		super.onSaveInstanceState(ss);
		// Clearing isExiting stops onDestroyView from emptying pageNum and the second pane after a
		// save.
		isExiting = false;
		if(dc!=null){
			// State goes into the arguments bundle rather than ss, and only when a parsed list
			// exists.
			Bundle b=getArguments();
			b.putString("url", url);
			b.putSerializable("dc", dc);
			b.putInt("lastSelected",lastSelected);
			b.putInt("page",page);
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if(dc!=null)dc.recycleBitmap();
		if(isExiting){
			pageNum.clear();
			if(AppEntry.twoPane)
				getFragmentManager().beginTransaction().replace(R.id.fragmentlayout2, new Fragment()).commit();
		}
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items do nothing until a load has finished. Posting and adding to the home page
		// also need a successful parse, because phpURL and fieldname come from the parsed data.
		if(isDone)switch (item.getItemId()) {
			case R.id.menu_refresh:
				onClick(R.id.btn_middle);
				break;
			case R.id.menu_newpost:
				if(!isFailed)getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentlayout,FragNewPost.newInstance(phpURL,null,fieldname)).commit();
				else return false;
				break;
			case R.id.menu_addtohp:
				if(!isFailed){
					// Kept in a field so addHP can read the edited name when OK is pressed.
					bn = new EditText(getActivity());
					bn.setText(boardname);
					new AlertDialog.Builder(getActivity()).setMessage("確定要將之加入到首頁嗎?").setView(bn).setPositiveButton(android.R.string.ok, addhp).setNegativeButton(android.R.string.cancel, addhp).show();
				}
				else return false;
				break;
			default:
				return false;
		}else return false;
		return true;		
	}

	@Override
	public void onClick(int btnID) {
		switch(btnID){
		case R.id.btn_middle: newDownload(); break;
		// The right button moves to the next page; the left one leaves through the back stack.
		case R.id.btn_right: page++; newDownload(); break;
		case R.id.btn_left: getFragmentManager().popBackStack(); break;	
		}
	}
	
	@Override
	public void onItemClick(int id) {
		// Remembers the scroll position so the list returns to it.
		lastSelected = lv.getFirstVisiblePosition();
		isExiting = false;
		// For phpURL "U/pixmicat.php" and thread id "123" this gives "U/pixmicat.php?res=123".
		String posturl = phpURL + "?res=" + threadid[id];
		// Keeps the text after the last "]": "[x]Title" becomes "Title", and a title with no "]"
		// is kept whole, since -1 + 1 is 0.
		String topictitle = dc.title[id].substring(dc.title[id].lastIndexOf("]") + 1);
		Fragment f = getFragmentManager().findFragmentByTag("Post");
		// Removes any open post view and pops its back-stack entry, so post views don't pile up.
		if(f!=null){
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(f).commit();
			getFragmentManager().popBackStack();
		} 
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		int layoutid;
		if(AppEntry.twoPane)layoutid = R.id.fragmentlayout2;
		else layoutid = R.id.fragmentlayout;
		Bundle viewPostArgu = new Bundle();
		viewPostArgu.putString("boardname", boardname);
		viewPostArgu.putString("topictitle", topictitle);
		viewPostArgu.putInt("jumpto", 0);
		viewPostArgu.putString("sb_TopicListUrl", url);
		viewPostArgu.putInt("sb_TopicListPage", page);
		if(isSidebar) getFragmentManager().popBackStack();
		// Type 2 boards open the paged viewer; all other types load the whole thread at once with
		// "&page_num=all".
		if(dc.boardtype==2){
			FragViewPostPages frag = (FragViewPostPages) FragViewPostPages.newInstance(posturl,-1,boardname,topictitle);
			if(pageParameter!=null)frag.pageParameter=pageParameter;
			ft.replace(layoutid, frag, "Post");
		}
		else {
			viewPostArgu.putString("url", posturl+"&page_num=all");
			ft.replace(layoutid, FragViewPost.newInstance(viewPostArgu), "Post");
		}
		ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(status){
		case PageParser.PARSER_HAS_SUBBOARD:
			int i = position - 1;
			// Position 0 is the header row, so it maps to -1 and is ignored.
			if(i!=-1){
				// The new URL and title go back into the arguments so a recreated view loads the
				// sub-board. isRedirected shows a toast after the parse and blocks page navigation
				// until then.
				getArguments().putString("url", url = subboardUrl[i]);
				getArguments().putString("title", boardname = subboardTitle[i]);
				isFailed = false;
				isRetrying = false;
				isRedirected = true;
				newDownload();
			}
			break;
		}
	}

	@Override
	public void onReferClick(String url) {}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		hk.zalnovan.komicareader.System.out.println("isFailed? "+isFailed);
		// Acts only after a finished load and outside a redirect, which also filters out the
		// selection made during parsing.
		if(isDone&&!isRedirected){
			page = itemPosition;
			newDownload();
			return true;
		}
		else return false;
	}
	
	@Override
	public void onFuncBarBtnClick(int position,int id) {
		switch(id){
		case R.id.btn_show_hide_post:
			// Toggles the hidden state keyed by board URL and thread id, then redraws the list.
			DBManager.HiddenPost.toggleHidePost(url, dc.threadid[position]);
			cl.notifyDataSetChanged();
			break;
		case R.id.iv_overflow:
			// Remembered so topicMenu's handler knows which row it acts on.
			selectedTopic = position;
			topicMenu.showDialog();
		}
	}
	
	/**-----------------------作新增至首頁一部分----------------------------**/
	
	private addHP addhp = new addHP();
	private EditText bn;
	
	/**
	 * On OK, adds the board under the edited name with the current URL; cancel does nothing.
	 */
	class addHP implements DialogInterface.OnClickListener{

		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE){
				DBManager.BoardList.addBoard(bn.getText().toString(), url);
				Toast.makeText(getActivity(), R.string.inf_addboard, Toast.LENGTH_SHORT).show();
			}
		}		
	}
}
