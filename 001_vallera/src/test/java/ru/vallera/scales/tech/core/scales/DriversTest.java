package ru.vallera.scales.tech.core.scales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.FilePort;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.scales.tech.core.communication.UDPPort;
import ru.vallera.scales.tech.core.scales.shtrihprint.ShtrihPrint;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.LinkPLUtoScales.ActionType;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.stubs.devices.Cas16ScalesStandIn;
import ru.vallera.stubs.devices.DigiTcpScalesStandIn;
import ru.vallera.stubs.devices.ShtrihPrintScalesStandIn;

/**
 * Each driver loads and clears a PLU: the network drivers against their device stand-ins, the file
 * drivers by the files they write.
 */
public class DriversTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The shipped settings, as the sending tick loads them (the tests run in target/). */
    @BeforeClass
    public static void shippedConfiguration() throws Exception {
        Configuration.loadConfiguration("../../conf/modules/scales");
    }

    static LinkPLUtoScales link(ActionType action, int number) {
        PLU plu = new PLU();
        plu.number = number;
        plu.department = 1;
        plu.firstLine = "Beef";
        plu.secondLine = "chilled";
        plu.price = 15000;
        plu.expired = 5;
        plu.expiredType = ExpiredType.DAYS;
        plu.barCodePrefix = 22;
        plu.barCodeWithoutPrefix = number;
        plu.fullBarCode = "22" + number;
        plu.messageText = "Beef 100%";
        plu.alternativeText1 = "";
        plu.alternativeText2 = "";
        plu.alternativeText3 = "";
        plu.certifiedCode = "";
        ScalesProductEntity product = new ScalesProductEntity();
        product.setProductCode("12345");
        plu.setProduct(product);
        LinkPLUtoScales link = new LinkPLUtoScales();
        link.setActionType(action);
        link.setStatus(LinkPLUtoScales.Status.INPROCESS);
        link.setPlu(plu);
        link.setScalesCode("S1");
        return link;
    }

    /** Runs the links through the driver as ScalesLoaderService does; returns "status/error" of each. */
    static String run(Scales scales, ScalesType type, LinkPLUtoScales... links) {
        scales.number = 1;
        scales.model = type.getName();
        scales.scalesType = type;
        scales.scalesName = type.getName();
        scales.scalesCode = "S1";
        scales.setLinksForLoading(new ArrayList<>(Arrays.asList(links)));
        scales.processLinks();
        StringBuilder s = new StringBuilder();
        for (LinkPLUtoScales link : links) {
            s.append(s.length() == 0 ? "" : " ").append(link.getStatus()).append('/').append(link.getExceptionType());
        }
        return s.toString();
    }

    static TCPPort tcp(int port) {
        return new TCPPort("127.0.0.1", port);
    }

    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void digiTcpSendsBcdRecordsAndTheWrongAnswerIsAnError() throws Exception {
        try (DigiTcpScalesStandIn device = new DigiTcpScalesStandIn()) {
            assertEquals("LOADED/SUCCESS LOADED/SUCCESS",
                    run(new DIGI_TCP(tcp(device.getPort())), ScalesType.DIGI_TCP, link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
            List<byte[]> frames = device.getReceived();
            byte[] load = frames.get(0);
            assertArrayEquals(new byte[] {(byte) 0xF1, 0x25, 0, 0, 0x12, 0x34}, Arrays.copyOf(load, 6));
            assertEquals(load.length - 2, ((load[6] & 0xFF) << 8) | (load[7] & 0xFF));
            assertArrayEquals(new byte[] {0, 0x01, 0x50, 0x00}, Arrays.copyOfRange(load, 13, 17));
            assertArrayEquals(new byte[] {0x02, 0x20, 0x12, 0x34}, Arrays.copyOfRange(load, 19, 23));
            assertArrayEquals(new byte[] {0x01, 0x20}, Arrays.copyOfRange(load, 28, 30));
            assertEquals("\t\u0004Beef\r\t\u0007chilled", new String(load, 34, 16, StandardCharsets.US_ASCII));
            assertArrayEquals(new byte[] {(byte) 0xF3, 0x25, 0, 0, 0x12, 0x35}, frames.get(1));

            Configuration.DIGI_TCP_AddExpiredToName = true;
            try {
                run(new DIGI_TCP(tcp(device.getPort())), ScalesType.DIGI_TCP, link(ActionType.LoadPLU, 1234));
            } finally {
                Configuration.DIGI_TCP_AddExpiredToName = false;
            }
            String named = new String(device.getReceived().get(2), StandardCharsets.ISO_8859_1);
            assertTrue(named, named.contains("chilled") && named.contains(" 5 ("));

            device.setAck(0x15);
            assertEquals("LOAD_ERROR/OTHER", run(new DIGI_TCP(tcp(device.getPort())), ScalesType.DIGI_TCP, link(ActionType.LoadPLU, 1234)));
        }
    }

    @Test
    public void digiTcpSm700SendsTheSameRecords() throws Exception {
        try (DigiTcpScalesStandIn device = new DigiTcpScalesStandIn()) {
            assertEquals("LOADED/SUCCESS LOADED/SUCCESS", run(new DIGI_TCP_SM700(tcp(device.getPort())), ScalesType.DIGI_TCP_SM700,
                    link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
            assertArrayEquals(new byte[] {(byte) 0xF1, 0x25, 0, 0, 0x12, 0x34}, Arrays.copyOf(device.getReceived().get(0), 6));
            assertTrue(new String(device.getReceived().get(0), StandardCharsets.US_ASCII).contains("chilled"));
            Configuration.DIGI_TCP_AddExpiredToName = true;
            try {
                run(new DIGI_TCP_SM700(tcp(device.getPort())), ScalesType.DIGI_TCP_SM700, link(ActionType.LoadPLU, 1234));
            } finally {
                Configuration.DIGI_TCP_AddExpiredToName = false;
            }
            assertTrue(new String(device.getReceived().get(2), StandardCharsets.ISO_8859_1).contains(" 5 ("));
            assertArrayEquals(new byte[] {(byte) 0xF3, 0x25, 0, 0, 0x12, 0x35}, device.getReceived().get(1));
        }
    }

    @Test
    public void scalesThatDoNotAnswerGiveCommunicationErrorsOnEveryLink() throws Exception {
        assertEquals("LOAD_ERROR/COMMUNICATION LOAD_ERROR/COMMUNICATION",
                run(new DIGI_TCP(tcp(freePort())), ScalesType.DIGI_TCP, link(ActionType.LoadPLU, 1234), link(ActionType.LoadPLU, 1235)));
        try (Cas16ScalesStandIn device = new Cas16ScalesStandIn()) {
            device.setAnswering(false);
            assertEquals("LOAD_ERROR/COMMUNICATION LOAD_ERROR/COMMUNICATION",
                    run(new CAS1_6(tcp(device.getPort())), ScalesType.CAS_16, link(ActionType.LoadPLU, 1234), link(ActionType.LoadPLU, 1235)));
        }
    }

    @Test
    public void cas16ProbesEachConnectionThenSendsTheRecord() throws Exception {
        try (Cas16ScalesStandIn device = new Cas16ScalesStandIn()) {
            assertEquals("LOADED/SUCCESS LOADED/SUCCESS",
                    run(new CAS1_6(tcp(device.getPort())), ScalesType.CAS_16, link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
            byte[] load = device.getReceived().get(0);
            assertEquals(84, load.length);
            assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0xD2, 0x04, 0, 0}, Arrays.copyOf(load, 5));
            assertEquals("Beef", new String(load, 11, 4, StandardCharsets.US_ASCII));
            assertArrayEquals(new byte[] {(byte) 0x98, 0x3A, 0, 0}, Arrays.copyOfRange(load, 67, 71));
            assertArrayEquals(new byte[] {(byte) 0x8D, (byte) 0xD3, 0x04, 0, 0}, device.getReceived().get(1));

            device.setAck(0x00);
            assertEquals("LOAD_ERROR/OTHER", run(new CAS1_6(tcp(device.getPort())), ScalesType.CAS_16, link(ActionType.ClearPLU, 1235)));
        }
    }

    @Test
    public void shtrihPrintSendsFramesByUdp() throws Exception {
        try (ShtrihPrintScalesStandIn device = new ShtrihPrintScalesStandIn()) {
            Port port = new UDPPort("127.0.0.1", device.getPort(), 1000);
            assertEquals("LOADED/SUCCESS LOADED/SUCCESS",
                    run(new ShtrihPrint(port), ScalesType.SHTRIH_PRINT, link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
            List<byte[]> frames = new ArrayList<>();
            for (byte[] f : device.getReceived()) {
                if ((f[2] & 0xFF) < 0xD0) {
                    frames.add(f);
                }
            }
            byte[] load = frames.get(0);
            assertEquals(0x57, load[2]);
            assertEquals(89, load.length);
            assertArrayEquals(new byte[] {0x30, 0x30, 0x33, 0x30, (byte) 0xD2, 0x04, (byte) 0xD2, 0x04, 0, 0}, Arrays.copyOfRange(load, 3, 13));
            assertEquals("Beef", new String(load, 13, 4, Charset.forName("cp1251")));
            assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOfRange(load, 82, 86));
            assertEquals(0x52, frames.get(1)[2]);
            assertArrayEquals(new byte[] {2, 7, 0x54, 0x30, 0x30, 0x33, 0x30, (byte) 0xD3, 0x04}, frames.get(frames.size() - 1));

            // scales that do not tell their limits on open are asked again on the next open
            ShtrihPrint shtrih = new ShtrihPrint(new UDPPort("127.0.0.1", device.getPort(), 100));
            device.setAnswering(false);
            assertEquals("LOAD_ERROR/COMMUNICATION", run(shtrih, ScalesType.SHTRIH_PRINT, link(ActionType.ClearPLU, 1235)));
            device.setAnswering(true);
            assertEquals("LOADED/SUCCESS", run(shtrih, ScalesType.SHTRIH_PRINT, link(ActionType.ClearPLU, 1235)));

            device.setAck(3);
            assertEquals("LOAD_ERROR/OTHER", run(new ShtrihPrint(port), ScalesType.SHTRIH_PRINT, link(ActionType.ClearPLU, 1235)));
        }
    }

    @Test
    public void fileDriversWriteThePlu() throws Exception {
        String dir = folder.getRoot().getPath() + File.separator;
        Configuration.DIGI_PathName = dir;
        Configuration.BIZERBAGXNET_OutputFolderName = dir;
        assertEquals("LOADED/SUCCESS LOADED/SUCCESS",
                run(new DIGI(new FilePort("scales")), ScalesType.DIGI_FILE, link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
        String digi = new String(Files.readAllBytes(new File(dir, "plu.txt").toPath()), "windows-1251");
        assertTrue(digi, digi.startsWith("A;1234;220123400000;150.00;") && digi.contains("Beef chilled") && digi.contains("A;1235;"));

        assertEquals("LOADED/SUCCESS", run(new BizerbaGXNET(new FilePort("scales")), ScalesType.BIZERBA_GXNET, link(ActionType.LoadPLU, 1234)));
        String gx = new String(Files.readAllBytes(new File(dir, "gxnet.txt").toPath()), "windows-1251");
        assertTrue(gx, gx.startsWith("PLU\r\n1234;") && gx.contains(";15000;"));

        File easycom = folder.newFolder("easycom");
        assertEquals("LOADED/SUCCESS LOADED/SUCCESS", run(new EasyCom(new FilePort(easycom.getPath())), ScalesType.EASYCOM,
                link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
        File[] easycomFiles = easycom.listFiles();
        Arrays.sort(easycomFiles);
        assertEquals(2, easycomFiles.length);
        String delete = new String(Files.readAllBytes(easycomFiles[0].toPath()), StandardCharsets.UTF_8);
        String xml = new String(Files.readAllBytes(easycomFiles[1].toPath()), StandardCharsets.UTF_8);
        assertTrue(delete + xml, delete.contains("1235") && xml.contains("number=\"1234\"") && xml.contains("<text>Beef</text>"));

        LinkPLUtoScales toledoLoad = link(ActionType.LoadPLU, 1234);
        toledoLoad.getPlu().firstLine = "Beef & <pork>";
        assertEquals("LOADED/SUCCESS LOADED/SUCCESS", run(new MetlerToledoScales(new FilePort("scales")), ScalesType.METLER_TOLEDO,
                toledoLoad, link(ActionType.ClearPLU, 1235)));
        File[] uc3 = new File("C:\\UC3_load\\SOURCE").listFiles();
        String toledo = new String(Files.readAllBytes(uc3[uc3.length - 1].toPath()), StandardCharsets.UTF_16LE);
        assertTrue(toledo, toledo.contains("<article mode=\"write\"><department_no>1</department_no><plu_no>1234</plu_no><name>Beef &amp; &lt;pork&gt;</name>")
                && toledo.contains("<article mode=\"delete\"><department_no>1</department_no><plu_no>1235</plu_no>"));

        System.setProperty("jboss.home.dir", folder.getRoot().getPath());
        assertEquals("LOADED/SUCCESS", run(new VirtualScales(), ScalesType.VIRTUAL, link(ActionType.LoadPLU, 1234)));
        String virtual = new String(Files.readAllBytes(new File(dir, "nginx/html/scales_emulator/plu-to-scale.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(virtual, virtual.contains("number=\"1234\"") && virtual.contains("productCode=\"12345\""));
    }
}
