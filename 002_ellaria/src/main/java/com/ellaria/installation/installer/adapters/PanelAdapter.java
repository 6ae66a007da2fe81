/*
 * Wraps a project Panel as a runnable wizard state. The constructor captures the panel's class
 * name, properties and entry condition. shouldExecute evaluates that condition and lazily creates
 * the CustomPanel delegate; run then shows it in the graphical wizard or executes it directly, and
 * canContinue asks it whether to leave and records its silent properties. run, canContinue and
 * most service methods use the delegate that shouldExecute creates. The adapter hands itself to
 * the delegate as installer proxy and serves as its wizard, product and interaction service,
 * driving the GraphicalWizard and Swing dialogs.
 */
package com.ellaria.installation.installer.adapters;

import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.base.InstallerProxy;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.installer.model.project.AbstractCondition;
import com.ellaria.installation.installer.model.project.BaseItem;
import com.ellaria.installation.installer.model.project.Panel;
import com.ellaria.installation.installer.runtime.GraphicalWizard;
import com.ellaria.installation.installer.runtime.Runtime;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.InteractionService;
import com.ellaria.installation.services.ProductService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.services.WizardService;
import com.ellaria.installation.util.SubstitutionUtilities;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;

/**
 * Adapter for the Panel class. <br>
 * It instantiates a CustomPanel implementation and delegates the execution to it. <br>
 * The CustomPanel implementation take care to show the panel and gather parameters from the user, while the adapter
 * just moves to the next step. <br>
 * An important aspect, is that the adapter works also for the silent case. <br>
 */
public class PanelAdapter implements RunnableState, InstallerProxy, WizardService, ProductService, InteractionService {

	protected String mClassName;

	protected Map<String, String> mProperties;

	/**
	 * Null until shouldExecute creates it, then reused on later calls.
	 */
	protected CustomPanel mDelegate;

	protected boolean mCreatUI;

	protected AbstractCondition mConditions;

	/**
	 * Kept only in memory through setInstallLocation and getInstallLocation, and null until set.
	 */
	protected File msInstallationLocation;

	protected Panel mPanel;

	/**
	 * Only copies data from the panel; the delegate is not created here, so a class that cannot be
	 * loaded shows up later, in shouldExecute.
	 */
	public PanelAdapter(Panel pPanel) {
		try {
			mClassName = pPanel.getClassname();
			mProperties = AdapterUtilities.populatePropertyMap(pPanel.getProperties());
			mPanel = pPanel;
			mConditions = AdapterUtilities.getEntryCondition(mPanel);
		} catch (Exception e) {
			SwLogger.warning("Failed to instantiate " + mPanel.getClassname() + ". The panel will not be executed. Set Java log level to FINE to see the exception.");
			SwLogger.fine("Exception caught:", e);
		}
	}

	public String toString() {
		return mPanel.getId() != null ? mPanel.getId() : super.toString();
	}

	/**
	 * Gets the value of the conditions and, if true, instantiates the custom panel implementation and gets the result
	 * of the queryEnter method.
	 */
	public boolean shouldExecute() {
		try {
			// A false entry condition returns before the delegate is created, so a panel whose
			// condition never holds never instantiates its class.
			if (!AdapterUtilities.evaluate(mConditions)) return false;
			if (mDelegate == null) {
				SwLogger.fine("Instantiating :" + mClassName);
				mDelegate = (CustomPanel) AdapterUtilities.instantiate(mClassName, mProperties);
				mDelegate.injectInstallerProxy(this);
				SwLogger.fine("Instantiated :" + mClassName);
			}
			if (mDelegate.getStateImplementation() == null) {
				return false;
			}
			// Outside GUI mode queryEnter is not asked, so silent and other non-GUI runs enter
			// whenever the condition holds and a state implementation exists.
			if (!isInteractive()) {
				return true;
			}
			boolean b = mDelegate.queryEnter();
			SwLogger.fine(mClassName + " queryEnter returned " + b);
			return b;
		} catch (Exception e) {
			// Any failure, such as a class that cannot be loaded or is not a CustomPanel, makes
			// the panel skipped instead of stopping the wizard.
			SwLogger.warning("Failed to evaluate entry conditions for " + mPanel.getId());
			SwLogger.fine("Exception caught:", e);
		}
		return false;
	}

	/**
	 * In GUI mode, initialize runs before getSwingImplementation, entering and entered bracket
	 * showPanel, and nothing is shown without a Swing implementation. Otherwise execute runs
	 * directly. Exceptions are logged, not rethrown.
	 */
	public void run() {
		try {
			if (mDelegate.getStateImplementation() != null) {
				if (isInteractive()) {
					// In case of a windowed installation the panel GUI is
					// initialized and shown in the wizard.
					mDelegate.initialize();
					CustomPanelUIImpl impl = mDelegate.getSwingImplementation();
					if (impl != null) {
						mDelegate.entering();
						Runtime.getRuntime().getWizard().showPanel(this, impl.getContentPane(), mDelegate.getTitle());
						mDelegate.entered();
					}
				} else {
					if (getInstallationMode() == InstallationMode.SILENT) {
						// Injection comes before execute so the delegate sees the silent values;
						// names already injected by another adapter are skipped.
						AdapterUtilities.injectSilentProperties(AdapterUtilities.extractSilentProperties(mPanel), mDelegate);
					}
					mDelegate.execute();
				}
			}
		} catch (Exception e) {
			SwLogger.severe("Exception in run()", e);
		}
	}

