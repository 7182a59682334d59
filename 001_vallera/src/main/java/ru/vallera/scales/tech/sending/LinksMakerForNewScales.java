/*
 * Startup singleton that builds PLU-to-scales links for scales that guiScalesManager reports as
 * new, and resets existing load links so products are sent to a scales again. A periodic
 * non-persistent timer, set up in postConstruct, drives createLinksForNewScales.
 * loadProductsToScales defers a full reset through a zero-delay timer, while
 * reloadFailedProductsToScales resets only failed links right away. handleTimeout tells the two
 * kinds of timer apart by their info object. Resets are bulk JPQL updates on LinkPLUtoScales rows,
 * matched by the scales code and the LoadPLU action.
 */
package ru.vallera.scales.tech.sending;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Бин для управления созданием связок между артикулами и весами для новых весов
 */
@Startup
@Singleton(name = "SET/ScalesTech/LinksMakerForNewScales")
@DependsOn("SET/ScalesConfigurationManager/Tech")
public class LinksMakerForNewScales implements LinksMakerForNewScalesLocal {

    private static final Logger log = LoggerFactory.getLogger(LinksMakerForNewScales.class);

    /**
     * Info attached to the periodic timer; handleTimeout compares against it to tell the periodic
     * run apart from one-off reload timers, whose info is a Long scales number.
     */
    private static final String TIMER_INFO = LinksMakerForNewScales.class.getSimpleName() + "#TIMER";
    /**
     * Configuration key for the period in milliseconds between runs of createLinksForNewScales; a
     * blank value, a non-numeric value or a value below 1 leaves the periodic timer off.
     */
    private static final String LINKS_MAKER_INTERVAL = "links.maker.newscales.interval";

    @Resource
    private TimerService timerService;
    @EJB
    private ScalesConfigurationManagerLocal config;
    @PersistenceContext(unitName = "SET-SCALESTECH-PU")
    private EntityManager em;
    @EJB
    private GuiScalesManagerLocal guiScalesManager;
    @EJB
    private ScalesTechProcess techProcess;

    /**
     * Cancels every timer this bean already has, so a restart does not leave an old periodic timer
     * beside the new one. It then reads the interval and starts a non-persistent interval timer
     * whose first expiry is one interval from now. Example: a value of 60000 runs
     * createLinksForNewScales every minute, the first time after one minute.
     */
    @PostConstruct
    public void postConstruct(){
        Collection<Timer> timers = timerService.getTimers();
        for (Timer timer : timers) {
            timer.cancel();
        }

        String s = config.getPropertyByName(LINKS_MAKER_INTERVAL);
        if ( StringUtils.isBlank(s) ){
            log.info("The service is not started because value of {} property is not defined", LINKS_MAKER_INTERVAL);
            return;
        }

        long interval;
        try {
            // Values such as "1.5" or "10s" are rejected here; the method logs and returns without
            // starting the timer and without throwing.
            interval = Long.valueOf(s);
        } catch ( NumberFormatException e ){
            log.error("The service is not started because value of {} property is not a number ({})", LINKS_MAKER_INTERVAL, s);
            return;
        }
        if ( interval < 1 ){
            log.info("The service is not started because value of {} property is not positive number ({})", LINKS_MAKER_INTERVAL, interval);
            return;
        }

        TimerConfig tc = new TimerConfig(TIMER_INFO, false);
        timerService.createIntervalTimer(interval, interval, tc);
        log.info("The service started successfully with timeout = {}ms", interval);
    }

    /**
     * Returns at once. The reset runs later in handleTimeout under a zero-delay non-persistent
     * timer that carries the scales number as its info, so the caller does not wait for the bulk
     * update.
     */
    @Override
    public void loadProductsToScales(long scalesNumber) {
        log.trace("Request to load products to scales. Scales number: {}", scalesNumber);

        TimerConfig tc = new TimerConfig(scalesNumber, false);
        timerService.createSingleActionTimer(0, tc);
    }

