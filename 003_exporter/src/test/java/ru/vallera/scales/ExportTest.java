/*
 * Exercises the weight-goods export through two entry points. poll runs the ScalesGoodsProcessor
 * timeout over catalogue rows written by the fixtures, and process hands a ScalesProductVO
 * straight to the tech process bean. Each test starts from TestContainer.clean and creates scales
 * with templates. Results are checked through linkList strings (scales code, PLU number, action
 * type, status) and direct SQL on scales_plues and the catalogue's sent_to_scales flags.
 * weightProduct and process are static so CleanersTest can reuse them.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static ru.vallera.scales.Fixtures.DAY;
import static ru.vallera.scales.Fixtures.at;
import static ru.vallera.scales.Fixtures.barcode;
import static ru.vallera.scales.Fixtures.linkList;
import static ru.vallera.scales.Fixtures.price;
import static ru.vallera.scales.Fixtures.product;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.Fixtures.timer;
import static ru.vallera.scales.TestContainer.sql;


import java.util.Arrays;

import org.junit.Test;

import ru.vallera.scales.products.exporter.vo.PLUNumberBindingWithScalesVO;
import ru.vallera.scales.products.exporter.vo.ScalesBarcodeVO;
import ru.vallera.scales.products.exporter.vo.ScalesDepartProductVO;
import ru.vallera.scales.products.exporter.vo.ScalesGroupVO;
import ru.vallera.scales.products.exporter.vo.ScalesProductVO;
import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.transport.processing.ScalesGoodsProcessor;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;
import ru.vallera.setretailx.scales.utils.ValueObjectToEntityTransformer;

/**
 * Weight goods export: catalogue -> exporter -> scales products, PLUs and links.
 */
public class ExportTest {

    /**
     * Runs one pass of the processor by calling its timeout handler with the timer built by
     * Fixtures.timer under the name ScalesGoodsProcessorShort.
     */
    private static void poll() {
        ScalesGoodsProcessor processor = TestContainer.bean("vallera/SET/ScalesGoodsProcessor");
        processor.handleTimeout(timer("ScalesGoodsProcessorShort"));
    }

    @Test
    public void catalogueWeightProductBecomesLinksAndIsUnloadedWhenItsPriceEnds() {
        TestContainer.clean();
        Fixtures.catalogue();
        product("12345", "101");
        long price = price("12345", 1, 15000, at(-DAY), null, null);
        barcode("12345", "2201234");
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");

        // The first pass turns barcode 2201234 into PLU 1234 (the prefix 22 dropped), marks the
        // price as sent and copies 15000 to the PLU.
        poll();
        assertEquals("S1:1234:0:0", linkList());
        assertEquals(true, sql("SELECT sent_to_scales FROM catalog_price WHERE id = ?", price));
        assertEquals("Beef chilled", sql("SELECT firstline FROM scales_plues"));
        assertEquals(15000, sql("SELECT price FROM scales_plues"));

        // A second pass with nothing changed must leave the same link and still one PLU row, so
        // repeated polls do not duplicate.
        poll();
        assertEquals("S1:1234:0:0", linkList());
        assertEquals(1L, sql("SELECT count(*) FROM scales_plues"));

        // Moving the price end date back makes the next pass switch the link to action type 1 and
        // clear sent_to_scales on that price.
        sql("UPDATE catalog_price SET end_date = ? WHERE id = ?", at(-60000), price);
        poll();
        assertEquals("S1:1234:1:0", linkList());
        assertEquals(false, sql("SELECT sent_to_scales FROM catalog_price WHERE id = ?", price));
    }

    @Test
    public void markdownWhosePriceBeginsWithinTheDelayIsCurrent() {
        TestContainer.clean();
        Fixtures.catalogue();
        product("12345", "101");
        price("12345", 1, 15000, at(-DAY), null, null);
        barcode("12345", "2201234");
        // The markdown barcode carries its own price 9900 and period, with 30 * 60000 as its begin
        // argument, and it still yields link 1235 alongside 1234 in the same pass.
        sql("INSERT INTO catalog_barcode (product_marking, code, deleted, do_not_send_to_scales, sent_to_scales, price, begin_date, end_date) "
                + "VALUES ('12345', '2901235', false, false, false, 9900, ?, ?)", at(30 * 60000), at(DAY));
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");

        poll();
        assertEquals("S1:1234:0:0 S1:1235:0:0", linkList());
    }

