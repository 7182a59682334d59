/*
 * Task that runs the link processing for one scales object, logging its start and finish by model.
 * The finish entry is written even when processing throws.
 */
package ru.vallera.scales.tech.sending;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.concurrency.AbstractTask;
import ru.vallera.scales.tech.core.scales.Scales;

public class GoodsSenderWork extends AbstractTask {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(GoodsSenderWork.class);

	protected Scales scales;
	protected Object result;
	
	public GoodsSenderWork(Scales scales) {
		this.scales = scales;
	}

	@Override
	public void run() {
		log.trace("Scales[{}]: work started", scales.getModel());
		try {
			doWork();
		} finally {
			log.trace("Scales[{}]: work finished", scales.getModel());
		}
	}

	/**
	 * Subclasses can override this method to change the work done between the two log entries.
	 */
	protected void doWork() {
		scales.processLinks();
	}

}
