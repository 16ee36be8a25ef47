package com.belvenix.servlet;

/**
 * SmartClientSpringBootServletContextInitializer sets the flag below at startup.
 */
public class ServletTools {

    /** Whether the isc_userSkin DataSource loads; null until the server has checked. */
    public static Boolean hasUserSkinDS;
}
