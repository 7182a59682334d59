package ru.vallera.scales.tech.sending;

import javax.ejb.Local;

/**
 * Интерфейс бина для управления созданием связок между артикулами и весами для новых весов
 */
@Local
public interface LinksMakerForNewScalesLocal {

    /**
     * Asynchronous: returns at once, and the links are reset later by a timer.
     */
    public void loadProductsToScales(long scalesNumber);

    /**
     * Synchronous: resets only the failed LoadPLU links of the given scales.
     */
    void reloadFailedProductsToScales(long scalesNumber);

}
