package com.ellaria.installation.installer.model.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for condition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "condition", propOrder = {"properties"})
public class Condition
        extends AbstractCondition
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlElement(name = "property")
    protected List<Property> properties;

    @XmlAttribute(name = "class", required = true)
    protected String classname;

    /**
     * Gets the value of the properties property.
     *
     */
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return properties;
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
