/*
 * Inflates the footer row with its three buttons and sends each click to the listener by the
 * button's view id. The public constructors differ only in labels: the paging form sets the right
 * button to next page, and the other sets back and bookmark. Any text they do not set keeps the
 * layout's value.
 */
package hk.zalnovan.komicareader.Widgets;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import hk.zalnovan.komicareader.R;

public class FooterControl implements View.OnClickListener
{
    private View view;
    private Button left,middle,right;
    private OnButtonClickListener obcl;
    private FooterControl(Context c)
    {
        view = ((Activity) c).getLayoutInflater().inflate(R.layout.lastitem, null);
        left = (Button) view.findViewById(R.id.btn_left);
        left.setOnClickListener(this);
        middle = (Button) view.findViewById(R.id.btn_middle);
        middle.setOnClickListener(this);
        right = (Button) view.findViewById(R.id.btn_right);
        right.setOnClickListener(this);
    }
    public FooterControl(Context c,int page,OnButtonClickListener listener)
    {
        this(c);
        obcl = listener;
        right.setText(R.string.btn_nextpage);
    }
    public FooterControl(Context c,OnButtonClickListener listener)
    {
        this(c);
        obcl =listener;
        left.setText(R.string.itf_back);
        right.setText(R.string.inf_bookmark);
    }

    @Override
    public void onClick(View arg0)
    {
        // Forwards the button's id; the listener given to the constructor must not be null.
        obcl.onClick(arg0.getId());
    }
    
    public View getView()
    {
        return view;
    }
    
    public void setVisibie(boolean show){
        if(show){
            view.setVisibility(View.VISIBLE);
        }else{
            // GONE also frees the space the footer took in the list.
            view.setVisibility(View.GONE);
        }
    }
    
    public static interface OnButtonClickListener
    {
        public void onClick(int id);
    }
}
