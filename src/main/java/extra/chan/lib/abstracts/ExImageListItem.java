/*
 * Shows one list row made of a thumbnail slot and a single-line label that ends in an ellipsis
 * when too long, and loads the thumbnail from a file on a background task. The slot starts as a
 * spinner at child index 0. When the task finishes, the spinner is replaced at that index by the
 * decoded image, or by a grey placeholder label if decoding failed, and the listener is told
 * through onImageLoaded. Clicks report the row's integer tag, and stopLoadImage switches off both
 * decoding and the view swap for every loader of this item.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import extra.chan.lib.utils.ResolutionHandler;
import extra.chan.lib.utils.Theme;

import java.io.File;

import org.json.JSONObject;

public class ExImageListItem extends LinearLayout{
	private Context context;

	private ExLabel tv;
	private Listener listener;
	private float imgW;
	private JSONObject dataObj = new JSONObject();
	/**
	 * Shared with every ImageLoader of this item; nothing here sets it back to true after
	 * stopLoadImage.
	 */
	private boolean isLoadImage = true;
	
	public ExImageListItem(Context context, int tag, String label, Listener listener){
		super(context);
		this.context = context;
		this.listener = listener;
		
		setOrientation(HORIZONTAL);
		
		try{
			// The thumbnail slot is a square one tenth of the screen wide, and both setMaxWidth
			// and the decode size derive from it.
			imgW = ResolutionHandler.getWByPercentage(0.1f);
			
			setTag(tag);
			setBackgroundColor(Theme.listItemBgColor);
			setOnClickListener(onclick);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)imgW, (int)imgW);
			lp.gravity = Gravity.CENTER;
			
			ProgressBar progressbar = new ProgressBar(this.context);
			int padding = (int)(imgW * 0.1f);
			progressbar.setPadding(padding, padding, padding, padding);
			addView(progressbar, lp);
			
			
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			
			tv = new ExLabel(this.context, label);
			tv.setSingleLine();
			tv.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			addView(tv, lp);
			
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}
	
	public void setData(JSONObject obj){
		dataObj = obj;
	}
	
	public JSONObject getData(){
		return dataObj;
	}
	
	/**
	 * Leaves room for the label's side padding and the thumbnail; e.g. w 720 with padding 20 and
	 * imgW 72 gives the label at most 608.
	 */
	public void setMaxWidth(int w){
		w = (int)(w - (ResolutionHandler.getPaddingW() * 2) - imgW);
		tv.setMaxWidth(w);
	}
	
	private OnClickListener onclick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(listener != null){
				try{
					listener.onClick((Integer) getTag());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	public interface Listener{
		public void onClick(int i);
		public void onImageLoaded(int i);
	}
	
	public void loadImage(File file){
		try{
			ImageLoader loader = new ImageLoader(file);
			loader.execute();
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}
	
	public void stopLoadImage(){
		isLoadImage = false;
	}
	
	class ImageLoader extends AsyncTask<Void, Void, Bitmap>{
		private File file;
		private boolean isTooLarge = false;
		public ImageLoader(File file){
			this.file = file;
		}
		
		@Override
		protected void onPostExecute(Bitmap img_result) {
			// Once loading has been stopped, the views are left alone and the listener is not
			// called.
			if(isLoadImage){
				try{
					if(img_result != null){
						// Replaces the spinner only while it is still at index 0, so a second
						// finished load does not remove an image already shown.
						if(getChildAt(0) instanceof ProgressBar){
							removeViewAt(0);
							
							LinearLayout.LayoutParams lp;
							// The image gets a 10% margin on each side inside the imgW square;
							// e.g. imgW 72 gives padding 7 and a 58-pixel image.
							int padding = (int)(imgW * 0.1f);
							int w = (int)imgW - padding * 2;
							lp = new LinearLayout.LayoutParams(w, w);
							lp.gravity = Gravity.CENTER;
							lp.setMargins(padding, padding, padding, padding);
							ImageView iv = new ImageView(context);
							iv.setAdjustViewBounds(true);
							iv.setImageBitmap(img_result);
					        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							iv.setLayoutParams(lp);
							addView(iv, 0);
							
						}
					}else{
						// Only a decode failure swaps in the placeholder; an empty file or a
						// stopped load leaves the spinner showing.
						if(isTooLarge && getChildAt(0) instanceof ProgressBar){
							removeViewAt(0);
							
							LinearLayout.LayoutParams lp;
							int padding = (int)(imgW * 0.1f);
							int w = (int)imgW - padding * 2;
							lp = new LinearLayout.LayoutParams(w, w);
							lp.gravity = Gravity.CENTER;
							lp.setMargins(padding, padding, padding, padding);
							ExLabel label = new ExLabel(context, "");
							label.setGravity(Gravity.CENTER);
							label.setColor(Color.WHITE, 0xff666666);
							label.setPadding(0, 0, 0, 0);
							label.setLayoutParams(lp);
							addView(label, 0);
						}
					}
					System.gc();
				}catch(Exception e){
					e.printStackTrace();
				}catch(Error e){
					e.printStackTrace();
				}
				// Called on every finished load while loading is on, whether or not an image was
				// shown.
				if(listener != null) listener.onImageLoaded((Integer) getTag());
			}
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap img = null;
			if(isLoadImage){
				// A missing or empty file reports length 0 and is skipped, so the task returns
				// null without setting isTooLarge.
				long size = file.length();
				if(size > 0){
					Log.e("ImageLoader", "size: " + size + " / " + (size / 1048576) + " : " + file.getAbsolutePath());
					
					try{
						int tarH = (int)(imgW * 1.5f);
						// first pass only reads the image bounds
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						options.inPreferQualityOverSpeed = false;
						options.inDither = false;
						// The sample size can only be worked out after the bounds pass has filled
						// outWidth and outHeight. inJustDecodeBounds must then be cleared so that
						// the second decode returns pixels.
						options.inSampleSize = calculateInSampleSize(options, tarH);
						options.inJustDecodeBounds = false;
						img = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						Thread.sleep(100);
					}catch(Exception e){
						e.printStackTrace();
					}catch(Error e){
						e.printStackTrace();
					}
					// a file that fails to decode gets the placeholder instead of the spinner
					isTooLarge = img == null;
				}
			}
			return img;
		}
		
		 /**
		  * Scales the target height from maxW using the image's aspect ratio, then doubles the
		  * sample size while both halved sides stay above their targets. E.g. maxW 150 on a 1200
		  * by 800 image gives a height of 100; the loop stops at 4, so the decode is about 300 by
		  * 200.
		  */
		 public int calculateInSampleSize(BitmapFactory.Options options, int maxW) {
			
		    final int height = (int)((float)maxW * (float)options.outHeight / (float)options.outWidth);
		    int inSampleSize = 1;

		    if (options.outHeight > height || options.outWidth > maxW) {
		        final int halfHeight = options.outHeight / 2;
		        final int halfWidth = options.outWidth / 2;

		        while ((halfHeight / inSampleSize) > height
		                && (halfWidth / inSampleSize) > maxW) {
		            inSampleSize *= 2;
		        }
		    }


		    return inSampleSize;
		}
	}
}
