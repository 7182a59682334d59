/*
 * Each test resets the container database, builds scales and links through the fixtures and
 * ExportTest.process, and edits link or PLU rows by SQL. It then calls one cleaner bean's timeout
 * handler directly and compares linkList. In the expected strings each entry reads scales code,
 * PLU number, action type and status, as the SQL updates in the second test show.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static ru.vallera.scales.ExportTest.process;
import static ru.vallera.scales.ExportTest.weightProduct;
import static ru.vallera.scales.Fixtures.DAY;
import static ru.vallera.scales.Fixtures.at;
import static ru.vallera.scales.Fixtures.linkList;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.TestContainer.sql;

import org.junit.Test;

import ru.vallera.scales.tech.sending.CleanerUnLoadedTasks;
import ru.vallera.scales.tech.sending.LinksCleaner;
import ru.vallera.scales.tech.sending.PriceChecker;

/**
 * Links of deleted scales, fulfilled unload requests and links whose price ended.
 */
public class CleanersTest {

    @Test
    public void linksOfDeletedScalesAreRemoved() {
        TestContainer.clean();
        long t = template("T", true, null);
        scales(1, "LIVE", "VirtualScales", "", t, false, "NOTHING");
        scales(2, "GONE", "VirtualScales", "", t, false, "NOTHING");
        process(weightProduct("2201234"));
        // Only GONE is marked deleted, so the cleaner must remove its link and keep the LIVE one.
        sql("UPDATE scales_scales SET deleted = true WHERE code = 'GONE'");

        LinksCleaner cleaner = TestContainer.bean("vallera/SET/ScalesTech/LinksCleaner");
        // Called with null in place of the timer, which runs one pass at once.
        cleaner.handleTimeout(null);
        assertEquals("LIVE:1234:0:0", linkList());
    }

    @Test
    public void fulfilledUnloadRequestsAreRemovedAndTheRestKept() {
        TestContainer.clean();
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235", "2201236"));
        // The three rows cover action type 1 with status 2, action type 1 with status 0, and
        // action type 0 with status 2. Only the first combination is removed.
        sql("UPDATE scales_linktoplu l SET actiontype = 1, status = 2 FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1234");
        sql("UPDATE scales_linktoplu l SET actiontype = 1, status = 0 FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1235");
        sql("UPDATE scales_linktoplu l SET actiontype = 0, status = 2 FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1236");

        CleanerUnLoadedTasks cleaner = TestContainer.bean("vallera/SET/CleanerUnLoadedTasks");
        cleaner.handleTimeout(null);
        assertEquals("S1:1235:1:0 S1:1236:0:2", linkList());
    }

    @Test
    public void linksWhosePriceEndedBecomeUnloads() {
        TestContainer.clean();
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234", "2201235"));
        // Every link first gets status 3 and exception type 3, so the expectation can tell which
        // links the checker changed.
        sql("UPDATE scales_linktoplu SET status = 3, exceptiontype = 3");
        sql("UPDATE scales_plues SET price_end_date = ? WHERE number = 1234", at(-60000));
        sql("UPDATE scales_plues SET price_end_date = ? WHERE number = 1235", at(DAY));

        PriceChecker checker = TestContainer.bean("vallera/SET/Scales/Tech/PriceChecker");
        checker.handleTimeout(null);
        // The PLU 1234 link turns into action type 1 with status 0, while 1235 keeps status 3.
        assertEquals("S1:1234:1:0 S1:1235:0:3", linkList());
        // The reset link also has its exception type cleared to 0.
        assertEquals(0, sql("SELECT exceptiontype FROM scales_linktoplu WHERE status = 0"));
    }
}
