/*
 * Periodically loads PLU data to scales. Each tick reloads the scales configuration, selects the
 * scales due for loading and builds loaders for them under the licence check. Scales that the
 * licence disables have their PLU links marked erroneous. Enabled scales with no new PLUs are kept
 * only if a test connection opens. The links of the remaining scales are marked in progress in one
 * update, and each scales object is then handed to the loader service. The overrides expose the
 * timer service, logger, configuration manager and service name to the AbstractTimerService base
 * class.
 */
package ru.vallera.scales.tech.sending;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.configuration.ConfigurationException;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.scales.tech.core.AbstractTimerService;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.scales.Scales;
import ru.vallera.setregister.HaspDataManagerLocal;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Сервис отправки данных на весы.
 */
@Startup
@Singleton(name = "SET/GoodsSenderToScales")
@DependsOn("SET/ScalesConfigurationManager/Tech")
public class GoodsSenderToScales extends AbstractTimerService {

	private static final Logger log = LoggerFactory.getLogger(GoodsSenderToScales.class);
	
	private static final String GOODS_SENDING_INTERVAL_DURATION = "goods.sending.interval.duration";

	// ================================== fields ================================

	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em;

	/** Injection resource */
	@Resource
	private TimerService timerService;

	/** ScalesConfigurationManager */
	@EJB
	private ScalesConfigurationManagerLocal config;

	/** ScalesLoaderService */
	@EJB
	private ScalesLoaderServiceLocal scalesLoaderService;

	@EJB
	private GuiScalesManagerLocal guiScalesManager;

	/** HaspDataManagerLocal */
	@EJB
	private HaspDataManagerLocal haspDataManager;

	// ================================== methods ===============================

	/** Starting service */
	@PostConstruct
	public void afterModuleDeploy() {
		// Timer creation is delegated to the inherited createTimerFromConfig, which is given the
		// name of the property that holds the sending interval.
		createTimerFromConfig(GOODS_SENDING_INTERVAL_DURATION);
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
		return config;
	}

	@Override
	public String getServiceName() {
		return "Loader goods to scales";
	}
	
	@Timeout
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void handleTimeout(Timer timer) {
		try {
			_handleTimeout();
		} catch (Throwable t) {
			log.error("@Timeout failed!", t);
			// Rethrowing after logging lets the container see the failure and roll back this
			// tick's transaction.
			throw t;
		}
	}

