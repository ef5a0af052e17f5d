/*
 * Provides file-system utilities: finding a writable app directory on external or internal
 * storage, creating and recursively deleting folders, copying streams, checking image extensions
 * and resolving content URIs to paths. encryptFile and decryptFile apply a reversible character
 * shift. encryptFile writes an eight-character header carrying a two-digit offset, followed by the
 * text interleaved with filler characters. decryptFile reads that header back and rewrites the
 * file in place. Both depend on cryptCharSet, so changing it makes earlier output unreadable.
 * FileTree mirrors a directory hierarchy as TreeNode objects that can be walked in pre-order
 * through visited flags.
 */
package de.dorraren.btb.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FileHelper {

	public File getAppRootDir(Context mContext, boolean useSdCard) {
		return getAppSubDir(mContext, null, useSdCard);
	}

	/**
	 * Prefers external storage when useSdCard is set and its root is writable, and otherwise falls
	 * back to the app's internal files directory; it returns null when neither is writable. A
	 * non-empty targetFolder is appended and created if absent, e.g. a writable external root with
	 * targetFolder "img" gives <root>/DORRAREN/BTB/img.
	 */
	public File getAppSubDir(Context mContext, String targetFolder, boolean useSdCard) {
		File mResult = null;
		String fFolder = null;
		String sdCardPath = null;
		
		if (useSdCard == true) {
			// Ermittle Pfad fuer SD Karte
			File fSdCard = Environment.getExternalStorageDirectory();
			sdCardPath = fSdCard.getAbsolutePath();
			// useSdCard is overwritten with the writability check so that the next block falls
			// back to internal storage when external storage cannot be written.
			useSdCard = (new File(sdCardPath)).canWrite();
			if (useSdCard == true)
				fFolder = fSdCard.getPath() + "/DORRAREN/BTB";
		}
		
		if (useSdCard == false) {
			// Ermittle Pfad fuer lokales Datenverzeichnis
			if (mContext.getFilesDir().canWrite() == true) {
				fFolder = mContext.getFilesDir().getAbsolutePath();
			}
		}
		if (fFolder != null) {
			if ((targetFolder != null) && (targetFolder.length() > 0))
				fFolder = fFolder + "/" + targetFolder;
			mResult = new File(fFolder);
			if (!mResult.exists())
				mResult.mkdirs();
			mResult.setReadable(true);
			mResult.setWritable(true);
		}
		
		return mResult;
	}
	
	/**
	 * The result reports only whether an exception was thrown; the boolean returned by mkdirs is
	 * not checked.
	 */
	public boolean CreateDir(String targetDir) {
		boolean Result = true;
		try {
			File objFile = new File(targetDir);
			if ((objFile.exists()==false)&&(objFile.isDirectory()==false))
				objFile.mkdirs();
			objFile.setReadable(true);
			objFile.setWritable(true);
		}
		catch(Exception e) {
			Result = false;
		}
		return Result;
	}
	
	public void deleteFolder(String targetDir) {
		File objFile = new File(targetDir);
		if (objFile.exists())
			deleteFile(objFile);		
	}
	
	/**
	 * Deletes depth-first, removing children before their directory, because File.delete does not
	 * remove a non-empty directory. Exceptions and the results of delete are ignored, so a partial
	 * deletion goes unnoticed.
	 */
	public void deleteFile(File fileObj) {
		try {
			if (fileObj.isDirectory()) {
				File[] fileList = fileObj.listFiles();
				if (fileList != null) {
					for (int i=0; i < fileList.length; i++)
						deleteFile(fileList[i]);
				}
			}
			fileObj.delete();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Alphabet of 76 characters (26 upper case, 10 umlauts and punctuation, 26 lower case, 4 more
	 * letters, 10 digits) within which both crypt methods shift positions. Characters outside it
	 * pass through unchanged. Its length also bounds the offset chosen in getCryptOffsetAsString.
	 */
	private String cryptCharSet = 
			      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ÄÖÜ+-,;.: " + "abcdefghijklmnopqrstuvwxyz" + "äöüß" + "0123456789";
		 
	/**
	 * Deletes any existing target first. The output is "#CX@", then a four-character code, then
	 * the body. Each even-indexed input character is preceded by a filler, giving filler, c0, c1,
	 * filler, c2, c3, and so on; decryptFile relies on every third body character being a filler.
	 * On an error the trace is printed and a partial target remains.
	 */
	public void encryptFile(String sourcePath, String targetPath) {
		FileInputStream fileIn = null;
		InputStreamReader fileStreamReader = null;
		BufferedReader fileReader = null;
		FileOutputStream fileOut = null;
		OutputStreamWriter fileStreamWriter = null;
		BufferedWriter fileWriter = null;
		
		try {
			File objFile = new File(targetPath);
			if (objFile.exists())
				deleteFile(objFile);
			
			fileIn = new FileInputStream(sourcePath);
			fileStreamReader = new InputStreamReader(fileIn, "UTF-8");
			fileReader = new BufferedReader(fileStreamReader);

			fileOut = new FileOutputStream(targetPath);
			fileStreamWriter = new OutputStreamWriter(fileOut, "UTF-8");
			fileWriter = new BufferedWriter(fileStreamWriter);
			
			char cChar;

			String sOffset = getCryptOffsetAsString();
			int nOffset = getCryptOffsetAsInt(sOffset);
			fileWriter.append("#CX@" + sOffset);
			
			int nLength = cryptCharSet.length();
			int nIndex = -1;
			int nPos;
			boolean bEven;
			int nVal;  
			do {
				nVal = fileReader.read();
				if (nVal != -1) {
					nIndex++;
					bEven = nIndex % 2 == 0 ? true : false;
					cChar = (char)nVal;
					if (bEven == true) {						
						// Fuellzeichen vor jedem geraden Zeichen
						nPos = cryptCharSet.indexOf(cChar);	
						// The filler is derived from the character and its index, e.g. 'A'
						// (position 0) at index 0 gives (0+76+0+1)%76 = 1, which is 'B'. A
						// character outside the set uses index modulo 76 instead.
						if (nPos >= 0)
							nPos = (nPos + nLength + nIndex + 1) % nLength;
						else
							nPos = nIndex % nLength;
						fileWriter.append(cryptCharSet.charAt(nPos));		
					}
					
					nPos = cryptCharSet.indexOf(cChar);					
					if (nPos >= 0) {
						// Even-indexed characters move back by the offset and odd ones move
						// forward; adding nLength keeps the sum non-negative before the modulo.
						// With offset 20, 'A' at position 0 becomes (0+76-20)%76 = 56, which is
						// 'u', so "A" encrypts to "Bu".
						nPos = (nPos + nLength + (bEven == true ? -nOffset : nOffset)) % nLength;			
						cChar = cryptCharSet.charAt(nPos);		
					}					
					fileWriter.append(cChar);
				}
			} while (nVal != -1);
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileWriter != null)
					fileWriter.close();
				if (fileStreamWriter != null)
					fileStreamWriter.close();
				if (fileOut != null)
					fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fileIn != null)
					fileIn.close();
				if (fileStreamReader != null)
					fileStreamReader.close();
				if (fileReader != null)
					fileReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a four-digit code made of one filler digit, a two-digit offset and another filler
	 * digit. The offset is nextInt(65)+10, i.e. 10 to 74, so it always has two digits and stays
	 * below the set length of 76. The generator is seeded with the hash of
	 * DateHelper.getDateToDay(), so equal values of that produce the same code.
	 */
	private String getCryptOffsetAsString() {		
    	Random mRandom = new Random(DateHelper.getDateToDay().hashCode());
		int nMin = 0;
		int nMax = 10;
		int nCode1 = mRandom.nextInt(nMax - nMin) + nMin;
		int nCode2 = mRandom.nextInt(nMax - nMin) + nMin ;
		int nOffset = mRandom.nextInt((cryptCharSet.length() - 2) - 10 + 1) + 10;
		return NumericHelper.IntToString(nCode1, 1) +
			   NumericHelper.IntToString(nOffset, 2) +
			   NumericHelper.IntToString(nCode2, 1);
	}		 

	/**
	 * Takes the middle two characters of the code as the offset, e.g. "3475" gives 47. It returns
	 * 0 for null, for a length other than four, or when those characters are not digits.
	 */
	private int getCryptOffsetAsInt(String sValue) {
		int nResult = 0;
		if ((sValue != null) && (sValue.length()==4)) {
			char cVal1 = sValue.charAt(1);
			char cVal2 = sValue.charAt(2);
			if (Character.isDigit(cVal1) && Character.isDigit(cVal2))
				nResult = NumericHelper.IntFromString(sValue.substring(1, 3), 0);
		}
		return nResult;
	}
	
	/**
	 * Reverses encryptFile into sourcePath + ".new", which replaces the source only when the
	 * header was recognised and no exception occurred. A file shorter than eight characters, or
	 * one not starting with "#CX@", is left untouched because bExport stays false.
	 */
	public void decryptFile(String sourcePath) {
		FileInputStream fileIn = null;
		InputStreamReader fileStreamReader = null;
		BufferedReader fileReader = null;
		FileOutputStream fileOut = null;
		OutputStreamWriter fileStreamWriter = null;
		BufferedWriter fileWriter = null;
		boolean bExport = false;
		
		try {
			fileIn = new FileInputStream(sourcePath);
			fileStreamReader = new InputStreamReader(fileIn, "UTF-8");
			fileReader = new BufferedReader(fileStreamReader);

			char cChar;

			int nPos = 0;
			int nCount = 0;
			int nIndex = -1;
			int nKept = -1;
			int nOffset = 0;
			int nLength = cryptCharSet.length();
			
			String sCode = "";
			int nVal;  
			boolean bEven;
			
			do {
				nVal = fileReader.read();
				
				if (nVal != -1) {
					nCount++;
					cChar = (char)nVal;
					
					// Die ersten 8 Zeichen bilden den Kopf mit dem Versatz
					if (nCount<=8) {
						sCode = sCode + cChar;
						if (nCount==8) {
							bExport = sCode.startsWith("#CX@");
							if (bExport == true) {
								// Header index 4 holds the first filler digit of the code, so
								// characters 5 and 6 are the offset digits.
								nOffset = NumericHelper.IntFromString(sCode.substring(5, 7), 0);
								fileOut = new FileOutputStream(sourcePath + ".new");
								fileStreamWriter = new OutputStreamWriter(fileOut, "UTF-8");
								fileWriter = new BufferedWriter(fileStreamWriter);
							}
						}						
						
						continue;
					}
					
					// Stops at the first body character when the header was not recognised, so the
					// writer, which was never opened, is never used.
					if (bExport == false)
						break;
					
					nIndex++;
					
					// Jedes dritte Zeichen ist ein Fuellzeichen
					if (nIndex % 3 == 0)
						continue;
					
					// nKept counts only real characters, so its parity matches nIndex in
					// encryptFile. The shift below is the inverse, e.g. 'u' (56) at an even
					// position with offset 20 gives (56+20)%76 = 0, which is 'A'.
					nKept++;
					bEven = nKept % 2 == 0 ? true : false;

					nPos = cryptCharSet.indexOf(cChar);					
					if (nPos >= 0) {
						nPos = (nPos + nLength + (bEven == true ? nOffset : -nOffset)) % nLength;			
						cChar = cryptCharSet.charAt(nPos);		
					}					
					fileWriter.append(cChar);
				}
			} while (nVal != -1);
		
		} catch (Exception e) {
			e.printStackTrace();
			// The output is incomplete, so the original stays in place.
			bExport = false;
		} finally {
			try {
				if (fileWriter != null)
					fileWriter.close();
				if (fileStreamWriter != null)
					fileStreamWriter.close();
				if (fileOut != null)
					fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
				bExport = false;
			}
			try {
				if (fileIn != null)
					fileIn.close();
				if (fileStreamReader != null)
					fileStreamReader.close();
				if (fileReader != null)
					fileReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The original is deleted, the decrypted copy is written to its name, and then the
		// temporary file is removed.
		if (bExport == true) {
			try {
				deleteFile(new File(sourcePath));
				copyFile(sourcePath + ".new", sourcePath);
				deleteFile(new File(sourcePath + ".new"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
		
	/**
	 * Case-insensitive prefix match that drops one extra character to skip the separator when the
	 * name is longer. E.g. "/A/b/c.jpg" against "/a/b" gives "c.jpg"; an identical path or a
	 * non-matching one gives "".
	 */
	public static String getRelativePathToDirectory(String sFileName, String sDirectoryName) {
		String mResult = "";
		if (sFileName.toLowerCase().startsWith(sDirectoryName.toLowerCase())==true) {
			int nLength = sDirectoryName.length();
			if (sFileName.length() > nLength)
				nLength++;
			mResult = sFileName.substring(nLength);
		}
		return mResult;
	}
	
	/**
	 * Copies in 64 KiB chunks until read returns -1. The streams are closed only when bCloseStream
	 * is true; otherwise the caller still owns them.
	 */
	public static void copyFiles(FileInputStream fInput, FileOutputStream fOutput, boolean bCloseStream) throws IOException {
		byte mBuffer[] = new byte[65536];
		int nSize = fInput.read(mBuffer, 0, 65536);
		while(nSize > 0) {
			fOutput.write(mBuffer, 0, nSize);
		    nSize = fInput.read(mBuffer, 0, 65536);
		}  	
		if (bCloseStream==true) {
			fOutput.close();
			fInput.close();
		}
	}

	/**
	 * try-with-resources closes both streams, so copyFiles is told not to. An existing output file
	 * is overwritten.
	 */
	public static void copyFile(String sInputFileName, String sOutputFileName) throws IOException {
		try (FileInputStream fInput = new FileInputStream(sInputFileName); FileOutputStream fOutput = new FileOutputStream(sOutputFileName)) {
			copyFiles(fInput, fOutput, false);
		}
	}

	/**
	 * Checks the extension only, ignoring case; the file contents are not examined.
	 */
	public static boolean isImageFile(String sFileName) {
		boolean bResult = true;
		sFileName = sFileName.toLowerCase();
		if (sFileName.endsWith(".jpg")==true) return bResult;
		if (sFileName.endsWith(".jpeg")==true) return bResult;
		if (sFileName.endsWith(".png")==true) return bResult;		
		if (sFileName.endsWith(".gif")==true) return bResult;
		return false;
	}
	
	public static String getRealPathFromURI(Context mContext, Uri mContentUri) {
		String mResult = "";
		Cursor mCursor = null;
		try {
			String[] sProjection = { MediaStore.Images.Media.DATA };
			// Asks only for the MediaStore DATA column, which holds a filesystem path for media
			// items.
			mCursor = mContext.getContentResolver().query(mContentUri, sProjection, null, null, null);
			// A provider without a file path column, no cursor or no row leave the result "".
			int nIndexColumn = mCursor != null ? mCursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
			if (nIndexColumn >= 0 && mCursor.moveToFirst() && !mCursor.isNull(nIndexColumn))
				mResult = mCursor.getString(nIndexColumn);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return mResult;
	}
	
	/**
	 * The whole hierarchy under the root file is read from disk when the tree is constructed.
	 */
	public static class FileTree {

		/**
		 * A directory node holds child nodes, while a plain file keeps a null child list. The
		 * mIsVisited flags drive getNextNode, and clearVisited must reset them before a second
		 * walk.
		 */
		public static class TreeNode {
			
			private File mAttachedFile;
			
			private List<TreeNode> mChildNodes;
			
			private TreeNode mParentNode;
			
			private boolean mIsVisited;
			
			private Object mAttachedObject;
			
			public TreeNode(File mFile, TreeNode mParentNode) {
				this.mParentNode = mParentNode;
				this.mAttachedObject = null;
				setAttachedFile(mFile);
				clearVisited();
			}

			/**
			 * Counts non-directory nodes in the subtree recursively. A directory contributes only
			 * through its children, so an empty directory counts 0 and a file that does not exist
			 * counts 1.
			 */
			public int getCountFiles() {
				int nResult = 0;
				if (mAttachedFile != null) {
					if (mAttachedFile.isDirectory()==true) {
					   if (mChildNodes != null) {
						   for (int i=0; i<mChildNodes.size(); i++) {
							   nResult = nResult + mChildNodes.get(i).getCountFiles(); 
						   }
					   }
					}
					else
						nResult = 1;
				}
				return nResult;
			}
			
			public void clearVisited() {
				mIsVisited = false;
				if (mChildNodes != null) {
					for (int i=0; i<mChildNodes.size(); i++)
						mChildNodes.get(i).clearVisited();
				}
			}

			public TreeNode getParentNode() {
				return mParentNode;
			}
			
			public void setParentNode(TreeNode mParentNode) {
				this.mParentNode = mParentNode;
			}
			
			public Object getAttachedObject() {
				return mAttachedObject;
			}
			
			public void setAttachedObject(Object mAttachedObject) {
				this.mAttachedObject = mAttachedObject;
			}
			
			public File getAttachedFile() {
				return mAttachedFile;
			}
			
			/**
			 * The child list is (re)built only when the file exists and is a directory. Each
			 * child's constructor recurses into its own subdirectories, so the full subtree is
			 * read eagerly.
			 */
			public void setAttachedFile(File mAttachedFile) {
				this.mAttachedFile = mAttachedFile;
				if (mAttachedFile.exists()==true) {
					if (mAttachedFile.isDirectory()==true) {
						if (this.mChildNodes != null) {
							this.mChildNodes.clear();
						} 
						else {
							this.mChildNodes = new ArrayList<TreeNode>();
						}
						File[] mChilds = mAttachedFile.listFiles();						
						if (mChilds != null) {
						   for (int i=0; i<mChilds.length; i++) {
							  this.mChildNodes.add(new TreeNode(mChilds[i], this));
						   } 
						}
					}
				}
			}
			
			public List<TreeNode> getChildNodes() {
				return mChildNodes;
			}
						
			/**
			 * Pre-order step. On its first call a node marks itself visited and returns its first
			 * child. Otherwise it returns its next sibling, or defers to its parent, which is
			 * already visited and so moves on to its own sibling. It returns null once the climb
			 * reaches the root. Repeated calls starting from the root return every node below it
			 * once; the root itself is never returned.
			 */
			public TreeNode getNextNode() {
				if (this.mIsVisited==false) {
					this.mIsVisited = true;
					if (this.mChildNodes != null) {
						if (this.mChildNodes.size() > 0) {
							return this.mChildNodes.get(0);
						}
					}
				}
				if (this.mParentNode == null) 
					return null;

				List<TreeNode> mList = this.mParentNode.getChildNodes();
				// indexOf compares by equals, which TreeNode does not override, so nodes match by
				// identity. The check nIndex > 0 excludes the -1 result for a node absent from its
				// parent's list.
				int nIndex = mList.indexOf(this) + 1;
				if ((nIndex > 0) && (nIndex < mList.size()))
					return mList.get(nIndex);
				else
					return this.mParentNode.getNextNode();
			}
		}
		
		private TreeNode mRootNode;

		
		public FileTree(File mRootFile) {
			mRootNode = new TreeNode(mRootFile, null);
		}

		public TreeNode getRootNode() {
			return mRootNode;
		}
	}
	
}
