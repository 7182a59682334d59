/*
 * Stand-in for Massa-K label scales behind a serial switch (stubs/): works on one end of a
 * pseudo-terminal pair, the driver on the other. Session openings FF <channel> and the closing
 * FF 7F get FF 00; A5 gets 77; a write (05) gets 01, then the product number and 21 get 01, then
 * the 61-byte record, kept with its number, gets the ack, 10.
 */
package ru.vallera.stubs.devices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MassaKScalesStandIn extends DeviceStandIn {

    private final InputStream in;
    private final OutputStream out;

    /**
     * @param device the stand-in's end of the pseudo-terminal pair
     */
    public MassaKScalesStandIn(String device) throws IOException {
        super(0x10);
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
        daemon(() -> {
            try {
                while (true) {
                    exchange();
                }
            } catch (IOException e) {
                // the pseudo-terminal is gone
            }
        });
    }

    private void exchange() throws IOException {
        int b = read(in, 1)[0] & 0xFF;
        if (b == 0xFF) {
            read(in, 1);
            answer(0xFF, 0x00);
        } else if (b == 0xA5) {
            answer(0x77);
        } else if (b == 0x05) {
            answer(0x01);
            byte[] number = read(in, 3);
            answer(0x01);
            record(concat(number, read(in, 61)));
            answer(ack);
        }
    }

    private void answer(int... bytes) throws IOException {
        if (answering) {
            for (int b : bytes) {
                out.write(b);
            }
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
    }
}
