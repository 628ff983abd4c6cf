/*
 * Finds the morphological base forms of a search text and resolves them against a Dictionary into
 * a SearchResult. Up to three linked slots each hold a MorphoWrapper opened on a region of the
 * APK, one for each product component of the brand's morphology types, and the constructor loads
 * them in order. A slot's lookup normalizes the text, rejects text that contains separators, and
 * passes the cache's base forms to buildResult. Lookups and closing wait on MorphologyStatus
 * unless disable has been called.
 */
package com.evrivo.core;

import android.content.Context;
import android.text.TextUtils;

import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Component.ComponentType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.morphology.BaseForm;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wrappers.morpho.MorphoWrapper;

import java.util.ArrayList;
import java.util.List;

public class LookupManager {
  private boolean enabled = true;
  /**
   * The two-argument constructor links the slots. The head's nextSlot is a new slot whose own
   * nextSlot points back to the head, and only the head gets a thirdSlot.
   */
  private LookupSlot slots = new LookupSlot(new LookupSlot());
  /**
   * Used when phrase lookup is enabled. The full set adds space and hyphen, so multi-word or
   * hyphenated text is refused otherwise.
   */
  private static final char[] SEPARATORS_PLAIN = new char[] {'\n', '.', '\\', '|', '/', '[', ']', ';', ':', ','};
	private static final char[] SEPARATORS_FULL = new char[] {'\n',' ', '-', '.', '\\', '|', '/', '[', ']', ';', ':', ','};
  
  public LookupManager(Context context, final Product2 product) {
    loadSlots(context, product);
  }
  
  private void loadSlots(Context context, final Product2 product) {
    String productDir = AppUtils.getApkPath(context);
    // Collect the product's components of the lookup types
    List<Component> components = new ArrayList<Component>();
    
    for(ComponentType componentType : BrandSpecs.getInstance().getMorphologyComponentTypes()) {
      components.addAll(product.getItemsOfType(componentType));
    }
    
    LookupSlot[] slots = new LookupSlot[] {this.slots, this.slots.nextSlot, this.slots.thirdSlot};
    
    // Components fill the head, next and third slots in that order, and with fewer than three the
    // remaining slots keep their unopened default cache.
    for (int i = 0; i < slots.length; i++) {
      if (i >= components.size())
        break;
      Component component = components.get(i);
      slots[i].loadCache(productDir, component.getId(), Component.getStartOffset(context, component), Component.getLength(context, component));
      // The source language is set only when opening the cache succeeded.
      if (slots[i].hasCache()) {
        slots[i].getCache().setSource(Language.fromCode(component.getLanguage()));
      }
    }
  }
  
