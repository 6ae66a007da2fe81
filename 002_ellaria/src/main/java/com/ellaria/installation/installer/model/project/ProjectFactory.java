/*
 * Extends the generated JAXB object factory with helpers that build project model objects preset
 * with names, class names and empty lists, and reads a project from XML. The no-argument
 * createProject chains to createInstaller, which attaches a wizard sequence with an empty item
 * list so that addItem can append actions to it. The stream reader validates input against a
 * schema resource before casting the root object to Project.
 */
package com.ellaria.installation.installer.model.project;

import com.ellaria.installation.logging.SwLogger;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This is a utility class to create JAXB wrapper objects
 * 
 */

public class ProjectFactory extends ObjectFactory {

	/**
	 * Create Property object
	 * 
	 * @param pname
	 * @param pValue
	 * @return property object
	 */
	
	public Property createProperty(String pname, String pValue) {
		Property property = createProperty();
		property.setName(pname);
		property.setValue(pValue);
		return property;
	}

	/**
	 * Sets the entry condition to null and gives the action an empty, mutable property list, so
	 * callers can add properties straight to the field.
	 */
	public Action createAction( String pClassName ) {
		Action action = createAction();
		action.setClassname(pClassName);
		action.entryCondition = null;
		action.properties = new ArrayList< Property >();
		return action;
	}
	
	
	public Panel createPanel( String pClassName ) {
		Panel panel = createPanel();
		panel.setClassname( pClassName );
		return panel;
	}
	
	/**
	 * Creates a project from the specified input stream.
	 * 
	 * @param in
	 *            input stream
	 * @return new project
	 * @throws JAXBException
	 *             in case of a JAXB error
	 */
	public Project createProject(InputStream in) throws JAXBException, SAXException {
		SwLogger.fine("Reading project from " + in);
		// Builds a context for the whole package by name, and each call builds a new one.
		JAXBContext context = JAXBContext.newInstance("com.ellaria.installation.installer.model.project");
		Unmarshaller unmarshaller = context.createUnmarshaller();
       
		
		
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI );
		ClassLoader ccl = Thread.currentThread().getContextClassLoader(); 

		// The schema is read through the thread's context class loader, so project.xsd must be
		// packaged at this classpath path for validation to be set up.
		unmarshaller.setSchema( sf.newSchema(new StreamSource(
          ccl.getResourceAsStream("com/ellaria/installation/installer/model/project/project.xsd"))));

		
		
		
		
		// With a schema set, a document that breaks project.xsd makes this throw instead of
		// returning a partial object. A root of another type fails at the cast below.
		Object result = unmarshaller.unmarshal(in);
		return (Project) result;
	}
	
	@Override
	public Project createProject() {
		Project project = super.createProject();
		// Every new project carries version "7.0" and a new installer whose sequence is ready for
		// items.
		project.setVersion("7.0");
		Installer installer =  createInstaller();
		project.setInstaller(installer);
		return project;
	}
	
	@Override
	public Installer createInstaller() {
		Installer installer = super.createInstaller();
		Sequence sequence = new Sequence();
		sequence.sequencedItems =new ArrayList< SequencedItem >();	
		installer.setWizardSequence(sequence);
		return installer;
	}
	

	/**
	 * Appends to the container's list as given, so that list must already exist, as it does for
	 * sequences made by createInstaller.
	 */
	public void addItem( Action pAction, Sequence pContainer ) {
	   pContainer.sequencedItems.add(pAction);
	   
	}
    
    
}
