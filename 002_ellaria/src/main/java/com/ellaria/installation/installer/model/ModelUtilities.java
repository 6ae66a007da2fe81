/*
 * Static helpers that build, query and save the JAXB-bound installer model. They create name/value
 * properties and attach them to installation items or receipts, append actions to sequences, and
 * look up targets, components and extra uninstall sequences by id. Every lookup scans its list in
 * order and returns the first id match, or null when none matches. Receipt reads check the generic
 * property list first and then fall back to the receipt's own fields, keyed by the RECEIPT_
 * constants. A receipt is saved as XML that is validated against the receipts schema.
 */
package com.ellaria.installation.installer.model;

import com.ellaria.installation.installer.model.project.Action;
import com.ellaria.installation.installer.model.project.Component;
import com.ellaria.installation.installer.model.project.InstallationItem;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.installer.model.project.Sequence;
import com.ellaria.installation.installer.model.project.Target;
import com.ellaria.installation.installer.model.receipts.InstallationReceipt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Utilities for the model.
 */
public class ModelUtilities {

    /**
     * Keys understood by getProperty; an entry with the same name in the receipt's property list
     * takes precedence over the matching field.
     */
    public static final String RECEIPT_VERSION = "version";
    public static final String RECEIPT_PRE_UNINSTALLATION_SEQUENCE = "preUninstallSequence";
    public static final String RECEIPT_POST_UNINSTALLATION_SEQUENCE = "postUninstallSequence";
    public static final String RECEIPT_DATE = "date";
    public static final String RECEIPT_IS_BASE = "base";

    public static Property createProperty(String pname, String pValue) {
        Property p = new Property();
        p.setName(pname);
        p.setValue(pValue);
        return p;
    }

    /**
     * Appends without checking for an existing name, so duplicates are kept.
     */
    public static void addProperty(InstallationItem pItem, String pname, String pValue) {
        pItem.getProperties().add(createProperty(pname, pValue));
    }

    public static void addAction(Sequence pContainer, Action pAction) {
        pContainer.getSequencedItems().add(pAction);
    }

    /**
     * pId must be non-null, because pId.equals is called on it and a null would throw
     * NullPointerException.
     */
    public static Target getTarget(Project pProject, String pId) {
        for (Target t : pProject.getBuild().getTargets()) {
            if (pId.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }

    /**
     * pId must be non-null for the same reason as in getTarget.
     */
    public static Component getComponent(Project pProject, String pId) {
        for (Component c : pProject.getComponents().getComponents()) {
            if (pId.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Unlike getTarget and getComponent, a null id is accepted here and simply yields null.
     */
    public static Sequence getExtraUninstallationSequence(Project pProject, String pId) {
        if (pId == null) {
            return null;
        }
        for (Sequence c : pProject.getExtraUninstallationSequences()) {
            if (pId.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }


    /**
     * Appends without checking for duplicates; getProperty returns the first entry whose name
     * matches.
     */
    public static void addProperty(InstallationReceipt pReceipt, String pname, String pValue) {
        InstallationReceipt.Property p = new InstallationReceipt.Property();
        p.setName(pname);
        p.setValue(pValue);
        pReceipt.getProperty().add(p);
    }

    /**
     * For example, a property named "date" with the value "x" returns "x" even when the receipt's
     * own date field is set. The post-uninstall key has no fallback field, so it is only found
     * through the property list.
     */
    public static String getProperty(InstallationReceipt pReceipt, String pName) {

        for (InstallationReceipt.Property p : pReceipt.getProperty()) {
            if (pName.equals(p.getName())) {
                return p.getValue();
            }
        }

        // The pre-uninstall key maps to the uninstall sequence id field.
        if (RECEIPT_PRE_UNINSTALLATION_SEQUENCE.equals(pName)) {
            return pReceipt.getUninstallSequenceID();
        } else if (RECEIPT_DATE.equals(pName)) {
            return pReceipt.getDate();
        } else if (RECEIPT_VERSION.equals(pName)) {
            return pReceipt.getVersion();
        } else if (RECEIPT_IS_BASE.equals(pName)) {
            // The boolean base flag comes back as the string "true" or "false".
            return pReceipt.isBase() ? "true" : "false";
        }
        return null;
    }

    /**
     * Because a schema is set on the marshaller, marshal throws if the receipt does not conform to
     * receipts.xsd.
     */
    public static void writeInstallationReceipt(InstallationReceipt pReceipt, File pFile)
            throws JAXBException, IOException, SAXException {
        JAXBContext context = JAXBContext.newInstance("com.ellaria.installation.installer.model.receipts");
        Marshaller m = context.createMarshaller();
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The schema is read from the classpath through an absolute resource path.
        m.setSchema(sf.newSchema(new StreamSource(ProjectFactory.class.getResourceAsStream("/com/ellaria/installation/installer/model/receipts/receipts.xsd"))));
        // Opening the stream creates the file or truncates an existing one before marshalling
        // starts. Try-with-resources closes the stream even when marshal throws.
        try (FileOutputStream out = new FileOutputStream(pFile)) {
            m.marshal(pReceipt, out);
        }
    }
}
