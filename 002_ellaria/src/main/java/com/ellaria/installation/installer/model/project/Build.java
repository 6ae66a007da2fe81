/*
 * Holds the component entries of a project, bound by JAXB field access to repeated "component"
 * child elements. getComponents creates the list on its first call when it is still null, so it
 * never returns null and callers read or fill the same live list.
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
 * <p>Java class for build complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "build", propOrder = {"targets"})
public class Build
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    // Each "target" child element becomes one entry of this list.
    @XmlElement(name = "target")
    protected List<Target> targets;

    /**
     * Gets the value of the targets property.
     *
     */
    public List<Target> getTargets() {
        // Creating the list here, rather than returning null, lets callers add targets directly.
        if (targets == null) {
            targets = new ArrayList<Target>();
        }
        return targets;
    }

}
