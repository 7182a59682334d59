/*
 * Periodically finds scales whose template has changed, runs them through the technical processing
 * step and then resets their state. At start-up the bean cancels its existing timers and creates
 * one non-persistent interval timer from a configured period. Each tick lowers the thread
 * priority, does the work, and times it when debug logging is on. The scales codes are collected
 * before processing, so the state reset targets exactly the scales that were just processed.
 */
package ru.vallera.scales.tech.sending;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * DependsOn makes the configuration manager singleton initialise first, because afterModuleDeploy
 * reads a property from it.
 */
@Startup
@Singleton(name = "SET/Scales/Tech/ChangedScalesTemplateHandler")
@DependsOn("SET/ScalesConfigurationManager/Tech")
public class ChangedScalesTemplateHandler {
	
    private static final Logger log = LoggerFactory.getLogger(ChangedScalesTemplateHandler.class);

    private static final String TIMER_INFO = ChangedScalesTemplateHandler.class.getSimpleName() + "#TIMER";
    /**
     * Period in milliseconds. A blank value means 30000, values below 10000 are raised to 10000,
     * and non-numeric or non-positive values leave the service off.
     */
    private static final String HANDLER_INTERVAL = "changed.scalestemplate.handler.interval";

    /** Injection resource */
    @Resource
    private TimerService timerService;

    /** ScalesConfigurationManager */
    @EJB
    private ScalesConfigurationManagerLocal config;

    @EJB
    private GuiScalesManagerLocal guiScalesManager;

    @EJB
    private ScalesTechProcess techProcess;

    /** Starting service */
    @PostConstruct
    public void afterModuleDeploy() {
        // cancel old timer
        Collection<Timer> timers = timerService.getTimers();
        // Clearing this bean's timers before creating a new one leaves exactly one interval timer
        // running after start-up.
        for (Timer timer : timers) {
            timer.cancel();
        }

        // creating timer
        String s = config.getPropertyByName(HANDLER_INTERVAL);
        // A blank or missing property falls back to a 30-second period instead of disabling the
        // service.
        if (StringUtils.isBlank(s)) s = "30000";

        long interval;
        try {
            interval = Long.valueOf(s);
        } catch (NumberFormatException e) {
			log.error("The service is not started because value of {} property is not a number ({})", HANDLER_INTERVAL, s);
            return;
        }

        // For example "0" or "-5" stops here and no timer is created.
        if (interval < 1) {
            log.info("The service is not started because value of {} property is not positive number ({})", HANDLER_INTERVAL, interval);
            return;
        }

        // For example "5000" becomes 10000; the log message shows the configured string, not the
        // adjusted value.
        if (interval < 10000) {
            interval = 10000;
            log.info("Value of {} property is too small ({}). Changed to 10000.", HANDLER_INTERVAL, s);
        }

        // The timer is not persistent, so it does not survive a server restart and is recreated by
        // the next start-up.
        TimerConfig tc = new TimerConfig(TIMER_INFO, false);
        timerService.createIntervalTimer(interval, interval, tc);
        log.info("The service started successfully with timeout = {}ms", interval);
    }


    /** Implements reaction on timer event. */
    @Timeout
    public void handleTimeout(Timer timer) {
        // Priority 2 is below Thread.NORM_PRIORITY (5), so template processing competes less with
        // other work on the server.
        setThreadPriority(2);
        StopWatch sw = null;
        if (log.isDebugEnabled()) {
            sw = new StopWatch();
            sw.start();
        }
        try {
            _handleTimeout();
        } catch (Exception e) {
            log.error("Error occurs while process changed templates", e);
            // Failures are logged, then rethrown as an EJBException so the container sees this
            // timeout as failed; the finally block still reports the elapsed time.
            throw new EJBException(e);
        } finally {
            if (sw != null) {
                sw.stop();
                log.debug("handleTimeout(): {}", sw.toString());
            }
        }
    }

    /**
     * Does nothing if the thread already has the requested priority. A rejected change
     * (out-of-range value or missing permission) is ignored, and work continues at the current
     * priority.
     */
    private void setThreadPriority(int threadPriority) {
        Thread currentThread = Thread.currentThread();
        int currentPriority = currentThread.getPriority();

        if (currentPriority == threadPriority) {
            return;
        }

        try {
            currentThread.setPriority(threadPriority);
        } catch (IllegalArgumentException ignored) {
        } catch (SecurityException ignored) {
        }
    }

    private void _handleTimeout() {
        List<ScalesVO> scalesList = guiScalesManager.getScalesWithChangedTemplate();
        if (scalesList.size() == 0) {
            log.trace("No scales with changed template");
            return;
        } else {
            log.debug("Count of scales with changed template: {}", scalesList.size());
        }

        List<String> scalesCodeList = new ArrayList<>(scalesList.size());
        for (ScalesVO scales : scalesList) {
            scalesCodeList.add(scales.getCode());
        }

        log.trace("about to process the following scales whose scales-templates were changed: {}", scalesList);
        // The codes were gathered first, so the reset below covers the same scales. If
        // processScales throws, the reset is skipped.
        techProcess.processScales(scalesList);
        // шлем всем приказ: продуктов не грузить
        log.trace("updating scales..");
        guiScalesManager.updateScalesStateToNothing(scalesCodeList);
    }
}
