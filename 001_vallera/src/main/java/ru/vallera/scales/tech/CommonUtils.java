/*
 * Turns scale product entities (department prices, barcodes, markdowns, group codes) into PLU
 * records with LoadPLU links to scales, and merges such PLUs into a product's stored ones.
 * createLinks chooses, for each scales, the first source of PLU numbers that yields anything, and
 * joins PLUs that are equal by number, department and barcode. addLinks takes PLUs carrying links,
 * reuses, updates or adds PLUs on the product, and returns the stored links to drop. The
 * isEntityCompatible overloads decide what a scales template may receive from its deleted and
 * serve-all flags, served sections and served groups. The class holds no state: the only shared
 * data are the passed entities, which several methods change in place.
 */
package ru.vallera.scales.tech;

import flex.messaging.io.SerializationContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.PLUNumberBindingWithScales;
import ru.vallera.setretailx.scales.PluGenerationMethod;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesDepartProductEntity;
import ru.vallera.setretailx.scales.ScalesGroupEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.setretailx.scales.ScalesServeProductsGroupIdVO;
import ru.vallera.setretailx.scales.ScalesServeSectionIdVO;
import ru.vallera.setretailx.scales.ScalesTemplatePluVO;
import ru.vallera.setretailx.scales.ScalesTemplateVO;
import ru.vallera.setretailx.scales.ScalesVO;

public class CommonUtils {

    /**
     * Number of leading barcode characters treated as the prefix. Every barcode split here must be
     * at least this long, or substring throws; the filters that pick barcodes demand strictly more
     * characters, so the remainder is never empty.
     */
    private static final int BARCODE_PREFIX_LENGTH = 2; 

	private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Returns the first department entry, in the order the product lists them, whose regular price
     * is above zero, or null if there is none.
     */
    public static ScalesDepartProductEntity findDepartWithPrice(ScalesProductEntity product){
    	return findDepartWithPrice(product, false);
    }
    
    /**
     * Same search as findDepartWithPrice, but on the extra price (exPrice), so the two lookups can
     * return different entries for one product.
     */
    public static ScalesDepartProductEntity findDepartWithExPrice(ScalesProductEntity product){
    	return findDepartWithPrice(product, true);
    }
    
    /**
     * The flag picks which field must be positive. Entries with zero or negative values are
     * skipped, so a product whose prices are all zero yields null.
     */
    private static ScalesDepartProductEntity findDepartWithPrice(ScalesProductEntity product, boolean exPrice){
        for (ScalesDepartProductEntity dep : product.getDepartment()) {
        	if(exPrice && dep.getExPrice() > 0){
        		return dep;
        	}
        	else if (!exPrice && dep.getPrice() > 0){
                return dep;
            }
        }
        return null;
    }
    
    
    private static boolean comparePrices(ScalesDepartProductEntity d1, ScalesDepartProductEntity d2){
    	return (d1 == null ? null : d1.getPrice())  == (d2 == null ? null : d2.getPrice()) && 
    			(d1 == null ? null : d1.getExPrice()) == (d2 == null ? null : d2.getExPrice()); 
    }
    
    /**
     * Collects the distinct non-null group codes of a product. Null groups or codes are skipped
     * with a warning, and a null product or one without groups gives an empty set rather than
     * null.
     */
    private static Set<String> getGroups(ScalesProductEntity product){
    	Set<String> result = new HashSet<>();
    	if (product != null && !product.getGroups().isEmpty())
    		for (ScalesGroupEntity sge : product.getGroups())
    			if (sge != null && sge.getKod() != null)
    				result.add(sge.getKod());
    			else
    				log.warn("getGroups: NOT EXPECTED: the argument [{}] has NULLs in its list of product groups!", product);
    	else
			log.warn("getGroups: NOT EXPECTED: the argument [{}] does not have product-group!", product);
    	return result;
    }
    
    /**
     * Compares two binding lists as multisets, ignoring order: they must be the same size, and
     * each binding is matched by PLU number, scales number and barcode. Example: a binding (PLU 5,
     * scales 1, "2000001") equals a separate object with the same three values, but changing only
     * the scales number makes them differ.
     */
    private static boolean isEqualCollection(List<PLUNumberBindingWithScales> list1, List<PLUNumberBindingWithScales> list2){
    	// Different sizes can never match, so this exits before any element is wrapped.
    	if (list1.size() != list2.size())
    		return false;
    	
    	// обертка для сравнения привязок по номеру PLU, штрихкоду и номеру весов
    	class BWrapper {
    		/**
    		 * Wrapped binding, cast from the raw Object that the untyped Transformer hands over;
    		 * an element of another type would throw ClassCastException.
    		 */
    		private final PLUNumberBindingWithScales binding;
    		
    		BWrapper(Object o){
    			this.binding = (PLUNumberBindingWithScales) o;
    		}
    		
    		/**
    		 * Two wrappers match when both bindings are null, or when PLU number, scales number
    		 * and barcode agree; StringUtils.equals treats two null barcodes as equal.
    		 */
    		@Override
    		public boolean equals(Object another){
    			if (!(another instanceof BWrapper))
    				return false;
    			PLUNumberBindingWithScales alien = ((BWrapper) another).binding;
    			if (binding == null || alien == null)
    				return binding == alien;
    			return binding.getPluNumber() == alien.getPluNumber() &&
    					binding.getScalesNumber() == alien.getScalesNumber() &&
    					StringUtils.equals(binding.getBarCode(), alien.getBarCode());
    		}
    		
    		/**
    		 * Hashes on the PLU number alone, which equals also compares, so equal wrappers always
    		 * share a hash code.
    		 */
    		@Override
    		public int hashCode(){
    			return binding == null ? 0 : binding.getPluNumber();
    		}
    	}
    	
    	// The commons-collections Transformer wraps each binding, so CollectionUtils compares
    	// elements with BWrapper.equals instead of the binding's own equality.
    	Transformer t = new Transformer() {
    		public Object transform(Object o) {
    			return new BWrapper(o);
    		}
    	};
    	Collection<?> c1 = CollectionUtils.collect(list1, t);
    	Collection<?> c2 = CollectionUtils.collect(list2, t);
    	// isEqualCollection compares how often each distinct element occurs, so duplicates matter:
    	// [a, a, b] does not equal [a, b, b].
    	return CollectionUtils.isEqualCollection(c1, c2);
    }
    
    /**
     * Builds one PLU from a product plus up to two department entries, one supplying the regular
     * price and one the extra price. Either entry may be null, which leaves that price at 0 and
     * its dates unset. The barcode must be non-null and at least two characters long.
     */
    public static PLU createPLU(ScalesProductEntity product, ScalesDepartProductEntity depWithPrice,
    		ScalesDepartProductEntity depWithExPrice, String barcode, int pluNumber){
    	PLU plu = new PLU();
    	plu.setPluOnLoad(true);
    	plu.firstLine = product.getNameOnScaleScreen();
    	plu.secondLine = product.getDescriptionOnScaleScreen();
    	plu.certificationType = product.getCertificationType();
    	
    	// Prices are narrowed to int by the cast.
    	plu.price = 0;
    	if (null != depWithPrice){
    		plu.price = (int) depWithPrice.getPrice();
    		plu.priceBeginDate = depWithPrice.getPriceBeginDate();
    		plu.priceEndDate = depWithPrice.getPriceEndDate();
    	}
    	
    	plu.exPrice = 0;
    	if (null != depWithExPrice){
    		plu.exPrice = (int) depWithExPrice.getExPrice();
    		plu.exPriceBeginDate = depWithExPrice.getExPriceBeginDate();
    		plu.exPriceEndDate = depWithExPrice.getExPriceEndDate();
    	}
    	
    	// Department number and name come from the regular-price entry when it has a number,
    	// otherwise from the extra-price entry, and fall back to department 1 with an empty name.
    	// Example: depWithPrice null and depWithExPrice numbered 4 give department 4.
    	plu.department = 1;
    	plu.departmentName = "";
    	if (depWithPrice != null && depWithPrice.getNumber() != null){
    		plu.department = depWithPrice.getNumber().intValue();
    		plu.departmentName = depWithPrice.getName();
    	}
    	else if (depWithExPrice != null && depWithExPrice.getNumber() != null){
    		plu.department = depWithExPrice.getNumber().intValue();
    		plu.departmentName = depWithExPrice.getName();
    	}
    	
    	plu.expired = product.getExpired();
    	plu.expiredType = product.getExpiredType();
    	plu.certifiedCode = "";
    	plu.fullBarCode = barcode;
    	// Two-character prefix and remaining body are each parsed with NumberUtils.toInt, which
    	// yields 0 for text that is not a number. Example: "2012345" gives prefix 20 and body
    	// 12345, while "20AB" gives body 0.
    	plu.barCodePrefix = NumberUtils.toInt(barcode.substring(0, BARCODE_PREFIX_LENGTH), 0);
    	plu.barCodeWithoutPrefix = NumberUtils.toInt(barcode.substring(BARCODE_PREFIX_LENGTH), 0);
    	plu.manualWeight = product.isManualWeight();
    	plu.messageText = product.getPluMessageText();
    	copyAltMessages(product, plu);
    	plu.number = pluNumber;
    	// The PLU number doubles as its message id.
    	plu.messageId = plu.number;
    	return plu;
    }
    
