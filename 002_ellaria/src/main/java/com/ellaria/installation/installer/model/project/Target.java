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
 * <p>Java class for target complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="target">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseItem">
 *       &lt;sequence>
 *         &lt;element ref="{}property" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="configfile" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="exefile" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="jarfile" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="platform" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "target", propOrder = {
    "properties"
})
public class Target
    extends BaseItem implements Serializable
{

	private final static long serialVersionUID = 195936478L;
	// Fields
    @XmlElement(name = "property")
    protected List<Property> properties;
    @XmlAttribute
    protected String configfile;
    @XmlAttribute
    protected String exefile;
    @XmlAttribute
    protected String jarfile;
    @XmlAttribute
    protected String platform;
    
    
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

    /**
     * Gets the value of the configfile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigfile() {
        return configfile;
    }

    /**
     * Sets the value of the configfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigfile(String value) {
        this.configfile = value;
    }

    /**
     * Gets the value of the exefile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExefile() {
        return exefile;
    }

    /**
     * Sets the value of the exefile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExefile(String value) {
        this.exefile = value;
    }

    /**
     * Gets the value of the jarfile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJarfile() {
        return jarfile;
    }

    /**
     * Sets the value of the jarfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJarfile(String value) {
        this.jarfile = value;
    }

    /**
     * Gets the value of the platform property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Sets the value of the platform property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPlatform(String value) {
        this.platform = value;
    }
    
    
}
