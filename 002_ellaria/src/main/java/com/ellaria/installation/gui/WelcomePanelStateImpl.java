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

public class WelcomePanelStateImpl extends BaseCustomPanelStateImpl {
	/** Description displayed when several choices are available. */
	protected static final String MESSAGE_DESCRIPTION_CHOICE = "welcomePanel.description.multipleChoice";
	/** Description displayed when exactly one choice is available. */
	protected static final String MESSAGE_DESCRIPTION_UNIQUE_CHOICE = "welcomePanel.description.uniqueChoice";
	/** Message displayed when an invalid option occurs. */
	protected static final String MESSAGE_INVALID_OPTION = "welcomePanel.invalidOption.message";
	/** Message displayed when no product is defined. */
	protected static final String MESSAGE_NO_PRODUCT_DEFINED = "welcomePanel.no.product.defined";
	/**
	 * Message displayed when a product is attempted to be installed twice (and the multiple bases
	 * allowed option is false).
	 */
	protected static final String MESSAGE_PRODUCT_ALREADY_INSTALLED = "welcomePanel.product.already.installed";
	/**
	 * Message displayed when an upgrade is expected over a former installation but a required patch
	 * is missing.
	 */
	protected static final String MESSAGE_MISSING_PATCH_FOR_UPGRADE = "welcomePanel.upgrade.missing.patch";
	/**
	 * Message displayed when an upgrade is expected over a former installation but a forbidden
	 * patch is installed.
	 */
	protected static final String MESSAGE_FORBIDDEN_PATCH_FOR_UPGRADE = "welcomePanel.upgrade.forbidden.patch.installed";
	/**
	 * Message displayed when an upgrade is expected over a former installation but a release number
	 * is too high for the upgrade.
	 */
	protected static final String MESSAGE_RELEASE_TOO_HIGH_FOR_UPGRADE = "welcomePanel.release.too.high.for.upgrade";
	/**
	 * Message displayed when a relicensing is expected over a former installation but a required
	 * patch is missing.
	 */
	protected static final String MESSAGE_MISSING_PATCH_FOR_RELICENSING = "welcomePanel.relicensing.missing.patch";
	/**
	 * Message displayed when a relicensing is expected over a former installation but a forbidden
	 * patch is installed.
	 */
	protected static final String MESSAGE_FORBIDDEN_PATCH_FOR_RELICENSING = "welcomePanel.relicensing.forbidden.patch.installed";
	/**
	 * Message displayed when an upgrade is expected over a former installation but versions
	 * mismatch.
	 */
	protected static final String MESSAGE_PRODUCT_NOT_UPGRADABLE = "welcomePanel.upgrade.version.mismatch";
	/** Message displayed when there are no choices. */
	protected static final String MESSAGE_NO_CHOICE_DESCRIPTION = "welcomePanel.description.nochoice";
	/** Title when current user has no administrator rights. */
	protected static final String MESSAGE_ADMIN_NEEDED_TITLE = "welcomePanel.adminNeeded.title";
	/** Message when current user has no administrator rights. */
	protected static final String MESSAGE_ADMIN_NEEDED_MESSAGE = "welcomePanel.adminNeeded.message";
	/** Title when current user is not the owner of the installation. */
	protected static final String MESSAGE_WRONG_USER_TITLE = "welcomePanel.wrongUser.title";
	/** Message when current user is not the owner of the installation. */
	protected static final String MESSAGE_WRONG_USER_MESSAGE = "welcomePanel.wrongUser.message";

	/**
	 * Helper class to compare a.b.c.d releases.
	 */
	protected static class VersionComparator implements Comparator<String>, Serializable {

		private static final long serialVersionUID = -5590777946400597827L;