    /**
     * Builds a PLU from one department entry, which supplies both prices, their dates, and the
     * department number and name. Unlike the other overload, it links the PLU back to the product
     * and leaves certificationType unset; createPlues fills that in afterwards. Returns null, with
     * an error log, when the entry, its product or the barcode is null.
     */
    public static PLU createPLU(ScalesDepartProductEntity price, String barcode, int pluNumber){
    	PLU result = null;
    	if (price != null && price.getProduct() != null && barcode != null){
    		result = new PLU();
    		result.setPluOnLoad(true);
    		result.number = pluNumber;
    		result.firstLine = price.getProduct().getNameOnScaleScreen();
    		result.secondLine = price.getProduct().getDescriptionOnScaleScreen();
    		// A missing department number falls back to 1 and a missing name to an empty string,
    		// the same defaults the other overload uses.
    		result.department = price.getNumber() == null ? 1 : price.getNumber().intValue();
    		result.departmentName = price.getName() == null ? "" : price.getName();
    		result.price = (int) price.getPrice();
    		result.priceBeginDate = price.getPriceBeginDate();
    		result.priceEndDate = price.getPriceEndDate();
    		result.exPrice = (int) price.getExPrice();
    		result.exPriceBeginDate = price.getExPriceBeginDate();
    		result.exPriceEndDate = price.getExPriceEndDate();
    		result.expired = price.getProduct().getExpired();
    		result.expiredType = price.getProduct().getExpiredType();
    		result.certifiedCode = "";
    		result.fullBarCode = barcode;
    		// The barcode needs at least two characters here; createPlues only passes barcodes
    		// longer than that.
    		result.barCodePrefix = NumberUtils.toInt(barcode.substring(0, BARCODE_PREFIX_LENGTH), 0);
    		result.barCodeWithoutPrefix = NumberUtils.toInt(barcode.substring(BARCODE_PREFIX_LENGTH), 0);
    		result.manualWeight = price.getProduct().isManualWeight();
    		result.messageId = result.number;
    		result.messageText = price.getProduct().getPluMessageText();
    		copyAltMessages(price.getProduct(), result);
    		result.setProduct(price.getProduct());
    	}
    	else{
    		log.error("createPLU(ScalesDepartProductEntity, String, int): at least one the arguments is INVALID: either price [{}], or barcode [{}]", price, barcode);
    	}
    	return result;
    }
    
    /**
     * Builds a PLU for every pair of usable barcode and compatible price, all carrying the same
     * pluNumber. The result is never null; it is an empty, immutable list when nothing can be
     * built. Example: two digit-only barcodes and three allowed prices give six PLUs.
     */
    public static Collection<PLU> createPlues(ScalesProductEntity product, ScalesVO scales, String barcode, int pluNumber, boolean doNotCheck){
    	Collection<PLU> result = null;
    	if (log.isTraceEnabled())
    		log.trace("entering createPlues(ScalesProductEntity, ScalesVO, String, int, boolean). The arguments are: product [{}], scales [{}], barcode [{}], pluNumber [{}], doNotCheck [{}]", 
    				product, scales, barcode, pluNumber, doNotCheck);
    	
    	// Only the template of the scales is consulted for compatibility.
    	if (product != null && scales != null && scales.getScalesTemplate() != null){
    		// если штрихкод не задан явно - берем все цифровые штрихкоды товара
    		Set<String> barcodes = new HashSet<>();
    		// An explicit barcode is used only when it is all digits and longer than the prefix;
    		// otherwise every such barcode of the product is taken. NumberUtils.isDigits returns
    		// false for null or empty text, so null entities and null barcodes drop out before
    		// length() is called.
    		if (NumberUtils.isDigits(barcode) && barcode.length() > BARCODE_PREFIX_LENGTH)
    			barcodes.add(barcode);
    		else
    			for (ScalesBarcodeEntity sbe : product.getBarcodes())
    				if (NumberUtils.isDigits(sbe == null ? null : sbe.getBarcode()) && sbe.getBarcode().length() > BARCODE_PREFIX_LENGTH)
    					barcodes.add(sbe.getBarcode());
    		
    		// The set holds each barcode string once, so duplicate barcodes do not produce
    		// duplicate PLUs.
    		if (!barcodes.isEmpty()){
    			List<ScalesDepartProductEntity> prices = new LinkedList<>();
    			for (ScalesDepartProductEntity sdpe : product.getDepartment())
    				if (isEntityCompatible(scales.getScalesTemplate(), sdpe))
    					prices.add(sdpe);
    			
    			// With doNotCheck set, a product none of whose prices suit the template still gets
    			// all its prices sent; without the flag, such a product yields no PLUs.
    			if (prices.isEmpty() && doNotCheck){
    				log.warn("createPlues: product [{}] has no prices allowed for scales [{}] BUT the \"doNotCheck\" flag is set -> so, all prices will be dumped into this scales", product, scales);
    				prices.addAll(product.getDepartment());
    			}
    			
    			if (!prices.isEmpty()){
    				result = new LinkedList<>();
    				// Outer loop over barcodes, inner loop over prices; the HashSet's iteration
    				// order decides the order of the result.
    				for (String bc : barcodes)
    					for (ScalesDepartProductEntity sdpe : prices){
    						PLU plu = createPLU(sdpe, bc, pluNumber);
    						if (plu != null){
    							plu.certificationType = product.getCertificationType();
    							result.add(plu);
    						}
    					}
    			}
    			else{
    				log.warn("createPlues: product [{}] has no one price valid for scales [{}]", product, scales);
    			}
    		}
    		else{
    			log.warn("createPlues: no one barcode to generate PLUes was detected!");
    		}
    	}
    	else{
    		log.warn("createPlues: at least one of the arguments is NULL: either product [{}], or scales [{}]", product, scales);
    	}
    	
    	// Every failure path leaves result null, so this single fallback hands callers an empty
    	// list instead.
    	if (result == null)
    		result = Collections.emptyList();
    	
    	log.trace("leaving createPlues(ScalesProductEntity, ScalesVO, String, int, boolean). The result size is: {}", result.size());
    	return result;
    }
    
	
	// Устанавливаем жесткую последовательность обработки шаблонов (сначала все с заполнеными method)
	public static List<ScalesVO> sortByTemplateMethodGeneration(List<ScalesVO> scales) {
		// A null list, or one with fewer than two elements, is returned unchanged.
		if (scales == null || scales.size() < 2)
			return scales;
		// Sorts the list in place and returns the same object. Each element's template must be
		// non-null, since the comparator reads its generation method.
		Collections.sort(scales, new Comparator<ScalesVO>() {
			@Override
			public int compare(ScalesVO s1, ScalesVO s2) {
				// Rank is 1 for a template with a generation method and -1 without. Example: s1
				// without (-1) and s2 with (1) give 1 - (-1) = 2, so s1 sorts after s2.
				// Collections.sort is stable, so scales keep their relative order within each
				// rank.
				int firstRank = s1.getScalesTemplate().getPluGenerationMethod() == null ? -1 : 1,
					secondRank = s2.getScalesTemplate().getPluGenerationMethod() == null ? -1 : 1;
				return secondRank - firstRank;
			}
		});
		return scales;
	}
	
