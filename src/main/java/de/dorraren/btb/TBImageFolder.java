/*
 * Tracks the photo files of one daily report's image directory as a cached list of bare file names
 * that start with "foto_" in any case, and maps numeric photo ids to those names. readFolder fills
 * the cache; addNewFoto and deleteImage then update it without rescanning, so files changed on
 * disk by other code stay unseen until readFolder runs again.
 */
package de.dorraren.btb;

import android.graphics.Bitmap;

import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.GraphicsHelper;
import de.dorraren.btb.helper.NumericHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TBImageFolder
{
  private String mImgFolder;
  private List<String> mImageFiles = new ArrayList<String>();

  public TBImageFolder(String baseFolder, String btbTagesberichtGuid)
  {
    // E.g. base "/sdcard" and guid "abc" give "/sdcard/Bautagebuch/BTBTagesbericht_abc/images".
    mImgFolder = baseFolder + "/Bautagebuch/BTBTagesbericht_" + btbTagesberichtGuid + "/images";
    readFolder();
  }

  public void readFolder()
  {
    mImageFiles.clear();

    final File dir = new File(mImgFolder);
    // A missing directory is created; the second exists() check leaves the list empty if creation
    // failed.
    if (!dir.exists())
      (new FileHelper()).CreateDir(mImgFolder);

    if (dir.exists()) {
      final String[] files = dir.list();
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
          String filename = files[i];
          int nPosOfPrefix = filename.toLowerCase().indexOf("foto_");
          if (nPosOfPrefix == 0) {
            mImageFiles.add(filename);
          }
        }
      }
    }
  }

  public String getPath()
  { return mImgFolder; }

  public String getNewFilename()
  { 
    return "Foto_" + NumericHelper.IntToString(getNextId()) + ".jpg";
  }
  public int getNextId()
  {
    // Ids start above 100000, so an empty folder yields 100001. For Foto_100003.jpg the text
    // between the first "_" and the first "." is "100003", giving 100004; the running maximum is
    // passed as the parse fallback.
    int iMax = 100000;

    for(int i = 0; i < mImageFiles.size(); i++) {
      String name = mImageFiles.get(i);

      int nPosOfUnderline = name.indexOf("_");
      int nPosOfExt = name.indexOf(".");

      int iNumberFromName = 0;
      if (nPosOfExt > (nPosOfUnderline + 1)) {
        String strTmp = name.substring(nPosOfUnderline + 1, nPosOfExt);
        iNumberFromName = NumericHelper.IntFromString(strTmp, iMax);
      }
      iMax = Math.max(iMax, iNumberFromName);
    }
    return iMax + 1;
  }

  public void deleteImage(String id)
  { 
    deleteImage(NumericHelper.IntFromString(id, -1)); 
  }

  public Bitmap getBitmap(String id, int maxDim)
  {
    String filename = getFullFilename(id);
    return GraphicsHelper.loadBitmap(filename, maxDim, true, true);
  }

  public void deleteImage(int id)
  {
    if (id >= 0) {
      int pos = getPosition(id);
      if (pos >= 0) {
        String filename = getFilename(pos);
        if (filename.length() > 0) {
          File file = new File(filename);
          if (file.exists())
            file.delete();
        }
        // The cache entry is removed even when no file was found on disk.
        mImageFiles.remove(pos);
      }
    }
  }

  public int addNewFoto(String fullFilename)
  {
    int result = 0;
    if (fullFilename != null && fullFilename.length() > 0) {
      int pos = fullFilename.lastIndexOf("/");
      if (pos >= 0) {
        pos++;
        String filename = fullFilename.substring(pos);

        int posStart = filename.indexOf("_");
        int posEnd = filename.indexOf(".jpg");
        
        // Expects a name like "Foto_100004.jpg": an underscore after the first character and at
        // least one character before ".jpg"; anything else, or a number not above zero, returns 0
        // and registers nothing.
        if (posStart > 0 && posEnd > posStart + 1) {
          String idStr = filename.substring(posStart + 1, posEnd);
          result = NumericHelper.IntFromString(idStr, 0);
          if (result > 0) {
            mImageFiles.add(filename);
          }
        }
      }
    }
    return result;
  }

  public String getFullFilename(String id)
  {
    return getFullFilename(NumericHelper.IntFromString(id, -1));
  }

  public String getFullFilename(int id)
  {
    String result = "";
    if (id >= 0) {
      int pos = getPosition(id);
      if (pos >= 0) {
        result = getFilename(pos);
      }
    }
    return result;
  }

  public String getName(int id)
  {
    String result = "";
    if (id >= 0) {
      int pos = getPosition(id);
      if (pos >= 0) {
        result = mImageFiles.get(pos);
      }
    }
    return result;
  }

  private String getFilename(int pos)
  {
    String result = "";
    if (pos >= 0) {
      result = mImgFolder + "/" + mImageFiles.get(pos);
    }
    return result;
  }

  private int getPosition(int imgNr)
  {
    int result = -1;
    // Compares everything up to and including the first dot, ignoring case, so id 100004 matches
    // "foto_100004.JPG" but not "Foto_1000040.jpg"; the first match wins.
    String imgName1 = "Foto_" + NumericHelper.IntToString(imgNr) + ".";
    for(int i = 0; i < mImageFiles.size(); i++) {
      String name = mImageFiles.get(i);
      int pos = name.indexOf(".");
      if (pos > 0) {
        String imgName2 = name.substring(0, pos + 1);
        if (imgName2.equalsIgnoreCase(imgName1)) {
          result = i;
          break;
        }
      }
    }
    return result;
  }

}
