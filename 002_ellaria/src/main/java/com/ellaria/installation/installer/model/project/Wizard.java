package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for wizard complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="wizard">
 *   &lt;complexContent>
 *     &lt;sequence>
 *       &lt;element ref="{}graphicalWizard" minOccurs="0"/>
 *       &lt;element ref="{}classpath" minOccurs="0"/>
 *       &lt;element ref="{}sequence"/>
 *     &lt;/sequence>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizard", propOrder = {
    "graphicalWizard",
    "classpath",
    "wizardSequence"
})
public class Wizard implements Serializable 
{

	private final static long serialVersionUID = 195936478L;
    
    // Fields
    protected GraphicalWizard graphicalWizard;
    protected Path classpath;
    @XmlElement(required = true)
    protected Sequence wizardSequence;
    
    
    
    
    /**
     * Gets the value of the graphicalWizard property.
     * 
     * @return
     *     possible object is
     *     {@link GraphicalWizard }
     *     
     */
    public GraphicalWizard getGraphicalWizard() {
        return graphicalWizard;
    }

    /**
     * Sets the value of the graphicalWizard property.
     * 
     * @param value
     *     allowed object is
     *     {@link GraphicalWizard }
     *     
     */
    public void setGraphicalWizard(GraphicalWizard value) {
        this.graphicalWizard = value;
    }

    /**
     * Gets the value of the classpath property.
     * 
     * @return
     *     possible object is
     *     {@link Path }
     *     
     */
    public Path getClasspath() {
        return classpath;
    }

    /**
     * Sets the value of the classpath property.
     * 
     * @param value
     *     allowed object is
     *     {@link Path }
     *     
     */
    public void setClasspath(Path value) {
        this.classpath = value;
    }

    /**
     * Gets the value of the wizardSequence property.
     * 
     * @return
     *     possible object is
     *     {@link Sequence }
     *     
     */
    public Sequence getWizardSequence() {
        return wizardSequence;
    }

    /**
     * Sets the value of the wizardSequence property.
     * 
     * @param value
     *     allowed object is
     *     {@link Sequence }
     *     
     */
    public void setWizardSequence(Sequence value) {
        this.wizardSequence = value;
    }

  

  
   
}
