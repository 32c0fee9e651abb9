/*
 * Turns one page of parsed posts into list rows, with a title, HTML text, date, e-mail, push
 * summary and thumbnail for each. Post text is rendered through a shared HtmlSpanCache. Its link
 * and reply taps go to LinkOpener and ReplyListener, and both set ignoreClick so that onClick
 * skips the next row click. Thumbnails are fetched by ThumbLoader, decoded by DecodeTask into the
 * bitmaps array shared with the post, and drawn only if the image view still carries the same
 * position tag.
 */
package hk.zalnovan.komicareader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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
import hk.zalnovan.komicareader.HiddenPosts;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.parser.PostData;
import hk.zalnovan.komicareader.parser.PushPostData;
import hk.zalnovan.komicareader.parser.TypedPostData;

public final class ContentAdapter extends ArrayAdapter implements View.OnClickListener {
	public ContentAdapter(Context context, PostData post) {
		super(context, R.layout.contentlistview);
		dialog = new AlertDialog.Builder(context).create();
		this.context = context;
		
		url = post.url;
		titles = post.title;
		// Push data is read only from a PushPostData; for any other post these fields stay null,
		// and rows then show the hide/show button.
		pushPosts = post instanceof PushPostData ? ((PushPostData)post).pushPost : null;
		pushPostCounts = post instanceof PushPostData ? ((PushPostData)post).pushPostCount : null;
		emails = post instanceof PushPostData ? ((PushPostData)post).email : null;
		spanCache = new HtmlSpanCache(post.getOriginText(), post instanceof TypedPostData);
		// The post keeps the span cache as its loader, so the post and this adapter render through
		// the same cache.
		post.loader = spanCache;
		spanCache.setOtherHandler(new LinkOpener(this, context));
		spanCache.setReplyHandler(new ReplyListener(this, post));
		
		threadIds = post.threadid;
		// With thumbnails turned off, thumbUrls stays null and every row's image is hidden.
		thumbUrls = Settings.showThumbnail ? post.thumbUrl : null;
		// A new array, one slot per post, that replaces any bitmaps the post held before; the
		// adapter, ThumbLoader and DecodeTask all use this same array.
		post.bitmaps = new Bitmap[titles.length];
		
		authors = post.author;
		dates = post.date;
		bitmaps = post.bitmaps;
		referer = post.url;
	}
	
	public ContentAdapter(Context context, PostData post, Integer[] positions) {
		this(context, post);
		// Shows only a subset of posts: row i shows post positions[i], so with {3, 7} the second
		// row shows post 7.
		this.positions = positions;
	}
	
	/**
	 * A single dialog reused by the push-content and reply popups.
	 */
	AlertDialog dialog;
	private ContentListener listener;
	Bitmap[] bitmaps;
	private Context context;
	private Integer[] positions;
	private String url;
	private String[] titles = null, thumbUrls = null, authors = null,
			threadIds = null,
			dates = null, pushPosts = null, emails = null;
	private int[] pushPostCounts = null;
	String referer;
	/**
	 * Set by link handlers so the click that follows a link tap does not also count as a post
	 * click.
	 */
	boolean ignoreClick = false; 
	HtmlSpanCache spanCache;
	
	/**
	 * Scales by density, then caps the width at screenWidth and keeps the aspect ratio. For
	 * example, 400x300 at scale 1 with a max of 200 becomes 200x150. A null bitmap leaves the
	 * layout params as they are.
	 */
	static void fitImage(Bitmap bitmap, ImageView iv) {
		if (bitmap != null) {
			int w = (int) (bitmap.getWidth() * AppEntry.density);
			int h = (int) (bitmap.getHeight() * AppEntry.density);
			if (w > AppEntry.screenWidth) {
				h /= (float) w / AppEntry.screenWidth;
				w = AppEntry.screenWidth;
			}
			ViewGroup.LayoutParams param = iv.getLayoutParams();
			param.width = w;
			param.height = h;
		}
	}

	public final void setListener(ContentListener l) {
		listener = l;
	}

