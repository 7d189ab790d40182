/*
 * Maps numeric API error codes to message texts. The map is filled once when the class loads, and
 * getErrorText looks codes up, failing with an unchecked exception for unknown ones. Some texts
 * hold a %s placeholder that ApiResponseObject fills with String.format.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import java.util.HashMap;

	public class ApiErrors
	{
		/**
		 * The codes are not consecutive, for example there is no 5 to 8, and only codes put in the
		 * map below can be looked up.
		 */
		public static final Long ERROR_CODE_INVALID_ACTION = 1L;
		public static final Long ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME = 2L;
		public static final Long ERROR_CODE_DELETE_OF_DIRECTORY_FAILED = 3L;
		public static final Long ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE = 4L;
		public static final Long ERROR_CODE_INVALID_REMOTE_TESTJOB_ID = 9L;
		
		/**
		 * Texts with %s should be used through the ApiResponseObject.setError overload that takes
		 * a placeholder string, otherwise the raw %s is returned.
		 */
		public static final Long ERROR_CODE_PROPERTY_NOT_CONFIGURED = 13L;
		
		public static final Long ERROR_CODE_INVALID_AUTHENTICATION_TOKEN = 18L;
		
		public static final Long ERROR_CODE_CLUSTER_HAS_NO_ACTIVE_MEMBERS = 100L;
		public static final Long ERROR_CODE_INVALID_CLUSTER_DATA = 101L;
		public static final Long ERROR_CODE_INVALID_CLUSTER_MEMBER_DATA = 102L;
		public static final Long ERROR_CODE_CLUSTER_ACTION_FAILED = 103L;
		public static final Long ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE = 104L;
		
		private static final HashMap<Long,String> errorCodeAndTextMap = new HashMap<Long, String> ();
		
		
		static
		{
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_ACTION, "Invalid action received");
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_FILE_OR_DIRECTORY_NAME, "Invalid directory or file name");
			errorCodeAndTextMap.put (ERROR_CODE_DELETE_OF_DIRECTORY_FAILED, "Delete of directory failed");
			errorCodeAndTextMap.put (ERROR_CODE_UNSUPPORTED_SCRIPT_TYPE, "Unsupported script type");
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_REMOTE_TESTJOB_ID, "Invalid remote test job id");
			errorCodeAndTextMap.put (ERROR_CODE_PROPERTY_NOT_CONFIGURED, "Property %s not configured");
			
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_AUTHENTICATION_TOKEN, "Invalid authentication token");
			
			errorCodeAndTextMap.put (ERROR_CODE_CLUSTER_HAS_NO_ACTIVE_MEMBERS, "Cluster contains no active members");
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_CLUSTER_DATA, "Invalid cluster data: %s");
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_CLUSTER_MEMBER_DATA, "Invalid cluster member data: %s");
			errorCodeAndTextMap.put (ERROR_CODE_CLUSTER_ACTION_FAILED, "Cluster action failed: %s");
			errorCodeAndTextMap.put (ERROR_CODE_INVALID_ACTION_FOR_CLUSTER_JOB_STATE, "Invalid action for cluster job state: %s");
		}
		
		
		/**
		 * The long argument is boxed to Long for the lookup, so a code such as 5, which has no
		 * entry, gets null and leads to ApiInternalErrorException.
		 */
		public static String getErrorText(long errorCode)
		{
			String errorText = errorCodeAndTextMap.get(errorCode);
			if (errorText == null)
			{
				throw new ApiInternalErrorException("Undefined error code: "+errorCode);
			}
			
			return errorText;
		}
	}
