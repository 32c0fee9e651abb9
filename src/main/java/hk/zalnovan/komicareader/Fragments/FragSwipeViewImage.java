/*
 * Shows one MyImageView for the image URL passed in the arguments, with a save button that copies
 * that image's cached file into the save directory on a background task. The owning code controls
 * the view through markDestroy, which recycles it, and setImageViewVisible, which toggles its
 * drawing; getMiv exposes it for other use. The isDestroyed flag is written into the saved
 * instance state.
 */
package hk.zalnovan.komicareader.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.FilePathHelper;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.MyImageView;

import java.io.File;

public class FragSwipeViewImage extends Fragment {
	/**
	 * The URL is kept in the arguments so it survives when the fragment is recreated.
	 */
	public static Fragment newInstance(String imgUrl){
		Fragment frag = new FragSwipeViewImage();
		Bundle b = new Bundle();
		b.putString("imgUrl", imgUrl);
		frag.setArguments(b);
		return frag;
	}
	@Override
	public void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out);
		out.putBoolean("isDestroyed", isDestroyed);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.swipe_image,null);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final String imgUrl = getArguments().getString("imgUrl");
		// With a null URL no image view is built and the save button gets no listener, so miv
		// stays null.
		if(imgUrl!=null){
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.imagearea);
				miv = new MyImageView(getActivity(), imgUrl);
				ImageButton save = (ImageButton)view.findViewById(R.id.savebtn);
				save.setOnClickListener(new View.OnClickListener(){
					@Override public void onClick(View v) {
						saveImg();
					}});
				ll.addView(miv);
		}
	}
	private MyImageView miv;
	private boolean isDestroyed = false;
	/**
	 * After this call miv is null, so setImageViewVisible does nothing and getMiv returns null.
	 */
	public void markDestroy(){
		isDestroyed = true;
		if(miv!=null){miv.recycle();miv=null;}
	}
	public void setImageViewVisible(boolean value){
		if(miv!=null) miv.isDrawing(value);
	}
	public MyImageView getMiv(){return miv;}
	private void saveImg(){
		// Saving requires Setting.saveOnSD; without it only a toast is shown.
		if(!Setting.saveOnSD) Toast.makeText(getActivity(), "你的手機上必須裝有記憶卡才能轉存圖片!",Toast.LENGTH_SHORT).show();
		else {
			Toast.makeText(getActivity(), "轉存圖片中，請稍候...", Toast.LENGTH_SHORT).show(); 
			AsyncTask<Void,Void,Boolean> saveImgTask = new AsyncTask<Void,Void,Boolean>(){
				private File path;
				private Throwable exception;
				@Override
				protected Boolean doInBackground(Void... arg0) {
					try{
						String ur = getMiv().getUrl();
						// The file name is the hex hash of the URL plus everything from its last
						// '.', so "…/a.jpg" gives a hex string plus ".jpg", and the same URL
						// always maps to the same name. A URL with no '.' makes substring(-1)
						// throw; that error is caught like any other, including a missing cached
						// file, and is reported as a failure.
						String str = Integer.toHexString(ur.hashCode())+ur.substring(ur.lastIndexOf('.'));
						path = new File(FilePathHelper.savedir,str);
						hk.zalnovan.komicareader.System.copyFile(new File(CacheManager.getCachedPath(ur)), path);
						return true;
					} catch(Throwable e){
						exception = e;
					}
					return false;
				}
				@Override
				protected void onPostExecute(Boolean result){
					if(result) Toast.makeText(getActivity(),"圖片成功被儲存於：\n"+path,Toast.LENGTH_SHORT).show();
					else {
						exception.printStackTrace();
						Toast.makeText(getActivity(),"圖片儲存失敗！",Toast.LENGTH_SHORT).show();
					}
				}
			};
			saveImgTask.execute();
		}
	}
}
