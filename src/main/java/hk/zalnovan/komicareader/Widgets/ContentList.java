/*
 * Binds a list of forum posts or topics from a Data container to rows. Each row shows a title, a
 * rendered body, an author and date line, an optional thumbnail, and either a push-post count or a
 * hide toggle. The constructor shares the container's arrays and wraps its content in a
 * SpannableHandler whose link handlers open URLs or show a quoted reply. getView reuses rows
 * through the ViewContainer held in each row's tag and stamps every clickable child with the row's
 * data index. Clicks go through onClick to an OnItemClickListener, and AsyncDL fetches thumbnails
 * missing from the shared bitmap cache, painting them only on a row that still shows the same
 * index.
 */
package hk.zalnovan.komicareader.Widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.Parsers.Data;
import hk.zalnovan.komicareader.Parsers.DataPost;
import hk.zalnovan.komicareader.Parsers.DataTopicList;
import hk.zalnovan.komicareader.Parsers.TextUtils;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;

public class ContentList extends ArrayAdapter<Spanned> implements View.OnClickListener
{
    /**
     * Optional map from displayed row to data index; when set, getCount uses its length and
     * getView reads the data index from it.
     */
    private Integer[] filter;
    private String[] threadid;
    private String[] thumburl;
    private String[] title;
    private String[] pushpost;
    private String[] author;
    private String[] date;
    private String url;
    
    /**
     * Counts parallel to pushpost, read only where the matching pushpost entry is non-null.
     */
    private int[] pushpostCount;
    
    private SpannableHandler processor;
    
    private Context context;
    
    private OnItemClickListener ocl;
    /**
     * Raised by both link handlers so that the click a link tap also delivers to the content
     * view's onClick is swallowed once instead of opening the row.
     */
    private boolean clickedLink = false;
    /**
     * One dialog reused for quoted replies and push-post text; each use resets its title and
     * message before showing it.
     */
    private AlertDialog quote;
    /**
     * Same array as the container's thumb, so decoded bitmaps stay with the container; indexed by
     * data position, not by displayed row.
     */
    private Bitmap[] cached;
    private String referee;
    /**
     * Holds a row's child views in the row's plain tag, so a reused row skips the findViewById
     * lookups.
     */
    private class ViewContainer
    {
        public TextView title;
        public TextView content;
        public ImageView image;
        public ImageView menu;
        public TextView date;
        public TextView quickPushPost;
        public RelativeLayout contentLayout;
        public Button showHide;
    }
    
    public ContentList(Context context,Data container)
    {
        super(context, R.layout.contentlistview);
        quote=new AlertDialog.Builder(context).create();
        this.context = context;
        url = container.url;
        title = container.title;
        // Push posts only exist for DataPost; null here makes getView show the hide toggle
        // instead.
        pushpost=container instanceof DataPost?((DataPost)container).pushPost:null;
        pushpostCount=container instanceof DataPost?((DataPost)container).pushPostCount:null;
        processor = new SpannableHandler(container.getContent(),container instanceof DataTopicList);
        // The handler replaces the container's content, so later readers of the container go
        // through the same processor.
        container.content = processor;
        processor.setLinkHandler(new SpannableHandler.LinkHandler()
        {
            @Override
            public void handleClick(String url)
            {
                try
                {
                    // The flag is raised before the activity starts, so it stays set even when no
                    // app handles the link and the exception is ignored.
                    clickedLink = true;
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e){}
            }
        });
        processor.setReferHandler(new SpannableHandler.LinkHandler()
        {
            @Override
            public void handleClick(String url)
            {
                clickedLink = true;
                // Only the digits of the reference are kept; a reference that yields "0" shows
                // nothing.
                String pos = TextUtils.extractNum(url);
                if(!pos.equals("0"))
                {
                    // replyPos is keyed by the hash of the number string and gives that reply's
                    // index in the processor's content.
                    int idx = container.replyPos.get(pos.hashCode());
                    quote.setTitle("留言"+url);
                    quote.setMessage(processor.getContent(idx));
                    quote.show();
                }
            }
        });
        threadid = container.threadid;
        // With thumbnails switched off this stays null, and getView hides every image view.
        thumburl = Setting.showthumbnail ? container.thumbUrl : null;
        // A fresh cache sized to the number of titles, so any bitmaps the container held before
        // are no longer reachable through it.
        container.thumb = new Bitmap[title.length];
        author = container.author;
        date = container.date;
        cached = container.thumb;
        // Base put in front of thumbnail paths that carry no scheme, and passed to the downloader
        // with each request.
        referee = container.url;
    }
    
    public ContentList(Context context,Data container,Integer[] filter)
    {
        // Same as the two-argument form, plus a row filter whose entries must be valid data
        // indices.
        this(context,container);
        this.filter = filter;
    }
    
    public int getCount()
    {
        if(filter==null)
            return title.length;
        else
            return filter.length;
    }
    
