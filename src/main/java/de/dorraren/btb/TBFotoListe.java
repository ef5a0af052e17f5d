/*
 * Keeps an in-memory view of a gallery element's "Foto" children, each wrapped in a TBFotoItem
 * whose getters and setters read and write that XML element directly, so every edit lands in the
 * document. Each item's image is found through one shared TBImageFolder by its numeric id, unless
 * the item is marked as a linked file. ITEMS holds gallery order and ITEM_MAP indexes the same
 * items by id; the class's own adds and deletes go through addTBFotoItem and DeleteTBFotoItem,
 * which keep both in step.
 */
package de.dorraren.btb;

import android.graphics.Bitmap;

import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TBFotoListe
{
  // Photo items in gallery order.
  public List<TBFotoItem> ITEMS = new ArrayList<TBFotoItem>();

  // Photo items by ID.
  public Map<String, TBFotoItem> ITEM_MAP = new HashMap<String, TBFotoItem>();

  /*
  *  TBFotoItem-Class
  */
  public static class TBFotoItem
  { 
    private Element elementFoto;
    private TBImageFolder tbImageFolder;
  
    public TBFotoItem(Element elementFoto, TBImageFolder tbImageFolder)
    {
      this.elementFoto = elementFoto;
      this.tbImageFolder = tbImageFolder;
    }

    /**
     * Only detaches the XML element; the image file and the list's ITEMS and ITEM_MAP entries are
     * left alone, which is why DeleteTBFotoItem handles those itself.
     */
    public void delete()
    {
      if (elementFoto != null)
        elementFoto.getParentNode().removeChild(elementFoto);
    }

    public Bitmap getBitmap(int maxSize)
    {
      return tbImageFolder.getBitmap(getId(), maxSize);
    }

    public String getId()
    { return XmlDomHelper.getAttributeValue(elementFoto, "id"); }
    public void setId(String id)
    { elementFoto.setAttribute("id", id); }

    public String getGuid()
    { return XmlDomHelper.getAttributeValue(elementFoto, "guid"); }
    public void setGuid(String guid)
    { elementFoto.setAttribute("guid", guid); }

    public String getName()
    { return XmlDomHelper.getChildElementValueAsText(elementFoto, "Name", ""); }
    public void setName(String value)
    { XmlDomHelper.setChildElementTexValue(elementFoto, "Name", value); }

    public String getText()
    { return XmlDomHelper.getChildElementValueAsText(elementFoto, "Text", ""); }
    public void setText(String value)
    { XmlDomHelper.setChildElementTexValue(elementFoto, "Text", value); }

    /**
     * Falls back to Name when Text is empty; addNewFoto sets Name to the image file name, e.g.
     * "Foto_100004.jpg".
     */
    public String getGalleryText()
    { 
      String result = getText();
      if (result.length() == 0)
        result = getName();
      return result;
    }

    public int getSortNr()
    { return XmlDomHelper.getChildElementValueAsInt(elementFoto, "SortNr", 0); }
    public void setSortNr(int value)
    { XmlDomHelper.setChildElementIntValue(elementFoto, "SortNr", value); }

    public boolean getIsLinkedFile()
    { return (XmlDomHelper.getChildElementValueAsInt(elementFoto, "IsLinkedFile", 0) != 0); }
    /**
     * Clearing the flag also empties LinkedFilePath, so an unlinked item keeps no stale path.
     */
    public void setIsLinkedFile(boolean value)
    { 
      XmlDomHelper.setChildElementIntValue(elementFoto, "IsLinkedFile", value ? 1 : 0); 
      if (!value)
        setLinkedFilePath("");
    }

    public String getLinkedFilePath()
    { return XmlDomHelper.getChildElementValueAsText(elementFoto, "LinkedFilePath", ""); }
    public void setLinkedFilePath(String value)
    { XmlDomHelper.setChildElementTexValue(elementFoto, "LinkedFilePath", value); }

    /**
     * Linked items use their stored path as is; others are looked up by id in the image folder,
     * and an id the folder does not know yields an empty string.
     */
    public String getFullFilename()
    { 
      String result;
      if (getIsLinkedFile()) {
        result = getLinkedFilePath();
      } else if (tbImageFolder != null) {
        result = tbImageFolder.getFullFilename(getId());
      } else {
        result = "";
      }
      return result;
    }
  }

  /*
  *  TBFotoListe-Class
  */
  private Element elementFotoGalerie;

  private TBImageFolder tbImageFolder;
  public TBImageFolder getTBImageFolder()
  { return tbImageFolder; }

  /**
   * The folder is built first, scanning its directory, because AddElementTBFoto resolves each
   * photo's file through it while loading.
   */
  public TBFotoListe(Element elementFotoGalerie, String baseFolder, String btbTagesberichtGuid)
  {
    tbImageFolder = new TBImageFolder(baseFolder, btbTagesberichtGuid);
    this.elementFotoGalerie = elementFotoGalerie;
    if (elementFotoGalerie != null) {
      NodeList nl = elementFotoGalerie.getChildNodes();
      if (nl != null) {
        for (int i = 0; i < nl.getLength(); i++) {
          // Text and comment nodes are skipped.
          if (!(nl.item(i) instanceof Element))
            continue;
          Element e = (Element)nl.item(i);
          if (e.getTagName().equalsIgnoreCase("Foto")) {
            AddElementTBFoto(e, -1);
            // An element without its file was removed from this live list: the next one is now at i.
            if (e.getParentNode() == null) i--;
          }
        }
      }
    }    
  }

  // Returns the already known item for this element's id; a newly created item is not returned.
  public TBFotoItem AddElementTBFoto(Element elementFoto, int position)
  {
    TBFotoItem result = null;
    if (elementFoto != null) {
      String id = XmlDomHelper.getAttributeValue(elementFoto, "id");
      // With a duplicate id the first item is kept; the later element is neither wrapped nor
      // removed from the XML.
      if(ITEM_MAP.containsKey(id))
        result = ITEM_MAP.get(id);
      if (result == null) {
        TBFotoItem newItem = new TBFotoItem(elementFoto, tbImageFolder);
        // Überprüfen, ob Datei verfügbar und ggf. TBFotoItem löschen!!!
        String filename = newItem.getFullFilename();
        // A photo whose file is not on disk is dropped from the XML and never enters the lists.
        if(!(new File(filename)).exists()) {
          newItem.delete();
        } else {
          addTBFotoItem(newItem, position);
        }
      }
    }
    return result;
  }

  public int indexOf(TBFotoItem item)
  {
    return ITEMS.indexOf(item);
  }

  private void addTBFotoItem(TBFotoItem tbFotoItem, int position)
  {
    if (tbFotoItem != null) {
      // Any out-of-range position, including -1 or ITEMS.size(), appends: with 3 items, position 1
      // inserts before the second and position 5 appends. ITEM_MAP is keyed by id, so a repeated
      // id replaces the map entry while ITEMS keeps both.
      if(position >= 0 && position < ITEMS.size())
        ITEMS.add(position, tbFotoItem);
      else 
        ITEMS.add(tbFotoItem);
      ITEM_MAP.put(tbFotoItem.getId(), tbFotoItem);
    }
  }

  public void DeleteAll()
  {
    // Runs backwards because each DeleteTBFotoItem call removes the item from ITEMS; counting
    // upwards would skip entries.
    for (int i = ITEMS.size()-1; i >= 0; i--) {
      DeleteTBFotoItem(ITEMS.get(i));
    }
  }

  public void DeleteTBFotoItem(TBFotoItem item)
  {
    if (item != null) {
      boolean isLinkFile = item.getIsLinkedFile();
      String id = item.getId();
      ITEMS.remove(item);
      ITEM_MAP.remove(id);
      item.delete();
      // Linked files live outside the folder and stay on disk; only folder images are deleted with
      // the item.
      if (!isLinkFile)
        tbImageFolder.deleteImage(id);
    }
  }


  public void setElementFotoGalerie(Element value)
  { elementFotoGalerie = value; }

  public TBFotoItem addNewFoto(int position)
  {
    if (tbImageFolder != null) {
      // The folder picks the next free number, e.g. 100004 when Foto_100003.jpg is the highest; no
      // file is written here, and CopyFotoGalerie copies the image to the item's getFullFilename()
      // afterwards.
      String pathName = tbImageFolder.getPath() + "/" + tbImageFolder.getNewFilename();
      if (pathName != null && pathName.length() > 0) {
        if (elementFotoGalerie != null) {
          int newNr = tbImageFolder.addNewFoto(pathName);
          if (newNr > 0) {
            // The XML element is created only after the folder has registered the number, so the
            // new id names a file the folder knows.
            Element newElement = XmlDomHelper.addChildElement(elementFotoGalerie, "Foto", position);
            if (newElement != null) {
              TBFotoItem tbFotoItem = new TBFotoItem(newElement, tbImageFolder);
              tbFotoItem.setGuid(UUID.randomUUID().toString());
              tbFotoItem.setId(NumericHelper.IntToString(newNr));
              tbFotoItem.setName(tbImageFolder.getName(newNr));
              tbFotoItem.setText("");
              addTBFotoItem(tbFotoItem, position);
              return tbFotoItem;
            }
          }
        }
      }
    }
    return null;
  }

  public static void CopyFotoGalerie(TBFotoListe source, TBFotoListe target)
  {
    if (source != null && target != null) {
      // Copies are appended after the target's existing photos and get their running position as
      // SortNr; each copy is a new folder image, so even a linked source becomes an unlinked
      // target item.
      int targetPos = target.ITEMS.size();
      for (int i = 0; i < source.ITEMS.size(); i++) {
        TBFotoItem sourceFotoItem = source.ITEMS.get(i);
        if (sourceFotoItem != null) {
          TBFotoItem targetFotoItem = target.addNewFoto(targetPos);
          if (targetFotoItem == null)
            continue;
          targetFotoItem.setText(sourceFotoItem.getText());
          targetFotoItem.setSortNr(targetPos);
          targetPos++;
          try {
            FileHelper.copyFile(sourceFotoItem.getFullFilename(), targetFotoItem.getFullFilename());
          } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the new item again from the lists, the XML and the folder's
            // file list.
            target.DeleteTBFotoItem(targetFotoItem);
          }
        }
      }
    }
  }

}