	/**
	 * Merges new PLUs, each carrying its scales links, into the product's stored PLUs. Stored PLUs
	 * are reused or updated where possible, and the rest are added to product.getPlues(). Links
	 * are moved between PLUs, moved links are reset to NEW, and recorded updates are applied
	 * through updateFrom. The returned links are the stored ones to drop: duplicates among
	 * existing links, and existing links that no new link replaces. The input PLUs and their link
	 * lists are changed.
	 */
	public static Collection<LinkPLUtoScales> addLinks(ScalesProductEntity product, final Collection<PLU> plues, final Collection<ScalesVO> scales) {
		Collection<LinkPLUtoScales> result = new LinkedList<>();
		if (log.isTraceEnabled())
			log.trace("entering addLinks(ScalesProductEntity, Collection, Collection). The arguments are: product [{}], plues [{}], scales [{}]", product, plues, scales);
		// With a null product or an empty scales collection, nothing is changed and the empty
		// result is returned after an error log.
		if (product != null && scales != null && !scales.isEmpty()) {
			// Only existing links to these scales take part; links to other scales are left alone
			// and never returned.
			Set<String> scalesCodes = new HashSet<>(); 
				for(ScalesVO s : scales)
					if (s != null && s.getCode() != null)
						scalesCodes.add(s.getCode());
			
			
			// Keys are LinkId values (scales code, action type, PLU number). The LinkId
			// constructor throws NullPointerException for a link lacking its PLU, action type or
			// scales code, so every link examined here must have all three.
			Map<LinkId, LinkPLUtoScales> existingLinks = new HashMap<LinkId, LinkPLUtoScales>();
			for (PLU p : product.getPlues())
				for (LinkPLUtoScales l : p.getLinkPLUtoScales())
					if (scalesCodes.contains(l.getScalesCode())){ 
						LinkId id = new LinkId(l);
						if (!existingLinks.containsKey(id))
							existingLinks.put(id, l);
						else{
							// The first existing link with a key is kept as its representative;
							// each later one with the same key goes into the result for removal.
							log.error("addLinks(ScalesProductEntity, Collection, Collection): link-DUPS were detected in the existing product! product: {}; link: {}", product, l);
							result.add(l);
						}
					}
			
			// Among the new links, the first with a given key wins; later duplicates are only
			// logged and stay attached to their PLUs.
			Map<LinkId, LinkPLUtoScales> newLinks = new HashMap<LinkId, LinkPLUtoScales>();
			for (PLU p : plues){
				
				// в коллекции новых не должно быть ДУБЛЕЙ!
				for (LinkPLUtoScales l : p.getLinkPLUtoScales()) {
					LinkId id = new LinkId(l);
					if (!newLinks.containsKey(id))
						newLinks.put(id, l);
					else{
						log.error("addLinks(ScalesProductEntity, Collection, Collection): link-DUPS were detected in the new links collection! product: {}; link: {}", product, l);
					}
				}
				
			}	
			
			// удаляем те из старых, которых не удалось просто обновить
			
			Set<LinkId> staleLinks = new HashSet<LinkId>(existingLinks.keySet());
			// Stale keys are those present among existing links but absent from the new ones.
			// Example: an existing load of PLU 12 on scales "A" is stale when the new set loads
			// only PLU 15 there.
			staleLinks.removeAll(newLinks.keySet());
			for (LinkId id : staleLinks){
				LinkPLUtoScales stale = existingLinks.get(id);
				// The contains check keeps a link already returned as a duplicate from appearing
				// twice.
				if(!result.contains(stale))
					result.add(stale);
			}
			
			// Maps a stored PLU to the new PLU whose data it should take. Entries are applied only
			// after the loop, so later iterations can still see which stored PLUs are being
			// rewritten, and toward what.
			Map<PLU, PLU> updatesMap = new HashMap<PLU, PLU>();
			// New PLUs that this call has added to the product; a later link of such a PLU is
			// attached to it instead of being matched again.
			Set<PLU> pluesAdded = new HashSet<PLU>();
			
			// Each new link key falls into one of three cases: its PLU was already added in this
			// pass, no existing link has that key, or one does.
			for (LinkId id : newLinks.keySet()) {
				LinkPLUtoScales oldLink = existingLinks.get(id),
						newLink = newLinks.get(id);
				PLU oldPlu = oldLink == null ? null : oldLink.getPlu(),
						newPlu = newLink.getPlu();
				
				if(pluesAdded.contains(newPlu)){
					// такой PLU уже был создан воо время прохода алгоритма по новым связкам для других сканеров
					// тогда мы перепривязываем вновь созданный PLU к сканеру из линка
					if(oldLink != null){
						// The PLU was added in this pass. An existing link with the same key
						// replaces the new link on it and is reset, and its old PLU loses that
						// link. Without such an existing link, the new link simply stays.
						newPlu.getLinkPLUtoScales().remove(newLink);
						oldPlu.getLinkPLUtoScales().remove(oldLink);
						newPlu.getLinkPLUtoScales().add(oldLink);
						oldLink.setPlu(newPlu);
						markAsNew(oldLink);
					}
					
					continue;
				}
				else if(oldLink == null){
					// No existing link has this key. First check whether a stored PLU is already
					// scheduled to become this new PLU; if so, the link goes to that stored PLU.
					for (PLU p : updatesMap.keySet()){
						PLU value = updatesMap.get(p);
						if(value.equals(newPlu)){
							oldPlu = p;
							break;
						}
					}
					// When contains reports the link as already present on that stored PLU,
					// nothing is moved.
					if(oldPlu != null){
						if(!oldPlu.getLinkPLUtoScales().contains(newLink)){
							newPlu.getLinkPLUtoScales().remove(newLink);
							oldPlu.getLinkPLUtoScales().add(newLink);
							newLink.setPlu(oldPlu);
						}
						
						continue;
					}
					
					
					// мы не обнаружили изменений в PLU ранее, значит новый PLU действительно вновь добавленный
					// и нам нужно проверить, а есть ли он уже в БД?
					for(PLU p : product.getPlues())
						if(newPlu.equals(p)){
							// Next, the first stored PLU equal to the new one by PLU.equals is
							// taken as the same PLU.
							oldPlu = p;
							break;
						}
					
					// такой PLU уже есть в БД
					if(oldPlu != null){
						// That stored PLU takes the link unless it already holds it, and the new
						// PLU always drops the link, so no second copy of the PLU is added.
						if(!oldPlu.getLinkPLUtoScales().contains(newLink)){
							oldPlu.getLinkPLUtoScales().add(newLink);
							newLink.setPlu(oldPlu);
						}
						
						newPlu.getLinkPLUtoScales().remove(newLink);
						
						continue;
					}
					
					
					
					// Failing a full match, the first stored PLU that matches by
					// equalsByUniqueFieldSets is scheduled for update from the new PLU and takes
					// over the link.
					for(PLU p : product.getPlues())
						if(newPlu.equalsByUniqueFieldSets(p)){
							oldPlu = p;
							break;
						}
					
					
					// PLU нашелся (по бизнес-ключу) в БД
					if(oldPlu != null){
						// запомним, что требуется обновление существующего PLU
						if(!updatesMap.containsKey(oldPlu))
							updatesMap.put(oldPlu, newPlu);
						
						// прилинкуем к уже существующему PLU линк
						newPlu.getLinkPLUtoScales().remove(newLink);
						oldPlu.getLinkPLUtoScales().add(newLink);
						newLink.setPlu(oldPlu);
						
						continue;
						
					}
					else{
						// значит такого PLU и в БД нет
						product.getPlues().add(newPlu);
						// No stored PLU matches either way, so the new PLU is added to the product
						// with its link and remembered in pluesAdded.
						newPlu.setProduct(product);
						
						pluesAdded.add(newPlu);
						
						continue;
					}
				}
				else{
					// The existing link already points at an equal PLU, so the new duplicate link
					// is dropped and the stored link is kept with its current status.
					if(newPlu.equals(oldPlu)){
						// не делаем ничего, просто не добавляем еще один дубликат для объекта
						newPlu.getLinkPLUtoScales().remove(newLink);
						
						continue;
					}
					else{
						// The existing link's PLU differs from the new one. First check whether
						// another stored PLU is already scheduled to become this new PLU.
						PLU anotherOldPluToUpdate = null;
						for(PLU p : updatesMap.keySet())
							if(p != null && newPlu.equals(updatesMap.get(p))){
								anotherOldPluToUpdate = p;
								
								if(log.isWarnEnabled())
									log.warn(
										"addLinks(ScalesProductEntity, Collection, Collection): it was detected that 2 old PLUes ({} and {}) ARE TO BE MAPPED to the same new PLU ({})!", 
										oldPlu, anotherOldPluToUpdate, newPlu);
								
								break;
							}
						
						// If one is, the existing link moves to that stored PLU and is reset to
						// NEW, instead of updating a second stored PLU into the same data.
						if(anotherOldPluToUpdate != null){
							oldPlu.getLinkPLUtoScales().remove(oldLink);
							anotherOldPluToUpdate.getLinkPLUtoScales().add(oldLink);
							oldLink.setPlu(anotherOldPluToUpdate);
							markAsNew(oldLink);
							
							// не добавляем еще один дубликат для объекта
							newPlu.getLinkPLUtoScales().remove(newLink);
							
							continue;
						}
						else if(updatesMap.keySet().contains(oldPlu)){
							// меняем местами старый и новый PLU
							product.getPlues().add(newPlu);
							newPlu.setProduct(product);
							
							pluesAdded.add(newPlu);
							
							newPlu.getLinkPLUtoScales().remove(newLink);
							oldPlu.getLinkPLUtoScales().remove(oldLink);
							newPlu.getLinkPLUtoScales().add(oldLink);
							oldLink.setPlu(newPlu);
							markAsNew(oldLink);
							
							continue;
						}
						else{
							
							// Otherwise the stored PLU is scheduled to take the new PLU's data.
							// The existing link stays on it and is reset to NEW, and the new link
							// is dropped.
							if(!updatesMap.containsKey(oldPlu)){
								updatesMap.put(oldPlu, newPlu);
							}
							
							
							newPlu.getLinkPLUtoScales().remove(newLink);
							
							markAsNew(oldLink);
						}
					}
				}
 			}
			
			// применяем update
			Iterator<PLU> it = updatesMap.keySet().iterator();
			// Updates are applied only now: each stored PLU copies the data of its new PLU, and
			// the map is emptied along the way.
			PLU oldPlu, newPlu;
			while(it.hasNext()){
				oldPlu = it.next();
				newPlu = updatesMap.get(oldPlu);
				oldPlu.updateFrom(newPlu);
				it.remove();
			}
		}
		else{
			log.error("addLinks(ScalesProductEntity, Collection, Collection): At least one of the MANDATORY arguments is EMPTY: either \"product\" [{}], or \"scales\" [{}]!", product, scales);
		}
		
		log.trace("leaving addLinks(ScalesProductEntity, Collection, Collection). The result is ({}): {}", result.size(), result);
		return result;
	}
	
	
	/**
	 * Resets a link to NEW and clears its exception type, last error code and type, and sending
	 * time. addLinks does this for every link that moves or whose PLU is rewritten.
	 */
	private static void markAsNew(LinkPLUtoScales link){
		link.setStatus(LinkPLUtoScales.Status.NEW);
		link.setExceptionType(null);
		link.setLastErrorCode(null);
		link.setLastErrorType(null);
		link.setTimeSending(null);
	}
	
