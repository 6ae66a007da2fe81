package com.ellaria.installation.base;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;
import com.ellaria.installation.util.BootstrapUtilities;

/**
 * The base class for all custom panels.
 * Provides the following additional functionality. 
 *	Additional panel lifecycle methods (e.g. "initialize").
 */ 
public class BaseCustomPanel extends BaseInstallationComponent implements CustomPanel {

    private CustomPanelStateImpl mStateImpl;
    private CustomPanelUIImpl mSwingImpl;
	private String mDescription;
	private String mErrorTitle;
	private String mErrorMessage;
	private boolean mInitialized;

	//----------------------------------------------------------------------------------------------------
	/**
	 * Creates an empty custom panel with default data registry.
	 */
	public BaseCustomPanel() {
		super();
		createState();
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * Creates an empty custom panel with specified data registry.
	 * @param pDataRegistry The data registry to use.
	 */
	public BaseCustomPanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
		createState();
	}
    
    // Attempts to load the Swing or State implementation class associated with this panel.
    
    protected Object findDerivedObject(String pPostfix) throws InstantiationException, IllegalAccessException  {
        // Walks up the class hierarchy, appending pPostfix to each class name, so a subclass
        // without its own companion class uses its nearest ancestor's. For example, FooPanel plus
        // "StateImpl" tries FooPanelStateImpl, then the same name built from each superclass.
        // Returns null once the chain runs out.
        Class currentClass = this.getClass();
        Object instance = null;
        do {
            String className = currentClass.getName() + pPostfix;
            try {
                    instance = Class.forName(className).newInstance();
            } catch (ClassNotFoundException e) {
                currentClass = currentClass.getSuperclass();
            } catch (InstantiationException e) {
                // An existing but non-instantiable class (for example abstract, or with no no-arg
                // constructor) ends the search instead of falling back to a superclass.
                return null;
            }
        } while ( instance == null && currentClass != null);
        return instance;
    }
    
    // Load and instantiate the State class implementing
    // the behavior of the component.
    
