/*
 * Tests of sending goods to scales: the timer tick of GoodsSenderToScales when the licence check
 * refuses the scales, the loader service sending chosen links to a local TCP device and storing
 * their new states, a timer task run from a serialized copy, and the EJB timer concurrency manager
 * running sender works. The container tests start with TestContainer.clean(), build scales, a
 * template and products through fixtures, and then read the link rows back through linkList and
 * raw SQL. The driver helper builds a DIGI_TCP driver directly, so the loader can be tested past
 * the licence check. Tests that talk to a device open it in try-with-resources and point the
 * scales address at its port.
 */
package ru.vallera.scales.tech.core.scales;

import static org.junit.Assert.assertEquals;
import static ru.vallera.scales.ExportTest.process;
import static ru.vallera.scales.ExportTest.weightProduct;
import static ru.vallera.scales.Fixtures.linkList;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.TestContainer.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.vallera.concurrency.AbstractTask;
import ru.vallera.concurrency.ConcurrencyManager;
import ru.vallera.concurrency.Task;
import ru.vallera.concurrency.timer.ejb.TaskList;
import ru.vallera.concurrency.timer.ejb.TaskWrapper;
import ru.vallera.scales.products.exporter.vo.ExpiredType;

import ru.vallera.scales.TestContainer;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.scales.tech.sending.GoodsSenderToScales;
import ru.vallera.scales.tech.sending.GoodsSenderWork;
import ru.vallera.scales.tech.sending.ScalesLoaderServiceLocal;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.ScalesVO;
import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.stubs.devices.DigiTcpScalesStandIn;

/**
 * The sending tick, refused by the licence, and the loading that stands behind the licence check.
 */
public class SendingTest {

    @Test
    public void sendingTickMarksTheLinksOfUnlicensedScales() {
        TestContainer.clean();
        long t = template("T", true, null);
        scales(1, "S1", "DIGI_TCP", "127.0.0.1:1", t, false, "NOTHING");
        scales(2, "GONE", "DIGI_TCP", "127.0.0.1:2", t, false, "NOTHING");
        process(weightProduct("2201234"));
        // GONE is deleted only after the products are processed, so it keeps its own link row
        // (GONE:1234:0:0). The tick then has to skip that row rather than never having created it.
        sql("UPDATE scales_scales SET deleted = true WHERE code = 'GONE'");
        GoodsSenderToScales sender = TestContainer.bean("vallera/SET/GoodsSenderToScales");

        // The tick runs here with a null timer. HaspDataManager.enableScale returns false for
        // every number in this set-up, so S1's link gets marked, while the link of the deleted
        // scales stays as it was.
        sender.handleTimeout(null);
        assertEquals("GONE:1234:0:0 S1:1234:0:3", linkList());
        assertEquals("4:", sql("SELECT exceptiontype || ':' || lasterrorcode FROM scales_linktoplu WHERE scales_code = 'S1'"));

        // With S1's links gone, the second tick still leaves GONE's link at 0:0, so a deleted
        // scales is not marked even when it is the only one with links.
        sql("DELETE FROM scales_linktoplu WHERE scales_code = 'S1'");
        sender.handleTimeout(null);
        assertEquals("GONE:1234:0:0", linkList());
    }

    /** The driver Scales.initScalesLoader makes for the scales, were it licensed. */
    static DIGI_TCP driver(ScalesVO vo, int port) {
        DIGI_TCP driver = new DIGI_TCP(new TCPPort("127.0.0.1", port));
        // The Long number is narrowed with intValue, so a number beyond the int range would wrap.
        driver.number = vo.getNumber().intValue();
        driver.model = vo.getModel();
        // The model string, "DIGI_TCP" in these tests, serves as the type key and as the name.
        driver.scalesType = ScalesType.getByName(vo.getModel());
        driver.scalesName = vo.getModel();
        driver.scalesCode = vo.getCode();
        return driver;
    }