	/**
	 * Builds the PLUs, each with its LoadPLU links, for one product across several scales,
	 * choosing one source of PLU numbers per scales. Returns an empty collection if the product
	 * lacks a code, prices, a screen name or barcodes, if scales is empty, or if pgMethod is null.
	 * The result is the values view of an internal map.
	 */
	public static Collection<PLU> createLinks(
			ScalesProductEntity product, 
			Collection<ScalesVO> scales, 
			PluGenerationMethod pgMethod) {
		Map<PluId, PLU> result = null;
		if (log.isTraceEnabled())
			log.trace("entering createLinks(ScalesProductEntity, Collection, PluGenerationMethod). The arguments are: product [{}], scales [{}], pgMethod [{}]", product, scales, pgMethod);

		
		// All checks run even after one fails, so the log lists every problem at once; a null
		// product fails four of them.
		boolean argumentsValid = true;
		if (product == null || product.getProductCode() == null){
			argumentsValid = false;
			log.error("createLinks: product [{}] lacks marking!", product);
		}
		if (product == null || product.getDepartment().isEmpty()){
			argumentsValid = false;
			log.error("createLinks: product [{}] has no prices!", product);
		}
		if (product == null || StringUtils.isBlank(product.getNameOnScaleScreen())){
			argumentsValid = false;
			log.error("createLinks: product [{}] has lacks the NameOnScaleScreen property!", product);
		}
		if (product == null || product.getBarcodes().isEmpty()){
			argumentsValid = false;
			log.error("createLinks: product [{}] has no one barcode!", product);
		}
		if (scales == null || scales.isEmpty()){	
			argumentsValid = false;
			log.error("createLinks: the \"scales\" argument is EMPTY!");
		}
		if(pgMethod == null){
			argumentsValid = false;
			log.error("createLinks: the \"pgMethod\" argument is NULL!");
		}
		
		
		if (argumentsValid){
			result = new HashMap<>();
			
			for(ScalesVO scl : scales){
				// Scales missing a number, code or template are skipped with a log, and the others
				// are still processed.
				if(scl == null || scl.getNumber() == null || scl.getCode() == null || scl.getScalesTemplate() == null)
					log.error("createLinks: INVALID scales ({}) were detected in the collection-argument!", scl);
				else{
					
					// приоритет №1! Привязка через сам шаблон
					Map<PluId, PLU> plues = createLinksByScalesTemplatePlues(product, scl);
					log.trace("[{}] links were created through manual bindings specifieed in the scales-template", plues.size());
					// Sources are tried in order, and the first that yields any PLU wins: manual
					// template entries, the template's generation method, the product's direct
					// bindings, then pgMethod. A template without a generation method gives an
					// empty map here and falls through.
					if(plues.isEmpty()){
						// методы назначения plu-номера для шаблона имеют приоритет над методами, заданными для product type!
						plues = createLinksByGenerationMethod(product, scl, scl.getScalesTemplate().getPluGenerationMethod());
						log.trace("[{}] links were created through plu-gen-method specified in the scales template", plues.size());
					}
					
					if(plues.isEmpty()){
						plues = createLinksThroughDirectBindings(product, scl);
						log.trace("[{}] links were created through direct links specified in the product itself", plues.size());
					}
					
					if(plues.isEmpty()){
						plues = createLinksByGenerationMethod(product, scl, pgMethod);
						log.trace("[{}] links were created through plu-gen-method specified in the product type settings", plues.size());
					}
					
					// переносим только сам линк и добавляем его к PLU, если такого еще нет!
					for(PluId id : plues.keySet()){
						// PLUs from different scales with the same PluId (number, department,
						// barcode) become one PLU. Each link of the later PLU is repointed to the
						// one already collected and added to it, skipping any link with the same
						// action type and scales code.
						if(result.containsKey(id)) {
							PLU exising = result.get(id), newPlu = plues.get(id);
							
							for(LinkPLUtoScales link : newPlu.getLinkPLUtoScales()){
								if(getDup(exising.getLinkPLUtoScales(), link) == null){
									link.setPlu(exising);
									exising.getLinkPLUtoScales().add(link);
								}
								else
									log.warn("createLinks(ScalesProductEntity, Collection, PluGenerationMethod): dup detected!");
							}
							
						} else
							result.put(id, plues.get(id));
					}
					
				}
			}
		}
		
		// result stays null when validation fails; the immutable empty map keeps the return value
		// non-null.
		if(result == null)
			result = Collections.emptyMap();
		
		log.trace("leaving createLinks(ScalesProductEntity, Collection, PluGenerationMethod). The result is: ({}): {}", result.size(), result);
		return result.values();
	}
	
	
	
	
	/**
	 * Key for a scales link: scales code, action type and the number of the link's PLU. Two loads
	 * of PLU 12 to scales "A" share a key even when they hang on different PLU objects.
	 */
	public static class LinkId{
		public String scalesCode;
		public LinkPLUtoScales.ActionType actionType;
		public int pluNumber;
		/**
		 * Throws NullPointerException unless the link, its PLU, its action type and its scales
		 * code are all present, so equals can compare the fields without null checks.
		 */
		public LinkId(LinkPLUtoScales link){
			if(link != null && link.getPlu() != null && link.getActionType() != null && link.getScalesCode() != null){
				this.scalesCode = link.getScalesCode();
				this.actionType = link.getActionType();
				this.pluNumber = link.getPlu().number;
			}
			else{
				throw new NullPointerException("LinkId: the argument is INVALID!");
			}
		}
		
		
		@Override
		public boolean equals(Object another){
			LinkId alien;
			return 	another instanceof LinkId &&
					this.pluNumber == (alien = (LinkId)another).pluNumber &&
					this.scalesCode.equals(alien.scalesCode) &&
					this.actionType.equals(alien.actionType); 
		}
		
		
		/**
		 * Hashes on the PLU number only, which stays consistent with equals because equal keys
		 * have equal numbers.
		 */
		@Override
		public int hashCode(){
			return this.pluNumber;
		}
	}
	
