/*
 * Builds the list of weight products to send to scales, with up to three portions per request:
 * products loaded on scales that must be removed, products ready to be loaded, and loaded products
 * whose prices or barcodes changed. The public entry reads the tech-process settings, runs the
 * three queries against a start-price moment shifted by the configured delay, then turns each
 * product into a value object holding per-department prices, barcodes that match the type's
 * prefixes, the group chain and texts from plugin properties. Conversion sets the sentToScales
 * flags of prices and barcodes and merges them in the caller's transaction. The queries read those
 * flags on later calls, so the flags carry state from one request to the next. Portion size and
 * the price-3/4 switches are read from configuration in init.
 */
package ru.vallera.scales.products.exporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.PluginProperty;
import ru.vallera.pos.catalog.billets.BarcodeEntityBillet;
import ru.vallera.pos.catalog.billets.DepartEntityBillet;
import ru.vallera.pos.catalog.billets.GroupEntityBillet;
import ru.vallera.pos.catalog.billets.PriceEntityBillet;
import ru.vallera.pos.catalog.billets.ProductEntityBillet;
import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.scales.products.exporter.vo.PLUNumberBindingWithScalesVO;
import ru.vallera.scales.products.exporter.vo.ScalesBarcodeVO;
import ru.vallera.scales.products.exporter.vo.ScalesDepartProductVO;
import ru.vallera.scales.products.exporter.vo.ScalesGroupVO;
import ru.vallera.scales.products.exporter.vo.ScalesProductVO;
import ru.vallera.setretailx.products.ProductTTSettingsEntity;
import ru.vallera.setretailx.products.configuration.ProductsConfigurationManagerLocal;
import ru.vallera.setretailx.products.vo.ProductTypePluginVO;
import ru.vallera.setretailx.products.vo.producttype.PluginPropertyVO;
import ru.vallera.setretailx.products.vo.producttype.ProductTypeProvider;

/**
 * Stateless local bean whose public methods are init, run by the container after injection, and
 * getScalesProducts; the rest are helpers for the query and conversion steps.
 */
@Local(ScalesProductsExporter.class)
@Stateless(name = "SET/ScalesProductsExporterBean")
public class ScalesProductsExporterBean implements ScalesProductsExporter {

	private static final Logger log = LoggerFactory.getLogger(ScalesProductsExporterBean.class);
	/**
	 * Portion used when the configured size is missing or cannot be parsed; each of the three
	 * fetches is capped at this many products.
	 */
	private static final int PRODUCT_PORTION_SIZE_DEFAULT_VALUE = 100;
	private static final String PROP_GOODS_SENDING_FORSCALES_PORTION_SIZE = "goods.sending.forscales.portion.size";
	private static final String PROP_SEND_PRICE3_TO_SCALES = "send.price3.to.scales";
    private static final String PROP_SEND_PRICE4_TO_SCALES = "send.price4.to.scales";
    /**
     * Static, so the value written by any instance's init is seen by all instances;
     * Boolean.valueOf yields false for null or any text other than "true" ignoring case, so a
     * missing property leaves price 3 off.
     */
    private static boolean canSendPrice3ToScales = false;
    private static boolean canSendPrice4ToScales = false;
    /**
     * Minutes; used when the settings row has no delay of its own.
     */
    private static final long DEFAULT_SENDING_TO_SCALES_DELAY_VALUE = 60;

	/**
	 * Bound to the weightProductClasses query parameter, so products of any other plugin class are
	 * never selected by the update or load queries.
	 */
	private static final List<String> weightProducts = Arrays.asList(new String[] {
			"ru.vallera.pos.catalog.billets.ProductPieceWeightEntityBillet",
			"ru.vallera.pos.catalog.billets.ProductWeightEntityBillet"
		});

	/**
	 * Compared with Long.equals against PriceEntityBillet.getNumber(): numbers 1 and 3 compete for
	 * the regular price, numbers 2, 3 and 4 for the ex-price, and 3 and 4 only take part when
	 * switched on.
	 */
	private static final Long PRICE_NUMBER_1 = Long.valueOf(1);
	private static final Long PRICE_NUMBER_2 = Long.valueOf(2);
    private static final Long PRICE_NUMBER_3 = Long.valueOf(3);
    private static final Long PRICE_NUMBER_4 = Long.valueOf(4);
	/**
	 * Key under which getPluginsWithProperties stores the barcode prefixes of the weight product
	 * type.
	 */
	private static final String PRODUCT_WEIGHT_ENTITY_CLASS_NAME = "ru.vallera.pos.catalog.billets.ProductWeightEntityBillet";

	// FROZEN PROPERTIES NAMES
	private static final String GOOD_FOR_HOURS = "good-for-hours";
	private static final String GOOD_FOR_DAYS = "good-for-days";
	private static final String MANUAL_WEIGHT = "manual-weight";
	private static final String FOOD_VALUE = "food-value";
	private static final String COMPOSITION = "composition";
	private static final String STORAGE_CONDITIONS = "storage-conditions";
	private static final String PRODUCER = "producer";
	private static final String BAR_CODE_SCALES = "bar-code-scales";
	private static final String DATE_OF_MANUFACTURE = "date-of-manufacture";

	@PersistenceContext(unitName = "set")
	private EntityManager em;

	@EJB
	private ProductTypeProvider productTypeProvider;

    @EJB
    private ProductsConfigurationManagerLocal configurationManager;

	/**
	 * Overwritten in init when the configuration value parses; otherwise stays at the default.
	 */
	private int portionSize = PRODUCT_PORTION_SIZE_DEFAULT_VALUE;

	private int getPortionSize() {
		return portionSize;
	}

	@PostConstruct
	public void init() {
		try {
            // Integer.valueOf throws on a null or non-numeric value and the catch keeps the
            // default of 100; a zero or negative value is accepted here and makes every fetch
            // return an empty list.
            portionSize = Integer.valueOf(configurationManager.getPropertyByName(PROP_GOODS_SENDING_FORSCALES_PORTION_SIZE));
		} catch (Exception e) {
			log.error(String.format("Cannot parse '%s'", PROP_GOODS_SENDING_FORSCALES_PORTION_SIZE), e);
		}
		try {
            canSendPrice3ToScales = Boolean.valueOf(configurationManager.getPropertyByName(PROP_SEND_PRICE3_TO_SCALES));
		} catch (Exception e) {
			log.error(String.format("Cannot parse '%s'", PROP_SEND_PRICE3_TO_SCALES), e);
		}
		try {
            canSendPrice4ToScales = Boolean.valueOf(configurationManager.getPropertyByName(PROP_SEND_PRICE4_TO_SCALES));
		} catch (Exception e) {
			log.error(String.format("Cannot parse '%s'", PROP_SEND_PRICE4_TO_SCALES), e);
		}
	}

