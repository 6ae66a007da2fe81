package com.ellaria.installation.services;

/**
 * This interface defines environment variable services
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows environment service handles native
 * windows requests for setting and reading environment
 * variables, both machine and user.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 * <p>
 * These are simple 'add to and remove from' commands
 * that should set the environment variable values if
 * try (unless failed) and returns either:
 * value : for operations requiring the variable value (true)
 * 1 : if OK for commands where no value is needed, like remove
 * 2 : if NOK for commands where no value is needed, like remove
 * 3 : if the environment variable does not exist
 * 4 : if the value does not exist on the environment variable
 * 5 : if the delimiter is null or set to an empty String
 * 0 : if the operation fails
 *
 * @see     com.ellaria.installation.services.EnvVariableServiceFactory
 */
public interface EnvVariableService {

	/**
	 * Add value to a multi-value environment variable
	 *
	 * @param variableName		environment variable to retrieve
	 * @param value				value(s) to add to the env var
	 * @param delimiter			delimiter to join the values with
	 * @param scope             SCOPE_MACHINE, SCOPE_USER or SCOPE_PROCESS
	 * @return int             integer status
	 */
	public int addEnvVariable(String variableName, String value, String delimiter, String scope);

	/**
	 * Add value to an environment variable
	 *
	 * @param variableName  variable name
	 * @param value         variable value
	 * @return int             integer status
	 */
	public int addEnvVariable(String variableName, String value);

	/**
	 * Remove value from a single or multi-value environment variable
	 *
	 * @param variableName		environment variable to retrieve
	 * @param value				value(s) to remove from the env var
	 * @return 				status
	 */
	public int removeEnvVariable(String variableName, String value);

	/**
	 * Remove value from a single environment variable
	 *
	 * @param variableName  variable name
	 * @return int             status
	 */
	public int removeEnvVariable(String variableName);

}
