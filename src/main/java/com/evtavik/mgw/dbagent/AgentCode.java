/*
 * Holds the shared protocol constants for the agent: result codes, message status values in a
 * current and an old scheme, client types, control commands, message kinds, flags, versions and
 * database kinds. Nearly all codes are strings, so callers compare them with equals rather than
 * ==. AgentIoHandler builds its alive requests from PROTOCOL_VERSION, CLIENT_TYPE_DB,
 * AGENT_VERSION_3 and RESULT_CODE_SUCCESS. The one method translates a current status into the old
 * scheme.
 */
package com.evtavik.mgw.dbagent;

public class AgentCode {
	
	// Result Code
	public static final String RESULT_CODE_SUCCESS					= "1000";
	/**
	 * Result codes are four-digit strings, and the alive request body carries RESULT_CODE_SUCCESS
	 * when the heap check passes.
	 */
	public static final String RESULT_CODE_UNSUBSCRIBER				= "1001";
	public static final String RESULT_CODE_INVALID_PASSWORD			= "1002";
	public static final String RESULT_CODE_SVC_SUSPEND				= "1003";
	public static final String RESULT_CODE_INVALID_IP				= "1004";
	public static final String RESULT_CODE_NOT_ALLOW				= "1005";
	public static final String RESULT_CODE_INVALID_PROTOCOL_VERSION = "1006";
	public static final String RESULT_CODE_INVALID_CLIENT_TYPE		= "1007";
	public static final String RESULT_CODE_INVALID_CLIENT_VERSION	= "1008";
	public static final String RESULT_CODE_DUPLICATE_AGENT			= "1009";
	
	public static final String RESULT_CODE_INVALID_USED_CODE 		= "3001";
	public static final String RESULT_CODE_INVALID_RESERVED_TIME 	= "3002";
	public static final String RESULT_CODE_INVALID_RCV_MDN	 		= "3003";
	public static final String RESULT_CODE_INVALID_SEND_MDN	 		= "3004";
	public static final String RESULT_CODE_TPS_OVER			 		= "3006";
	public static final String RESULT_CODE_INVALID_MSG_FORMAT		= "3007";
	public static final String RESULT_CODE_NOT_EXIST_RCV_MDN 		= "3008";
	public static final String RESULT_CODE_MSG_DECODE_ERROR  		= "3009";
	public static final String RESULT_CODE_MSG_SIZE_ERROR    		= "3015";
	
	/**
	 * Keeping these as strings preserves the leading zero, so "0999" is sent as four characters;
	 * as an int it would become 999.
	 */
	public static final String RESULT_CODE_SERVER_ERROR 			= "1999";
	public static final String RESULT_CODE_INVALID_DATA 			= "0999";	
	
	// SMS Status
	public static final String STATUS_DB_READY	    = "0";
	/**
	 * The order of the current statuses is 0, 1, 2 and then 9 for a finished message.
	 */
	public static final String STATUS_SEND_SUBMIT   = "1";
	public static final String STATUS_RCV_SUBMIT    = "2";
	public static final String STATUS_COMPLETE   	= "9";
	
	// 기존 SMS Status
	public static final String OLD_STATUS_DB_READY  = "0";
	public static final String OLD_STATUS_SEND_SUBMIT   = "1";
	public static final String OLD_STATUS_SUBMIT_ERROR  = "2";
	public static final String OLD_STATUS_FORMAT_ERROR  = "3";
	
	// Client Type
	public static final int CLIENT_TYPE_DB        = 0;
	/**
	 * Client types are ints, so they are formatted before being sent; AgentIoHandler uses "%02d",
	 * which turns CLIENT_TYPE_DB into "00".
	 */
	public static final int CLIENT_TYPE_WEB       = 1;
	public static final int CLIENT_TYPE_MASS_WEB  = 2;
	public static final int CLIENT_TYPE_OAM       = 3;
	public static final int CLIENT_TYPE_EXCEL     = 4;	
	public static final int CLIENT_TYPE_API       = 5;
	
	// Control Command
	public static final String CTRL_CMD_UPDATE_TPS  = "0001";
	public static final String CTRL_CMD_SEND_HOLD   = "0002";
	
	// Used Code	
	public static final String USED_CODE_SMS	               = "00";
	/**
	 * The tens digit groups the kind (0 for SMS, 1 for LMS, 2 and 3 for MMS), and a ones digit of
	 * 1 marks the URL variant.
	 */
	public static final String USED_CODE_SMS_WITH_URL          = "01";
	public static final String USED_CODE_INTERNATIONAL_SMS     = "02";
	public static final String USED_CODE_LMS			       = "10";
	public static final String USED_CODE_LMS_WITH_URL          = "11";
	public static final String USED_CODE_MMS			       = "20";
	public static final String USED_CODE_MMS_WITH_URL          = "21";
	public static final String USED_CODE_MMS_WITH_BGM          = "30";
	public static final String USED_CODE_MMS_WITH_BGM_URL      = "31";
	
	// SMS Type
	public static final String SMS_GB_BUSINESS = "1";
	public static final String SMS_GB_PERSON   = "2";

	// Reserve Flag
	public static final String RESERVE_FLAG_N = "I";
	public static final String RESERVE_FLAG_Y = "R";

	// Save Flag
	public static final String SAVE_FLAG_Y = "1";
	public static final String SAVE_FLAG_N = "0";
	
	// Agent Version
	public static final String AGENT_VERSION_1 = "01.00.00";
	public static final String AGENT_VERSION_2 = "02.00.00";
	/**
	 * This is the client version that AgentIoHandler puts in every alive request.
	 */
	public static final String AGENT_VERSION_3 = "05.20.80";

	// Protocol Version
	public static final String PROTOCOL_VERSION = "02.10.00";

	// DBMS Type
	public static final int ORACLE	  = 1;
	/**
	 * The DBMS kinds run from 1 to 5; no kind uses 0.
	 */
	public static final int MSSQL    = 2;
	public static final int MYSQL    = 3;
	public static final int ALTIBASE = 4;
	public static final int DB2      = 5;
	
	public static final int SMS_LENGTH = 90;

	// Maps a current SMS status to the old status scheme
	public static String changeOldSmsStatus(String statusCode){
		// statusCode must not be null because equals is called on it. Both "2" and "9" map to old
		// "1". Any other value comes back unchanged, which is correct for "0" and "1" because the
		// old ready and submit codes use the same strings; an unknown value such as "5" also
		// passes through unchanged.
		if(statusCode.equals(STATUS_RCV_SUBMIT)){ 
			return AgentCode.OLD_STATUS_SEND_SUBMIT;
		}
		if(statusCode.equals(STATUS_COMPLETE)){ 
			return AgentCode.OLD_STATUS_SEND_SUBMIT;
		}
		
		return statusCode;
	}
	
}
