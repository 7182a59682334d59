/*
 * Stand-in for the retail server's register manager (stubs/): the register's settings are read
 * from <JBOSS_CONF_HOME>/modules/register/register.properties.
 */
package ru.vallera.setretailx.register;

import java.io.File;

import javax.ejb.Singleton;

import ru.vallera.configuration.ConfigurationManager;

@Singleton(name = "SET/RegisterManager")
public class RegisterManager extends ConfigurationManager implements RegisterManagerLocal {

    @Override
    public String getFilePath() {
        return "register" + File.separator + "register.properties";
    }

    @Override
    public String getServerLocale() {
        return getPropertyByName("server.locale");
    }

    @Override
    public boolean isItCentrum() {
        return Boolean.parseBoolean(getPropertyByName("centrum"));
    }
}
