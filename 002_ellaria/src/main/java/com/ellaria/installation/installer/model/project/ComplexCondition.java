/*
 * Holds an ordered, nestable list of conditions for the complexCondition XML type, so AND and OR
 * groups can contain plain conditions and further groups.
 */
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
 * <p>Java class for complexCondition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "complexCondition", propOrder = {"conditions"})
public class ComplexCondition
        extends AbstractCondition
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    // When unmarshalling, the child element name picks the class of each list entry; when
    // marshalling, the entry's runtime class picks the element name. For example, an AndCondition
    // entry is written as ANDcondition.
    @XmlElements({@XmlElement(name = "ORcondition", type = OrCondition.class), @XmlElement(name =
                                                                                                   "condition", type =
            Condition.class), @XmlElement(name = "ANDcondition", type = AndCondition.class)})
    protected List<AbstractCondition> conditions;


    public List<AbstractCondition> getConditions() {
        // The list is created on first access, so callers can add entries without a null check.
        if (conditions == null) {
            conditions = new ArrayList<AbstractCondition>();
        }
        return conditions;
    }

}
