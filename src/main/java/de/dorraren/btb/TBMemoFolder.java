/*
 * Tracks the voice-memo audio files of one daily report in a folder below the data directory, and
 * keeps an in-memory list of bare file names that start with "sprachnotiz_" in any letter case.
 * The constructor fixes the folder path and fills the list by scanning the folder. After that, the
 * list changes only through addNewMemo, deleteMemo or another readFolder call. Memos are addressed
 * by the number that getNextId, addNewMemo and getPosition each take from the file name after the
 * first underscore.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.NumericHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TBMemoFolder {

    private String mMemoFolder;
    private List<String> mMemoFiles;

    // Konstruktor
    public TBMemoFolder(String pDataDir, String pTagesberichtID) {
        mMemoFiles = new ArrayList<>();
        mMemoFolder = pDataDir + "/Bautagebuch/BTBTagesbericht_" + pTagesberichtID + "/audio";
        readFolder();
    }

    public void readFolder() {
        // Clearing first makes a rescan replace the list instead of adding duplicates.
        mMemoFiles.clear();

        File fdir = new File(mMemoFolder);
        if (!fdir.exists()) {
            FileHelper fileHelper = new FileHelper();
            fileHelper.CreateDir(mMemoFolder);
        }
        // Checked again because the folder may have just been created above; if creation failed,
        // the list stays empty.
        if (fdir.exists()) {
            String[] sa = fdir.list();
            if (sa != null) {
                for (int iaz = 0; iaz < sa.length; iaz++) {
                    if (sa[iaz].toLowerCase().startsWith("sprachnotiz_")) {
                        mMemoFiles.add(sa[iaz]);
                    }
                }
            }
        }
    }

    public String getPath() {
        return mMemoFolder;
    }

    /**
     * Only builds the name. The number is not reserved until addNewMemo registers it, so two calls
     * without that step return the same name.
     */
    public String getNewFilename() {
        return "SprachNotiz_" + NumericHelper.IntToString(getNextId()) + ".mp4";
    }

    public int getNextId() {
        // Starting at 100000 keeps new numbers above it: an empty list yields 100001, and files
        // numbered 100003 and 100001 yield 100004.
        int iRet = 100000;
        for (int iaz = 0; iaz < mMemoFiles.size(); iaz++) {
            String sName = mMemoFiles.get(iaz);
            int iaz1 = sName.indexOf("_");
            int iaz2 = sName.indexOf(".");
            iaz1++;
            if (iaz2 > iaz1) {
                sName = sName.substring(iaz1, iaz2);
                // The current maximum is passed as the fallback value, so a name whose number does
                // not parse leaves the result unchanged.
                int iAz2 = NumericHelper.IntFromString(sName, iRet);
                iRet = (iRet > iAz2) ? iRet : iAz2;
            }
        }
        iRet ++;
        return iRet;
    }

    public void deleteMemo(String pId) {
        deleteMemo(NumericHelper.IntFromString(pId, -1));
    }

    /**
     * An unknown or negative number changes nothing. A found entry is removed from the list even
     * when its file is already gone.
     */
    public void deleteMemo(int pId) {
        if (pId >= 0) {
            int iaz = getPosition(pId);
            if (iaz >= 0) {
                String sNam = getFilename(iaz);
                if (sNam.length() > 0) {
                    File mf = new File(sNam);
                    if (mf.exists()) {
                        mf.delete();
                    }
                }
                mMemoFiles.remove(iaz);
            }
        }
    }

    public int addNewMemo(String pFilename) {
        int iRet = 0;
        if (pFilename != null) {
            if (pFilename.length() > 0) {
                int iIn = pFilename.lastIndexOf("/");
                // A path without any slash is rejected and yields 0.
                if (iIn >= 0) {
                    pFilename = pFilename.substring(iIn + 1);
                    int iaz1 = pFilename.indexOf("_");
                    int iaz2 = pFilename.indexOf(".mp4");
                    // The pre-increment runs only when an underscore was found past index 0, and
                    // moves iaz1 to the first digit. For ".../SprachNotiz_100004.mp4" the
                    // substring is "100004".
                    if ((iaz1 > 0) && (iaz2 > ++iaz1)) {
                        String sName = pFilename.substring(iaz1, iaz2);
                        iRet = NumericHelper.IntFromString(sName, 0);
                        if (iRet > 0) {
                            // Only the name is recorded; no file is created here.
                            mMemoFiles.add(pFilename);
                        }
                    }
                }
            }
        }
        return iRet;
    }

    public String getFullFilename(String pId) {
        return getFullFilename(NumericHelper.IntFromString(pId, -1));
    }


    public String getFullFilename(int pId) {
        String sRet = "";
        if (pId >= 0) {
            int iaz = getPosition(pId);
            if (iaz >=0) {
                sRet = getFilename(iaz);
            }
        }
        return sRet;
    }

    public String getName(int pId) {
        String sRet = "";
        if (pId >= 0) {
            int iaz = getPosition(pId);
            if (iaz >=0) {
                sRet = mMemoFiles.get(iaz);
            }
        }
        return sRet;
    }

    private String getFilename(int pPos) {
        String sRet = "";
        if (pPos >= 0)
        {
            sRet = mMemoFolder + "/" + mMemoFiles.get(pPos);
        }
        return sRet;
    }

    private int getPosition(int pId) {
        int iRet = -1;
        // The comparison covers everything up to and including the first dot, ignoring case, so
        // the number must match exactly while the extension does not matter.
        String sFilename = "SprachNotiz_" + NumericHelper.IntToString(pId) + ".";
        for (int iaz = 0; iaz < mMemoFiles.size(); iaz++) {
            String sName = mMemoFiles.get(iaz);
            int iaz1 = sName.indexOf(".");
            iaz1++;
            if (iaz1 > 0) {
                sName = sName.substring(0,iaz1);
                if (sName.equalsIgnoreCase(sFilename)) {
                    return iaz;
                }
            }
        }
        return iRet;
    }
}
