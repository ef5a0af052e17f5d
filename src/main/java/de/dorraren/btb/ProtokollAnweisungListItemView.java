package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Row view for items of type Anweisung. It inflates listitem_protokoll_anweisung as a child and
 * shows only the item's title.
 */
public class ProtokollAnweisungListItemView extends RelativeLayout {
    private TextView tvTitle;

    public ProtokollAnweisungListItemView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.listitem_protokoll_anweisung,null);

        tvTitle = (TextView) view.findViewById(R.id.listItem_protokoll_anweisung_tv_title);
        addView(view);
    }

    public void setProtokollItem(TBProtokollListe.TBProtokollItem tbProtokollItem) {
        // A null item leaves the previous title shown.
        if (tbProtokollItem != null && tvTitle != null) {
            tvTitle.setText(tbProtokollItem.getBezeichnung());
        }
    }
}
