/*
 * Row view for one BZP-Vorgang item: it inflates listitem_bzp_vorgang into itself and shows the
 * item's name and its forecast start and end dates, formatted by DateHelper.
 */
package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorraren.btb.helper.DateHelper;

public class VorgangBZPListItemView extends RelativeLayout{

    private TextView tvBezeichnung;
    private TextView tvPrognoseStart;
    private TextView tvPrognoseEnde;

    private Context applicationContext;

    public VorgangBZPListItemView(Context context){
        super(context);
        // With a null parent the inflated root gets no layout params from the XML; addView then
        // gives it default ones.
        View itemView=LayoutInflater.from(context).inflate(R.layout.listitem_bzp_vorgang,null);

        tvBezeichnung=(TextView)itemView.findViewById(R.id.listItem_vorgang_tv_bezeichnung);
        tvPrognoseStart=(TextView)itemView.findViewById(R.id.listItem_vorgang_tv_dateprognosevon);
        tvPrognoseEnde=(TextView)itemView.findViewById(R.id.listItem_vorgang_tv_dateprognosebis);

        addView(itemView);
        // The application context is kept for the date formatting in SetBzpVorgangItem.
        if(context!=null){
            applicationContext=context.getApplicationContext();
        }
    }

    public void SetBzpVorgangItem(AvaBZPVorgangListe.AvaBZPVorgangItem itemBZP){
        // A null item leaves the texts unchanged.
        if(itemBZP!=null){
            if(tvBezeichnung!=null)
                tvBezeichnung.setText(itemBZP.getBezeichnung());
            if(tvPrognoseStart!=null)
                tvPrognoseStart.setText(DateHelper.DateToString(applicationContext,itemBZP.getDatePrognoseStart()));
            if(tvPrognoseEnde!=null)
                tvPrognoseEnde.setText(DateHelper.DateToString(applicationContext,itemBZP.getDatePrognoseEnde()));
        }
    }
}