	@Override
	public final int getCount() {
		return positions == null ? titles.length : positions.length;
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup p) {
		RelativeLayout item;
		if (positions != null)
		    pos = positions[pos];
		if (convertView != null)
			item = (RelativeLayout) convertView;
		else {
			item = (RelativeLayout) ((Activity) context)
					.getLayoutInflater()
					.inflate(R.layout.contentlistview, null);
			RowHolder h = new RowHolder();
			h.title = (TextView) item.findViewById(R.id.tv_title);
			h.content = (TextView) item.findViewById(R.id.tv_content);
			h.image = (ImageView) item.findViewById(R.id.iv_image);
			h.overflow = (ImageView) item.findViewById(R.id.iv_overflow);
			h.date = (TextView) item.findViewById(R.id.tv_date);
			h.quickPushPost = (TextView) item.findViewById(R.id.tv_quickPushpost);
			h.contentLayout = (RelativeLayout) item.findViewById(R.id.rl_content);
			h.showHideButton = (Button) item.findViewById(R.id.btn_show_hide_post);
			h.email = (TextView) item.findViewById(R.id.tv_email);
			// E-mail text is linkified only when the HTML viewer is available.
			if (!AppEntry.noHtmlViewer)
				h.email.setAutoLinkMask(Linkify.WEB_URLS);
			item.setTag(h);

			ImageView ivDetail = (ImageView) item.findViewById(R.id.iv_detail);
			// The detail toggle is attached only when details start hidden; otherwise the date is
			// always shown and the toggle icon is removed.
			if (!Settings.defaultShowDetail)
				ivDetail.setOnClickListener(new DetailToggle(this, h));
			else {
				ivDetail.setVisibility(View.GONE);
				h.date.setVisibility(View.VISIBLE);
			}
			h.quickPushPost.setOnClickListener(new PushContentListener(this));
			h.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			h.content.setOnClickListener(this);
			h.content.setMovementMethod(LinkMovementMethod.getInstance());
			h.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			h.title.setSelected(true);
			h.image.setOnClickListener(this);
			h.overflow.setOnClickListener(this);
			h.showHideButton.setOnClickListener(this);
		}
		RowHolder h = (RowHolder) item.getTag();

		TextView title = h.title;
		RelativeLayout content = h.contentLayout;
		TextView text = h.content;
		TextView qpp = h.quickPushPost;
		ImageView img = h.image;
		ImageView overflow = h.overflow;
		TextView date = h.date;
		Button btnSHP = h.showHideButton;
		TextView email = h.email;

		// Each clickable view carries the post index so that onClick and ThumbLoader can recover
		// it after views are recycled; the image tag must be set before ThumbLoader reads it
		// below.
		item.setTag(R.id.listposition, pos);
		text.setTag(pos);
		title.setTag(pos);
		img.setTag(pos);
		overflow.setTag(pos);
		btnSHP.setTag(pos);
		
		qpp.setVisibility(View.GONE);
		if (pushPosts != null) {
			btnSHP.setVisibility(View.GONE);
			if (pushPosts[pos] != null) {
				qpp.setVisibility(View.VISIBLE);
				// The tag holds the rendered push text, which PushContentListener shows in the
				// dialog.
				qpp.setTag(Html.fromHtml(pushPosts[pos]));
				qpp.setText(pushPostCounts[pos] + "推");
				btnSHP.setVisibility(View.GONE);
			}
		} else {
			btnSHP.setVisibility(View.VISIBLE);
			if (HiddenPosts.isHidden(url, threadIds[pos])) {
				btnSHP.setText("+");
				content.setVisibility(View.GONE);

				// A hidden post shows only its title bar and "+" button; the rest of the row is
				// left as it is.
				return item;
			} else
				btnSHP.setText("-");
		}

		if (emails != null && emails[pos] != null) {
			email.setText(emails[pos]);
			email.setVisibility(View.VISIBLE);
		} else
			email.setVisibility(View.GONE);

		content.setVisibility(View.VISIBLE);
		text.setText("--LOADING--");
		// The placeholder text stays until the span cache fills in the post body.
		spanCache.showText(pos, text);

		title.setText(this.titles[pos] + " - No." + threadIds[pos]);

		date.setText("on " + dates[pos] + " by " + authors[pos]);
		if (!Settings.defaultShowDetail)
			date.setVisibility(View.GONE);

		// 显示image
		if (thumbUrls != null && thumbUrls[pos] != null) {
			img.setVisibility(View.VISIBLE);
			// The marker "error" in place of a URL shows an alert icon and makes no request.
			if (thumbUrls[pos].equals("error"))
				img.setImageResource(android.R.drawable.ic_dialog_alert);
			else {
				boolean fetch = false;
			    // A bitmap that is missing or already recycled is fetched again.
			    if (bitmaps[pos] != null) {
			        if (!bitmaps[pos].isRecycled()) {
			            img.setImageBitmap(bitmaps[pos]);
			            fitImage(bitmaps[pos], img);
			        } else
			            fetch = true;
			    } else
			        fetch = true;
				if (fetch) {
					boolean addDomain = !thumbUrls[pos].startsWith("http");
					String thumb = thumbUrls[pos];
					String domain = thumbUrls[pos].startsWith("//") ? "http:"
							: referer;

					new ThumbLoader(this, img, addDomain ? domain + thumb
							: thumb);
					// The refresh icon stays until ThumbLoader swaps in the bitmap or an alert
					// icon.
					img.setImageResource(AppEntry.refreshIconId);
				}
			}

		} else
			img.setVisibility(View.GONE);

		return item;
	}

	@Override
	public final void onClick(View v) {
		if (ignoreClick) {
			ignoreClick = false;
		} else if (listener != null) {
			int pos = (Integer) v.getTag();
			// Button and ImageButton taps go to onButtonClick with the view id; text and ImageView
			// taps (thumbnail, overflow) go to onPostClick.
			if (v instanceof Button || v instanceof ImageButton)
				listener.onButtonClick(pos, v.getId());
			else
				listener.onPostClick(pos);
		}
	}
}
