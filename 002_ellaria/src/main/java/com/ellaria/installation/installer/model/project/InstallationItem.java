package com.ellaria.installation.installer.model.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for installationItem complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "installationItem", propOrder = {"entryCondition", "properties"})
public class InstallationItem
        extends BaseItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlElements({@XmlElement(name = "ORcondition", type = OrCondition.class), @XmlElement(name =
                                                                                                   "condition", type =
            Condition.class), @XmlElement(name = "ANDcondition", type = AndCondition.class)})
    protected AbstractCondition entryCondition;

    @XmlElement(name = "property")
    protected List<Property> properties;

    /**
     * Gets the value of the entryCondition property.
     *
     * @return possible object is
     *         {@link AbstractCondition } {@link AndCondition } {@link Condition } {@link
     *         OrCondition }
     */
    public AbstractCondition getEntryCondition() {
        return entryCondition;
    }

    /**
     * Sets the value of the entryCondition property.
     *
     * @param value allowed object is
     *              {@link AbstractCondition } {@link AndCondition } {@link Condition } {@link
     *              OrCondition }
     */
    public void setEntryCondition(AbstractCondition value) {
        this.entryCondition = value;
    }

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

}
