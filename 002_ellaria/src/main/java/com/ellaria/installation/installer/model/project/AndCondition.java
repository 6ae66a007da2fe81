/*
 * Maps the XML type andCondition onto ComplexCondition without adding fields; an ANDcondition
 * child element inside a condition list unmarshals into this class.
 */
package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for andCondition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "andCondition")
public class AndCondition
        extends ComplexCondition
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

}
