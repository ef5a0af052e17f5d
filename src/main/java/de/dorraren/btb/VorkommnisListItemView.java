package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorraren.btb.TBVorkommnisListe.TBVorkommnisItem;

/***
 * Die Klasse dient zur Darstellung eines Listenelements einer Vorkommnisliste
 */
public class VorkommnisListItemView extends RelativeLayout {

	private TextView tvTitle;
		
	public VorkommnisListItemView(Context context) {
		super(context);
			
		LayoutInflater li = LayoutInflater.from(context);
		// Inflated without a parent and then added as the only child.
		View theView = li.inflate(R.layout.listitem_vorkommnis, null);		
		tvTitle = (TextView)theView.findViewById(R.id.listItem_vorkommnis_tv_title);
		
		addView(theView);
	}
	
	/***
	 * Setzt die TextViews für die Eigenschaften des übergebenen VorkommisItems
	 * @param theItem Das VorkommnisItem 
	 */
	public void SetVorkommnisItem(TBVorkommnisItem theItem) {
		// With a null item or a missing title view the old text stays, which on a recycled row is
		// the previous item's title.
		if(theItem != null) {
			if(tvTitle != null) {
				tvTitle.setText(theItem.getBezeichnung());
			}
		}
	}
}