	private void _handleTimeout() {
		StopWatch sw = null;
		// Holds a start time in milliseconds only when debug logging is on. For example, 1234
		// elapsed milliseconds is logged as "1.23" seconds.
		Long stopWatch = null;
		if (log.isDebugEnabled()) {
			stopWatch = System.currentTimeMillis();
		}
		//
		try {
			// The configuration is reloaded on every tick, so changes to the module configuration
			// take effect without a restart; a load failure skips the whole tick.
			Configuration.loadConfiguration(config.getFullPathToModuleConfDir());
		} catch (ConfigurationException e) {
			log.error("Error occurs while load scales configuration", e);
			return;
		}
		if (stopWatch != null) {
			log.debug(String.format("it took %.2f [sec.] to load config",
					(double)(System.currentTimeMillis() - stopWatch) / 1000));
			stopWatch = System.currentTimeMillis();
		}
		//
		// ====================== получаем объекты конфигурации, к которым может быть подсоединено оборудование ========
		//
		List<ScalesVO> scales = getScalesList();
		if (stopWatch != null) {
			log.debug(String.format("it took %.2f [sec.] to extract scales to load plues to",
					(double)(System.currentTimeMillis() - stopWatch) / 1000));		
			stopWatch = System.currentTimeMillis();
		}
		//
		// ======================= создаем драйвера для работы с оборудованием ======================================
		//
		if (scales.isEmpty()) {
			log.trace("No scales");
			return;
		}
		// Splits the scales into enabled and disabled loaders using the licence data from
		// haspDataManager.
		ScalesMap scalesMap = Scales.initScalesLoader(scales, haspDataManager);
		if (stopWatch != null) {
			log.debug(String.format("scales map was extracted in %.2f [sec.]",
					(double)(System.currentTimeMillis() - stopWatch) / 1000));		
			stopWatch = System.currentTimeMillis();
		}

		// With no enabled loaders nothing can be sent, so this branch only records licence
		// violations or warns, then ends the tick.
		if(scalesMap.getEnabled().size() == 0) {
			//
			// активных драйверов нет, но могут быть неактивные
			//
			if (scalesMap.getDisabled().size() > 0) {
				sw = null;
				if (log.isDebugEnabled()) {
					sw = new StopWatch();
					sw.start();
				}
				log.info("License violation: HASP prohibited the use of any scales.");
				// The named query is created lazily on the first disabled scales and reused, with
				// only the scales_code parameter changed for each scales.
				Query query = null;
				for (ScalesVO vo : scales) {
					// Only scales the licence disabled get their links marked; codes missing from
					// the map are skipped.
					if (!scalesMap.isDisabled(vo.getCode())) continue;
					//
					// активных драйверов нет, но есть неактивнее
					// переводим линки в статус erroneous 
					//
					if (query == null) {
						query = em.createNamedQuery("mark-plu-to-scales-links-as-erroneous-because-of-hasp");
					}
					query.setParameter("scales_code", vo.getCode());
					int c = query.executeUpdate();
					log.trace("Scales[{}]: {} links marked as erroneous (LICENSE_VIOLATION)", 
							vo.getCode(), c);
				}
				if (sw != null) {
					sw.stop();
					log.debug("Update links as erroneus (license): {}", sw.toString());
				}
			} else {
				//
				// активных и неактивных драйверов нет
				//
				log.warn("WARNING!!! Couldn't find any drivers for loading scales.");
			}
			//
			// у нас нет активных драйверов, а значит грузить нам нечего -- всё, заканчиваем работу
			//
			return;
		}
		log.info("Created {} loaders to scales.", scalesMap.getEnabled().size());
		// Even when some loaders are enabled, the disabled scales still get their links marked
		// erroneous, so those links are not left pending.
		if (scalesMap.getDisabled().size() > 0) {
			// есть неактивные
			Query query = null;
			for (Scales s : scalesMap.getDisabled()) {
				// переводим линки в статус erroneous 
				if (query == null) {
					query = em.createNamedQuery("mark-plu-to-scales-links-as-erroneous-because-of-hasp");
				}
				query.setParameter("scales_code", s.getScalesCode());
				int c = query.executeUpdate();
				log.trace("Scales[{}]: {} links marked as erroneous (LICENSE_VIOLATION)", s.getScalesCode(), c);
			}
		}
		//
		// ======================= среди всех загрузчиков выберем на которых надо грузить ===========================
		//
		Set<String> scalesHavingNewPluesToLoad = new HashSet<>();
		Query q = em.createNamedQuery("get-scales-having-new-plues-to-load");
		List<String> list = q.getResultList();
		if (list != null) {
			for (String s : list) {
				// Null codes from the query are dropped so the contains check below compares real
				// codes only.
				if (s != null) {
					scalesHavingNewPluesToLoad.add(s);
				}
			}
		}
		log.debug(String.format("[%s] scales have new plues to load...", scalesHavingNewPluesToLoad.size()));
		// Entries are removed from the list returned by getEnabled through its iterator, so only
		// scales still worth loading remain for marking and loading.
		List<Scales> onlineScales = scalesMap.getEnabled();
		{
			for (Iterator<Scales> it = onlineScales.iterator(); it.hasNext(); ) {
				Scales s = it.next();
				
				if (s == null) {
					it.remove();
					continue;
				}
				// Scales with new PLUs are kept without a connection test. The others must open
				// successfully, or they are dropped, since they would have nothing new to receive
				// anyway.
				if (!scalesHavingNewPluesToLoad.contains(s.getScalesCode())) {
					// we need not just ping the scales but even to open them - there is no way around!!!!!
					if (!pingScales(s)) {
						log.warn(String.format("Nothing will be even attempted to send to scales [number: %s, port [%s]] beacuse it seems that they are not on-line AND they have no new PLUes to load!",
								s.getNumber(), s.getPort()));
						it.remove();
						continue;
					}
				}
			}
		}

		log.debug(String.format("Only [%s] on-line scales left to load PLUes to. About to create loaders for them...", onlineScales.size()));
		//--------------------------- mark links as "in process"-----------------------------------------
		{
			List<String> scalesToLoad = new LinkedList<>(); 
			for (Scales s : onlineScales) {
				if (s == null) continue;
				// Null codes are skipped so the scales_codes list parameter holds only real codes.
				if (s.getScalesCode() == null) continue;
				scalesToLoad.add(s.getScalesCode());
			}
			// The update runs only when at least one code is left.
			if (scalesToLoad.size() != 0) {
				Date timeSending = new Date();
				// 30*60*1000 = 1,800,000 ms, so the limit is the current time minus thirty
				// minutes; getScalesList uses the same window.
				Date timeSendingLimit = new Date(System.currentTimeMillis() - 30*60*1000); // 30 minutes
				Query query = em.createNamedQuery("mark-plu-to-scales-links-as-in-progress-for-scales");
				query.setParameter("time_sending", timeSending);
				query.setParameter("time_sending_limit", timeSendingLimit);
				query.setParameter("scales_codes", scalesToLoad);
				int c = query.executeUpdate();
				log.trace("{} links marked as inprocess for on-line scales having plues to load", c);
			}
		}
		//--------------------------------------------------------------------------------------------------
		int i = 0;
		for (Scales s : onlineScales) {
			// The second argument grows by 1000 per scales: three scales receive 1000, 2000 and
			// 3000, so their loads are staggered in that order.
			scalesLoaderService.load(s, 1000*(++i));
		}
	}