	/**
	 * With no delegate, leaving is allowed. Silent properties are recorded on every call, even
	 * when queryExit refuses. A pending execution error is shown as a warning when leaving is
	 * allowed or as an error when not, and then cleared.
	 */
	public boolean canContinue() {
		boolean value = true;
		if (mDelegate != null) {
			value = mDelegate.queryExit();
			SwLogger.fine(mClassName + " queryExit returned " + value);
			AdapterUtilities.recordSilentProperties(AdapterUtilities.extractSilentProperties(mPanel), mDelegate);
			if (mDelegate.isExecutionError()) {
				if (value) {
					JOptionPane.showMessageDialog((GraphicalWizard) Runtime.getRuntime().getWizard(), mDelegate.getExecutionErrorMessage(), mDelegate.getExecutionErrorTitle(), JOptionPane.WARNING_MESSAGE);
				} else {
                    JOptionPane.showMessageDialog((GraphicalWizard) Runtime.getRuntime().getWizard(), mDelegate.getExecutionErrorMessage(), mDelegate.getExecutionErrorTitle(), JOptionPane.ERROR_MESSAGE);
				}
				mDelegate.clearExecutionError();
			}
		}
		return value;
	}

	public BaseItem getBaseItem() {
		return mPanel;
	}

	public boolean isAtomic() {
		return true;
	}

	public int getExpectedTimeToComplete() {
		return -1;
	}

	public String getTitle() {
		if (mDelegate == null) return null;
		return mDelegate.getTitle();
	}

	/**
	 * These Future-style methods report immediate completion with no result and cannot cancel.
	 */
	public boolean cancel(boolean pMayInterruptIfRunning) {
		return false;
	}

	public Object get() throws InterruptedException, ExecutionException {
		return null;
	}

	public Object get(long pTimeout, TimeUnit pUnit) throws InterruptedException, ExecutionException, TimeoutException {
		return null;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	/**
	 * A warning is stored only while system.errorLevel is 'no error', so an earlier warning or
	 * error is kept.
	 */
	public void warningInstallation(String pMessage) {
		if (mDelegate.retrieveValue("system.errorLevel").equals("no error")) {
			mDelegate.storeValue("system.errorLevel", "warning");
			mDelegate.storeValue("system.errorMessage", pMessage);
			mDelegate.storeValue("system.errorAction", "message");
		}
	}

	/**
	 * Unlike warningInstallation, this always overwrites the error state with level error and
	 * action abort.
	 */
	public void abortInstallation(String pMessage) {
		mDelegate.storeValue("system.errorLevel", "error");
		mDelegate.storeValue("system.errorMessage", pMessage);
		mDelegate.storeValue("system.errorAction", "abort");
	}

	public CustomPanel getDelegate() {
		return mDelegate;
	}

	/**
	 * The wizard, product and interaction services are all this adapter, the resource service
	 * comes from ResourceServiceFactory, and any other type throws ServiceException.
	 */
	public Object getService(ServiceType service) throws ServiceException {
		switch (service) {
			case WIZARD_SERVICE:
				return this;

			case PRODUCT_SERVICE:
				return this;

			case INTERACTION_SERVICE:
				return this;

			case RESOURCE_SERVICE:
				return ResourceServiceFactory.getResourceService();
		}
		throw new ServiceException("Service not implemented: " + service);
	}

	/**
	 * Variables are not supported: getVariable always returns null, and setVariable stores nothing
	 * and returns null.
	 */
	public Object getVariable(String pVar) {
		return null;
	}

	public Object setVariable(String pVar, Object pValue) {
		return null;
	}

	public String substitute(String pString) {
		pString = SubstitutionUtilities.substitute(pString);
		return pString;
	}

	/**
	 * This and the following button and title helpers cast the runtime's wizard to
	 * GraphicalWizard, so they need that wizard to be graphical.
	 */
	public void setCancelButtonEnabled(boolean pValue) {
		((GraphicalWizard) Runtime.getRuntime().getWizard()).getCancelButton().setEnabled(pValue);
	}

	public void setNextButtonEnabled(boolean pValue) {
		((GraphicalWizard) Runtime.getRuntime().getWizard()).getNextButton().setEnabled(pValue);
	}

	public void setPrevButtonEnabled(boolean pValue) {
		((GraphicalWizard) Runtime.getRuntime().getWizard()).getPreviousButton().setEnabled(pValue);
	}

	public void changeNextButton(String pName) {
		((GraphicalWizard) Runtime.getRuntime().getWizard()).getNextButton().setText(pName);
	}

	public void updateTitle(String pTitle) {
		GraphicalWizard w = (GraphicalWizard) Runtime.getRuntime().getWizard();
		w.updateTitle(pTitle);
	}

	public File getInstallLocation() {
		return msInstallationLocation;
	}

	public void setInstallLocation(File pDirectory) {
		msInstallationLocation = pDirectory;
	}

	/**
	 * Returns true only when the user chooses Yes; choosing No or closing the dialog gives false.
	 */
	public boolean getConfirmation(String pTitle, String pMessage) {
		return JOptionPane.showConfirmDialog((GraphicalWizard) Runtime.getRuntime().getWizard(), pMessage, pTitle, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public void showMessage(String pTitle, String pMessage) {
		JOptionPane.showMessageDialog((GraphicalWizard) Runtime.getRuntime().getWizard(), pMessage, pTitle, JOptionPane.PLAIN_MESSAGE);
	}

    public InstallationMode getInstallationMode(){
        return Runtime.getRuntime().getInstallationMode();
    }

    /**
     * Only GUI mode counts as interactive; this decides whether shouldExecute asks queryEnter and
     * whether run shows the panel or executes it.
     */
    public boolean isInteractive() {
        return InstallationMode.GUI.equals(getInstallationMode());
    }

}
