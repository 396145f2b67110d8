/*
 * Builds a title bar as a one-row table: a white label in the stretchable first column, followed
 * by up to two icon buttons. Each button is added only when both its icon and its listener are
 * given. The button views are kept in a two-slot array so setShowBtn can hide or show them by
 * index after construction.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import extra.chan.lib.utils.ResolutionHandler;
import extra.chan.lib.utils.Theme;

public class ExTitle extends TableLayout {
	private Context			context;
	private ExLabel			label;

	private TextView[]		tvArr;

	public ExTitle(Context context, String title) {
		super(context);
		this.context = context;
		// Passing icon 0 with a null listener for both buttons leaves both slots empty and gives a
		// plain title.
		genLayout(title, 0, null, 0, null);
	}

	public ExTitle(Context context, String title, int icon1, OnClickListener listener1, int icon2, OnClickListener listener2) {
		super(context);
		this.context = context;
		genLayout(title, icon1, listener1, icon2, listener2);
	}

	private void genLayout(String title, int icon1, OnClickListener listener1, int icon2, OnClickListener listener2) {
		// Slot 0 and slot 1 hold the first and second icon buttons; a slot stays null when its
		// icon is 0 or its listener is null.
		tvArr = new TextView[2];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setBackgroundColor(Theme.titleBgColor);
		setColumnStretchable(0, true);
		TableRow row = new TableRow(context);
		TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		label = new ExLabel(context, title);
		label.setColor(Color.WHITE, Color.TRANSPARENT);
		row.addView(label, tableRowParam);
		if (icon1 != 0 && listener1 != null) {
			ExIconButton iconBtn = new ExIconButton(context, icon1, listener1);
			iconBtn.setColor(Color.WHITE, Color.TRANSPARENT);
			iconBtn.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
			row.addView(iconBtn);
			tvArr[0] = iconBtn;
		}
		if (icon2 != 0 && listener2 != null) {
			ExIconButton iconBtn = new ExIconButton(context, icon2, listener2);
			// With two buttons, the padding between them is halved on each side, so the gap equals
			// one full horizontal padding, matching the outer edges.
			if (tvArr[0] != null)
				tvArr[0].setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW() / 2, ResolutionHandler.getPaddingH());
			iconBtn.setPadding(ResolutionHandler.getPaddingW() / 2, ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
			iconBtn.setColor(Color.WHITE, Color.TRANSPARENT);
			row.addView(iconBtn);
			tvArr[1] = iconBtn;
		}
		addView(row);
		// The bar's width fills its parent.
		setLayoutParams(lp);
	}

	/**
	 * Changes only the label; the icon buttons stay white on transparent.
	 */
	public void setColor(int textColor, int bgColor) {
		label.setColor(textColor, bgColor);
	}

	/**
	 * Uses INVISIBLE rather than GONE, so a hidden button keeps its space and the label does not
	 * shift. An index outside 0 to 1 is caught and printed.
	 */
	public void setShowBtn(int i, boolean isVisible) {
		try {
			if (tvArr[i] != null)
				tvArr[i].setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ExLabel getLabel() {
		return label;
	}
}
