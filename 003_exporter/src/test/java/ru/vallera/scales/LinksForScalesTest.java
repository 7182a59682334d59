/*
 * Drives the link-building paths for scales by direct calls, because the timers are off in the
 * test container. One test treats new scales the way the new-scales timer would, one calls the
 * changed-template handler's timeout, and one runs the manager's reload and load for a single
 * scales. Each test starts from clean tables, creates scales with Fixtures and pushes weight
 * products through ExportTest.process. It then compares the whole link table as one string from
 * linkList.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static ru.vallera.scales.ExportTest.process;
import static ru.vallera.scales.ExportTest.weightProduct;
import static ru.vallera.scales.Fixtures.linkList;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.TestContainer.sql;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.vallera.scales.products.exporter.vo.ScalesProductVO;
import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.scales.tech.ScalesManagerLocal;
import ru.vallera.scales.tech.sending.ChangedScalesTemplateHandler;
import ru.vallera.scales.tech.transport.processing.ScalesTechProcess;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Links for new scales, for scales with a changed template, and loading a scales' products again.
 */
public class LinksForScalesTest {

    @Test
    public void newScalesGetLinksForProductsAlreadyThere() {
        TestContainer.clean();
        // Template T has no PLU generation method, and the link asserted below for OLD uses PLU
        // 1234, taken from barcode 2201234.
        scales(1, "OLD", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        ScalesProductVO product = weightProduct("2201234");
        product.setAlternativeText1("old text");
        process(product);
        // The product is processed a second time with new text; the alternativetext1 assertion
        // shows the links for new scales are built from the latest version of the product.
        product.setAlternativeText1("new text");
        process(product);
        // NEW is created only after the product exists, so its link can come only from the
        // new-scales path below; its PRODUCT_CODE template gives PLU 12345.
        scales(2, "NEW", "VirtualScales", "", template("code", true, "PRODUCT_CODE"), false, "NEW");

        // what the LinksMakerForNewScales timer does
        GuiScalesManagerLocal gui = TestContainer.bean("vallera/SET/Tech/GuiScalesManager");
        ScalesTechProcess techProcess = TestContainer.bean("vallera/ScalesTechProcessBean");
        List<ScalesVO> newScales = gui.getNewScales();
        // The codes are collected before processing, so exactly these scales are switched to
        // NOTHING afterwards.
        List<String> codes = new ArrayList<>();
        newScales.forEach(s -> codes.add(s.getCode()));
        techProcess.processScales(newScales);
        gui.updateScalesStateToNothing(codes);

        // Both scales get a link with action 0 and status 0, sorted by scales code.
        assertEquals("NEW:12345:0:0 OLD:1234:0:0", linkList());
        assertEquals("new text", sql("SELECT alternativetext1 FROM scales_plues WHERE number = 12345"));
        assertEquals("NOTHING", sql("SELECT state FROM scales_scales WHERE code = 'NEW'"));
    }

    @Test
    public void changedTemplateRemakesTheLinksOfTheScales() {
        TestContainer.clean();
        scales(1, "S1", "VirtualScales", "", template("T1", true, null), false, "NOTHING");
        process(weightProduct("2201234"));
        // The update has no WHERE clause, so every scales row, here only S1, moves to template T2
        // and state TEMPLATE_CHANGED.
        sql("UPDATE scales_scales SET state = 'TEMPLATE_CHANGED', scales_template_id = ?", template("T2", true, "PRODUCT_CODE"));

        ChangedScalesTemplateHandler handler = TestContainer.bean("vallera/SET/Scales/Tech/ChangedScalesTemplateHandler");
        // Runs what the handler's timer would run, with a null timer.
        handler.handleTimeout(null);

        // The old PLU 1234 link now has action 1, and the new PRODUCT_CODE PLU 12345 has a link
        // with action 0; both have status 0.
        assertEquals("S1:1234:1:0 S1:12345:0:0", linkList());
        assertEquals("NOTHING", sql("SELECT state FROM scales_scales"));
    }

    @Test
    public void loadingAgainResetsEveryLoadLinkAndReloadingFailedOnlyOtherAndLicenceErrors() throws Exception {
        TestContainer.clean();
        scales(7, "S7", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235", "2201236"));
        // The three PLUs are set to status 3 with exception types 2, 3 and 4.
        sql("UPDATE scales_linktoplu l SET status = 3, exceptiontype = 2, lasterrorcode = '1' FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1234");
        sql("UPDATE scales_linktoplu l SET status = 3, exceptiontype = 3, lasterrorcode = '1' FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1235");
        sql("UPDATE scales_linktoplu l SET status = 3, exceptiontype = 4, lasterrorcode = '' FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1236");
        ScalesManagerLocal manager = TestContainer.bean("vallera/SET/ScalesManager/Tech");

        // Reload is expected to reset the links with types 3 and 4 to status 0 and leave the type
        // 2 link at status 3.
        manager.reloadFailedProductsToScales("", 7);
        assertEquals("S7:1234:0:3 S7:1235:0:0 S7:1236:0:0", linkList());

        // Every link gets status 2 and exception type 1 before the full load.
        sql("UPDATE scales_linktoplu SET status = 2, exceptiontype = 1");
        manager.loadProductsToScales("", 7);
        // Polls up to 100 times, 100 ms apart (about 10 seconds), for all three links to be back
        // at status 0; the assertion after the loop shows the last state if they never get there.
        for (int i = 0; i < 100 && !linkList().equals("S7:1234:0:0 S7:1235:0:0 S7:1236:0:0"); i++) {
            Thread.sleep(100);
        }
        assertEquals("S7:1234:0:0 S7:1235:0:0 S7:1236:0:0", linkList());
    }
}
