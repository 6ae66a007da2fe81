package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for delegateItem complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "delegateItem")
public class DelegateItem
        extends SequencedItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute(name = "class", required = true)
    protected String classname;

    /**
     * Default no arg constructor
     */
    public DelegateItem() {
        super();
    }

    /**
     * Gets the value of the classname property.
     *
     * @return possible object is {@link String }
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Sets the value of the classname property.
     *
     * @param value allowed object is {@link String }
     */
    public void setClassname(String value) {
        this.classname = value;
    }

}
