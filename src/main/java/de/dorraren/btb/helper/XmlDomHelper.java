/*
 * Reads and writes typed values kept as the text of child elements of a DOM element. Getters find
 * the first direct child whose name matches case-insensitively, and return the caller's default
 * when that child is missing or its text is empty. Setters find the child the same way or append a
 * new one at the end, then replace its content with the value as text. Dates and times are
 * converted through DateHelper, and numbers through NumericHelper.
 */
package de.dorraren.btb.helper;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDomHelper {

	/**
	 * A negative addAtPos appends a new element at the end. A null parent returns null even when
	 * addIfNotFound is set.
	 */
	public static Element getChildElement(Element parentElement, String sChildElementTag, boolean addIfNotFound, int addAtPos) {
		if (parentElement != null) {
			List<Node> childNodes = XmlDomHelper.getChildNodesByTagName(parentElement, sChildElementTag);
			Element element = childNodes != null && childNodes.size() > 0 ? (Element)childNodes.get(0) : null;
			if (element == null && addIfNotFound) {
				element = XmlDomHelper.addChildElement(parentElement, sChildElementTag, addAtPos);
			}
			
			return element;
		} else return null;
	}
	
	/**
	 * Only direct children are searched, not deeper descendants. The method returns null rather
	 * than an empty list when there are no children or no match, so callers must check for null.
	 */
	public static List<Node> getChildNodesByTagName(Element parentNode, String childTagName) {
		if (parentNode != null) {
			NodeList childNodes = parentNode.getChildNodes();
			if (childNodes != null && childNodes.getLength() > 0) {
				List<Node> nodes = null;
				for (int i = 0; i < childNodes.getLength(); i++) {
					if (childNodes.item(i).getNodeName().equalsIgnoreCase(childTagName)) {
						if (nodes == null) nodes = new ArrayList<Node>();
						nodes.add(childNodes.item(i));
					}
				}
				return nodes;
			} else return null;
		} else return null;
	}
	
	/**
	 * addAtPos counts all child nodes, including whitespace text nodes. With children a, text and
	 * b, position 1 inserts the new element before the text node. A negative position or one past
	 * the end appends instead.
	 */
	public static Element addChildElement(Element parentNode, String elementName, int addAtPos) {
		Element element = null;
		if (parentNode != null) {
			Document doc = parentNode.getOwnerDocument();
			element = doc.createElement(elementName);
				
			Node nextNode = null;
			if (addAtPos >= 0) {
				NodeList nodes = parentNode.getChildNodes();
				if (nodes != null && nodes.getLength() > addAtPos) {
					nextNode = nodes.item(addAtPos);
				}
			}
			
			if (nextNode != null) parentNode.insertBefore(element, nextNode);
			else parentNode.appendChild(element);
		}
		return element;
	}
	
	public static String getChildElementValueAsText(Element parentElement, String sChildElementTag, String sDefault) {
		Element childElement = getChildElement(parentElement, sChildElementTag, false, -1);
		
		// getTextContent joins the text of all descendants, so a child holding nested elements
		// returns their combined text.
		String sValue = childElement != null ? childElement.getTextContent() : null;
		// An empty value is treated like a missing child, so the default is returned either way.
		return sValue == null || sValue.length() == 0 ? sDefault : sValue;
	}
	
	/**
	 * Setting text replaces every existing child node of the element with a single text node.
	 */
	public static void setChildElementTexValue(Element parentElement, String sChildElementTag, String sValue) {
		Element childElement = getChildElement(parentElement, sChildElementTag, true, -1);
		if (childElement != null) {
			childElement.setTextContent(sValue);
		}
	}
	
	public static Date getChildElementValueAsDate(Element parentElement, String sChildElementTag, Date dtDefault) {
		String sValue = getChildElementValueAsText(parentElement, sChildElementTag, "");
		// An empty or missing value returns the default without calling DateHelper.
		if (sValue.length() == 0) return dtDefault;
		else return DateHelper.DateFromXml(sValue);
	}
	
	public static void setChildElementDateValue(Element parentElement, String sChildElementTag, Date dtValue) {
		Element childElement = getChildElement(parentElement, sChildElementTag, true, -1);
		if (childElement != null) {
			childElement.setTextContent(DateHelper.DateToXml(dtValue));
		}
	}
	
	public static Time getChildElementValueAsTime(Element parentElement, String sChildElementTag, Time dtDefault) {
		String sValue = getChildElementValueAsText(parentElement, sChildElementTag, "");
		if (sValue.length() == 0) return dtDefault;
		else return DateHelper.TimeFromXml(sValue);
	}
	
	public static void setChildElementTimeValue(Element parentElement, String sChildElementTag, Time tValue) {
		Element childElement = getChildElement(parentElement, sChildElementTag, true, -1);
		if (childElement != null) {
			childElement.setTextContent(DateHelper.TimeToXml(tValue));
		}
	}
	
	public static int getChildElementValueAsInt(Element parentElement, String sChildElementTag, int nDefault) {
		String sValue = getChildElementValueAsText(parentElement, sChildElementTag, "");
		// A missing child gives an empty string, which fails to parse, so missing and malformed
		// values both return nDefault.
		return NumericHelper.IntFromString(sValue, nDefault);
	}
	
	public static void setChildElementIntValue(Element parentElement, String sChildElementTag, int nValue) {
		Element childElement = getChildElement(parentElement, sChildElementTag, true, -1);
		if (childElement != null) {
			childElement.setTextContent(NumericHelper.IntToString(nValue));
		}
	}
	
	public static double getChildElementValueAsDouble(Element parentElement, String sChildElementTag, double dblDefault) {
		String sValue = getChildElementValueAsText(parentElement, sChildElementTag, "");
		// As with ints, an empty string fails to parse and yields dblDefault; a NaN that was
		// written out as an empty string therefore reads back as the default.
		return NumericHelper.DoubleFromString(sValue, dblDefault);
	}
	
	public static void setChildElementDoubleValue(Element parentElement, String sChildElementTag, double dblValue) {
		Element childElement = getChildElement(parentElement, sChildElementTag, true, -1);
		if (childElement != null) {
			childElement.setTextContent(NumericHelper.DoubleToString(dblValue));
		}
	}
	
	/**
	 * element must not be null. The first attribute whose name matches case-insensitively wins,
	 * and null means no attribute matched.
	 */
	public static String getAttributeValue(Element element, String attrName) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (attr.getNodeName().equalsIgnoreCase(attrName)) {
				return attr.getNodeValue();
			}
		}
		return null;
	}
}
