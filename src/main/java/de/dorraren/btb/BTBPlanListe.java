/*
 * Loads a project's plans from the Plaene.xml file in its folder and keeps them both in display
 * order and by Id. Load clears both collections, parses the file with the platform DOM parser and
 * passes each top-level BTBPlan element to addElementBTBPlan. That method builds a BTBPlan from
 * the element's child values and skips Ids that are already present. BTBPlan holds those values,
 * decodes its Base64 image into a Bitmap on demand, and carries a selected flag that list rows
 * toggle and the list fragment reads back.
 */
package de.dorraren.btb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.GraphicsHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BTBPlanListe {
    /**
     * Display order; the list fragment's adapter wraps this list directly, so changes here change
     * the rows shown.
     */
    public List<BTBPlan> ITEMS = new ArrayList<BTBPlan>();

    /**
     * Keyed by the text of the Id child; within this class it is used to reject duplicate Ids
     * while loading, while GUID lookups scan ITEMS.
     */
    public Map<String, BTBPlan> ITEM_MAP = new HashMap<String, BTBPlan>();


    private String folderProjekt = "";
    public String getFolderProjekt() {
        return folderProjekt;
    }

    public void Load(String FolderProjekt) {
        // Clearing first means a skipped or failed load leaves no plans from an earlier folder.
        ITEMS.clear();
        ITEM_MAP.clear();
        folderProjekt = FolderProjekt;
        // A null or empty folder yields no plans and touches no file.
        if ((folderProjekt == null) || (folderProjekt.length() <= 0)) return;
        
        // For example, folder "/x/proj" reads "/x/proj/Plaene.xml".
        String planeFileName = this.folderProjekt + "/Plaene.xml";

        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();

            File xmlFile = new File(planeFileName);
            // A missing or unreadable file is not treated as an error; the lists just stay empty.
            if (xmlFile.exists() && xmlFile.canRead()) {
                Document doc = builder.parse(xmlFile);

                if (doc != null) {
                    Element element = doc.getDocumentElement();
                    NodeList childList = element.getChildNodes();
                    if (childList != null) {
                        // Only direct children of the root are examined, and only element nodes
                        // named BTBPlan in any letter case are taken; text and comment nodes are
                        // skipped.
                        for (int iLoop = 0; iLoop < childList.getLength(); iLoop++) {
                            Node node = childList.item(iLoop);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                // Reuses the variable that held the root, which is no longer
                                // needed after getChildNodes.
                                element = (Element) node;
                                if (element.getTagName().equalsIgnoreCase("BTBPlan")) {
                                    // An index of -1 always appends, so plans keep their file
                                    // order.
                                    addElementBTBPlan(element, -1);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse error ends the load, and plans added before the failure stay in the lists.
            Log.e("Error: ", ex.getMessage());
        }
    }

    /**
     * A linear scan with a case-insensitive match that returns the first hit or null. A null
     * planGuid finds nothing, because equalsIgnoreCase returns false for null.
     */
    public BTBPlan getBTBPlanByGuid(String planGuid) {
        BTBPlan foundPlan = null;
        for (int i = 0; i < ITEMS.size(); i++) {
            BTBPlan plan = ITEMS.get(i);
            if (plan.getPlanGUID().equalsIgnoreCase(planGuid)) {
                foundPlan = plan;
                break;
            }
        }
        return foundPlan;
    }
    /**
     * Returns the plan already stored under the element's Id, so the first occurrence wins and
     * later duplicates are ignored; a null element gives null. vorlageIndex inserts at that
     * position when it lies in 0..size-1 and appends otherwise: with 3 plans, index 1 makes the
     * new plan second, while 3 or -1 appends it.
     */
    public BTBPlan addElementBTBPlan(Element btbplanElement, int vorlageIndex) {
        BTBPlan plan = null;
        if (btbplanElement != null) {
            String id = XmlDomHelper.getChildElementValueAsText(btbplanElement, "Id", "");
            BTBPlan iPlan = ITEM_MAP.containsKey(id) ? ITEM_MAP.get(id): null;
            if (iPlan == null) {
                iPlan = new BTBPlan(btbplanElement);
                if ((vorlageIndex < 0) || (vorlageIndex >= ITEMS.size())) ITEMS.add(iPlan);
                else						                  ITEMS.add(vorlageIndex, iPlan);
                ITEM_MAP.put(id, iPlan);
            }
            plan = iPlan;
        }
        return plan;
    }

    public static class BTBPlan {
        private String mId;
        private String mPlanGUID;
        private String mBtbId;
        private String mPlanNo;
        private String mName;
        private String mTitle;
        private String mRemarks;
        private byte[] mPDFImageBytes;
        private Date mDateVersion;
        private Date mDateAdded;
        private String mSortNo;

        private boolean mSelected;
        private Element mElementBTBPlan;

        public String getId() {
            return mId;
        }
        public String getPlanGUID() {
            return mPlanGUID;
        }
        public String getBtbId() {
            return mBtbId;
        }

        public String getPlanNo() {
            return mPlanNo;
        }
        public String getName() {
            return mName;
        }

        public String getTitle() {
            return mTitle;
        }
        /**
         * The plan number and a dash are prefixed only when there is a number: PlanNo "A12" with
         * Title "Ground floor" gives "A12 - Ground floor", and an empty PlanNo gives just the
         * title.
         */
        public String getDisplayTitle() {
            String s = getPlanNo();
            int len = s.length();
            if (len > 0) s = s + " - ";
            s = s + getTitle();
            return s;
        }

        public boolean getSelected() {
            return mSelected;
        }
        public void setSelected(boolean selected) { mSelected = selected; }

        public String getRemarks() {
            return mRemarks;
        }

        /**
         * Returns null when there is no image data; otherwise the bytes are decoded again on every
         * call, and larger sample sizes give smaller bitmaps.
         */
        public Bitmap getPlanImage(int inSampleSize) {
            Bitmap bitmap = null;
            if ((mPDFImageBytes != null) && (mPDFImageBytes.length > 0)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeByteArray(mPDFImageBytes, 0, mPDFImageBytes.length, options);
            }
            return bitmap;
        }

        /**
         * Decodes the image at full size. The result only says whether an image existed, and
         * nothing is written when there is none.
         */
        public boolean savePlanImageTo(String fileName) {
            Bitmap bitmap = getPlanImage();
            if (bitmap != null)
                GraphicsHelper.saveBitmap(fileName, bitmap);
            return bitmap != null;
        }

        public Bitmap getPlanImage() {
            Bitmap bitmap = null;
            if ((mPDFImageBytes != null) && (mPDFImageBytes.length > 0)) {
                bitmap = BitmapFactory.decodeByteArray(mPDFImageBytes, 0, mPDFImageBytes.length);
            }
            return bitmap;
        }

        public Date getDateVersion() {
            return mDateVersion;
        }
        public Date getDateAdded() {
            return mDateAdded;
        }
        public String getSortNo() {
            return mSortNo;
        }

        public BTBPlan(Element btbplanElement) {
            setElementData(btbplanElement);
        }

        /**
         * Re-reads every field from the element, or blanks them all when the element is null. The
         * selected flag is cleared in both cases, so rebinding a plan also unticks it.
         */
        public void setElementData(Element btbplanElement) {
            mElementBTBPlan = btbplanElement;
            if (mElementBTBPlan != null) {
                mId = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "Id", "");
                mPlanGUID = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "PlanGUID", "");
                mBtbId = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "BtbId", "");
                mPlanNo = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "PlanNo", "");
                mName = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "Name", "");
                mTitle = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "Title", "");
                mRemarks = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "Remarks", "");
                // The image is stored as Base64 text in the XML and decoded once here; an empty
                // value leaves the plan without an image.
                String elementPlanBase64 = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan,"PDFasImage", "");
                if ((elementPlanBase64 != null) && (elementPlanBase64.length() > 0)) {
                    mPDFImageBytes = Base64.decode(elementPlanBase64, Base64.DEFAULT);
                }
                else {
                    mPDFImageBytes = null;
                }
                // Missing dates fall back to DateHelper's undefined date rather than null.
                mDateVersion = XmlDomHelper.getChildElementValueAsDate(mElementBTBPlan, "DateVersion", DateHelper.getDateUndef());
                mDateAdded = XmlDomHelper.getChildElementValueAsDate(mElementBTBPlan, "DateAdded", DateHelper.getDateUndef());
                mSortNo = XmlDomHelper.getChildElementValueAsText(mElementBTBPlan, "SortNo", "");
            }
            else {
                mId = "";
                mPlanGUID = "";
                mBtbId = "";
                mPlanNo = "";
                mName = "";
                mTitle = "";
                mRemarks = "";
                mPDFImageBytes = null;
                mDateVersion = DateHelper.getDateUndef();
                mDateAdded = DateHelper.getDateUndef();
                mSortNo = "";
            }
            mSelected = false;
        }

    }
}
