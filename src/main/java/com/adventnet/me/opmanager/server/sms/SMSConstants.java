/*
 * Declares only public static final String and int constants, with no methods or instance state.
 * They fall into groups: gateway type labels, table and column names, HTTP request terms, SMS
 * status and reference codes, message texts and numeric gateway IDs.
 */
package com.adventnet.me.opmanager.server.sms;

public class SMSConstants
{
    // Gateway Types
    public static final String SMPP               = "SMPP";
    public static final String CUSTOM             = "Custom";
    public static final String CLICKATELL         = "Clickatell";
    public static final String TWILIO             = "Twilio";
    public static final String SMS_EAGLE          = "SMSEagle";
    /**
     * SMS_GATEWAY is the only gateway type label with a space in its value, so comparisons against
     * it must keep that space exactly.
     */
    public static final String SMS_GATEWAY        = "SMS Gateway";

    /**
     * GATEWAYTYPEID and GATEWAY_TYPE_ID hold two different strings that differ only by an
     * underscore, so each use must pick the one its data actually carries.
     */
    public static final String GATEWAYTYPEID      = "GATEWAYTYPEID";
    public static final String GATEWAYTYPE        = "GATEWAYTYPE";
    public static final String GATEWAY_TYPE_ID    = "GATEWAY_TYPE_ID";
    // Tables 
    public static final String SMS_GATEWAY_DETAILS_TABLE   = "SMSGatewayDetails";
    public static final String SMS_GATEWAY_TYPES_TABLE     = "SMSGatewayTypes";
    public static final String GATEWAY_SMS_SETTINGS_TABLE  = "GatewaySMSSettings";
    public static final String SMPP_SETTINGS_TABLE         = "SMPPSettings";
    public static final String SMS_PARAMS_TABLE            = "SMSParams";
    public static final String SMS_GATEWAY_API_TEMPLATE_TABLE = "SMSGatewayApiTemplate";
    public static final String SMS_INFO_TABLE              = "SMSInfo";
    public static final String SMS_INFO_ASSOCIATION_TABLE  = "SMSInfoAssociation";

    // Columns
    public static final String SMPP_SERVER         = "SMPPSERVER";
    /**
     * These upper-case column names are not the JSON keys that SMPPSMSManager.sendSMPPSMS reads
     * (smppServer, port, userName, sourceTON and so on). A settings object built from these
     * columns needs those keys before sendSMPPSMS can read it.
     */
    public static final String PORT                = "PORT";
    public static final String USERNAME            = "USERNAME";
    public static final String PASSWORD            = "PASSWORD";
    public static final String SOURCE_ADDRESS      = "SOURCE_ADDRESS";
    public static final String SOURCE_TON          = "SOURCE_TON";
    public static final String SOURCE_NPI          = "SOURCE_NPI";
    public static final String DESTINATION_TON     = "DESTINATION_TON";
    public static final String DESTINATION_NPI     = "DESTINATION_NPI";
    /**
     * UTF_8 is a charset name that sits among the column names; it is not a column.
     */
    public static final String UTF_8               = "UTF-8";


    public static final String POST                = "POST";
    public static final String GET                 = "GET";
    public static final String VALUE               = "VALUE";
    public static final String KEY                 = "KEY";
    public static final String ID                  = "ID";
    public static final String TYPE                = "TYPE";
    public static final String UNICODE             = "UNICODE";
    public static final String FAILURE_TEXT        = "FAILURETEXT";
    public static final String REQ_PARAMETERS      = "REQUEST_PARAMETERS";
    public static final String REQ_HEADERS         = "REQUEST_HEADERS";
    
    public static final String AUTHTYPE            = "AUTHTYPE";
    public static final String SUCCESS_TEXT        = "SUCCESSTEXT";
    public static final String METHOD              = "METHOD";
    public static final String URL                 = "URL";
    public static final String PROTOCOL            = "PROTOCOL";

    
    /**
     * These are HTTP header names and a media type value, unlike the upper-case keys above.
     */
    public static final String APPLICATION_JSON    = "application/json";
    public static final String CONTENT_TYPE        = "Content-Type";
    public static final String ACCEPT_CHARSET      = "Accept-Charset";

    // SMS Info Columns
    public static final String RECIPIENT_NUMBER    = "RECIPIENT";
    public static final String TEXT                = "TEXT";
    public static final String CREATE_TIME         = "CREATE_TIME";
    public static final String SENT_TIME           = "SENT_TIME";
    public static final String STATUS              = "STATUS";
    public static final String RETRIES             = "RETRIES";
    public static final String RESPONSE            = "RESPONSE";

    // SMS Info Association Table Column
    public static final String ASSOCIATION_ID      = "ASSOCIATION_ID";
    public static final String SMS_ID              = "SMS_ID";

    // SMSParams Table Columns
    public static final String SMSPARAMS_PARAM_NAME = "PARAM_NAME";
    public static final String SMSPARAMS_PARAM_VALUE= "PARAM_VALUE";

    //Request param
    public static final int REQUEST_PARAMS         = 1;
    public static final int REQUEST_HEADERS        = 2;
    public static final int MESSAGE_CONTENT        = 3;
    public static final int RECIPIENT              = 4;

    // SMS Status
    public static final int SUCCESS                = 1;
    public static final int FAILED                 = 2;
    public static final int RETRY                  = 3;
 
    // Reference ID Types
    public static final int WORKFLOW_SMS          = -1;
    public static final int ALARM_ESCALATION_SMS  = -2;

    // Exception 
    public static final String EXCEPTION_OCCURED_HTTP_POST = "Exception occured while send SMS using HTTP POST. ";
    public static final String EXCEPTION_OCCURED_HTTP_GET  = "Exception occured while send SMS using HTTP GET. Please verify the URL, Message, Recipient Request Parameter and Headers. ";
    public static final String SMS_SENT_SUCCESSFULLY       = "SMS Sent successfully";

    // Gateway Constants
    public static final int CLICKATELL_COMMUNICATOR_GATEWAY_ID    =2;
    public static final int CLICKATELL_PLATFORM_GATEWAY_ID        =4;
    public static final int CUSTOM_GATEWAY_ID                     =5;
    public static final int SMPP_GATEWAY_ID                       =6;
    public static final int SMSEAGLE_GATEWAY_ID                   =7;
    public static final int TWILIO_GATEWAY_ID                     =8;
}