	/**
	 * Identity of a generated PLU inside createLinks: PLU number, department and full barcode. An
	 * id compares equal only when its own barcode is non-null, so PLUs without a barcode are not
	 * merged with other PLUs.
	 */
	private static class PluId{
		public int number, department;
		public String barcode;
		
		public PluId(PLU plu){
			this.number = plu.number;
			this.department = plu.department;
			this.barcode = plu.fullBarCode;
		}
		
		
		/**
		 * The text shows number and department only, so two ids that print the same can still
		 * differ by barcode.
		 */
		@Override
		public String toString(){
			return String.format("plu-id [num: %s; dept: %s]", number, department);
		}
		
		@Override
		public boolean equals(Object another){
			boolean result = false;
			PluId alien;
			if(
				another instanceof PluId &&
				(alien = (PluId)another).number == this.number &&
				alien.department == this.department &&
				barcode != null && 
				barcode.equals(alien.barcode)
			)
				result = true;
			return result;
		}
		
		/**
		 * Hashes on the number alone; equal ids share a number, so this stays consistent with
		 * equals.
		 */
		@Override
		public int hashCode(){
			return this.number;
		}
	}
	
	/**
	 * Создает PLU по прямым привязкам номера PLU к весам, заданным в самом продукте.
	 */
	private static Map<PluId, PLU> createLinksThroughDirectBindings(
			final ScalesProductEntity product,
			final ScalesVO scales){
		// Keyed by PluId. The map stays empty when the product has no direct bindings or the
		// scales lack a code or number.
		Map<PluId, PLU> result = new HashMap<PluId, PLU>();
		if(product != null && !product.getPluNumToScales().isEmpty() && scales != null && scales.getCode() != null
				&& scales.getNumber() != null){
			PLU plu;
			ScalesBarcodeEntity sbe;
			Set<Integer> alreadyGenerated = new HashSet<Integer>();
			
			// A binding is used only when it targets this scales' number, has a positive PLU
			// number and has a barcode longer than the prefix. Only the first usable binding for
			// each PLU number counts. Example: bindings (PLU 7, "2100001") and (PLU 7, "2100002")
			// for the same scales give one PLU with the first barcode.
			for(PLUNumberBindingWithScales bws : product.getPluNumToScales())
				if(bws != null && bws.getBarCode() != null && bws.getBarCode().length() > BARCODE_PREFIX_LENGTH && 
						bws.getPluNumber() > 0 && 
						bws.getScalesNumber() == scales.getNumber().intValue() &&
						!alreadyGenerated.contains(bws.getPluNumber())){
					
					// A new barcode entity carrying only the binding's barcode and the product
					// feeds the barcode-based createPlu, with anyPriceWillDo set.
					sbe = new ScalesBarcodeEntity();
					sbe.setBarcode(bws.getBarCode());
					sbe.setProduct(product);
					plu = createPlu(sbe, scales, bws.getPluNumber(), true);
					
					if(plu != null){
						
						PluId id = new PluId(plu);
						if(!result.containsKey(id)){
							result.put(id, plu);
							// The barcode-based createPlu adds no link, so each PLU gets its
							// LoadPLU link to these scales here.
							addLink(plu, scales);
						}
						else{
							PLU existing = result.get(id);
							addLink(existing, scales);
						}
						
						// A number is marked as used only after a PLU was built, so a later
						// binding with the same number gets another try if this one failed.
						alreadyGenerated.add(bws.getPluNumber());
					}
					else{
						// на самом деле - ошибка!
						log.error("createLinksThroughDirectBindings: product [{}] does not have prices suitable for scales [{}]", product, scales);
					}
				}
		}
		else{
			log.trace("createLinksThroughDirectBindings: seems product [{}] lacks direct-bindings-to-scales", product);
		}
		
		return result;
	}
	
	/**
	 * Создает PLU для весов, назначая номера PLU заданным методом генерации.
	 */
	private static Map<PluId, PLU> createLinksByGenerationMethod(
			final ScalesProductEntity product,
			final ScalesVO scales, 
			PluGenerationMethod pgMethod){
		// Stays empty when pgMethod is null or unknown, or when no PLU can be built.
		Map<PluId, PLU> result = new HashMap<>();
		
		if(pgMethod != null){
			// Создаем столько PLU, сколько штрихкодов
			if(pgMethod == PluGenerationMethod.BARCODE){
				
				// напоследок, проверим на ДУПЛИКАТЫ PLUes
				Set<Integer> alreadyGenerated = new HashSet<Integer>();
				PLU plu;
				int pluNumber;
				PluId id;
				// BARCODE: one PLU per barcode of the product that is all digits and longer than
				// the prefix, numbered by the digits after the prefix. Example: "2012345" gives
				// PLU 12345.
				for (ScalesBarcodeEntity sbe : product.getBarcodes()) {
					if (sbe != null && sbe.getBarcode() != null && sbe.getBarcode().length() > BARCODE_PREFIX_LENGTH && NumberUtils.isDigits(sbe.getBarcode())){
						pluNumber = generatePluNumberByBarCode(sbe.getBarcode());
						
						// Because the barcode is all digits, 0 here means the body was zero or too
						// large for an int. A number already taken by an earlier barcode is
						// skipped, so the first barcode in product order keeps it.
						if(pluNumber > 0 && !alreadyGenerated.contains(pluNumber)){
							plu = createPlu(sbe, scales, pluNumber, false);
							if(plu != null){
								
								id = new PluId(plu);
								if(!result.containsKey(id)){
									result.put(id, plu);
									addLink(plu, scales);
								}
								else{
									PLU existing = result.get(id);
									addLink(existing, scales);
								}
								
								
								alreadyGenerated.add(pluNumber);
							}
							else{
								// НЕ РАВНО ошибка!
								log.trace("createLinksByGenerationMethod (BARCODE): product [{}] does not have prices suitable for scales [{}]", product, scales);
							}
						}
						else{
							log.trace(
									"createLinksByGenerationMethod (BARCODE): IMPOSSIBLE to load barcode [{}] into scales [{}] 'cause the plu-gen-method is set to be \"BARCODE\" BUT the \"digits\" part of the barcode could not be converted to a meaningful integer!", 
									sbe, 
									scales);
						}
					}
					else{
						log.error("createLinksByGenerationMethod (BARCODE): ILLEGAL barcode [{}] was detected!", sbe);
					}
				}
			}
				
			else if(pgMethod == PluGenerationMethod.PRODUCT_CODE){
				// PRODUCT_CODE: the digits of the product code, with the product's own PLU number
				// as the fallback. The product-based createPlu adds the LoadPLU link itself, so no
				// addLink call follows.
				int pluNumber = generatePluNumberByProductCode(product.getProductCode(), product.getPluNumber());
				if(pluNumber > 0){
					PLU plu = createPlu(product, scales, pluNumber, false);
					if(plu != null){
						
						PluId id = new PluId(plu);
						result.put(id, plu);
					}
					else{
						log.trace("createLinksByGenerationMethod (PRODUCT_CODE): product [{}] does not have prices suitable for scales [{}]", product, scales);
					}
				}
				else{
					log.error(
							"createLinksByGenerationMethod: IMPOSSIBLE to load product [{}] into scales [{}] 'cause the plu-gen-method is set to be \"PRODUCT_CODE\" BUT the \"digits\" part of the marking of the product could not be converted to a meaningful integer!", 
							product, 
							scales);
				}
			}	
			else if(pgMethod == PluGenerationMethod.ERP){
				// ERP: the PLU number stored on the product is used as it is, and it must be
				// positive.
				if(product.getPluNumber() > 0){
					PLU plu = createPlu(product, scales, product.getPluNumber(), false);
					if(plu != null){
						
						PluId id = new PluId(plu);
						result.put(id, plu);
					}
					else{
						log.trace("createLinksByGenerationMethod (ERP): product [{}] does not have prices suitable for scales [{}]", product, scales);
					}
				}
				else{
					log.error(
							"createLinksByGenerationMethod: IMPOSSIBLE to load product [{}] into scales [{}] 'cause the plu-gen-method is set to be \"ERP\" BUT the plu-num property of the product have not been set!", 
							product, 
							scales);
				}
			}
				
			else{
				log.error("createLinksByGenerationMethod: unknown PLU-gen-method was passed: {}", pgMethod);
			}
		}
		
		return result;
	}

