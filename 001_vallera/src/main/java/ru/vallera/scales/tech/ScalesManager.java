/*
 * Stateless EJB that serves the scales screens. It lists products whose barcodes failed to bind to
 * scales and can delete those products or barcodes. It also lists the PLUs loaded to the scales of
 * a template, the scales with pending loads and their status, where a product is bound, and the
 * products a given scales failed to load, with localized reasons. Load and reload requests are
 * passed on to the links maker service. The not-bound listings share one row mapper, and the texts
 * use the server locale, which falls back to ru_RU.
 */
package ru.vallera.scales.tech;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.billets.ProductEntityBillet;
import ru.vallera.scales.tech.errors.xml.ScalesErrorsConnector;
import ru.vallera.scales.tech.resources.ResourceBundleWorker;
import ru.vallera.scales.tech.sending.LinksMakerForNewScalesLocal;
import ru.vallera.setretailx.products.common.ProductsException;
import ru.vallera.setretailx.products.vo.ScalesExtensionVO;
import ru.vallera.setretailx.products.vo.ShortProductVO_SF;
import ru.vallera.setretailx.register.GlobalServerVariables;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.setretailx.scales.BindingInfoVO;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.NotBindedProductsFilter;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.PluInfoVO;
import ru.vallera.setretailx.scales.ProductInfoVO;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.setretailx.scales.ScalesVO;
import ru.vallera.util.FormatUtil;
import ru.vallera.util.LocaleFactory;

