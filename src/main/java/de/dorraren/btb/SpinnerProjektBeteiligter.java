/*
 * Spinner helpers for project participants, built like the order spinner.
 * SpinnerProjektBeteiligterItem wraps a participant and supplies its label, and
 * ProjektBeteiligteListAdapter holds the wrappers. Two static methods convert between a
 * participant and its spinner position or current selection. Adapter items are cast to
 * SpinnerProjektBeteiligterItem, so the spinner must be filled with that type.
 */
package de.dorraren.btb;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

public class SpinnerProjektBeteiligter {


    /**
     * The comparison depends on the item type: Auftragnehmer items match their org item id against
     * auftragnehmerGuid, and all other types against beteiligterGuid, ignoring case. The first
     * match wins. No match, a null guid or a missing adapter gives 0. Example: for items
     * [Auftragnehmer "X", other "Y"] with beteiligterGuid "y", the result is 1.
     */
    public static int getIndexProjektBeteiligter(String auftragnehmerGuid, String beteiligterGuid, Spinner spinner) {
        int rc = -1;

        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter != null) {
            for(int i = 0; i < adapter.getCount() && rc < 0; i++) {
                SpinnerProjektBeteiligterItem si = (SpinnerProjektBeteiligterItem) adapter.getItem(i);

                AvaProjektBeteiligteListe.AvaProjektBeteiligterItem pbi = si.getProjektBeteiligterItem();
                // Wrappers holding no participant are skipped and can never be matched.
                if (pbi != null) {
                    String itemId = pbi.getOrgItemId();

                    boolean isSelected = false;
                    if (pbi.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer) {
                        if (auftragnehmerGuid != null && auftragnehmerGuid.equalsIgnoreCase(itemId)) {
                            isSelected = true;
                        }
                    } else {
                        if (beteiligterGuid != null && beteiligterGuid.equalsIgnoreCase(itemId)) {
                            isSelected = true;
                        }
                    }
                    if (isSelected) {
                        rc = i;
                    }
                }
            }
        }

        if (rc < 0) {
            rc = 0;
        }

        return rc;
    }

    /**
     * Null when nothing is selected, or when the selected wrapper holds no participant.
     */
    public static AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getSelectedProjektBeteiligter(Spinner spinner) {
        AvaProjektBeteiligteListe.AvaProjektBeteiligterItem rc = null;

        SpinnerProjektBeteiligterItem si = (SpinnerProjektBeteiligterItem)spinner.getSelectedItem();
        if (si != null) {
            rc = si.getProjektBeteiligterItem();
        }

        return rc;
    }




    public static class SpinnerProjektBeteiligterItem {

        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem mProjektBeteiligterItem;

        public SpinnerProjektBeteiligterItem(AvaProjektBeteiligteListe.AvaProjektBeteiligterItem projektBeteiligterItem) {
            mProjektBeteiligterItem = projektBeteiligterItem;
        }

        /**
         * With an attached order the label is "firm - type - order description", and the firm part
         * is dropped when the order has no firm. Without an order the label is "short name -
         * type". A null participant shows "- . -".
         */
        public String toString() {
            String rc = "- . -";

            if (mProjektBeteiligterItem != null) {
                rc = "";

                AvaAuftragListe.AvaAuftragItem ai = mProjektBeteiligterItem.getAttachedAuftrag();
                if (ai != null) {
                    AvaFirmenListe.AvaFirmaItem fi = ai.getAttachedFirma();

                    if (fi != null) {
                        rc = rc + fi.getKurzBez() + " - ";
                    }

                    rc = rc + mProjektBeteiligterItem.getTypName() + " - ";

                    rc = rc + ai.getBezeichnung();
                } else {
                    rc = mProjektBeteiligterItem.getKurzbez() + " - ";
                    rc = rc + mProjektBeteiligterItem.getTypName();
                }
            }

            return rc;
        }

        public AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getProjektBeteiligterItem() {return mProjektBeteiligterItem;}
    }


    public static class ProjektBeteiligteListAdapter extends ArrayAdapter<SpinnerProjektBeteiligterItem> {

        /**
         * The passed resource is used only for the closed spinner; drop-down rows always use
         * spinner_item_dropdown.
         */
        public ProjektBeteiligteListAdapter(Context context, int resource, List<SpinnerProjektBeteiligterItem> objects) {
            super(context, resource, objects);

            setDropDownViewResource(R.layout.spinner_item_dropdown);
        }
    }
}
