/*
 * Wraps the fileset elements of the files XML type in a list, in document order, which JAXB fills
 * directly through the field.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for files complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "files", propOrder = {"filesets"})
public class Files
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlElement(name = "fileset")
    protected List<Fileset> filesets;

    /**
     * Gets the value of the filesets property.
     *
     */
    public List<Fileset> getFilesets() {
        // Lazily creates the list, so an absent element yields an empty, modifiable list whose
        // changes are what gets marshalled.
        if (filesets == null) {
            filesets = new ArrayList<Fileset>();
        }
        return filesets;
    }

}
