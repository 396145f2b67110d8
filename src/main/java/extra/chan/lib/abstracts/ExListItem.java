/*
 * Builds a list row that slides sideways to uncover a red delete panel. A TableLayout holding the
 * label, an optional icon button and a toggle button sits over the panel. Tapping the toggle flips
 * isOpened and runs loop, which moves the table left by btnW and widens the panel by the same
 * amount, or moves both back to zero. The label, the icon button and the uncovered panel each
 * report the row's integer tag through Listener, and the label also passes the stored "type"
 * value.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import extra.chan.lib.utils.ResolutionHandler;
import extra.chan.lib.utils.Theme;

import org.json.JSONObject;

public class ExListItem extends FrameLayout{
	private float X = 0;
	private boolean is_looping = false;
	private boolean isOpened = false;
	private JSONObject dataObj = new JSONObject();

	private Context context;
	private Listener listener;
	private TableLayout tbl;
	private ExLabel tv;
	private ExIconButton btn1;
	private ExLabel btn2;
	private FrameLayout f_delBtn;
	private float btnW;
	private Typeface font;

	public ExListItem(Context context, int tag, String label, Listener btn_listener){
		this(context, tag, label, 0, btn_listener);
	}
	
	public ExListItem(Context context, int tag, String label, int btn_icon, Listener btn_listener){
		super(context);
		this.context = context;
		this.listener = btn_listener;
		
		btnW = ResolutionHandler.getWByPercentage(0.1f); 
		font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
		
		setTag(tag);

		// The panel starts zero wide; loop sets its width to match how far the table has moved.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;

		f_delBtn = new FrameLayout(this.context);
		f_delBtn.setBackgroundColor(0xffdb2121);
		FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp0.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		ExLabel btn0 = new ExLabel(this.context, new String(new char[]{}));
		btn0.setTextColor(Color.WHITE);
		btn0.setTypeface(font);
		btn0.setGravity(Gravity.CENTER);
		btn0.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
		btn0.setOnClickListener(onclick_btn0);
		// Overwrites the screen-percentage width with the delete label's measured text width plus
		// its side padding. This value is both the panel's width and the slide distance that loop
		// uses.
		btnW = btn0.getPaint().measureText(new String(new char[]{})) + (ResolutionHandler.getPaddingW() * 2);
		lp0.width = (int)btnW;
		f_delBtn.addView(btn0, lp0);
		// Added before the table, so the table is drawn over the panel and hides it until the row
		// slides.
		addView(f_delBtn, lp);

		
		lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		

		tbl = new TableLayout(this.context);
		tbl.setColumnStretchable(0, true);
		tbl.setBackgroundColor(Theme.listItemBgColor);
		TableRow tr = new TableRow(this.context);

		TableRow.LayoutParams tr_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		tv = new ExLabel(this.context, label);
		tv.setOnClickListener(onclick);
		tr.addView(tv, tr_lp);
		

		// The four-argument constructor passes 0, and icon ids start at 1, so rows built that way
		// have no icon button.
		if(btn_icon > 0){
			tr_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			btn1 = new ExIconButton(this.context, btn_icon, onclick_btn);
			btn1.setTag(tag);
			btn1.setColor(0xff454545, 0xeeeeee);
			btn1.setGravity(Gravity.CENTER);
			tr.addView(btn1, tr_lp);
		}
		
		tr_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		btn2 = new ExLabel(this.context, new String(new char[]{}));
		btn2.setTextColor(0xff666666);
		btn2.setTypeface(font);
		btn2.setGravity(Gravity.CENTER);
		
		// When there is an icon button, the two buttons each take half padding on the sides that
		// face each other.
		if(btn1 != null){
			btn1.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW()/2, 0);
			btn2.setPadding(ResolutionHandler.getPaddingW()/2, 0, ResolutionHandler.getPaddingW(), 0);
		}else{
			btn2.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
		}
		btn2.setOnClickListener(onClick_deleteBtn);
		tr.addView(btn2, tr_lp);
		
		tbl.addView(tr);
		addView(tbl, lp);
	}
	
	private OnClickListener onClick_deleteBtn = new OnClickListener(){
		@Override
		public void onClick(View v) {
			toggle();
		}
	};
	
	/**
	 * Reserves room for the buttons' text and padding, and limits the label only when some width
	 * is left. E.g. w 1000, padding 20, toggle text 30 wide and icon text 30 wide gives 1000 − 40
	 * − 70 − 50 = 840.
	 */
	public void setMaxWidth(int w){
		w = w - (ResolutionHandler.getPaddingW() * 2);
		
		Rect bounds = new Rect();

		Paint textPaint = btn2.getPaint();
		textPaint.getTextBounds(btn2.getText().toString(), 0, btn2.getText().toString().length(), bounds);
		w = w - (bounds.width() + (ResolutionHandler.getPaddingW() * 2));
		
		if(btn1 != null){
			textPaint = btn1.getPaint();
			textPaint.getTextBounds(btn1.getText().toString(), 0, btn1.getText().toString().length(), bounds);
			w = w - (bounds.width() + ResolutionHandler.getPaddingW());
		}
		
		if(w > 0){
			tv.setMaxWidth(w);
		}
		
	}

	public interface Listener{
		public void onClick(int i, String category);
		public void onClick_btn(int i);
		public void onDelete(int i);
	}
	
	public void setOn(boolean on){
		tv.setOn(on);
		btn2.setOn(on);
	}

	private OnClickListener onclick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(listener != null){
				try{
					// getData returns an empty string when no type was stored.
					listener.onClick((Integer) getTag(), getData("type"));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	private OnClickListener onclick_btn = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(listener != null){
				try{
					listener.onClick_btn((Integer) getTag());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	private OnClickListener onclick_btn0 = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(listener != null){
				try{
					listener.onDelete((Integer) getTag());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * A toggle during a running slide only flips the direction. The running loop reads isOpened on
	 * its next step, so no second loop starts.
	 */
	public void toggle(){
		isOpened = !isOpened;
		
		if(!is_looping){
			is_looping = true;
			loop();
		}
	}
	
	// slides the row a third of the remaining distance per step to show or hide the delete button
	private void loop(){
		// Each step covers a third of the remaining distance; e.g. with btnW 60 the table moves 0,
		// −20, −33.3, −42.2 and so on, snapping to the end once within one pixel.
		if(isOpened){
			if(tbl.getX() > -btnW){
				X = tbl.getX() + ((-btnW - tbl.getX()) / 3f);
			}
			
			if(Math.abs(X - (-btnW)) < 1){
				X = -btnW;
				is_looping = false;
			}
		}else{
			X = tbl.getX() + ((0 - tbl.getX()) /3f);
			if(Math.abs(X) < 1){
				X = 0;
				is_looping = false;
			}
		}
		
		tbl.setX(X);
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) f_delBtn.getLayoutParams();
		// The panel width equals the table's leftward offset, so the panel fills exactly the gap
		// the table leaves.
		lp.width = (int)(X * -1);
		// Keeps the panel as tall as the row's current laid-out height.
		lp.height = getHeight();
		f_delBtn.setLayoutParams(lp);
		
		if(is_looping){
			postDelayed(new Runnable(){
				@Override
				public void run() {
					// Checked again here so that stop() also cancels the step that has already
					// been posted.
					if(is_looping){
						loop();
					}
				}
			}, 20);
		}
		
	}
	
	public void stop(){
		is_looping = false;
	}
	
	public void setText(String txt){
		tv.setText(txt);
	}
	
	public void setData(String key, String txt){
		try {
			dataObj.put(key, txt);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Checks has first, so a missing key returns an empty string without printing a stack trace.
	 */
	public String getData(String key) {
		try {
			if(dataObj.has(key)){
				return dataObj.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
}
