/*
 * Single-method contract for running a collection of Task objects together.
 */
package ru.vallera.concurrency;

import java.util.Collection;

public interface ConcurrencyManager {
    void executeAndWait(Collection<Task> tasks);
}
