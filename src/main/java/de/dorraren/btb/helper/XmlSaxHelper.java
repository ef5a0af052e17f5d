package de.dorraren.btb.helper;

import org.xml.sax.Attributes;

public class XmlSaxHelper {

	/**
	 * SAX counterpart of XmlDomHelper.getAttributeValue: names are compared ignoring case; returns
	 * null when absent.
	 */
	public static String getAttributeValue(Attributes attrs, String attrName) {
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				String name = attrs.getQName(i);
				if (name == null || name.length() == 0)
					name = attrs.getLocalName(i);
				if (attrName.equalsIgnoreCase(name)) {
					return attrs.getValue(i);
				}
			}
		}
		return null;
	}
}
