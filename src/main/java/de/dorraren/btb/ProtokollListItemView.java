/*
 * Shows one minute entry as a list row by inflating its row layout into this RelativeLayout and
 * showing the item's Bezeichnung as the title; the list adapter reuses rows by setting a new item
 * on them.
 */
package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProtokollListItemView extends RelativeLayout {
    private TextView tvTitle;
    private TBProtokollListe.TBProtokollItem tbProtokollItem;

    public ProtokollListItemView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.listitem_protokoll,null);

        tvTitle = (TextView) view.findViewById(R.id.listItem_protokoll_tv_title);
        addView(view);
    }

    public TBProtokollListe.TBProtokollItem getProtokollItem() {
        return tbProtokollItem;
    }

    /**
     * A null item is stored but leaves the previous title on screen.
     */
    public void setProtokollItem(TBProtokollListe.TBProtokollItem tbProtokollItem) {
        this.tbProtokollItem = tbProtokollItem;
        if (this.tbProtokollItem != null && tvTitle != null) {
            tvTitle.setText(this.tbProtokollItem.getBezeichnung());
        }
    }
}
