/*
 * Lets the user write a new post or reply with name, email, title, body and an optional image,
 * then sends it through PostData. The image is held as an open stream in fis. The add button and
 * the first two menu items switch between pick and remove depending on whether fis is null.
 * Sending shows a waiting dialog. The sender's answer arrives in doMsg, which closes the dialog
 * and, when the post succeeded, takes this fragment off the screen.
 */
package hk.zalnovan.komicareader.Fragments;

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

public class FragNewPost extends Fragment implements Msger.MsgerCallBack{

    private Msger msg;
    private EditText txt_name;
    private EditText txt_email;
    private EditText txt_title;
    private EditText txt_content;
    private TextView imgpath;
    private ImageButton addImg;
    /**
     * Open stream of the picked image; null means no attachment. It is closed when the image is
     * removed or replaced.
     */
    private FileInputStream fis;
    private String url;
    private String replyNo;
    private PostData.FieldName field;
    /**
     * Initial body text; it is set on the instance, not in the arguments Bundle, and is applied
     * only when the view is created.
     */
    private String content;
    private AlertDialog wait;

    public static FragNewPost newInstance(String url, String replyNo, PostData.FieldName field){
        FragNewPost frag=new FragNewPost();
        Bundle b=new Bundle();
        b.putString("url", url);
        b.putString("replyNo", replyNo);
        b.putSerializable("field", field);
        frag.setArguments(b);
        return frag;
    }

    public static FragNewPost newInstance(String url, String replyNo, PostData.FieldName field,
                                         String content){
        FragNewPost frag=newInstance(url, replyNo, field);
        frag.content=content;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        View v=inflater.inflate(R.layout.newreply, null);
        msg=new Msger(this);
        txt_name=(EditText) v.findViewById(R.id.txt_name);
        txt_email=(EditText) v.findViewById(R.id.txt_email);
        txt_title=(EditText) v.findViewById(R.id.txt_title);
        txt_content=(EditText) v.findViewById(R.id.txt_content);
        if(content!=null)
            txt_content.setText(content);
        imgpath=(TextView) v.findViewById(R.id.tv_attimg);
        setHasOptionsMenu(true);
        Bundle b=getArguments();
        url=b.getString("url");
        replyNo=b.getString("replyNo");
        field=(PostData.FieldName) b.getSerializable("field");
        addImg=(ImageButton) v.findViewById(R.id.btn_add);
        addImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With no image, the button opens an image picker. With an image, it closes the
                // stream and puts the button back to its upload icon.
                if(fis==null){
                    Intent i=new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    // Request code 1004 must match the check in onActivityResult.
                    FragNewPost.this.startActivityForResult(i, 1004);
                }else{
                    try{
                        fis.close();
                        fis=null;
                        imgpath.setText(R.string.inf_noimg);
                        addImg.setImageResource(android.R.drawable.ic_menu_upload);
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data){
        if(requestCode==1004 && resultCode==Activity.RESULT_OK){
            hk.zalnovan.komicareader.System.out.println("item selected");
            ContentResolver cr=getActivity().getContentResolver();
            try{
                // Any earlier stream is closed before being replaced, so at most one attachment
                // stays open.
                if(fis!=null)
                    fis.close();
                // open the picked image as the attachment
                fis=(FileInputStream) cr.openInputStream(data.getData());
                imgpath.setText(data.getDataString());
                addImg.setImageResource(android.R.drawable.ic_delete);
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.addpost, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_send:
                PostData.PostStructure post=new PostData.PostStructure();
                post.field=field;
                // The sender reports back through msg, which calls doMsg with RESULT_FINISHED or
                // RESULT_EXCEPTION.
                post.handler=msg;
                post.name=txt_name.getText().toString();
                post.email=txt_email.getText().toString();
                post.title=txt_title.getText().toString();
                post.content=txt_content.getText().toString();
                post.url=url;
                post.replyNo=replyNo;
                post.attimg=fis;
                PostData.postReply(post);

                // This dialog is dismissed by the answer, status RESULT_FINISHED or RESULT_EXCEPTION.
                wait=new AlertDialog.Builder(getActivity()).setMessage(
                                R.string.inf_sendingout).create();
                wait.show();

                break;
        }
        // Every menu item is reported as handled, not only send.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the first two menu items is visible, depending on whether an image is
        // attached.
        menu.getItem(0).setVisible(fis==null);
        menu.getItem(1).setVisible(fis!=null);
    }

    @Override
    public void doMsg(int StatusCode, Object Attachment){
        // Any exception thrown while handling the answer is printed and not passed to the caller.
        try{
            switch(StatusCode){
                case PostData.RESULT_FINISHED:
                    // the post has been sent
                    wait.dismiss();
                    Toast.makeText(getActivity(), R.string.inf_postsent,
                            Toast.LENGTH_SHORT).show();
                    // single pane: pop the back stack,
                    // dual pane: remove this fragment
                    if(!(AppEntry.twoPane))
                        getFragmentManager().popBackStack();
                    else
                        getFragmentManager().beginTransaction()
                                            .remove(this).commit();
                    break;
                case PostData.RESULT_EXCEPTION:
                    // the post failed; the form stays for another try
                    wait.dismiss();
                    Toast.makeText(getActivity(), R.string.err_connection,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
}
