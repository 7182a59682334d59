/*
 * Stand-in for CAS 1.6 label scales on TCP (stubs/): answers the probe 01 with 01 80, then takes a
 * PLU (82 + 83 bytes), a PLU deletion (8D + 4 bytes), a message (84 + 402 bytes) or a message
 * deletion (8E + 2 bytes) and acknowledges it with AA.
 */
package ru.vallera.stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Cas16ScalesStandIn extends TcpDeviceStandIn {

    public Cas16ScalesStandIn() throws IOException {
        super(0xAA);
    }

    @Override
    protected void exchange(InputStream in, OutputStream out) throws IOException {
        byte[] command = read(in, 1);
        switch (command[0] & 0xFF) {
        case 0x01:
            answer(out, 0x01, 0x80);
            return;
        case 0x82:
            record(concat(command, read(in, 83)));
            break;
        case 0x8D:
            record(concat(command, read(in, 4)));
            break;
        case 0x84:
            record(concat(command, read(in, 402)));
            break;
        case 0x8E:
            record(concat(command, read(in, 2)));
            break;
        default:
            record(command);
        }
        answer(out, ack);
    }
}
