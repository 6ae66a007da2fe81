package com.ellaria.installation.services;

/**
 * <p/>
 * <b>ServicesService</b> interface can be used to start/stop/communicate with
 * <i>Windows Services</i>.
 */
public interface ServicesService {
	int isExists(String svcName);

	boolean isStarted(String svcName);

	/**
	 * Returns a state of the service. It may return any value as defined in
	 * {@link StatusInfo}.
	 */
	int getStatus(String svcName);

	/**
	 * Starts a service.
	 * 
	 * @param svcName
	 * <br> name of the service.
	 * @see ServicesService#stop(String)
	 * @return Error code
	 * @see ErrorType
	 */
	int start(String svcName);

	/**
	 * Stops a service.
	 * 
	 * @param svcName
	 * <br> name of the service.
	 * @return Error code
	 * @see ErrorType
	 * @see ServicesService#start(String)
	 */
	int stop(String svcName);
	
	/**
	 * Set the local security policy of a running service
	 * @param svcName
	 * <br> name of the service.
	 * @param sddl  A string that specifies
	 * an SDDL string that describes a security descriptor.
	 * @return Error code
	 * @see ErrorType
	 */
	int setACL(String svcName, String sddl);

	/**
	 * Create a service
	 * @param driverName		- Driver name to register
	 * @param displayName		- Display name of the service
	 * @param binaryPath		- Full path of the service driver
	 * @param userName			- Name of the account under which the service should run 
	 * @param password			- Password to the account name
	 * @return Error code
	 * @see ErrorType	 
	 */
	int createService(String driverName, String displayName, String binaryPath, String userName, String password);
	
	/**
	 * Remove the service driver if exists in the Service Control Manager(SCM) database
	 * @param driverName		- Driver name of the service to remove
	 * @return Error code
	 * @see ErrorType	 
	 */
	int removeService(String driverName);
	
	/**
	 * Set the service start type
	 * @param svcName			- Name of the service to configure
	 * @param startType			- Start type of the service
	 * @return Error code
	 * @see ErrorType
	 * @see StartupMode
	 */
	int setStartUpMode(String svcName, int startType);

	/**
	 * Error codes
	 */
	class ErrorType {
		public final static int DS_OK = 0;
		public final static int DS_SCMGRFAILED = -1001;
		public final static int DS_OPENSVCFAILED = -1002;
		public final static int DS_STARTSVCFAILED = -1003;
		public final static int DS_STOPSVCFAILED = -1004;
		public final static int DS_CREATSVCFAILED = -1005;
		public final static int DS_REMSVCFAILED = -1006;
		public final static int DS_QUERYSVCFAILED = -1007;
		public final static int DS_TIMEOUT = -1008;
		public final static int DS_NOTSTARTED = -1009;
		public final static int DS_NO_MEMORY = -1010;
		public final static int DS_SETACLFAILED = -1011;
		public final static int DS_NOTINITED = -1012;
		public final static int DS_NOT_EXISTS = -1013;
		public final static int DS_SERVICE_LOCKED = -9987;
		public final static int DS_SERVICE_LOCKED_FAILED = -9988;
		public final static int DS_SERVICE_CHANGE_FAILED = -9989;
		public final static int DS_SERVICE_INVALID_STARTUP_MODE = -9990;
	}

	/**
	 * Service start type
	 */
	class StartupMode {
		public final static int DS_SERVICE_AUTO_START = 0;
		public final static int DS_SERVICE_DEMAND_START = 1;
		public final static int DS_SERVICE_DISABLED = 2;
	}

	/**
	 * Service status values.
	 */
	class StatusInfo {
		public final static int SERVICE_STOPPED = 1;
		public final static int SERVICE_START_PENDING = 2;
		public final static int SERVICE_STOP_PENDING = 3;
		public final static int SERVICE_RUNNING = 4;
		public final static int SERVICE_CONTINUE_PENDING = 5;
		public final static int SERVICE_PAUSE_PENDING = 6;
		public final static int SERVICE_PAUSED = 7;
	}
}
