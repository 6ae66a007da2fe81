package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for baseItem complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "baseItem")
public class BaseItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute
    protected String id;

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link String }
     */
    public String getId() {
        return id;
    }

}
