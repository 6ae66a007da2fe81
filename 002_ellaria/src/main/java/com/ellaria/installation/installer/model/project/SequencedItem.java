/*
 * Marks installation items that can go in a wizard sequence's item list. It adds no fields, and
 * JAXB maps it through its fields under the XML type sequencedItem.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for sequencedItem complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sequencedItem")
public class SequencedItem
    extends InstallationItem implements Serializable
{

	private final static long serialVersionUID = 195936478L;

}
