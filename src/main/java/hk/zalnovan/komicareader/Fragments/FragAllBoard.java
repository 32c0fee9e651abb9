/*
 * Shows the board index as an expandable list of categories and boards, and lets the user switch
 * between the built-in index and user-added ones from the action bar dropdown. Picking an index
 * starts a download through mgr. The download answer comes back to doMsg, which hands the page to
 * the parser; the parser's answer comes back to doMsg too, which caches the three parallel arrays
 * and rebuilds the list. A tap on a board resolves its address and opens a topic list fragment. A
 * long press asks, through the shared dialog, whether to add the board to the home list.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Parsers.PageParser;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.ExpandList;

import java.lang.reflect.Array;

public class FragAllBoard extends Fragment
        implements Msger.MsgerCallBack, ExpandableListView.OnChildClickListener,
        DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener{
    /**
     * Category titles, the board names per category and the board links per category, filled
     * together from one parser answer and indexed as [group][child]; urllist stays null until a
     * page has been parsed.
     */
    private String[] catalog;
    private String[][] boardname;
    private String[][] urllist;
    private String[] boardUrl;
    private Msger mgr = new Msger(this);

    private ExpandableListView elv;
    private ExpandList el;
    private AlertDialog dialog;

    /**
     * group and child hold the board picked by the last long press, so the shared dialog's OK
     * button knows which board to add.
     */
    private int group;
    /**
     * List scroll position saved on each board tap and restored when the adapter is rebuilt.
     */
    private int firstVisible;
    private int child;
    /**
     * Dropdown position of the current index; 0 is the built-in index and position n is stored
     * index n-1.
     */
    private int selectedIdx;
    /**
     * Address of the index currently shown, used as the base for relative board links.
     */
    private String curIdxUrl;
    private ActionBar ab;

    /**
     * Set to false when a board is opened, so that the one navigation callback fired when this
     * view is rebuilt does not download the index again; that callback sets it back to true.
     */
    private boolean isExit=true;

    public static FragAllBoard newInstance(){
        return new FragAllBoard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putStringArray("boardUrl",boardUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle saved){
        View v = inflater.inflate(R.layout.allboard,null);
        elv = (ExpandableListView) v.findViewById(R.id.elv);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable  Bundle saved){
        // The static value wins; the saved copy is used only when it is null.
        boardUrl=SpecialBoard.indexUrl;
        if(saved!=null && boardUrl ==null)
            boardUrl=saved.getStringArray("boardUrl");
        setHasOptionsMenu(true);
        elv.setOnChildClickListener(this);
        elv.setOnItemLongClickListener(this);
        ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setTitle("討論板索引");
        displayHint();
        // urllist is already set when this instance's view is rebuilt, for example after returning
        // from a topic list, so the list is redrawn from the cached arrays with no download.
        if(urllist!=null)
            doMsg(PageParser.PARSER_DONE,null); // recover cached page
        refreshIdxSelector();
        // Selecting the item fires the navigation callback, which downloads the index unless
        // isExit was cleared by a board tap.
        ab.setSelectedNavigationItem(selectedIdx);
        // One dialog is built per view and reused for every long press; this fragment's onClick
        // handles its buttons.
        dialog=new AlertDialog.Builder(getActivity())
                                .setPositiveButton(android.R.string.ok,this)
                                .setNegativeButton(android.R.string.cancel, this)
                                .create();
    }
    /**
     * Rebuilds the dropdown with the built-in index first and the stored indexes after it, so each
     * dropdown position is one more than its stored position. Example: with two stored indexes,
     * item 2 maps to getUrl(1).
     */
    private void refreshIdxSelector(){
        String[] dbIdxLst=DBManager.IndexList.getIndexNames();
        String[] displayList=new String[dbIdxLst.length+1];
        displayList[0]="K島索引";
        System.arraycopy(dbIdxLst, 0, displayList, 1, dbIdxLst.length);
        ArrayAdapter<String> indexList=new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                displayList);
        ab.setListNavigationCallbacks(indexList,new ActionBar.OnNavigationListener(){

            @Override
            public boolean onNavigationItemSelected(int itemPosition,long itemId){
                if(!isExit){ // do not refresh when exiting
                    isExit=true;
                    return true;
                }
                selectedIdx=itemPosition;
                curIdxUrl=(itemPosition==0)?boardUrl[0]
                        :DBManager.IndexList.getUrl(itemPosition-1);
                Downloader.startDownload(mgr,curIdxUrl);
                Toast.makeText(
                        getActivity(), R.string.ifo_downloading,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        inflater.inflate(R.menu.allboard, menu);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    
    private void displayHint(){
        // Bit 0x10 of the hint flags records that this hint was shown, so the dialog appears only
        // until the bit is written.
        if ((Setting.hintdisplay & 0x00000010)==0){
            new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.inf_hint_allboard)
                            .show();
            Setting.writeHintStatus(0x00000010);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled=true;
        switch(item.getItemId()){
            case R.id.addNewIdx:
                //*** open a dialog to input the name and url of the new index ***
                addExternalBoard();
                break;
            case R.id.deleteThisIdx:
                // the built-in index cannot be deleted
                if(selectedIdx==0){
                    new AlertDialog.Builder(getActivity()).
                                        setMessage(R.string.info_cantDelKindex)
                                        .show();
                    break;
                }
                // The dropdown is rebuilt afterwards so the deleted index disappears from it.
                DBManager.IndexList.delIndx(selectedIdx);
                refreshIdxSelector(); //refresh
                break;
            default:
                handled=false;
        }
        return handled;
    }
    
    @Override
    public void doMsg(int StatusCode, Object Attachment){
        switch(StatusCode){
            case Downloader.DOWNLOAD_DOWNLOADED:
                // The bytes are decoded with the platform default charset, and the parser answers
                // through mgr with PARSER_DONE.
                PageParser.BoardListParser(mgr,new String((byte[]) Attachment));
                break;
            case PageParser.PARSER_DONE:
                // The attachment holds three arrays, read by position: catalog at 0, board names
                // at 1 and links at 2. A null attachment reuses the cached arrays.
                if(Attachment!=null){
                    // cache the page
                    catalog=(String[]) Array.get(Attachment, 0);
                    boardname=(String[][]) Array.get(Attachment, 1);
                    urllist=(String[][]) Array.get(Attachment, 2);
                }
                // is DownloadOK, refresh the list
                el=new ExpandList(getActivity(),catalog, boardname);
                elv.setAdapter(el);
                // Restores the scroll position stored in firstVisible by the last click.
                elv.setSelection(firstVisible);
                break;
            case Downloader.DOWNLOAD_EXCEPTION:
                Toast.makeText(getActivity(), "無法下載此索引，請檢查網絡連線再試！", Toast.LENGTH_LONG)
                     .show();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // Only the OK button acts; Cancel just closes the dialog.
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                // group and child come from the last long click. Boards whose URL contains "twocat"
                // are refused.
                if(urllist[group][child].contains("twocat")){
                    Toast.makeText(
                            getActivity(), R.string.inf_2cat_cannotadd,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                DBManager.BoardList.addBoard(boardname[group][child],urllist[group][child]);
                Toast.makeText(
                        getActivity(), R.string.inf_addboard,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * When an item is clicked, resolve the board url:
     * a special board is redirected, a link containing keyword[5] is rebuilt on
     * the keyword[6] host, and a link without http:// is taken relative to the
     * current index url.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id){
        // Saved so the list comes back to this scroll position when this view is rebuilt.
        firstVisible=elv.getFirstVisiblePosition();
        String url=SpecialBoard.chk_redirect(boardname[groupPosition][childPosition]);
        if(url==null){// not a special board
            url=urllist[groupPosition][childPosition];
            // For a link containing keyword[5], everything after its first '~' is put on the
            // keyword[6] host; if there is no '~', indexOf gives -1 and the whole link is kept.
            if(url.contains(SpecialBoard.keyword[5])){
                url="http://"+SpecialBoard.keyword[6]+"/"+url.substring(url.indexOf('~')+1);
            }else if(!url.contains("http://")){
                // relative link, resolve against the current index url
                url=curIdxUrl.substring(0, curIdxUrl.lastIndexOf('/')+1);
                url+=urllist[groupPosition][childPosition];
            }
        }
        hk.zalnovan.komicareader.System.out.println(url);
        // In two-pane mode the topic list already shown is removed and its back stack entry
        // popped, so opening boards one after another does not pile up lists.
        if(AppEntry.twoPane){
            Fragment f=getFragmentManager().findFragmentByTag("TopicList");
            if(f!=null){
                getFragmentManager().beginTransaction()
                                    .remove(f).commit();
                getFragmentManager().popBackStack();
            }
        }
        Bundle topicArgu=new Bundle();
        topicArgu.putString("url", url);
        topicArgu.putString("title",boardname[groupPosition][childPosition]);

        FragmentTransaction ft=getFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentlayout, FragTopicList.newInstance(topicArgu),"TopicList");
        ft.addToBackStack(null);
        ft.commit();
        // Clears the flag so the navigation callback fired when this view comes back does not
        // download again.
        isExit=false;
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                             int position, long id){
        Long pos=(Long)(view.getTag());
        if(pos!=null){
            // The tag packs the group above bit 16 and the child in the low 16 bits. For example,
            // 0x30005 gives group 3 and child 5. A null tag does nothing.
            group=(int)(pos>>16);
            // Shifting left 48 and then unsigned right 48 keeps only the low 16 bits of the tag.
            child=(int)((pos<<48)>>>48);
            dialog.setMessage("確定要將\n"+boardname[group][child]+"\n加入到首頁嗎?");
            dialog.show();
        }
        // A board's long click is consumed, so the normal click does not open it behind the
        // dialog. A group's is left unconsumed.
        return pos!=null;
    }

    /**
     * Asks for an index name and address and stores them exactly as typed, with no checks, then
     * rebuilds the dropdown so the new index appears at the end.
     */
    private void addExternalBoard(){
        TextView intro=new TextView(getActivity());
        intro.setText(R.string.info_addExtIdx);
        final EditText nameField=new EditText(getActivity());
        nameField.setHint(R.string.txt_idxName);
        final EditText urlField=new EditText(getActivity());
        urlField.setHint(R.string.txt_idxUrl);
        LinearLayout container=new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(intro);
        container.addView(nameField);
        container.addView(urlField);
        new AlertDialog.Builder(getActivity()).setView(container)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener(){

                                                @Override
                                                public void onClick(DialogInterface dialog, int which){
                                                    DBManager.IndexList.addIndex(nameField.getText()
                                                                                          .toString(),
                                                            urlField.getText()
                                                                    .toString());
                                                    refreshIdxSelector();
                                                }
                                            })
                                    .show();
    }
}
