package ru.vallera.concurrency.timer.ejb;

import ru.vallera.concurrency.Task;

/**
 * 
 * Listener виконаних у паралельному режимі завдань. Завдання має викликати
 * метод taskCompleted коли його виконання завершиться
 * 
 */
public interface TaskListener {
    /**
     * Called once per finished task; the waiting side counts these calls.
     */
    void taskCompleted(Task task);
}
