/*
 * Tests the GUI queries of the scales manager bean. They cover the loaded products of a template,
 * products not loaded with their reasons, scales with failed links, binding info, not-bound
 * products with filters, and the deletion of not-bound barcodes and products. Each test cleans the
 * tables, makes scales and templates through Fixtures and pushes weight products through
 * ExportTest.process. It then edits link or product rows with SQL to put them in the state the
 * query reads. Every manager call here gets the same empty string as its first argument.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.vallera.scales.ExportTest.process;
import static ru.vallera.scales.ExportTest.weightProduct;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.TestContainer.sql;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ru.vallera.scales.tech.ScalesManagerLocal;
import ru.vallera.setretailx.products.vo.ScalesExtensionVO;
import ru.vallera.setretailx.products.vo.ShortProductVO_SF;
import ru.vallera.setretailx.scales.BindingInfoVO;
import ru.vallera.setretailx.scales.NotBindedProductsFilter;
import ru.vallera.setretailx.scales.PluInfoVO;
import ru.vallera.setretailx.scales.ProductInfoVO;

/**
 * The GUI queries of ScalesManager (SET/ScalesManager/Tech).
 */
public class ScalesManagerTest {

    /**
     * Each call does a fresh JNDI lookup in the shared container.
     */
    private static ScalesManagerLocal manager() {
        return TestContainer.bean("vallera/SET/ScalesManager/Tech");
    }

    /**
     * Sets status, exception type and last error code on every link of the PLU numbered plu,
     * whatever its scales; the UPDATE ... FROM join finds those links through scales_plues.
     */
    private static void setLink(int plu, int status, int error, String code) {
        sql("UPDATE scales_linktoplu l SET status = ?, exceptiontype = ?, lasterrorcode = ? FROM scales_plues p WHERE p.id = l.id_plu AND p.number = ?",
                status, error, code, plu);
    }

    @Test
    public void loadedProductsOfATemplate() throws Exception {
        TestContainer.clean();
        long t = template("T", true, null);
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", t, false, "NOTHING");
        process(weightProduct("2201234", "2201235", "2201236"));
        // 1234 gets status 2 and 1235 gets status 3, 1236 keeps the status that process gave it,
        // and only the first two are expected back as loaded.
        setLink(1234, 2, 1, "");
        setLink(1235, 3, 3, "5");

        List<PluInfoVO> loaded = manager().getLoadedProducts("", t);
        assertEquals(2, loaded.size());
        assertEquals(1234, loaded.get(0).getNumber());
        assertEquals("12345", loaded.get(0).getProductCode());
        // The expected name is nameonscalescreen followed directly by the grade text with no
        // separator; once the name on screen is set to NULL, only the grade part remains.
        assertEquals("Beef chilledgrade 1", loaded.get(0).getProductName());
        assertEquals(1235, loaded.get(1).getNumber());
        sql("UPDATE scales_productentity SET nameonscalescreen = NULL");
        assertEquals("grade 1", manager().getLoadedProducts("", t).get(0).getProductName());
    }

    @Test
    public void productsNotLoadedToScalesWithTheirReasons() throws Exception {
        TestContainer.clean();
        Fixtures.catalogue();
        Fixtures.product("12345", "101");
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235", "2201236", "2201237"));
        // Four failed links with exception types 4, 3, 3 and 2; the two type 3 links carry error
        // codes 5 and 6, and only code 5 is in the error file written below.
        setLink(1234, 3, 4, "");
        setLink(1235, 3, 3, "5");
        setLink(1236, 3, 3, "6");
        setLink(1237, 3, 2, "ConnectTimeout");
        // Writes an error file named after S1's model into the copied conf directory, giving start
        // code 5 a text for language ru_RU.
        Files.write(TestContainer.confFile("DIGI_TCP_errors.xml").toPath(), ("<errors xmlns=\"http://vallera.ru/scaleserrors\">"
                + "<error startcode=\"5\"><localization language=\"ru_RU\" text=\"Нет бумаги\"/></error></errors>")
                .getBytes(StandardCharsets.UTF_8));

        List<String> reasons = new ArrayList<>();
        for (ShortProductVO_SF p : manager().getProductsNotLoadedToScales("", 1)) {
            assertEquals("12345", p.getCode());
            reasons.add(p.getPLUNumber() + ":" + p.getReason());
        }
        // Sorted because the order the manager returns is not part of what is checked.
        Collections.sort(reasons);
        // Type 4 gets one fixed text, code 5 gets the text from the file, code 6 (not in the file)
        // gets another fixed text, and type 2 gets an empty reason.
        assertEquals(Arrays.asList("1234:Нет лицензии на весы", "1235:Нет бумаги", "1236:Ошибка загрузки", "1237:"), reasons);
        // Setting catalogue product status to 0 does not change the result: all four are still
        // listed.
        sql("UPDATE catalog_product SET status = 0");
        assertEquals(4, manager().getProductsNotLoadedToScales("", 1).size());
    }

