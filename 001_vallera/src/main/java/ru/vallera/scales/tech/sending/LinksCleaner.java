/*
 * Periodically removes the links that belong to scales which have been deleted. Start-up creates
 * one non-persistent interval timer only when the configured period is present, numeric and
 * positive; unlike the template handler, there is no default. Each tick gathers the codes of
 * deleted scales into a set and passes them to the processing bean in one call, catching every
 * failure.
 */
package ru.vallera.scales.tech.sending;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Удаляет линки удаленных весов.
 * 
 */
@Startup
@Singleton(name = "SET/ScalesTech/LinksCleaner")
@DependsOn("SET/ScalesConfigurationManager/Tech")
@TransactionManagement(TransactionManagementType.BEAN)
public class LinksCleaner {

	private static final Logger log = LoggerFactory.getLogger(LinksCleaner.class);

	private static final String TIMER_INFO = LinksCleaner.class.getSimpleName() + "#TIMER";
	/**
	 * Period in milliseconds; a blank value disables the cleaner instead of falling back to a
	 * default.
	 */
	private static final String LINKS_CLEANER_INTERVAL = "links.cleaner.interval";

	// ================================= fields =================================

	@Resource
	private TimerService timerService;

	@EJB
	private ScalesConfigurationManagerLocal config;

	@EJB
	private ScalesTechProcess techProcess;

	@EJB
	private GuiScalesManagerLocal guiScalesManager;

	// ================================== methods ===============================

	/** Starting service */
	@PostConstruct
	public void postConstruct() {
		String s = config.getPropertyByName(LINKS_CLEANER_INTERVAL);
		if (StringUtils.isBlank(s)) {
			log.info("The service is not started because value of {} property is not defined", LINKS_CLEANER_INTERVAL);
			return;
		}

		long interval;
		try {
			Long v = Long.valueOf(s);
			interval = v;
		} catch (NumberFormatException e) {
			log.error("The service is not started because value of {} property is not a number ({})", LINKS_CLEANER_INTERVAL, s);
			return;
		}

		// For example "0" or "-1" leaves the cleaner off, while "60000" runs it every minute.
		if (interval < 1) {
			log.info("The service is not started because value of {} property is not positive number ({})", LINKS_CLEANER_INTERVAL, interval);
			return;
		}

		// The timer is not persistent, so it exists only for the current server run and is created
		// again at the next start-up.
		TimerConfig tc = new TimerConfig(TIMER_INFO, false);
		timerService.createIntervalTimer(interval, interval, tc);
		log.info("The service started successfully with timeout = {}ms", interval);
	}

	/** Timeout action */
	@Timeout
	public void handleTimeout(Timer timer) {
		try {
			List<ScalesVO> deletedScales = guiScalesManager.getDeletedScales();
			// A null or empty result ends the tick before any removal call.
			if (deletedScales == null || deletedScales.isEmpty()) {
				log.trace("no deleted scales to process");
				return;
			}
			// The set drops duplicate codes, and null entries or null codes are skipped, so
			// removeLinks gets each code at most once.
			Set<String> scalesCodes = new HashSet<String>();
			for (ScalesVO s : deletedScales) {
				if (s == null || s.getCode() == null) continue;
				scalesCodes.add(s.getCode());
			}
			// If every deleted scales object lacked a code, no removal call is made.
			if (scalesCodes.isEmpty()) return;
			int removed = techProcess.removeLinks(scalesCodes);
			log.trace("[{}] links to deleted scales [codes: {}] were removed!", removed, scalesCodes);
		} catch (Throwable e) {
			// Catching Throwable keeps the callback from failing; the next tick retries with a
			// fresh list of deleted scales.
			log.error("failed to process deleted scales!", e);
		}
	}
}
