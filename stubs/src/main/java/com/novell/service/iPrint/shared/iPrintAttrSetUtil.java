/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

import java.nio.charset.StandardCharsets;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPValue;

/**
 * A set of print object attributes, kept as directory Attributes and handed to IPP as an attribute
 * group. An attribute without values stands for "clear this attribute".
 */
public class iPrintAttrSetUtil {
	private final Attributes attrSet;

	public iPrintAttrSetUtil() {
		this(new BasicAttributes(true));
	}

	public iPrintAttrSetUtil(Attributes attrSet) {
		this.attrSet = attrSet;
	}

	public iPrintAttrSetUtil(IPPAttributeGroup attrGroup) {
		this();
		while (attrGroup.hasNext()) {
			IPPAttribute attribute = attrGroup.next();
			Attribute values = new BasicAttribute(attribute.getName());
			while (attribute.hasNext()) {
				values.add(attribute.next().value);
			}
			attrSet.put(values);
		}
	}

	public void setAttributeValue(AttrId id, int value) {
		attrSet.put(id.getId(), value);
	}

	public void setAttributeValue(AttrId id, String value) {
		attrSet.put(id.getId(), value);
	}

	public void removeAttributeValues(AttrId id) {
		attrSet.put(new BasicAttribute(id.getId()));
	}

	public Attribute getAttribute(AttrId id) {
		return attrSet.get(id.getId());
	}

	public String getAttributeValueString(AttrId id) {
		try {
			Attribute attribute = attrSet.get(id.getId());
			return attribute == null || attribute.size() == 0 ? null : String.valueOf(attribute.get());
		} catch (NamingException ex) {
			return null;
		}
	}

	public Attributes getAttrSet() {
		return attrSet;
	}

	/** The attributes as an IPP attribute group; byte values become UTF-8 text. */
	public IPPAttributeGroup getAttrGroup() throws NamingException {
		IPPAttributeGroup group = new IPPAttributeGroup();
		NamingEnumeration<? extends Attribute> attributes = attrSet.getAll();
		while (attributes.hasMore()) {
			Attribute attribute = attributes.next();
			IPPAttribute ippAttribute = group.createAttribute((byte) 0, attribute.getID());
			for (int i = 0; i < attribute.size(); i++) {
				Object value = attribute.get(i);
				ippAttribute.addAttributeValue(
						new IPPValue(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value));
			}
		}
		return group;
	}
}