    @Test
    public void loaderSendsTheClaimedLinksClearFirstAndMergesTheirStates() throws Exception {
        TestContainer.clean();
        try (DigiTcpScalesStandIn device = new DigiTcpScalesStandIn()) {
            scales(1, "S1", "DIGI_TCP", "127.0.0.1:" + device.getPort(), template("T", true, null), false, "NOTHING");
            process(weightProduct("2201234", "2201235", "2201236"));
            // Only PLU 1235 gets actiontype 1, which shows up as the third field of its linkList
            // entry.
            sql("UPDATE scales_linktoplu l SET actiontype = 1 FROM scales_plues p WHERE p.id = l.id_plu AND p.number = 1235");
            // Links of 1234 and 1235 get status 1 and 1236 keeps 0. The expected list leaves 1236
            // at 0:0, so only the links set to 1 are sent.
            sql("UPDATE scales_linktoplu l SET status = 1 FROM scales_plues p WHERE p.id = l.id_plu AND p.number <> 1236");
            GuiScalesManagerLocal gui = TestContainer.bean("vallera/SET/Tech/GuiScalesManager");

            ScalesLoaderServiceLocal loader = TestContainer.bean("vallera/ScalesLoaderService");
            // The poll below shows load can return before the links reach their final state.
            loader.load(driver(gui.getScalesVO("S1"), device.getPort()), 0);
            // Polls up to 100 times at 100 ms, about 10 s, until the rows reach the expected
            // states. The assert after the loop reports the last state if they never do.
            for (int i = 0; i < 100 && !linkList().equals("S1:1234:0:2 S1:1235:1:2 S1:1236:0:0"); i++) {
                Thread.sleep(100);
            }
            assertEquals("S1:1234:0:2 S1:1235:1:2 S1:1236:0:0", linkList());
            // Exactly two frames reach the device. The next lines check their order by the first
            // byte of each.
            assertEquals(2, device.getReceived().size());
            assertEquals((byte) 0xF3, device.getReceived().get(0)[0]);
            assertEquals((byte) 0xF1, device.getReceived().get(1)[0]);
        }
    }

    private static LinkPLUtoScales link(int number) {
        PLU plu = new PLU();
        plu.number = number;
        plu.firstLine = "Beef";
        plu.secondLine = "";
        plu.price = 15000;
        plu.expiredType = ExpiredType.DAYS;
        plu.barCodePrefix = 22;
        plu.barCodeWithoutPrefix = number;
        // For 1234 this gives "221234": the prefix 22 followed by the number.
        plu.fullBarCode = "22" + number;
        LinkPLUtoScales link = new LinkPLUtoScales();
        link.setActionType(LinkPLUtoScales.ActionType.LoadPLU);
        link.setPlu(plu);
        return link;
    }

    /**
     * Its empty run ends at once, so the test times only the completion signalling. It needs a
     * serialVersionUID because it is serialized inside a TaskWrapper.
     */
    static class NoWork extends AbstractTask {
        private static final long serialVersionUID = 1L;

        @Override
        public void run() {
        }
    }

    /** A container may hand the timer info to the timeout callback as a serialized copy. */
    @Test(timeout = 10000)
    public void aTaskRunFromASerializedCopyOfItsTimerInfoEndsTheWait() throws Exception {
        TaskList completed = new TaskList();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(info)) {
            out.writeObject(new TaskWrapper(new NoWork(), completed));
        }
        // Runs the deserialized copy rather than the wrapper written at 127. The test ends in time
        // only if that run is counted in the original completed list; otherwise
        // waitForCompletion(1) blocks until the 10 s timeout fails the test.
        new Thread((TaskWrapper) new ObjectInputStream(new ByteArrayInputStream(info.toByteArray())).readObject()).start();
        completed.waitForCompletion(1);
    }

    @Test(timeout = 60000)
    public void concurrencyManagerRunsSenderWorksOnTimersAndWaitsForThem() throws Exception {
        TestContainer.clean();
        try (DigiTcpScalesStandIn device = new DigiTcpScalesStandIn()) {
            scales(1, "S1", "DIGI_TCP", "127.0.0.1:" + device.getPort(), template("T", true, null), false, "NOTHING");
            GuiScalesManagerLocal gui = TestContainer.bean("vallera/SET/Tech/GuiScalesManager");
            LinkPLUtoScales link1 = link(1234);
            LinkPLUtoScales link2 = link(1235);
            // The three drivers point at the same scales and device. Each gets its own copy of the
            // link list, so the works do not share a list.
            DIGI_TCP first = driver(gui.getScalesVO("S1"), device.getPort());
            first.setLinksForLoading(new ArrayList<>(Arrays.asList(link1)));
            DIGI_TCP second = driver(gui.getScalesVO("S1"), device.getPort());
            second.setLinksForLoading(new ArrayList<>(Arrays.asList(link2)));
            // This driver gets no links for loading, which makes it the odd work among the three.
            DIGI_TCP failing = driver(gui.getScalesVO("S1"), device.getPort());
            // The work without links sits between the two that load, so whether the later work
            // still runs depends on the order.
            List<Task> works = Arrays.asList(new GoodsSenderWork(first), new GoodsSenderWork(failing), new GoodsSenderWork(second));

            ConcurrencyManager manager = TestContainer.bean("vallera/EJBTimerConcurrencyManager");
            manager.executeAndWait(works);
            for (Task work : works) {
                // Every work, including the one whose driver has no links, must end as Completed
                // once executeAndWait returns.
                assertEquals(Task.Status.Completed, work.getStatus());
            }
            assertEquals(LinkPLUtoScales.Status.LOADED, link1.getStatus());
            assertEquals(LinkPLUtoScales.Status.LOADED, link2.getStatus());
            // One frame reaches the device per loaded link, and none for the work without links.
            assertEquals(2, device.getReceived().size());
        }
    }
}
