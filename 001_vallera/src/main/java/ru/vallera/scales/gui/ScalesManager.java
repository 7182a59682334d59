/*
 * Reads scales rows for the GUI and updates their processing state, through the container-managed
 * entity manager. Each read builds a JPQL select from the shared query helper plus one condition,
 * then hands the typed query to toVO, which turns each ScalesEntity into a ScalesVO. Values in a
 * condition are bound as named parameters, never pasted into the text.
 */
package ru.vallera.scales.gui;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import ru.vallera.setretailx.scales.ScalesEntity;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Реестр весов поверх {@link ScalesEntity} и шаблонов весов.
 */
@Stateless(name = "SET/ScalesManager/Gui")
public class ScalesManager implements ScalesManagerLocal {

	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em;

	@Override
	public List<ScalesVO> getScalesByTemplateId(String sessionId, Long scalesTemplateId) {
		return toVO(query("s.deleted = false AND s.template.id = :template_id").setParameter("template_id", scalesTemplateId));
	}

	@Override
	public ScalesVO getScalesVO(String scalesCode) {
		List<ScalesVO> result = toVO(query("s.deleted = false AND s.code = :code").setParameter("code", scalesCode));
		// The code column is unique, so the list holds at most one element, and an empty list
		// gives null.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<ScalesVO> getDeletedScales(String sessionId) {
		return toVO(query("s.deleted = true"));
	}

	@Override
	public List<ScalesVO> getScales(String sessionId) {
		return toVO(query("s.deleted = false"));
	}

	@Override
	public List<ScalesVO> getNewScales() {
		return toVO(query("s.deleted = false AND s.state = :state").setParameter("state", ScalesEntity.State.NEW));
	}

	@Override
	public void updateScalesStateToNothing(List<String> codeList) {
		// A bulk JPQL update goes straight to the database and does not refresh entities already
		// loaded in this persistence context. It does not test the deleted flag, so deleted scales
		// with a listed code change as well.
		em.createQuery("UPDATE ScalesEntity s SET s.state = :state WHERE s.code IN (:codes)")
				.setParameter("state", ScalesEntity.State.NOTHING)
				.setParameter("codes", codeList)
				.executeUpdate();
	}

	@Override
	public List<ScalesVO> getScalesWithChangedTemplate() {
		return toVO(query("s.deleted = false AND s.state = :state").setParameter("state", ScalesEntity.State.TEMPLATE_CHANGED));
	}

	private TypedQuery<ScalesEntity> query(String condition) {
		// LEFT JOIN FETCH keeps scales that have no template and loads each template in the same
		// query. Ordering by id after number gives a fixed order when two scales share a number.
		return em.createQuery("SELECT s FROM ScalesEntity s LEFT JOIN FETCH s.template WHERE " + condition + " ORDER BY s.number, s.id",
				ScalesEntity.class);
	}

	private static List<ScalesVO> toVO(TypedQuery<ScalesEntity> query) {
		List<ScalesVO> result = new ArrayList<>();
		// getResultList runs the query here; no rows give an empty list, not null.
		for (ScalesEntity scales : query.getResultList()) {
			result.add(new ScalesVO(scales));
		}
		return result;
	}
}
