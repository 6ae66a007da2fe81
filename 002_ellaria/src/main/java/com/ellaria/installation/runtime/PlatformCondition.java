package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomCondition;
import com.ellaria.installation.util.BootstrapUtilities;

/**
 * Check if the current install platform matches one of the specified ones
 */
public class PlatformCondition extends BaseCustomCondition {
	/**
	 * The platforms that will cause this condition to be true
	 */
	private String mPlatforms;

	/**
	 * @return the platforms
	 */
	public String getPlatforms() {
		return mPlatforms;
	}

	/**
	 * @param platforms the platforms to set
	 */
	public void setPlatforms(String platforms) {
		this.mPlatforms = platforms;
	}

	/**
	 * Compare the current installation platform to our platform parameter
	 */
	@Override
	public boolean evaluateCondition() {
		String currentPlatform = BootstrapUtilities.getPlatformName();
		String platforms[] = mPlatforms.split(",");
		for (String platform : platforms) {
			if (currentPlatform.equals(platform)) {
				return true;
			}
		}
		return false;
	}

}