	/**
	 * @return true if the scales are CONNECTABLE!
	 */
	private boolean pingScales(Scales s) {
		// Returns true only if open succeeded. A CommunicationException on open yields false. Any
		// other error triggers a close attempt and is then rethrown.
		boolean result = false;
		try {
			s.open();
			result = true;
		} catch (CommunicationException ce) {
			result = false;
		} catch (Throwable e) {
			try {
				s.close();
			} catch (CommunicationException ce) {
				log.trace(String.format("Exception was caught while trying to close connection to scales [number: %s, port [%s]]. But that does not matter for now...",
						s.getNumber(), s.getPort()));
			}
			throw e;
		}
		// The connection is closed after both a successful and a failed open; close errors are
		// only logged at trace level and do not change the result.
		try {
			s.close();
		} catch (CommunicationException ce) {
			log.trace(String.format("Exception was caught while trying to close connection to scales [number: %s, port [%s]]. But that does not matter for now...",
					s.getNumber(), s.getPort()));
		} 
		return result;
	}

	private List<ScalesVO> getScalesList() {
		Query query = em.createNamedQuery("get-scales-to-reload-plues-to");
		// Passes a time thirty minutes back, the same window used when marking links in progress.
		query.setParameter("time_sending", new Date(System.currentTimeMillis() - 30*60*1000));
		List<String> codes = query.getResultList();
		List<ScalesVO> result;
		if (codes.isEmpty()) {
			result = Collections.emptyList();
		} else { 
			result = new ArrayList<ScalesVO>(codes.size()); 
			for (String scalesCode : codes) {
				ScalesVO vo = guiScalesManager.getScalesVO(scalesCode);
				// Codes with no matching scales object are skipped, so the result can be shorter
				// than the code list, and empty if none match.
				if (vo == null) {
					log.debug("No scales with code {}", scalesCode);
					continue;
				}
				result.add(vo);
			}
		}
		return result;
	}
	
}
