/*
 * Builds one row of the company list. The constructor inflates the row layout and keeps its title
 * and subtitle views, and setFirmaItem fills them from a company item: the title is the short
 * name, and the subtitle is a string resource with "#anz#" replaced by the item's total count.
 * FirmenListAdapter reuses these views, so setFirmaItem overwrites the texts each time a row is
 * bound.
 */
package de.dorraren.btb;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorraren.btb.helper.NumericHelper;

public class FirmaListItemView extends RelativeLayout
{
	private TextView 						tvTitle;
	private TextView 						tvSubTitle;

	private TBFirmenListe.TBFirmaItem				tbFirmaItem;
	private Context									applicationContext;

	public FirmaListItemView(Context context)
	{
		super(context);
		// The layout is inflated without a parent and then attached through addView below, so the
		// inflated tree becomes this view's only child.
		View view = LayoutInflater.from(context).inflate(R.layout.listitem_firma, null);

		tvTitle = (TextView)view.findViewById(R.id.listItem_firma_tv_title);
		tvSubTitle = (TextView)view.findViewById(R.id.listItem_firma_tv_subtitle);

		addView(view);

		// The application context is kept only to read resources when the subtitle is built.
		if(context != null) {
			applicationContext = context.getApplicationContext();
		}
	}

	public TBFirmenListe.TBFirmaItem getFirmaItem()
	{
		return tbFirmaItem;
	}

	public void setFirmaItem(TBFirmenListe.TBFirmaItem item)
	{
		tbFirmaItem = item;

		// A null item leaves the texts from the previous binding unchanged.
		if(tbFirmaItem != null) {
			if (tvTitle != null) {
				tvTitle.setText(tbFirmaItem.getKurzBez());
			}
			if (tvSubTitle != null) {
				Resources res = null;

				if(applicationContext != null) {
					res = applicationContext.getResources();
				}
				String subTitle = "";

				// Without resources the subtitle is set to an empty string.
				if(res != null) {
					subTitle = res.getString(R.string.listitem_firma_subtitle);
					subTitle = subTitle.replace("#anz#", NumericHelper.IntToString(tbFirmaItem.getAnzGesamt()));
				}
				tvSubTitle.setText(subTitle);
			}
		}
	}
}
