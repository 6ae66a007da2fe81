package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for property complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "property")
public class Property
        implements Serializable {

    /**
     * The fixed id keeps serialized forms compatible as long as the fields stay the same.
     */
    private static final long serialVersionUID = 195936478L;

    /**
     * Marked required in the schema. The value attribute is optional and stays null when absent.
     */
    @XmlAttribute(required = true)
    protected String name;

    @XmlAttribute
    protected String value;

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

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

}