    /**
     * Dispatches on the timer's info: the TIMER_INFO string means the periodic link creation, and
     * a Long means a reload for that scales number; any other info is ignored. Timing is measured
     * only when trace logging is on, and the finally block logs it even when the work throws.
     */
    @Timeout
    public void handleTimeout(Timer timer){
        Serializable timerInfo = timer.getInfo();
        if ( TIMER_INFO.equals(timerInfo) ){
            StopWatch sw = null;
            if ( log.isTraceEnabled() ){
                sw = new StopWatch();
                sw.start();
            }
            try {
                createLinksForNewScales();
            } finally {
                if ( sw != null ){
                    log.trace("createLinksForNewScales(), time: {}", sw.toString());
                }
            }

        } else if ( timerInfo instanceof Long ){
            StopWatch sw = null;
            if ( log.isTraceEnabled() ){
                sw = new StopWatch();
                sw.start();
            }
            try {
                reloadProductsToScales((Long) timerInfo);
            } finally {
                if ( sw != null ){
                    log.trace("reloadProductsToScales(), time: {}", sw.toString());
                }
            }
        }
    }

    /**
     * Looks the scales up by number among all scales from guiScalesManager. It then resets every
     * LoadPLU link with that scales code to NEW, with error fields cleared, an error count of zero
     * and no send time, so all its products are queued for loading again. An unknown number only
     * logs a warning.
     */
    private void reloadProductsToScales(Long scalesNumber){
        log.trace("reloadProductsToScales({}): start", scalesNumber);

        List<ScalesVO> scalesList = guiScalesManager.getScales();
        if(scalesList.size()==0){
            log.warn("Reload Products to Scales: no scales with number {}", scalesNumber);
            return;
        }

        ScalesVO scales = null;
        for (ScalesVO vo : scalesList) {
            // Both numbers are compared as int values here.
            if (scalesNumber.intValue() == vo.getNumber().intValue()) {
                scales = vo;
                break;
            }
        }
        if (scales == null) {
            log.warn("Reload Products to Scales: no scales with number {}", scalesNumber);
            return;
        }

        StringBuilder jpql = new StringBuilder();
        // The entity name in the JPQL is taken from the simple class name of LinkPLUtoScales.
        jpql.append("update ").append(LinkPLUtoScales.class.getSimpleName()).append(" l set").append('\n');
        jpql.append("  l.status = :status_new,").append('\n');
        jpql.append("  l.exceptionType = :error_none,").append('\n');
        jpql.append("  l.lastErrorType = null,").append('\n');
        jpql.append("  l.lastErrorCode = null,").append('\n');
        jpql.append("  l.errorCount = 0,").append('\n');
        jpql.append("  l.timeSending = null").append('\n');
        jpql.append("where l.scalesCode = :scales_code").append('\n');
        jpql.append("  and l.actionType = :action_load");
        // A bulk update goes straight to the database and does not change entities already loaded
        // in this persistence context.
        Query query = em.createQuery(jpql.toString());
        query.setParameter("status_new", LinkPLUtoScales.Status.NEW);
        query.setParameter("error_none", LinkPLUtoScales.ErrorType.NONE);
        query.setParameter("scales_code", scales.getCode());
        query.setParameter("action_load", LinkPLUtoScales.ActionType.LoadPLU);
        int c = query.executeUpdate();
        // Example: c = 1 logs "1 link is updated", and c = 3 logs "3 links are updated".
        if ( c > 0 ) {
            log.info("Reload Products to Scales: Scales[code={}; number={}]: {} link{} {} updated", scales.getCode(),
                    scales.getNumber(), c, c == 1 ? "" : "s", c == 1 ? "is" : "are");
        } else {
            log.info("Reload Products to Scales: Scales[code={}; number={}]: No links to update", scales.getCode(),
                    scales.getNumber());
        }
    }

