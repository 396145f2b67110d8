/*
 * Extends a text label with on, off and disabled looks and a small string store backed by a JSON
 * object. setOn picks the on or off colours only while the label is enabled. setEnable(false)
 * shows the disabled colours but keeps the on state, and setEnable(true) restores whichever of on
 * or off was last set.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import extra.chan.lib.utils.ResolutionHandler;

import org.json.JSONObject;

public class ExLabel extends TextView{
	private boolean isOn = false;
	private boolean isEnable = true;
	private JSONObject dataObj = new JSONObject();
	// text and background: off, on, disabled
	private int [] color = {0xff333333, 0xffeeeeee, 0xffffffff, 0xff69bbe4, 0xff999999, 0xffdddddd};
	
	public ExLabel(Context context, String label){
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setText(label);
		
		setTypeface(ResolutionHandler.defaultFont);
		
		setPadding(ResolutionHandler.getPaddingW(), 
				   ResolutionHandler.getPaddingH(), 
				   ResolutionHandler.getPaddingW(), 
				   ResolutionHandler.getPaddingH());
		
		setTextSize(ResolutionHandler.fontsize_default);
		
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		setOn(false);
	}
	
	public void setData(String key, String str){
		try {
			dataObj.put(key, str);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * When the key is missing, this prints the stack trace and returns an empty string.
	 */
	public String getData(String key){
		try {
			return dataObj.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	/**
	 * Replaces the off colours and shows them at once, whatever the current state; a later setOn
	 * or setEnable call repaints according to the state.
	 */
	public void setColor(int color_txt, int color_bg){
		color[0] = color_txt;
		color[1] = color_bg;
		
		setTextColor(color[0]);
		setBackgroundColor(color[1]);
	}
	
	/**
	 * Ignored entirely while disabled, so isOn keeps its earlier value.
	 */
	public void setOn(boolean on){
		if(isEnable){
			isOn = on;
			if(on){
				setTextColor(color[2]);
				setBackgroundColor(color[3]);
			}else{
				setTextColor(color[0]);
				setBackgroundColor(color[1]);
			}
		}
	}
	public void setEnable(boolean e){
		isEnable = e;
		if(isEnable){
			setOn(isOn());
		}else{
			setTextColor(color[4]);
			setBackgroundColor(color[5]);
		}
	}
	public boolean isOn(){
		return isOn;
	}
	public boolean isEnable(){
		return isEnable;
	}
	
}