	/**
	 * Создает {@link PLU} для заданных весов из уцененного штрихкода  
	 * @param barcode - уценка, по которой создается {@link PLU}
	 * @param scales -  сканер, для которого предназначен {@link PLU}
	 * @param pluNumber - присваиваемый {@link PLU} номер
	 * @param anyPriceWillDo - признак того, является ли необходимым только валидная уценка или может подойти любая отпускная цена (если такая существует)
	 * @return созданный {@link PLU}, либо null
	 */
	private static PLU createPlu(
			final ScalesBarcodeEntity barcode, 
			final ScalesVO scales, 
			int pluNumber, 
			boolean anyPriceWillDo){
		// The scales and their template must be non-null; createLinks checks both before any
		// generation.
		final ScalesTemplateVO template = scales.getScalesTemplate();
		final PLU plu = createPlu(barcode.getProduct());
		plu.number = pluNumber;
		
		// A barcode with its own price is a markdown. It is sent only when compatible, and then
		// the price and barcode come from it; the extra price and the department are not set here.
		if(barcode.getPrice() != null){
			// проверка на принадлежность товара разрешенным для данного сканера отделам, либо товарным группам
			if(isEntityCompatible(template, barcode)){
				fillByMarkdown(plu, barcode);
			}
			else{
				if(log.isTraceEnabled())
					log.trace("createPlu(ScalesBarcodeEntity, ScalesVO, int, boolean): the markdown [{}] will not be sent to scales [{}] 'cause the product [{}] is NOT ALLOWED for the scales!" , barcode, scales, barcode.getProduct());
				
				return null;
			}
		}
		else{
			// Without a markdown price, the compatible price with the smallest department number
			// is used. If none is compatible and anyPriceWillDo is true, the smallest among all of
			// the product's prices is used instead.
			Collection<ScalesDepartProductEntity> prices = selectPrices(barcode.getProduct(), template);
			final ScalesDepartProductEntity thePrice = (!prices.isEmpty() ? peekPrice(prices) : (anyPriceWillDo ? peekPrice(barcode.getProduct().getDepartment()) : null));
			if(thePrice != null && barcode != null){
				fillPrices(plu, thePrice);
				fillBarcode(plu, barcode);
			}
			else{
				log.trace("createPlu(barcode): impossible to create PLU for product [{}] for scales-template [{}] 'cause the product has no suitable prices", barcode.getProduct(), template);
				
				return null;
			}
		}
		
		return plu;
	}

	/**
	 * Пытается создать ОДИН {@link PLU} с заданным номером, используя уцененный штрихкод либо цену,
	 * подходящие для шаблона весов, либо любую цену продукта (если разрешено и такая есть в наличии!).
	 * При успешном создании {@link PLU} добавляет к нему связку (код сканера + PLU).
	 * 
	 * Выбирается цена с наименьшим номером отдела и штрихкод минимального лексикографического порядка.
	 * 
	 * @param anyPriceWillDo - если указано true, то ВБРОСИТ ЛЮБУЮ цену, если обычные цены отсутствуют; в противном случае недоступные цены проигнорируются!
	 * @return созданный {@link PLU}, либо null
	 */
	private static PLU createPlu(
			final ScalesProductEntity product, 
			final ScalesVO scales, 
			int pluNumber, 
			boolean anyPriceWillDo){
		
		// The scales and their template must be non-null.
		final ScalesTemplateVO template = scales.getScalesTemplate();
		final PLU plu = createPlu(product);
		plu.number = pluNumber;
		// Сперва проверяем уцененные
		// Здесь нам требуется создать именно 1 PLU, а не пытаться заполучить "все" PLU, доступные сканеру
		// поэтому ищем ровно по 1 штрихкоду, либо цене
		Collection<ScalesBarcodeEntity> markdowns = selectMarkdowns(product, template);
		if(!markdowns.isEmpty()){
			// selectMarkdowns keeps only markdowns with a price and a barcode longer than the
			// prefix, so this check fails only when peekBarcode finds no entry with a barcode.
			ScalesBarcodeEntity sbe = peekBarcode(markdowns);
			if(sbe != null && sbe.getPrice() != null && sbe.getBarcode() != null && sbe.getBarcode().length() > BARCODE_PREFIX_LENGTH){
				if(log.isTraceEnabled())
					log.trace(
							"createPlu(4): creating PLU (number: {}) based on markdown [{}] of product [{}] for scales-template [{}]", 
							plu.number,
							sbe.getBarcode(),
							product, 
							template);
				fillByMarkdown(plu, sbe);
			}
			else{
				log.error("createPlu(4): failed to peek markdown of product [{}]", product);
				return null;
			}
		}
		else{
			// обычная цена
			Collection<ScalesDepartProductEntity> prices = selectPrices(product, template);
			ScalesDepartProductEntity thePrice = 
					(!prices.isEmpty() ? peekPrice(prices) : (anyPriceWillDo ? peekPrice(product.getDepartment()) : null));
			// The barcode is the lexicographically smallest of all the product's barcodes.
			ScalesBarcodeEntity theBarcode = peekBarcode(product.getBarcodes());
			if(thePrice != null && theBarcode != null){
				fillPrices(plu, thePrice);
				fillBarcode(plu, theBarcode);
			}
			else{
				log.trace(
						"createPlu(4): impossible to create PLU for product [{}] for scales-template [{}] 'cause the product has eitehr no suitable prices, or barcodes", 
						product, 
						template);
				return null;
			}
		}
		
		// Every PLU built by this overload gets its LoadPLU link to these scales, unlike the
		// barcode-based overload.
		if(plu != null)
			addLink(plu, scales);
		
		return plu;
	}
	
	/**
	 * Возвращает те PLUes, которые заданы для продукта вручную в шаблоне весов.
	 * @param product
	 * @param scales
	 * @return
	 */
	private static Map<PluId, PLU> createLinksByScalesTemplatePlues(
			ScalesProductEntity product, ScalesVO scales){
		// Only template entries whose product marking equals the product code count. Each entry's
		// PLU number is used as given, and any price is allowed.
		Map<PluId, PLU> result = null;
		ScalesTemplateVO template = scales == null ? null : scales.getScalesTemplate();
		if(product != null && product.getProductCode() != null && template != null && !template.getPlues().isEmpty() && 
				scales.getCode() != null){
			result = new HashMap<PluId, PLU>();
			for (ScalesTemplatePluVO stp : template.getPlues())
				if (stp != null && product.getProductCode().equals(stp.getProductMarking())) {
					PLU plu = createPlu(product, scales, stp.getPluNumber(), true);
					if(plu != null){
						
						PluId id = new PluId(plu);
						// Entries that yield the same PluId collapse into one PLU; addLink then
						// finds the link for these scales already present and adds nothing.
						if(result.containsKey(id)){
							log.warn("createLinksByScalesTemplatePlues: several equal PLUes could be created for product [{}] for scales-template [{}]!", product, template);
							addLink(result.get(id), scales);
						}
						else{
							result.put(id, plu);
						}
					}
				}	
		}
		
		// The immutable empty map is fine here because createLinks only reads it.
		if (result == null)
			result = Collections.emptyMap();
		return result;
	}
	