    @Test
    public void barcodesWithoutASentFlagAndAnUndatedPriceAmongDatedOnes() {
        TestContainer.clean();
        Fixtures.catalogue();
        product("12345", "101");
        // One price without dates plus four dated ones priced 14001 to 14004; the PLU ends up with
        // 15000, the undated price.
        price("12345", 1, 15000, null, null, null);
        for (int i = 1; i <= 4; i++) {
            price("12345", 1, 14000 + i, at(-i * 3600000L), null, null);
        }
        // The barcode rows are inserted without sent_to_scales. 2201235 is deleted, so it yields
        // no link, yet the pass sets its sent_to_scales to true.
        sql("INSERT INTO catalog_barcode (product_marking, code, deleted, do_not_send_to_scales) "
                + "VALUES ('12345', '2201234', false, false), ('12345', '2201235', true, false)");
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");

        poll();
        assertEquals("S1:1234:0:0", linkList());
        assertEquals(15000, sql("SELECT price FROM scales_plues"));
        assertEquals(true, sql("SELECT sent_to_scales FROM catalog_barcode WHERE code = '2201235'"));
    }

    /**
     * Builds product 12345 with PLU number 101, one department numbered 1 and priced 15000, and
     * group 0102. Each code becomes a ScalesBarcodeVO with false as its second argument. Calling
     * it with no codes gives a product without barcodes, which the unload test uses.
     */
    public static ScalesProductVO weightProduct(String... barcodes) {
        ScalesProductVO vo = new ScalesProductVO();
        vo.setProductCode("12345");
        vo.setPluNumber(101);
        vo.setNameOnScaleScreen("Beef chilled");
        vo.setDescriptionOnScaleScreen("grade 1");
        for (String code : barcodes) {
            vo.getBarcodes().add(new ScalesBarcodeVO(code, false));
        }
        ScalesDepartProductVO department = new ScalesDepartProductVO();
        department.setNumber(1L);
        department.setName("Dept 1");
        department.setPrice(15000);
        vo.getDepartment().add(department);
        ScalesGroupVO group = new ScalesGroupVO();
        group.setKod("0102");
        group.setName("Beef");
        vo.getGroups().add(group);
        return vo;
    }

    /**
     * Skips the catalogue and poll: converts the VO to an entity and processes it against every
     * scales the GUI manager returns, so each test must create its scales first.
     */
    public static void process(ScalesProductVO vo) {
        ScalesTechProcess techProcess = TestContainer.bean("vallera/ScalesTechProcessBean");
        GuiScalesManagerLocal gui = TestContainer.bean("vallera/SET/Tech/GuiScalesManager");
        techProcess.processProduct(ValueObjectToEntityTransformer.createEntityFromVO(vo), gui.getScales());
    }

    @Test
    public void pluNumbersFollowTemplatePluesTemplateMethodBindingsAndProductTypeInThatOrder() {
        TestContainer.clean();
        long manual = template("manual", true, null);
        // Manual PLU 77 for product 12345 on the manual template, which gives the MAN link 77.
        sql("INSERT INTO scales_template_plues (template_id, product_marking, plu_number) VALUES (?, '12345', 77)", manual);
        scales(1, "MAN", "VirtualScales", "", manual, false, "NOTHING");
        scales(2, "CODE", "VirtualScales", "", template("code", true, "PRODUCT_CODE"), false, "NOTHING");
        scales(3, "ERP", "VirtualScales", "", template("erp", true, "ERP"), false, "NOTHING");
        scales(4, "BIND", "VirtualScales", "", template("bind", true, null), false, "NOTHING");
        scales(5, "TYPE", "VirtualScales", "", template("type", true, "BARCODE"), false, "NOTHING");
        ScalesProductVO vo = weightProduct("2201234");
        // Binds PLU 55 to scales number 4 for barcode 2201234. BIND's template has no method, so
        // this binding decides its number.
        PLUNumberBindingWithScalesVO binding = new PLUNumberBindingWithScalesVO();
        binding.setBarCode("2201234");
        binding.setScalesNumber(4);
        binding.setPluNumber(55);
        vo.getPluNumToScales().add(binding);

        process(vo);
        // Per scales: BIND 55 from the binding, CODE 12345 from the product code, ERP 101 from the
        // VO's PLU number, MAN 77 from the template entry, and TYPE 1234 from the barcode.
        assertEquals("BIND:55:0:0 CODE:12345:0:0 ERP:101:0:0 MAN:77:0:0 TYPE:1234:0:0", linkList());
    }

