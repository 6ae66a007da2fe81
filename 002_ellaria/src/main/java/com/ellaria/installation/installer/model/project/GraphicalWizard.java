package com.ellaria.installation.installer.model.project;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for graphicalWizard complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "graphicalWizard", propOrder = {"sidebarImage", "foreground", "background"})
public class GraphicalWizard
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    protected Image sidebarImage;

    protected Colour foreground;

    protected Colour background;

    @XmlAttribute
    protected String title;

    @XmlAttribute
    protected Integer windowHeight;

    @XmlAttribute
    protected Integer windowWidth;

    /**
     * Gets the value of the sidebarImage property.
     *
     * @return possible object is {@link Image }
     */
    public Image getSidebarImage() {
        return sidebarImage;
    }

    /**
     * Sets the value of the sidebarImage property.
     *
     * @param value allowed object is {@link Image }
     */
    public void setSidebarImage(Image value) {
        this.sidebarImage = value;
    }

    /**
     * Gets the value of the foreground property.
     *
     * @return possible object is {@link Colour }
     */
    public Colour getForeground() {
        return foreground;
    }

    /**
     * Sets the value of the foreground property.
     *
     * @param value allowed object is {@link Colour }
     */
    public void setForeground(Colour value) {
        this.foreground = value;
    }

    /**
     * Gets the value of the background property.
     *
     * @return possible object is {@link Colour }
     */
    public Colour getBackground() {
        return background;
    }

    /**
     * Sets the value of the background property.
     *
     * @param value allowed object is {@link Colour }
     */
    public void setBackground(Colour value) {
        this.background = value;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value allowed object is {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the windowHeight property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getWindowHeight() {
        return windowHeight;
    }

    /**
     * Sets the value of the windowHeight property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setWindowHeight(Integer value) {
        this.windowHeight = value;
    }

    /**
     * Gets the value of the windowWidth property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getWindowWidth() {
        return windowWidth;
    }

    /**
     * Sets the value of the windowWidth property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setWindowWidth(Integer value) {
        this.windowWidth = value;
    }

}
