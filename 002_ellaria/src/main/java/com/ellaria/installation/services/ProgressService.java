package com.ellaria.installation.services;

/**
 * This interface defines progress UI updating
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows progress service updates the windows
 * progress UI correctly from the installation steps.
 * This also interacts with the installation log for each step
 * in some platforms specific ways.
 */
public interface ProgressService {

	/**
	 * Sets the progress of the progress UI
	 * from given parameter
	 *
	 * @param progress                percentage progress (out of 100)
	 */
	public void setProgress(int progress);

	/**
	 * Sets the description field value of the progress UI
	 * from given parameter
	 *
	 * @param description             description of progress
	 */
	public void setDescription(String description);

	/**
	 * Sets the details field value of the progress UI
	 * from given parameter, this is either the
	 * filename, name, or details of the current progress
	 * step
	 *
	 * @param details                 details of the current progress step
	 */
	public void setDetails(String details);
}
