/*
 * Wizard subtype bound by JAXB to the XML type uninstaller. It adds no members of its own beyond
 * the serialization version.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for uninstaller complex type.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uninstaller")
public class Uninstaller
    extends Wizard implements Serializable
{

	private final static long serialVersionUID = 195936478L;
	
    

}