    /**
     * Same reset as reloadProductsToScales, but it runs synchronously in the caller. It is limited
     * to LoadPLU links whose exceptionType is OTHER or LICENSE_VIOLATION, so links without those
     * errors keep their state.
     */
    @Override
    public void reloadFailedProductsToScales(long scalesNumber){
        log.trace("reloadFailedProductsToScales({}): start", scalesNumber);

        List<ScalesVO> scalesList = guiScalesManager.getScales();
        if(scalesList.size()==0){
            log.warn("Reload failed Products to Scales: no scales with number {}", scalesNumber);
            return;
        }

        ScalesVO scales = null;
        for (ScalesVO vo : scalesList) {
            // Here the numbers are compared as long values.
            if (scalesNumber == vo.getNumber().longValue()) {
                scales = vo;
                break;
            }
        }
        if (scales == null) {
            log.warn("Reload failed Products to Scales: no scales with number {}", scalesNumber);
            return;
        }

        StringBuilder jpql = new StringBuilder();
        jpql.append("update ").append(LinkPLUtoScales.class.getSimpleName()).append(" l set").append('\n');
        jpql.append("  l.status = :status_new,").append('\n');
        jpql.append("  l.exceptionType = :error_none,").append('\n');
        jpql.append("  l.lastErrorType = null,").append('\n');
        jpql.append("  l.lastErrorCode = null,").append('\n');
        jpql.append("  l.errorCount = 0,").append('\n');
        jpql.append("  l.timeSending = null").append('\n');
        jpql.append("where l.scalesCode = :scales_code").append('\n');
        jpql.append("  and l.actionType = :action_load");
        // This condition limits the reset to links that failed with one of the two error types.
        jpql.append("  and (l.exceptionType = :error_other or l.exceptionType = :error_license_violation)");
        Query query = em.createQuery(jpql.toString());
        query.setParameter("status_new", LinkPLUtoScales.Status.NEW);
        query.setParameter("error_none", LinkPLUtoScales.ErrorType.NONE);
        query.setParameter("scales_code", scales.getCode());
        query.setParameter("action_load", LinkPLUtoScales.ActionType.LoadPLU);
        query.setParameter("error_other", LinkPLUtoScales.ErrorType.OTHER);
        query.setParameter("error_license_violation", LinkPLUtoScales.ErrorType.LICENSE_VIOLATION);
        int c = query.executeUpdate();
        if ( c > 0 ) {
            log.info("Reload failed Products to Scales: Scales[code={}; number={}]: {} link{} {} updated", scales.getCode(),
                    scales.getNumber(), c, c == 1 ? "" : "s", c == 1 ? "is" : "are");
        } else {
            log.info("Reload failed Products to Scales: Scales[code={}; number={}]: No links to update", scales.getCode(),
                    scales.getNumber());
        }
    }

    /**
     * Runs on each periodic tick. It takes the scales reported as new, has techProcess create
     * links between them and the products, and then switches those scales to the "nothing" state
     * by code. The state update comes after processing, so it is not reached if processScales
     * throws.
     */
    private void createLinksForNewScales() {
        List<ScalesVO> newScalesList = guiScalesManager.getNewScales();

        if(newScalesList.size()==0){
            log.trace("No new scales; nothing to process.");
            return;
        }
        //Составляем список кодов весов
        List<String> codeList = new ArrayList<String>(newScalesList.size());
        // The single-scales branch builds the same list the loop would.
        if ( newScalesList.size() == 1 ) {
            codeList.add(newScalesList.get(0).getCode());

        } else {
            for (ScalesVO scales : newScalesList) {
                codeList.add(scales.getCode());
            }
        }

        //Создаем связки между всеми весами из списка и артикулами
        techProcess.processScales(newScalesList);

        //Устанавливаем флаг "ничего не делать" для весов с определенными кодами
        guiScalesManager.updateScalesStateToNothing(codeList);
    }

}