    public View getView(int position, View cv, ViewGroup vg)
    {
        // From here on position is the data index, which every tag and array lookup below uses.
        if(filter!=null)
            position = filter[position];
        
        RelativeLayout ll;
        if(cv!=null)
        {
            ll = (RelativeLayout) cv;
        }
        else
        {
            ll = makeNewView();
        }
        
        ViewContainer con = (ViewContainer) ll.getTag();
        
        TextView v_title = con.title;
        RelativeLayout rl_content = con.contentLayout;
        TextView v_content = con.content;
        TextView v_quickPushPost = con.quickPushPost;
        ImageView i_attimg = con.image;
        ImageView i_menuflow = con.menu;
        TextView v_date = con.date;        
        Button btn_showHide = con.showHide;
        
        // The position goes under a key so that it does not replace the ViewContainer held in the
        // plain tag.
        ll.setTag(R.id.listposition,position);
        v_content.setTag(position);
        v_title.setTag(position);
        i_attimg.setTag(position);
        i_menuflow.setTag(position);
        btn_showHide.setTag(position);
        
        // Reset first, because a reused row keeps the visibility of the row it showed before.
        v_quickPushPost.setVisibility(View.GONE); 
        if(pushpost!=null)
        {
            btn_showHide.setVisibility(View.GONE);
            if(pushpost[position]!=null)
            {
                v_quickPushPost.setVisibility(View.VISIBLE);
                // The rendered push text rides in the tag for the click listener set in
                // makeNewView.
                v_quickPushPost.setTag(Html.fromHtml(pushpost[position]));
                v_quickPushPost.setText(pushpostCount[position]+"推");
                btn_showHide.setVisibility(View.GONE);
            }
        }
        else
        {
            btn_showHide.setVisibility(View.VISIBLE);
            // A hidden post keeps only its header and toggle; returning here skips binding the
            // body, date and thumbnail.
            if(DBManager.HiddenPost.isHidden(url, threadid[position]))
            {
                btn_showHide.setText("+");
                rl_content.setVisibility(View.GONE);
                return ll;
            }
            else
                btn_showHide.setText("-");
        }
        
        rl_content.setVisibility(View.VISIBLE);
        
        // Replaces text left over from whichever row this reused view showed before.
        v_content.setText("--LOADING--");
        processor.getContent(position,v_content);
        v_title.setText(title[position] + " - No." + threadid[position]);
        
        v_date.setText("on "+date[position]+" by "+author[position]);
        // With details off, every bind hides the date again, so a toggle from the detail button
        // lasts only until the row is rebound.
        if(!Setting.defaultShowDetail)
            v_date.setVisibility(View.GONE);
        
        if(thumburl!=null&&thumburl[position]!=null)
        {
            i_attimg.setVisibility(View.VISIBLE);
            // "error" marks a thumbnail that gets the alert icon without any download.
            if(!thumburl[position].equals("error"))
            {
                boolean doDownload = false;
                if(cached[position]!=null)
                {
                    // A recycled bitmap can no longer be drawn, so it is fetched again like a
                    // missing one.
                    if(!cached[position].isRecycled())
                    {
                        i_attimg.setImageBitmap(cached[position]);
                        setImgViewSize(cached[position],i_attimg);
                    }
                    else
                    {
                        doDownload = true;
                    }
                }
                else
                {
                    doDownload = true;
                }
                if(doDownload)
                {
                    // Paths with a scheme are used as they are; a path starting with // gets
                    // "http:" in front, and any other path is appended to the page URL in referee.
                    boolean addHttp = !thumburl[position].contains("://");
                    String urlHead = thumburl[position].startsWith("//")?"http:":referee;
                    new AsyncDL(i_attimg,addHttp?(urlHead + thumburl[position]):thumburl[position]);
                    // The refresh icon stays until AsyncDL replaces it with the bitmap or the
                    // alert icon.
                    i_attimg.setImageResource(AppEntry.refreshIconId);
                }
            }
            else
            {
                i_attimg.setImageResource(android.R.drawable.ic_dialog_alert);
            }
        }
        else
        {
            i_attimg.setVisibility(View.GONE);
        }
        
        return ll;
    }
    /**
     * Builds a row and wires its listeners once; getView only rebinds data, so these listeners
     * read the row through tags rather than a captured position.
     */
    private RelativeLayout makeNewView()
    {
        // The context must be an Activity, since its inflater builds the row.
        RelativeLayout ll = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.contentlistview, null);
        ViewContainer vc = new ViewContainer();
        vc.title = (TextView) ll.findViewById(R.id.tv_title);
        vc.content = (TextView) ll.findViewById(R.id.tv_content);
        vc.image = (ImageView) ll.findViewById(R.id.iv_image);
        vc.menu = (ImageView) ll.findViewById(R.id.iv_overflow);
        vc.date = (TextView) ll.findViewById(R.id.tv_date);
        vc.quickPushPost = (TextView) ll.findViewById(R.id.tv_quickPushpost);
        vc.contentLayout = (RelativeLayout) ll.findViewById(R.id.rl_content);
        vc.showHide=(Button) ll.findViewById(R.id.btn_show_hide_post);
        ll.setTag(vc);
        ImageView detailBtn = (ImageView) ll.findViewById(R.id.iv_detail);
        // With details off by default, the detail button toggles this row's date line; otherwise
        // the button is hidden and the date always shows.
        if (!Setting.defaultShowDetail)
            detailBtn.setOnClickListener(new View.OnClickListener()
            {
                private TextView dateView = vc.date;
                
                @Override
                public void onClick(View arg0)
                {
                    dateView.setVisibility(dateView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        else
        {
            detailBtn.setVisibility(View.GONE);
            vc.date.setVisibility(View.VISIBLE);
        }
        vc.quickPushPost.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                quote.setTitle(R.string.itf_pushContent);
                // The tag holds the Spanned that getView set for this row.
                quote.setMessage((Spanned)v.getTag());
                quote.show();
            }
        });
        vc.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, Setting.textsize);
        vc.content.setOnClickListener(this);
        // Makes the link spans in the body respond to taps, which run the handlers set in the
        // constructor.
        vc.content.setMovementMethod(LinkMovementMethod.getInstance());
        vc.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Setting.textsize);
        vc.title.setSelected(true);
        vc.image.setOnClickListener(this);
        vc.menu.setOnClickListener(this);
        vc.showHide.setOnClickListener(this);
        return ll;
        
    }
    /**
     * Sizes the image view to the bitmap in device pixels, shrinking both sides by the same factor
     * when it is wider than the screen. For example, 500x250 at density 2 gives 1000x500, and on a
     * 500-pixel-wide screen a factor of 2 brings it back to 500x250. A null bitmap leaves the view
     * as it is.
     */
    private void setImgViewSize(Bitmap bmp, ImageView iv)
    {
        if (bmp != null)
        {
            int scaledWidth = (int) (bmp.getWidth() * AppEntry.density), scaledHeight = (int) (bmp
                    .getHeight() * AppEntry.density);
            if (scaledWidth > AppEntry.screenWidth)
            {
                float factor = (float) scaledWidth / AppEntry.screenWidth;
                scaledWidth = AppEntry.screenWidth;
                scaledHeight = (int) (scaledHeight / factor);
            }
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            lp.width = scaledWidth;
            lp.height = scaledHeight;
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener l)
    {
        ocl = l;
    }
    
    /**
     * Every clickable child carries its data index as its tag. Buttons and image buttons, such as
     * the hide toggle, report the index together with their view id; other views report only the
     * index.
     */
    @Override
    public void onClick(View v)
    {
        // A click that follows a link tap only clears the flag.
        if (clickedLink)
            clickedLink = false;
        else if (ocl != null)
        {
            int id = ((Integer) v.getTag()).intValue();
            if (v instanceof Button ||v instanceof ImageButton)
                ocl.onFuncBarBtnClick(id, v.getId());
            else
                ocl.onItemClick(id);
        }
    }
    
    /**
     * Downloads one thumbnail for the data index the image view is tagged with when this object is
     * created, so getView must set the tag first.
     */
    private class AsyncDL implements Msger.MsgerCallBack
    {
        private ImageView iv;
        private int pos;
        private Msger msg;
        
        public AsyncDL(ImageView iv, String url)
        {
            this.iv = iv;
            pos = (Integer) iv.getTag();
            msg = new Msger(this);
            Downloader.startDownloadImg(msg, url, referee);
        }
        
        @Override
        public void doMsg(int i, Object bundle)
        {
            if (iv != null)
                switch (i)
                {
                    // image downloaded: decode it off the UI thread
                    case Downloader.DOWNLOAD_DOWNLOADED:
                        final byte[] img = (byte[]) bundle;
                        new Thread(new Runnable()
                        {
                            
                            @Override
                            public void run()
                            {
                                try
                                {
                                    cached[pos] = BitmapFactory.decodeByteArray(img, 0, img.length);
                                    msg.run(7);
                                }
                                catch (Throwable x)
                                {
                                    // A failed decode is reported like a failed download, which
                                    // shows the alert icon.
                                    msg.run(Downloader.DOWNLOAD_EXCEPTION, null);
                                }
                            }
                        }).start();
                        break;
                    // decoded: show it only if the view still belongs to this position
                    case 7:
                        if (((Integer) iv.getTag()) == pos)
                        {
                            iv.setImageBitmap(cached[pos]);
                            setImgViewSize(cached[pos], iv);
                        }
                        break;
                    case Downloader.DOWNLOAD_EXCEPTION:
                    case Downloader.DOWNLOAD_NOTFOUND:
                        // Skipped when the view now shows another row.
                        if (((Integer) iv.getTag()) == pos)
                            iv.setImageResource(android.R.drawable.ic_dialog_alert);
                        break;
                }
        }
    }

    /**
     * Callback for row clicks; the positions passed are data indices, already mapped through the
     * filter.
     */
    public static interface OnItemClickListener
    {
        public void onItemClick(int position);
        public void onFuncBarBtnClick(int position, int viewId);
        public void onReferClick(String url);
    }

    public static int refresh_resourceId;
}