		/** {@inheritDoc} */
		public int compare(final String release1, final String release2) {
			final String[] ver1 = release1.trim().split("\\.");
			final String[] ver2 = release2.trim().split("\\.");
			int minLength = ver2.length;
			if (ver1.length < ver2.length) {
				minLength = ver1.length;
			}

			int diff = 0;
			for (int i = 0; i < minLength; i++) {
				try {
					// compare numerically when possible
					diff = Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]);
				} catch (NumberFormatException e) {
					// non-numeric parts are treated as equal
				}
				if (0 != diff) {
					return diff;
				}
			}
			return 0;
		}
	}

	/** A shared object comparator. */
	protected static final VersionComparator versionComparator = new VersionComparator();

	/** Helper class for an installable or upgradable product. */
	protected class InstallableProduct {
		/** product key. */
		private final String mKey;
		/** product release. */
		private final String mRelease;
		/** product base for possible upgrade. */
		private final String mExpectedBase;
		/** product default install location. */
		private final String mDefaultLocation;
		/** product name (used for direct display). */
		private final String mApplicationName;
		/** product flag indicating multiple installations are allowed. */
		private boolean mMultipleBaseAllowed;
		/** product flag indicating multiple installations (of the same version) are allowed. */
		private boolean mMultipleSameBaseAllowed;
		/** product should be upgraded product step by product step. */
		private final boolean mInstallInOrder;

		/**
		 * Builds an InstallableProduct.
		 * @param pProductKey the product key to store
		 */
		public InstallableProduct(final String pProductKey) {
			final WelcomePanel parent = (WelcomePanel) getCustomPanel();

			mKey = pProductKey;
			mApplicationName = parent.resolve(parent.retrieveValue("installer." + pProductKey + ".name")).trim();
			mRelease = parent.resolve(parent.retrieveValue("installer." + pProductKey + ".release")).trim();
			mExpectedBase = parent.resolve(parent.retrieveValue("installer." + pProductKey + ".expectedBase")).replace(" ", "");

			if (parent.isValueStored("installer." + pProductKey + ".defaultLocation")) {
				mDefaultLocation = parent.resolve(parent.retrieveValue("installer." + pProductKey + ".defaultLocation")).trim();
			} else {
				mDefaultLocation = "";
			}

			mMultipleBaseAllowed = parent.isValueTrue("installer." + pProductKey + ".multipleBaseAllowed");
			mMultipleSameBaseAllowed = parent.isValueTrue("installer." + pProductKey + ".multipleSameBaseAllowed");
			mInstallInOrder = parent.isValueTrue("installer." + pProductKey + ".ForceDeltaIncreasingOrder");

			// allow multiple installations exception via environment variable
			mMultipleBaseAllowed = mMultipleBaseAllowed || WelcomePanelStateImpl.this.swmOverrideSet();
			mMultipleSameBaseAllowed = mMultipleSameBaseAllowed || WelcomePanelStateImpl.this.swmOverrideSet();
		}

		/** @return the key. */
		public String getKey() {
			return this.mKey;
		}

		/** @return the release number. */
		public String getRelease() {
			return this.mRelease;
		}

		/** @return the expected base. */
		public String getExpectedBase() {
			return this.mExpectedBase;
		}

		/** @return the message displayed to install this product. */
		public String getInstallMessage() {
			final WelcomePanel parent = (WelcomePanel) getCustomPanel();
			final String oldMessageProperty = "installer." + mKey + ".installMessage";

			final String message;
			if (parent.isValueStored(oldMessageProperty)) {
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				message = "Install " + mApplicationName + " " + Version.parse(mRelease).get();
			}

			return message;
		}

		/**
		 * Returns the message displayed to update this product.
		 * @param pOldVersion the installed version, used in the default message.
		 * @return the message displayed to update this product.
		 */
		public String getUpgradeMessage(final Version pOldVersion) {
			final WelcomePanel parent = (WelcomePanel) getCustomPanel();
			final String oldMessageProperty = "installer." + mKey + ".deltaMessage";

			final String message;
			if (parent.isValueStored(oldMessageProperty)) {
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				message = "Upgrade !{application.name}! " + pOldVersion.get() + " in !{application.installLocation}!";
			}

			return message;
		}

		/**
		 * Returns the message displayed to relicense this product.
		 * @param pOldVersion the installed version, used in the default message.
		 * @return the message displayed to relicense this product.
		 */
		public String getRerunMessage(final Version pOldVersion) {
			final WelcomePanel parent = (WelcomePanel) getCustomPanel();
			final String oldMessageProperty = "installer." + mKey + ".rerunMessage";

			final String message;
			if (parent.isValueStored(oldMessageProperty)) {
				message = parent.resolve(parent.retrieveValue(oldMessageProperty)).trim();
			} else {
				message = "Relicense !{application.name}! " + pOldVersion.get() + " in !{application.installLocation}!";
			}

			return message;
		}

		/** @return the default install location. */
		public String getDefaultLocation() {
			return this.mDefaultLocation;
		}

		/**
		 * Returns the name of the application.
		 * @return the name of the application.
		 */
		public String getApplicationName() {
			return this.mApplicationName;
		}

		/** @return true if multiple installations are allowed. */
		public boolean isMultipleBaseAllowed() {
			return this.mMultipleBaseAllowed;
		}

		/**
		 * @return true if multiple installations (of the same version) are allowed.
		 */
		public boolean isMultipleSameBaseAllowed() {
			return this.mMultipleSameBaseAllowed;
		}

		/**
		 * @return true if the different upgrades should be installed in order (old goes to new).
		 */
		public boolean isIncreasingOrder() {
			return this.mInstallInOrder;
		}
	}

	/**
	 * An available choice for installation, defined by an InstallableProduct, a location, and the
	 * type of the installation.
	 */
	protected class AvailableChoice {
		/** An installable or upgradable referenced product. */
		protected InstallableProduct mInstallableProduct;
		/** The install location. */
		protected String mLocation;
		/** The installation type. */
		protected String mInstallationType;
		/** The installation text, displayed to user. */
		protected String mDisplayedChoice;

		/**
		 * Builds an AvailableChoice.
		 * @param pInstallableProduct the product to install
		 * @param pLocation the location
		 * @param pInstallationType the installation type
		 * @param pDisplayedText the install text
		 */
		public AvailableChoice(final InstallableProduct pInstallableProduct, final String pLocation, final String pInstallationType, final String pDisplayedText) {
			mInstallableProduct = pInstallableProduct;
			mLocation = pLocation;
			mInstallationType = pInstallationType;
			mDisplayedChoice = pDisplayedText;
		}

		/** @return the InstallableProduct. */
		public InstallableProduct getInstallableProduct() {
			return mInstallableProduct;
		}

		/** @return the installation location. */
		public String getLocation() {
			return mLocation;
		}

		/** @return the installation type. */
		public String getInstallType() {
			return mInstallationType;
		}

		/** @return the installation text, displayed to user. */
		public String getDisplayChoice() {
			return mDisplayedChoice;
		}
	}

	/** Details about possible install/update problems users should be informed about. */
	protected StringBuffer details = new StringBuffer();
	/** Possible installation choices. */
	protected List<AvailableChoice> choices;

	/** {@inheritDoc} */
	@Override
	public boolean queryEnter() {
		this.details = new StringBuffer();
		return true;
	}

	/** Initializes the panel content with the available choices. */
	protected void setupUI() {
		choices = new ArrayList<AvailableChoice>();

		WelcomePanel parent = (WelcomePanel) getCustomPanel();

		SwLogger.fine("Setting up WelcomePanel.");

		final String[] productKeys = parent.getProduct();
		if (productKeys == null) {
			SwLogger.severe("At least one product should be defined in the Installer. Update the property ProductList of the bean !");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_PRODUCT_DEFINED));
			return;
		}

		try {
			choices = getOptions(productKeys);
		} catch (Exception e) {
			SwLogger.severe("Exception in setupUI()", e);
			getCustomPanelUIImpl().setUserInput("description", e.getMessage());
			return;
		}

		if (choices.isEmpty()) {
			addDetails("There are no options available on this system with this installer.");
			getCustomPanelUIImpl().setUserInput("description", parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION) + "\n\n" + this.getDetails());
		} else {
			String[] options = new String[choices.size()];
			for (int i = 0; i < choices.size(); i++) {
				SwLogger.finest("Choice " + i + ") " + choices.get(i).getDisplayChoice());
				options[i] = choices.get(i).getDisplayChoice();
			}

			if (choices.size() == 1) {
				getCustomPanelUIImpl().setUserInput("description", parent.resolveApplicationMessage(MESSAGE_DESCRIPTION_UNIQUE_CHOICE));
			} else {
				getCustomPanelUIImpl().setUserInput("description", parent.resolveApplicationMessage(MESSAGE_DESCRIPTION_CHOICE));
			}

			getCustomPanelUIImpl().setUserInput("options", options);
			getCustomPanelUIImpl().setUserInput("initial", 0);
		}
	}

	/**
	 * Returns the list of possible choices for the application to install.
	 * @param pProductKeys the keys referenced in the Welcome panel declaration (ProductList
	 *            property).
	 * @return the list of possible choices for the application to install.
	 */
	protected List<AvailableChoice> getOptions(final String[] pProductKeys) {
		List<AvailableChoice> result = new ArrayList<AvailableChoice>();
		for (final String productKey : pProductKeys) {
			SwLogger.fine("checking for product " + productKey);
			final InstallableProduct installableProduct = new InstallableProduct(productKey);
			if (isInstallable(installableProduct)) {
				SwLogger.fine("Product " + productKey + " can be installed.");
				result.add(new AvailableChoice(installableProduct, installableProduct.getDefaultLocation(), "base", installableProduct
						.getInstallMessage()));
			}

			for (final InstalledProduct ip : ProductRegistry.getInstalledProducts()) {
				final String build = ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionMaintenance() + "." + ip.getVersionUpdate();
				final Version v = new Version(build);

				if (isRelicensable(ip, installableProduct)) {
					result.add(new AvailableChoice(installableProduct, ip.getLocation(), "rerun", ip.resolve(installableProduct.getRerunMessage(v))));
				}

				if (isUpgradable(ip, installableProduct)) {
					result.add(new AvailableChoice(installableProduct, ip.getLocation(), "delta", ip.resolve(installableProduct.getUpgradeMessage(v))));
				}
			}
		}
		return result;
	}

	/**
	 * Filters the available choices by the stored application key, installation type and location,
	 * and processes the single remaining choice.
	 * @return whether exactly one choice remained and was processed
	 */
	protected boolean processRegistryOption() {
		choices = new ArrayList<AvailableChoice>();
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		final String[] productKeys = parent.getProduct();
		final List<AvailableChoice> allChoices = getOptions(productKeys);
		if (allChoices.isEmpty()) {
			addDetails("There are no options available on this system with this installer.");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION) + "\n\n" + this.getDetails());
			return false;
		} else {
			choices = allChoices;
		}

		if (parent.isValueStored(parent.getApplicationKey())) {
			final List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			final String appKey = parent.retrieveValue(parent.getApplicationKey());
			for (final AvailableChoice choice : choices) {
				if (choice.getInstallableProduct().getKey().equalsIgnoreCase(appKey)) {
					temp.add(choice);
				}
			}
			choices = temp;
		}

		boolean skipLocationCheck = false;
		if (parent.isValueStored(parent.getInstallationTypeKey())) {
			final List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			final String installType = parent.retrieveValue(parent.getInstallationTypeKey());
			// Skip the location check if install type is base because the install path is in most
			// cases not the same as the default path.
			// There is no need to case conditions, equalsIgnoreCase does it.
			if (installType.equalsIgnoreCase("base")) {
				skipLocationCheck = true;
			}
			for (final AvailableChoice choice : choices) {
				if (choice.getInstallType().equalsIgnoreCase(installType)) {
					temp.add(choice);
				}
			}
			choices = temp;
		}

		// Do not execute this check for base installations because the install path is not the
		// default one in almost all cases.
		if (!skipLocationCheck && parent.isValueStored(parent.getLocationKey())) {
			final List<AvailableChoice> temp = new ArrayList<AvailableChoice>();
			final String location = parent.retrieveValue(parent.getLocationKey());
			for (final AvailableChoice choice : choices) {
				if (new File(choice.getLocation()).equals(new File(location))) {
					temp.add(choice);
				}
			}
			choices = temp;
		}

		if (choices.isEmpty()) {
			addDetails("The only options available on this system with this installer are :");
			for (final AvailableChoice choice : allChoices) {
				addDetails("  " + choice.getDisplayChoice());
			}
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_NO_CHOICE_DESCRIPTION) + "\n\n" + this.getDetails());
			return false;
		} else if (choices.size() > 1) {
			addDetails("The given input is not enough restrictive as it allows more than one operation :");
			for (final AvailableChoice choice : choices) {
				addDetails("  " + choice.getDisplayChoice());
			}
			parent.abortInstallation(this.getDetails());
			return false;
		}
		this.processChoice(choices.get(0));

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() {
		this.details = new StringBuffer();

		if (processRegistryOption()) {
			checkUser(choices.get(0), true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean queryExit() {
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		final int chosen = (Integer) getCustomPanelUIImpl().getUserInput("chosen");

		if (choices != null) {
			if (chosen >= 0 && chosen < choices.size()) {
				final AvailableChoice choice = choices.get(chosen);

				if (!checkUser(choice, false)) {
					return false;
				}

				parent.removeValue(parent.getLocationKey());
				this.processChoice(choice);
				return true;
			} else {
				SwLogger.severe("Invalid selection (index out of bound) : " + chosen);
				parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_INVALID_OPTION));
			}
		} else {
			SwLogger.severe("Invalid selection. ChoiceList is null !");
			parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_INVALID_OPTION));
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void exited() {
		// nothing to do
	}

	/**
	 * Stores the installation choice properties.
	 * @param choice installation choice to be processed.
	 */
	protected void processChoice(final AvailableChoice choice) {
		WelcomePanel parent = (WelcomePanel) getCustomPanel();
		final String installType = choice.getInstallType();
		final String installKey = parent.resolve(choice.getInstallableProduct().getKey());
		final String installName = parent.resolve(choice.getInstallableProduct().getApplicationName());
		final String installLoc = choice.getLocation();

		SwLogger.info("User selected : " + installName + "|" + installKey + "|" + installType + "|" + installLoc);

		// display current installation to the installation log
		final String version = choice.getInstallableProduct().getRelease();
		String  stripedVersion = version.substring(0, version.lastIndexOf('.'));
		
		if (installType.equalsIgnoreCase("base")) {
			InstallationLog.info("Installing " + installName + " version " + stripedVersion);
		} else if (installType.equalsIgnoreCase("rerun")) {
			InstallationLog.info("Relicensing " + installName);
		} else if (installType.equalsIgnoreCase("delta")) {
			InstallationLog.info("Upgrading " + installName + " to version " + stripedVersion);
		}

		parent.storeValue(parent.getInstallationTypeKey(), installType);
		parent.storeValue(parent.getApplicationKey(), installKey);
		parent.storeValue("application.key", installKey);
		parent.storeValue("application.name", installName);
		parent.storeValue(parent.getApplicationNameKey(), installName);

		if (installType.equalsIgnoreCase("base")) {
			parent.storeValue("application.default.installLocation", installLoc);
		} else {
			parent.storeValue(parent.getLocationKey(), installLoc);
		}
	}

	/**
	 * Returns if the Swift multiple install override is set.
	 * @return if the Swift multiple install override is set.
	 */
	protected boolean swmOverrideSet() {
		final String val = System.getenv("SWIFT_MULTIPLE_INSTALLATIONS");
		return (null != val && val.toLowerCase().equals("true"));
	}

	/** {@inheritDoc} */
	@Override
	public void setCustomPanelUIImpl(final CustomPanelUIImpl uiImpl) {
		super.setCustomPanelUIImpl(uiImpl);
		this.setupUI();
	}

	/**
	 * Check the existing installations and returns if the given pProd can be installed.
	 * @param pProd the product to be installed
	 * @return whether the product can be installed or not
	 */
	public boolean isInstallable(final InstallableProduct pProd) {
		// Check if the product key exists in the registry
		// if not return true.
		final String productKey = pProd.getKey();
		final String release = pProd.getRelease();

		SwLogger.fine("Check if we can install product with key [" + productKey + "] release " + release);

		// an empty first entry in the expected base means the base release is included
		if (!pProd.getExpectedBase().startsWith(";")) {
			return false;
		}
		SwLogger.fine("Base release of product with key [" + productKey + "] is included in installer.");

		for (final InstalledProduct ip : ProductRegistry.getInstalledProducts()) {
			SwLogger.finer("Comparing key " + ip.getKey() + " with " + productKey);

			if (ip.getKey().equals(productKey)) {
				SwLogger.finer("Product found : " + ip.getLocation());

				if (!pProd.isMultipleBaseAllowed()) {
					SwLogger.info(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED, ip.getName(), ip.getLocation()));
					this.addDetails(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED, ip.getName(), ip.getLocation()));
					return false;
				} else if (!pProd.isMultipleSameBaseAllowed()) {

					final String installedVersion = ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionMaintenance() + "." + ip
							.getVersionUpdate();
					if (release.equals(installedVersion)) {
						SwLogger.info(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED, ip.getName(), ip.getLocation()));
						this.addDetails(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_ALREADY_INSTALLED, ip.getName(), ip.getLocation()));
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Helper class to realize syntax checks for the given operation bases. */
	protected static class Restriction {

		/* package */static final String REGEXP_VER = "[0-9]+(\\.[0-9]+){0,3}";
		/* package */static final String REGEXP_PATCH = "[!]?[0-9]+(\\.[0-9]+){0,3}";
		/* package */static final String REGEXP_PATCHES = REGEXP_PATCH + "(," + REGEXP_PATCH + ")*";
		/* package */static final String REGEXP_FULL = REGEXP_VER + "(\\[" + REGEXP_PATCHES + "\\])?";

		/** Base version. */
		protected String base;
		/** Mandatory patches. */
		protected List<String> mandatoryPatches = new ArrayList<String>();
		/** Forbidden patches. */
		protected List<String> forbiddenPatches = new ArrayList<String>();

		/**
		 * Parses the restrictions described by the given String and returns the corresponding
		 * Restriction object.
		 * @param restriction String to be parsed
		 * @return the corresponding Restriction object
		 */
		public static Restriction parse(final String restriction) {
			Restriction r;

			final String res = restriction.replace(" ", "");
			if ("".equals(res)) {
				// no restrictions
				return null;
			}
			if (!res.matches(REGEXP_FULL)) {
				InstallationLog.fatal("The given expectedBase has an incorrect format.\nValue is: " + res);
				SwLogger.severe("The given expectedBase has an incorrect format.\nValue is: " + res);
				return null;
			}
			r = new Restriction();

			int openBracket = res.indexOf('[');
			if (openBracket < 0) {
				r.base = res;
			} else {
				r.base = res.substring(0, openBracket);

				int closeBracket = res.indexOf(']');
				String[] patches = res.substring(openBracket + 1, closeBracket).split(",");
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
	}

	/**
	 * Check the existing installations and returns if the given pProd is an upgrade to ip.
	 * @param ip the former installation found and to be upgraded
	 * @param prod the product to be installed over ip
	 * @return whether the product can be installed over ip or not
	 */
	protected boolean isUpgradable(final InstalledProduct ip, final InstallableProduct prod) {
		if (!prod.getKey().equals(ip.getKey())) {
			return false;
		}

		final String[] allowedBases = prod.getExpectedBase().split("\\;");
		final String version = ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionMaintenance();
		final String build = version + "." + ip.getVersionUpdate();

		// Only consider an upgrade when the release to install differs from the installed build,
		// otherwise it would mean applying something already applied.
		if (!prod.getRelease().equals(build)) {
			// Check if at least one base allowed matches the current base of
			// the product
			for (final String allowedBase : allowedBases) {
				if (matches(ip, Restriction.parse(allowedBase), true)) {
					if (!prod.isIncreasingOrder()) {
						return true;
					} else {
						final String[] patches = ProductUtilities.getInstalledPatches(ip.getRegistry());

						// no previously installed patch -> last product
						if (patches.length == 0) {
							return true;
						} else {
							Arrays.sort(patches, versionComparator);
							// the highest installed patch must be lower than the release to install
							if (versionComparator.compare(patches[patches.length - 1], prod.getRelease()) < 0) {
								return true;
							} else {
								// increasing multiple delta order forbids update -> already installed
								// version
								// too high
								SwLogger.info(this.getCustomPanel().resolveApplicationMessage(MESSAGE_RELEASE_TOO_HIGH_FOR_UPGRADE, ip.getName(), ip.getLocation()));
								this.addDetails(this.getCustomPanel().resolveApplicationMessage(MESSAGE_RELEASE_TOO_HIGH_FOR_UPGRADE, ip.getName(), ip.getLocation()));
							}
						}
					}
				}
			}
		}

		SwLogger.info(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_NOT_UPGRADABLE, new String[]{ip.getName(), version, ip.getLocation()}));
		this.addDetails(this.getCustomPanel().resolveApplicationMessage(MESSAGE_PRODUCT_NOT_UPGRADABLE, new String[]{ip.getName(), version, ip.getLocation()}));

		return false;
	}

	/**
	 * Check the existing installations and returns if the given pProd is a relicensing of ip.
	 * @param ip the former installation found and to be relicensed
	 * @param prod the product to be relicensed over ip
	 * @return whether the product is the same as ip (including same version number) or not
	 */
	protected boolean isRelicensable(final InstalledProduct ip, final InstallableProduct prod) {
		if (!prod.getKey().equals(ip.getKey())) {
			return false;
		}

		final String version = ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionMaintenance() + "." + ip.getVersionUpdate();

		// Check if installable product release is same as the installed product one
		if (!version.equals(prod.getRelease())) {
			return false;
		}

		// Check if at least one restriction matches the current bases.
		final String[] allowedBases = prod.getExpectedBase().split("\\;");
		for (final String allowedBase : allowedBases) {
			if (matches(ip, Restriction.parse(allowedBase), false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if the given installation ip matches the given restriction r.
	 * @param ip the installation to be checked
	 * @param r the check to be made
	 * @param upgrade whether the upgrade case checks should be done or the relicense case only
	 * @return if the given installation ip matches the given restriction r
	 */
	protected boolean matches(final InstalledProduct ip, final Restriction r, final boolean upgrade) {
		if (r == null) {
			return false;
		}

		final String version = ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionMaintenance() + "." + ip.getVersionUpdate();

		// Version
		if (!version.equals(r.base) && !version.startsWith(r.base + ".")) {
			return false;
		}

		// Patches
		final TreeSet<String> patches = new TreeSet<String>(new Comparator<String>() {
			public int compare(final String o1, final String o2) {
				if (o1.equals(o2) || o1.startsWith(o2 + ".") || o2.startsWith(o1 + ".")) {
					return 0;
				}
				return o1.compareTo(o2);
			}
		});

		for (final String s : ProductUtilities.getInstalledPatchesBuild(ip.getRegistry())) {
			patches.add(s);
		}

		// mandatory
		for (final String s : r.mandatoryPatches) {
			if (!patches.contains(s)) {
				final String[] info = new String[]{ip.getName(), ip.getLocation(), s};
				SwLogger.info(this.getCustomPanel().resolveApplicationMessage(upgrade ? MESSAGE_MISSING_PATCH_FOR_UPGRADE : MESSAGE_MISSING_PATCH_FOR_RELICENSING, info));
				this.addDetails(this.getCustomPanel().resolveApplicationMessage(upgrade ? MESSAGE_MISSING_PATCH_FOR_UPGRADE : MESSAGE_MISSING_PATCH_FOR_RELICENSING, info));
				return false;
			}
		}
		// forbidden
		for (final String s : r.forbiddenPatches) {
			if (patches.contains(s)) {
				final String[] info = new String[]{ip.getName(), ip.getLocation(), s};
				SwLogger.info(this.getCustomPanel().resolveApplicationMessage(upgrade ? MESSAGE_FORBIDDEN_PATCH_FOR_UPGRADE : MESSAGE_FORBIDDEN_PATCH_FOR_RELICENSING, info));
				this.addDetails(this.getCustomPanel().resolveApplicationMessage(upgrade ? MESSAGE_FORBIDDEN_PATCH_FOR_UPGRADE : MESSAGE_FORBIDDEN_PATCH_FOR_RELICENSING, info));
				return false;
			}
		}

		return true;
	}

	/**
	 * Adds a message to the details.
	 * @param s message to add to details
	 */
	public void addDetails(final String s) {
		this.details.append(s);
		this.details.append("\n\n");
	}

	/**
	 * Returns all details as a String.
	 * @return all details as a String
	 */
	public String getDetails() {
		return this.details.toString();
	}

	/**
	 * Checks whether the current user is allowed to perform the installation action (install,
	 * relicense, upgrade).
	 * @param pChoice choice to check authorization for
	 * @param silent whether errors should lead immediately to an abort or only as an execution
	 *            error
	 * @return whether the current user is allowed to perform the installation action
	 */
	protected boolean checkUser(final AvailableChoice pChoice, final boolean silent) {
		final WelcomePanel parent = (WelcomePanel) getCustomPanel();
		final String keyAdmin = ("installer." + pChoice.getInstallableProduct().getKey() + "." + pChoice.getInstallType() + "NeedAdmin");
		final boolean needAdmin = !("false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(keyAdmin))));

		final boolean isAdmin = SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin();
		// platform 1 is Windows
		final boolean isWindows = parent.getPlatform() == 1;

		if (needAdmin) {
			if (!isAdmin) {
				if (silent) {
					parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_MESSAGE));
				} else {
					parent.setExecutionError(parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_TITLE), parent.resolveApplicationMessage(MESSAGE_ADMIN_NEEDED_MESSAGE));
				}

				return false;
			}
		} else if (!isAdmin || isWindows) {
			// check 'application.owner' in registry when:
			// - current user is not an administrator
			// - modifying or upgrading on windows
			InstalledProduct ip = null;
			if (!"base".equalsIgnoreCase(pChoice.getInstallType())) {
				ip = ProductUtilities.getProductAt(pChoice.getLocation());
			}
			Map<String, String> registry = null;
			if (ip != null) {
				registry = ip.getRegistry();
			}

			if (null != registry && registry.containsKey("application.owner")) {
				// resolve ?{...}? references in the owner against the registry
				final String owner = SubstitutionUtilities.substitute(registry.get("application.owner"), "?{", "}?", registry);
				String currentUser = SecurityServiceFactory.newInstance().getSecurityService().getCurrentUserName();

				final boolean matches;
				if (parent.getPlatform() == 1) {
					// strip the domain from the current user name when the owner has none
					if (owner.indexOf("\\") <= 0 && currentUser.indexOf("\\") > 0) {
						currentUser = currentUser.substring(currentUser.indexOf("\\") + 1);
					}
					matches = currentUser.equalsIgnoreCase(owner);
				} else {
					matches = currentUser.equals(owner);
				}
				if (!matches) {
					if (silent) {
						parent.abortInstallation(parent.resolveApplicationMessage(MESSAGE_WRONG_USER_MESSAGE, owner, currentUser));
					} else {
						parent.setExecutionError(parent.resolveApplicationMessage(MESSAGE_WRONG_USER_TITLE), parent.resolveApplicationMessage(
								MESSAGE_WRONG_USER_MESSAGE, owner, currentUser));
					}
				}
				return matches;
			}
		}
		// default is ok
		return true;
	}
}
