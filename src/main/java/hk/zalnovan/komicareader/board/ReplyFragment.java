/*
 * Reply form for a thread. It collects name, email, subject, comment and an optional picked image.
 * On the send item it packs these, with the board URL, target post number and form field names,
 * into PostData for PostSender.sendPost. The fragment's MessageHandler brings PostSender's result
 * back to onResult on the UI thread, which closes the sending dialog and then either leaves the
 * form or shows a connection error. AttachClickListener and onActivityResult share the attachment,
 * attachLabel and attachButton fields to pick, replace or drop the image.
 */
package hk.zalnovan.komicareader.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.R;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reply interface.
 */
public final class ReplyFragment extends Fragment implements ResultCallback {

	private MessageHandler handler;
	/**
	 * url and replyNo are read from the arguments in onCreateView. prefilledText is set directly
	 * on the instance and is not stored in the arguments.
	 */
	private String url, replyNo, prefilledText;
	/**
	 * Those field names may be different between boards, need to be cared  
	 */
	private FormFieldNames fieldNames;
	
	/**
	 * Created when sending starts and dismissed in onResult for either result code.
	 */
	AlertDialog sendingDialog;
	
	private EditText nameEdit, emailEdit, titleEdit, contentEdit;
	ImageButton attachButton;
	TextView attachLabel;
	/**
	 * Open stream of the picked image, or null when none is attached. PostSender reads and closes
	 * it during a send.
	 */
	FileInputStream attachment;
	
	public static ReplyFragment newInstance(String url, String replyNo, FormFieldNames field){
		ReplyFragment frag=new ReplyFragment();
		Bundle args=new Bundle();
		args.putString("url", url);
		args.putString("replyNo", replyNo);
		args.putSerializable("field", field);
		frag.setArguments(args);
		return frag;
	}
	
	public static ReplyFragment newInstanceWithText(String url, String replyNo, FormFieldNames field, String prefilledText){
		ReplyFragment frag=newInstance(url, replyNo, field);
		frag.prefilledText=prefilledText;
		return frag;
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.newreply, null);
    	// The handler is created here, on the UI thread, so PostSender's messages are delivered on
    	// that thread.
    	handler=new MessageHandler(this);
        
        nameEdit=(EditText) v.findViewById(R.id.txt_name);
        emailEdit=(EditText) v.findViewById(R.id.txt_email);
        titleEdit=(EditText) v.findViewById(R.id.txt_title);
        contentEdit=(EditText) v.findViewById(R.id.txt_content);
        
        if (prefilledText!=null)
        	contentEdit.setText(prefilledText);
        
        attachLabel=(TextView) v.findViewById(R.id.tv_attimg);
        
        // Without this, onCreateOptionsMenu is not called and the send item never appears.
        setHasOptionsMenu(true);
        
        Bundle arg=getArguments();
        url=arg.getString("url");
        replyNo=arg.getString("replyNo");
        
        fieldNames=(FormFieldNames) arg.getSerializable("field");
        
        attachButton=(ImageButton) v.findViewById(R.id.btn_add);
        attachButton.setOnClickListener(new AttachClickListener(this));
        
        return v;
    }
    
    @Override
    public void onActivityResult(int request, int result, Intent res) {
    	//1004: image picked from the album
    	if (request==1004 && result==Activity.RESULT_OK){
    		ContentResolver cr=getActivity().getContentResolver();
    		try {
    			// A previous pick is closed before it is replaced, so at most one picked stream
    			// stays open.
    			if (attachment!=null)
    				attachment.close();
    			attachment=(FileInputStream) cr.openInputStream(res.getData());
    			// The label shows the content URI and the button switches to the delete icon. This
    			// matches the attached state that AttachClickListener turns back.
    			attachLabel.setText(res.getDataString());
    			attachButton.setImageResource(android.R.drawable.ic_delete);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    @Override
	public void onResult(int status, Object o){
		try{
			switch(status) {
			// Post accepted. How this fragment is closed depends on AppEntry.twoPane.
			case 962:
				sendingDialog.dismiss();
				Toast.makeText(getActivity(), R.string.inf_postsent, Toast.LENGTH_SHORT).show();
				if (!AppEntry.twoPane)
					getFragmentManager().popBackStack();
				else 
					getFragmentManager().beginTransaction().remove(this).commit();
				break;
			// 966 carries PostSender's IOException; the form stays open with its text, so the user
			// can send again.
			case 966:
				sendingDialog.dismiss();
				Toast.makeText(getActivity(), R.string.err_connection, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * For ensuring delete picture button works 
     * @param m the menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu m) {
    	super.onPrepareOptionsMenu(m);
    	// Item 0 is shown only without an attachment and item 1 only with one.
    	m.getItem(0).setVisible(attachment==null);
    	m.getItem(1).setVisible(attachment!=null);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.addpost, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.menu_send:
        	// A fresh PostData is filled on every send. The open attachment stream is handed over,
        	// not reopened, so PostSender consumes it.
        	PostData post=new PostData();
        	post.field=fieldNames;
        	post.handler=handler;
        	post.name=nameEdit.getText().toString();
        	post.email=emailEdit.getText().toString();
        	post.title=titleEdit.getText().toString();
        	post.content=contentEdit.getText().toString();
        	post.url=url;
        	post.replyNo=replyNo;
        	post.attimg=attachment;

        	PostSender.sendPost(post);
        	// Results come through the handler's queue on this same thread, so onResult cannot run
        	// before sendingDialog is assigned here.
        	sendingDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_sendingout).create();
    		sendingDialog.show();
    		break;
    	default: break;
    	}
    	// Returning true for every item, unhandled ones included, marks the selection as consumed.
    	return true;
    }
}