@Stateless(name = "SET/ScalesManager/Tech")
public class ScalesManager implements ScalesManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(ScalesManager.class);
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000). A scales with pending items whose
     * last load is older than this is reported as offline.
     */
    private static final long MAX_PING_INTERVAL = 5 * 60 * 1000;

    /**
     * Runs both the JPQL/named queries and the native SQL below against the scales tables.
     */
    @PersistenceContext(unitName = "SET-SCALESTECH-PU")
    private EntityManager em;

    /**
     * Used only to resolve the scales that belong to a template in getLoadedProducts.
     */
    @EJB
    private GuiScalesManagerLocal guiScalesManager;

    /**
     * Receives the load and reload requests once the scales number has passed validation.
     */
    @EJB
    private LinksMakerForNewScalesLocal linksMakerForNewScalesService;

    /**
     * Source of the server locale for localized texts; each use checks it for null and falls back
     * to ru_RU.
     */
    @EJB
    private RegisterManagerLocal registerManager;

    /**
     * Appended to the scales model to name its error-text file, so model "M1" reads
     * "M1_errors.xml" from the scales config folder.
     */
    private static final String SCALES_ERROR_FILE_SUFFIX = "_errors.xml";

    /**
     * Makes one row per non-deleted scales that has links with actionType 0 and status 3. Each
     * left join rejoins the same link row by id under an extra condition, so count(distinct)
     * counts the matching links within the group. Column order (id, number, template name, amount,
     * failed amount, latest load time, addressing, model) is read by index in
     * getScalesWithNotLoadedProducts.
     */
    private static final String QUERY_SCALES_WITH_NOT_LOADED_PRODUCTS = "select ss.id,\n"
            + "       ss.number,\n"
            + "       st.name,\n"
            + "       count(distinct sl2.id) as amount,\n"
            + "       count(distinct sl3.id) as failedamount,\n"
            + "       max(sl.timeloading),\n"
            + "       ss.addressing,\n"
            + "       ss.model\n"
            + "from scales_scales ss,\n"
            + "     scales_template st,\n"
            + "     scales_linktoplu lps\n"
            + "left join scales_linktoplu sl on (sl.id = lps.id and sl.status = 2)\n"
            + "left join scales_linktoplu sl2 on (sl2.id = lps.id and sl2.exceptiontype IN (2))\n"
            + "left join scales_linktoplu sl3 on (sl3.id = lps.id and sl3.exceptiontype IN (3, 4))\n"
            + "where lps.actionType = 0\n"
            + "  and lps.status = 3\n"
            + "  and lps.scales_code = ss.code\n"
            + "  and ss.scales_template_id = st.id\n"
            + "  and ss.deleted <> true\n"
            + "group by ss.id, ss.number, st.name, ss.addressing, ss.model";

    /**
     * Picks products that have a barcode row with a nonzero link_error, matched to the PLU row
     * carrying the same full barcode. The GROUP BY collapses duplicate joins. Columns 0..6 (code,
     * screen name, barcode, department name, price, product id, link_error) are read by index in
     * getProductInfoList.
     */
    private static final String QUERY_NOT_BINDED_PRODUCTS = "SELECT\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "FROM\n"
            + "   scales_plues sp,\n"
            + "   scales_productentity spe\n"
            + "INNER JOIN scales_productentity_barcodes spb ON spb.scales_productentity_id = spe.\"id\"\n"
            + "WHERE\n"
            + "   spb.link_error <> 0\n"
            + "AND spe.\"id\" = sp.id_product\n"
            + "AND sp.fullbarcode = spb.element\n"
            + "GROUP BY\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "ORDER BY\n"
            + "   sp.fullbarcode";

    /**
     * Same selection and column order as the unfiltered query, limited to one department number.
     */
    private static final String QUERY_NOT_BINDED_PRODUCTS_BY_DEPARTMENT = "SELECT\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "FROM\n"
            + "   scales_plues sp,\n"
            + "   scales_productentity spe\n"
            + "INNER JOIN scales_productentity_barcodes spb ON spb.scales_productentity_id = spe.\"id\"\n"
            + "WHERE\n"
            + "   spb.link_error <> 0\n"
            + "AND spe.\"id\" = sp.id_product\n"
            + "AND sp.department = :department_number\n"
            + "AND sp.fullbarcode = spb.element\n"
            + "GROUP BY\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "ORDER BY\n"
            + "   sp.fullbarcode";

    /**
     * Same selection and column order as the unfiltered query, limited to one product code.
     */
    private static final String QUERY_NOT_BINDED_PRODUCTS_BY_PRODUCT = "SELECT\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "FROM\n"
            + "   scales_plues sp,\n"
            + "   scales_productentity spe\n"
            + "INNER JOIN scales_productentity_barcodes spb ON spb.scales_productentity_id = spe.\"id\"\n"
            + "WHERE\n"
            + "   spb.link_error <> 0\n"
            + "AND spe.\"id\" = sp.id_product\n"
            + "AND spe.productcode = :product_code\n"
            + "AND sp.fullbarcode = spb.element\n"
            + "GROUP BY\n"
            + "   spe.productcode,\n"
            + "   spe.nameonscalescreen,\n"
            + "   sp.fullbarcode,\n"
            + "   sp.departmentName,\n"
            + "   sp.price,\n"
            + "   spe.\"id\",\n"
            + "   spb.link_error\n"
            + "ORDER BY\n"
            + "   sp.fullbarcode";

    @Override
    public void loadProductsToScales(String sessionId, Number scalesNumber) throws EJBException {
        // A null scales number or one below 1 is ignored silently, with no error to the caller;
        // the session id is only logged.
        if (scalesNumber == null || scalesNumber.longValue() < 1) {
            return;
        }
        log.trace("Request to load products to scales. Session: {}; scales number: {}",
                sessionId, scalesNumber);
        linksMakerForNewScalesService.loadProductsToScales(scalesNumber.longValue());
    }

    @Override
    public void reloadFailedProductsToScales(String sessionId, Number scalesNumber) throws EJBException {
        // Uses the same guard as loadProductsToScales: a null or non-positive number does nothing.
        if (scalesNumber == null || scalesNumber.longValue() < 1) {
            return;
        }
        log.trace("Request to reload products to scales. Session: {}; scales number: {}",
                sessionId, scalesNumber);
        linksMakerForNewScalesService.reloadFailedProductsToScales(scalesNumber.longValue());
    }

    @Override
    public List<ProductInfoVO> getFilteredNotBindedProducts(String sessionId, NotBindedProductsFilter filter) {
        // Filters are taken in priority order: product code, then a positive department id, then
        // the group value. With no usable filter the full list is returned. A department id of
        // zero or less with no other filter falls through to the full list.
        if (filter == null) {
            return getNotBindedProducts(sessionId);
        }
        if (filter.getDepartId() == null && filter.getProductGroupName() == null
                && filter.getProductCode() == null) {
            return getNotBindedProducts(sessionId);
        }

        if (filter.getProductCode() != null) {
            Query q = em.createNativeQuery(QUERY_NOT_BINDED_PRODUCTS_BY_PRODUCT);
            q.setParameter("product_code", filter.getProductCode());
            // Hibernate hint that loads the results read-only, so the persistence context does not
            // track them for changes.
            q.setHint("org.hibernate.readOnly", Boolean.TRUE);
            List<Object[]> rows = q.getResultList();
            if (rows.isEmpty()) {
                return Collections.emptyList();
            }
            return getProductInfoList(rows, null);
        } else if (filter.getDepartId() != null && filter.getDepartId().longValue() > 0) {
            Long departmentNumber = filter.getDepartId().longValue();
            Query q = em.createNativeQuery(QUERY_NOT_BINDED_PRODUCTS_BY_DEPARTMENT);
            q.setParameter("department_number", departmentNumber);
            q.setHint("org.hibernate.readOnly", Boolean.TRUE);
            List<Object[]> rows = q.getResultList();
            if (rows.isEmpty()) {
                return Collections.emptyList();
            }
            return getProductInfoList(rows, null);
        } else if (filter.getProductGroupName() != null) {
            Query q = em.createNativeQuery(QUERY_NOT_BINDED_PRODUCTS);
            q.setHint("org.hibernate.readOnly", Boolean.TRUE);
            List<Object[]> rows = q.getResultList();
            if (rows.isEmpty()) {
                return Collections.emptyList();
            }
            return getProductInfoList(rows, filter.getProductGroupName());
        } else {
            return getNotBindedProducts(sessionId);
        }
    }

    /**
     * Maps native rows into ProductInfoVO and runs one group query per row. A row is kept only
     * when the product has at least one group and, if groupCode is given, one of those groups has
     * that kod. So a product with no groups is dropped even from the unfiltered lists.
     */
    private List<ProductInfoVO> getProductInfoList(List<Object[]> rows, String groupCode) {
        Query qGroups = em.createQuery("select g.name, g.kod from ScalesGroupEntity as g "
                    + "where g.product.id = :product_id order by g.id");
        qGroups.setHint("org.hibernate.readOnly", Boolean.TRUE);
        // The default applies when registerManager is not injected or has no server locale.
        String locale = "ru_RU";
        if (null != registerManager) {
            if (null != registerManager.getServerLocale()) {
                locale = registerManager.getServerLocale();
            }
        }
        List<ProductInfoVO> result = new ArrayList<ProductInfoVO>(rows.size());
        for (Object[] row : rows) {
            ProductInfoVO vo = new ProductInfoVO();
            vo.setBarcode(String.valueOf(row[2]));
            vo.setDepartment(String.valueOf(row[3]));
            // Column 6 is link_error, parsed through its string form so any numeric JDBC type
            // works. It is compared with LinkErrorReason ordinals, so the stored values must
            // follow that enum's order. Any other nonzero value gets the generic "not bound" text.
            if (row.length >= 6 && Integer.valueOf(String.valueOf(row[6])) == ScalesBarcodeEntity.LinkErrorReason.SCALES_NOT_FOUND.ordinal()) {
                vo.setDescription(ResourceBundleWorker.getLocalValue("no_scales_were_found_to_bind_the_goods", LocaleFactory.getLocale(locale)));
            } else if (row.length >= 6 && Integer.valueOf(String.valueOf(row[6])) == ScalesBarcodeEntity.LinkErrorReason.PLU_DUPLICATED.ordinal()) {
                vo.setDescription(ResourceBundleWorker.getLocalValue("this_plu_is_used_to_load_other_goods", LocaleFactory.getLocale(locale)));
            } else {
                vo.setDescription(ResourceBundleWorker.getLocalValue("this_product_is_not_bound_to_any_one_scales", LocaleFactory.getLocale(locale)));
            }
            vo.setItem(String.valueOf(row[0]));
            vo.setName(String.valueOf(row[1]));
            // Price comes as a numeric column and is formatted as currency by FormatUtil from its
            // long value.
            long price = ((Number) row[4]).longValue();
            vo.setPrice(FormatUtil.formatCurrency(price));
            long productId = ((Number) row[5]).longValue();
            // The single group query is reused for each row with a new product id.
            qGroups.setParameter("product_id", productId);

            boolean isGroupOk = false;
            List<Object[]> groups = qGroups.getResultList();
            // For example, groups ordered by id ("Fish","10") and ("Frozen","20") give "Fish /
            // Frozen". A groupCode of "20" keeps the row and "30" drops it.
            if (groups.size() == 1) {
                vo.setGoodsGroupName(String.valueOf(groups.get(0)[0]));
                if (groupCode != null) {
                    if (groupCode.equals(groups.get(0)[1])) {
                        isGroupOk = true;
                    }
                } else {
                    isGroupOk = true;
                }
            } else if (groups.size() > 1) {
                StringBuilder s = new StringBuilder();
                for (Object[] rowg : groups) {
                    if (s.length() > 0) {
                        s.append(" / ");
                    }
                    s.append(rowg[0]);
                    if (groupCode != null) {
                        if (groupCode.equals(rowg[1])) {
                            isGroupOk = true;
                        }
                    } else {
                        isGroupOk = true;
                    }
                }
                vo.setGoodsGroupName(s.toString());
            }
            if (isGroupOk) {
                result.add(vo);
            }
        }
        return result;
    }

    @Override
    public List<ProductInfoVO> getNotBindedProducts(String sessionId) {
        Query q = em.createNativeQuery(QUERY_NOT_BINDED_PRODUCTS);
        q.setHint("org.hibernate.readOnly", Boolean.TRUE);
        List<Object[]> rows = q.getResultList();
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        return getProductInfoList(rows, null);
    }

    @Override
    public void deleteNotBindedProducts(String sessionId, List<String> productCodes) throws ProductsException {
        // A null or empty list does nothing. A code with no matching product is logged and
        // skipped, and every product sharing a code is removed.
        if (productCodes == null || productCodes.isEmpty()) {
            return;
        }
        log.trace("Request to delete not binded goods. Session: {}; goods count: {}", sessionId, productCodes.size());
        StopWatch sw = null;
        // The stopwatch is created only when debug logging is on, and both timing steps check it
        // for null.
        if (log.isDebugEnabled()) {
            sw = new StopWatch();
            sw.start();
        }

        // Built once and rebound for each code. The removals are applied when the persistence
        // context flushes.
        Query q = em.createQuery("select p from ScalesProductEntity as p where p.productCode = :product_code");
        for (String productCode : productCodes) {
            q.setParameter("product_code", productCode);
            List<ScalesProductEntity> products = q.getResultList();
            if (products.isEmpty()) {
                log.warn("No product with code {}", productCode);
            }
            for (ScalesProductEntity product : products) {
                em.remove(product);
            }
        }
        if (sw != null) {
            sw.stop();
            log.debug("Time spent on removing goods: {}", sw.toString());
        }
    }

    @Override
    public void deleteNotBindedBarCodes(String sessionId, List<ProductInfoVO> productInfoVO) throws ProductsException {
        if (productInfoVO == null || productInfoVO.isEmpty()) {
            return;
        }
        log.trace("Request to delete not binded barcodes. Session: {}; goods count: {}", sessionId, productInfoVO.size());
        StopWatch sw = null;
        if (log.isDebugEnabled()) {
            sw = new StopWatch();
            sw.start();
        }

        // The fetch join repeats the product once per barcode, so DISTINCT keeps each product
        // once.
        Query q = em.createQuery("SELECT DISTINCT p FROM ScalesProductEntity as p LEFT JOIN FETCH p.barcodes WHERE p.productCode = :product_code");
        for (ProductInfoVO productInfo : productInfoVO) {
            q.setParameter("product_code", productInfo.getItem());
            List<ScalesProductEntity> products = q.getResultList();

            if (products.isEmpty()) {
                log.warn("No product with code {}", productInfo.getItem());
            }
            for (ScalesProductEntity product : products) {
                // Iterates over a copy because the loop removes from the product's own barcode
                // collection.
                List<ScalesBarcodeEntity> barcodes = new ArrayList<>(product.getBarcodes());
                for (ScalesBarcodeEntity barcode : barcodes) {
                    if (barcode.getBarcode().equals(productInfo.getBarcode())) {
                        // The barcode is taken out of the owning collection and removed from the
                        // context, so the product is not left pointing at a removed entity.
                        product.getBarcodes().remove(barcode);
                        em.remove(barcode);
                        // Only the first barcode that matches is removed for this entry.
                        break;
                    }
                }
                // With LEFT JOIN FETCH this also catches a product that had no barcodes to begin
                // with.
                if (product.getBarcodes().isEmpty()) {
                    em.remove(product);
                }
            }
        }

        if (sw != null) {
            sw.stop();
            log.debug("Time spent on removing barcodes: {}", sw.toString());
        }
    }

    @Override
    public List<PluInfoVO> getLoadedProducts(String sessionId, Long scalesTemplateId) {
        // Collects the codes of all scales built on the template, then lists distinct PLU numbers
        // with product data for links that are loaded or failed. An unknown template or one with
        // no scales returns an empty list.
        List<ScalesVO> scales = guiScalesManager.getScalesByTemplateId(scalesTemplateId);
        if (scales == null || scales.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> scalesCodes;
        // The single-scales branch gives the same list as the general one without a transformer.
        if (scales.size() == 1) {
            scalesCodes = new ArrayList<String>(1);
            scalesCodes.add(scales.get(0).getCode());
        } else {
            scalesCodes = new ArrayList<String>(scales.size());
            // Commons Collections collect returns a new collection of the values the raw
            // Transformer produces, here each scales code.
            scalesCodes.addAll(CollectionUtils.collect(scales, new Transformer() {
                @Override
                public Object transform(Object o) {
                    ScalesVO s = (ScalesVO) o;
                    return s.getCode();
                }
            }));
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct p.number, pe.productcode, pe.nameonscalescreen, pe.descriptiononscalescreen").append('\n');
        sql.append("from scales_linktoplu lp, scales_plues p, scales_productentity pe").append('\n');
        sql.append("where lp.scales_code in (:scales_codes)").append('\n');
        sql.append("  and lp.id_plu = p.id").append('\n');
        sql.append("  and p.id_product = pe.id").append('\n');
        sql.append("  and (lp.status = :status_loaded or lp.status = :status_error)").append('\n');
        sql.append("order by p.number");

        Query q = em.createNativeQuery(sql.toString());
        // The code list is bound to the IN clause.
        q.setParameter("scales_codes", scalesCodes);
        // Statuses are passed as enum ordinals, so the stored status integers must match
        // LinkPLUtoScales.Status order.
        q.setParameter("status_loaded", LinkPLUtoScales.Status.LOADED.ordinal());
        q.setParameter("status_error", LinkPLUtoScales.Status.LOAD_ERROR.ordinal());

        List<Object[]> list = q.getResultList();

        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        List<PluInfoVO> result = new ArrayList<PluInfoVO>(list.size());
        for (Object[] array : list) {
            PluInfoVO p = new PluInfoVO();
            p.setNumber(((Number) array[0]).intValue());
            p.setProductCode(array[1] == null ? null : String.valueOf(array[1]));
            String nos = (array[2] == null ? null : String.valueOf(array[2]));
            int lnos = StringUtils.length(nos);
            String dos = (array[3] == null ? null : String.valueOf(array[3]));
            int ldos = StringUtils.length(dos);
            // If both names are set and equal, one is used. If they differ, they are joined with
            // no separator, so "Cheese" and "Gouda 45%" give "CheeseGouda 45%". If only one is
            // set, that one is used.
            if (lnos > 0 && ldos > 0) {
                if (nos.equals(dos)) {
                    p.setProductName(nos);
                } else {
                    p.setProductName(nos + dos);
                }
            } else {
                // When both are empty, both branches run and the screen name, set last, is what
                // stays.
                if (lnos == 0) {
                    p.setProductName(dos);
                }
                if (ldos == 0) {
                    p.setProductName(nos);
                }
            }
            result.add(p);
        }
        return result;
    }

    @Override
    public List<ScalesExtensionVO> getScalesWithNotLoadedProducts(String sessionId) throws ProductsException {
        List<ScalesExtensionVO> results = new LinkedList<>();
        // Taken once, so every row is measured against the same instant.
        Date now = new Date();
        log.debug("entering getScalesWithNotLoadedProducts(String).");

        Query query = em.createNativeQuery(QUERY_SCALES_WITH_NOT_LOADED_PRODUCTS);
        query.setHint("org.hibernate.readOnly", Boolean.TRUE);

        List<Object[]> resultList = query.getResultList();
        for (Object[] result : resultList) {
            ScalesExtensionVO scalesExtensionVO = new ScalesExtensionVO();
            // The casts assume the driver returns the bigint and count columns as BigInteger. A
            // null id or number becomes -1, and a null template name becomes a fixed placeholder
            // text.
            scalesExtensionVO.setId(result[0] != null ? ((BigInteger) result[0]).longValue() : -1);
            scalesExtensionVO.setNumber(result[1] != null ? ((BigInteger) result[1]).longValue() : -1);
            scalesExtensionVO.setTemplate(result[2] != null ? result[2].toString() : "Шаблон не найден");
            scalesExtensionVO.setAmount(result[3] != null ? ((BigInteger) result[3]).intValue() : 0);
            scalesExtensionVO.setFailedAmount(result[4] != null ? ((BigInteger) result[4]).intValue() : 0);
            scalesExtensionVO.setLoadDate(result[5] != null ? (Date) result[5] : null);
            scalesExtensionVO.setIpAddress(result[6] != null ? String.valueOf(result[6])
                    : "");
            scalesExtensionVO.setModel(result[7] != null ? String.valueOf(result[7])
                    : "");
            // Online when nothing counts as pending. Otherwise it depends on the last load being
            // within MAX_PING_INTERVAL. For example, amount 3 with a load 2 minutes ago gives
            // "true", while 6 minutes ago or no date gives "false". The status is stored as the
            // string "true" or "false".
            Boolean isOnline = scalesExtensionVO.getAmount() == 0;
            if (!isOnline) {
                if (scalesExtensionVO.getLoadDate() == null || ((now.getTime() - scalesExtensionVO.getLoadDate().getTime()) > MAX_PING_INTERVAL)) {
                    isOnline = Boolean.FALSE;
                } else {
                    isOnline = Boolean.TRUE;
                }
            }
            scalesExtensionVO.setStatus(isOnline.toString());
            results.add(scalesExtensionVO);
        }
        log.debug("leaving getScalesWithNotLoadedProducts(String). The result size is: {}", results.size());
        return results;
    }

    @Override
    public List<BindingInfoVO> getBindingInfoByProduct(String productCode, String scalesCode) throws ProductsException {

        StringBuilder sql = new StringBuilder();
        sql.append("select sp.number, sp.fullbarcode, st.name, ss.number as ss_number").append('\n');
        sql.append("from scales_linktoplu slp, scales_plues sp, scales_productentity spe, scales_scales ss, scales_template st").append('\n');
        sql.append("where slp.id_plu = sp.id").append('\n');
        sql.append("  and sp.id_product = spe.id").append('\n');
        sql.append("  and slp.scales_code = ss.code").append('\n');
        sql.append("  and spe.productcode = :product_code").append('\n');
        sql.append("  and slp.actiontype = :actiontype").append('\n');
        sql.append("  and st.id = ss.scales_template_id").append('\n');
        sql.append("order by sp.fullbarcode, st.name, sp.number, ss.number");

        Query query = em.createNativeQuery(sql.toString());
        query.setParameter("product_code", productCode);
        // The action type is bound as the LoadPLU ordinal, so stored action types must follow that
        // enum's order.
        query.setParameter("actiontype", LinkPLUtoScales.ActionType.LoadPLU.ordinal());
        List<Object[]> rows = query.getResultList();

        if (rows.isEmpty()) {
            return Collections.emptyList();
        }

        BindingInfoVO bindingInfo;
        BindingInfoVO lastBindingInfo = null;
        List<BindingInfoVO> list = new ArrayList<BindingInfoVO>(rows.size());
        for (Object[] row : rows) {
            Number pluNumber = (Number) row[0];
            Number scalesNumber = (Number) row[3];
            // A missing scales number is shown as "0".
            String scalesNumberString = scalesNumber == null
                    ? "0" : Integer.toString(scalesNumber.intValue());
            bindingInfo = new BindingInfoVO();
            bindingInfo.setPluNumber(pluNumber == null ? 0 : pluNumber.intValue());
            bindingInfo.setTemplateName((String) row[2]);
            // Merging works on adjacent rows, which the ORDER BY supplies. For example, (PLU 5,
            // template A, scales 1), (5, A, 3), (7, A, 1) give "1, 3" and "1". The test ignores
            // the barcode, so a merged entry keeps the first row's barcode.
            if (lastBindingInfo != null
                    && lastBindingInfo.getTemplateName().equals(bindingInfo.getTemplateName())
                    && lastBindingInfo.getPluNumber() == bindingInfo.getPluNumber()) {
                StringBuilder str = new StringBuilder(lastBindingInfo.getScalesNumbers());
                str.append(", ").append(scalesNumberString);
                lastBindingInfo.setScalesNumbers(str.toString());
                continue;
            }
            bindingInfo.setFullBarcode((String) row[1]);
            bindingInfo.setScalesNumbers(scalesNumberString);
            list.add(bindingInfo);
            lastBindingInfo = bindingInfo;
        }
        return list;
    }

    @Override
    public List<ShortProductVO_SF> getProductsNotLoadedToScales(String sessionId, final Integer scalesNumber) throws ProductsException {
        List<ShortProductVO_SF> result = new LinkedList<>();

        // Holds the start time only when debug is enabled; the closing timing log is guarded by
        // the same check.
        long stopWatch = 0l;

        if (log.isDebugEnabled()) {
            stopWatch = System.currentTimeMillis();
            log.debug(String.format("entering getProductsNotLoadedToScales(String, Integer). The arguments are: scalesNumber [%s]", scalesNumber));
        }
        if (scalesNumber == null) {
            log.warn("The argument is NULL! So, an empty list will be returned!");
        } else {
            ScalesEntity scales = null;
            Query q = em.createNamedQuery("get-scales-by-number");
            // Narrowed to long to match the query parameter type.
            q.setParameter("number", (long) scalesNumber.intValue());
            List<ScalesEntity> list = q.getResultList();

            if (list != null && list.size() != 0) {
                scales = list.get(0);
                // Several non-deleted scales with one number only cause a warning; the first one
                // returned is used.
                if (list.size() > 1) {
                    log.warn(String.format("SEVERAL (%s) non-deleted scales having the same number (%s) were found in the DB! "
                            + "That is not expected! Contact your sysadmin! But for now... the first one (scales [model: %s, addressing: %s]) will be peeked",
                            list.size(), scalesNumber, scales.getModel(), scales.getAddressing()));
                }
            }
            if (scales == null || scales.getModel() == null || scales.getCode() == null) {
                log.warn(
                        String.format("Either the scale (number: %s) was not found among non-deleted ones in the DB, "
                                + "or its \"model\" field is EMPTY, or its \"code\" field is EMPTY! "
                                + "So, an EMPTY list will be returned!", scalesNumber));
            } else {
                List<ShortProductVO_SF> preResult = new LinkedList<>();
                Set<String> products = new HashSet<>();
                Map<String, String> errorsByCode = null;
                String locale = "ru_RU";
                if (null != registerManager) {
                    if (null != registerManager.getServerLocale()) {
                        locale = registerManager.getServerLocale();
                    }
                }
                // The text file is named after the scales model. Its texts are looked up by the
                // link's last error code, and only for OTHER errors.
                errorsByCode = ScalesErrorsConnector.getScalesErrors(locale, getScalesErrorsFileName(scales.getModel()));
                q = em.createNamedQuery("get-plu-to-scales-links-by-scales-code");
                q.setParameter("scales_code", scales.getCode());
                List<LinkPLUtoScales> links = q.getResultList();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("[%s] PLU to scales links not loaded to scales (number: %s) were extracted...",
                            links == null ? "(NULL)" : links.size(),
                            scalesNumber
                    ));
                }

                if (links == null || links.size() == 0) {
                    log.debug("The scale (number: {}) has no PLU loading errors! So, an empty list will be returned!",
                            scalesNumber);
                } else {
                    // Links are reordered and capped before any entry is built, so the output
                    // follows that order.
                    links = getSortedLinkPLUtoScales(links);
                    PLU plu;
                    ScalesProductEntity spe;
                    for (LinkPLUtoScales lp : links) {
                        plu = lp == null ? null : lp.getPlu();
                        spe = plu == null ? null : plu.getProduct();
                        // Links without a PLU, product or product code are skipped.
                        if (spe != null && spe.getProductCode() != null) {
                            String productCode = spe.getProductCode();
                            int pluNumber = plu.number;
                            LinkPLUtoScales.ErrorType exceptionType = lp.getExceptionType();
                            String errorCode = lp.getLastErrorCode();
                            String comment = "";
                            // LICENSE_VIOLATION gets the license text. OTHER gets the
                            // model-specific text for its error code, or the generic load error
                            // when none is found. Any other type leaves the reason empty.
                            if (LinkPLUtoScales.ErrorType.LICENSE_VIOLATION.equals(exceptionType)) {
                                comment = ResourceBundleWorker.getLocalValue("no.license", LocaleFactory.getLocale(locale));
                            } else if (LinkPLUtoScales.ErrorType.OTHER.equals(exceptionType)) {
                                comment = ResourceBundleWorker.getLocalValue("load.error", LocaleFactory.getLocale(locale));
                                String errorText = errorsByCode.get(errorCode);
                                if (null != errorText && !errorText.isEmpty()) {
                                    comment = errorText;
                                }
                            }
                            ShortProductVO_SF product = new ShortProductVO_SF();
                            log.trace("Scales load comment text: {}", comment);
                            product.setReason(comment);
                            product.setPLUNumber(String.valueOf(pluNumber));
                            product.setCode(productCode);
                            // The set removes duplicate codes for the billet query, while
                            // preResult keeps one entry per link. So a product loaded under
                            // several PLUs appears once for each.
                            products.add(productCode);
                            preResult.add(product);
                        }
                    }
                    if (products.size() != 0) {
                        q = em.createNamedQuery("get-products-not-loaded-to-scales-by-product-codes-and-status");
                        q.setParameter("product_codes", products);
                        // Status 99 is passed as a literal to the named billet query.
                        q.setParameter("status", 99);
                        List<ProductEntityBillet> pebs = q.getResultList();
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("[%s] PEBs were extracted while looking for products not loaded to scales (number: %s)",
                                    pebs == null ? "(NULL)" : pebs.size(),
                                    scalesNumber
                            ));
                        }

                        // Entries are enriched from the billets found; without a billet an entry is
                        // returned as collected.
                        if (pebs != null) {
                            // Billets are keyed by their marking, which is matched to the scales
                            // product code. When two billets share a marking, the later one wins.
                            Map<String, ProductEntityBillet> entities = new HashMap<>();

                            for (ProductEntityBillet peb : pebs) {
                                if (peb != null && peb.getMarkingOfTheGood() != null) {
                                    entities.put(peb.getMarkingOfTheGood(), peb);
                                }
                            }

                            ProductEntityBillet entity;
                            ShortProductVO_SF temp;
                            for (ShortProductVO_SF pvo : preResult) {
                                entity = entities.get(pvo.getCode());
                                if (entity != null) {
                                    // The billet-based entry keeps the reason and PLU number
                                    // worked out from the link.
                                    temp = new ShortProductVO_SF(entity);
                                    temp.setReason(pvo.getReason());
                                    temp.setPLUNumber(pvo.getPLUNumber());
                                    result.add(temp);
                                } else {
                                    log.warn(
                                            String.format("No PEB was found for this link [plu: %s -> product.code: %s]!",
                                                    pvo.getPLUNumber(),
                                                    pvo.getCode()));
                                    result.add(pvo);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("leaving getProductsNotLoadedToScales(String, Integer). The result size is: [%s]; It took %.2f [sec.] to process the request",
                    result.size(),
                    (System.currentTimeMillis() - stopWatch) / 1000.0
            ));
        }
        return result;
    }

    private String getScalesErrorsFileName(String scalesModel) {
        // For example, model "M1" resolves to JBOSS_CONF_HOME/modules/scales/M1_errors.xml.
        String result = scalesModel + SCALES_ERROR_FILE_SUFFIX;
        result = getFullFilePath(result);
        log.debug("Cash documents register file path: " + result);
        return result;
    }

    private String getFullFilePath(String filePath) {
        return getConfFolderPath() + filePath;
    }

    private String getConfFolderPath() {
        // Ends with a separator so that a file name can be appended directly.
        return GlobalServerVariables.JBOSS_CONF_HOME + File.separator
                + "modules" + File.separator
                + "scales" + File.separator;
    }

    /**
     * Brings varied error codes to the front. A link goes straight into the result when the result
     * is empty or holds a link with a different error code. Otherwise it is deferred. For example,
     * codes A, A, B, A give result A, B, A with one A deferred.
     */
    private List<LinkPLUtoScales> getSortedLinkPLUtoScales(List<LinkPLUtoScales> links) {
        List<LinkPLUtoScales> linksResult = new ArrayList<>();
        List<LinkPLUtoScales> linksTmp = new ArrayList<>();
        boolean isFind = false;
        int MaxResults = 100;
        for (LinkPLUtoScales lp : links) {
            for (LinkPLUtoScales lpTmp : linksResult) {
                // Any single differing code is enough for the link to be added, so a link is
                // deferred only when every link picked so far has its code.
                if(!lp.getLastErrorCode().equals(lpTmp.getLastErrorCode())){
                    isFind = true;
                    break;
                }
            }
            if(isFind || linksResult.size() == 0){
                linksResult.add(lp);
                isFind = false;
            }
            else{
                linksTmp.add(lp);
            }
        }
        // Deferred links are appended until the total reaches 100. The first pass has no cap, so a
        // result already at 100 or more gets none of them.
        int Count = linksResult.size();
        for (int i = 0; i< linksTmp.size() && Count < MaxResults ; Count++, i++){
            linksResult.add(linksTmp.get(i));
        }
        return linksResult;
    }
}
