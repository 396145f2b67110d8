/*
 * Builds a full-width text field with left and right margins from ResolutionHandler, the default
 * font and size, and text aligned left and centred vertically. The label is used as both the
 * starting text and the hint.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import extra.chan.lib.utils.ResolutionHandler;

public class ExEditText extends EditText {
	private int [] color = {Color.BLACK};
	
	public ExEditText(Context context, String label){
		super(context);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ResolutionHandler.getPaddingW();
		lp.rightMargin = ResolutionHandler.getPaddingW();
		setLayoutParams(lp);
		
		setText(label);
		setHint(label);
		setTextColor(color[0]);
		
		setTypeface(ResolutionHandler.defaultFont);
		setTextSize(ResolutionHandler.fontsize_default);
		
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	}
	/**
	 * Keeps the colour in the one-element array and applies it at once.
	 */
	public void setColor(int t) {
		color[0] = t;
		setTextColor(color[0]);
	}
	
}
