package ru.vallera.scales.tech.configuration;

import javax.ejb.Local;

import ru.vallera.configuration.ConfigurationManagerLocal;
import ru.vallera.setretailx.scales.PluGenerationMethod;

/**
 * ScalesConfigurationManagerLocal
 * 
 * Класс локального сервиса настроек модуля весов
 * 
 */
@Local
public interface ScalesConfigurationManagerLocal extends ConfigurationManagerLocal {
    /**
     * Must match the name in the Singleton annotation of ScalesConfigurationManager.
     */
    String JNDI_NAME = "SET/ScalesConfigurationManager/Tech";

    /**
     * Метод возвращает полный путь к конфигурационному каталогу модуля
     * 
     * @return String
     */
    String getFullPathToModuleConfDir();

    /**
     * Метод возвращает метод генерации PLU весовыми продуктами, ключом которого служит isPieceWeight. 
     * В случе ошибки обработки или когда параметр не определен, возвращается null.
     * 
     * @param isPieceWeight - весовой продукт с (true) ключем is_piece_weight или нет (false ключем) 
     * @return - метод генерации PLU весовыми продуктами
     */
    PluGenerationMethod getPluGenerationMethod(boolean isPieceWeight);    
}
