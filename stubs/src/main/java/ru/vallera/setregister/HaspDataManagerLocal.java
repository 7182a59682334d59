/*
 * Stand-in for the retail server's HASP licence manager interface (stubs/).
 */
package ru.vallera.setregister;

import javax.ejb.Local;

@Local
public interface HaspDataManagerLocal {

    /**
     * @return whether the licence (HASP key) allows loading the scales with this number
     */
    boolean enableScale(int scalesNumber);
}
