/*
 * Keeps the stored products, their PLUs and the links of those PLUs to scales in line with
 * incoming product data and the current set of scales. processProduct handles one product. It
 * builds the wanted PLUs and links with CommonUtils, loads the stored copy by product code and
 * updates it in place with updateProduct. It then turns stale links into clear requests, deletes
 * duplicate or finished links and empty PLUs, merges the result, and runs bulk queries over the
 * product's link ids and barcodes. processScales repeats the link work for every stored product in
 * pages, while unload turns a product's load links into clear requests. A lazily filled map caches
 * the PLU generation method per piece-weight flag, read from the configuration manager.
 */
package ru.vallera.scales.tech.transport.processing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.CommonUtils;
import ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.PLUNumberBindingWithScales;
import ru.vallera.setretailx.scales.PluGenerationMethod;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesDepartProductEntity;
import ru.vallera.setretailx.scales.ScalesGroupEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.setretailx.scales.ScalesVO;

@Stateless
@Local(ScalesTechProcess.class)
public class ScalesTechProcessBean implements ScalesTechProcess {

	private static final Logger log = LoggerFactory.getLogger(ScalesTechProcessBean.class);
	/**
	 * Page size for processScales: it is both the maximum number of products read per query and
	 * the step added to the query offset after each page.
	 */
	private static final int NEW_SCALES_PRODUCTS_PORTION_SIZE = 50;

	@EJB
	private ScalesConfigurationManagerLocal configurationManager;
	@PersistenceContext(unitName = "SET-SCALESTECH-PU")
	private EntityManager em;

	/**
	 * Holds at most two entries, keyed by the piece-weight flag. It is created and filled only on
	 * demand by getPluGenerationMethod, so the configuration manager is asked once per flag for as
	 * long as this bean instance lives.
	 */
	private HashMap<Boolean, PluGenerationMethod> pluGenerationMethods;

