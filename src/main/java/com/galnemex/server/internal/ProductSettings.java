/*
 * Holds server-wide constants: product identity, the minimum version each companion component must
 * report, database nicknames and file names, session key names for authenticated users and
 * sub-user rights, and length limits for user-entered text. Its only logic is version comparison.
 * compareProductVersion turns each dotted version into a single integer and compares the two
 * integers. isEqualOrNewerProductVersion reduces that result to a yes/no check, such as testing a
 * reported component version against one of the minimum-version constants. All members are static,
 * so no instance is needed.
 */
package com.galnemex.server.internal;

public class ProductSettings {

	public static final String PRODUCT_NAME = "GALNEMEX";
	/**
	 * Unlike the other names this one is private and not final, and it is read only through
	 * getProductNickname.
	 */
	private static String productNickname = "RealLoad";
	
	public static final String PRODUCT_VERSION     = "4.8.66";
	public static final String PRODUCT_RELEASE_DATE     = "20 Feb 2026";
	
	
	// E-Mail address for first level support
	public static final String FIRST_LEVEL_SUPPORT_EMAIL_ADDRESS = "support@support-desk.example";
	
	// minimum required version for each component:
	public static final String MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION            = "4.5.15";
	public static final String MIN_REQUIRED_MEASURING_AGENT_CONTROLLER_PRODUCT_VERSION = "1.0.2";
	public static final String MIN_REQUIRED_CLUSTER_CONTROLLER_PRODUCT_VERSION         = "4.5.15";
	public static final String MIN_REQUIRED_REMOTE_PROXY_RECORDER_PRODUCT_VERSION      = "1.1.3";
	public static final String MIN_REQUIRED_OSHI_DAEMON_PRODUCT_VERSION                = "1.0.9";
	public static final String MIN_REQUIRED_OSHI_ALERT_PROCESSOR_PRODUCT_VERSION       = "1.0.6";
	public static final String MIN_REQUIRED_JAVASCRIPT_PROCESSOR_PRODUCT_VERSION       = "1.0.6";	


	// Main server databases:
	public static final String ADMIN_ACCOUNTS_DB_NICKNAME = "AdminAccountsDB";
	public static final String ADMIN_ACCOUNTS_DB_FILENAME = "AdminAccounts.db";
	public static final String USERS_DB_NICKNAME = "UsersDB";
	public static final String USERS_DB_FILENAME = "Users.db";
	public static final String OPERATIONS_DB_NICKNAME = "OperationsDB";
	public static final String OPERATIONS_DB_FILENAME = "Operations.db";
	public static final String MONITORING_DB_NICKNAME = "MonitoringDB";
	public static final String MONITORING_DB_FILENAME = "Monitoring.db";
	
	public static final String SECURITY_ALERT_EMAIL_SUBJECT_PREFIX = "GALNEMEX Security Alert";
	
	public static final int AUTH_USER_MIN_PASSWORD_LENGTH = 8;
	public static final int AUTH_USER_MAX_PASSWORD_LENGTH = 128;
	public static final long FORGOT_PASSWORD_UNLOCK_MAX_TIME = 15;
	/**
	 * These are three distinct key strings for the admin, user and sub-user ids, so the three ids
	 * can be stored side by side without overwriting one another.
	 */
	public static final String AUTH_ADMIN_USER_ID_KEY = "GALNEMEX_AuthAdminUserId";
	public static final String AUTH_USER_ID_KEY = "GALNEMEX_AuthUserId";
	public static final String AUTH_SUB_USER_ID_KEY = "GALNEMEX_AuthSubUserId";
	
	/**
	 * These keys hold the sub-user's permission flags and are kept separate from the id keys
	 * above.
	 */
	public static final String AUTH_SUB_USER_READ_ONLY_ACCESS = "GALNEMEX_AuthSubUserReadOnlyAccess";
	public static final String AUTH_SUB_USER_EXECUTE_TESTS_ENABLED = "GALNEMEX_AuthSubUserExecuteTestsEnabled";
	public static final String AUTH_SUB_USER_MANAGE_REAL_LOAD_COMPONENTS = "GALNEMEX_AuthSubUserManageRealLoadComponents";
	public static final String AUTH_SUB_USER_ADMIN_PRIVILEGES = "GALNEMEX_AuthSubUserAdminPrivileges";


	// Maximum string lengths:
	public static final int MAX_NICKNAME_LENGTH = 15;
	public static final int MAX_FIRST_NAME_LENGTH = 30;
	public static final int MAX_LAST_NAME_LENGTH = 40;
	public static final int MAX_EMAIL_LENGTH = 60;
	public static final int MAX_SMS_PHONE_LENGTH = 20;
	public static final int MAX_PROJECT_NAME_LENGTH = 64;
	public static final int MAX_TESTPLAN_NAME_LENGTH = 64;
	public static final int MAX_RELATIVE_PATH_LENGTH = 512;
	public static final int MAX_FILE_OR_DIRECTORY_NAME_LENGTH = 128;
	public static final int MAX_VARIABLE_NAME_LENGTH = 128;
	public static final int MAX_DESCRIPTION_TEXT_LENGTH = 512;
	
	

	// ------------------------------------------------------------------------------------------------------------------------
	public static String getProductNickname() {
		return productNickname;
	}


	// ------------------------------------------------------------------------------------------------------------------------	
	public static int compareProductVersion( String versionA, String versionB ) {
		
		// Splitting is on a literal dot; the regex needs escaping because a bare dot matches any
		// character. Each version must have at least three numeric parts: fewer throws
		// ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and any
		// parts after the third are ignored.
		final String[] versionAParts = versionA.split("\\.");
		final int majorNumberA = Integer.valueOf(versionAParts[0]);
		final int minorNumberA = Integer.valueOf(versionAParts[1]);
		final int patchNumberA = Integer.valueOf(versionAParts[2]);
		// Major, minor and patch are packed into one integer, with three decimal digits each for
		// minor and patch. For example, 2.3.4 gives 2003004 and 2.10.0 gives 2010000, so 2.10.0
		// ranks above 2.3.4 even though a plain string comparison would put it below.
		Integer intA = majorNumberA*1000000 + minorNumberA*1000 + patchNumberA;
		
		final String[] versionBParts = versionB.split("\\.");
		final int majorNumberB = Integer.valueOf(versionBParts[0]);
		final int minorNumberB = Integer.valueOf(versionBParts[1]);
		final int patchNumberB = Integer.valueOf(versionBParts[2]);
		final Integer intB = majorNumberB*1000000 + minorNumberB*1000 + patchNumberB;
		
		// The result is negative when A is older, zero when the two are equal, and positive when A
		// is newer.
		return intA.compareTo(intB);
	}

	
	// ------------------------------------------------------------------------------------------------------------------------
	public static boolean isEqualOrNewerProductVersion( String loadedProductVersion, String specificProductVersion ) {
		// Argument order matters: the version in hand comes first and the required one second, so
		// a result of zero or more means the loaded version meets the requirement. For example,
		// 4.5.20 against 4.5.15 passes, while 4.4.99 against 4.5.15 does not.
		int c = ProductSettings.compareProductVersion(loadedProductVersion, specificProductVersion);
		return c >= 0;
	}
}
