/*
 * Periodically checks the products exporter for weight products to send to scales and passes each
 * one, as an entity, to ScalesTechProcess along with the current scales list. The bean starts at
 * deployment after the configuration and register managers, and it schedules nothing when the
 * register manager reports centrum. Polling switches between two interval timers. When products
 * are found on the long timer, it switches to the short one. When nothing is found on the short
 * timer, it switches back to the long one.
 */
package ru.vallera.scales.tech.transport.processing;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.products.exporter.ScalesProductsExporter;
import ru.vallera.scales.products.exporter.vo.ScalesProductVO;
import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.setretailx.scales.ScalesVO;
import ru.vallera.setretailx.scales.utils.ValueObjectToEntityTransformer;

@Startup
@Singleton(name = "SET/ScalesGoodsProcessor")
@DependsOn({"SET/ScalesConfigurationManager/Tech","SET/RegisterManager"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ScalesGoodsProcessor{

	private final static Logger log = LoggerFactory.getLogger(ScalesGoodsProcessor.class);

	private final static String LONG_TIMER_NAME = "ScalesGoodsProcessorLong";
	private final static String SHORT_TIMER_NAME = "ScalesGoodsProcessorShort";

	private static final String PROP_GOODS_CHECKING_FORSCALES_LONG_INTERVAL_DURATION = "goods.checking.forscales.long.interval.duration";
	private static final String PROP_GOODS_CHECKING_FORSCALES_SHORT_INTERVAL_DURATION = "goods.checking.forscales.short.interval.duration";
	// Static and non-final, these defaults of 180000 ms and 60000 ms are overwritten from
	// configuration at deployment and stay in place when parsing fails.
	private static long LONG_TIMER_DURATION = 180000;
	private static long SHORT_TIMER_DURATION = 60000;

	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em;
	
	@Resource
	private TimerService timerService;
	
	@EJB
	private ScalesConfigurationManagerLocal configurationManager;
	
	@EJB
	private GuiScalesManagerLocal guiScalesManager;
	
	@EJB
	private ScalesProductsExporter scalesProductsExporter;
	
	@EJB
	private RegisterManagerLocal registerManager;
	
	@EJB
	private ScalesTechProcess techProcess;

	@PostConstruct
	public void afterModuleDeploy() {
		if(!registerManager.isItCentrum()){
			try {
				// Long.valueOf throws NumberFormatException on null or non-numeric text. If the
				// long value parses and the short one fails, the long value keeps its new setting
				// while the short value keeps its default. The catch logs only the property names.
				LONG_TIMER_DURATION = Long.valueOf(configurationManager.getPropertyByName(PROP_GOODS_CHECKING_FORSCALES_LONG_INTERVAL_DURATION));
				SHORT_TIMER_DURATION = Long.valueOf(configurationManager.getPropertyByName(PROP_GOODS_CHECKING_FORSCALES_SHORT_INTERVAL_DURATION));
			} catch (Exception e) {
				log.error(String.format("Cannot parse '%s' or '%s'",PROP_GOODS_CHECKING_FORSCALES_LONG_INTERVAL_DURATION,PROP_GOODS_CHECKING_FORSCALES_SHORT_INTERVAL_DURATION));
			}
			// The long timer is started even when parsing failed, using whatever durations are set
			// by then.
			startTimerLong();
		}
	}

	@Timeout
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void handleTimeout(Timer timer) {
		try {
			handleTimeout0(timer);
		} catch (Throwable t) {
			log.error("time-out failed!", t);
		}
	}
	
	private void handleTimeout0(Timer timer) {
		List<ScalesProductVO> newProductsVO = scalesProductsExporter.getScalesProducts();
		// A null list would throw here, and handleTimeout would catch and log it.
		if(newProductsVO.size() > 0){
			log.info("Find new weight products for sending to scales. Count: {}", newProductsVO.size());
			Collection<ScalesVO> scales = guiScalesManager.getScales();
			for(ScalesProductVO product : newProductsVO){
				ScalesProductEntity entity = ValueObjectToEntityTransformer.createEntityFromVO(product);
				// An exception on one product skips the remaining products and the timer switch
				// for this tick; the next tick handles them.
				Long id = techProcess.processProduct(entity, scales);
				log.info("Weight product[CODE={}] processing: success: id == {}", product.getProductCode(), id);
			}
			if(isTimerLong(timer)){
				// The old timer is cancelled before the new one is started, so only one polling
				// timer stays active.
				stopTimer();
				startTimerShort();
			}
		}else{
			if(!isTimerLong(timer)){
				stopTimer();
				startTimerLong();
			}
		}
	}
	
	private void stopTimer(){
		// Cancels every timer of this bean, not just the one that fired.
		Collection<Timer> timers = timerService.getTimers();
		for(Timer timer : timers){
			timer.cancel();
		}
		log.info("Timer stopped");
	}
	
	private void startTimerLong(){
		TimerConfig tc = new TimerConfig(LONG_TIMER_NAME, false);
		// The first timeout comes one interval after creation, then one comes every interval.
		// Because the timer is non-persistent, afterModuleDeploy has to recreate it after a
		// restart.
		timerService.createIntervalTimer(LONG_TIMER_DURATION, LONG_TIMER_DURATION, tc);
		log.info("Weight goods processor (for SET-Scale module) started with processing interval = {}ms", LONG_TIMER_DURATION);
	}
	
	private void startTimerShort(){
		TimerConfig tc = new TimerConfig(SHORT_TIMER_NAME, false);
		timerService.createIntervalTimer(SHORT_TIMER_DURATION, SHORT_TIMER_DURATION, tc);
		log.info("Weight goods processor (for SET-Scale module) started with processing interval = {}ms", SHORT_TIMER_DURATION);
	}
	
	private boolean isTimerLong(Timer timer){
		if(timer.getInfo() instanceof String){
			String tmName = (String)timer.getInfo();
			return tmName.compareTo(LONG_TIMER_NAME) == 0;
		}else{
			// A timer whose info is not a String counts as long. When products are found it is
			// replaced by the short timer; when none are found it is left running.
			return true; // по умолчанию считаем, что это длинный таймер
		}
	}
}
