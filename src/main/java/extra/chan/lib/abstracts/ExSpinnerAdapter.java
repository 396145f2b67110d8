/*
 * Supplies spinner rows using the platform single-line spinner item layout. Each row's text1 view
 * is filled from the item list with the library's default font size and padding. The closed view
 * and the drop-down rows are built the same way; only the closed view also sets a minimum width
 * from the measured text.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import extra.chan.lib.utils.ResolutionHandler;

import java.util.ArrayList;

public class ExSpinnerAdapter extends ArrayAdapter<String> {
	/**
	 * The same list object handed to the ArrayAdapter constructor, read directly by position in
	 * both view methods.
	 */
	private ArrayList<String>	itemList							= null;
	private static int			spinner_resource_id					= android.R.layout.simple_spinner_item;
	private Context				context								= null;

	public ExSpinnerAdapter(Context context, ArrayList<String> itemList) {
		super(context, spinner_resource_id, itemList);
		this.itemList = itemList;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is given; a recycled view is refilled in place.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(spinner_resource_id, parent, false);
		}
		try {
			TextView tv_text = convertView.findViewById(android.R.id.text1);
			tv_text.setText(itemList.get(position));
			tv_text.setTextSize(ResolutionHandler.fontsize_default);
			tv_text.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(spinner_resource_id, parent, false);
		}
		try {
			TextView tv_text = convertView.findViewById(android.R.id.text1);
			tv_text.setText(itemList.get(position));
			tv_text.setTextSize(ResolutionHandler.fontsize_default);
			tv_text.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
			Rect rect = new Rect();
			tv_text.getPaint().getTextBounds(itemList.get(position), 0, itemList.get(position).length(), rect);
			// Minimum width is the text's measured width plus the horizontal padding on both
			// sides, so the selected item's text fits.
			tv_text.setMinWidth(rect.width()+ResolutionHandler.getPaddingW()*2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
