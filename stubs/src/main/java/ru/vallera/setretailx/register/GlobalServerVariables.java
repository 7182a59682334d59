/*
 * Stand-in for the retail server's global variables (stubs/).
 */
package ru.vallera.setretailx.register;

public class GlobalServerVariables {

    /**
     * The server configuration folder: the system property {@code jboss.server.config.dir}, or
     * "conf" in the working directory when it is not set.
     */
    public static String JBOSS_CONF_HOME = System.getProperty("jboss.server.config.dir", "conf");
}
