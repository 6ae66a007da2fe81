package com.ellaria.installation.installer.model.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for project element declaration.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "files",
    "components",
    "installer",
    "uninstaller",
    "extraUninstallationSequences",
    "build"
})
@XmlRootElement(name = "project")
public class Project implements Serializable {
	
	
	private final static long serialVersionUID = 195936478L;
	
	
	
	 
	
	// Fields
    protected Files files;
    protected Components components;
    protected Installer installer;
    protected Uninstaller uninstaller;
    @XmlElement(name = "extraUninstallationSequence")
    protected List<Sequence> extraUninstallationSequences;
    protected Build build;
    @XmlAttribute(required = true)
    protected String version;
    
    
    
    /*
     * 
     * Properties Files, Components, ...
     * 
     */
    
    

    /**
     * Gets the value of the files property.
     * 
     * @return
     *     possible object is
     *     {@link Files }
     *     
     */
    public Files getFiles() {
        return files;
    }

    /**
     * Sets the value of the files property.
     * 
     * @param value
     *     allowed object is
     *     {@link Files }
     *     
     */
    public void setFiles(Files value) {
        this.files = value;
    }

    /**
     * Gets the value of the components property.
     * 
     * @return
     *     possible object is
     *     {@link Components }
     *     
     */
    public Components getComponents() {
        return components;
    }

    /**
     * Sets the value of the components property.
     * 
     * @param value
     *     allowed object is
     *     {@link Components }
     *     
     */
    public void setComponents(Components value) {
        this.components = value;
    }

    /**
     * Gets the value of the installer property.
     * 
     * @return
     *     possible object is
     *     {@link Installer }
     *     
     */
    public Installer getInstaller() {
        return installer;
    }

    /**
     * Sets the value of the installer property.
     * 
     * @param value
     *     allowed object is
     *     {@link Installer }
     *     
     */
    public void setInstaller(Installer value) {
        this.installer = value;
    }

    /**
     * Gets the value of the uninstaller property.
     * 
     * @return
     *     possible object is
     *     {@link Uninstaller }
     *     
     */
    public Uninstaller getUninstaller() {
        return uninstaller;
    }

    /**
     * Sets the value of the uninstaller property.
     * 
     * @param value
     *     allowed object is
     *     {@link Uninstaller }
     *     
     */
    public void setUninstaller(Uninstaller value) {
        this.uninstaller = value;
    }

    /**
     * Gets the value of the extraUninstallationSequences property.
     * 
     */
    public List<Sequence> getExtraUninstallationSequences() {
        if (extraUninstallationSequences == null) {
            extraUninstallationSequences = new ArrayList<Sequence>();
        }
        return this.extraUninstallationSequences;
    }

    /**
     * Gets the value of the build property.
     * 
     * @return
     *     possible object is
     *     {@link Build }
     *     
     */
    public Build getBuild() {
        return build;
    }

    /**
     * Sets the value of the build property.
     * 
     * @param value
     *     allowed object is
     *     {@link Build }
     *     
     */
    public void setBuild(Build value) {
        this.build = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
    	if( version == null) {
    		return "7.0";
    	}
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }
	 
	 
	 
   
}