	/**
	 * Заполняет поля PLU данными уцененного штрихкода.
	 * @param plu
	 * @param markdown
	 */
	private static void fillByMarkdown(
			final PLU plu, 
			ScalesBarcodeEntity markdown){
		// Only the regular price and its dates come from the markdown. getPrice must be non-null,
		// which both callers check first.
		plu.price = markdown.getPrice().intValue();
		plu.priceBeginDate = markdown.getPriceBeginDate();
		plu.priceEndDate = markdown.getPriceEndDate();
		
		fillBarcode(plu, markdown);
	}

	/**
	 * Заполняет поля PLU данными цены продуктовой позиции.
	 * @param plu
	 * @param price
	 */
	private static void fillPrices(
			final PLU plu, 
			ScalesDepartProductEntity price){
		// Both prices, their dates and the department are copied from one entry. Its department
		// number must be non-null or intValue throws; peekPrice picks an unnumbered entry only
		// when no entry has a number.
		plu.price = (int)price.getPrice();
		plu.priceBeginDate = price.getPriceBeginDate();
		plu.priceEndDate = price.getPriceEndDate();
		
		// прайсим все чохом!
		plu.exPrice = (int)price.getExPrice();
		plu.exPriceBeginDate = price.getExPriceBeginDate();
		plu.exPriceEndDate = price.getExPriceEndDate();
		
		plu.department = price.getNumber().intValue();
		plu.departmentName = price.getName();
	}

	/**
	 * Заполняет поля PLU, отвественные за привязку к штрихкоду.
	 * @param plu
	 * @param barcode
	 */
	private static void fillBarcode(
			final PLU plu, 
			ScalesBarcodeEntity barcode){
		// Same split as in createPLU: a two-character prefix and the remaining body, each 0 if not
		// numeric. The barcode must have at least two characters.
		plu.fullBarCode = barcode.getBarcode();
		plu.barCodePrefix = NumberUtils.toInt(plu.fullBarCode.substring(0, BARCODE_PREFIX_LENGTH), 0);
		plu.barCodeWithoutPrefix = NumberUtils.toInt(plu.fullBarCode.substring(BARCODE_PREFIX_LENGTH), 0);
	}

	/**
	 * Добавляет в переданный PLU запись LinkPLUtoScales.ActionType.LoadPLU для отправки
	 * PLU на весы, если такой записи для этих весов еще нет.
	 * @param plu
	 * @param scales
	 */
	private static void addLink(PLU plu, ScalesVO scales) {
		// The link starts as a LoadPLU in status NEW, pointing at the PLU.
		LinkPLUtoScales link = new LinkPLUtoScales();
		link.setActionType(LinkPLUtoScales.ActionType.LoadPLU);
		link.setStatus(LinkPLUtoScales.Status.NEW);
		link.setScalesCode(scales.getCode());
		link.setPlu(plu);
		
		// If the PLU already has a link of the same action type for these scales, the new one is
		// discarded, so calling this twice for the same scales adds only one link.
		if(getDup(plu.getLinkPLUtoScales(), link) == null)
			plu.getLinkPLUtoScales().add(link);
	}

	/**
	 * Возвращает первый, равный данному (по actionType, scalesCode), линк, либо null (если такого нет). 
	 * @param links
	 * @param link
	 * @return null, если в коллекции {@link LinkPLUtoScales} не содержит "двойников" объекта {@code link}
	 */
	private static LinkPLUtoScales getDup(Collection<LinkPLUtoScales> links, LinkPLUtoScales link){
		LinkPLUtoScales result = null;
		// Compares action type and scales code only, not the PLU, and skips null entries; the link
		// passed in must be non-null.
		for(LinkPLUtoScales l : links)
			if(l != null && l.getActionType() != null && l.getActionType().equals(link.getActionType()) && l.getScalesCode() != null && l.getScalesCode().equals(link.getScalesCode())){
				result = l;
				break;
			}
		return result;
	}

	/**
	 * Выбирает цену с наименьшим department.
	 * @param prices
	 * @return
	 */
	private static ScalesDepartProductEntity peekPrice(
			Collection<ScalesDepartProductEntity> prices) {
		ScalesDepartProductEntity result = null;
		// Null entries are skipped, an entry with a number beats one without, and ties keep the
		// earlier entry. Example: numbers 3, null, 1 give the entry numbered 1.
		if (prices != null && !prices.isEmpty())
			for (ScalesDepartProductEntity sdpe : prices)
				if (sdpe != null &&
						(result == null || 
						(result.getNumber() == null && sdpe.getNumber() != null) ||
						(result.getNumber() != null && sdpe.getNumber() != null && result.getNumber().compareTo(sdpe.getNumber()) > 0)
						)
					)
					result = sdpe;
		return result;
	}

	/**
	 * Выбирает штрихкод в виде строки минимального лексикографического порядка.
	 * @param barcodes
	 * @return
	 */
	private static ScalesBarcodeEntity peekBarcode(
			Collection<ScalesBarcodeEntity> barcodes) {
		ScalesBarcodeEntity result = null;
		// String.compareTo compares character by character, so "10" wins over "9"; entries without
		// a barcode are skipped.
		if (barcodes != null && !barcodes.isEmpty())
			for (ScalesBarcodeEntity sbe : barcodes)
				if (sbe != null && sbe.getBarcode() != null && (result == null || result.getBarcode().compareTo(sbe.getBarcode()) > 0))
					result = sbe;
		return result;
	}

	/**
	 * Заполняет данными продуктовой позиции незаполненный объект PLU.
	 * @param product
	 * @return
	 */
	private static PLU createPlu(final ScalesProductEntity product){
		// Number, prices, department and barcode are left for the caller to fill.
		PLU result = new PLU();
		result.setPluOnLoad(true);
		result.firstLine = product.getNameOnScaleScreen();
		result.secondLine = product.getDescriptionOnScaleScreen();
		result.expired = product.getExpired();
		result.expiredType = product.getExpiredType();
		result.certifiedCode = "";
		result.manualWeight = product.isManualWeight();
		result.messageText = product.getPluMessageText();
		result.certificationType = product.getCertificationType();
		copyAltMessages(product, result);
		
		result.setProduct(product);
		
		return result;
	}

	/**
	 * Возвращает уцененные штрихкоды продукта, подходящие для шаблона, и только они. 
	 * @param product
	 * @param template
	 * @return
	 */
	private static Collection<ScalesBarcodeEntity> selectMarkdowns(
			ScalesProductEntity product, final ScalesTemplateVO template){
		Collection<ScalesBarcodeEntity> result = null;
		// Every barcode that passes the markdown form of isEntityCompatible qualifies, so each
		// result has a price and a barcode longer than the prefix.
		if(product != null && template != null && !product.getBarcodes().isEmpty()){
			result = new LinkedList<ScalesBarcodeEntity>();
			for(ScalesBarcodeEntity sbe : product.getBarcodes())
				if(isEntityCompatible(template, sbe))
					result.add(sbe);
		}
		
		if(result == null)
			result = Collections.emptyList();
		
		return result;
	}

	/**
	 * Возвращает отфильтрованные по группе или разделу цены продукта.
	 * @param product
	 * @param template
	 * @return
	 */
	private static Collection<ScalesDepartProductEntity> selectPrices(
			ScalesProductEntity product, final ScalesTemplateVO template){
		// A price entry passes if its own department is served or its product belongs to a served
		// group. A null product or template, or a product without prices, gives an empty immutable
		// list.
		Collection<ScalesDepartProductEntity> result = null;
		if (product != null && template != null
				&& !product.getDepartment().isEmpty()) {
			result = new LinkedList<ScalesDepartProductEntity>();
			for (ScalesDepartProductEntity sdpe : product.getDepartment())
				if (isEntityCompatible(template, sdpe))
					result.add(sdpe);
		}

		if (result == null)
			result = Collections.emptyList();
		
		return result;
	}
	
