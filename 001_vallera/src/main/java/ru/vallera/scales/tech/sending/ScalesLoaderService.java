/*
 * Schedules and runs one-shot loads of PLU links into a scales device. load() attaches the Scales
 * object to a non-persistent single-action timer. When the timer fires, handleTimeout opens a new
 * transaction and calls loadToScales. That method runs a clear pass and then a load pass, each
 * time fetching the pending links for the scales code, handing them to the Scales object and
 * merging them back. Failures are logged and rethrown as EJBException, which lets the container
 * roll back the transaction.
 */
package ru.vallera.scales.tech.sending;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJBException;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.configuration.ConfigurationManagerLocal;
import ru.vallera.scales.tech.core.AbstractTimerService;
import ru.vallera.scales.tech.core.scales.Scales;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.LinkPLUtoScales.ActionType;

/**
 * Bean-managed concurrency means the container adds no locking, so several timeouts can run
 * loadToScales at the same time.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ScalesLoaderService extends AbstractTimerService implements ScalesLoaderServiceLocal {

	private final static Logger log = LoggerFactory.getLogger(ScalesLoaderService.class);
	
	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em; 
	
	@Resource
	private TimerService timerService;
	
	@Override
	public void load(Scales scales, int delay) {
		// A null scales schedules nothing.
		if (scales == null) {
			return;
		}
		// A negative delay is clamped to 0 because createSingleActionTimer rejects negative
		// durations; the timer then fires as soon as the container allows.
		if (delay < 0) {
			delay = 0;
		}
		if (log.isTraceEnabled()) {
			log.trace("Create loader Scales[Model: {}; Number: {}; Port: {}; Class: {}]", 
				scales.getModel(), 
				scales.getNumber(), 
				scales.getPort(),
				scales.getClass().getSimpleName()
			);
		}
		// The Scales object becomes the timer info, which TimerConfig requires to be serializable.
		// Passing false makes the timer non-persistent, so it is lost if the server restarts
		// before it fires.
		TimerConfig tc = new TimerConfig(scales, false);
		timerService.createSingleActionTimer(delay, tc);
	}
	
	@Timeout
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void handleTimeout(Timer timer) {
		try {
			_handleTimeout(timer);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new EJBException(e);
		}
	}
	
	/**
	 * A timer without info has nothing to load, so the method returns before changing the thread
	 * priority.
	 */
	private void _handleTimeout(Timer timer) {
		if (timer.getInfo() == null) {
			log.warn("Timer info is null");
			return;
		}
		setThreadPriority(2);
		Scales scales = (Scales) timer.getInfo();
		try {
			StopWatch sw = null;
			// The StopWatch is created only when debug logging is on, so a non-null sw later also
			// means the timing should be logged.
			if (log.isDebugEnabled()) {
				sw = new StopWatch();
				sw.start();
			}
			loadToScales(scales);
			if (sw != null) {
				sw.stop();
				log.debug("Load to scales finished. Time: {}. Scales[Model: {}; Number: {}; Port: {}; Class: {}]",  
					sw.toString(),
					scales.getModel(), 
					scales.getNumber(), 
					scales.getPort(),
					scales.getClass().getSimpleName()
				);
			}
		} catch (Exception e) {
			log.error("Error occurs while load to scales", e);
			throw new EJBException(e);
		}
	}
	
	private void loadToScales(Scales scales) {
		traceLoadToScales(scales);
		String scalesInfo = "[Model: " + scales.getModel() + "; Number: " + scales.getNumber() + "]";
		if (log.isInfoEnabled()) {
			log.info("Start loader for Scales[Model: {}; Number: {}; Port: {}; Class: {}]", 
				scales.getModel(), 
				scales.getNumber(), 
				scales.getPort(),
				scales.getClass().getSimpleName()
			);
		}
		// The ClearPLU pass always runs before the LoadPLU pass, and each pass queries its own
		// links.
		for (LinkPLUtoScales.ActionType at : new LinkPLUtoScales.ActionType[] {ActionType.ClearPLU, ActionType.LoadPLU}) {
			long stopWatch = System.currentTimeMillis();
			List<LinkPLUtoScales> links = getLinksForSending(scales.getScalesCode(), at);
			// Any action other than ClearPLU is labelled as loading.
			log.trace("[{}] links for {} were detected", links.size(), ActionType.ClearPLU.equals(at) ? "UNLOADING" : "LOADING");
			if (!links.isEmpty()) {
				long interimStopWatch = System.currentTimeMillis();
				// processLinks works on the links set just before it, so these two calls must stay
				// in this order.
				scales.setLinksForLoading(links);
				scales.processLinks();
				log.trace("it took {} [ms] to {} PLUes", System.currentTimeMillis() - interimStopWatch, ActionType.ClearPLU.equals(at) ? "UNLOAD" : "LOAD");
				interimStopWatch = System.currentTimeMillis();
				// Each link is merged back inside the timeout's transaction, so whatever the
				// Scales object changed on the links is persisted; if an exception is thrown, the
				// transaction is rolled back.
				for (LinkPLUtoScales link : links) {
					em.merge(link);
				}
				log.trace("it took {} [ms] to merge updated links into the DB", System.currentTimeMillis() - interimStopWatch);
				if (log.isInfoEnabled()) {
					log.info("[{}] PLUes were {} the scales [{}]; it took {} [ms]", 
							links.size(), 
							ActionType.ClearPLU.equals(at) ? "UNLOADED (cleared) from" : "LOADED into",
							scalesInfo,
							System.currentTimeMillis() - stopWatch);	
				}
			}
		}
	}
	
	private List<LinkPLUtoScales> getLinksForSending(String scalesCode, ActionType actionType) {
		long stopWatch = System.currentTimeMillis();
		log.trace("entering getLinksForSending(String, ActionType). The arguments are: scalesCode [{}], actionType [{}]", scalesCode, actionType);
		Query query = em.createNamedQuery("get-plue-to-scales-links-by-scale-and-action-type");
		query.setParameter("action_type", actionType);
		query.setParameter("scales_code", scalesCode);
		List<LinkPLUtoScales> result = query.getResultList();
		// A null result becomes an empty list, so callers can use size() and isEmpty() without a
		// null check.
		if (result == null) {
			result = Collections.emptyList();
		}
		log.trace("leaving getLinksForSending(String, ActionType). The result size is: {}; it took {} [ms]", result.size(), System.currentTimeMillis() - stopWatch);
		return result;
	}
	
	private void traceLoadToScales(Scales scales) {
		// Returns early unless trace is enabled, so the text is built only when it will be logged.
		if (!log.isTraceEnabled()) {
			return;
		}
		StringBuilder s = new StringBuilder();
		s
			.append("Loader for scales:")
			.append("\n\tThread: ID=")
			.append(Thread.currentThread().getId())
			.append(", Name=")
			.append(Thread.currentThread().getName())
			.append(", Priority=")
			.append(Thread.currentThread().getPriority())
			.append(", System hash=")
			.append(System.identityHashCode(Thread.currentThread()));
		s
			.append("\n\tLoaderService: Class=")
			.append(this.getClass().getSimpleName())
			.append(", System hash=")
			.append(System.identityHashCode(this));
		s
			.append("\n\tScales: Model=")
			.append(scales.getModel())
			.append(", Number=")
			.append(scales.getNumber())
			.append(", Port=")
			.append(scales.getPort());
		log.trace(s.toString());
	}

	@Override
	public TimerService getTimerService() {
		return timerService;
	}

	@Override
	public Logger getLogger() {
		return log;
	}

	@Override
	public ConfigurationManagerLocal getConfigManager() {
		return null;
	}
	
}
