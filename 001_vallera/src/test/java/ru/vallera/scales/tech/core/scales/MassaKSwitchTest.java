/*
 * Drives MassaKSwitch over a serial line: socat joins two pseudo-terminals, the driver opens one
 * end through COMPort, and MassaKScalesStandIn reads the other. The test therefore runs only where
 * socat is installed. The class setup must run first, because it creates both links and names the
 * driver end for RXTX before any COMPort opens.
 */
package ru.vallera.scales.tech.core.scales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ru.vallera.scales.tech.core.scales.DriversTest.link;
import static ru.vallera.scales.tech.core.scales.DriversTest.run;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.vallera.scales.tech.core.communication.COMPort;
import ru.vallera.setretailx.scales.LinkPLUtoScales.ActionType;
import ru.vallera.stubs.devices.MassaKScalesStandIn;

/**
 * MassaKSwitch over a pseudo-terminal pair made by socat, the stand-in on the other end.
 */
public class MassaKSwitchTest {

    /**
     * The directory name carries the process id, so test JVMs running at the same time get
     * separate pseudo-terminal links.
     */
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "massak-" + ProcessHandle.current().pid());
    private static final String DRIVER_END = new File(DIR, "ttyV0").getPath();
    private static final String DEVICE_END = new File(DIR, "ttyV1").getPath();
    private static Process socat;

    @BeforeClass
    public static void pseudoTerminals() throws Exception {
        DIR.mkdirs();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + DRIVER_END, "pty,raw,echo=0,link=" + DEVICE_END).inheritIO().start();
        // Polls up to 50 times at 100 ms, about 5 s, until both link files exist.
        for (int i = 0; i < 50 && !(new File(DEVICE_END).exists() && new File(DRIVER_END).exists()); i++) {
            Thread.sleep(100);
        }
        // Names the driver end in the gnu.io.rxtx.SerialPorts property, which RXTX reads to learn
        // which serial ports exist.
        System.setProperty("gnu.io.rxtx.SerialPorts", DRIVER_END);
    }

    @AfterClass
    public static void stop() {
        socat.destroy();
    }

    @Test
    public void loadsAndClearsThroughTheSwitchAndAPortThatWillNotOpenFails() throws Exception {
        try (MassaKScalesStandIn device = new MassaKScalesStandIn(DEVICE_END)) {
            assertEquals("LOADED/SUCCESS LOADED/SUCCESS",
                    run(new MassaKSwitch(new COMPort(DRIVER_END, 4)), ScalesType.MASSA_K, link(ActionType.LoadPLU, 1234), link(ActionType.ClearPLU, 1235)));
            byte[] load = device.getReceived().get(0);
            // 1234 is 0x04D2 and is sent low byte first as D2 04; 22 is the link's barcode prefix;
            // the price 15000 is 0x3A98 and is sent as 98 3A.
            assertArrayEquals(new byte[] {(byte) 0xD2, 0x04, 0x21, 0, 22, (byte) 0xD2, 0x04, 0, (byte) 0x98, 0x3A, 0}, Arrays.copyOf(load, 11));
            assertEquals("Beef", new String(load, 17, 24, "cp866").trim());
            byte[] clear = device.getReceived().get(1);
            // A clear carries 1235 (0x04D3, low byte first) followed by zeros.
            assertArrayEquals(new byte[] {(byte) 0xD3, 0x04, 0x21, 0, 0, 0, 0, 0}, Arrays.copyOf(clear, 8));

            device.setAck(0x00);
            assertEquals("LOAD_ERROR/OTHER", run(new MassaKSwitch(new COMPort(DRIVER_END, 4)), ScalesType.MASSA_K, link(ActionType.ClearPLU, 1235)));
        }
        // This port path does not exist, so opening fails and the link gets a communication error
        // instead of OTHER.
        assertEquals("LOAD_ERROR/COMMUNICATION",
                run(new MassaKSwitch(new COMPort(new File(DIR, "none").getPath(), 4)), ScalesType.MASSA_K, link(ActionType.LoadPLU, 1234)));
        Files.deleteIfExists(new File(DIR, "none").toPath());
    }
}