    /**
     * MANDATORY means the caller must already run a transaction, otherwise the container refuses
     * the call; the conversion merges flag changes into that transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
	public List<ScalesProductVO> getScalesProducts() {

		// Stays null until products are found, and is replaced by an immutable empty list before
		// returning.
		List<ScalesProductVO> result = null;
		long stopWatch = System.currentTimeMillis();
		log.trace("Entering getScalesProducts()");

		boolean sendToScalesEnabled = false;
		long sendToScalesDelay = DEFAULT_SENDING_TO_SCALES_DELAY_VALUE;
		// read the scales sending settings from the TT settings
        Query q = em.createNamedQuery("get-tech-process-settings");
		@SuppressWarnings("unchecked")
		List<ProductTTSettingsEntity> setts = q.getResultList();
		if (setts != null && !setts.isEmpty()) {
			if (setts.size() > 1)
				log.error("The DB is INCONSISTENT: several [{}] product TT settings were detected! The first [arbitrary!] one [{}] will be threated as the genuine one...", setts.size(), setts.get(0));
			// With several settings rows the first returned one is used, and its order depends on
			// the query.
			ProductTTSettingsEntity setting = setts.get(0);
			if (null != setting && null != setting.getSendingToScalesDelay() )
				sendToScalesDelay = setting.getSendingToScalesDelay();
			// Without a settings row, or with sending switched off, the method skips all queries
			// and returns an empty list.
			sendToScalesEnabled = null != setting && setting.isSendingToScalesEnabled();
		}
		else {
			log.warn("goods Tech process settings were not detected in the DB! An empty list of goods to send to scales will be returned!");
		}

		if ( sendToScalesEnabled ) {

			// get first X products to unload

			// get first X products to load

			// get first X products which already exist on the scales and to be updated

			List<ProductEntityBillet> goodsToUnloadFromScales = getProductsToUnload(getPortionSize());
			Date startPriceDate = new Date();
			// Example: with a delay of 60 the start moment is now plus 3,600,000 ms, so prices
			// starting within the next hour already count as current for the load and update
			// queries.
			startPriceDate.setTime(startPriceDate.getTime() + TimeUnit.MINUTES.toMillis(sendToScalesDelay));
			if (log.isTraceEnabled()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				log.trace("start price time was set to: [{}]", sdf.format(startPriceDate));
			}
			// The load and update fetches both use the shifted moment; the unload fetch judges
			// dates against the current moment.
			List<ProductEntityBillet> goodsToLoadToScales = getProductForScalesModule(startPriceDate, getPortionSize());
			List<ProductEntityBillet> goodsToUpdateInScales = getProductForUpdateInScales(getPortionSize(), startPriceDate);

			// merge all lists in the "products" one
			List<ProductEntityBillet> products = new ArrayList<>(goodsToUnloadFromScales);
			products.addAll(goodsToLoadToScales);
			products.addAll(goodsToUpdateInScales);

			if (!products.isEmpty()) {
				result = new ArrayList<ScalesProductVO>(products.size());
				Map<String, List<PluginPropertyVO>> pluginsWithProperties = getPluginsWithProperties();
				List<DepartEntityBillet> allDepartments = getDepartmentsOfStatus(99);

				log.trace("{} departments were found...", allDepartments.size());
				for (ProductEntityBillet peb : products) {
					ScalesProductVO sp = null;
					// A product from the unload list gets a value object with only its code;
					// removing it from that list means a second copy coming from the load or
					// update list is converted fully rather than unloaded again.
					if (goodsToUnloadFromScales.contains(peb)) {
						sp = new ScalesProductVO();
						sp.setProductCode(peb.getMarkingOfTheGood());
						goodsToUnloadFromScales.remove(peb);
						// Marks that the same product also appears later in this result for
						// loading or updating, since the unload entries come first in the merged
						// list.
						if (goodsToLoadToScales.contains(peb) || goodsToUpdateInScales.contains(peb))
							sp.setAlreadyExists(true);
					} else {
						// Full conversion; this call merges price and barcode flags as a side
						// effect.
						sp = getScalesWeightProduct(peb, sendToScalesDelay, allDepartments, pluginsWithProperties);
					}
					if (sp != null) {
						result.add(sp);
					}
				}

				log.trace("{} weight products were created for sending to scales...", result.size());
			}
			else {
				log.trace("No products to send to scales were found ... this time!");
			}
		}
		else {
			log.warn("according to the TT setting the Scales Module is disabled. So, why this request was made? An empty list of goods to send to scales will be returned!");
		}

		// Reached when sending is disabled, no settings exist, or all three fetches came back
		// empty.
		if (result == null)
			result = Collections.emptyList();

		log.trace("Leaving getScalesProducts(). The result size is: {}; it took {} [ms]", result.size(), System.currentTimeMillis() - stopWatch);

		return result;
	}

	/**
	 * Возвращает весовые товары, по которым изменились цены или штрих-коды и которые нужно заново отправить на весы.
	 */
	@SuppressWarnings("unchecked")
	private List<ProductEntityBillet> getProductForUpdateInScales(int maxResult, Date startPriceDate) {

		// Stays an empty list when maxResult is not positive, so no query runs in that case.
		List<ProductEntityBillet> result = new ArrayList<>();
		long stopWatch = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			log.trace("entering getProductForUpdateInScales(int, Date). The arguments are: price-start-date [{}], maxResults [{}]"
					, null == startPriceDate ? "(NULL)" : String.format("%1$tF %1$tT.%1$tL", startPriceDate)
					, maxResult);
		}

