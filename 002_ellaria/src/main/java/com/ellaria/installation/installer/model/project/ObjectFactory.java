package com.ellaria.installation.installer.model.project;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * generated in the com.ellaria.installation.installer.model.project package.
 * <p/>
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java
 * representation for XML content. The Java representation of XML content can consist of schema
 * derived interfaces and classes representing the binding of schema type definitions, element
 * declarations and model groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * for package: com.ellaria.installation.installer.model.project
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Uninstaller }
     */
    public Uninstaller createUninstaller() {
        return new Uninstaller();
    }

    /**
     * Create an instance of {@link ColourValues }
     */
    public ColourValues createColourValues() {
        return new ColourValues();
    }

    /**
     * Create an instance of {@link Files }
     */
    public Files createFiles() {
        return new Files();
    }

    /**
     * Create an instance of {@link Image }
     */
    public Image createImage() {
        return new Image();
    }

    /**
     * Create an instance of {@link Path }
     */
    public Path createPath() {
        return new Path();
    }

    /**
     * Create an instance of {@link Build }
     */
    public Build createBuild() {
        return new Build();
    }

    /**
     * Create an instance of {@link Wizard }
     */
    public Wizard createWizard() {
        return new Wizard();
    }

    /**
     * Create an instance of {@link DelegateItem }
     */
    public DelegateItem createDelegateItem() {
        return new DelegateItem();
    }

    /**
     * Create an instance of {@link Sequence.PerElementCondition }
     */
    public Sequence.PerElementCondition createSequencePerElementCondition() {
        return new Sequence.PerElementCondition();
    }

    /**
     * Create an instance of {@link InstallationItem }
     */
    public InstallationItem createInstallationItem() {
        return new InstallationItem();
    }

    /**
     * Create an instance of {@link AbstractCondition }
     */
    public AbstractCondition createAbstractCondition() {
        return new AbstractCondition();
    }

    /**
     * Create an instance of {@link Project }
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link GraphicalWizard }
     */
    public GraphicalWizard createGraphicalWizard() {
        return new GraphicalWizard();
    }

    /**
     * Create an instance of {@link SequencedItem }
     */
    public SequencedItem createSequencedItem() {
        return new SequencedItem();
    }

    /**
     * Create an instance of {@link OrCondition }
     */
    public OrCondition createOrCondition() {
        return new OrCondition();
    }

    /**
     * Create an instance of {@link ComplexCondition }
     */
    public ComplexCondition createComplexCondition() {
        return new ComplexCondition();
    }

    /**
     * Create an instance of {@link BaseItem }
     */
    public BaseItem createBaseItem() {
        return new BaseItem();
    }

    /**
     * Create an instance of {@link Action }
     */
    public Action createAction() {
        return new Action();
    }

    /**
     * Create an instance of {@link Panel }
     */
    public Panel createPanel() {
        return new Panel();
    }

    /**
     * Create an instance of {@link AndCondition }
     */
    public AndCondition createAndCondition() {
        return new AndCondition();
    }

    /**
     * Create an instance of {@link Installer }
     */
    public Installer createInstaller() {
        return new Installer();
    }

    /**
     * Create an instance of {@link PathEntry }
     */
    public PathEntry createPathEntry() {
        return new PathEntry();
    }

    /**
     * Create an instance of {@link Exclude }
     */
    public Exclude createExclude() {
        return new Exclude();
    }

    /**
     * Create an instance of {@link Components }
     */
    public Components createComponents() {
        return new Components();
    }

    /**
     * Create an instance of {@link Property }
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link Condition }
     */
    public Condition createCondition() {
        return new Condition();
    }

    /**
     * Create an instance of {@link Colour }
     */
    public Colour createColour() {
        return new Colour();
    }

    /**
     * Create an instance of {@link Fileset }
     */
    public Fileset createFileset() {
        return new Fileset();
    }

    /**
     * Create an instance of {@link Sequence }
     */
    public Sequence createSequence() {
        return new Sequence();
    }

    /**
     * Create an instance of {@link Include }
     */
    public Include createInclude() {
        return new Include();
    }

    /**
     * Create an instance of {@link Component }
     */
    public Component createComponent() {
        return new Component();
    }

    /**
     * Create an instance of {@link Target }
     */
    public Target createTarget() {
        return new Target();
    }

}
