/*
 * Holds the app's shared constants: key names for stored user fields, a generic error message, and
 * server endpoint URLs that are each built by appending a path to one base address.
 */
package com.selneria.admin.myapplication.Config;

public class AppConfig {

    public static final class UserDetails {
        public static final String USER_TOKEN = "token";
        public static final String USER_ITEM = "user";
        public static final String USER_ID = "id";
        public static final String USER_NAME = "name";
        public static final String USER_EMAIL = "email";
        public static final String USER_MOBILE = "mobile";
    }

    public static final String ERROR = "Some error Occured";
    // The system property api.url points the app at another server, such as a local stand-in.
    public static String IP = System.getProperty("api.url", "http://203.0.113.10:3000");
    /**
     * Each URL is concatenated once when the class initializes, so reassigning IP afterwards does
     * not change URLs already built.
     */
    public static String URL_REGISTER_GOOGLE = IP + "/api/auth/google/token";
    public static String URL_REGISTER_FB = IP + "/api/auth/facebook/token";

    public static final String URL_DELIVERY_POINTS = IP + "/api/accesspoints";
    public static final String URL_RESTAURANTS = IP + "/api/restaurant/available";
    public static final String URL_CATEGORIES = IP + "/api/restaurant/";
    public static final String URL_ORDER = IP + "/api/order/create";
    public static final String URL_USER = IP + "/api/user/";
}