		if (maxResult > 0) {
			// Price 2 is always checked and price 1 never is; 3 and 4 are added only when their
			// switches are on, matching the numbers that price selection may send.
			Set<Long> validPriceNumbers = new HashSet<>();
			validPriceNumbers.add(PRICE_NUMBER_2);
			if (canSendPrice3ToScales)
				validPriceNumbers.add(PRICE_NUMBER_3);
            if (canSendPrice4ToScales)
                validPriceNumbers.add(PRICE_NUMBER_4);

			// Picks distinct non-deleted weight products of the given status that no likond record
			// hides at the current moment, and that have either a price to resend or a barcode to
			// resend. A price qualifies when it is already sent but is now zero or outside its
			// window at startPriceDate, or when it is unsent, positive and inside that window
			// while a positive price 1 is also inside it. A barcode qualifies when it is priceless
			// and either deleted but unsent or sent but not deleted, or priced and either sent but
			// outside its window at the current moment or deleted, or unsent and inside it.
			Query q = em.createQuery(
					"SELECT distinct pe FROM " +
							"ProductEntityBillet pe, IN(pe.prices) price, IN(pe.barcodes) barcode " +
					"WHERE " +
							"pe.status = :status AND " +
							"(pe.pluginFullClassName IN (:weightProductClasses)) AND " +
							"pe.deleted = FALSE AND " +
							"(NOT EXISTS (SELECT likond " +
								"FROM LikondEntity AS likond " +
								"WHERE pe.erpCode = likond.marking AND " +
									"((likond.beginDate IS NOT NULL AND likond.beginDate > :date) OR " +
										"(likond.endDate IS NOT NULL AND likond.endDate < :date)" +
									")" +
			                    ") " +
			                ") " +
			                " AND (" +
			                "(price.number IN(:validPriceNumbers) " +
			                " AND ( " +
			                "(  price.sentToScales = true " +
			                " AND  ( price.price = 0 OR (price.beginDate IS NOT NULL AND price.beginDate > :startPriceDate)" +
			                " OR (price.endDate IS NOT NULL AND price.endDate < :startPriceDate)) ) "
			                + " OR ("
			                + " (price.sentToScales IS NULL OR price.sentToScales = false) "
			                + " AND  (price.price > 0 AND (price.beginDate IS NULL OR price.beginDate < :startPriceDate) AND (price.endDate IS NULL OR price.endDate > :startPriceDate))"
			                + " AND  EXISTS(SELECT pr FROM pe.prices pr WHERE pr.number = 1 AND pr.price > 0 "
			                + " AND (pr.beginDate IS NULL OR pr.beginDate < :startPriceDate) "
			                + " AND (pr.endDate IS NULL OR pr.endDate > :startPriceDate) ) ) "
			                + ")) OR "
			                + "(( barcode.price IS NULL "
			                + "AND (( barcode.sentToScales = FALSE AND barcode.deleted = TRUE) "
			                + "OR ( barcode.sentToScales = TRUE AND barcode.deleted = FALSE) ) "
			                + " ) "
			                +
			                " OR ( barcode.price IS NOT NULL AND " +
			                "((barcode.sentToScales = TRUE " +
			                " AND ((barcode.beginDate IS NOT NULL AND barcode.beginDate > :date) " +
			                "OR (barcode.endDate IS NOT NULL AND barcode.endDate < :date) OR barcode.deleted = TRUE)) " +
			                "OR (barcode.sentToScales = FALSE " +
			                " AND (barcode.beginDate IS NULL OR barcode.beginDate < :date) " +
			                "AND (barcode.endDate IS NULL OR barcode.endDate > :date))))) " +
			                ")");

			q.setParameter("weightProductClasses", weightProducts);
			q.setParameter("status", 99);
			// :date is the current moment and :startPriceDate the shifted one; barcode and likond
			// windows are judged against the first, price windows against the second.
			q.setParameter("date", new Date());
			q.setParameter("startPriceDate", startPriceDate);
			q.setParameter("validPriceNumbers", validPriceNumbers);
			// Caps the distinct products returned, not the joined rows.
			q.setMaxResults(maxResult);
			result = q.getResultList();
		}

		// Only a null from the provider reaches this; the raw empty list is immutable.
		if (result == null)
			result = Collections.EMPTY_LIST;

		log.trace("leaving getProductForUpdateInScales(int, Date). The result size is: {}; It took {} [ms] to process the request", result.size(), System.currentTimeMillis()-stopWatch);

