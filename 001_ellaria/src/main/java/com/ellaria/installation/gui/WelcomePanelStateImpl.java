/*
 * Works out which install, relicense or upgrade operations this installer may offer on the current
 * machine, and records the one chosen. getOptions builds an InstallableProduct for each configured
 * product key. It offers a "base" choice when isInstallable passes, and adds "rerun" and "delta"
 * choices for registry products that isRelicensable or isUpgradable accept, with Restriction and
 * matches checking version bases and patches. In interactive use setupUI fills the list when the
 * UI is attached and queryExit processes the picked index; in silent use execute narrows the list
 * by stored properties to a single entry. The choices list and the details buffer are shared state
 * that both paths reset and fill, and processChoice writes the outcome back into the panel's
 * stored values.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.productregistry.InstalledProduct;
import com.ellaria.installation.productregistry.ProductRegistry;
import com.ellaria.installation.productregistry.ProductUtilities;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.SubstitutionUtilities;
import com.ellaria.installation.util.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WelcomePanelStateImpl extends BaseCustomPanelStateImpl
{
	protected static final String MESSAGE_DESCRIPTION_CHOICE = "welcomePanel.description.multipleChoice";
	protected static final String MESSAGE_DESCRIPTION_UNIQUE_CHOICE = "welcomePanel.description.uniqueChoice";
	protected static final String MESSAGE_INVALID_OPTION = "welcomePanel.invalidOption.message";
	protected static final String MESSAGE_NO_PRODUCT_DEFINED = "welcomePanel.no.product.defined";
	protected static final String MESSAGE_PRODUCT_ALREADY_INSTALLED = "welcomePanel.product.already.installed";
	protected static final String MESSAGE_MISSING_PATCH_FOR_UPGRADE = "welcomePanel.upgrade.missing.patch";
	protected static final String MESSAGE_FORBIDDEN_PATCH_FOR_UPGRADE = "welcomePanel.upgrade.forbidden.patch.installed";
	protected static final String MESSAGE_RELEASE_TOO_HIGH_FOR_UPGRADE = "welcomePanel.release.too.high.for.upgrade";
	protected static final String MESSAGE_MISSING_PATCH_FOR_RELICENSING = "welcomePanel.relicensing.missing.patch";
	protected static final String MESSAGE_FORBIDDEN_PATCH_FOR_RELICENSING = "welcomePanel.relicensing.forbidden.patch.installed";
	protected static final String MESSAGE_PRODUCT_NOT_UPGRADABLE = "welcomePanel.upgrade.version.mismatch";
	protected static final String MESSAGE_NO_CHOICE_DESCRIPTION = "welcomePanel.description.nochoice";
	protected static final String MESSAGE_ADMIN_NEEDED_TITLE = "welcomePanel.adminNeeded.title";
	protected static final String MESSAGE_ADMIN_NEEDED_MESSAGE = "welcomePanel.adminNeeded.message";
	protected static final String MESSAGE_WRONG_USER_TITLE = "welcomePanel.wrongUser.title";
	protected static final String MESSAGE_WRONG_USER_MESSAGE = "welcomePanel.wrongUser.message";

	/**
	 * Orders dotted release strings by their numeric parts, so "7.2.10" sorts after "7.2.9" where
	 * plain string order would invert them. Only the common prefix is compared, so "7.2" and
	 * "7.2.1" count as equal.
	 */
	protected static class VersionComparator implements Comparator<String>,Serializable {

		private static final long serialVersionUID = -5590777946400597827L;

		public int compare(String release1, String release2) {
			String ver1[] = release1.trim().split("\\.");
			String ver2[] = release2.trim().split("\\.");
			int minLength = ver2.length;
			if (ver1.length < ver2.length) {
				minLength = ver1.length;
			}
			// diff is only nonzero right before a return, so when a part is not a number it is
			// still 0 and that part counts as equal.
			int diff = 0;
			for (int i = 0;i < minLength;i++) {
				try {
					diff = Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]);
				} catch (NumberFormatException nfe) {
					/* Ignore */
				}
				if (diff != 0) {
					return diff;
				}
			}
			return 0;
		}
	}

	/**
	 * A single shared instance is enough because the comparator holds no state; isUpgradable
	 * reuses it both for sorting and for the final comparison.
	 */
	protected static final VersionComparator versionComparator = new VersionComparator();

	/**
	 * Class describing a product provided by the installer.
	 */
	protected class InstallableProduct
	{

		private final String mKey;
		private final String mRelease;
		private final String mExpectedBase;
		private final String mDefaultLocation;
		private final String mApplicationName;
		private boolean mMultipleBaseAllowed;
		private boolean mMultipleSameBaseAllowed;
		private final boolean mInstallInOrder;

		/**
		 * Reads the product's settings from stored values keyed "installer.<key>.<setting>", so
		 * the custom panel must already be an attached WelcomePanel. Name and release are trimmed,
		 * while every space is removed from expectedBase, so that Restriction.parse and the ';'
		 * test in isInstallable see a compact list.
		 */
		public InstallableProduct(String pProductKey)
		{
			WelcomePanel parent = (WelcomePanel) getCustomPanel();
			mKey = pProductKey;
			mApplicationName = parent.resolve(parent.retrieveValue("installer."+pProductKey+".name")).trim();
			mRelease = parent.resolve(parent.retrieveValue("installer."+pProductKey+".release")).trim();
			mExpectedBase = parent.resolve(parent.retrieveValue("installer."+pProductKey+".expectedBase")).replace(" ","");
			// The default location is optional; without the property it is the empty string, which
			// then becomes the location of the "base" choice.
			if (parent.isValueStored("installer."+pProductKey+".defaultLocation")) {
				mDefaultLocation = parent.resolve(parent.retrieveValue("installer."+pProductKey+".defaultLocation")).trim();
			} else {
				mDefaultLocation = "";
			}
			// Existing products can NOT be installed twice ?
			mMultipleBaseAllowed = parent.isValueTrue("installer."+pProductKey+".multipleBaseAllowed");
			// A same release can NOT be installed twice ?
			mMultipleSameBaseAllowed = parent.isValueTrue("installer."+pProductKey+".multipleSameBaseAllowed");
			// Deltas can be applied in increasing order only ?
			mInstallInOrder = parent.isValueTrue("installer."+pProductKey+".ForceDeltaIncreasingOrder");
			// The environment override can only switch the two multiple-install flags on, never
			// off.
			mMultipleBaseAllowed = mMultipleBaseAllowed || swmOverrideSet();
			mMultipleSameBaseAllowed = mMultipleSameBaseAllowed || swmOverrideSet();
		}

		public String getKey()
		{
			return mKey;
		}

		public String getRelease()
		{
			return mRelease;
		}

		public String getExpectedBase()
		{
			return mExpectedBase;
		}

		public String getInstallMessage()
		{
			WelcomePanel parent = (WelcomePanel) getCustomPanel();
			String message;
			// Retrieve old format of the property
			String oldMessageProperty = "installer."+mKey+".installMessage";
			// A stored installMessage property takes precedence; otherwise the text is built from
			// the application name and the parsed release.
			if (parent.isValueStored(oldMessageProperty)) {
				// Old Format
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				// Compute the message and return it
				message = "Install "+mApplicationName+" "+Version.parse(mRelease).get();
			}
			return message;
		}

		public String getUpgradeMessage(Version pOldVersion)
		{
			WelcomePanel parent = (WelcomePanel) getCustomPanel();
			String message;
			// Retrieve old format of the property
			String oldMessageProperty = "installer."+mKey+".deltaMessage";
			if (parent.isValueStored(oldMessageProperty)) {
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				// The !{...}! placeholders are left unresolved here; getOptions resolves them
				// through ip.resolve, so they take the installed product's name and location.
				message = "Upgrade !{application.name}! "+pOldVersion.get()+" in !{application.installLocation}!";
			}
			return message;
		}

		public String getRerunMessage(Version pOldVersion)
		{
			WelcomePanel parent = (WelcomePanel) getCustomPanel();
			String message;
			// Retrieve old format of the property
			String oldMessageProperty = "installer."+mKey+".rerunMessage";
			if (parent.isValueStored(oldMessageProperty)) {
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				message = "Relicense !{application.name}! "+pOldVersion.get()+" in !{application.installLocation}!";
			}
			return message;
		}

		public String getDefaultLocation()
		{
			return mDefaultLocation;
		}

		public String getApplicationName()
		{
			return mApplicationName;
		}

		public boolean isMultipleBaseAllowed()
		{
			return mMultipleBaseAllowed;
		}

		public boolean isMultipleSameBaseAllowed()
		{
			return mMultipleSameBaseAllowed;
		}

		public boolean isIncreasingOrder()
		{
			return mInstallInOrder;
		}
	}

	/**
	 * Class for Available Installer Choices
	 */
	protected class AvailableChoice
	{

		/**
		 * The install type is one of "base", "rerun" or "delta", as assigned in getOptions.
		 */
		protected InstallableProduct mInstallableProduct;
		protected String mLocation;
		protected String mInstallationType;
		protected String mDisplayedChoice;

		public AvailableChoice(InstallableProduct pInstallableProduct,
				String pLocation, String pInstallationType,
				String pDisplayedText)
		{
			super();
			mInstallableProduct = pInstallableProduct;
			mLocation = pLocation;
			mInstallationType = pInstallationType;
			mDisplayedChoice = pDisplayedText;
		}

		public InstallableProduct getInstallableProduct()
		{
			return mInstallableProduct;
		}

		public String getLocation()
		{
			return mLocation;
		}

		public String getInstallType()
		{
			return mInstallationType;
		}

		public String getDisplayChoice()
		{
			return mDisplayedChoice;
		}
	}

	// Property to send the information messages to the Main Window (typically upgrade info)
	protected StringBuffer details = new StringBuffer();
	// Property which represents the list of the installable products
	protected List<AvailableChoice> choices;

	/**
	 * Implements {@link com.ellaria.installation.base.CustomPanelState#queryEnter()}
	 */
	public boolean queryEnter()
	{
		//Reinit the details if we come back to this step
		details = new StringBuffer();
		// Entering the panel is always allowed; only the details buffer is cleared.
		return true;
	}

	/**
	 * Initialize the UI with the installer choices
	 */
	protected void setupUI()
	{
		// choices is reset first, so an early return below or a failing getOptions leaves an empty
		// list rather than the choices from an earlier call.
		choices = new ArrayList<AvailableChoice>();
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		SwLogger.fine("Setting up WelcomePanel.");
		String[] productKeys = parent.getProduct();
		// Only null aborts here; an empty array reaches getOptions, yields no choices and ends in
		// the no-choice branch below.
		if (productKeys == null) {
			SwLogger.severe("At least one product should be defined in the Installer. Update the property ProductList of the bean !");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_PRODUCT_DEFINED));
			return ;
		}
		try {
			choices = getOptions(productKeys);
		} catch (Exception e) {
			SwLogger.severe("Exception in setupUI()",e);
			// On failure the exception message becomes the description and no options are set, so
			// choices stays the empty list assigned above.
			getCustomPanelUIImpl().setUserInput("description", e.getMessage());
			return ;
		}
		if (choices.isEmpty()) {
			addDetails("There are no options available on this system with this installer.");
			getCustomPanelUIImpl().setUserInput("description", parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION)+"\n\n"+getDetails());
		} else {
			// Options are copied in list order, so the index that the UI later returns as "chosen"
			// in queryExit is also an index into choices.
			String[] options = new String[choices.size()];
			for (int i = 0;i < choices.size();i++) {
				SwLogger.finest("Choice "+i+") "+choices.get(i).getDisplayChoice());
				options[i] = choices.get(i).getDisplayChoice();
			}
			if (choices.size() == 1) {
				getCustomPanelUIImpl().setUserInput("description",parent.resolveApplicationMessage(MESSAGE_DESCRIPTION_UNIQUE_CHOICE));
			} else {
				getCustomPanelUIImpl().setUserInput("description",parent.resolveApplicationMessage(MESSAGE_DESCRIPTION_CHOICE));
			}
			getCustomPanelUIImpl().setUserInput("options", options);
			getCustomPanelUIImpl().setUserInput("initial", 0);
		}
	}

	/**
	 * Builds the choice list in product-key order: for each product the base choice first, then
	 * for each registry entry a rerun choice and then a delta choice, when accepted. When
	 * application.installLocation is stored, only installed products at that path may give rerun
	 * or delta choices, and the others are reported in details. A stored location that does not
	 * exist on disk suppresses all rerun and delta choices, e.g. "/opt/none" leaves only base
	 * choices.
	 */
	protected List<AvailableChoice> getOptions(String[] pProductKeys)
	{
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		String sLocation = null;
		File fLocation = null;
		boolean bInstallOnly = false;
		
		// check if location has been passed
		if (parent.isValueStored("application.installLocation")) {
			sLocation = parent.resolve(parent.retrieveValue("application.installLocation")).trim();
			fLocation = new File(sLocation);
			if (!fLocation.exists()) {
				bInstallOnly = true;
				addDetails(String.format("The provided location (%s) does not exist, so no upgrade can be done.", sLocation));
			}
		}
		List<AvailableChoice> result = new ArrayList<AvailableChoice>();
		for (String productKey : pProductKeys) {
			SwLogger.fine("checking for product "+productKey);
			InstallableProduct installableProduct = new InstallableProduct(productKey);
			String name = installableProduct.getApplicationName();
			if (isInstallable(installableProduct)) {
				SwLogger.fine("Product "+productKey+" can be installed.");
				// Add a New Installation Choice
				result.add(new AvailableChoice(installableProduct,installableProduct.getDefaultLocation(),"base",installableProduct.getInstallMessage()));
			}
			if (bInstallOnly) {
				continue;
			}
			for (InstalledProduct ip : ProductRegistry.getInstalledProducts()) {
				String build = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance()+"."+ip.getVersionUpdate();
				Version v = new Version(build);
				// With no location given every installed product matches; File.equals compares
				// abstract path names, not canonical paths.
				boolean bMatchesLocation = fLocation == null || fLocation.equals(new File(ip.getLocation()));
				// For a registry entry with the same key both checks run, and each can add its own
				// reasons to details.
				if (isRelicensable(ip,installableProduct)) {
					if (bMatchesLocation) {
						result.add(new AvailableChoice(installableProduct,ip.getLocation(),"rerun",ip.resolve(installableProduct.getRerunMessage(v))));
					} else {
						addDetails(String.format("Product %s (%s) could be relicensed, but it does not match the provided location (%s)",name,ip.getLocation(),sLocation));
					}
				}
				if (isUpgradable(ip,installableProduct)) {
					if (bMatchesLocation) {
						result.add(new AvailableChoice(installableProduct,ip.getLocation(),"delta",ip.resolve(installableProduct.getUpgradeMessage(v))));
					} else {
						addDetails(String.format("Product %s (%s) could be upgraded, but it does not match the provided location (%s)",name,ip.getLocation(),sLocation));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Filters the available Installer choices using the wizard parameters.
	 * If only one choice is compatible with the parameters, it is processed and true is returned.
	 * Otherwise the installation is aborted and false is returned.
	 * @return true if there is a unique choice
	 */
	protected boolean processRegistryOption()
	{
		// Filters are applied in a fixed order: product key, then installation type, then
		// location, with key and type compared ignoring case. For example, with type "delta" and a
		// location stored, only delta choices at exactly that path remain.
		choices = new ArrayList<AvailableChoice>();
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		String[] productKeys = parent.getProduct();
		if (productKeys == null) {
			addDetails("There are no product keys available on this system with this installer.");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION)+"\n\n"+getDetails());
			return false;
		}
		List<AvailableChoice> allChoices = getOptions(productKeys);
		/* allChoices represents all the possibilities allowed by the installer with this system state */
		if (allChoices.isEmpty()) {
			addDetails("There are no options available on this system with this installer.");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION)+"\n\n"+getDetails());
			return false;
		}
		choices = allChoices;
		/* Read the application.key, the installation.location and the installation.type properties */
		if (parent.isValueStored(parent.getApplicationKey())) {
			List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			String appKey = parent.retrieveValue(parent.getApplicationKey());
			for (AvailableChoice choice : choices) {
				if (choice.getInstallableProduct().getKey().equalsIgnoreCase(appKey)) {
					temp.add(choice);
				}
			}
			choices = temp;
		}
		boolean skipLocationCheck = false;
		if (parent.isValueStored(parent.getInstallationTypeKey())) {
			List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			String installType = parent.retrieveValue(parent.getInstallationTypeKey());
			// A base install has no existing location to match, and processChoice stores a base
			// location under a different key, so the location filter is skipped for it.
			if (installType.equalsIgnoreCase("base")) {
				skipLocationCheck = true;
			}
			for (AvailableChoice choice : choices) {
				if (choice.getInstallType().equalsIgnoreCase(installType)) {
					temp.add(choice);
				}
			}
			choices = temp;
		}
		if (!skipLocationCheck && parent.isValueStored(parent.getLocationKey())) {
			List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			String location = parent.retrieveValue(parent.getLocationKey());
			for (AvailableChoice choice : choices) {
				if (new File(choice.getLocation()).equals(new File(location))) {
					temp.add(choice);
				}
			}
			choices = temp;
		}
		// When the filters leave nothing, every unfiltered choice is listed in details, so the
		// abort message shows what would have been accepted.
		if (choices.isEmpty()) {
			addDetails("The only options available on this system with this installer are :");
			for (AvailableChoice choice: allChoices) {
				addDetails("  "+choice.getDisplayChoice());
			}
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION)+"\n\n"+getDetails());
			return false;
		}
		// More than one survivor also aborts, because silent mode cannot ask the user; the
		// survivors are listed instead.
		if (choices.size() > 1) {
			addDetails("The given input is not enough restrictive as it allows more than one operation :");
			for (AvailableChoice choice : choices) {
				addDetails("  "+choice.getDisplayChoice());
			}
			parent.abortInstallation(getDetails());
			return false;
		}
		processChoice(choices.get(0));
		return true;
	}


	/**
	 * Implements {@link com.ellaria.installation.base.CustomPanelState#execute()}
	 */
	public void execute()
	{
		// Details are cleared first so the abort text only describes this run.
		details = new StringBuffer();
		// Check the user only if a unique choice has been processed
		if (processRegistryOption()) {
			// choices holds exactly one entry here, since processRegistryOption returns true only
			// after ruling out an empty list and a list with several entries.
			checkUser(choices.get(0),true);
		}
	}

	/**
	 * Implements {@link com.ellaria.installation.base.CustomPanelState#queryExit()}
	 */
	public boolean queryExit()
	{
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		// The UI stores "chosen" as an Integer; an index outside the list aborts through the
		// invalid-option message.
		int chosen = (Integer) getCustomPanelUIImpl().getUserInput("chosen");
		if (choices != null) {
			if (chosen >= 0 && chosen < choices.size()) {
				AvailableChoice choice = choices.get(chosen);
				// A failed user check returns false without aborting, because in non-silent mode
				// checkUser has already set an execution error.
				if (!checkUser(choice,false)) {
					return false;
				}
				// processChoice stores a location only for non-base choices, so clearing it first
				// keeps a location from an earlier selection or argument from surviving a base
				// choice.
				parent.removeValue(parent.getLocationKey());
				processChoice(choice);
				return true;
			}
			SwLogger.severe("Invalid selection (index out of bound) : "+chosen);
			// should not happen
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_INVALID_OPTION));
		} else {
			SwLogger.severe("Invalid selection. ChoiceList is null !");
			// should not happen
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_INVALID_OPTION));
		}
		return false;
	}

	/**
	 * Implements {@link com.ellaria.installation.base.CustomPanelState#exited()}
	 */
	public void exited() {}

	protected void processChoice(AvailableChoice choice)
	{
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		/* Put application name */
		String installType = choice.getInstallType();
		String installKey = parent.resolve(choice.getInstallableProduct().getKey());
		String installName = parent.resolve(choice.getInstallableProduct().getApplicationName());
		String installLoc = choice.getLocation();
		SwLogger.info("User selected : " + installName + "|" + installKey +
				"|"+ installType + "|"+ installLoc);
		String version = choice.getInstallableProduct().getRelease();
		version = version.substring(0,version.lastIndexOf('.'));
		if (installType.equalsIgnoreCase("base")) {
			InstallationLog.info("Installing "+installName+" version "+version);
		} else if (installType.equalsIgnoreCase("rerun")) {
			InstallationLog.info("Relicensing "+installName);
		} else if (installType.equalsIgnoreCase("delta")) {
			InstallationLog.info("Upgrading "+installName+" to version "+version);
		}
		// Type, key and name are stored both under the panel's configurable keys and under fixed
		// keys such as "application.key".
		parent.storeValue(parent.getInstallationTypeKey(),installType);
		parent.storeValue(parent.getApplicationKey(),installKey);
		parent.storeValue("application.key",installKey);
		parent.storeValue("application.name",installName);
		parent.storeValue(parent.getApplicationNameKey(),installName);
		// A base choice only suggests a default location, while rerun and delta fix the install
		// location to that of the existing product.
		if (installType.equalsIgnoreCase("base")) {
			parent.storeValue("application.default.installLocation",installLoc);
		} else {
			parent.storeValue(parent.getLocationKey(),installLoc);
		}
	}

	/**
	 * Use the System Environment to know whether Multiple installations are allowed or not.
	 * @return true if Multiple installations are allowed, false otherwise
	 */
	protected boolean swmOverrideSet()
	{
		String val = System.getenv("SWIFT_MULTIPLE_INSTALLATIONS");
		// Any casing of "true" enables the override; an unset variable leaves it disabled.
		return (val != null && val.toLowerCase().equals("true"));
	}

	/**
	 * Overrides to call custom setup method
	 * @param uiImpl
	 */
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl)
	{
		super.setCustomPanelUIImpl(uiImpl);
		// setupUI runs as soon as the UI implementation is attached, since it writes the
		// description and options into it.
		setupUI();
	}
	/**
	 * Checks if a product can be installed.
	 *
	 * @param pProd the product provided in the installer
	 * @return true if the product can be installed in this instance of the installer, i.e. if the product and release are included
	 *         in this installer, and are not installed at any location on this machine, except if multiple installations are allowed
	 */
	public boolean isInstallable(InstallableProduct pProd)
	{
		String productKey = pProd.getKey();
		String release = pProd.getRelease();
		SwLogger.fine("Check if we can install product with key ["+productKey+"] release "+release);
		// Spaces are already removed from expectedBase, and an empty first entry before ';' is the
		// only mark that a fresh install may be offered: ";7.1" can allow it, "7.1" never does.
		if (!pProd.getExpectedBase().startsWith(";")) {
			return false;
		}
		SwLogger.fine("Base release of product with key ["+productKey+"] is included in installer.");
		for (InstalledProduct ip : ProductRegistry.getInstalledProducts()) {
			SwLogger.finer("Comparing key "+ip.getKey()+" with "+productKey);
			// Keys are compared exactly here, unlike the case-insensitive key filter in
			// processRegistryOption.
			if (ip.getKey().equals(productKey)) {
				SwLogger.finer("Product found : "+ip.getLocation());
				if (!pProd.isMultipleBaseAllowed()) {
					addDetails(getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED,ip.getName(),ip.getLocation()));
					return false;
				}
				if (!pProd.isMultipleSameBaseAllowed()) {
					String installedVersion = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance()+"."+ip.getVersionUpdate();
					if (release.equals(installedVersion)) {
						addDetails(getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED,ip.getName(),ip.getLocation()));
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Parsed form of one expectedBase entry: a version of one to four numeric parts, optionally
	 * followed by bracketed patch builds, each of them mandatory or, with a leading '!',
	 * forbidden.
	 */
	public static class Restriction {
		static final String REGEXP_VER = "[0-9]+(\\.[0-9]+){0,3}";
		static final String REGEXP_PATCH = "[!]?[0-9]+(\\.[0-9]+){0,3}";
		static final String REGEXP_PATCHES = "[!]?[0-9]+(\\.[0-9]+){0,3}(,[!]?[0-9]+(\\.[0-9]+){0,3})*";
		static final String REGEXP_FULL = REGEXP_VER+"(\\["+REGEXP_PATCHES+"\\])?";
		public String base;
		public List<String> mandatoryPatches;
		public List<String> forbiddenPatches;
		public Restriction() {
			mandatoryPatches = new ArrayList<String>();
			forbiddenPatches = new ArrayList<String>();
		}
		public static Restriction parse(String restriction) {
			// Start by removing spaces
			restriction = restriction.replace(" ", "");
			// An empty entry, such as the one before a leading ';', yields null, which matches
			// treats as no match.
			if ("".equals(restriction)) {
				// Nothing to do here
				return null;
			}
			// Then we validate against expected format
			if (!restriction.matches(REGEXP_FULL)) {
				InstallationLog.fatal("The given expectedBase has an incorrect format.\nValue is: " + restriction);
				SwLogger.severe("The given expectedBase has an incorrect format.\nValue is: " + restriction);
				return null;
			}
			Restriction r = new Restriction();
			// For example "7.2[7.2.1,!7.2.3]" gives base "7.2", mandatory ["7.2.1"] and forbidden
			// ["7.2.3"]; the regex check has already ensured that a ']' follows any '['.
			int i1 = restriction.indexOf('[');
			if (i1 < 0) {
				r.base = restriction;
			} else {
				r.base = restriction.substring(0, i1);
				int i2 = restriction.indexOf(']');
				String[] patches = restriction.substring(i1 + 1, i2).split(",");
				for (String patch : patches) {
					if (patch.startsWith("!")) {
						r.forbiddenPatches.add(patch.substring(1));
					} else {
						r.mandatoryPatches.add(patch);
					}
				}
			}
			return r;
		}
		/**
		 * Rebuilds the bracket syntax with mandatory patches first and replaces the trailing comma
		 * with ']', e.g. base "7.2" with forbidden "7.2.3" prints "7.2[!7.2.3]".
		 */
		public String toString() {
			if (mandatoryPatches.isEmpty() && forbiddenPatches.isEmpty()) {
				return base;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(base).append("[");
			for (String s : mandatoryPatches) {
				sb.append(s).append(',');
			}
			for (String s : forbiddenPatches) {
				sb.append('!').append(s).append(',');
			}
			sb.replace(sb.length() - 1, sb.length(), "]");
			return sb.toString();
		}
	}

	/**
	 * Checks if an installed product can be upgraded with a new release of the same product in the installer.
	 *
	 * @param ip the installed product
	 * @param prod the new release of the product provided in the installer
	 * @return true if the installed product can be upgraded with the new release
	 */
	protected boolean isUpgradable(InstalledProduct ip, InstallableProduct prod)
	{
		if (!prod.getKey().equals(ip.getKey())) {
			/* Not the same product */
			return false;
		}
		//Separate bases by ";"
		String[] allowedBases = prod.getExpectedBase().split("\\;");
		// version has three parts and is used only in the not-upgradable message; build has four
		// parts and is compared with the release.
		String version = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance();
		String build = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance()+"."+ip.getVersionUpdate();
		// Reasons from matches are collected in this local list, which shadows the field, and
		// reach addDetails only when the method returns false, so a base that fails before another
		// one succeeds leaves no trace.
		List<String> details = new ArrayList<String>();
		// An installed build equal to the release is never an upgrade; it falls through to the
		// not-upgradable message.
		if (!prod.getRelease().equals(build)) {
			// The Release installed is different from the Release provided
			for (String allowedBase : allowedBases) {
				if (matches(ip,Restriction.parse(allowedBase),true,details)) {
					if (!prod.isIncreasingOrder()) {
						return true;
					}
					String[] patches = ProductUtilities.getInstalledPatches(ip.getRegistry());
					if (patches.length == 0) {
						return true;
					}
					Arrays.sort(patches,versionComparator);
					if (versionComparator.compare(patches[patches.length-1],prod.getRelease()) < 0) {
						return true;
					}
					// A base that matches but fails the order check records why and lets the loop
					// try the next base.
					details.add(getCustomPanel().resolveApplicationMessage(MESSAGE_RELEASE_TOO_HIGH_FOR_UPGRADE,ip.getName(),ip.getLocation()));
				}
			}
		}
		for (String s : details) {
			addDetails(s);
		}
		addDetails(getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_NOT_UPGRADABLE,new String[]{ip.getName(),version,ip.getLocation()}));
		return false;
	}

	/**
	 * Checks if an installed product can be repaired by the provided product in the installer.
	 *
	 * @param ip the installed product
	 * @param prod the new release of the product provided in the installer
	 * @return true if the installed product can be repaired by the provided product
	 */
	protected boolean isRelicensable(InstalledProduct ip, InstallableProduct prod)
	{
		// Relicensing needs the same key, exactly the same four-part build as the release and a
		// matching base entry; as in isUpgradable, the collected reasons are only reported on
		// failure.
		if (!prod.getKey().equals(ip.getKey())) {
			/* Not the same product */
			return false;
		}
		String version = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance()+"."+ip.getVersionUpdate();
		if (!version.equals(prod.getRelease())) {
			/* Not the same product version. Nothing to do. */
			return false;
		}
		String[] allowedBases = prod.getExpectedBase().split("\\;");
		List<String> details = new ArrayList<String>();
		for (String allowedBase : allowedBases) {
			if (matches(ip,Restriction.parse(allowedBase),false,details)) {
				return true;
			}
		}
		for (String s : details) {
			addDetails(s);
		}
		return false;
	}

	public boolean matches(InstalledProduct ip, Restriction r, boolean update, List<String> details)
	{
		if (r == null) {
			return false;
		}
		String version = ip.getVersionMajor()+"."+ip.getVersionMinor()+"."+ip.getVersionMaintenance()+"."+ip.getVersionUpdate();
		if (!version.equals(r.base) && !version.startsWith(r.base + ".")) {
			/* Not the expected base */
			return false;
		}
		// Builds cannot be compared lexicographically, because they have a variable number of parts
		TreeSet<String> patches = new TreeSet<String>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				if (o1.equals(o2)) {
					return 0;
				}
				if (o1.startsWith(o2 + ".") || o2.startsWith(o1 + ".")) {
					// One is "xxx" and the other is "xxx.nnn"
					return 0;
				}
				return o1.compareTo(o2);
			}
		});
		for (String s : ProductUtilities.getInstalledPatchesBuild(ip.getRegistry())) {
			patches.add(s);
		}
		// The first missing mandatory patch ends the check with a reason, and forbidden patches
		// are only checked once all mandatory ones are present; the update flag only selects the
		// upgrade or relicensing wording.
		for (String s : r.mandatoryPatches) {
			if (!patches.contains(s)) {
				String[] info = new String[]{ip.getName(),ip.getLocation(),s};
				details.add(getCustomPanel().resolveApplicationMessage(update ? MESSAGE_MISSING_PATCH_FOR_UPGRADE : MESSAGE_MISSING_PATCH_FOR_RELICENSING,info));
				return false;
			}
		}
		for (String s : r.forbiddenPatches) {
			if (patches.contains(s)) {
				String[] info = new String[]{ip.getName(),ip.getLocation(),s};
				details.add(getCustomPanel().resolveApplicationMessage(update ? MESSAGE_FORBIDDEN_PATCH_FOR_UPGRADE : MESSAGE_FORBIDDEN_PATCH_FOR_RELICENSING,info));
				return false;
			}
		}
		return true;
	}

	/**
	 * Method to add a message to the details.
	 * @param s the message to add
	 */
	public void addDetails(String s)
	{
		// Each entry is logged and followed by a blank line, so getDetails reads as separate
		// paragraphs.
		SwLogger.log(SwLogger.Level.INFO,1,"Available options details: "+s);
		details.append(s);
		details.append("\n\n");
	}

	/**
	 * Method to get all the details in a single String.
	 * @return the String containing all the details
	 */
	public String getDetails()
	{
		return details.toString();
	}

	/**
	 * Returns false when the choice needs an administrator and the user is not one, or when the
	 * product's recorded owner differs from the current user. Silent mode aborts the installation
	 * in those cases; otherwise an execution error is set for the UI.
	 */
	protected boolean checkUser(AvailableChoice pChoice, boolean silent)
	{
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		String keyAdmin = "installer." + pChoice.getInstallableProduct().getKey() + "." +
				pChoice.getInstallType() + "NeedAdmin";
		// Admin rights are required unless the "installer.<key>.<type>NeedAdmin" value resolves to
		// "false" in any casing.
		boolean needAdmin = !"false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(keyAdmin)));
		boolean isAdmin = SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin();
		// Platform 1 is Windows
		boolean isWindows = parent.getPlatform() == 1;
		if (needAdmin) {
			if (!isAdmin) {
				if (silent) {
					parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_MESSAGE));
				} else {
					parent.setExecutionError(parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_TITLE),parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_MESSAGE));
				}
				return false;
			}
		} else if (!isAdmin || isWindows) {
			InstalledProduct ip = null;
			if (!"base".equalsIgnoreCase(pChoice.getInstallType())) {
				ip = ProductUtilities.getProductAt(pChoice.getLocation());
			}
			Map<String,String> registry = null;
			if (ip != null) {
				registry = ip.getRegistry();
			}
			if (registry != null && registry.containsKey("application.owner")) {
				// Check that the current user matches given arguments
				String owner = SubstitutionUtilities.substitute(registry.get("application.owner"),"?{","}?",registry);
				String currentUser = SecurityServiceFactory.newInstance().getSecurityService().getCurrentUserName();
				boolean matches;
				if (parent.getPlatform() == 1) {
					if (owner.indexOf("\\") <= 0 && currentUser.indexOf("\\") > 0) {
						// Strip machine / domain name
						currentUser = currentUser.substring(currentUser.indexOf("\\") + 1);
					}
					// Compare without case sensitivity
					matches = currentUser.equalsIgnoreCase(owner);
				} else {
					matches = currentUser.equals(owner);
				}
				if (!matches) {
					if (silent) {
						parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_WRONG_USER_MESSAGE,owner,currentUser));
					} else {
						parent.setExecutionError(parent.resolveApplicationMessage(MESSAGE_WRONG_USER_TITLE),parent.resolveApplicationMessage(MESSAGE_WRONG_USER_MESSAGE,owner,currentUser));
					}
				}
				return matches;
			}
		}
		// Admin users on other platforms and products without a recorded owner pass here.
		return true;
	}
}
