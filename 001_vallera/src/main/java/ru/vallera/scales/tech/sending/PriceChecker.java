/*
 * Startup singleton that, every configured number of days at a configured time of day, queues the
 * clearing of PLUs whose price period has ended. postConstruct schedules the timer, and
 * handleTimeout rewrites each matching LinkPLUtoScales into a new ClearPLU action.
 */
package ru.vallera.scales.tech.sending;

import java.util.Date;
import java.util.GregorianCalendar;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.setretailx.ParseMethods;
import ru.vallera.setretailx.scales.LinkPLUtoScales;

/**
 * Singleton бин для очистки PLUes с истекшими ценами.
 */
@Startup
@Singleton(name = "SET/Scales/Tech/PriceChecker")
@DependsOn("SET/ScalesConfigurationManager/Tech")
public class PriceChecker {

	private static final Logger log = LoggerFactory.getLogger(PriceChecker.class);

	private static final String TIMER_INFO = PriceChecker.class.getSimpleName() + "#TIMER";

	/**
	 * Configuration key for the time of day of the check; it is parsed with 05:00:00 as the
	 * fallback.
	 */
	private static final String PRICE_CHECK_TIME = "price.check.time";

	/**
	 * Configuration key for the number of days between checks; it falls back to 1 when parsing
	 * fails.
	 */
	private static final String PRICE_CHECK_INTERVAL = "price.check.interval.in.days";

	@Resource
	private TimerService timerService;

	@EJB
	private ScalesConfigurationManagerLocal config;

	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em;

	/**
	 * Sets the first run to today's date at the configured time plus one interval, then starts a
	 * non-persistent interval timer with that same period. Example: a time of 05:00:00 and 2 days
	 * gives a first run two days from today at 05:00, then one every 172800000 ms.
	 */
	@PostConstruct
	public void postConstruct() {
		// Получить текущую дату и время (год, месяц, день)
		GregorianCalendar nowGC = new GregorianCalendar();
		nowGC.setTime(new Date());

		Date defaultDate = ParseMethods.parseTimeString2DateWithDefault("05:00:00", new Date());
		Date date = ParseMethods.parseTimeString2DateWithDefault(config.getPropertyByName(PRICE_CHECK_TIME), defaultDate);

		// установим текущую дату, но время в нужное
		GregorianCalendar destinationGC = new GregorianCalendar();
		destinationGC.setTime(date);
		// Keeps the hour, minute and second of the parsed date but replaces its year, month and
		// day with today's.
		destinationGC.set(nowGC.get(GregorianCalendar.YEAR), nowGC.get(GregorianCalendar.MONTH), nowGC.get(GregorianCalendar.DAY_OF_MONTH));

		date = destinationGC.getTime();

		// одни сутки в миллисекундах
		long intervalDuration = 86400000L;
		int daysInterval = ParseMethods.parseString2IntegerWithDef(config.getPropertyByName(PRICE_CHECK_INTERVAL), 1);
		intervalDuration *= daysInterval;
		date = new Date(date.getTime() + intervalDuration);

		log.info("[Scales] First price check date and time: " + date.toString());

		TimerConfig tc = new TimerConfig(TIMER_INFO, false);
		timerService.createIntervalTimer(date, intervalDuration, tc);
	}

	/**
	 * Every timer of this bean ends up here, whatever its info.
	 */
	@Timeout
	public void handleTimeout(Timer timer) {
		long start = System.currentTimeMillis();
		log.info("[Scales] Cleaning PLUes with expired prices.");
		// Selects every link whose PLU price end date is before now. Each one is re-marked as a
		// NEW ClearPLU action with no error, and the change is merged back through the entity
		// manager.
		Query query = em.createQuery("FROM LinkPLUtoScales l WHERE l.plu.priceEndDate < :date");
		query.setParameter("date", new Date());
		List<LinkPLUtoScales> linkPLUtoScales = query.getResultList();
		for (LinkPLUtoScales link : linkPLUtoScales) {
			link.setActionType(LinkPLUtoScales.ActionType.ClearPLU);
			link.setExceptionType(LinkPLUtoScales.ErrorType.NONE);
			link.setStatus(LinkPLUtoScales.Status.NEW);
			log.debug(String.format("[Scales] Scheduling clearance of link to PLU. Product item: %s PLU number: %d", link.getPlu().getProduct().getProductCode(),
					link.getPlu().number));
			em.merge(link);
		}
		log.info("[Scales] PLUes with expired prices cleaned. LinkPLUtoScales count: {} Update time: {}", linkPLUtoScales.size(), (System.currentTimeMillis() - start));
	}

}
