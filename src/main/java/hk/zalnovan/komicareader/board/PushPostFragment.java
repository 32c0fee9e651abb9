/*
 * Shows a post's existing push comments and a form for adding one, then sends the form.
 * newInstance stores the comment HTML, reply number and referer in the arguments, onViewCreated
 * reads them back and wires the views, and the submit click picks one of two ways to send. Either
 * way the reply arrives through the shared handler, whose PushPostCallback reports the result,
 * clears the inputs on success and closes the sending dialog that onClick opened.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.update.RemoteFetcher;

public final class PushPostFragment extends Fragment implements View.OnClickListener {

    /**
     * Built with the fragment itself, so results reach this same fragment's views and dialog.
     */
    private MessageHandler handler = new MessageHandler(
            new PushPostCallback(this));

    /**
     * Package-visible so PushPostCallback can dismiss the dialog and clear the inputs.
     */
    AlertDialog sendingDialog;
    EditText nameInput, contentInput;
    private String replyNo;

    private String referer;

    /**
     * Any argument may be null; a null content shows a fixed placeholder and a null referer takes
     * the form-post path in onClick.
     */
    public static Fragment newInstance(String ppContent, String replyNo,
            String referer) {
        Fragment f = new PushPostFragment();
        Bundle args = new Bundle();
        args.putString("content", ppContent);
        args.putString("replyNo", replyNo);
        args.putString("referer", referer);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swipe_pushpost, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created here but shown only when a send starts.
        sendingDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.inf_sendingout).create();

        Bundle args = getArguments();
        String ppContent = args.getString("content");
        this.replyNo = args.getString("replyNo");
        this.referer = args.getString("referer");

        TextView txt = (TextView) view.findViewById(R.id.txt_pushpost);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        contentInput = (EditText) view.findViewById(R.id.et_content);
        TextView leftWord = (TextView) view.findViewById(R.id.txt_leftWord);
        contentInput.addTextChangedListener(new ReplyTextWatcher(this,
                leftWord));

        Button submit = (Button) view.findViewById(R.id.btn_submit);
        RelativeLayout ppLayout = (RelativeLayout) view
                .findViewById(R.id.layout_pp);
        submit.setOnClickListener(this);

        if (ppContent == null) {
            txt.setText("無推文");
        } else {
            // Content is treated as HTML, so its tags render as formatting.
            txt.setText(Html.fromHtml(ppContent));
        }

        // Set up function to show the pushpost form
        ((TextView) view.findViewById(R.id.addpp_link))
                .setOnClickListener(new LinkClickListener(
                        this,
                        ppLayout,
                        (TextView) view.findViewById(R.id.addpp_link)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_submit:
            String name = nameInput.getText().toString();
            String content = contentInput.getText().toString();

            // Empty content shows a prompt and sends nothing; the dialog is not shown.
            if (content.length() == 0) {
                Toast.makeText(getActivity(),
                        R.string.inf_contentplz, Toast.LENGTH_SHORT).show();

            } else {
                // Shown before either send path; only the callback closes it.
                sendingDialog.show();

                // For referers on one particular host the comment goes out as a single fetched URL
                // whose query carries the fields, with the referer sent alongside.
                if (referer != null && referer.contains("2nyan.org")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(referer);
                    builder.append("?mode=module&");
                    builder.append("load=mod_pushpost&");
                    builder.append("ajax=1&");
                    // Values go through Uri.encode so spaces, ampersands and non-ASCII text
                    // survive in the query; the reply number is appended as is.
                    builder.append("refer=").append(Uri.encode(referer));
                    builder.append("&no=").append(replyNo);
                    builder.append("&comm=").append(Uri.encode(content));
                    builder.append("&emotion=")
                            .append(Uri.encode("( ﾟ∀ﾟ)"));
                    builder.append("&gesture=").append(Uri.encode(" ＜"));
                    builder.append("&pushpost_passwd=")
                            .append("123");
                    RemoteFetcher.fetchWithReferer(handler, builder.toString(), referer);
                } else {
                    // Form the PP and send it
                    PostData post = new PostData();
                    // Other referers get a PostData holding the fields and the handler, handed to
                    // PostSender.
                    post.replyNo = replyNo;
                    post.url = referer;
                    post.name = name;
                    post.content = content;
                    post.handler = handler;

                    PostSender.sendPushPost(post);
                }
            }
            break;
        }
    }
}
