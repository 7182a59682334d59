/*
 * Stateless GUI facade over the scales service in the gui package. Each method first checks that
 * the injected reference is present; if not, it logs a warning and returns an empty immutable
 * list, null or nothing, so callers get a usable result instead of an exception. Otherwise the
 * call is forwarded, with an empty string filled in as the first argument where the delegate takes
 * one. The state update is timed only when debug logging is on, and the changed-template query
 * turns a null result into an empty list.
 */
package ru.vallera.scales.tech;

import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * GuiScalesManager
 * 
 * Класс GUI сервиса для работы с весами
 * 
 */
@Stateless(name = "SET/Tech/GuiScalesManager")
public class GuiScalesManager implements GuiScalesManagerLocal {
    private static final Logger log = LoggerFactory.getLogger(GuiScalesManager.class);

    @EJB
    private ScalesConfigurationManagerLocal config;

    @EJB
    private RegisterManagerLocal registerManager;

    @EJB
    private ru.vallera.scales.gui.ScalesManagerLocal scalesManager;

    public GuiScalesManager() {
    }

    @Override
    public List<ScalesVO> getScalesByTemplateId(Long scalesTemplateId) {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            // Collections.emptyList is immutable, so callers must not add to the returned list.
            return Collections.emptyList();
        }

        return scalesManager.getScalesByTemplateId("", scalesTemplateId);
    }

    @Override
    public ScalesVO getScalesVO(String scalesCode) {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            // Unlike the list getters, this returns null when the service is absent, so callers
            // must check for null.
            return null;
        }

        return scalesManager.getScalesVO(scalesCode);
    }

    @Override
    public List<ScalesVO> getDeletedScales() {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            return Collections.emptyList();
        }

        return scalesManager.getDeletedScales("");
    }

    @Override
    public List<ScalesVO> getScales() {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            return Collections.emptyList();
        }

        return scalesManager.getScales("");
    }

    @Override
    public List<ScalesVO> getNewScales() {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            return Collections.emptyList();
        }

        return scalesManager.getNewScales();
    }

    @Override
    public void updateScalesStateToNothing(List<String> codeList) {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            return;
        }

        // A null or empty code list skips the delegate call entirely, so nothing is updated or
        // timed.
        if (codeList == null || codeList.size() == 0) {
            return;
        }

        // The StopWatch is created only when debug logging is on, so timing costs nothing
        // otherwise; the null check below relies on this.
        StopWatch sw = null;

        if (log.isDebugEnabled()) {
            sw = new StopWatch();
            sw.start();
        }

        scalesManager.updateScalesStateToNothing(codeList);

        if (sw != null) {
            sw.stop();
            log.debug("updateScalesStateToNothing(): {}", sw.toString());
        }
    }

    @Override
    public List<ScalesVO> getScalesWithChangedTemplate() {
        if (scalesManager == null) {
            log.warn("ScalesManager is not defined.");
            return Collections.emptyList();
        }

        List<ScalesVO> list = scalesManager.getScalesWithChangedTemplate();
        // Only this getter replaces a null delegate result with an empty list; the others pass the
        // delegate's value through unchanged.
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }
}
