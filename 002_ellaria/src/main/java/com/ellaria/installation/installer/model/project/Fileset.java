/*
 * Describes one fileset. The include and exclude lists come from child elements; class, directory,
 * resourcePath and uninstallerResource come from attributes. The list getters create their list on
 * first use. The resourcePath and uninstallerResource getters turn a missing attribute into a
 * default, while classname and directory return null when absent.
 */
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
 * <p>Java class for fileset complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileset", propOrder = {"includes", "excludes"})
public class Fileset
        extends InstallationItem
        implements Serializable {

    private static final long serialVersionUID = 195936478L;

    @XmlElement(name = "include")
    protected List<Include> includes;

    @XmlElement(name = "exclude")
    protected List<Exclude> excludes;

    // The attribute is named class in XML because class cannot be a Java field name.
    @XmlAttribute(name = "class")
    protected String classname;

    @XmlAttribute
    protected String directory;

    @XmlAttribute
    protected String resourcePath;

    // Held as a Boolean so a missing attribute stays null and is omitted again on marshalling.
    @XmlAttribute
    protected Boolean uninstallerResource;

    public List<Include> getIncludes() {
        if (includes == null) {
            includes = new ArrayList<Include>();
        }
        return includes;
    }

    public List<Exclude> getExcludes() {
        if (excludes == null) {
            excludes = new ArrayList<Exclude>();
        }
        return excludes;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String value) {
        this.classname = value;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public String getResourcePath() {
        // An absent attribute yields an empty string rather than null.
        if (resourcePath == null) {
            return "";
        }
        return resourcePath;
    }

    public void setResourcePath(String value) {
        this.resourcePath = value;
    }

    public boolean isUninstallerResource() {
        // Unboxing a null Boolean would throw, so an absent attribute counts as false.
        if (uninstallerResource == null) {
            return false;
        }
        return uninstallerResource;
    }

    public void setUninstallerResource(Boolean value) {
        this.uninstallerResource = value;
    }

}
