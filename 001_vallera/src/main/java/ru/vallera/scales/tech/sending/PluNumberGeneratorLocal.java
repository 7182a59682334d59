package ru.vallera.scales.tech.sending;

import ru.vallera.setretailx.scales.PluGenerationMethod;
import ru.vallera.setretailx.scales.ScalesProductEntity;

/**
 * Интерфейс класса для генерации нового номера PLU.
 */
public interface PluNumberGeneratorLocal {

	int generatePluNumber(ScalesProductEntity product, PluGenerationMethod pluGenerationMethod, String barCode, int pluNumber);
}
