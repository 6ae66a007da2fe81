/*
 * Binds the XML complex type panel to a Serializable subclass of DelegateItem that adds no fields,
 * read and written by JAXB through its fields.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for panel complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "panel")
public class Panel
        extends DelegateItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

}
