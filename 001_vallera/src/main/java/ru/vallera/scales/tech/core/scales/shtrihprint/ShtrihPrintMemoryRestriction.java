/*
 * Pairs each memory limit of the scales with the command byte that asks the scales for it, and
 * with a readable name for messages. The command bytes are taken from constants of ShtrihPrint.
 */
package ru.vallera.scales.tech.core.scales.shtrihprint;

/**
 * Ограничения памяти весов Штрих-Принт и команды их запроса.
 */
public enum ShtrihPrintMemoryRestriction {
    PLU_COUNT(ShtrihPrint.GET_PLU_COUNT_COMMAND, "PLU count"),
    MESSAGES_COUNT(ShtrihPrint.GET_MESSAGES_COUNT_COMMAND, "messages count"),
    LINES_IN_MESSAGE_COUNT(ShtrihPrint.GET_MESSAGES_LINES_COUNT_COMMAND, "lines in message count");

    private final byte command;
    private final String name;

    ShtrihPrintMemoryRestriction(byte command, String name) {
        this.command = command;
        this.name = name;
    }

    public byte getCommand() {
        return command;
    }

    public String getName() {
        return name;
    }
}
