/*
 * Shows the existing push posts for one reply as HTML, plus a hidden form that appears with an
 * animation when the add link is tapped. On submit the text is sent one of two ways: if the
 * referer contains a particular host, a module query URL is built on the referer and passed to
 * Downloader; otherwise a PostData.PostStructure goes to PostData.postPushPost. Both ways report
 * back through pp_callback, which shows a toast, clears the fields on success, and dismisses the
 * wait dialog.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.R;

public class FragSwipeViewPushPost extends Fragment implements View.OnClickListener {
	private EditText et_name,et_content;
	private String replyNo,referer;
	private AlertDialog wait;
	public static Fragment newInstance(String pushpost,String replyNo,String refer){
		Fragment f = new FragSwipeViewPushPost();
		Bundle b = new Bundle();
		b.putString("content", pushpost);
		b.putString("replyNo", replyNo);
		b.putString("referer", refer);
		f.setArguments(b);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup p, Bundle s) {
		return inf.inflate(R.layout.swipe_pushpost,null);
	}
	@Override
	public void onViewCreated(View v, Bundle s) {
		// The dialog is created once per view, shown on submit, and dismissed by pp_callback
		// whatever the result.
		wait = new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_sendingout).create();
		Bundle arg = getArguments();
		String pp = arg.getString("content");
		TextView tv = (TextView)v.findViewById(R.id.txt_pushpost);
		et_name = (EditText)v.findViewById(R.id.et_name);
		et_content = (EditText)v.findViewById(R.id.et_content);
		final TextView tv_leftWord = (TextView) v.findViewById(R.id.txt_leftWord); //剩下的字數
		et_content.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				// The counter counts down from 50, so 12 typed characters show 38; nothing here
				// stops input past 50, and the number then goes negative.
				tv_leftWord.setText("還可輸入"+(50-arg0.length())+"字");
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}	
		});
		Button submit = (Button)v.findViewById(R.id.btn_submit);
		final RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.layout_pp);
		submit.setOnClickListener(this);
		replyNo = arg.getString("replyNo");
		referer = arg.getString("referer");
		// Without existing push-post content a placeholder text is shown.
		if(pp==null) tv.setText("無推文");
		else tv.setText(Html.fromHtml(pp));
		final TextView link = (TextView)v.findViewById(R.id.addpp_link);
		link.setOnClickListener(new View.OnClickListener(){ // 顯示 推/噓文按鈕區
			@Override
			public void onClick(View arg0) {
				rl.setVisibility(View.VISIBLE);
				link.setVisibility(View.GONE);
				AnimationSet set = new AnimationSet(true);
				// Width stays fixed while height grows from 0 to full size around the centre over
				// one second.
				ScaleAnimation ani = new ScaleAnimation(1,1,0,1,ScaleAnimation.RELATIVE_TO_SELF, 0.5f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			    ani.setDuration(1000);
			    set.addAnimation(ani);
			    rl.startAnimation(set);
			}});
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_submit:
			String name = et_name.getText().toString();
			String content = et_content.getText().toString();
			// Empty content is rejected, but an empty name is allowed.
			if(content.length()==0) Toast.makeText(getActivity(), R.string.inf_contentplz, Toast.LENGTH_SHORT).show();
			else {
				wait.show();
				// A null referer from the arguments falls through to the PostData path.
				if(referer!=null && referer.contains("2nyan.org")){ //推文網站是 2nyan.org
					StringBuilder para = new StringBuilder();
					para.append(referer);
					// The query is appended straight to the referer. The referer, content and
					// fixed emotion and gesture values are URI-encoded, replyNo is appended as is,
					// and the name is not sent on this path.
					para.append("?mode=module&load=mod_pushpost&ajax=1&refer=");
					para.append(Uri.encode(referer));
					para.append("&no=").append(replyNo);
					para.append("&comm=").append(Uri.encode(content));
					para.append("&emotion=").append(Uri.encode("( ﾟ∀ﾟ)"));
					para.append("&gesture=").append(Uri.encode(" ＜"));
					para.append("&pushpost_passwd=123");
					// The referer is also passed as the second argument to
					// Downloader.startDownload.
					Downloader.startDownload(pp_callback, para.toString(), referer);
				}
				else {
					PostData.PostStructure post = new PostData.PostStructure();
					post.replyNo = replyNo;
					post.url = referer;
					post.name = name;
					post.content = content;
					post.handler = pp_callback;
					PostData.postPushPost(post);
				}
			}
			break;
		}
	}
	private Msger pp_callback = new Msger(new Msger.MsgerCallBack() {
		@Override
		public void doMsg(int what, Object data) {
			switch(what){
			// The success codes from both sending paths share one branch, which clears both
			// fields.
			case Downloader.DOWNLOAD_DOWNLOADED: case PostData.RESULT_FINISHED:
				Toast.makeText(getActivity(), R.string.inf_postsent, Toast.LENGTH_LONG).show(); 
				et_content.setText(R.string.txt_empty);
				et_name.setText(R.string.txt_empty);
				break;
			case Downloader.DOWNLOAD_EXCEPTION: case PostData.RESULT_EXCEPTION:Toast.makeText(getActivity(), R.string.inf_sendpostfail, Toast.LENGTH_LONG).show(); break;}
			// Dismissal runs for every message code, including codes no case matches.
			wait.dismiss();
		}
	});
}
