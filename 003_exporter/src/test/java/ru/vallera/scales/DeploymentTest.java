/*
 * Looks up each listed name in TestContainer and fails on the first one that returns null, with
 * that name as the message.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The container deploys every bean of stubs, 001 and 003.
 */
public class DeploymentTest {

    @Test
    public void everyBeanIsDeployed() {
        // Names from the stubs, vallera and 003_exporter namespaces. A bean added to the container
        // is covered only once its name is listed here.
        String[] beans = {"stubs/SET/RegisterManager", "stubs/HaspDataManager", "stubs/ProductTypesManager",
                "stubs/ProductsConfigurationManager", "vallera/SET/ScalesConfigurationManager/Tech",
                "vallera/SET/GoodsSenderToScales", "vallera/SET/ScalesGoodsProcessor",
                "vallera/SET/ScalesTech/LinksMakerForNewScales", "vallera/SET/Scales/Tech/ChangedScalesTemplateHandler",
                "vallera/SET/ScalesTech/LinksCleaner", "vallera/SET/CleanerUnLoadedTasks", "vallera/SET/Scales/Tech/PriceChecker",
                "vallera/ScalesLoaderService", "vallera/SET/Tech/GuiScalesManager", "vallera/SET/ScalesManager/Gui",
                "vallera/SET/ScalesManager/Tech", "vallera/PluNumberGenerator", "vallera/ScalesTechProcessBean",
                "vallera/EJBTimerConcurrencyManager", "003_exporter/SET/ScalesProductsExporterBean"};
        for (String bean : beans) {
            assertNotNull(bean, TestContainer.bean(bean));
        }
    }
}
