/*
 * Splits one XML export file into a tree of smaller XML files and JPEG images under a root
 * directory, and fills a project list with the project numbers and titles it finds.
 * ImportProjektData makes sure a project list exists, then Import streams the file through a SAX
 * parser whose content handler, the inner XmlSAXDatenHandler, decides for each element whether to
 * open a new output file, copy the element into the file of an enclosing element, or collect
 * base64 image text. The handler keeps directory paths as state between elements, so the element
 * order of the input decides where later output lands. After a parse that throws nothing, the
 * project list is refreshed and saved and the source file is deleted.
 */
package de.dorraren.btb;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.XmlSaxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class BTBImport 
{
	/**
	 * Project list that imported projects are merged into; when it is null at import time,
	 * ImportProjektData loads one from the import directory and keeps it for later calls.
	 */
	private AvaProjektListe attachedProjektListe;
	public AvaProjektListe getAttachedProjektListe() {
		return attachedProjektListe;
	}

	public void setAttachedProjektListe(AvaProjektListe attachedProjektListe) {
		this.attachedProjektListe = attachedProjektListe;
	}

	
/**
 * Returns false when the file does not exist, parsing fails or an output file cannot be written;
 * the source file is then kept. The project list is loaded from
 * strDirectory only if none was attached before.
 */
public boolean ImportProjektData(String strFilePathName, String strDirectory)
{
	boolean bResult = true;
	
	// Must run before Import, so the handler is given a list to fill.
	InitAttachedProjektListe(strDirectory);
	bResult = Import(new File(strFilePathName), strDirectory);
	
	return bResult;
}

private void InitAttachedProjektListe(String strDirectory)
{
	// Only the first import on an instance loads the list; later imports reuse the same object
	// without reloading it, even if strDirectory differs.
	if (attachedProjektListe == null) {
		attachedProjektListe = new AvaProjektListe(strDirectory);
		attachedProjektListe.Load();
	}
}

/**
 * Returns true only when the file exists and parsing, updating and saving all finish without an
 * exception. Any exception, including a SAXException from the handler for an invalid name
 * attribute or an unwritable file, is logged and gives false, leaving the source file in place;
 * files already written before the failure stay on disk.
 */
private boolean Import(File fileSource, String strDirectory)
{
	boolean bResult = false;
	
	if (fileSource.exists()) {
		try (InputStream srcFileStream = new FileInputStream(fileSource)) {
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
	        SAXParser parser = factory.newSAXParser();
	        XMLReader xmlreader = parser.getXMLReader();
	        // never resolve external entities
	        xmlreader.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        
	        // A new handler is created for each import, so its path stacks and directory state
	        // start empty for every file.
	        XmlSAXDatenHandler xmlDatenHandler = new XmlSAXDatenHandler(strDirectory);
	        xmlDatenHandler.setAttachedProjektListe(attachedProjektListe);
	        xmlreader.setContentHandler(xmlDatenHandler);
	        xmlreader.parse(new InputSource(srcFileStream));
	        
	        // Runs only after parse returned normally, so a failed parse saves nothing, although
	        // items in memory may already be cleared or partly filled.
	        if (attachedProjektListe != null) {
	        	attachedProjektListe.updateProjektProperties();
	        	// save all changes
	        	attachedProjektListe.Save();
	        }
	        
	        // delete import file
	        fileSource.delete();
	        bResult = true;
		}
		catch (Exception e) {
			Log.d("XML", "XmlProjektDatenHandler: parse() failed");
		}
	}
	
	return bResult;
}

	/**
	 * listXmlPath and listXmlSerializer are parallel stacks: startElement pushes to both and
	 * endElement pops both. Index i holds the element name at depth i and the serializer its
	 * content goes to, or null where nothing is written.
	 */
	private class XmlSAXDatenHandler extends DefaultHandler 
	{
	    /**
	     * Directory of the current project, set by a projekt element at depth 1 or by a
	     * btbtagesbericht root; base for the bautagebuch, Bauzeitenplaene and image directories.
	     */
	    private String strProjektDir;
		/**
		 * Non-null only while a btbtagesbericht file is parsed; startDocument resets it, and when
		 * set it takes precedence for foto image directories.
		 */
		private String strCurrentBTBTBDir;
		/**
		 * Diary directory that the listemaengel and listeanweisungen files are written to.
		 */
		private String strCurrentBTBDir;
		/**
		 * Directory of the current bauzeitenplan, built from its id; rootphase output goes here.
		 */
		private String strCurrentBZPDir;
		/**
		 * Directory that the next newly opened output file is written to and that is created
		 * before it.
		 */
		private String strCurrentSubDir;
		private String strRootDirectory;

		private String strCurrentImageDir;
		private String strCurrentImageFile;
		/**
		 * True between the start and end of an imagedata element; characters then go to
		 * sbImageData instead of a serializer.
		 */
		private boolean bIsImageData;
		private StringBuilder sbImageData;
		
		private FileHelper fileHelper;
	    private List<String> listXmlPath;
	    private List<XmlSerializer> listXmlSerializer;
	    
	    private AvaProjektListe attachedProjektListe;
	    /**
	     * Item that receives nummer and bezeichnung text; set at a depth-1 projekt start and reset
	     * to null at its end.
	     */
	    private AvaProjektListe.AvaProjektItem currentProjektItem;
		
	    public XmlSAXDatenHandler(String strDirectory) 
	    {
	        strRootDirectory = strDirectory;
	        fileHelper = new FileHelper();
	        listXmlPath = new ArrayList<String>();
	        listXmlSerializer = new ArrayList<XmlSerializer>();
	     }
	
	    public void setAttachedProjektListe(AvaProjektListe projektListe)
	    {
	    	attachedProjektListe = projektListe;
	    }

	    /**
	     * Values containing '/', '\\' or NUL throw a SAXException, which ends the parse, because
	     * the value becomes part of a directory or file name: id "12" gives Foto_12.jpg, while an
	     * id containing a slash aborts the import. A null value is returned as is, and string
	     * concatenation then renders it as "null".
	     */
	    private String getNameAttribute(Attributes attrs, String strAttrName) throws SAXException
	    {
	    	String strValue = XmlSaxHelper.getAttributeValue(attrs, strAttrName);
	    	if (strValue != null && (strValue.indexOf('/') >= 0 || strValue.indexOf('\\') >= 0 || strValue.indexOf('\0') >= 0)) {
	    		throw new SAXException("Invalid value for attribute " + strAttrName);
	    	}
	    	return strValue;
	    }

	    @Override
	    public void startDocument() 
	    {
	    	// Only these fields are reset; the other directory fields are not, but Import creates
	    	// a fresh handler for each file.
	    	currentProjektItem = null;
	    	bIsImageData = false;
	    	strCurrentBTBTBDir = null;
	    	if (sbImageData != null) {
		    	sbImageData.setLength(0);
	    	}
	    	else {
	    		sbImageData = new StringBuilder();
	    	}
	    }
	    
	    @Override
	    public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {

	    	XmlSerializer currentSerializer = null;
	    	boolean bCreateOutput = false;
	    	// Pushes one level onto both stacks; the new level inherits the parent's serializer,
	    	// so nested elements are copied into the enclosing file unless this element opens a
	    	// new one and replaces its slot. Example: a bezeichnung inside projekt at depth 2
	    	// inherits projekt's serializer and is written into projekt.xml.
	    	int iDepth = listXmlPath.size()-1;
	    	if (iDepth >= 0) {
	    		currentSerializer = listXmlSerializer.get(iDepth);
	    	}
	    	listXmlSerializer.add(currentSerializer);
	    	listXmlPath.add(qName);
	    	iDepth = listXmlPath.size() - 1;
	        if (iDepth >= 0) {
	        	// Chooses where the following imagedata is saved: the daily report's images
	        	// directory, else the project's bautagebuch/images; if neither is set, the
	        	// previous directory is kept.
	        	if (qName.equalsIgnoreCase("foto")) {
					if (strCurrentBTBTBDir != null) {
						strCurrentImageDir = strCurrentBTBTBDir + "/" + "images";
	        		}
					else if (strProjektDir != null) {
						strCurrentImageDir = strProjektDir + "/" + "bautagebuch/images";
	        		}
					strCurrentImageFile = "Foto_" + getNameAttribute(attrs, "id") + ".jpg";
	        	}

	        	// name of the output file, may differ from the element name
	        	String strFileName = qName;
    			// imagedata creates its directory but stores a null serializer in its slot, so
    			// neither it nor its children are written as XML; its text is collected for
    			// decoding instead.
    			if(qName.equalsIgnoreCase("imagedata")) {
    				bIsImageData = true;
    				strCurrentSubDir = strCurrentImageDir;
    				sbImageData.setLength(0);
    		    	bCreateOutput = true;
    			}
    			else {
			        // Routing depends on the root element name; any other root parses without
			        // writing files or touching the project list.
			        if (listXmlPath.get(0).equalsIgnoreCase("btbprojektdaten")) {
			        	// Root "/data" and id "7" give the file /data/projekt_7/projekt.xml; the
			        	// list item for that id is fetched and cleared, so the nummer and
			        	// bezeichnung text that follows refills it.
			        	if(qName.equalsIgnoreCase("projekt") && (iDepth == 1)) {
				        	// get item_id
				        	String strItemID = getNameAttribute(attrs, "id");
				        	
				        	// create projektdata entry
				        	if (attachedProjektListe != null) {
				        		currentProjektItem = attachedProjektListe.getItem(strItemID, true, 0);
				        		if (currentProjektItem != null) {
				        			currentProjektItem.clear();
				        		}
				        	}
				        	
				        	strProjektDir = strRootDirectory + "/" + qName + "_" + strItemID;
				        	strCurrentSubDir = strProjektDir;
				        	bCreateOutput = true;
			        	}
	                	else if (iDepth == 2 && 
	                			(qName.equalsIgnoreCase("projektbeteiligte") || 
	                			qName.equalsIgnoreCase("bauzeitenplaene"))) {
		                	// Only the depth-1 name is checked; for example
		                	// /data/projekt_7/projektbeteiligte/projektbeteiligte.xml.
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		strCurrentSubDir = strProjektDir + "/" + qName;
			                	bCreateOutput = true;
		                	}
	                	}
	                	else if (iDepth == 2 &&   qName.equalsIgnoreCase("bautagebuch")) {
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		// Kept so the depth-3 lists can write into the same directory
		                		// later.
		                		strCurrentBTBDir = strCurrentSubDir = strProjektDir + "/" + qName;
			                	bCreateOutput = true;
		                	}
	                	}
	                	else if (iDepth == 3 &&   qName.equalsIgnoreCase("listemaengel")) {
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		strCurrentSubDir = strCurrentBTBDir;
		                		// The list opens its own file even though the bautagebuch
		                		// serializer is open one level up, so its content goes only into
		                		// OffeneMaengel.xml and not into bautagebuch.xml.
		                		strFileName = "OffeneMaengel";
			                	bCreateOutput = true;

		                	}
	                	}
	                	else if (iDepth == 3 &&   qName.equalsIgnoreCase("listeanweisungen")) {
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		strCurrentSubDir = strCurrentBTBDir;
		                		strFileName = "OffeneAnweisungen";
			                	bCreateOutput = true;
		                	}
	                	}
	                	else if (iDepth == 3 &&   qName.equalsIgnoreCase("bauzeitenplan")) {
		                	// Only records a directory such as
		                	// /data/projekt_7/Bauzeitenplaene/bauzeitenplan_3; the element itself
		                	// opens no file and is copied into the enclosing bauzeitenplaene.xml.
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		strCurrentBZPDir = strProjektDir + "/" + "Bauzeitenplaene" + "/" + qName + "_" +  getNameAttribute(attrs, "id");
		                	}
		                }
	                	else if (iDepth == 4 &&   qName.equalsIgnoreCase("rootphase")) {
		                	if (listXmlPath.get(1).equalsIgnoreCase("projekt")) { 
		                		strCurrentSubDir = strCurrentBZPDir;
		                		strFileName = "Vorgaenge";
			                	bCreateOutput = true;
		                	}
		                }
			        }
			       	else if (listXmlPath.get(0).equalsIgnoreCase("btbtagesbericht")) {
			       		// Projektid "7" and tbguid "g1" give
			       		// /data/Projekt_7/Bautagebuch/btbtagesbericht_g1/btbtagesbericht.xml, and
			       		// the whole document goes into that one file.
			       		if (qName.equalsIgnoreCase("btbtagesbericht") && iDepth == 0) {
			           		strProjektDir = strRootDirectory + "/Projekt_" +  getNameAttribute(attrs, "projektid");
			           		strCurrentBTBDir = strProjektDir + "/" + "Bautagebuch";
			           		strCurrentBTBTBDir = strCurrentBTBDir + "/" + qName + "_" + getNameAttribute(attrs, "tbguid"); 
				        	strCurrentSubDir = strCurrentBTBTBDir;
				        	bCreateOutput = true;
	                	}
	    	        }
    			}
	        	XmlSerializer serializer = null;
	        	if (bCreateOutput) {
		        	// create directory
		        	fileHelper.CreateDir(strCurrentSubDir);
					if (!bIsImageData) {
			        	// create serializer
						serializer = Xml.newSerializer();
					}
		        	listXmlSerializer.set(iDepth, serializer);
	           	}
        		else {
        			serializer = listXmlSerializer.get(iDepth);
        		}
	        	
				
		        if (serializer != null) {
			        // create output
			        try {
			        	// Only the element that opens a file sets the output stream and writes the
			        	// XML declaration; inherited serializers just receive another tag.
			        	if (bCreateOutput) {
			        		String strOutputFile;
			        		strOutputFile = strCurrentSubDir + "/" + strFileName + ".xml";
				        	serializer.setOutput(new FileOutputStream(strOutputFile), "UTF-8");
				        	serializer.startDocument("UTF-8", true);
			        	}
	
				        // add element
				        String strNamespace = "";
			        	serializer.startTag(strNamespace, qName);
			        	if (attrs != null) {
					        for (int idx=0; idx < attrs.getLength(); idx++) {
					        	// Attributes are copied unchanged by qualified name, with an empty
					        	// namespace.
					        	serializer.attribute(strNamespace, attrs.getQName(idx), attrs.getValue(idx));
					        }
				        }
		
			        }
			        catch (IllegalArgumentException e) {
			        	// Serializer errors are printed and skipped, and parsing continues. A file
			        	// that cannot be written ends the import.
			        	e.printStackTrace();
			        } catch (IllegalStateException e) {
			        	e.printStackTrace();
			        } catch (IOException e) {
			        	throw new SAXException(e);
			        }
		        }
	        }
	    }
	    
	    @Override
	    public void characters(char[] ch, int start, int length)
	    		throws SAXException 
	    {
	    	int iDepth = listXmlPath.size() - 1;
	        if (iDepth >= 0) {
	        	// Text can arrive in several chunks, so nummer and bezeichnung are appended rather
	        	// than replaced; the item was cleared at the projekt start. Only direct children
	        	// of a projekt element count, matched without regard to case.
	        	if (iDepth > 0 && currentProjektItem != null) {
	        		String strParentName = listXmlPath.get(iDepth - 1);
	        		String strName = listXmlPath.get(iDepth);
	        		if (strParentName.equalsIgnoreCase("Projekt")) {
	        			if (strName.equalsIgnoreCase("nummer") || strName.equalsIgnoreCase("bezeichnung")) {
	        				String inhalt = String.copyValueOf(ch, start, length);
	        				if (strName.equalsIgnoreCase("nummer")) {
	        					currentProjektItem.setNummer(currentProjektItem.getNummer() + inhalt);
	        				}
	        				else {
	        					currentProjektItem.setBezeichnung(currentProjektItem.getBezeichnung() + inhalt);
	        				}
	        			}
	        		}
	        	}
				// Image text is gathered whole for decoding in endElement; other text goes to this
				// level's serializer, and a null serializer means the text is dropped.
				if (bIsImageData) {
		    		sbImageData.append(ch, start, length);
				}
				else {
		        	XmlSerializer serializer = listXmlSerializer.get(iDepth);
			        if (serializer != null) {
				    	try {
							serializer.text(ch, start, length);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							throw new SAXException(e);
						}
					}
				}
			}
	    }

	    @Override
	    public void endElement(String uri, String name, String qName) throws SAXException {
	    	int iDepth = listXmlPath.size() - 1;
	        if (iDepth >= 0) {
	    		if(qName.equalsIgnoreCase("imagedata")) {
	    			// Base64.decode throws IllegalArgumentException on malformed input; it is not
	    			// caught here, so it ends the parse and Import returns false.
	    			byte[] bytesImageData = Base64.decode(sbImageData.toString(), Base64.DEFAULT);
	    			sbImageData.setLength(0);
	    			
	    			// Empty content writes no image; otherwise the file name and directory come
	    			// from the enclosing foto element, and the directory was created at the
	    			// imagedata start.
	    			if (bytesImageData != null && bytesImageData.length > 0) {
	    				File fileImage = new File(strCurrentImageDir + "/" + strCurrentImageFile);
	    				FileOutputStream fos;
	    				try {
	    					fos = new FileOutputStream(fileImage);
	        				fos.write(bytesImageData);
	        				fos.flush();
	        				fos.close();
	    				} catch (FileNotFoundException e) {
	    					throw new SAXException(e);
	    				} catch (IOException e) {
	    					throw new SAXException(e);
	    				}
	    			}	    
	    			bIsImageData = false;
	    		}
	    		else {
		        	// The end tag goes to this level's serializer, which for nested elements is
		        	// the inherited file; the document is ended only for elements that opened a
		        	// file, so this condition must match the opening rules in startElement.
		        	XmlSerializer serializer = listXmlSerializer.get(iDepth);
			        if (serializer != null) {
				    	try {
				    		boolean bTerminateOutput = false;
							serializer.endTag("", qName);
					        if (listXmlPath.get(0).equalsIgnoreCase("btbprojektdaten")) {
					        	bTerminateOutput = (
					        			(iDepth == 1 && qName.equalsIgnoreCase("projekt")) ||
					        			(iDepth == 2 && (
					        					qName.equalsIgnoreCase("projektbeteiligte") || 
					        					qName.equalsIgnoreCase("bauzeitenplaene") || 
					        					qName.equalsIgnoreCase("bautagebuch"))) ||
					        					(iDepth == 3 && (qName.equalsIgnoreCase("listemaengel") || qName.equalsIgnoreCase("listeanweisungen"))) ||
					        					(iDepth == 4 && (qName.equalsIgnoreCase("rootphase")))
					        	);
					        	if (bTerminateOutput) {
					        		if (qName.equalsIgnoreCase("projekt")) {
					        			// Cleared so that text outside a projekt no longer updates
					        			// the item.
					        			currentProjektItem = null;
					        		}
					        		
			        	        	serializer.flush();
						        	serializer.endDocument();
			        			}				        	
					        }
					       	else if (listXmlPath.get(0).equalsIgnoreCase("btbtagesbericht")) {
					       		if (qName.equalsIgnoreCase("btbtagesbericht") && iDepth == 0) {
			        	        	serializer.flush();
						        	serializer.endDocument();
					        	}			

			    	        }
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							throw new SAXException(e);
						}
					}
	    		}
	        	// Both stacks are popped together for every element, including imagedata, to keep
	        	// their indices aligned.
	        	listXmlPath.remove(iDepth);
	        	listXmlSerializer.remove(iDepth);
	        }
	    }
	}	
}
