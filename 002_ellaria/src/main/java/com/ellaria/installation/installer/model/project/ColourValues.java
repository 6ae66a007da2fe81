package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for colourValues complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "colourValues")
public class ColourValues implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlAttribute
    protected Float blue;

    @XmlAttribute
    protected Float green;

    @XmlAttribute
    protected Float red;

    /**
     * Gets the value of the blue property.
     *
     * @return possible object is {@link Float }
     */
    public Float getBlue() {
        return blue;
    }

    /**
     * Sets the value of the blue property.
     *
     * @param value allowed object is {@link Float }
     */
    public void setBlue(Float value) {
        this.blue = value;
    }

    /**
     * Gets the value of the green property.
     *
     * @return possible object is {@link Float }
     */
    public Float getGreen() {
        return green;
    }

    /**
     * Sets the value of the green property.
     *
     * @param value allowed object is {@link Float }
     */
    public void setGreen(Float value) {
        this.green = value;
    }

    /**
     * Gets the value of the red property.
     *
     * @return possible object is {@link Float }
     */
    public Float getRed() {
        return red;
    }

    /**
     * Sets the value of the red property.
     *
     * @param value allowed object is {@link Float }
     */
    public void setRed(Float value) {
        this.red = value;
    }

}
