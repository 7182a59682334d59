/*
 * Unit of work that is both runnable and serializable, exposing a settable status drawn from three
 * fixed values.
 */
package ru.vallera.concurrency;

import java.io.Serializable;

public interface Task extends Runnable, Serializable {
    public void setStatus(Status status);

    public Status getStatus();

    public enum Status {
        Inactive,
        Started,
        Completed
    }
}