    @Test
    public void scalesWithNotLoadedProductsAndBindingInfo() throws Exception {
        TestContainer.clean();
        long t = template("T", true, null);
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", t, false, "NOTHING");
        scales(2, "S2", "DIGI_TCP", "127.0.0.1:2", t, false, "NOTHING");
        process(weightProduct("2201234", "2201235"));
        // Only S1's links fail, all with type 3 and code 5, so S1 is the only scales returned,
        // with a failed amount of 2 for its two PLUs.
        sql("UPDATE scales_linktoplu SET status = 3, exceptiontype = 3, lasterrorcode = '5' WHERE scales_code = 'S1'");

        List<ScalesExtensionVO> scales = manager().getScalesWithNotLoadedProducts("");
        assertEquals(1, scales.size());
        assertEquals(1, scales.get(0).getNumber());
        assertEquals("T", scales.get(0).getTemplate());
        assertEquals(2, scales.get(0).getFailedAmount());
        assertEquals("true", scales.get(0).getStatus());

        List<BindingInfoVO> binding = manager().getBindingInfoByProduct("12345", "S1");
        assertEquals(2, binding.size());
        assertEquals(1234, binding.get(0).getPluNumber());
        // Both scales share template T, so PLU 1234 is bound on scales 1 and 2, listed as "1, 2".
        assertEquals("1, 2", binding.get(0).getScalesNumbers());
        assertEquals("2201234", binding.get(0).getFullBarcode());
    }

    /**
     * Makes a product with its own code, department and group, then sets link_error = 1 on its
     * barcode row so the product is listed as not bound.
     */
    private static void notBound(String marking, String barcode, int department, String group) {
        ru.vallera.scales.products.exporter.vo.ScalesProductVO vo = weightProduct(barcode);
        vo.setProductCode(marking);
        vo.getDepartment().get(0).setNumber((long) department);
        vo.getGroups().get(0).setKod(group);
        process(vo);
        sql("UPDATE scales_productentity_barcodes SET link_error = 1 WHERE element = ?", barcode);
    }

    private static List<String> items(List<ProductInfoVO> products) {
        List<String> result = new ArrayList<>();
        products.forEach(p -> result.add(p.getItem() + ":" + p.getBarcode()));
        return result;
    }

    /**
     * Any argument may be null; the last assertion of the filter test shows that all nulls return
     * every product.
     */
    private static NotBindedProductsFilter filter(String code, Long department, String group) {
        NotBindedProductsFilter filter = new NotBindedProductsFilter();
        filter.setProductCode(code);
        filter.setDepartId(department);
        filter.setProductGroupName(group);
        return filter;
    }

    @Test
    public void notBoundProductsByFilterInOrderCodeDepartmentGroup() {
        TestContainer.clean();
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", template("T", true, null), false, "NOTHING");
        notBound("A", "2201001", 1, "G1");
        notBound("B", "2201002", 2, "G2");
        notBound("C", "2201003", 2, "G1");

        List<ProductInfoVO> all = manager().getNotBindedProducts("");
        assertEquals(Arrays.asList("A:2201001", "B:2201002", "C:2201003"), items(all));
        assertEquals("Не найдены весы для привязки товара", all.get(0).getDescription());
        assertEquals("150.00", all.get(0).getPrice());
        // The code filter decides alone: B matches although it is in department 2 and group G2,
        // not 1 and G1.
        assertEquals(Arrays.asList("B:2201002"), items(manager().getFilteredNotBindedProducts("", filter("B", 1L, "G1"))));
        // With no code, department 2 selects B and C and the group is not applied.
        assertEquals(Arrays.asList("B:2201002", "C:2201003"), items(manager().getFilteredNotBindedProducts("", filter(null, 2L, "G1"))));
        // Department 0 counts as no department, so group G1 selects A and C.
        assertEquals(Arrays.asList("A:2201001", "C:2201003"), items(manager().getFilteredNotBindedProducts("", filter(null, 0L, "G1"))));
        assertEquals(3, manager().getFilteredNotBindedProducts("", filter(null, null, null)).size());
    }

    @Test
    public void deletingNotBoundBarcodesKeepsTheProductWhileItHasBarcodesLeft() throws Exception {
        TestContainer.clean();
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235"));
        ProductInfoVO first = new ProductInfoVO();
        first.setItem("12345");
        first.setBarcode("2201234");
        ProductInfoVO second = new ProductInfoVO();
        second.setItem("12345");
        second.setBarcode("2201235");

        // Deleting one of the two barcodes keeps the product row; deleting the last one removes
        // the product too.
        manager().deleteNotBindedBarCodes("", Arrays.asList(first));
        assertEquals("2201235", sql("SELECT string_agg(element, ',') FROM scales_productentity_barcodes"));
        assertEquals(1L, sql("SELECT count(*) FROM scales_productentity"));
        manager().deleteNotBindedBarCodes("", Arrays.asList(second));
        assertEquals(0L, sql("SELECT count(*) FROM scales_productentity"));

        process(weightProduct("2201234"));
        // The unknown code is expected to be skipped without failing, while the known product is
        // removed together with its links.
        manager().deleteNotBindedProducts("", Arrays.asList("12345", "unknown"));
        assertEquals(0L, sql("SELECT count(*) FROM scales_productentity"));
        assertTrue(Fixtures.links().isEmpty());
    }
}
