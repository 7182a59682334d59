/*
 * Base for services that run work from EJB interval timers. Subclasses supply the container timer
 * service and the configuration manager, and may supply a logger, through the TimerService
 * getters. createTimerFromConfig reads an interval in milliseconds from a named property and
 * schedules a repeating timer. stopTimers cancels every timer the container returns. traceInfo and
 * setThreadPriority are helpers for the timeout handlers of subclasses.
 */
package ru.vallera.scales.tech.core;

import java.util.Collection;

import javax.ejb.Timer;
import javax.ejb.TimerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.configuration.ConfigurationManagerLocal;

public abstract class AbstractTimerService implements TimerService {

	private static final Logger log = LoggerFactory.getLogger(AbstractTimerService.class);

	/**
	 * Prefers the subclass logger so messages carry its category, and falls back to this class's
	 * logger when getLogger returns null.
	 */
	private Logger log() {
		Logger l = getLogger();
		return l != null ? l : log;
	}

	@Override
	public String getServiceName() {
		return "Service";
	}

	@Override
	public void stopTimers() {
		final javax.ejb.TimerService srv = getTimerService();
		if (srv == null) {
			log().warn("EJBTimerService is not defined");
			return;
		}
		final Collection<Timer> timers = srv.getTimers();
		// Cancels each timer returned by getTimers, whether or not createTimerFromConfig created
		// it.
		for (final Timer timer : timers) {
			timer.cancel();
		}
	}

	@Override
	public void createTimerFromConfig(String propertyName) {
		final ConfigurationManagerLocal cfg = getConfigManager();
		if (cfg == null) {
			log().warn("ConfigurationManager is not defined");
			return;
		}
		final javax.ejb.TimerService srv = getTimerService();
		if (srv == null) {
			log().warn("EJBTimerService is not defined");
			return;
		}
		// The property must hold a decimal long. A missing or non-numeric value makes Long.valueOf
		// throw NumberFormatException to the caller. Zero or a negative value leaves the service
		// without a timer.
		final Long duration = Long.valueOf(cfg.getPropertyByName(propertyName));
		if (duration > 0) {
			final TimerConfig tc = new TimerConfig(new TimerInfo(duration), false);
			// The first expiry comes after 60000 ms and then one every duration ms, so a property
			// of 30000 fires at 60 s, 90 s and 120 s. The false in TimerConfig makes the timer
			// non-persistent.
			srv.createIntervalTimer(60000, duration, tc);
			log().info("{} started successfully with timeout - {}ms", getServiceName(), duration);
		} else {
			log().info("{} doesn't start because timeout = 0 (see the {} property)", getServiceName(), propertyName);
		}
	}
	
	protected void traceInfo(final Thread thread, final Timer timer) {
		final Logger log = log();
		// Returns before building the string when trace is off. The timer's info must be a
		// TimerInfo, or the cast fails.
		if (!log.isTraceEnabled()) {
			return;
		}
		final TimerInfo ti = (TimerInfo) timer.getInfo();
		final StringBuilder sb = new StringBuilder("Thread & timer info:\n");
		sb.append('\t').append("Thread name: ").append(thread.getName()).append('\n');
		sb.append('\t').append("Thread priority: ").append(thread.getPriority()).append('\n');
		sb.append('\t').append("Thread group: ").append(thread.getThreadGroup() == null ? "" : thread.getThreadGroup().getName()).append('\n');
		sb.append('\t').append("---").append('\n');
		sb.append('\t').append("Timer[remaining]: ").append(timer.getTimeRemaining()).append(" ms\n");
		sb.append('\t').append("Timer[next]: ").append(timer.getNextTimeout()).append('\n');
		sb.append('\t').append("---").append('\n');
		sb.append('\t').append("TimerInfo[interval]: ").append(ti.getInterval()).append('\n');
		sb.append('\t').append("TimerInfo[info]: ").append(ti.getInfo());
		log.trace(sb.toString());
	}
	
	protected void setThreadPriority(final int threadPriority) {
		final Thread currentThread = Thread.currentThread();
		final int currentPriority = currentThread.getPriority();
		// Skips the call when the priority already matches. A value outside Thread.MIN_PRIORITY to
		// MAX_PRIORITY raises IllegalArgumentException, which is dropped without logging. A
		// SecurityException is logged at trace level.
		if (currentPriority == threadPriority) {
			return;
		}
		try {
			currentThread.setPriority(threadPriority);
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
			log.trace("Can't set priority to the thread; id=" + currentThread.getId(), e);
		}
	}
}
