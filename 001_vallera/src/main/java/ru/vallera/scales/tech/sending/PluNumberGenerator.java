/*
 * Stateless bean that works out the PLU number for a product and barcode. It starts from the
 * number computed by CommonUtils and checks it only for markdown barcodes, meaning a positive
 * price with begin and end dates, against PLU rows flagged pluOnLoad. On a clash it picks the
 * lowest free number in a configurable range read at construction, or returns 0 when the whole
 * range is taken.
 */
package ru.vallera.scales.tech.sending;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.CommonUtils;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.setretailx.scales.PluGenerationMethod;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;

/**
 * Класс для генерации нового номера PLU.
 */
@Local(PluNumberGeneratorLocal.class)
@Stateless
public class PluNumberGenerator implements PluNumberGeneratorLocal {

    private static final Logger log = LoggerFactory.getLogger(PluNumberGenerator.class);

    @EJB
    private ScalesConfigurationManagerLocal config;

    @PersistenceContext(unitName = "SET-SCALESTECH-PU")
    private EntityManager em;

    /**
     * Inclusive bounds of the range searched for a free markdown PLU number. The defaults
     * 60000..60999 hold until init replaces them from configuration; the fields are static, so all
     * instances share the last values read.
     */
    private static int LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN = 60000;
    private static int LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX = 60999;
    private static final String PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN = "links.maker.markdown.plu.number.range.min";
    private static final String PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX = "links.maker.markdown.plu.number.range.max";

    /**
     * Reads both bounds. A missing or non-numeric value makes Integer.valueOf throw, and the catch
     * logs and keeps whatever the fields hold at that moment. If min parses but max fails, the new
     * min stays paired with the previous max.
     */
    @PostConstruct
    private void init() {
        try {
            LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN =
                    Integer.valueOf(config.getPropertyByName(PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN));
            LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX =
                    Integer.valueOf(config.getPropertyByName(PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX));
        } catch (Exception e) {
            log.error(String.format("Cannot parse '%s' or '%s'", PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN,
                    PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX));
            log.warn(String.format("Set default values: '%s' = %s and '%s' = %s", PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN,
                    LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN, PROP_LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX, LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX));
        }
    }

    @Override
    public int generatePluNumber(ScalesProductEntity product, PluGenerationMethod pluGenerationMethod, String barCode, int pluNumber) {
        // Base number derived from the product code, the given number, the barcode and the method;
        // a result below 1 is returned unchanged just below.
        int realPluNumber = CommonUtils.generatePluNumber(product.getProductCode(), pluNumber, barCode, pluGenerationMethod);

        boolean isMarkdown = false;

        Query q = null;

        // Проверяем номер плу на корректность
        if (realPluNumber < 1) {
            log.warn("Couldn't generate PLUes. PLU number after generation is: " + realPluNumber + " < 1");
            return realPluNumber;
        }

        // проверяем товар, что он уценочный. Проверять будем по наличию шк с уценочными полями и ценой > 0
        for (ScalesBarcodeEntity sbe : product.getBarcodes()) {
            if (sbe.getBarcode().equals(barCode)
                    && (sbe.getPrice() != null && sbe.getPrice() > 0) && sbe.getPriceBeginDate() != null
                    && sbe.getPriceEndDate() != null) {
                isMarkdown = true;
            }
        }

        if (isMarkdown) {
            // Only PLU rows with pluOnLoad set count as holding the number.
            q = em.createQuery("SELECT p.number FROM PLU AS p WHERE p.number = :number AND p.pluOnLoad = :pluOnLoad");
            q.setParameter("number", realPluNumber);
            q.setParameter("pluOnLoad", true);
            @SuppressWarnings("unchecked") List<Integer> findPluNumber = q.getResultList();

            if (findPluNumber.isEmpty()) {
                // товар не заведен в plu, значит проверямый pluNumber нам подходит
            } else {
                // если за нужным платформе номером уже закреплен другой товар
                // нужно найти другой (первый найденный не закрепленный) номер
                boolean isFindPluNumber = false;
                // Loads every taken number inside the range in one query, then searches the range
                // in memory.
                q = em.createQuery(
                        "SELECT p.number FROM PLU AS p WHERE "
                                + "(p.number >= :number_min and p.number <= :number_max) AND p.pluOnLoad = :pluOnLoad");
                q.setParameter("number_min", LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN);
                q.setParameter("number_max", LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX);
                q.setParameter("pluOnLoad", true);
                @SuppressWarnings("unchecked") List<Integer> listMarkdownPluNumber = q.getResultList();

                if (listMarkdownPluNumber.isEmpty()) {
                    // номеров за указанным диапазоном еще нет
                    realPluNumber = LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN;
                } else {
                    // Walks the range upward and takes the first number missing from the list.
                    // Example: with range 60000..60002 and 60000 and 60001 taken, the result is
                    // 60002; with all three taken, the flag is still true after the loop. If min
                    // is greater than max the loop does not run and the base number is kept.
                    for (int i = LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MIN; i <= LINKS_MAKER_MARKDOWN_PLU_NUMBER_RANGE_MAX; i++) {
                        isFindPluNumber = false;

                        for (Integer plu : listMarkdownPluNumber) {
                            if (plu == i) {
                                isFindPluNumber = true;
                                break;
                            }
                        }

                        if (!isFindPluNumber) {
                            realPluNumber = i;
                            break;
                        }
                    }


                    // 0 is returned as the failure value, which is below the minimum of 1 accepted
                    // at the top.
                    if (isFindPluNumber) {
                        // если в диапазоне нет номеров для генерации (заняты все в интервале): сообщаем об ошибке
                        realPluNumber = 0;
                        log.warn("Couldn't generate markdown PLUes. The whole PLU numbers range is already in use!");
                    }
                }
            }
        }
        return realPluNumber;
    }
}
