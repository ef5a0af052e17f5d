/*
 * Loads, orients, downsamples and re-saves bitmaps. When no sample size is given, loadBitmap
 * derives one from the EXIF dimensions, decodes the file and can pass the result to
 * RotateBitmapToOrientation, which applies the EXIF orientation transform. CompressImageFile
 * chains loadBitmap and saveBitmap to overwrite a large JPEG with a downsampled re-encoding.
 */
package de.dorraren.btb.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicsHelper {

	/**
	 * Pixel-count budget: loadBitmap divides an image's pixel count by this value to get the
	 * sample size.
	 */
	private static final int MAX_PICTURE_RESOLUTION = 4000000;
	
	/**
	 * When the EXIF tag calls for rotating or mirroring, returns a new transformed bitmap and
	 * recycles mSource, so the caller must use only the returned bitmap. Normal or undefined
	 * orientation, an unreadable EXIF header or an OutOfMemoryError return the source unchanged;
	 * null input returns null.
	 */
	public static Bitmap RotateBitmapToOrientation(Bitmap mSource, String sFileName) {
		if (mSource != null) {
		   try {
			  ExifInterface mExifInfo = new ExifInterface(sFileName);
			  int nOrientation = mExifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					                                       ExifInterface.ORIENTATION_UNDEFINED);
			  Matrix mMatrix = new Matrix();
		  	  boolean bRotate = false;			  
			  switch(nOrientation) {
			    case ExifInterface.ORIENTATION_ROTATE_90:
				  mMatrix.setRotate(90);
				  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_ROTATE_180:
				  mMatrix.setRotate(180);
				  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_ROTATE_270:
				  mMatrix.setRotate(-90);
				  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				  mMatrix.setScale(-1, 1);
				  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				  // A 180-degree rotation followed by a horizontal mirror amounts to mirroring top
				  // to bottom.
				  mMatrix.setRotate(180);
				  mMatrix.postScale(-1, 1);
				  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_TRANSPOSE:
			  	  mMatrix.setRotate(90);
			  	  mMatrix.postScale(-1, 1);
			  	  bRotate = true;
				  break;
			    case ExifInterface.ORIENTATION_TRANSVERSE:
			  	  mMatrix.setRotate(-90);
			  	  mMatrix.postScale(-1, 1);
			  	  bRotate = true;
				  break;
			  }
			  if (bRotate==true) {
				 try {
			        Bitmap mResult = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(), mMatrix, true);
			        mSource.recycle();
			        mSource = mResult;			        
				 }
				 catch(OutOfMemoryError e) {
					e.printStackTrace(); 
				 }
			  }
		   }
		   catch(IOException e) {} 
		}
		return mSource;
	}
	
	// Berechne Skalierungsfaktor fuer Bitmap-Verkleinerung.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // E.g. height 3000 and width 4000 with 1000x1000 requested give ratios 3 and 4, so 3 is
        // used. The height parameter comes before the width.
        if ((height > reqHeight) || (width > reqWidth)) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
     }
    
    /**
     * Processes only ".jpg" names over 1,000,000 bytes. The file is decoded with automatic
     * sampling and EXIF rotation, then overwritten in place at JPEG quality 89. Returns true once
     * decoding succeeds, because saveBitmap reports write errors only by printing them.
     */
    public static boolean CompressImageFile(String sFileName) {
    	if (sFileName.toLowerCase().endsWith(".jpg")==true) {
    		File mFile = new File(sFileName);
    		if (mFile.length() > 1000000) {
    			Bitmap mBitmap = loadBitmap(sFileName, -1, true, true);
    			if (mBitmap != null) {
    				saveBitmap(sFileName, mBitmap);
    			    return true;
    			}
    		}
    	}
    	return false;
    }
    
    public static Bitmap loadBitmap(String sFileName, int nSampleSize, boolean bMakeMutable, boolean bRotateBitmap) {
    	Bitmap mBitmap = null;    	
		if ((sFileName != null) && (sFileName.length() > 0)) {
   	       // A negative sample size requests automatic sizing, e.g. 6000x4000 is 24,000,000
   	       // pixels, and dividing by 4,000,000 gives 6. Integer division means anything under
   	       // 8,000,000 pixels gives 1. Missing EXIF data or dimensions also fall back to 1.
   	       if (nSampleSize < 0) {				    
			  ExifInterface mExifInfo = null;
			  try {
			     mExifInfo = new ExifInterface(sFileName);
			  }
			  catch (IOException e) { e.printStackTrace(); }
			    
			  if (mExifInfo != null) {
			     Matrix mMatrix = new Matrix();
			     int nWidth = mExifInfo.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
				 int nHeight = mExifInfo.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
				 if ((nWidth > 0) && (nHeight > 0)) {
					 int nSize = nWidth * nHeight;
					 nSampleSize = Math.max(1, nSize / MAX_PICTURE_RESOLUTION);
   	   		     }
   	   		     else
   	   		    	nSampleSize = 1;
			  }
			  else
			     nSampleSize = 1;
   	       }
		   
		   BitmapFactory.Options mOptions = new BitmapFactory.Options();
		   mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;   // Bestmoegliche Qualitaet
		   mOptions.inSampleSize = nSampleSize;                    // Verkleinerungsfaktor beim Einlesen
		   mOptions.inMutable = bMakeMutable;                      // Bild veraenderbar machen?
		   mOptions.inDither = true;
		   // BitmapFactory rounds the sample size down to a power of two, so 6 decodes at a
		   // quarter of each dimension. The result is null if the file cannot be decoded, which
		   // RotateBitmapToOrientation passes through.
		   mBitmap = BitmapFactory.decodeFile(sFileName, mOptions);   // Falls moeglich Original schon verkleinern
		   if (bRotateBitmap==true)
		      return RotateBitmapToOrientation(mBitmap, sFileName);		   
		}
        return mBitmap;		
    }
    
    /**
     * Writes JPEG at quality 89, replacing any existing file; failures are only printed.
     */
    public static void saveBitmap(String sFileName, Bitmap mBitmap) {
		if ((sFileName != null) && (sFileName.length() > 0)) {
	       File mImageFile = new File(sFileName);
 	       try { 		       		   
	   	      FileOutputStream fStreamLarge = new FileOutputStream(mImageFile);
	   	      mBitmap.compress(Bitmap.CompressFormat.JPEG, 89, fStreamLarge);
	   	      try { fStreamLarge.flush();}
	   	      catch(IOException e) { e.printStackTrace(); }
	   	      try { fStreamLarge.close();} 
	   	      catch(IOException e) {e.printStackTrace();}
 	       }
	       catch(FileNotFoundException e) {e.printStackTrace();}
		}    	
    }
    
}
