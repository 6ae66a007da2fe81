package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for pathEntry complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pathEntry")
public class PathEntry
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute
    protected String file;

    /**
     * Gets the value of the file property.
     *
     * @return possible object is {@link String }
     */
    public String getFile() {
        return file;
    }

    /**
     * Sets the value of the file property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFile(String value) {
        this.file = value;
    }

}
