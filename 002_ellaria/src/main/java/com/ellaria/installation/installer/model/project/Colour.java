package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for colour complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "colour", propOrder = {"values"})
public class Colour implements Serializable {

    private static final long serialVersionUID = 195936478L;

    protected ColourValues values;

    @XmlAttribute
    protected String name;

    /**
     * Gets the value of the values property.
     *
     * @return possible object is {@link ColourValues }
     */
    public ColourValues getValues() {
        return values;
    }

    /**
     * Sets the value of the values property.
     *
     * @param value allowed object is {@link ColourValues }
     */
    public void setValues(ColourValues value) {
        this.values = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

}
