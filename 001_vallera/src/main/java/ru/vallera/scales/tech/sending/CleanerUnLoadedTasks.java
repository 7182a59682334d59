/*
 * Runs a periodic clean-up that asks the technical processing bean to remove stale products from
 * the scales database. Start-up reads the period from configuration and creates one non-persistent
 * interval timer only when the value is a positive number. Each tick logs how many products were
 * removed, and catches every failure so the callback always completes normally.
 */
package ru.vallera.scales.tech.sending;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;

/**
 * Сервис по удалению устаревших товаров из БД весов
 * 
 */
@Startup
@Singleton(name = "SET/CleanerUnLoadedTasks")
@DependsOn("SET/ScalesConfigurationManager/Tech")
@TransactionManagement(TransactionManagementType.BEAN)
public class CleanerUnLoadedTasks {

	private static final Logger log = LoggerFactory.getLogger(CleanerUnLoadedTasks.class);

	private static final String TIMER_INFO = CleanerUnLoadedTasks.class.getSimpleName() + "#TIMER";
	/**
	 * Period in milliseconds between clean-up runs; it has no default.
	 */
	private static final String GOODS_CLEARING_INTERVAL_DURATION = "goods.clearing.interval.duration";

	// ================================= fields =================================

	/** Innject resource */
	@EJB
	private ScalesTechProcess techProcess;

	/** Injection resource */
	@Resource
	private TimerService timerService;

	/** ScalesConfigurationManager */
	@EJB
	private ScalesConfigurationManagerLocal config;

	// ================================== methods ===============================

	/** Starting service */
	@PostConstruct
	public void afterModuleDeploy() {
		if (config != null) {
			// A missing or non-numeric property leaves the cleaner off.
			Long duration;
			try {
				duration = Long.valueOf(config.getPropertyByName(GOODS_CLEARING_INTERVAL_DURATION));
			} catch (NumberFormatException e) {
				log.error("Cleaner old-unloaded goods doesn't start because {} is not a number", GOODS_CLEARING_INTERVAL_DURATION);
				return;
			}
			// For example "3600000" runs the clean-up hourly; zero or a negative value leaves it
			// off.
			if (duration > 0) {
				TimerConfig tc = new TimerConfig(TIMER_INFO, false);
				timerService.createIntervalTimer(duration, duration, tc);
				log.info("Cleaner old-unloaded goods started successfully with timeout = {}ms", duration);
			} else {
				log.info("Cleaner old-unloaded goods doesn't start because timeout = 0");
			}
		} else {
			log.error("Config didn't load and timer didn't started");
		}
	}

	/** Timeout action */
	@Timeout
	public void handleTimeout(Timer timer) {
		try {
			int removed = techProcess.removeStaleProducts();
			log.trace("[{}] stale products were removed from scales-db", removed);
		} catch (Throwable t) {
			log.error("scales-db clean-up failed!", t);
		}
	}
}
