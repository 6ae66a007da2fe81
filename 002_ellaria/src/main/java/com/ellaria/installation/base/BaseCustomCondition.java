package com.ellaria.installation.base;

/**
 * The base class for all custom conditions.
 */ 
public abstract class BaseCustomCondition extends BaseInstallationComponent implements CustomCondition {
	//----------------------------------------------------------------------------------------------------
	/**
	 * When implemented, this evaluates to true or false given the condition being tested.
	 *
	 * @return The result of the condition tested.
	 */
	public abstract boolean evaluateCondition();

}
