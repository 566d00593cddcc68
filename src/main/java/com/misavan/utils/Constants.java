/*
 * Holds process-wide static settings and state: service endpoints, the push host, and the shared
 * MINA session and user id.
 */
package com.misavan.utils;

import org.apache.mina.common.IoSession;

public class Constants {

    public static String GET_SHARE_INFO_URL="http://shop.example/GuanJia/interfaceweb!getShareConfig.action?";
    public static String GET_USER_ID_FOREPART = "http://shop.example/GuanJia/interface!getUserInfo.action?";//获取用户ID
    public static String GET_USER_ID_END = "&jsoncallback=jQuery172026502680336125195_1444956086814&_=1444956087398";
    /**
     * TCPClient.connect sets this, and resets it to null on close, error or failed connect.
     */
    public static IoSession SESSION = null;
    public static String UNIQUE_ID = null;
    public static int BUSINESS_ID=0;//商家ID
    public static String BUSINESS_NAME=null;//商家名称
    public static String PUSH_HOST="push.example";
    public static String USER_ID = null;
    
}
