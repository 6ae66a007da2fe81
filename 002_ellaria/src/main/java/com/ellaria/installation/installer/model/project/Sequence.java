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
 * 
 * Java class for sequence complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="sequence">
 *   &lt;complexContent>
 *     &lt;extension base="{}sequencedItem">
 *       &lt;sequence>
 *         &lt;element ref="{}perElementCondition" minOccurs="0"/>
 *         &lt;element ref="{}sequencedItem" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sequence", propOrder = {
    "perElementCondition",
    "sequencedItems"
})
public class Sequence
    extends SequencedItem implements Serializable
{

	private final static long serialVersionUID = 195936478L;
    protected Sequence.PerElementCondition perElementCondition;
    @XmlElements({
        @XmlElement(name = "action", type = Action.class),
        @XmlElement(name = "panel", type = Panel.class),
        @XmlElement(name = "sequence", type = Sequence.class)
    })
    protected List<SequencedItem> sequencedItems;

    /**
     * Gets the value of the perElementCondition property.
     * 
     * @return
     *     possible object is
     *     {@link Sequence.PerElementCondition }
     *     
     */
    public Sequence.PerElementCondition getPerElementCondition() {
        return perElementCondition;
    }

    /**
     * Sets the value of the perElementCondition property.
     * 
     * @param value
     *     allowed object is
     *     {@link Sequence.PerElementCondition }
     *     
     */
    public void setPerElementCondition(Sequence.PerElementCondition value) {
        this.perElementCondition = value;
    }

    /**
     * Gets the value of the sequencedItems property.
     * 
     */
    public List<SequencedItem> getSequencedItems() {
        if (sequencedItems == null) {
            sequencedItems = new ArrayList<SequencedItem>();
        }
        return this.sequencedItems;
    }


    /**
     * Java class for anonymous complex type.
     * 
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;sequence>
     *       &lt;element ref="{}abstractCondition"/>
     *     &lt;/sequence>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "abstractCondition"
    })
    public static class PerElementCondition implements Serializable 
    {

    	private final static long serialVersionUID = 195936478L;
        @XmlElements({
            @XmlElement(name = "condition", type = Condition.class),
            @XmlElement(name = "ORcondition", type = OrCondition.class),
            @XmlElement(name = "ANDcondition", type = AndCondition.class)
        })
        protected AbstractCondition abstractCondition;
        
        
        /**
         * Gets the value of the abstractCondition property.
         * 
         * @return
         *     possible object is
         *     {@link AbstractCondition }
         *     {@link Condition }
         *     {@link OrCondition }
         *     {@link AndCondition }
         *     
         */
        public AbstractCondition getAbstractCondition() {
            return abstractCondition;
        }

        /**
         * Sets the value of the abstractCondition property.
         * 
         * @param value
         *     allowed object is
         *     {@link AbstractCondition }
         *     {@link Condition }
         *     {@link OrCondition }
         *     {@link AndCondition }
         *     
         */
        public void setAbstractCondition(AbstractCondition value) {
            this.abstractCondition = value;
        }

    }

}
