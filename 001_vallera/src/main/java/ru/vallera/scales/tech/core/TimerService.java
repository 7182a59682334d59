/*
 * Contract for a service that owns EJB timers: it supplies its timer service, logger,
 * configuration and name, and starts or cancels timers.
 */
package ru.vallera.scales.tech.core;

import org.slf4j.Logger;

import ru.vallera.configuration.ConfigurationManagerLocal;

public interface TimerService {
	
	javax.ejb.TimerService getTimerService();
	
	void stopTimers();
	
	Logger getLogger();

	String getServiceName();

	void createTimerFromConfig(String propertyName);
	
	ConfigurationManagerLocal getConfigManager();
}
