/*
 * A row view for a daily report in the list: the constructor inflates the row layout once and
 * keeps its title and subtitle TextViews, and setTagesberichtItem writes the report's label and
 * formatted date into them. The adapter in the list fragment reuses these views, so each call
 * overwrites the texts of the previously shown report.
 */
package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorraren.btb.BTBTagesberichtListe.BTBTagesberichtItem;
import de.dorraren.btb.helper.DateHelper;

/**
 * Listeneintrag eines Tagesberichts mit Bezeichnung und Datum.
 */
public class TagesberichtListItemView extends RelativeLayout
{

/* ************   Variables    ************ */

    private Context applicationContext;

    /**
     * Holds the report last passed in; with null the texts keep their previous values.
     */
    private BTBTagesberichtItem btbTBItem;

    private TextView tvTitle;

    private TextView tvSubTitle;

/* ************   Properties    ************ */

    public BTBTagesberichtItem getTagesberichtItem() { return btbTBItem; }

    public void setTagesberichtItem(BTBTagesberichtItem item)
    {

        btbTBItem = item;

        if (btbTBItem != null)
        {
            if (tvTitle != null)
            {
                tvTitle.setText(btbTBItem.getBezeichnung());
            }

            if (tvSubTitle != null)
            {
                // Every "#tbdate#" in the subtitle resource is replaced by the report date
                // formatted through DateHelper.
                String strSubTitle = getResources().getString(
                        R.string.listitem_tagesbericht_sub_title).replaceAll(
                        "#tbdate#",
                        DateHelper.DateToString(applicationContext,
                                btbTBItem.getTBDate()));
                tvSubTitle.setText(strSubTitle);
            }
        }
    }

/* ************   Constructors    ************ */

    public TagesberichtListItemView(Context context)
    {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent and then added as the only child, so this layout wraps the
        // inflated row.
        View view = layoutInflater.inflate(R.layout.listitem_tagesbericht, null);

        tvTitle = (TextView) view.findViewById(R.id.listItem_tagesbericht_tv_title);
        tvSubTitle = (TextView) view.findViewById(R.id.listItem_tagesbericht_tv_subtitle);

        addView(view);

        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

}
