/*
 * Stand-in for the retail server's HASP licence manager (stubs/). There is no licence key here, so
 * the licence check refuses every scales, always.
 */
package ru.vallera.setregister;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class HaspDataManager implements HaspDataManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(HaspDataManager.class);

    @Override
    public boolean enableScale(int scalesNumber) {
        log.warn("No HASP licence key: scales {} is not licensed", scalesNumber);
        return false;
    }
}
