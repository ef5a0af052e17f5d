package de.dorraren.btb.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewHelper {

	/**
	 * Toggles the panel between shown and hidden; the expander icon is turned to match.
	 */
	public static void ExpandLinearLayoutPanel(LinearLayout panel, ImageView expandIcon) {
		boolean expand = !ViewExpanded(panel);
		ExpandView(panel, expand);
		if (expandIcon != null)
			expandIcon.setRotation(expand ? 180 : 0);
	}

	public static boolean ViewExpanded(LinearLayout panel) {
		return panel.getVisibility() == View.VISIBLE;
	}

	public static void ExpandView(View view, boolean expand) {
		view.setVisibility(expand ? View.VISIBLE : View.GONE);
	}
}
