/*
 * Stand-in for the retail server's file system access (stubs/).
 */
package ru.vallera.setretailx.io;

import java.io.IOException;

public interface FileSystemAdapter {

    byte[] readData(String fileName) throws IOException;
}
