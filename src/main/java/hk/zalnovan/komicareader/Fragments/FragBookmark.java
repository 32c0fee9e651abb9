/*
 * Lists the stored bookmarks and opens the chosen one at its saved reply, either in a single-page
 * post view or in a paged view. A long press starts an action mode that switches the list to
 * multiple choice and lets the user delete the checked bookmarks. While that mode is active,
 * modeInstance is non-null and taps do not open anything. Ending the mode clears modeInstance,
 * restores single choice and rebuilds the list from the database.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.IndexedArrayAdapter;

public class FragBookmark extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    private ActionMode modeInstance;
    private ListView lv;

    public static FragBookmark newInstance(Bundle argument){
        FragBookmark frag=new FragBookmark();
        // A null argument is replaced by an empty Bundle, so getArguments never returns null for
        // this fragment.
        frag.setArguments((argument==null)?new Bundle():argument);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        lv=this.getListView();
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        updateList();
        displayHint();
    }

    private void updateList(){
        int layoutId;
        // Above API 10 the activated layout highlights the chosen row; older versions fall back to
        // the multiple-choice layout.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
            // activated item is displayed differently from the others, additional now-selected feature
            layoutId= android.R.layout.simple_list_item_activated_1;
        else
            layoutId= android.R.layout.simple_list_item_multiple_choice;
        IndexedArrayAdapter bookmarkList=
                        new IndexedArrayAdapter(getActivity(), layoutId);
        String[] bookmarks=DBManager.Bookmarks.getBookmarks();
        // With no bookmarks, a placeholder row is shown and the list is disabled so the
        // placeholder cannot be tapped.
        if(bookmarks.length==0){
            bookmarkList.add(Html.fromHtml("你沒有記下任何書籤"));
            lv.setEnabled(false);
        }else{
            for(String bm:bookmarks)
                bookmarkList.add(Html.fromHtml(bm));
        }
        this.setListAdapter(bookmarkList);
    }

    private void displayHint(){
        if ((Setting.hintdisplay & 0x00000020)==0){
            new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.inf_hint_bookmark)
                            .show();
            Setting.writeHintStatus(0x00000020);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                             int position, long id){
        // Only one action mode is started; further long presses while it is open do nothing.
        if(modeInstance==null){
            modeInstance=((ActionBarActivity) getActivity())
                        .startSupportActionMode(callback);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                      int position, long id){
        // While the action mode is open, taps only change the checked rows.
        if(modeInstance==null){
            lv.setItemChecked(-1, true);
            DBManager.Bookmarks.Bookmark bookmarkObj=DBManager.Bookmarks.getBookmarkIdx(position);
            int replyNo=bookmarkObj.replyPosition;
            Fragment f;
            Bundle argument=new Bundle();
            argument.putString("url", bookmarkObj.url);
            argument.putString("boardname", bookmarkObj.boardName);
            argument.putString("topictitle", bookmarkObj.postTitle);
            argument.putInt("jumpto", replyNo);
            // Values below 65535 are plain reply positions. Larger ones pack page plus one above
            // bit 16 and the reply in the low 16 bits. Example: 0x30007 gives page 2 and reply 7.
            if(replyNo<65535){ // plain reply position
                // create the fragment
                f=FragViewPost.newInstance(argument);
            }else{ // high 16 bits hold page+1, low 16 bits the reply
                int page=(replyNo>>16)-1;
                replyNo&=0x0000ffff;
                f=FragViewPostPages.newInstance(
                                bookmarkObj.url,
                                bookmarkObj.boardName,
                                bookmarkObj.postTitle,
                                replyNo, page);
                // Links without the keyword[6] host use page_num as their page parameter.
                if(!(bookmarkObj.url.contains(SpecialBoard.keyword[6])))
                    ((FragViewPostPages) f).pageParameter="page_num";
            }

            // replace the page with new fragment
            FragmentTransaction ft=getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragmentlayout,f);
            ft.commit();
        }
    }

    private ActionMode.Callback callback=new ActionMode.Callback(){
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            switch(item.getItemId()){
                case R.id.menu_delete:
                    // The checked row ids come from the adapter and are narrowed to int, which is
                    // the form removeBookmarks takes.
                    long[] idxList=lv.getCheckedItemIds();
                    Integer[] idList=new Integer[idxList.length];
                    int i=0;
                    for(long idx:idxList)
                        idList[i++]=(int) idx;
                    DBManager.Bookmarks.removeBookmarks(idList);
                    modeInstance.finish();
                    updateList();
                    break;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu){
            // Reuses the post-editing menu and hides its second item, leaving the delete action
            // visible.
            mode.getMenuInflater().inflate(R.menu.addpost, menu);
            menu.getItem(1).setVisible(false);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode){
            // Clearing modeInstance lets taps open bookmarks again and lets a later long press
            // start a new mode.
            modeInstance=null;
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            updateList();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
            return false;
        }
    };
}
