/*
 * Stand-in for the retail server's file system access (stubs/): reads local files.
 */
package ru.vallera.setretailx.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileSystemAdapterImpl implements FileSystemAdapter {

    private static final FileSystemAdapterImpl INSTANCE = new FileSystemAdapterImpl();

    public static FileSystemAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] readData(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(fileName));
    }
}
