package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for image complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "image")
public class Image
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute
    protected String filename;

    /**
     * Gets the value of the filename property.
     *
     * @return possible object is {@link String }
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets the value of the filename property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFilename(String value) {
        this.filename = value;
    }

}