		return result;
	}

	/**
	 * Wraps the unload query; a non-positive size yields an empty list without touching the
	 * database.
	 */
	private List<ProductEntityBillet> getProductsToUnload(int maxResults) {

		List<ProductEntityBillet> invalidProducts = null;
		long stopWatch = System.currentTimeMillis();
		log.trace("entering getProductsToUnload(int). the argument is: maxResults: {}", maxResults);

		if (maxResults > 0) {
			invalidProducts = getAllInvalidLoadedScalesProduct(maxResults);
		} else {
			log.warn("getProductsToUnload(int): the \"maxResults\" argument is non-positive [{}]. So, nothing will be done!", maxResults);
		}

		if (null == invalidProducts)
			invalidProducts = Collections.emptyList();

		log.trace("leaving getProductsToUnload(int). The result size is: {}; it took {} [ms]", invalidProducts.size(), System.currentTimeMillis() - stopWatch);

		return invalidProducts;
	}

	@SuppressWarnings("unchecked")
	private List<ProductEntityBillet> getAllInvalidLoadedScalesProduct(int maxResult) {

		// DISTINCT is needed because the joins over PLUs, links and prices repeat a product once
		// per combination. A product qualifies only while its latest link, the one with the
		// highest id among links for its product code, is a LoadPLU action, meaning the last
		// recorded step loaded it onto scales; the conditions after that decide whether it must
		// now be removed. All dates are compared with the current moment, not the shifted one.
		return em.createQuery(
				"SELECT DISTINCT product " +
				" FROM ProductEntityBillet AS product , ScalesProductEntity AS scalesprod LEFT JOIN scalesprod.plues plu " +
						" LEFT JOIN plu.linkPLUtoScales link  LEFT JOIN product.prices price " +
				" WHERE product.markingOfTheGood = scalesprod.productCode " +
				" AND link.actionType = :loadAction" +
				" AND link.id = (SELECT MAX(l.id) FROM LinkPLUtoScales l WHERE l.plu.product.productCode = product.markingOfTheGood)" +
				" AND ((product.deleted = TRUE) OR  (" +
							// товар скрыт в ERP
						"EXISTS (SELECT likond FROM LikondEntity AS likond" +
								" WHERE product.erpCode = likond.marking AND " +
								"((likond.beginDate IS NOT NULL AND likond.beginDate > :date) OR " +
								"(likond.endDate IS NOT NULL AND likond.endDate < :date)))" +
						"  ) OR " +
						// по товару была отправлена цена №1
							" (price.sentToScales = TRUE AND price.number = 1 " +
								// цена №1 с недействующими границами
								" AND ((price.beginDate IS NOT NULL AND price.beginDate > :date) OR" +
								" (price.endDate IS NOT NULL AND price.endDate < :date) " +
								// цены нет или она "плохая" (null||0)
								" OR  ((price IS NULL OR price.price <= 0 )" +
								" AND ( price.endDate IS NULL OR price.endDate > :date )" +
								" AND ( price.beginDate IS NULL OR price.beginDate < :date ) ))" +
				" ))" ).setParameter("date", new Date()).setParameter("loadAction", LinkPLUtoScales.ActionType.LoadPLU).setMaxResults(maxResult).getResultList();
	}

	@SuppressWarnings("unchecked")
	private List<ProductEntityBillet> getProductForScalesModule(Date priceStartDate, int maxResults) {

		List<ProductEntityBillet> result = null;
		long stopWatch = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			log.trace("entering getProductForScalesModule(Date, int). The arguments are: price-start-date [{}], maxResults"
					, null == priceStartDate ? "(NULL)" : String.format("%1$tF %1$tT.%1$tL", priceStartDate)
					, maxResults);
		}

		if (maxResults > 0) {
			Query q = em.createNamedQuery("get-products-to-send-to-scales");
			q.setParameter("priceStartDate", priceStartDate);
			q.setParameter("date", new Date());
			q.setParameter("status", 99);
			q.setParameter("weightProductClasses", weightProducts);
			q.setMaxResults(maxResults);

			result = q.getResultList();
		}
		else {
			log.warn("getProductForScalesModule(Date, int): the \"maxResults\" argument is non-positive [{}]. So, nothing will be done!", maxResults);
		}

		if (null == result)
			result = Collections.emptyList();

		log.trace("leaving getProductForScalesModule(Date, int). The result size is: {}; It took {} [ms] to process the request", result.size(), System.currentTimeMillis()-stopWatch);

		return result;
	}

	private static final String PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME = "ru.vallera.pos.catalog.billets.ProductPieceWeightEntityBillet";
	private static final String BARCODE_MARKDOWN_PREFIX = "markdownPrefix";
	private static final String BARCODE_PREFIX = "prefix";
	private static final String BARCODE_ITEM_LENGTH = "itemLength";
	private static final String PLU_NUMBER = "plu-number";
	private static final String NAME_ON_SCALE_SCREEN = "name-on-scale-screen";
	private static final String DESCRIPTION_ON_SCALE_SCREEN = "description-on-scale-screen";
	/**
	 * Returns a map from plugin class name to that type's prefix properties, keyed only for the
	 * weight and piece-weight classes; types lacking a class name or id are skipped, and when
	 * several types share a class the last one read replaces earlier entries.
	 */
	private Map<String, List<PluginPropertyVO>> getPluginsWithProperties() {

		Map<String, List<PluginPropertyVO>> result = new HashMap<>();

		log.debug("entering getPluginsWithProperties()...");

//		Связывание применяется только для типов ProductWeightEntityBillet и ProductPieceWeightEntityBillet.
//		Для заданного типа выбираются свойства "markdownPrefix" и "prefix". Значение свойства используется
//		как префикс штрих-кода. Остальные свойства не учитываются.
//		У свойств "prefix" и "markdownPrefix" может быть дочернее свойство "itemLength" с длиной штрих-кода;
//		если оно не указано, подходят все коды, начинающиеся с префикса.

		for (ProductTypePluginVO p : productTypeProvider.getAllProductTypes().values()) {
			if (null != p && null != p.getClassName() && null != p.getId() && p.getClassName().equals(PRODUCT_WEIGHT_ENTITY_CLASS_NAME)) {
				List<PluginPropertyVO> properties = new ArrayList<>();
				for (PluginPropertyVO prop : p.getProperties()) {
					// Only the prefix keys are kept; their itemLength children stay attached and
					// are read later by isGoodForScales.
					if (null != prop && (BARCODE_MARKDOWN_PREFIX.equals(prop.getKey()) || BARCODE_PREFIX.equals(prop.getKey()) ) )
						properties.add(prop);
				}

				result.put(PRODUCT_WEIGHT_ENTITY_CLASS_NAME, properties);
			}

			if (null != p && null != p.getClassName() && null != p.getId() && p.getClassName().equals(PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME)) {
				List<PluginPropertyVO> properties = new ArrayList<>();
				for (PluginPropertyVO prop : p.getProperties()) {
					if (null != prop && (BARCODE_MARKDOWN_PREFIX.equals(prop.getKey()) || BARCODE_PREFIX.equals(prop.getKey()) ) )
						properties.add(prop);
				}

				result.put(PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME, properties);
			}
		}

		log.debug("leaving getPluginsWithProperties(). The result size is: " + result.size());

		return result;
	}

	@SuppressWarnings("unchecked")
	private List<DepartEntityBillet> getDepartmentsOfStatus(int status) {

		List<DepartEntityBillet> result = new LinkedList<>();
        Query q = em.createNamedQuery("get-departments-by-status");
		q.setParameter("status", status);

		result.addAll(q.getResultList());

		return result;
	}

	/**
	 * Builds one product's value object in steps: pick per-department prices and flag them, fall
	 * back to a barcode markdown when no regular price exists, stop early for deleted products or
	 * products without prices, then add fitting barcodes, the group chain and plugin-property
	 * texts. The returned object is never null; in the early exits it carries only the code and,
	 * for a deleted product, the deleted flag. Price and barcode flags are merged along the way
	 * even when the product is finally returned without barcodes.
	 */
	private ScalesProductVO getScalesWeightProduct(ProductEntityBillet product, long sendToScalesDelay, List<DepartEntityBillet> allDepartments, Map<String, List<PluginPropertyVO>> pluginsWithProperties) {

		ScalesProductVO result = new ScalesProductVO();
		long stopWatch = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			log.trace("entering getScalesWeightProduct(ProductEntityBillet, long, List, Map). The arguments are: product [marking: {}, simple-class: {}], sendToScalesDelay [{}], allDepartments [size: {}], pluginsWithProperties [size: {}]"
					, product.getMarkingOfTheGood()
					, product.getClass().getSimpleName()
					, sendToScalesDelay
					, allDepartments.size()
					, pluginsWithProperties.size());
		}

		result.setProductCode(product.getMarkingOfTheGood());

		Map<Long, ScalesDepartProductVO> depsMap = new HashMap<Long, ScalesDepartProductVO>();

		Set<PriceEntityBillet> prices = product.getPrices();
		// Also sets and merges sentToScales on every price whose number is enabled, so this call
		// must come before any check that could return early.
		Map<Long, Map<Long, PriceEntityBillet>> suitablePricesForFourNumbersForDepartment = getSuitablePricesForFourNumbersAndDepartments(prices, sendToScalesDelay);
		// Fills depsMap with one entry per department that has a usable price 1.
		setBasicPrice(depsMap, suitablePricesForFourNumbersForDepartment);

		if (!depsMap.isEmpty()) {
            // Runs only after basic prices exist, because setDiscountPrice only updates
            // departments already in the map.
            setDiscountPrice(depsMap, suitablePricesForFourNumbersForDepartment);
		}

		if (depsMap.isEmpty()) {
			log.trace("it seems that we have to send a markdown to scales...");
			// Copied into a new set before iterating; this markdown path runs only when no
			// department got a regular price.
			Set<BarcodeEntityBillet> barcodes = new HashSet<BarcodeEntityBillet>(product.getBarcodes());
			for (BarcodeEntityBillet barcode : barcodes) {
				// The first barcode that has a code and a price, is not yet sent, and has no begin
				// date or lies in the current period triggers the markdown fill.
				if (null != barcode && null != barcode.getCode() && null != barcode.getPrice() && (null == barcode.getSentToScales() || !barcode.getSentToScales()) && (null == barcode.getBeginDate() || isCurrentPeriod(barcode.getBeginDate(), barcode.getEndDate(), sendToScalesDelay))) {
					Date priceBeginDate = null;
					Date priceEndDate = null;
					Date exPriceBeginDate = null;
					Date exPriceEndDate = null;
					// Every price 1 and price 2 of the product is copied into its department
					// without checking dates or values; when a department has several of the same
					// number, the last one iterated overwrites the earlier ones.
					for (PriceEntityBillet pe : prices) {
						long priceValue = -1;
						long exPriceValue = -1;
						if (PRICE_NUMBER_1.equals(pe.getNumber())) {
							priceValue = pe.getPrice();
							priceBeginDate = pe.getBeginDate();
							priceEndDate = pe.getEndDate();
						} else if (PRICE_NUMBER_2.equals(pe.getNumber())) {
							exPriceValue = pe.getPrice();
							exPriceBeginDate = pe.getBeginDate();
							exPriceEndDate = pe.getEndDate();
						}
						if (priceValue != -1 || exPriceValue != -1) {
							ScalesDepartProductVO dep = depsMap.get(pe.getDepartment().getNumber());
							if (dep == null) {
								dep = new ScalesDepartProductVO();
								dep.setName(pe.getDepartment().getName());
								dep.setDepartId(1);
								dep.setNumber(pe.getDepartment().getNumber());
								depsMap.put(pe.getDepartment().getNumber(), dep);
							}
							if (priceValue != -1) {
								dep.setPrice(priceValue);
								dep.setPriceBeginDate(priceBeginDate);
								dep.setPriceEndDate(priceEndDate);
							}
							if (exPriceValue != -1) {
								dep.setExPrice(exPriceValue);
								dep.setExPriceBeginDate(exPriceBeginDate);
								dep.setExPriceEndDate(exPriceEndDate);
							}
						}
					}
					// Stops after the first qualifying barcode, since the department prices do not
					// depend on which barcode triggered them.
					break;
				}
			}
		}

		// A deleted product is reported with only its code and the deleted flag; barcodes and
		// groups are not processed.
		if (product.getDeleted() == true) {
			result.setDeleted(true);
			return result;
		}
		// No department prices means the object carries only the product code, with no departments
		// or barcodes.
		if (depsMap.size() < 1) {
			return result;
		}

		result.getDepartment().addAll(depsMap.values());

		// When the product's plugin class has no map entry the list is null, and isGoodForScales
		// then rejects every barcode of the product.
		List<PluginPropertyVO> properties = pluginsWithProperties == null ? new ArrayList<PluginPropertyVO> () : pluginsWithProperties.get(product.getPluginFullClassName());

		// Process barcodes
		for (BarcodeEntityBillet bcode : product.getBarcodes()) {

			// Only barcodes that match a type prefix, are not disabled for scales and are not
			// deleted are sent; isGoodForScales rejects a null barcode.
			if (isGoodForScales(bcode, properties) && (null == bcode.getScaleUsageDisabled() || !bcode.getScaleUsageDisabled()) && !bcode.isDeleted()) { // отправлять только пригодные для весов ШК

				// A priced barcode is sent and flagged true only when it has no begin date or is
				// in the current period; otherwise it is flagged false so the update query can
				// pick it up once its window opens.
				if (bcode != null && bcode.getCode() != null && bcode.getPrice() != null ) {
					if( bcode.getBeginDate() == null || isCurrentPeriod(bcode.getBeginDate(), bcode.getEndDate(), sendToScalesDelay)) {
						ScalesBarcodeVO scalesBarcode = new ScalesBarcodeVO();
						scalesBarcode.setBarcode(bcode.getCode());
						scalesBarcode.setDoNotSendToScales(bcode.isDoNotSendToScales());
						scalesBarcode.setPrice(bcode.getPrice());
						scalesBarcode.setPriceBeginDate(bcode.getBeginDate());
						scalesBarcode.setPriceEndDate(bcode.getEndDate());
						result.getBarcodes().add(scalesBarcode);

						bcode.setSentToScales(Boolean.TRUE);
						em.merge(bcode);
					}
					else {
						bcode.setSentToScales(Boolean.FALSE);
						em.merge(bcode);
					}
				}
				else if (bcode.getPrice() == null) {
					// A priceless barcode is always sent as code only; clearing a true flag here
					// matches the update query, which selects priceless barcodes that are sent but
					// not deleted.
					if (Boolean.TRUE.equals(bcode.getSentToScales())) {
						bcode.setSentToScales(false);
						em.merge(bcode);
					}
					result.getBarcodes().add(new ScalesBarcodeVO(bcode.getCode(), bcode.isDoNotSendToScales()));
				}
			}
			else {
				// Flagging a deleted, unsent barcode as sent takes a priceless one out of the
				// update query's deleted-and-unsent clause, so it stops selecting the product
				// again.
				if (bcode != null && bcode.isDeleted() && !Boolean.TRUE.equals(bcode.getSentToScales())) {
					bcode.setSentToScales(Boolean.TRUE);
					em.merge(bcode);
					log.debug("Mark barcode [code: {}] as sent to scales module. This barcode is invalid", bcode);
				}

				if (null != bcode) {
					if (log.isTraceEnabled())
						log.debug("****** This barcode [code: {}] of this product [marking: {}, name: {}] was found NOT fitting for the scales!"
								, bcode.getCode()
								, product.getMarkingOfTheGood()
								, product.getName());
				}
				else {
					if (log.isWarnEnabled())
						log.warn("A NULL was found in the list of bar-codes of the product [marking: {}, name: {}]"
								, product.getMarkingOfTheGood()
								, product.getName());
				}
			}
		}

		// Process groups
		if (!result.getBarcodes().isEmpty()) {
			// Groups are added from the product's own group outward through each super group to
			// the top, and only when at least one barcode is being sent.
			result.getGroups().add(getScalesGroupVO(product.getGroup()));
			GroupEntityBillet superGroup = product.getGroup().getSuperGroup();
			while (superGroup != null) {
				result.getGroups().add(getScalesGroupVO(superGroup));
				superGroup = superGroup.getSuperGroup();
			}

			List<PluginProperty> pluginProperties = product.getPluginProperties();
			result.setCertificationType(product.getCertificationType());

			List<PluginProperty> plugPropValues = getPluginProperty(pluginProperties, PLU_NUMBER);
			// Only the first plu-number property counts; a missing or unparsable value gives 0,
			// for example "abc" becomes 0.
			result.setPluNumber(parseIntWithDefValue(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "0", 0));

			plugPropValues = getPluginProperty(pluginProperties, NAME_ON_SCALE_SCREEN);
			String value = plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "";
			// A blank or missing screen name falls back to the product name, or to an empty string
			// when that is null too.
			if (value != null && value.trim().length() != 0) {
				result.setNameOnScaleScreen(value);
			} else {
				log.warn("The \"name-on-scale-screen\" plugin property is EMPTY! So, the name of the product will be sent as the description to scales!");
				result.setNameOnScaleScreen(product == null ? "" : (product.getName() == null ? "" : product.getName()));
			}

			plugPropValues = getPluginProperty(pluginProperties, DESCRIPTION_ON_SCALE_SCREEN);
			result.setDescriptionOnScaleScreen(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			// The piece-weight class is always manual weight; for other classes the property must
			// be exactly "true", case included.
			if (PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME.equals(product.getClass().getCanonicalName())) {
				result.setManualWeight(true);
			} else {
				plugPropValues = getPluginProperty(pluginProperties, MANUAL_WEIGHT);
				result.setManualWeight("true".equals(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "false"));
			}

			// Hours are read first and days second, so when both exist the days value and type
			// win; an unparsable value such as "12h" becomes 5.
			plugPropValues = getPluginProperty(pluginProperties, GOOD_FOR_HOURS);

			if ( plugPropValues.size() > 0 && plugPropValues.get(0).getValue() != null ) {
				result.setExpired(parseIntWithDefValue(plugPropValues.get(0).getValue(), 5));
				result.setExpiredType(ExpiredType.HOURS);
			}
			plugPropValues = getPluginProperty(pluginProperties, GOOD_FOR_DAYS);
			if ( plugPropValues.size() > 0 && plugPropValues.get(0).getValue() != null ) {
				result.setExpired(parseIntWithDefValue(plugPropValues.get(0).getValue(), 5));
				result.setExpiredType(ExpiredType.DAYS);
			}

			// Each text property is taken from its first occurrence, with an empty string when
			// absent.
			plugPropValues = getPluginProperty(pluginProperties, COMPOSITION);
			result.setPluMessageText(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			plugPropValues = getPluginProperty(pluginProperties, PRODUCER);
			result.setAlternativeText1(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			plugPropValues = getPluginProperty(pluginProperties, STORAGE_CONDITIONS);
			result.setAlternativeText2(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			plugPropValues = getPluginProperty(pluginProperties, FOOD_VALUE);
			result.setAlternativeText3(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			plugPropValues = getPluginProperty(pluginProperties, DATE_OF_MANUFACTURE);
			result.setAlternativeText4(plugPropValues.size() > 0 ? plugPropValues.get(0).getValue() : "");

			plugPropValues = getPluginProperty(pluginProperties, BAR_CODE_SCALES);

			// Each bar-code-scales value that passes the prefix check yields one binding per pair
			// of scales child and PLU grandchild; for example two scales children with three PLU
			// children each give six bindings, and unparsable numbers become 0.
			if (plugPropValues.size() > 0) {
				for (PluginProperty barCode : plugPropValues) {
					if (isGoodForScales(barCode.getValue(), properties)) {
						for (PluginProperty scales : barCode.getProperties()) {
							for (PluginProperty pluNumber : scales.getProperties()) {
								PLUNumberBindingWithScalesVO binding = new PLUNumberBindingWithScalesVO();
								binding.setBarCode(barCode.getValue());
								binding.setScalesNumber(parseIntWithDefValue(scales.getValue(), 0));
								binding.setPluNumber(parseIntWithDefValue(pluNumber.getValue(), 0));
								result.getPluNumToScales().add(binding);
							}
						}
					}
					else {
						if (log.isTraceEnabled())
							log.trace("****** This plugin property [\"" + BAR_CODE_SCALES + "\" - \"scales-number\" - \"plu-number-scales\" : {} - * - *] of this product [marking: {}, name: {}] was found NOT good to be sent to scales!"
									, barCode.getValue()
									, null == product? "(NULL)" : product.getMarkingOfTheGood()
									, null == product? "(NULL)" : product.getName());
					}
				}
			}
		} else
			log.warn("Product[CODE={}] has no valid barcodes", product.getMarkingOfTheGood());

		if (log.isTraceEnabled()) {
			log.trace("leaving getScalesWeightProduct(ProductEntityBillet, long,List, Map). The result is: ScalesProduct [code: {}, plu: {}]; it took {} [ms] to process the request"
					, result == null ? "(NULL)" : result.getProductCode()
					, result == null ? "(NULL)" : result.getPluNumber()
					, System.currentTimeMillis() - stopWatch);
		}
		return result;
	}

    /**
     * Groups prices by department number and then by price number, keeping one price per pair. A
     * price must have non-zero value and lie within its dates at the current moment; disabled
     * numbers 3 and 4 are skipped. Every accepted price is flagged sent and merged, and every
     * rejected one is flagged not sent.
     */
    private Map<Long, Map<Long, PriceEntityBillet>> getSuitablePricesForFourNumbersAndDepartments(Set<PriceEntityBillet> prices, long sendToScalesDelay) {

        log.trace("Enter into getSuitablePricesForFourNumbersAndDepartments method");
        // store<DepartmentNumber, store<PriceNumber, PriceEntityBillet>
        Map<Long, Map<Long, PriceEntityBillet>> priceStorage = new HashMap<>();
        for (PriceEntityBillet currentPrice : prices) {
            if (isPriceValidByDates(currentPrice) && currentPrice.getPrice() != 0) {
                // check and skip if price number 3 or 4 is disabled
                final Long number = currentPrice.getNumber();
                if ((PRICE_NUMBER_3.equals(number) && !canSendPrice3ToScales) || (PRICE_NUMBER_4.equals(number) && !canSendPrice4ToScales)) {
                    // Skipped prices are left untouched, so their sentToScales flag keeps its
                    // previous value.
                    continue;
                }
                final Long departmentNumber = currentPrice.getDepartment().getNumber();
                Map<Long, PriceEntityBillet> savedPricesInDepartment = priceStorage.get(departmentNumber);
                if (savedPricesInDepartment == null) {
                    Map<Long, PriceEntityBillet> depSetPrices = new HashMap<>();
                    depSetPrices.put(number, currentPrice);
                    priceStorage.put(departmentNumber, depSetPrices);
                } else {
                    PriceEntityBillet savedPrice = savedPricesInDepartment.get(number);
                    if (savedPrice == null) {
                        savedPricesInDepartment.put(number, currentPrice);
                    } else if (isCurrentPriceRather(currentPrice, savedPrice, sendToScalesDelay)) {
                        savedPricesInDepartment.put(number, currentPrice);
                    }
                }
                // Flagged even when this price lost to a saved one, so every accepted price counts
                // as sent, not only those that end up in the result.
                currentPrice.setSentToScales(true);
                em.merge(currentPrice);
                log.debug("setting this price [id: {}] as sent to scales", currentPrice.getId());
            } else {
                currentPrice.setSentToScales(false);
                em.merge(currentPrice);
            }
        }

        return priceStorage;
    }

	private boolean isPriceValidByDates(PriceEntityBillet currentPrice) {
		log.debug("Check price begin date : {} and end date : {}",currentPrice.getBeginDate(), currentPrice.getEndDate());
		// Both bounds are checked against the current moment, not the delayed one, and a null
		// bound leaves that side open.
		return isDateBeforeNow(currentPrice.getBeginDate()) && isDateAfterNow(currentPrice.getEndDate());
	}

	private boolean isDateBeforeNow(Date date) {
		Date now = new Date();
		boolean result = date == null || date.before(now);
		log.trace("begin date : {} is before now date: {} result -" + result, date, now);
		return result;
	}

	private boolean isDateAfterNow(Date date) {
		Date now = new Date();
		boolean result = date == null || date.after(now);
		log.trace("end date : {} is after now date: {} result -" + result, date, now);
		return result;
	}

	/**
	 * Decides whether currentPrice should replace savedPrice: a non-positive current price never
	 * does, an undated one always does, and a dated one must be in the current period. Between two
	 * dated prices, the one whose begin date is closer to now wins when both lie on the same side
	 * of now; otherwise the one that has already begun wins. Example: current began 10 minutes ago
	 * and saved 30 minutes ago, both differences are negative and 10 < 30, so current wins; if
	 * current begins in 5 minutes and saved began earlier, false is returned.
	 */
	private static boolean isCurrentPriceRather(PriceEntityBillet currentPrice, PriceEntityBillet savedPrice, long sendToScalesDelay) {

		if (currentPrice.getPrice() <= 0) {
			return false;
		}
		if (currentPrice.getBeginDate() == null) {
			return true;
		}
		if (!isCurrentPeriod(currentPrice.getBeginDate(), currentPrice.getEndDate(), sendToScalesDelay)) {
			return false;
		}
		// A saved price without a begin date won as a candidate, and a dated price does not replace it.
		if (savedPrice.getBeginDate() == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		long diffCurrentPrice = currentPrice.getBeginDate().getTime() - now;
		long diffSavedPrice = savedPrice.getBeginDate().getTime() - now;
		if ((diffCurrentPrice > 0 && diffSavedPrice > 0) || (diffCurrentPrice < 0 && diffSavedPrice < 0)) {
			return Math.abs(diffCurrentPrice) < Math.abs(diffSavedPrice);
		} else {
			// Also covers a difference of exactly zero, which returns false.
			return diffCurrentPrice < 0;
		}
	}

	/**
	 * Creates a department entry only for departments whose price map holds a price 1, and writes
	 * that department's chosen basic price into it.
	 */
	private void setBasicPrice(Map<Long, ScalesDepartProductVO> depsMap, Map<Long, Map<Long, PriceEntityBillet>> suitablePricesForFourNumbers) {
		for (Map<Long, PriceEntityBillet> pricesInDepartment : suitablePricesForFourNumbers.values()) {
			PriceEntityBillet price = getBasicPrice(pricesInDepartment);
			if (price != null) {
				ScalesDepartProductVO dep = getScalesDepartProductVO(depsMap, price);
				dep.setPrice(price.getPrice());
				dep.setPriceBeginDate(price.getBeginDate());
				dep.setPriceEndDate(price.getEndDate());
			}
		}
	}

	/**
	 * Without price 1 the department gets no basic price at all; otherwise the lower of prices 1
	 * and 3 wins, and a missing price 3 sorts last. Example: price 1 at 10000 and price 3 at 9000
	 * selects price 3.
	 */
	private PriceEntityBillet getBasicPrice(Map<Long, PriceEntityBillet> suitablePricesForFourNumbers) {
		if (suitablePricesForFourNumbers.get(PRICE_NUMBER_1) == null) {
			return null;
		}

		List<PriceEntityBillet> tempList = new ArrayList<>(2);
		tempList.add(suitablePricesForFourNumbers.get(PRICE_NUMBER_1));
		tempList.add(suitablePricesForFourNumbers.get(PRICE_NUMBER_3));
		return Collections.min(tempList, priceComparator);
	}

	/**
	 * Departments without a basic price entry are ignored, so an ex-price is never sent without a
	 * regular price.
	 */
	private void setDiscountPrice(Map<Long, ScalesDepartProductVO> depsMap, Map<Long, Map<Long, PriceEntityBillet>> suitablePricesForFourNumbers) {
		for (Map<Long, PriceEntityBillet> pricesInDepartment : suitablePricesForFourNumbers.values()) {
			PriceEntityBillet price = getDiscountPrice(pricesInDepartment);
			if (price != null) {
				ScalesDepartProductVO dep = depsMap.get(price.getDepartment().getNumber());
				if (dep != null) {
					dep.setExPrice(price.getPrice());
					dep.setExPriceBeginDate(price.getBeginDate());
					dep.setExPriceEndDate(price.getEndDate());
				}
			}
		}
	}

	/**
	 * Returns the lowest of prices 2, 3 and 4; when all three are absent the comparator keeps the
	 * null candidate and null is returned. Example: price 2 absent, price 3 at 9000 and price 4 at
	 * 8500 selects price 4.
	 */
	private PriceEntityBillet getDiscountPrice(Map<Long, PriceEntityBillet> suitablePricesForFourNumbers) {
		List<PriceEntityBillet> tempList = new ArrayList<>(3);
		tempList.add(suitablePricesForFourNumbers.get(PRICE_NUMBER_2));
		tempList.add(suitablePricesForFourNumbers.get(PRICE_NUMBER_3));
		tempList.add(suitablePricesForFourNumbers.get(PRICE_NUMBER_4));
		return Collections.min(tempList, priceComparator);
	}

	/**
	 * Looks up or creates the department entry keyed by department number; new entries get
	 * department id 1 and the department's name and number.
	 */
	private ScalesDepartProductVO getScalesDepartProductVO(Map<Long, ScalesDepartProductVO> depsMap, PriceEntityBillet price) {
		long departmentNumber = price.getDepartment().getNumber();
		ScalesDepartProductVO dep = depsMap.get(departmentNumber);
        if (dep == null) {
            dep = new ScalesDepartProductVO();
            dep.setName(price.getDepartment().getName());
            dep.setDepartId(1);
			dep.setNumber(departmentNumber);
			depsMap.put(departmentNumber, dep);
		}
		return dep;
	}

    /**
     * Orders by ascending price value with nulls after every non-null price, so Collections.min
     * picks a present price whenever one exists.
     */
    private static final Comparator<PriceEntityBillet> priceComparator = new Comparator<PriceEntityBillet>() {
		@Override
		public int compare(PriceEntityBillet o1, PriceEntityBillet o2) {
			if (o1 == null)
				return 1;
			if (o2 == null)
				return -1;
			long diff = o1.getPrice() - o2.getPrice();
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			return 0;
		}
	};

	/**
	 * Returns every property with exactly the given key, in list order; a null or empty list or a
	 * null name gives an empty list.
	 */
	private List<PluginProperty> getPluginProperty(List<PluginProperty> pluginProperties, String propName) {
		if (pluginProperties == null || pluginProperties.size() == 0 || propName == null) {
			return Collections.emptyList();
		}

		List<PluginProperty> result = new ArrayList<>();
		for (PluginProperty prop : pluginProperties) {
			if (propName.equals(prop.getKey())) {
				result.add(prop);
			}
		}
		return result;
	}

	/**
	 * The group id is always 1; only name and code come from the entity.
	 */
	private ScalesGroupVO getScalesGroupVO(GroupEntityBillet group) {
		ScalesGroupVO g = new ScalesGroupVO();
		g.setName(group.getName());
		g.setKod(group.getCode());
		g.setGroupId(1);
		return g;
	}

	/**
	 * Any exception, including a null input, yields the default value.
	 */
	private int parseIntWithDefValue(String value, int defValue) {
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			result = defValue;
		}
		return result;
	}

	private boolean isGoodForScales(BarcodeEntityBillet barCode, List<PluginPropertyVO> properties) {
		log.debug("entering isGoodForScales(BarcodeEntityBillet). The argument is: " + (barCode == null ? "IS NULL" : "is NOT null" ));

		// A barcode marked doNotSendToScales is rejected before its code is compared with any
		// prefix.
		return barCode != null && !barCode.isDoNotSendToScales() && isGoodForScales(barCode.getCode(), properties);
	}

	/**
	 * Accepts a code that starts with the non-blank value of one of the prefix properties, and,
	 * when that property has a positive itemLength child, also has exactly that length. Example:
	 * prefix "22" with itemLength "13" accepts "2212345678901", rejects a 12-character "22" code
	 * through this property, and then tries the remaining properties. A null or blank code or a
	 * null property list gives false.
	 */
	private boolean isGoodForScales(String barCode, List<PluginPropertyVO> properties) {
		boolean result = false;
		log.debug("entering isGoodForScales(String). The argument is : " + barCode);

		if (barCode != null && barCode.trim().length() != 0 && properties != null) {
			for (PluginPropertyVO pt : properties) {
				if (pt != null && pt.getValue() != null && pt.getValue().trim().length() != 0){
					if (barCode.startsWith(pt.getValue())) {
						int length = 0;
						for(PluginPropertyVO p : pt.getProperties()) {
							if(p != null && BARCODE_ITEM_LENGTH.equals(p.getKey()) && p.getValue() != null) {
								try {
									length = Integer.parseInt(p.getValue());
								}
								catch( NumberFormatException nfe ) {
									log.warn("NFE!", nfe);
								}
								// Stops at the first itemLength child even when parsing failed,
								// leaving length at 0 so the prefix alone decides.
								break;
							}
						}
						// A negative length matches neither branch, so the loop moves on to the
						// next property.
						if (length > 0 && barCode.length() == length) {
							result = true;
							break;
						}
						else if (length == 0) {
							result = true;
							break;
						}
					}
				}
			}
		} else {
			log.warn("The argument is EMPTY!");
		}

		log.debug("leaving isGoodForScales(String). The result is : " + result);
		return result;
	}

	private static boolean isCurrentPeriod(Date beginDate, Date endDate, long sendToScalesDelay) {
		// sendToScalesDelay is in minutes. beginDate must be non-null; callers check that first or
		// rely on it.
		long delay = TimeUnit.MINUTES.toMillis(sendToScalesDelay);
		// True when the period begins no later than now plus the delay and either has no end or
		// ends no earlier than now plus the delay. Example with a 60-minute delay: a begin 30
		// minutes ahead and an end 90 minutes ahead pass, but an end 45 minutes ahead fails.
		if((beginDate.getTime() - new Date().getTime() <= delay)
				&& (endDate == null || (endDate.getTime() - new Date().getTime() >= delay))) {
			return true;
		}
		return false;
	}
}
