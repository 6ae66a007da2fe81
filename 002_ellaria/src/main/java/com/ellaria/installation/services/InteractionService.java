package com.ellaria.installation.services;

/**
 * This interface defines user interaction handling
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows interaction service handles input
 * from the user, such as confirming overwrites.
 */
public interface InteractionService {

	/**
	 * Get confirmation from the user.
	 *
	 * @param title			the title to display
	 * @param message		the message to display
	 * @return boolean		whether the user pressed yes or no at the confirmation
	 */
	public boolean getConfirmation(String title, String message);

	/**
	 * Display a message to the user.
	 *
	 * @param title			the title to display
	 * @param message		the message to display
	 */
	public void showMessage(String title, String message);
}
