/*
 * Shows the boards held in DBManager.BoardList and, on a tap, opens a topic list fragment for that
 * board. The same fragment has two roles: if its arguments hold a "sideBar" key it only lists
 * boards; otherwise it also shows cache usage, a one-time hint, an options menu and long-press
 * multi-select deletion through an action mode. The menu can swap in other fragments, delete
 * cached files in the background with progress, add a custom board, or open settings, whose return
 * restarts the activity. A row position indexes both the name list and the URL list, so those two
 * lists must stay in the same order.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.FilePathHelper;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.IndexedArrayAdapter;

import java.io.File;

public class FragSelectBoard extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	private ListView lv;
	private TextView tv_cacheusage;
	private ActionBar ab;
	private boolean isSidebar;
	/**
	 * A null argument is replaced by an empty Bundle, so the containsKey call in onViewCreated
	 * never runs on null arguments.
	 */
	public static FragSelectBoard newInstance(Bundle argument){
		FragSelectBoard frag = new FragSelectBoard();
		frag.setArguments(argument==null?new Bundle():argument);
		return frag;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.boardselect,null);
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		lv = (ListView) view.findViewById(R.id.elv_boardlist);
		tv_cacheusage = (TextView) view.findViewById(R.id.tv_cachedusage);
		ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
		lv.setAdapter(new IndexedArrayAdapter(getActivity(),android.R.layout.simple_list_item_1,DBManager.BoardList.getNameList()));
		lv.setOnItemClickListener(this);
		// Only the presence of the key matters; its value is never read.
		isSidebar = getArguments().containsKey("sideBar");
		if(!isSidebar){
			countUsed();
			setHasOptionsMenu(true);
			ab.setTitle(R.string.app_name);
			displayHint();
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A long press starts the action mode only when none is active. Once
					// modeInstance is set, onItemClick ignores taps, so entering the mode does not
					// also open a board.
					if(modeInstance == null)
						modeInstance = ((ActionBarActivity)getActivity()).startSupportActionMode(multiSelect);
					return false;
				}
			});
		}
		refreshAdapter();

	}
	private void refreshAdapter(){
		// Above API 10 the activated layout highlights checked rows; older versions get the
		// multiple-choice layout with a check mark.
		int rowLayout = Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1?android.R.layout.simple_list_item_activated_1:android.R.layout.simple_list_item_multiple_choice;
		lv.setAdapter(new IndexedArrayAdapter(getActivity(),rowLayout,DBManager.BoardList.getNameList()));
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // 設定menu
		inflater.inflate(R.menu.entry_menu, menu);
	}
	private void displayHint(){
		// Bit 0x01 of Setting.hintdisplay records this hint; the same bit goes to
		// Setting.writeHintStatus once the dialog is shown.
		if((Setting.hintdisplay&0x01) == 0){
			new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_hint_selectboard).show();
			Setting.writeHintStatus(0x01);
		}
	}
	private void countUsed(){
		// When cache is not kept on the SD card, no size is computed and a fixed message is shown
		// instead.
		if(Setting.saveOnSD){
			tv_cacheusage.setText(R.string.info_calc_cahce_size);
			// The size is computed off the UI thread; the placeholder text stays until
			// onPostExecute puts in the result, which the message shows in KB.
			AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>(){
				@Override
				protected Integer doInBackground(Void... params) {
					return CacheManager.getCachedSize();
				}
				@Override
				protected void onPostExecute(Integer result) {
					tv_cacheusage.setText("你有"+result+"KB的暫存檔在指定位置之中");
				}
			};
			task.execute();
		} else
			tv_cacheusage.setText("應用結束後暫存檔將被全數清除");
	}
	private void emptyCache(){
		AsyncTask<Integer,Integer,Void> async = new AsyncTask<Integer,Integer,Void>(){
			@Override
			protected Void doInBackground(Integer... arg) {
				File[] files = FilePathHelper.cachedir.listFiles();
				// Progress is published once every `times` files, in tenths of the files deleted,
				// so 100 files give 10 steps of 10% each. Below 10 files `times` is forced to 1,
				// which keeps the modulo from dividing by zero.
				int times=files.length/10;
				if(times == 0) times=1;
				int count=0,tenths=0;
				publishProgress(tenths);
				for(File f :files){
					f.delete();
					if(++count%times == 0){
						// With 100 files, times is 10; at count 30 tenths becomes 30*10/100 = 3,
						// which onProgressUpdate multiplies by 10 to show 30%.
						tenths=count*10/files.length;
						publishProgress(tenths);
					}
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(Integer...percent){
				tv_cacheusage.setText("清理暫存檔中 - " + 10*percent[0] + "%");
			}
			protected void onPostExecute(Void Nothing){
				Toast.makeText(getActivity(), "暫存清空完畢!", Toast.LENGTH_LONG).show();
				// Recounting replaces the progress text with the new usage figure.
				countUsed();
			}
		};
		async.execute(0);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // 觸發menu
		// Fragments open in the main container by default; in two-pane mode the bookmark and
		// all-board screens go to the second container, so the board list stays visible.
		int layoutid = R.id.fragmentlayout;
		Fragment targetfrag = null;
		switch (item.getItemId()) {
		case R.id.bookmark: // 進入書籤
			targetfrag = FragBookmark.newInstance(null);
			if(AppEntry.twoPane) layoutid = R.id.fragmentlayout2;
			break;
		case R.id.emptycache: // 清空暫存檔，用AsyncTask來更新進度
			emptyCache();
			return true;
		case R.id.other:
			targetfrag = FragAllBoard.newInstance();
			if(AppEntry.twoPane) layoutid = R.id.fragmentlayout2;
			break;
		case R.id.addExtBoard: // 增加自定義板
			addExternalBoard();
			return true;
		case R.id.config:// 設定完成後重新載入Activity
			// Request code 50 is the value onActivityResult checks for.
			startActivityForResult(new Intent("hk.zalnovan.komicareader.Setting"), 50);
			return true;
		default:
			return false;
		}
		// Only the cases that set targetfrag reach this point; adding to the back stack lets Back
		// return to the board list.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(layoutid, targetfrag);
		ft.commit();
		return true;
	}

	private void addExternalBoard() {
		TextView intro = new TextView(getActivity());
		intro.setText(R.string.info_addExtBoard); 
		final EditText nameField = new EditText(getActivity());
		nameField.setHint(R.string.txt_boardName); 
		final EditText urlField = new EditText(getActivity());
		urlField.setHint(R.string.txt_boardUrl); 
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(intro);
		ll.addView(nameField);
		ll.addView(urlField);
		new AlertDialog.Builder(getActivity())
		.setView(ll)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Name and URL are stored as typed, with no checks; refreshAdapter then reads the
				// list again so the new board appears.
				DBManager.BoardList.addBoard(nameField.getText().toString(), urlField.getText().toString());
				refreshAdapter();
			}
		})
		.show();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the multi-select mode is active, taps only toggle checks and open nothing.
		if(modeInstance == null) {
			if (AppEntry.twoPane) {
				// In two-pane mode any existing "TopicList" fragment is removed and the back stack
				// popped before a new one is added under the same tag, so only the newly chosen
				// board's list stays.
				Fragment f = getFragmentManager().findFragmentByTag("TopicList");
				if (f != null) {
					getFragmentManager().beginTransaction().remove(f).commit();
					getFragmentManager().popBackStack();
				}
			}
			// The clicked position picks the matching entry in both parallel arrays.
			String url = DBManager.BoardList.getUrlList()[position];
			String title = DBManager.BoardList.getNameList()[position];
			DBManager.BoardList.increaseViewCount(url);
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("title", title);
			// From the sidebar, popping first closes the sidebar entry before the topic list
			// replaces the main container.
			if(isSidebar) getFragmentManager().popBackStack();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.replace(R.id.fragmentlayout,FragTopicList.newInstance(b),"TopicList");
			ft.commit();
		}
	}
	private ActionMode modeInstance;
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	/**
	 * 由設定Activity返回時使用，
	 * 在onOptionsItemSelected中選取設定項目會startActivityForResult，
	 * 這裡只需由requestCode知道是由哪個Activity送回，然後重新載入Activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so a cancelled settings screen also restarts the activity
		// with its own intent.
		if(requestCode == 50){
			Intent i = getActivity().getIntent();
			getActivity().finish();
			startActivity(i);
		}
	}
	/**
	 * Callback for the long-press action mode: on create it switches the list to multiple choice,
	 * and on destroy it switches back and rebuilds the adapter.
	 */
	private ActionMode.Callback multiSelect = new ActionMode.Callback(){
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.menu_delete:
				hk.zalnovan.komicareader.System.out.println(lv.getCheckedItemIds().length);
				// The ids the list reports for checked rows go to removeBoards; finishing the mode
				// then triggers onDestroyActionMode, which clears modeInstance.
				DBManager.BoardList.removeBoards(lv.getCheckedItemIds());
				modeInstance.finish();
				refreshAdapter();
				break;
			}
			return false;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The addpost menu is reused with its second item hidden.
			mode.getMenuInflater().inflate(R.menu.addpost, menu);
			menu.getItem(1).setVisible(false);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return true;
		}
		public void onDestroyActionMode(ActionMode mode) { 
			// Clearing modeInstance makes taps open boards again and lets the next long press
			// start a new mode.
			modeInstance = null; 
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			refreshAdapter();
		}
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
	};
}
