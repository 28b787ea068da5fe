/*
 * Shared integer constants for the bridge: debug and feature bits that are combined into one
 * features bitmask, negative status codes for network, file, store and game service results,
 * request option bits, and two timeout values. Debug bits run from 0x2 to 0x80 and feature bits
 * from 0x400 to 0x10000, so no bit is shared and both groups fit in the same int that AHXInterface
 * reads from the config.
 */
package com.company.ahxinterface;

public class AHXCodes {

    // general
    public final static int CODE_SUCCESS = 0;

    // debug
    public final static int DEBUG_LOG_EVENTS = 0x00000002;
    /**
     * Each debug value is a single bit, so several can be ORed together, e.g. DEBUG_NETWORK |
     * DEBUG_FILE = 0x14.
     */
    public final static int DEBUG_NETWORK = 0x00000004;
    public final static int DEBUG_GUI = 0x00000008;
    public final static int DEBUG_FILE = 0x00000010;
    public final static int DEBUG_STORE = 0x00000040;
    public final static int DEBUG_GAME_SERVICE = 0x00000080;
    /**
     * DEBUG_STORAGE fills the 0x20 gap between DEBUG_FILE and DEBUG_STORE; AHXInterface.setup
     * derives no flag from it.
     */
    public final static int DEBUG_STORAGE = 0x00000020;

    // features
    public final static int FEATURE_LOG_EVENTS = 0x00000400;
    /**
     * Feature bits sit well above the debug bits, so a config value such as 0x4402 enables logging
     * events, network and debug log events at once without ambiguity.
     */
    public final static int FEATURE_GUI = 0x00000800;
    public final static int FEATURE_NETWORK = 0x00004000;
    public final static int FEATURE_STORE = 0x00008000;
    public final static int FEATURE_GAME_SERVICE = 0x00010000;

    // network
    public final static int CODE_NET_OFFLINE = -100 ;
    /**
     * All network, file, store and game service codes are negative, so none of them can equal
     * CODE_SUCCESS.
     */
    public final static int CODE_NET_WAN_ONLINE = -101 ;
    public final static int CODE_NET_WIFI_ONLINE = -102 ;
    public final static int CODE_NET_ACTION_REQUIRED = -103 ;   

    public final static int CODE_NET_SERVER_MAINTENANCE = -503 ; 
    public final static int CODE_NET_NOT_MODIFIED = -304 ; 
    

    public final static int CODE_NET_DOWNLOAD_ERROR = -110 ;
    public final static int CODE_NET_DOWNLOAD_PROGRESS = -111 ;
    public final static int CODE_NET_FILE_ERROR = -112 ;
    public final static int CODE_NET_CHECK_URL_SUCCESS = -113 ;
    public final static int CODE_NET_CHECK_URL_FAILED = -114 ;

    public final static int CODE_FILE_ERROR = -115 ;
    public final static int CODE_FILE_UNZIP_ERROR = -116 ;
    public final static int CODE_FILE_UNZIP_PROGRESS = -117 ;
    public final static int CODE_FILE_UNZIP_DONE = -118 ;

    /**
     * Request options form their own bitmask, passed as request_options to AHXInterface.request,
     * so reusing values that the debug bits also use causes no clash.
     */
    public final static int  REQUEST_METHOD_HEAD = 0x00000008;
    public final static int  REQUEST_GZIP_OFF = 0x00000001;
    public final static int  REQUEST_POST_DATA_READ_FILE = 0x00000004;
    public final static int  REQUEST_CONTENT_TYPE_MULTIPART = 0x00000002;


    public final static int NETWORK_SOCKET_TIMEOUT = 30;
    public final static int NETWORK_TIMEOUT = 5;



    // store
    public final static int CODE_STORE_PRODUCT_INFO_SUCCESS = -131 ;
    public final static int CODE_STORE_PRODUCT_INFO_FAILED = -130 ;
    
    

    public final static int CODE_STORE_CANT_MAKE_PAYMENT_ON_DEVICE = -135 ;
    public final static int CODE_STORE_TRANSACTION_PURCHASED = -136 ;
    public final static int CODE_STORE_TRANSACTION_FAILED = -137 ;
    public final static int CODE_STORE_TRANSACTION_CANCELLED = -138 ;
    public final static int CODE_STORE_TRANSACTION_INVALID_IDENTIFIER = -139 ;
    public final static int CODE_STORE_TRANSACTION_DEFFERED = -140 ;


    
    // game service
    public final static int CODE_GS_SIGN_SUCCESS = -141;
    public final static int CODE_GS_SIGN_FAILED = -142;
    public final static int CODE_GS_SIGN_USER_CANCELED_OR_DISABLED = -143;
    public final static int CODE_GS_SIGN_IN_PROGRESS = -144;
    public final static int CODE_LEADERBOARD_SUCCESS = -145;
    public final static int CODE_LEADERBOARD_FAILED = -146;
}
