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
 * <p>Java class for components complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "components", propOrder = {"components"})
public class Components
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    // Each "component" child element becomes one entry of this list.
    @XmlElement(name = "component")
    protected List<Component> components;

    /**
     * Gets the value of the components property.
     *
     */
    public List<Component> getComponents() {
        if (components == null) {
            components = new ArrayList<Component>();
        }
        return components;
    }

}