    @Test
    public void templateServesOnlyItsSectionsAndGroups() {
        TestContainer.clean();
        long section1 = template("section 1", false, null);
        sql("INSERT INTO scales_template_sections (template_id, section_id) VALUES (?, 1)", section1);
        long section2 = template("section 2", false, null);
        sql("INSERT INTO scales_template_sections (template_id, section_id) VALUES (?, 2)", section2);
        long group = template("group", false, null);
        sql("INSERT INTO scales_template_groups (template_id, group_code) VALUES (?, '0102')", group);
        long otherGroup = template("other group", false, null);
        // Group code 01 is a prefix of the product's group 0102, yet OTHER gets no link, so groups
        // match by whole code.
        sql("INSERT INTO scales_template_groups (template_id, group_code) VALUES (?, '01')", otherGroup);
        scales(1, "SEC1", "VirtualScales", "", section1, false, "NOTHING");
        scales(2, "SEC2", "VirtualScales", "", section2, false, "NOTHING");
        scales(3, "GRP", "VirtualScales", "", group, false, "NOTHING");
        scales(4, "OTHER", "VirtualScales", "", otherGroup, false, "NOTHING");

        ScalesProductVO vo = weightProduct("2201234");
        ScalesBarcodeVO markdown = new ScalesBarcodeVO("2901235", false);
        markdown.setPrice(9900L);
        vo.getBarcodes().add(markdown);
        process(vo);
        // SEC1 matches department number 1 and GRP matches group 0102. SEC2 and OTHER get nothing,
        // and each scales that is served gets links for both barcodes.
        assertEquals("GRP:1234:0:0 GRP:1235:0:0 SEC1:1234:0:0 SEC1:1235:0:0", linkList());
    }

    @Test
    public void markdownPluTakesThePriceAndPeriodOfItsBarcode() {
        TestContainer.clean();
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        ScalesProductVO vo = weightProduct("2201234");
        ScalesBarcodeVO markdown = new ScalesBarcodeVO("2901235", false);
        markdown.setPrice(9900L);
        markdown.setPriceBeginDate(at(-3600000));
        markdown.setPriceEndDate(at(DAY));
        vo.getBarcodes().add(markdown);

        process(vo);
        assertEquals("S1:1234:0:0 S1:1235:0:0", linkList());
        // The markdown PLU holds the barcode's price 9900 and its begin and end dates, not the
        // department's 15000.
        assertEquals(Arrays.asList(9900, markdown.getPriceBeginDate(), markdown.getPriceEndDate()),
                Arrays.asList(TestContainer.rows("SELECT price, price_begin_date, price_end_date FROM scales_plues WHERE number = 1235").get(0)));
    }

    @Test
    public void productThatLostItsBarcodesOrPricesIsUnloaded() {
        TestContainer.clean();
        Fixtures.catalogue();
        product("12345", "101");
        long price = price("12345", 1, 15000, at(-DAY), null, true);
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235"));
        assertEquals("S1:1234:0:0 S1:1235:0:0", linkList());

        // A product with no barcodes turns both existing links into action type 1 and clears
        // sent_to_scales on the catalogue price.
        process(weightProduct());
        assertEquals("S1:1234:1:0 S1:1235:1:0", linkList());
        assertEquals(false, sql("SELECT sent_to_scales FROM catalog_price WHERE id = ?", price));

        // The links are reset to action type 0 so the next step shows that losing every department
        // price unloads them again.
        sql("UPDATE scales_linktoplu SET actiontype = 0");
        ScalesProductVO noPrices = weightProduct("2201234", "2201235");
        noPrices.getDepartment().clear();
        process(noPrices);
        assertEquals("S1:1234:1:0 S1:1235:1:0", linkList());
    }
}
