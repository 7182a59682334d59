/*
 * Stand-in for the retail server's base configuration manager (stubs/): a module's settings are a
 * properties file <JBOSS_CONF_HOME>/modules/<getFilePath()>, read in UTF-8 on every request so
 * that changes apply without a restart.
 */
package ru.vallera.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.GlobalServerVariables;

public abstract class ConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * @return the settings file, relative to {@code <JBOSS_CONF_HOME>/modules}
     */
    public abstract String getFilePath();

    public String getPropertyByName(String name) {
        File file = new File(GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules", getFilePath());
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            log.warn("Cannot read the settings file {}: {}", file, e.toString());
        }
        String value = properties.getProperty(name);
        return value == null ? null : value.trim();
    }
}
