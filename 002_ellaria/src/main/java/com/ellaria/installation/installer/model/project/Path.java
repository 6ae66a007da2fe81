/*
 * Holds the ordered pathEntry elements of the path XML type as a list of PathEntry objects, which
 * JAXB fills directly through the field.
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
 * <p>Java class for path complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "path", propOrder = {"entries"})
public class Path
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlElement(name = "pathEntry")
    protected List<PathEntry> entries;

    /**
     * Gets the value of the entries property.
     *
     */
    public List<PathEntry> getEntries() {
        // Creates the list on first access, so an absent element returns an empty list that
        // callers can add to and that is marshalled later.
        if (entries == null) {
            entries = new ArrayList<PathEntry>();
        }
        return entries;
    }

}
