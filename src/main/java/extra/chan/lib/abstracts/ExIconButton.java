/*
 * Shows a clickable icon as text: the view uses the icon typeface, and an integer constant picks
 * which text it shows. The constructor sets the typeface before calling setIcon, so the chosen
 * text is drawn in that font. It then centres the text, sets the mid font size, pads every side by
 * the same height padding and attaches the caller's click listener.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import extra.chan.lib.utils.ResolutionHandler;

public class ExIconButton extends TextView{
	/**
	 * These are the icon ids that setIcon accepts. They start at 1, so a caller can treat 0 or
	 * less as no icon.
	 */
	public static int BTN_CROSS = 1;
	public static int BTN_ADD = 2;
	public static int BTN_SEARCH = 3;
	public static int BTN_PLAY = 4;
	public static int BTN_POWER = 5;
	public static int BTN_CLOCK = 6;
	public static int BTN_CONFIG = 7; 
	public static int BTN_CUBES = 8; 
	public static int BTN_COPY = 9;
	public static int BTN_TICK = 10;
	public static int BTN_PAUSE = 11;
	public static int BTN_SHOPPING_CART = 12;
	public static int BTN_SIGN_OUT = 13;
	private Context context;

	public ExIconButton(Context context, int icon, View.OnClickListener listener){
		super(context);
		this.context = context;
		setTypeface(ResolutionHandler.iconFont);
		setIcon(icon);
		setGravity(Gravity.CENTER);
		setTextSize(ResolutionHandler.fontsize_mid);
		setPadding(ResolutionHandler.getPaddingH(),
				   ResolutionHandler.getPaddingH(),
				   ResolutionHandler.getPaddingH(),
				   ResolutionHandler.getPaddingH());
		setOnClickListener(listener);
	}
	
	/**
	 * Compares the id against each constant in turn and sets that constant's text. An id that
	 * matches none of them leaves the current text unchanged.
	 */
	public void setIcon(int icon){
		if(icon == BTN_CROSS){
			setText(new String(new char[]{}));
		}else if(icon == BTN_ADD){
			setText(new String(new char[]{}));
		}else if(icon == BTN_SEARCH){
			setText(new String(new char[]{}));
		}else if(icon == BTN_PLAY){
			setText(new String(new char[]{}));
		}else if(icon == BTN_POWER){
			setText(new String(new char[]{}));
		}else if(icon == BTN_CLOCK){
			setText(new String(new char[]{}));
		}else if(icon == BTN_CONFIG){
			setText(new String(new char[]{}));
		}else if(icon == BTN_CUBES){
			setText(new String(new char[]{}));
		}else if(icon == BTN_COPY){
			setText(new String(new char[]{}));
		}else if(icon == BTN_TICK){
			setText(new String(new char[]{}));
		}else if(icon == BTN_PAUSE){
			setText(new String(new char[]{}));
		}else if(icon == BTN_SHOPPING_CART){
			setText(new String(new char[]{}));
		}else if(icon == BTN_SIGN_OUT){
			setText(new String(new char[]{}));
		}
	}
	
	public void setColor(int font_color, int bg_color){
		setTextColor(font_color);
		setBackgroundColor(bg_color);
	}
}
