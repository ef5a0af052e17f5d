package de.dorraren.btb.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView that shows all its suggestions as soon as it gets the focus, without
 * waiting for typed characters.
 */
public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
