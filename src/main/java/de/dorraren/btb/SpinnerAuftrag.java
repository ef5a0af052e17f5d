/*
 * Helpers that bind orders to an Android Spinner. Each order is wrapped in a SpinnerAuftragItem,
 * whose toString supplies the label, and AuftragListAdapter holds the wrappers. The static methods
 * find an order's position in the adapter and read the order back from the current selection. Both
 * cast adapter items to SpinnerAuftragItem, so the spinner must be filled with that type.
 */
package de.dorraren.btb;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

public class SpinnerAuftrag {

    /**
     * Returns the position of the first entry whose order has the same non-null id. No match, a
     * null order or a missing adapter all give 0, so the first entry is selected. Example: with
     * ids [A, B, C], B yields 1 and D yields 0.
     */
    public static int getIndexAuftrag(AvaAuftragListe.AvaAuftragItem auftragItem, Spinner spinner) {
        int rc = -1;

        if (auftragItem != null) {
            SpinnerAdapter adapter = spinner.getAdapter();
            if (adapter != null) {

                for(int i = 0; i < adapter.getCount() && rc < 0; i++) {
                    SpinnerAuftragItem sai = (SpinnerAuftragItem)adapter.getItem(i);
                    AvaAuftragListe.AvaAuftragItem ai = sai.getAuftragItem();
                    if (ai != null && ai.getId() != null && ai.getId().equals(auftragItem.getId())) {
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
     * Yields null when nothing is selected, and also when the selected wrapper holds no order.
     */
    public static AvaAuftragListe.AvaAuftragItem getSelectedAuftrag(Spinner spinner) {
        AvaAuftragListe.AvaAuftragItem rc = null;

        SpinnerAuftragItem si = (SpinnerAuftragItem) spinner.getSelectedItem();
        if (si != null) {
            rc = si.getAuftragItem();
        }

        return rc;
    }

    public static class SpinnerAuftragItem {
        private AvaAuftragListe.AvaAuftragItem mAuftragItem;

        public SpinnerAuftragItem(AvaAuftragListe.AvaAuftragItem auftragItem) {
            mAuftragItem = auftragItem;
        }

        /**
         * The label is "- . -" for a null order. Otherwise it is the firm's short name and the
         * order description, joined by " - " only when both are non-empty. For example, "ABC" and
         * "Rohbau" give "ABC - Rohbau", and with no firm the label is "Rohbau".
         */
        public String toString() {
            String rc = "- . -";

            if (mAuftragItem != null) {
                rc = "";
                AvaFirmenListe.AvaFirmaItem fi = mAuftragItem.getAttachedFirma();
                if (fi != null) {
                    rc = fi.getKurzBez();
                }

                String auftBez = mAuftragItem.getBezeichnung();
                if (auftBez.length() > 0) {
                    if (rc.length() > 0) {
                        rc = rc + " - ";
                    }
                    rc = rc + auftBez;
                }
            }

            return rc;
        }

        public AvaAuftragListe.AvaAuftragItem getAuftragItem() { return  mAuftragItem;}
    }


    public static class AuftragListAdapter extends ArrayAdapter<SpinnerAuftragItem> {

        /**
         * The passed resource is used only for the closed spinner; drop-down rows always use
         * spinner_item_dropdown.
         */
        public AuftragListAdapter(Context context, int resource, List<SpinnerAuftragItem> objects) {
            super(context, resource, objects);

            setDropDownViewResource(R.layout.spinner_item_dropdown);
        }
    }


}