  private static boolean containsSeparator(String search) {
    char[] SEPARATORS = BrandSpecs.getInstance().isPhraseLookupEnabled() ? SEPARATORS_PLAIN : SEPARATORS_FULL;
    for (char sep : SEPARATORS) {
      if (search.indexOf(sep) != -1) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns null when forms is null or empty. exactMatch stays true only if every form equals the
   * text when case and outer whitespace are ignored. hasVariants is set if any form differs from
   * the first, with case counted. For text 'went' with the single form 'go', exactMatch is false,
   * and if 'go' is found, its index becomes matchIndex.
   */
  static SearchResult buildResult(String text, Dictionary dictionary, BaseForm[] forms, boolean items) {
    SearchResult result = null;
    if (forms != null && forms.length != 0) {
      result = new SearchResult(text, dictionary.getWordIndex(text, true), dictionary.hasWord(text));
      
      result.exactMatch = true;
      for (int i = 0; i < forms.length; i++) {
        boolean exact = ( text.toLowerCase().trim() ).compareTo(
            forms[i].form.toLowerCase().trim()) == 0;
        
        result.exactMatch &= exact;
        
        result.hasVariants |= forms[0].form.compareTo(forms[i].form) != 0;
        
        int index = dictionary.findIndex(forms[i].form);
        
        // Prefer a headword that matches one of the form's secondary names
        if (index != -1 && dictionary.findListByType(3) != -1) {
          boolean good = false;
          for (String headwordSecondaryName : forms[i].details) {
            List<String> shortNames = BrandSpecs.getInstance().getShortNames(headwordSecondaryName);
            if (shortNames != null) {
              for (String shortName : shortNames) {
                // Short names come from the brand's mapping of each secondary name, and the first
                // one that finds the form wins.
                int index2 = dictionary.findWordIndex(forms[i].form, shortName, true);
                if (index2 != -1) {
                  index = index2;
                  good = true;
                  break;
                }
              }
              if (good)
                break;
            }
          }
        }
        
        // A form is an alternative when it differs from the text and has a headword.
        forms[i].alternative = !exact && index != -1;
        // Keep the index of the first alternative form
        if (forms[i].alternative && result.matchIndex == -1) {
          result.matchIndex = index;
        }
      }
      
      result.forms = forms;
      
      if (items)
        attachWordItems(text, dictionary, result);
    }
    return result;
  }
  
  /**
   * Adds items only under phrase lookup, one WordItem for each index the dictionary returns for
   * the text.
   */
  private static void attachWordItems(String text, Dictionary dictionary, SearchResult result) {
    if (!BrandSpecs.getInstance().isPhraseLookupEnabled()) return;
    
    int[] items = dictionary.getWordIndexes(text);
    if (items != null) {
      result.items = new WordItem[items.length];
      for (int i = 0; i < items.length; i++) {
        result.items[i] = dictionary.getWordItem(null, items[i], false);
      }
    }
  }
  
  /**
   * After disable, both this gate and canLookup pass no matter what MorphologyStatus says.
   */
  private boolean canContinue() {
    return enabled ? MorphologyStatus.isEnabled() : true;
  }
  
  private boolean canLookup() {
    return enabled ? MorphologyStatus.isReady() : true;
  }
  
  public LookupSlot getSlots() {
    return slots;
  }
  
  /**
   * Closes the caches only when lookup is ready, or always after disable.
   */
  public void clearSlots() {
    if (canLookup()) {
      if (slots.cache != null) 
        slots.cache.close();
      if (slots.nextSlot != null && slots.nextSlot.cache != null)
        slots.nextSlot.cache.close();
      if (slots.thirdSlot != null && slots.thirdSlot.cache != null)
        slots.thirdSlot.cache.close();
    }
  }
  
  public void disable() {
    this.enabled = false;
  }
  
  public class LookupSlot {
    private MorphoWrapper cache = new MorphoWrapper();
    private LookupSlot nextSlot;
    private LookupSlot thirdSlot;
    private boolean lastLookupOk;
    
    LookupSlot() {
    }
    
    LookupSlot(LookupSlot nextSlot) {
      this.nextSlot = nextSlot;
      this.nextSlot.nextSlot = this;
      this.thirdSlot = new LookupSlot();
    }
    
    /**
     * An empty name or a start offset of -1 sets the cache to null, so hasCache and lookup fail
     * for this slot. If opening throws, the cache object remains but lastLookupOk stays false.
     */
    private void loadCache(String prefix, String name, long i, long j) {
      lastLookupOk = false;
      if (TextUtils.isEmpty(name) || i == -1) {
        cache = null;
      } else {
        try {
          cache.open(prefix, i, j);
          lastLookupOk = true;
        } catch (final IndexedWordItem e) {
          e.printStackTrace();
        }
      }
    }
    
    SearchResult lookup(String text, final Dictionary dictionary, boolean items) {
      BaseForm[] forms = null;
      // Needs both gates, a cache and non-blank text, and returns null otherwise.
      if (canContinue() && canLookup() && cache != null && text != null && text.trim().length() != 0) {
        text = TextFormatter.wrapStressMarks(text, false).trim();
        // Text containing separators is not looked up in the cache
        forms = containsSeparator(text) ? null : cache.lookupBaseForms(text);
        // With null forms buildResult returns null, so text with separators produces no result.
        return buildResult(text, dictionary, forms, items);
      }
      
      return null;
    }
    
    public boolean hasCache() {
      return cache != null && lastLookupOk;
    }
    
    public MorphoWrapper getCache() {
      return cache;
    }
    
    public LookupSlot getNextSlot() {
      return nextSlot;
    }
    
    public LookupSlot getThirdSlot() {
      return thirdSlot;
    }
  }
}
