/*
 * Holds one shared constant, the developer contact email address.
 */
package com.tordarel.simpleappmanager.helpers;

public class Config {
    /**
     * Static final constant, readable without a Config instance.
     */
    public static final String DEVELOPER_EMAIL = "developer@mail.example";
}