	/**
	 * Null alternative texts become empty strings; the product and the PLU must be non-null.
	 */
	public static void copyAltMessages(ScalesProductEntity product, final PLU plu){
		plu.alternativeText1 = product.getAlternativeText1() != null ? product.getAlternativeText1() : "";
		plu.alternativeText2 = product.getAlternativeText2() != null ? product.getAlternativeText2() : "";
		plu.alternativeText3 = product.getAlternativeText3() != null ? product.getAlternativeText3() : "";
	}
	
	/**
	 * Picks the PLU number by method. A null method counts as ERP, which returns productPluNum
	 * unchanged.
	 */
	public static int generatePluNumber(String productCode, int productPluNum, String productBarCode, PluGenerationMethod way){
		if(way == null)
			way = PluGenerationMethod.ERP;
		
		switch(way){
			case BARCODE:
				return generatePluNumberByBarCode(productBarCode);
			case PRODUCT_CODE:
				return generatePluNumberByProductCode(productCode, productPluNum);
			case ERP:
				return productPluNum;
			// Any other enum value is handled like BARCODE.
			default: 
				return generatePluNumberByBarCode(productBarCode);
		}
	}

	private static int generatePluNumberByBarCode(final String barCode){
		// Parses everything after the two-character prefix; text that is not a number, or is too
		// large for an int, gives 0. Example: "2012345" gives 12345 and "20ABC" gives 0. The
		// barcode must have at least two characters.
		return NumberUtils.toInt(barCode.substring(BARCODE_PREFIX_LENGTH), 0);
	}

	private static int generatePluNumberByProductCode(final String productCode, int defaultValue){
		StringBuilder sb = new StringBuilder();
		// Splitting on every non-digit and joining the pieces keeps only the digits. Example:
		// "AB-12/34" becomes "1234", which gives 1234.
		if(productCode != null)
			for(String s : productCode.split("\\D"))
				sb.append(s);
		// With no digits, or more digits than fit in an int, defaultValue is returned.
		return NumberUtils.toInt(sb.toString(), defaultValue);
	}

	/**
	 * The scales must be non-null; the check is delegated to their template.
	 */
	public static boolean isEntityCompatible(ScalesVO scales, ScalesProductEntity scalesProduct){
		return isEntityCompatible(scales.getScalesTemplate(), scalesProduct);
	}

	/**
	 * Product-level check: a deleted template matches nothing and a serve-all template matches
	 * everything. Otherwise it is enough that any department number of the product is among the
	 * served sections, or any group code is among the served groups. Template and product must be
	 * non-null.
	 */
	public static boolean isEntityCompatible(ScalesTemplateVO template, ScalesProductEntity product){
		if(template.isDeleted())
			return false;
		
		if (template.isServeAllProductsList())
			return true;
		// Sections are checked against all of the product's prices, not just one of them.
		for (ScalesServeSectionIdVO serveDepart : template.getScalesServeSectionIds())
			for(ScalesDepartProductEntity productDepart : product.getDepartment())
				if (serveDepart.getServeSectionId().equals(productDepart.getNumber()))
					return true;
		for (ScalesServeProductsGroupIdVO serveGroup : template.getScalesServeProductsGroupIds())
			for(ScalesGroupEntity productGroup : product.getGroups())
				if (serveGroup.getServeProductsGroupId().equals(productGroup.getKod()))
					return true;

		return false;
	}

	/**
	 * Проверяет, можно ли отправлять цену на заданные весы через указанный шаблон.
	 * @param template
	 * @param price
	 * @return
	 */
    public static boolean isEntityCompatible(ScalesTemplateVO template, ScalesDepartProductEntity price){
        // Price-level check: a null template or price, or a deleted template, gives false.
        boolean result = false;
            if(template != null && price != null && !template.isDeleted()){
                if(template.isServeAllProductsList())
                    result = true;
                else{
                    searchSections:{
                        // Only this entry's department number is compared with the served
                        // sections, unlike the product-level overload.
                        if(price.getNumber() != null)
                            for(ScalesServeSectionIdVO serveSection : template.getScalesServeSectionIds())
                                if(
                                    serveSection != null && 
                                        price.getNumber().equals(serveSection == null ? null : serveSection.getServeSectionId())
                                ){
                                    result = true;
                                    break searchSections;
                                }
                    }
                    // Without a section match, the entry still passes if its product belongs to a
                    // served group. Example: a price in department 5, with a template that serves
                    // section 3 and the product's group, gives true.
                    if(!result && price.getProduct() != null){
                        outerLoop:
                        for(ScalesServeProductsGroupIdVO sg : template.getScalesServeProductsGroupIds())
                            for(ScalesGroupEntity pg : price.getProduct().getGroups())
                                if(sg != null && sg.getServeProductsGroupId().equals(pg == null ? null : pg.getKod())){
                                    result = true;
                                    break outerLoop;
                                }
                    }
                }
            }
        return result;
    }
    
    /**
	 * Проверяет, можно ли отправлять уцененный штрихкод на заданные весы через указанный шаблон.
	 * @param template
	 * @param markdown
	 * @return
	 */
    public static boolean isEntityCompatible(ScalesTemplateVO template, ScalesBarcodeEntity markdown){
        // Markdown check: the barcode needs its own price and more than two characters, and the
        // template must not be deleted.
        boolean result = false;
            if(
            		template != null && markdown != null && markdown.getPrice() != null 
            		&& !template.isDeleted() && markdown.getBarcode() != null && markdown.getBarcode().length() > BARCODE_PREFIX_LENGTH){
                if(template.isServeAllProductsList())
                    result = true;
                // a template of sections takes the markdown of a product priced in one of them
                else if(markdown.getProduct() != null && !selectPrices(markdown.getProduct(), template).isEmpty()){
                    result = true;
                }
                // The group loop still matters when the product has no prices at all, since
                // selectPrices then returns empty.
                if(!result && markdown.getProduct() != null){
                	outerLoop:
                    for(ScalesServeProductsGroupIdVO sg : template.getScalesServeProductsGroupIds())
                        for(ScalesGroupEntity pg : markdown.getProduct().getGroups())
                            if(sg != null && sg.getServeProductsGroupId().equals(pg == null ? null : pg.getKod())){
                                result = true;
                                break outerLoop;
                            }
                }
            }
        return result;
    }

    /** 
     * Кастомный репозиторий типов для сериализации.
     * @return
     */
    public static SerializationContext getSerializationContext(){
    	// The flags are written onto the object this accessor returns, and that same object is
    	// handed back.
    	SerializationContext context =  SerializationContext.getSerializationContext();
    	
    	context.enableSmallMessages = true;
        context.instantiateTypes = false; //Do not attempt to find a local class to map the typed object to
        context.ignorePropertyErrors = true; //A property that does not have a getter or setter will be ignored upon serialization instead of throwing an Exception
        
        //This configurable kicks in when there is no mapped Class where a Class should exist
        context.createASObjectForMissingType = true;
    	
    	return context;
    }
    
    /**
     * Keys are the scales numbers; a later entry with the same number replaces an earlier one.
     */
    public static Map<Long, ScalesVO> makeMapByScalesNumber(List<ScalesVO> scales){
    	HashMap<Long, ScalesVO> result = new HashMap<Long, ScalesVO>();
    	
    	for(ScalesVO scale : scales)
    		result.put(scale.getNumber(), scale);
    	
    	return result;
    }
    
    public static PLU findPLU(ScalesProductEntity product, String barCode, int pluNumber) {
    	// Only PLUs flagged for loading count, and a candidate's fullBarCode must be non-null
    	// because equals is called on it. The first match is returned, or null if none.
    	for(PLU plu : product.getPlues())
    		if(
    				plu.isPluOnLoad() != null && 
    				plu.isPluOnLoad() && 
    				plu.fullBarCode.equals(barCode) && 
    				plu.number == pluNumber
    		)
    			return plu;
    	
    	return null;
    }

	public static ScalesVO findScalesByNumber(List<ScalesVO> scalesInstances,
			int scalesNumber) {
		// Returns the first scales whose number, narrowed to int, equals scalesNumber; every
		// number checked must be non-null.
		for(ScalesVO scales : scalesInstances)
			if(scales.getNumber().intValue() == scalesNumber)
				return scales;
		
		return null;
	}
}
