/*
 * Binds the XML complex type action to a Serializable subclass of DelegateItem that adds no
 * fields, with JAXB reading and writing its fields directly.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for action complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "action")
public class Action
        extends DelegateItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

}