    protected void createState() {
        // This runs from the constructors, so an override here executes before subclass fields are
        // initialised. A failure is logged and recorded in the registry, not thrown, and leaves
        // mStateImpl null.
        try {
            mStateImpl = (CustomPanelStateImpl)findDerivedObject("StateImpl");
            if (mStateImpl != null) {
                mStateImpl.setCustomPanel(this);
            } else {
                SwLogger.warning("State implementation not found for class " + this.getClass().getSimpleName() + ". The panel will not be displayed.");
            }
        } catch (Exception e) {
        	SwLogger.severe("Failed to instantiate state implementation for class " + this.getClass().getSimpleName() + ". The panel will not be displayed.", e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        }
    }
    
    public CustomPanelStateImpl getStateImplementation() {
        return mStateImpl;
    }

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called when the installer's wizard framework is ready to initialize this panel.  
	 * This is immediately after it has been constructed and its properties set via injection. 
	 */
	public void initialize() {
        // mInitialized is set only after every step succeeds, so a failed attempt is retried on
        // the next call.
        if (!mInitialized) {
			// Load the UI implementation class, initialize it and hand it
			// to the State implementation.
            try {
                mSwingImpl = (CustomPanelUIImpl) findDerivedObject("SwingImpl");
                if (mSwingImpl != null) {
                    mSwingImpl.setCustomPanel(this);
                    mSwingImpl.initialize();
                    // If no state implementation was created, the NullPointerException here is
                    // caught below and the panel stays uninitialised.
                    mStateImpl.setCustomPanelUIImpl(mSwingImpl);
                    mInitialized = true;
                } else {
                    SwLogger.warning("Swing implementation not found for class " + this.getClass().getSimpleName() + ". The panel will not be displayed.");
                }
            } catch (Exception e) {
            	SwLogger.severe("Failed to call initialize() on panel " + this.getClass().getSimpleName(), e);
            	storeValue("system.errorLevel", "error");
            	storeValue("system.errorMessage", e.getMessage());
            }
		}
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called when the installer's main window is just about to display this panel.  
	 */
	public void entering() {
		// Every lifecycle call below follows the same rule: exceptions, including those from a
		// null mStateImpl, are logged and recorded under system.errorLevel and system.errorMessage
		// rather than propagated.
		try {
            mStateImpl.entering();
            if (mSwingImpl != null) {
                mSwingImpl.entering();
            }
        } catch (Exception e) {
        	SwLogger.severe("Failed to call entering() on panel " + this.getClass().getSimpleName(), e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        }
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called when the installer's main window has finished displaying this panel.  
	 */
	public void entered() {
		try {
            mStateImpl.entered();
			if (mSwingImpl != null) {
				mSwingImpl.entered();
			}
        } catch (Exception e) {
        	SwLogger.severe("Failed to call entered() on panel " + this.getClass().getSimpleName(), e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        }
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called when the installer's main window is deciding whether or not to advance to this panel.
	 * If the method returns false, then the wizard is prevented from moving on to this panel. 
	 *
	 * @return If the method returns false, then the wizard is prevented from moving on to this panel. 
	 */
	public boolean queryEnter() {
		// Defaults to true, but any failure, including a missing state implementation, returns
		// false and blocks navigation.
		boolean result = true;
		try {
            result = mStateImpl.queryEnter();
        } catch (Exception e) {
        	SwLogger.severe("Failed to call queryEnter() on panel " + this.getClass().getSimpleName(), e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        	result = false;
        }
		return result;
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called when the installer's main window is deciding whether or not to advance from this panel.
	 * If the method returns false, then the wizard is prevented from moving on from this panel. 
	 *
	 * @return If the method returns false, then the wizard is prevented from moving on from this panel. 
	 */
	public boolean queryExit() {
		// Same rule as queryEnter: any exception keeps the wizard on this panel.
		boolean result = true;
		try {
            result = mStateImpl.queryExit();
        } catch (Exception e) {
        	SwLogger.severe("Failed to call queryExit() on panel " + this.getClass().getSimpleName(), e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        	result = false;
        }
		return result;
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * This is called by the installation after the panel is shown and the user has requested to advance
	 * past the current panel. 
	 */
	public void execute() {
		try {
            mStateImpl.execute();
        } catch (Exception e) {
        	SwLogger.severe("Failed to call execute() on panel " + this.getClass().getSimpleName(), e);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", e.getMessage());
        }
	}
    
    public CustomPanelUIImpl getSwingImplementation() {
        return mSwingImpl;
    }

	public String getDescription() {
		if (mDescription != null) {
			// The stored value is resolved on every call. A null description stays null, with no
			// lookup.
			return resolveApplicationMessage(mDescription);
		}
		return null;
	}
	
	public void setDescription(String pDescription) {
		this.mDescription = pDescription;
	}

	public void updateTitle(String pTitle) {
        this.setTitle(pTitle);
		// In silent mode only the panel's own title changes. A failure in the wizard service is
		// logged and does not stop the caller.
		if(!InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())){
            try{
                WizardService ws = (WizardService)getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
                ws.updateTitle(pTitle);
            } catch (Exception e) {
                SwLogger.warning("Service exception while updating title",e);
            }
		}
    }
    
    public void build() {
        ;
    }
    
    // Returns the name of the native installer.
    public String getNativeInstallerName() {
        return "SwINS";
    }

    public void clearExecutionError() {
        mErrorMessage = null;
        mErrorTitle = null;
    }
    
    // Sets an error title and error message to report on
    // the error label of a panel
    public void setExecutionError(String pTitle, String pMessage) {
        mErrorTitle = pTitle;
        mErrorMessage = pMessage;
    }
    
    public void setExecutionWarning(String pTitle, String pMessage) {
        // A warning is stored exactly like an error, so isExecutionError reports it too.
        setExecutionError(pTitle,pMessage);
    }
    
    public String getExecutionErrorMessage() {
        return resolveApplicationMessage(mErrorMessage);
    }
    
    public String getExecutionErrorTitle() {
        return resolveApplicationMessage(mErrorTitle);
    }
    
    public boolean isExecutionError() {
        // Only the title decides this. A message set without a title does not count as an error.
        return mErrorTitle != null;
    }
    
    public Object getNativeInstaller() {
		return null;
    }
    
    public boolean isSilentMode()
    {
        return com.ellaria.installation.util.BootstrapUtilities.getInstallationMode() == com.ellaria.installation.base.InstallationMode.SILENT;
    }

}
