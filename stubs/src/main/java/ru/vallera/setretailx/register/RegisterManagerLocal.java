/*
 * Stand-in for the retail server's register manager interface (stubs/).
 */
package ru.vallera.setretailx.register;

import javax.ejb.Local;

@Local
public interface RegisterManagerLocal {

    /**
     * @return the server locale, such as "ru_RU"
     */
    String getServerLocale();

    /**
     * @return whether this server is the central one (Centrum) rather than a shop server
     */
    boolean isItCentrum();
}
