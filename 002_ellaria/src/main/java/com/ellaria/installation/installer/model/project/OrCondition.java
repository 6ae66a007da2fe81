/*
 * Maps the XML type orCondition onto ComplexCondition without adding fields; an ORcondition child
 * element inside a condition list unmarshals into this class.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for orCondition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "orCondition")
public class OrCondition
        extends ComplexCondition
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

}