	/**
	 * Returns the id of the merged product, or null when the product or its code is null, when it
	 * is sent to unloading, or when scales is null or empty. Every path with a valid product ends
	 * in em.flush.
	 */
	@Override
	public Long processProduct(ScalesProductEntity product, Collection<ScalesVO> scales) {
		Long result = null;
		long stopWatch = System.currentTimeMillis();
		log.trace("entering processProduct(ScalesProductEntity, Collection). The arguments are: product [{}], scales [{}]", product, scales);
		if (product != null && product.getProductCode() != null) {
			// A product with no barcodes or no department prices is not loaded at all: it goes to
			// the else branch, where its load links become clear requests.
			if ((!product.getBarcodes().isEmpty()) && (!product.getDepartment().isEmpty())) {
				if (scales != null && !scales.isEmpty()) {
					PluGenerationMethod pgMethod = getPluGenerationMethod(product.isManualWeight());
					// Built before the stored copy is read, so the wanted PLUs depend only on the
					// incoming product, the scales and the method chosen by the manual-weight
					// flag.
					Collection<PLU> linksToHave = CommonUtils.createLinks(product, scales, pgMethod);
					// A one-element set of codes is used; the lookup also loads the product's
					// links and lazy collections, so the later iteration over PLUs and links works
					// on fully read data.
					Map<String, ScalesProductEntity> products = getProductsByMarkings(Collections.singleton(product.getProductCode()));
					ScalesProductEntity existingProduct = products.get(product.getProductCode());
					if (existingProduct != null) {
						log.trace("existing product [{}] was detected in the DB!", existingProduct);
						// Overwrites the stored copy's fields and child collections from the
						// incoming product but keeps the stored ids; PLUs and their links are left
						// to addLinks on the next line.
						updateProduct(existingProduct, product);
						// The returned collection is handled as the stale links of the stored
						// product: each one is turned into a clear request below, and duplicates
						// are deleted.
						Collection<LinkPLUtoScales> staleLinks = CommonUtils.addLinks(existingProduct, linksToHave, scales);
						log.trace("[{}] links of the exisitng product [{}] became stale", staleLinks.size(), existingProduct);
						if (!staleLinks.isEmpty()) {
							// Each stale link is set to ClearPLU / NEW, and duplicates by LinkId
							// are taken off their PLU and handed back here for deletion.
							Collection<LinkPLUtoScales> dups = markForUnloadAndSiftOffSuperfluousLinks(staleLinks);
							log.trace("[{}] dup links were detected...", dups.size());
							for (LinkPLUtoScales dup : dups) {
								em.remove(dup);
							}

							// Cleanup pass over the stored PLUs. A PLU whose links are all
							// finished clear requests, or that has no links at all, is dropped
							// whole; otherwise only its finished clear links are dropped. Removing
							// through the iterator keeps the product's collections consistent
							// before the merge.
							Iterator<PLU> itPlu = existingProduct.getPlues().iterator();
							while (itPlu.hasNext()) {
								PLU p = itPlu.next();
								if (noNeedToKeep(p)) {
									log.info("processProduct(ScalesProductEntity, Collection): PLU [{}] to be removed 'cause it has no active links left", p);
									itPlu.remove();
									// A null entry is still taken out of the collection by the
									// iterator, but there is no entity to delete.
									if (p != null) {
										p.setProduct(null);
										em.remove(p);
									}
									continue;
								}
								Iterator<LinkPLUtoScales> itLink = p.getLinkPLUtoScales().iterator();
								while (itLink.hasNext()) {
									LinkPLUtoScales link = itLink.next();
									if (noNeedToKeep(link)) {
										log.info("processProduct(ScalesProductEntity, Collection): link [{}] to be removed 'cause it is a fullfilled request for unloading", link);
										itLink.remove();
										if (link != null) {
											link.setPlu(null);
											em.remove(link);
										}
									}
								}
							}
						} else {
							log.trace("it was found that the EXISTING links of the product [{}] did not change", existingProduct);
						}
					} else {
						log.trace("about to process brand-new product [{}]", product);
						// New product: each generated PLU is attached on both sides of the
						// association, and the incoming object itself becomes the one to merge.
						for (PLU plu : linksToHave) {
							product.getPlues().add(plu);
							plu.setProduct(product);
						}
						existingProduct = product;
					}
					// merge returns the managed instance; the id and all later work use that
					// instance, not the argument.
					existingProduct = em.merge(existingProduct);
					result = existingProduct.getId();
					// Gathers the links of all PLUs so the two bulk queries below can be limited
					// to this product's link ids.
					Collection<LinkPLUtoScales> links = new LinkedList<LinkPLUtoScales>();
					for (PLU plu : existingProduct.getPlues()) {
						links.addAll(plu.getLinkPLUtoScales());
					}
					int converted = markConcurrentLinksForUnloading(links);
					log.trace("(concurrent plues) [{}] existing links to LOAD were converted into links for UN-LOADING", converted);
					converted = unloadConcurrentBarcodes(links);
					log.trace("(concurrent barcodes) [{}] existing links to LOAD were converted into links for UN-LOADING", converted);
					// Only this path calls removeConcurrentBarcodes; processScales stops after the
					// two link queries.
					converted = removeConcurrentBarcodes(existingProduct);
					log.trace("[{}] barcodes were removed 'cause they were \"attached\" to another products!", converted);
				} else {
					log.warn("entering processProduct(ScalesProductEntity, Collection): the \"scales\" argument is EMPTY!");
				}
			} else {
				log.warn("processProduct(ScalesProductEntity, Collection): about to REMOVE product [{}] from scales", product);
				// Turns every LoadPLU link of the product into a ClearPLU request and resets the
				// sent flags of its barcode and price rows.
				int linksForUnload = unload(product);  // маркаем на выгрузку ВСЕ связи на загрузку
				log.trace("[{}] links were marked for unloading in order to REMOVE product [{}] from scales", linksForUnload, product);
			}
			em.flush();
		} else {
			log.error("processProduct(ScalesProductEntity, Collection): the argumnent ({}) is INVALID: either NULL, or its \"productCode\" field is NULL!", product);
		}
		log.trace("leaving processProduct(ScalesProductEntity, Collection). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	/**
	 * Проверяет, можно ли удалить этот ПЛУ: у него не осталось связей с весами,
	 * кроме выполненных запросов на выгрузку (тип операции ClearPLU в статусе LOADED)
	 */
	private boolean noNeedToKeep(PLU plu) {
		boolean result = true;
		if (plu != null) {
			for (LinkPLUtoScales link : plu.getLinkPLUtoScales()) {
				if (!noNeedToKeep(link)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True only for a null link or for a clear request the scales have already carried out
	 * (ClearPLU with status LOADED).
	 */
	private boolean noNeedToKeep(LinkPLUtoScales link) {
		boolean result = false;
		if (link == null || (LinkPLUtoScales.ActionType.ClearPLU.equals(link.getActionType()) && LinkPLUtoScales.Status.LOADED.equals(link.getStatus()))) {
			result = true;
		}
		return result;
	}

	@Override
	public int processScales(Collection<ScalesVO> scales) {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		log.trace("entering processScales(Collection). The argument is: scales [{}]", scales);
		if (scales != null && !scales.isEmpty()) {
			// The total is read once. The loop ends when the processed count reaches it or a page
			// comes back empty. Example: 120 products give pages at offsets 0, 50 and 100 of sizes
			// 50, 50 and 20; after the third page, 120 is not less than 120, so the loop stops.
			long totalGoodsToProcess = getProductsCount();
			long alreadyProcessed = 0;
			int firstResult = 0;
			List<ScalesProductEntity> extracted;
			do {
				extracted = getProductsOrderedByMarkings(firstResult, NEW_SCALES_PRODUCTS_PORTION_SIZE);
				if (extracted.isEmpty()) {
					break;
				}
				log.trace("about to update {} SPEs in the scales...", extracted.size());
				for (ScalesProductEntity spe : extracted) {
					PluGenerationMethod pgMethod = getPluGenerationMethod(spe.isManualWeight());
					Collection<PLU> linksToHave = CommonUtils.createLinks(spe, scales, pgMethod);
					Collection<LinkPLUtoScales> staleLinks = CommonUtils.addLinks(spe, linksToHave, scales);
					log.trace("processScales(Collection): [{}] links of the exisitng product [{}] became stale", staleLinks.size(), spe);
					// The value sums the wanted and stale links of every product handled.
					result += linksToHave.size() + staleLinks.size();
					if (!staleLinks.isEmpty()) {
						Collection<LinkPLUtoScales> dups = markForUnloadAndSiftOffSuperfluousLinks(staleLinks);
						log.trace("[{}] dup links were detected...", dups.size());
						for (LinkPLUtoScales dup : dups) {
							em.remove(dup);
						}
					} else {
						log.trace("it was found that the existing links of the product [{}] need not be removed", spe);
					}
					// The merged, managed instance replaces spe so that its PLUs and links are
					// read from the persistence context.
					spe = em.merge(spe);

					Collection<LinkPLUtoScales> links = new LinkedList<LinkPLUtoScales>();
					for (PLU plu : spe.getPlues()) {
						links.addAll(plu.getLinkPLUtoScales());
					}
					int converted = markConcurrentLinksForUnloading(links);
					log.trace("(concurrent plues) [{}] existing links to LOAD were converted into links for UN-LOADING", converted);
					converted = unloadConcurrentBarcodes(links);
					log.trace("(concurrent barcodes) [{}] existing links to LOAD were converted into links for UN-LOADING", converted);
					// Flushing after each product writes its changes before the bulk queries of
					// the next product and before the page-level clear.
					em.flush();
				}
				firstResult += NEW_SCALES_PRODUCTS_PORTION_SIZE;
				// Detaches every entity after each page so the persistence context does not grow
				// with the whole catalogue. Pending changes were already flushed per product, so
				// none are lost; entities from earlier pages are no longer managed.
				em.clear();
				alreadyProcessed += extracted.size();
				if (log.isTraceEnabled()) {
					log.trace("processScales(Collection): {}/{} ~ {}% of total goods processed", alreadyProcessed, totalGoodsToProcess, 100 * alreadyProcessed / totalGoodsToProcess);
				}
			} while (alreadyProcessed < totalGoodsToProcess);
		} else {
			log.error("processScales(Collection): the argument is EMPTY!");
		}
		log.trace("leaving processScales(Collection). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	/**
	 * Синхронизирует {@code existingVersion} с {@code newVersion}:<br/>
	 * - idшники существующей копии сохраняются!<br/>
	 * - никакие ссылки на связанные объекты не переносятся;<br/>
	 *
	 * @param existingVersion - уже имеющийся в БД товар
	 * @param newVersion      - версия товара, по котрой производить синхронизацию
	 */
	private ScalesProductEntity updateProduct(ScalesProductEntity existingVersion, ScalesProductEntity newVersion) {
		ScalesProductEntity result = existingVersion;
		log.trace("entering updateProduct(ScalesProductEntity, ScalesProductEntity). The arguments are: existingVersion [{}], newVersion [{}]", existingVersion, newVersion);
		if (existingVersion != null && newVersion != null && existingVersion.getProductCode() != null && existingVersion.getProductCode().equals(newVersion.getProductCode())) {
			existingVersion.setPluNumber(newVersion.getPluNumber());
			existingVersion.setPluMessageText(newVersion.getPluMessageText());
			existingVersion.setDescriptionOnScaleScreen(newVersion.getDescriptionOnScaleScreen());
			existingVersion.setNameOnScaleScreen(newVersion.getNameOnScaleScreen());
			existingVersion.setExpired(newVersion.getExpired());
			existingVersion.setExpiredType(newVersion.getExpiredType());
			existingVersion.setManualWeight(newVersion.isManualWeight());
			// The old messages are cleared, and so deleted, and the texts of newVersion set.
			existingVersion.clearMessages();
			existingVersion.setAlternativeText1(newVersion.getAlternativeText1());
			existingVersion.setAlternativeText2(newVersion.getAlternativeText2());
			existingVersion.setAlternativeText3(newVersion.getAlternativeText3());

			// PLU to SCALES
			Collection<PLUNumberBindingWithScales> bindings = new LinkedList<PLUNumberBindingWithScales>(newVersion.getPluNumToScales());
			Iterator<PLUNumberBindingWithScales> exIt = existingVersion.getPluNumToScales().iterator();
			while (exIt.hasNext()) {
				PLUNumberBindingWithScales existingBinding = exIt.next();
				// A stored binding with no barcode or a PLU number below 1 is taken out of the
				// collection and deleted.
				if (existingBinding == null || existingBinding.getBarCode() == null || existingBinding.getPluNumber() < 1) {
					exIt.remove();
					existingBinding.setProduct(null);
					em.remove(existingBinding);
					continue;
				}
				boolean counterpartFound = false;
				Iterator<PLUNumberBindingWithScales> newIt = bindings.iterator();
				while (newIt.hasNext()) {
					PLUNumberBindingWithScales newBinding = newIt.next();
					if (newBinding == null || newBinding.getBarCode() == null || newBinding.getPluNumber() < 1) {
						newIt.remove();
						continue;
					}
					// A match needs the same scales number, barcode and PLU number. A binding
					// whose PLU number changed therefore counts as removed, and a new one is added
					// from the copy.
					if (newBinding.getScalesNumber() == existingBinding.getScalesNumber()
							&& newBinding.getBarCode().equals(existingBinding.getBarCode())
							&& newBinding.getPluNumber() == existingBinding.getPluNumber()) {
						counterpartFound = true;
						newIt.remove();
						break;
					}
				}
				if (!counterpartFound) {
					log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): removing binding [{}] 'cause new version lacks one", existingBinding);
					exIt.remove();
					existingBinding.setProduct(null);
					em.remove(existingBinding);
				}
			}
			// все привязки, котрые не затронуты синхронизацией, нужно добавить
			for (PLUNumberBindingWithScales b : bindings) {
				PLUNumberBindingWithScales toAdd = new PLUNumberBindingWithScales(b.getBarCode(), b.getPluNumber(), b.getScalesNumber());
				toAdd.setProduct(existingVersion);
				existingVersion.getPluNumToScales().add(toAdd);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): binding [{}] was added 'cause old version lacks one", toAdd);
			}

			// BARCODES
			Map<String, ScalesBarcodeEntity> existingCodes = new HashMap<String, ScalesBarcodeEntity>();
			Iterator<ScalesBarcodeEntity> existingBarcodeIt = existingVersion.getBarcodes().iterator();
			while (existingBarcodeIt.hasNext()) {
				ScalesBarcodeEntity exCode = existingBarcodeIt.next();
				if (exCode == null || exCode.getBarcode() == null || existingCodes.containsKey(exCode.getBarcode())) {
					existingBarcodeIt.remove();
					exCode.setProduct(null);
					em.remove(exCode);
					continue;
				}
				existingCodes.put(exCode.getBarcode(), exCode);
			}
			Map<String, ScalesBarcodeEntity> newCodes = new HashMap<String, ScalesBarcodeEntity>();
			// Invalid or duplicate barcodes are removed from newVersion's own collection here, not
			// from a copy.
			Iterator<ScalesBarcodeEntity> newBarcodeIt = newVersion.getBarcodes().iterator();
			while (newBarcodeIt.hasNext()) {
				ScalesBarcodeEntity newCode = newBarcodeIt.next();
				if (newCode == null || newCode.getBarcode() == null || newCodes.containsKey(newCode.getBarcode())) {
					newBarcodeIt.remove();
					continue;
				}
				newCodes.put(newCode.getBarcode(), newCode);
			}

			// Stale barcodes are the stored keys minus the new keys. Example: stored {A, B} and
			// new {B, C} delete A, update B and add C.
			Set<String> staleCodes = new HashSet<String>(existingCodes.keySet());
			staleCodes.removeAll(newCodes.keySet());
			for (String code : staleCodes) {
				ScalesBarcodeEntity toRemove = existingCodes.get(code);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): removing barcode [{}] 'cause the new version lacks one", toRemove);
				existingCodes.remove(code);
				// The iteration is over, so the entity is removed from its owner's collection
				// directly before it is unlinked and deleted.
				toRemove.getProduct().getBarcodes().remove(toRemove);
				toRemove.setProduct(null);
				em.remove(toRemove);
			}

			// After stale removal every remaining stored key is also a new key, so newCode is
			// never null here.
			for (String code : existingCodes.keySet()) {
				ScalesBarcodeEntity oldCode = existingCodes.get(code);
				ScalesBarcodeEntity newCode = newCodes.get(code);
				oldCode.setDoNotSendToScales(newCode.isDoNotSendToScales());
				oldCode.setLinkErrorReason(newCode.getLinkErrorReason());
				oldCode.setPrice(newCode.getPrice());
				oldCode.setPriceBeginDate(newCode.getPriceBeginDate());
				oldCode.setPriceEndDate(newCode.getPriceEndDate());
			}

			// removeAll on the key-set view removes those entries from newCodes itself, leaving
			// only barcodes to add.
			newCodes.keySet().removeAll(existingCodes.keySet()); // а вот эти ещё нужно добавить:
			for (String code : newCodes.keySet()) {
				ScalesBarcodeEntity newCode = newCodes.get(code);
				ScalesBarcodeEntity toAdd = new ScalesBarcodeEntity(newCode.getBarcode(), newCode.isDoNotSendToScales(), newCode.getLinkErrorReason(), newCode.getPrice(), newCode.getPriceBeginDate(),
						newCode.getPriceEndDate());
				toAdd.setProduct(existingVersion);
				existingVersion.getBarcodes().add(toAdd);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): barcode [{}] was added 'cause the old version lacks one", toAdd);
			}

			// GROUPS
			Map<String, ScalesGroupEntity> exGroups = new HashMap<String, ScalesGroupEntity>();
			Iterator<ScalesGroupEntity> existingGroupIt = existingVersion.getGroups().iterator();
			while (existingGroupIt.hasNext()) {
				ScalesGroupEntity exGroup = existingGroupIt.next();
				if (exGroup == null || exGroup.getKod() == null || exGroups.containsKey(exGroup.getKod())) {
					existingGroupIt.remove();
					exGroup.setProduct(null);
					em.remove(exGroup);
					continue;
				}
				exGroups.put(exGroup.getKod(), exGroup);
			}
			Map<String, ScalesGroupEntity> newGroups = new HashMap<String, ScalesGroupEntity>();
			Iterator<ScalesGroupEntity> newGroupIt = newVersion.getGroups().iterator();
			while (newGroupIt.hasNext()) {
				ScalesGroupEntity newGroup = newGroupIt.next();
				if (newGroup == null || newGroup.getKod() == null || newGroups.containsKey(newGroup.getKod())) {
					newGroupIt.remove();
					continue;
				}
				newGroups.put(newGroup.getKod(), newGroup);
			}

			Set<String> staleGroups = new HashSet<String>(exGroups.keySet());
			staleGroups.removeAll(newGroups.keySet());
			for (String code : staleGroups) {
				ScalesGroupEntity toRemove = exGroups.get(code);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): removing group [{}] 'cause the new version lacks one", toRemove);
				exGroups.remove(code);
				toRemove.getProduct().getGroups().remove(toRemove);
				toRemove.setProduct(null);
				em.remove(toRemove);
			}

			for (String code : exGroups.keySet()) {
				ScalesGroupEntity oldGroup = exGroups.get(code);
				ScalesGroupEntity newGroup = newGroups.get(code);
				oldGroup.setName(newGroup.getName());
			}

			newGroups.keySet().removeAll(exGroups.keySet()); // а вот эти ещё нужно добавить:
			for (String code : newGroups.keySet()) {
				ScalesGroupEntity newGroup = newGroups.get(code);
				ScalesGroupEntity toAdd = new ScalesGroupEntity(newGroup.getKod(), newGroup.getName());
				toAdd.setProduct(existingVersion);
				existingVersion.getGroups().add(toAdd);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): group [{}] was added 'cause the old version lacks one", toAdd);
			}

			// PRICES
			ScalesDepartProductEntity exAllDeptsPrice = null;
			Map<Long, ScalesDepartProductEntity> exPrices = new HashMap<Long, ScalesDepartProductEntity>();
			Iterator<ScalesDepartProductEntity> existingDeptIt = existingVersion.getDepartment().iterator();
			while (existingDeptIt.hasNext()) {
				ScalesDepartProductEntity exPrice = existingDeptIt.next();
				if (exPrice == null || (exPrice.getNumber() == null && exAllDeptsPrice != null) || (exPrice.getNumber() != null && exPrices.containsKey(exPrice.getNumber()))) {
					existingDeptIt.remove();
					exPrice.setProduct(null);
					em.remove(exPrice);
					continue;
				}
				if (exPrice.getNumber() != null) {
					exPrices.put(exPrice.getNumber(), exPrice);
				} else {
					exAllDeptsPrice = exPrice;
				}
			}
			ScalesDepartProductEntity newAllDeptsPrice = null;
			Map<Long, ScalesDepartProductEntity> newPrices = new HashMap<Long, ScalesDepartProductEntity>();
			Iterator<ScalesDepartProductEntity> newDeptIt = newVersion.getDepartment().iterator();
			while (newDeptIt.hasNext()) {
				ScalesDepartProductEntity newPrice = newDeptIt.next();
				if (newPrice == null || (newPrice.getNumber() == null && newAllDeptsPrice != null) || (newPrice.getNumber() != null && newPrices.containsKey(newPrice.getNumber()))) {
					newDeptIt.remove();
					continue;
				}
				if (newPrice.getNumber() != null) {
					newPrices.put(newPrice.getNumber(), newPrice);
				} else {
					newAllDeptsPrice = newPrice;
				}
			}

			Set<Long> staleDepts = new HashSet<Long>(exPrices.keySet());
			staleDepts.removeAll(newPrices.keySet());
			for (Long dept : staleDepts) {
				ScalesDepartProductEntity toRemove = exPrices.get(dept);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): removing price [{}] 'cause the new version lacks one", toRemove);
				exPrices.remove(dept);
				toRemove.getProduct().getDepartment().remove(toRemove);
				toRemove.setProduct(null);
				em.remove(toRemove);
			}
			// The stored all-departments price is deleted only when the new version has none;
			// setting the variable to null keeps the update step below from touching it.
			if (exAllDeptsPrice != null && newAllDeptsPrice == null) {
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): removing all-dept-price [{}] 'cause the new version lacks one", exAllDeptsPrice);
				exAllDeptsPrice.getProduct().getDepartment().remove(exAllDeptsPrice);
				exAllDeptsPrice.setProduct(null);
				em.remove(exAllDeptsPrice);
				exAllDeptsPrice = null;
			}

			for (Long dept : exPrices.keySet()) {
				ScalesDepartProductEntity oldPrice = exPrices.get(dept);
				ScalesDepartProductEntity newPrice = newPrices.get(dept);
				oldPrice.setPrice(newPrice.getPrice());
				oldPrice.setPriceBeginDate(newPrice.getPriceBeginDate());
				oldPrice.setPriceEndDate(newPrice.getPriceEndDate());
				oldPrice.setExPrice(newPrice.getExPrice());
				oldPrice.setExPriceBeginDate(newPrice.getExPriceBeginDate());
				oldPrice.setExPriceEndDate(newPrice.getExPriceEndDate());
				// A null loaded flag in the new version is stored as false.
				oldPrice.setLoadedToScales(newPrice.isLoadedToScales() == null ? false : newPrice.isLoadedToScales());
				oldPrice.setName(newPrice.getName());
			}
			if (exAllDeptsPrice != null && newAllDeptsPrice != null) {
				exAllDeptsPrice.setPrice(newAllDeptsPrice.getPrice());
				exAllDeptsPrice.setPriceBeginDate(newAllDeptsPrice.getPriceBeginDate());
				exAllDeptsPrice.setPriceEndDate(newAllDeptsPrice.getPriceEndDate());
				exAllDeptsPrice.setExPrice(newAllDeptsPrice.getExPrice());
				exAllDeptsPrice.setExPriceBeginDate(newAllDeptsPrice.getExPriceBeginDate());
				exAllDeptsPrice.setExPriceEndDate(newAllDeptsPrice.getExPriceEndDate());
				exAllDeptsPrice.setLoadedToScales(newAllDeptsPrice.isLoadedToScales() == null ? false : newAllDeptsPrice.isLoadedToScales());
				exAllDeptsPrice.setName(newAllDeptsPrice.getName());
			}

			newPrices.keySet().removeAll(exPrices.keySet()); // а вот эти ещё нужно добавить:
			for (Long dept : newPrices.keySet()) {
				ScalesDepartProductEntity newPrice = newPrices.get(dept);
				// The clone gets a null id so it is stored as a new row attached to the stored
				// product rather than sharing the new version's id.
				ScalesDepartProductEntity toAdd = newPrice.clone();
				toAdd.setId(null);
				toAdd.setProduct(existingVersion);
				existingVersion.getDepartment().add(toAdd);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): price [{}] was added 'cause the old version lacks one", toAdd);
			}
			// Adds the all-departments price only when the stored product had none; if both have
			// one, it was updated above.
			if (exAllDeptsPrice == null && newAllDeptsPrice != null) {
				ScalesDepartProductEntity toAdd = newAllDeptsPrice.clone();
				toAdd.setId(null);
				toAdd.setProduct(existingVersion);
				existingVersion.getDepartment().add(toAdd);
				log.warn("updateProduct(ScalesProductEntity, ScalesProductEntity): all-dept-price [{}] was added 'cause the old version lacks one", toAdd);
			}

		} else {
			log.error("updateProduct(ScalesProductEntity, ScalesProductEntity): the arguments (ex: {}; new: {}) are INCOMPATIBLE!", existingVersion, newVersion);
		}
		log.trace("leaving updateProduct(ScalesProductEntity, ScalesProductEntity). The result is: {}", result);
		return result;
	}

	@Override
	public int removeLinks(Collection<String> scalesCodes) {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		log.trace("entering removeLinks(Collection). The argument is scalesCodes ({}): {}", scalesCodes == null ? "(NULL)" : scalesCodes.size(), scalesCodes);
		if (scalesCodes != null && !scalesCodes.isEmpty()) {
			Query q = em.createNamedQuery("remove-links-for-scales");
			q.setParameter("scales_codes", scalesCodes);
			result = q.executeUpdate();
		} else {
			log.warn("removeLinks(Collection): the argument is EMPTY!");
		}
		log.trace("leaving removeLinks(Collection). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	@Override
	public int removeStaleProducts() {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		log.trace("entering removeStaleProducts()");
		Query q = em.createNamedQuery("remove-stale-products");
		result = q.executeUpdate();
		log.trace("leaving removeStaleProducts(). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}


	/**
	 * The result is cached per flag; if the configuration manager returns null, ERP is used and
	 * cached as well, so later configuration changes are not seen by this instance.
	 */
	private PluGenerationMethod getPluGenerationMethod(boolean isPieceWeight) {
		if (pluGenerationMethods == null) {
			pluGenerationMethods = new HashMap<Boolean, PluGenerationMethod>(2);
		}
		PluGenerationMethod method = pluGenerationMethods.get(isPieceWeight);
		if (method == null) {
			method = configurationManager.getPluGenerationMethod(isPieceWeight);
			if (method == null) {
				log.warn("Configuration manager returned null value of PluGenerationMethod ({}). Take the default value - ERP.", isPieceWeight ? "PieceWeight" : "Weight");
				method = PluGenerationMethod.ERP;
			}
			pluGenerationMethods.put(isPieceWeight, method);
		}
		return method;
	}

	private long getProductsCount() {
		Query q = em.createNamedQuery("get-scales-products-count");
		return (Long) q.getSingleResult();
	}

	@SuppressWarnings("unchecked")
	public int unload(ScalesProductEntity product) {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		if (product != null && product.getProductCode() != null) {
			result = em.createQuery("UPDATE LinkPLUtoScales AS link "
					+ "SET link.actionType=:newActionType, link.status=:newStatus  "
					+ "WHERE link.actionType = :actionType AND link.plu.id IN (SELECT plu.id FROM PLU AS plu "
					+ "LEFT JOIN plu.product AS prod WHERE prod.productCode = :marking)")
					.setParameter("newActionType", LinkPLUtoScales.ActionType.ClearPLU)
					.setParameter("newStatus", LinkPLUtoScales.Status.NEW)
					.setParameter("actionType", LinkPLUtoScales.ActionType.LoadPLU)
					.setParameter("marking", product.getProductCode())
					.executeUpdate();
			// Resets the sent-to-scales flags of the product's barcode and price rows; these
			// counts are not added to the result.
			unloadBarcodes(product.getProductCode());
			unloadPrices(product.getProductCode());
		} else {
			log.error("unload(ScalesProductEntity): the argument is INVALID: {}", product);
		}
		if (log.isTraceEnabled()) {
			log.trace("[{}] links of product [{}] were marked for unloading in {} [ms]", result, product, (System.currentTimeMillis() - stopWatch));
		}
		return result;
	}

	/**
	 * Resets the "sent to scales" flag of all prices related to product with {@code productMarking}
	 *
	 * @param productMarking
	 */
	private void unloadPrices(String productMarking) {
		em.createQuery("UPDATE PriceEntityBillet SET sentToScales=false WHERE product_marking=:product")
				.setParameter("product", productMarking)
				.executeUpdate();
	}

	/**
	 * Resets the "sent to scales" flag of all barcodes related to product with {@code productMarking}
	 *
	 * @param productMarking
	 */
	private void unloadBarcodes(String productMarking) {
		em.createQuery("UPDATE BarcodeEntityBillet SET sentToScales=false WHERE product_marking=:product")
				.setParameter("product", productMarking)
				.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	private int markConcurrentLinksForUnloading(Collection<LinkPLUtoScales> newLinks) {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		if (newLinks != null && !newLinks.isEmpty()) {
			Set<Long> ids = new HashSet<Long>(newLinks.size());
			for (LinkPLUtoScales l : newLinks) {
				ids.add(l.getId());
			}
			Query q = em.createNamedQuery("mark-concurrent-links-for-unloading");
			q.setParameter("ids", ids);
			result = q.executeUpdate();
		}
		log.trace("[{}] links (concurrent plues) marked for unloading in {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	@SuppressWarnings("unchecked")
	private int unloadConcurrentBarcodes(Collection<LinkPLUtoScales> newLinks) {
		int result = 0;
		long stopWatch = System.currentTimeMillis();
		if (newLinks != null && !newLinks.isEmpty()) {
			Set<Long> ids = new HashSet<Long>(newLinks.size());
			for (LinkPLUtoScales l : newLinks) {
				ids.add(l.getId());
			}
			Query q = em.createNamedQuery("mark-concurrent-barcode-links-for-unloading");
			q.setParameter("ids", ids);
			result = q.executeUpdate();
		}
		log.trace("[{}] links (concurrent barcodes) marked for unloading in {} [ms]", result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	@SuppressWarnings("unchecked")
	private int removeConcurrentBarcodes(ScalesProductEntity product) {
		int result = 0;
		if (product != null && !product.getBarcodes().isEmpty()) {
			Set<String> barcodes = new HashSet<String>();
			for (ScalesBarcodeEntity sbe : product.getBarcodes()) {
				if (sbe != null && sbe.getBarcode() != null) {
					barcodes.add(sbe.getBarcode());
				}
			}
			if (!barcodes.isEmpty())
			{
				Query q = em.createNamedQuery("remove-concurrent-barcodes");
				q.setParameter("product", product);
				q.setParameter("barcodes", barcodes);
				result = q.executeUpdate();
			} else {
				log.warn("removeConcurrentBarcodes(ScalesProductEntity): the agrument [{}] has no valid barcodes!", product);
			}
		} else {
			log.warn("removeConcurrentBarcodes(ScalesProductEntity): the agrument [{}] does not have barcodes!", product);
		}
		return result;
	}

	/**
	 * Маркает все устаревшие связи на выгрузку (ClearPLU, NEW) и отсеивает среди них дубли (по {@code LinkId}):
	 * дубли отвязываются от своих ПЛУ, убираются из {@code staleLinks} и возвращаются для удаления.
	 */
	private static Collection<LinkPLUtoScales> markForUnloadAndSiftOffSuperfluousLinks(Collection<LinkPLUtoScales> staleLinks) {
		Collection<LinkPLUtoScales> result = new LinkedList<LinkPLUtoScales>();
		// Every stale link is marked first, so the one kept for each LinkId also becomes a new
		// clear request with no error.
		for (LinkPLUtoScales link : staleLinks) {
			link.setActionType(LinkPLUtoScales.ActionType.ClearPLU);
			link.setStatus(LinkPLUtoScales.Status.NEW);
			link.setExceptionType(LinkPLUtoScales.ErrorType.NONE);
		}
		// The first link seen for each LinkId stays in staleLinks; each later one is removed from
		// staleLinks and from its PLU's collection, so the merge does not keep it, and it is
		// returned for deletion.
		Map<CommonUtils.LinkId, LinkPLUtoScales> left = new HashMap<CommonUtils.LinkId, LinkPLUtoScales>();
		Iterator<LinkPLUtoScales> it = staleLinks.iterator();
		while (it.hasNext()) {
			LinkPLUtoScales link = it.next();
			CommonUtils.LinkId id = new CommonUtils.LinkId(link);
			if (!left.containsKey(id)) {
				left.put(id, link);
				continue;
			}
			result.add(link);
			link.getPlu().getLinkPLUtoScales().remove(link);
			it.remove();
		}
		return result;
	}

	/**
	 * Returns products keyed by product code; if two share a code, the later one in the result
	 * list wins.
	 */
	private Map<String, ScalesProductEntity> getProductsByMarkings(Collection<String> markings) {
		Map<String, ScalesProductEntity> result = new HashMap<String, ScalesProductEntity>();
		Query q = em.createNamedQuery("get-links-by-markings");
		q.setParameter("markings", markings);
		// The result is discarded; the query loads the products' links into the persistence
		// context before the products themselves are read.
		q.getResultList(); // просто заполнение кэша
		q = em.createNamedQuery("get-products-by-markings");
		q.setParameter("markings", markings);
		List<ScalesProductEntity> extracted = q.getResultList();
		if (extracted != null && !extracted.isEmpty()) {
			pullCollections(extracted);
			for (ScalesProductEntity p : extracted) {
				result.put(p.getProductCode(), p);
			}
		}
		return result;
	}

	/**
	 * Touches the barcodes, groups, PLU bindings, department prices, and each PLU's links and
	 * messages so that they are loaded while the persistence context is open.
	 */
	private void pullCollections(List<ScalesProductEntity> extracted) {
		if (extracted != null && !extracted.isEmpty()) {
			for (ScalesProductEntity p : extracted) {  // подкачка lazy-коллекций "вне границ" Stateless-бина
				p.getBarcodes().isEmpty();
				p.getGroups().isEmpty();
				p.getPluNumToScales().isEmpty();
				p.getDepartment().isEmpty();
				for (PLU plu : p.getPlues()) {
					plu.getLinkPLUtoScales().isEmpty();
					plu.getMessages().isEmpty();
				}
			}
		}
	}

	/**
	 * A null offset is read as 0 and a null limit as no limit; a null result list is turned into
	 * an empty list, which ends the paging loop in processScales.
	 */
	private List<ScalesProductEntity> getProductsOrderedByMarkings(Integer firstResult, Integer maxResults) {
		List<ScalesProductEntity> result = null;
		Query q = em.createNamedQuery("get-products-ordered-by-markings");
		q.setFirstResult(firstResult == null ? 0 : firstResult);
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		result = q.getResultList();
		pullCollections(result);
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}
}
