/*
 * Row view for one Mangel item: it inflates listitem_mangel into itself, and SetMangelItem fills
 * the Bezeichnung, Verursacher and Beseitiger text views. Each name is the short name of the firm
 * attached to the item's AVA order when an order is linked, and otherwise a text stored on the
 * item or a fixed resource string.
 */
package de.dorraren.btb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MangelListItemView extends RelativeLayout
{
	private TextView tvBezeichnung;
	private TextView tvVerursacher;
	private TextView tvBeseitiger;

	public MangelListItemView(Context context)
	{
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// The row layout is inflated without a parent and then added as the only child of this
		// layout.
		View view = inflater.inflate(R.layout.listitem_mangel, null);

		tvBezeichnung = (TextView) view.findViewById(R.id.listItem_mangel_tv_bezeichnung);
		tvVerursacher = (TextView) view.findViewById(R.id.listItem_mangel_tv_verursacher);
		tvBeseitiger  = (TextView) view.findViewById(R.id.listItem_mangel_tv_beseitiger);
		addView(view);
	}
	
	/**
	 * A null item leaves the text views as they were.
	 */
	public void SetMangelItem(TBMangelListe.TBMangelItem mangel)
	{
		if (mangel != null)
		{
			if (tvBezeichnung != null) tvBezeichnung.setText(mangel.getBezeichnung());
			if (tvVerursacher != null)
			{
				String verursacherName = "";
				AvaAuftragListe.AvaAuftragItem AvaVerursacher = mangel.getAuftragVerursacher();
				// A linked order without an attached firm yields an empty name, not the stored
				// Verursacher text.
				if (AvaVerursacher != null)
				{
					AvaFirmenListe.AvaFirmaItem AvaVerursacherFirma = AvaVerursacher.getAttachedFirma();
					if (AvaVerursacherFirma != null)
						verursacherName = AvaVerursacherFirma.getKurzBez();
				}
				else
				{
					//Verursacher nicht in AVA vorhanden
					verursacherName = mangel.getVerursacherBezeichnung(); 
				}
				tvVerursacher.setText(verursacherName);
			}
			
			if (tvBeseitiger != null)
			{
				String beseitigerName = "";
				AvaAuftragListe.AvaAuftragItem AvaBeseitiger = null;
				
				//Beseitiger haengt von der ArtMangel ab: Verursacher nur, wenn er selbst beseitigt
				TBMangelListe.TBMangelItem.ArtMangel artMangel = mangel.getArtMangel();
				// Other kinds leave AvaBeseitiger null, so the name comes from the fallback below.
				if (artMangel == TBMangelListe.TBMangelItem.ArtMangel.WirdVonVerursacherBeseitigt)
					AvaBeseitiger = mangel.getAuftragVerursacher();
				else if (artMangel == TBMangelListe.TBMangelItem.ArtMangel.WirdVonNichtVerursacherBeseitigt)
					AvaBeseitiger = mangel.getAuftragBeseitiger();
				// Without a linked order, KannNichtBeseitigtWerden shows a fixed string,
				// WirdVonVerursacherBeseitigt shows the stored Verursacher text, and any other
				// kind shows the stored Beseitiger text.
				if (AvaBeseitiger != null)
				{
					AvaFirmenListe.AvaFirmaItem AvaBeseitigerFirma = AvaBeseitiger.getAttachedFirma();
					if (AvaBeseitigerFirma != null)
						beseitigerName = AvaBeseitigerFirma.getKurzBez();
				}
				else
				{
					//Beseitiger nicht in AVA vorhanden
					if (artMangel == TBMangelListe.TBMangelItem.ArtMangel.KannNichtBeseitigtWerden)
						beseitigerName = getResources().getString(R.string.listitem_mangel_kann_nicht_beseitigt_werden);
					else if (artMangel == TBMangelListe.TBMangelItem.ArtMangel.WirdVonVerursacherBeseitigt)
						beseitigerName = mangel.getVerursacherBezeichnung();
					else
						beseitigerName = mangel.getBeseitigerBezeichnung();
				}
				tvBeseitiger.setText(beseitigerName);
			}
		}
	}
}
