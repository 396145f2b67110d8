/*
 * Draws a line one pixel high and full width, coloured with the theme's list line colour unless
 * the caller passes another colour.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import extra.chan.lib.utils.Theme;

public class ExLine extends LinearLayout{
	public ExLine(Context context){
		super(context);
		init(Theme.listLineColor);
	}

	public ExLine(Context context, int color){
		super(context);
		init(color);
	}
	
	private void init(int color){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		setLayoutParams(lp);
		
		setBackgroundColor(color);
	}
}
