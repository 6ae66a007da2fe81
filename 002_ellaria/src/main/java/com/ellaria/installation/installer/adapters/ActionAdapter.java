/*
 * Wraps a custom action defined in the project so the installer's state machine can run it as a
 * state. The same object is also the proxy the action calls back into for progress, wizard
 * buttons, string substitution and other services. The constructor builds the delegate from the
 * action's class name and properties, hands itself to it, and looks up the entry conditions.
 * shouldExecute evaluates those conditions, and run then executes the delegate. Failures are
 * recorded as system.errorLevel, system.errorMessage and system.errorAction values in the
 * delegate's store. The percentage and details fields are kept so that every progress update sends
 * both to the wizard.
 */
package com.ellaria.installation.installer.adapters;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.base.InstallerProxy;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.installer.model.project.AbstractCondition;
import com.ellaria.installation.installer.model.project.Action;
import com.ellaria.installation.installer.model.project.BaseItem;
import com.ellaria.installation.installer.runtime.GraphicalWizard;
import com.ellaria.installation.installer.runtime.Runtime;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ProgressService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.services.WizardService;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.SubstitutionUtilities;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ActionAdapter implements RunnableState, InstallerProxy, ProgressService, WizardService {
	
	/**
	 * The action representation object from the project.
	 */
	protected Action mAction;
	
	/**
	 * The CustomAction we wrap to mimic the RunnableState.
	 */
	protected CustomAction mDelegate;
	
	/**
	 * The combined conditions for this action.
	 */
	protected AbstractCondition mConditions;
	
	/**
	 * The percentage setting.
	 */
	protected int mPercentage;
	
	/**
	 * The String which the delegate wants to show as progress details.
	 */
	protected String mProgressDetails;
	
	/**
	 * Create it and instantiate the CustomAction.
	 */
	public ActionAdapter(Action pAction) {
		// If building the delegate or looking up the condition throws, the exception is only
		// logged. A field that was not yet assigned stays null, so run does nothing and
		// getExpectedTimeToComplete reports 0.
		try {
			mAction = pAction;
			Map<String, String> properties = AdapterUtilities.populatePropertyMap(mAction.getProperties());
			mDelegate = (CustomAction)AdapterUtilities.instantiate(mAction.getClassname(), properties);
			mDelegate.injectInstallerProxy(this);
			mConditions = AdapterUtilities.getEntryCondition(mAction);
		} catch (Exception e) {
			SwLogger.warning("Failed to instantiate " + mAction.getClassname() + ". The action will not be executed. Set Java log level to FINE to see the exception.");
			SwLogger.fine("Exception caught:", e);
		}
	}
	
	public String toString() {
		// Falls back to the default Object string when the project action has no id.
		return mAction.getId() != null ? mAction.getId() : super.toString();
	}
	
	/**
	 * Returns true if it's ok to execute this.
	 */
	public boolean shouldExecute() {
		try {
			// Any exception raised while evaluating is treated as false, so the action is skipped
			// rather than run.
			return AdapterUtilities.evaluate(mConditions);
		} catch (Exception e) {
			SwLogger.warning("Failed to evaluate conditions for " + mAction.getClassname());
			SwLogger.fine("Exception caught:", e);
		}
		return false;
	}
	
	public void run() {
		try {
			if (mDelegate != null) {
				SwLogger.finest("Invoking action: " + mDelegate.getClass().getName());
				// Saved silent-mode values are pushed into the delegate only in silent mode, but
				// its values are recorded after execute in every mode.
				if (getInstallationMode()==InstallationMode.SILENT) {
					AdapterUtilities.injectSilentProperties(AdapterUtilities.extractSilentProperties(mAction), mDelegate);
				}
				mDelegate.execute();
				AdapterUtilities.recordSilentProperties(AdapterUtilities.extractSilentProperties(mAction), mDelegate);
			}
		} catch (Throwable t) {
			SwLogger.warning("Failed to execute " + mAction.getClassname());
			SwLogger.fine("Exception caught:", t);
			abortInstallation("Exception caught:" + t.getMessage());
		}
	}
	
	public boolean isAtomic() {
		return true;
	}
	
	public int getExpectedTimeToComplete() {
		if ( mDelegate == null)
			return 0;
		else
			return mDelegate.getEstimatedTimeToComplete();
	}
	
	public String getTitle() {
		return mDelegate != null ? mDelegate.getTitle() : null;
	}
	
	public CustomAction getDelegate() {
		return mDelegate;
	}

	public AbstractCondition getConditions() {
		return mConditions;
	}

	public boolean canContinue() {
		return true;
	}

	public void warningInstallation(String pMessage) {
		// A warning is stored only while the level is still "no error", so it never replaces an
		// earlier warning or an abort. For example, after abortInstallation sets "error", a later
		// warning leaves all three values unchanged.
		if (mDelegate.retrieveValue("system.errorLevel").equals("no error")) {
			mDelegate.storeValue("system.errorLevel", "warning");
			mDelegate.storeValue("system.errorMessage", pMessage);
			mDelegate.storeValue("system.errorAction", "message");
		}
	}
	
	public void abortInstallation(String pMessage) {
		// Unlike a warning, an abort always overwrites the level, message and action, even when a
		// warning was stored before.
		mDelegate.storeValue("system.errorLevel", "error");
		mDelegate.storeValue("system.errorMessage", pMessage);
		mDelegate.storeValue("system.errorAction", "abort");
	}

	/**
	 * Cancellation requests are refused and leave the running action untouched.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	public BaseItem getBaseItem() {
		return this.mAction;
	}

	public Object get() throws InterruptedException, ExecutionException {
		return null;
	}

	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return null;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return false;
	}

	public boolean isInteractive() {
		return false;
	}

	public Object getService(ServiceType service) throws ServiceException {
	    // Wizard and progress requests both return this adapter. Resource requests go to the
	    // shared factory, and any other type falls through to the exception.
	    switch(service) {
	        case WIZARD_SERVICE: return this;
	        case RESOURCE_SERVICE: return ResourceServiceFactory.getResourceService();
	        case PROGRESS_SERVICE: return this;
	    }
	    throw new ServiceException("Service not implemented: " + service);
	}
	
	public String substitute(String pString) {
		pString = SubstitutionUtilities.substitute(pString);
		return pString;
	}

	/**
	 * The new percentage is sent along with the last stored details, so a progress-only update
	 * keeps the current details text.
	 */
	public void setProgress(int pPercentage) {
		mPercentage = pPercentage;
		Runtime.getRuntime().getWizard().updateProgress(mProgressDetails, mPercentage);
	}

	public void setDescription(String pDescription) {
	}

	public void setDetails(String pDetails) {
		// The stored percentage is sent again, so changing the details does not reset the progress
		// bar.
		mProgressDetails = pDetails;
		Runtime.getRuntime().getWizard().updateProgress(mProgressDetails, mPercentage);
	}

	public InstallationMode getInstallationMode() {
		return BootstrapUtilities.getInstallationMode();
	}

	public void setCancelButtonEnabled(boolean pValue) {
		// The button and title methods need the runtime's current wizard to be a GraphicalWizard,
		// because each one casts to it before changing its controls.
		GraphicalWizard w = (GraphicalWizard)Runtime.getRuntime().getWizard();
		w.getCancelButton().setEnabled(pValue);
	}

	public void setNextButtonEnabled(boolean pValue) {
		GraphicalWizard w = (GraphicalWizard)Runtime.getRuntime().getWizard();
		w.getNextButton().setEnabled(pValue);
	}

	public void setPrevButtonEnabled(boolean pValue) {
		GraphicalWizard w = (GraphicalWizard)Runtime.getRuntime().getWizard();
		w.getPreviousButton().setEnabled(pValue);
	}
	
	public void changeNextButton(String pName){
		GraphicalWizard w = (GraphicalWizard)Runtime.getRuntime().getWizard();
		w.getNextButton().setText(pName);
	}
	
	public void updateTitle(String pTitle){
		GraphicalWizard w = (GraphicalWizard)Runtime.getRuntime().getWizard();
		w.updateTitle(pTitle);
	}
}
