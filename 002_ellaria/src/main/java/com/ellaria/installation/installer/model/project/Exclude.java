package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for exclude complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exclude")
public class Exclude
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute
    protected String pattern;

    /**
     * Gets the value of the pattern property.
     *
     * @return possible object is {@link String }
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the value of the pattern property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPattern(String value) {
        this.pattern = value;
    }

}
