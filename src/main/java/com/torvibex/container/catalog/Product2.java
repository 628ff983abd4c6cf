/*
 * Represents one catalog product parsed from its JSON entry, exposing its components, localized
 * texts and lock state. Several getters defer to an attached ProductDiscount backend. The backend
 * is used only when the product is not available locally and the backend says it applies;
 * otherwise texts come from ProductCatalog and icons from BrandSpecs. Components are parsed on
 * first access, and discounted products and collections report none. Identity is the product code
 * alone.
 */
package com.torvibex.container.catalog;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.OnStartPrivacyPolicyActivity;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.SubscriptionManager;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Product2 {
  /**
   * Returns the first GAME component whose id matches by fromIdMatch, or null.
   */
  public static Component findGame(Product2 product, String id) {
    for (Component game : product.getItemsOfType(Component.ComponentType.GAME)) {
      if (game.fromIdMatch(id)) {
        return game;
      }
    }
    return null;
  }
  public final String code;
  public final String langFrom;
  public final String langTo;
  public final String type;
  public final boolean isNew;
  public final boolean removedFromSale;
  public final boolean isFree;
  private List<String> bestsellerFor;
  private LocalizedText names;
  private LocalizedText toolbarTitle;
  private List<Component> dictionaries;
  /**
   * Raw components JSON, dropped once getItems has parsed it into dictionaries.
   */
  private JSONObject componentsJson;
  private JSONObject genericData;
  private JSONObject genericVars;
  private int position;
  private ProductDiscount backend;
  /**
   * Null until the first non-backend getResourceId call, then holds the cached BrandSpecs icon id.
   */
  private Integer cachedResourceId;
  private boolean hasDiscount;

  /**
   * generic_data must be present, since isFree and hasDiscount read it directly. generic_vars
   * falls back to an empty object, and toolbarTitle stays null without toolbar_title. isFree needs
   * "free" in the content array.
   */
  Product2(String code, JSONObject data) {
    this.code = code;
    this.langFrom = data.optString("lang_from", null);
    this.langTo = data.optString("lang_to", null);
    this.type = data.optString("type", null);
    this.isNew = data.optBoolean("new", false);
    this.removedFromSale = data.optBoolean("removed_from_sale", false);
    this.bestsellerFor = JsonUtils.toStringList(data.optJSONArray("bestseller_for"));
    this.names = new LocalizedText(data.optJSONObject("names"));
    if (data.has("toolbar_title")){
      this.toolbarTitle = new LocalizedText(data.optJSONObject("toolbar_title"));
    }
    this.componentsJson = (JSONObject)data.opt("components");
    this.genericData = data.optJSONObject("generic_data");
    this.genericVars = data.has("generic_vars") ? data.optJSONObject("generic_vars") : new JSONObject();
    this.isFree = FeatureFlag.CONTENT.containsAllValues(genericData, "free");
    this.hasDiscount = genericData.has(FeatureFlag.DISCOUNT.key);
  }

  /**
   * Creates a placeholder with only code and languages; its names, components and generic data
   * stay null.
   */
  static Product2 create(String code, String langFrom, String langTo) {
    return new PlaceholderProduct(code, langFrom, langTo);
  }

  public static boolean isPlaceholder(Product2 product) {
    return product instanceof PlaceholderProduct;
  }

  private Product2(String code, String langFrom, String langTo) {
    this.code = code;
    this.removedFromSale = false;
    this.isFree = false;
    this.isNew = false;
    this.langFrom = langFrom;
    this.langTo = langTo;
    this.type = null;
  }

  /**
   * An active backend supplies the id; otherwise the BrandSpecs lookup by code is done once and
   * cached.
   */
  public int getResourceId(Resources res, String packageName) {
    if (isBackendEnabled()) {
      return backend.getProduct().getResourceId(res, packageName);
    }
    if (cachedResourceId == null) {
      cachedResourceId = BrandSpecs.getInstance().getIconResId(res, packageName, code);
    }
    return cachedResourceId;
  }

  /**
   * Starts from local PurchaseType prices and lets an active backend apply its own price to them.
   */
  public PurchaseType.PriceDiscount getBrandingConfig() {
    PurchaseType.PriceDiscount localConfig = PurchaseType.getPrices(this);
    if (isBackendEnabled()){
      return getBackend().withPrice(localConfig);
    }
    return localConfig;
  }

  public Component getDictionary(boolean isDemo) {
    for (Component item : getItems()) {
      if (item.getType() == Component.ComponentType.DICT && item.isDemo() == isDemo) {
        return item;
      }
    }
    return null;
  }

  public Product2 setPosition(int pos) {
    this.position = pos;
    return this;
  }

  public String getLocalizedText(String breakLine) {
    return getText(breakLine, false);
  }

  /**
   * Replaces each $BREAK_LINE$ marker and the whitespace around it with breakLine, so "A
   * $BREAK_LINE$ B" with "\n" becomes "A\nB". isSimplified also strips HTML markup via
   * Html.fromHtml.
   */
  public String getText(String breakLine, boolean isSimplified) {
    final String result;
    if (isBackendEnabled()) {
      result = backend.getProduct().getText(breakLine, isSimplified);
    } else {
      result = ProductCatalog.getInstance().getText(names).replaceAll("\\s*\\$BREAK_LINE\\$\\s*", breakLine);
    }
    return isSimplified ? Html.fromHtml(result).toString() : result;
  }

  public List<GameType> getAvailableGames(Activity context) {
    return GameType.filterAvailable(context, this, ProductCatalog.getInstance().getGames());
  }

  /**
   * Keeps components whose type is one of types and whose demo flag equals isDemo; passing no
   * types gives an empty list.
   */
  public List<Component> getItemsOfTypes(final boolean isDemo, final Component.ComponentType... types) {
    final List<Component.ComponentType> typesList = Arrays.asList(types);
    return new ItemFilter<Component>() {
      @Override
      public boolean accept(Component item) {
        return typesList.contains(item.getType())
            && item.isDemo() == isDemo;
      }
    }.filter(getItems());
  }

  public void setBackend(ProductDiscount backend) {
    this.backend = backend;
  }

  public boolean hasItemOfType(Component.ComponentType componentType) {
    for (Component c : getItems()) {
      if (c.getType() == componentType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Two-letter entries match the locale language alone, and other entries must equal
   * language_country, e.g. "en" or "en_US" for English in the US. Without a bestseller list the
   * result is false.
   */
  public boolean supportsLocale(Locale locale) {
    if (bestsellerFor != null) {
      final String language = locale.getLanguage();
      final String country = locale.getCountry();
      for (String lang : bestsellerFor) {
        if (lang.length() == 2) {
          if (language.equals(lang)) {
            return true;
          }
        } else {
          if (lang.equals(language + "_" + country)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public ProductDiscount getBackend() {
    return backend;
  }

  /**
   * Returns the first component with this id and demo flag, or null.
   */
  public Component findItem(final String id, final boolean isDemo) {
    List<Component> filteredList = new ItemFilter<Component>(){
      @Override
      public boolean accept(Component item) {
          return TextUtils.equals(id, item.getId())
              && item.isDemo() == isDemo;
      }
    }.filter(getItems());
    if (filteredList.isEmpty()) return null;
    return filteredList.get(0);
  }

  public List<Component> getItemsOfType(final Component.ComponentType componentType) {
    return new ItemFilter<Component>(){
      @Override
      public boolean accept(Component item) {
          return item.getType() == componentType;
      }
    }.filter(getItems());
  }

  public List<Component> getItemsByFlag(final boolean demo) {
    return new ItemFilter<Component>(){

      @Override
      public boolean accept(Component item) {
        return item.isDemo() == demo;
      }
    }.filter(getItems());
  }

  public boolean isCollection() {
    return "collection".equals(this.type);
  }

  public boolean hasDiscount() {
    return hasDiscount;
  }

  public String getDescription() {
    // Reads names through getText(names, false) and turns break markers into single spaces.
    return isBackendEnabled() ? backend.getProduct().getDescription() : ProductCatalog.getInstance().getText(names, false).replaceAll("\\s*\\$BREAK_LINE\\$\\s*", " ");
  }

  /**
   * Equality and hashCode use only the code, so a placeholder equals a full product with the same
   * code.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Product2 && code.equals(((Product2)o).code);
  }

  public String getInfo() {
    return isBackendEnabled() ? backend.getProduct().getInfo() : ProductCatalog.getInstance().getDescription(this);
  }

  public int getIconResId() {
    return isBackendEnabled() ? backend.getProduct().getIconResId() : getResourceId(LaunchApplication.getInstance().getResources(), LaunchApplication.getInstance().getPackageName());
  }

  public boolean isBackendEnabled() {
    return getBackend() != null && !isAvailableLocally() && backend.isApplicable();
  }

  @Override
  public int hashCode() {
    return code.hashCode();
  }

  /**
   * Discounted products and collections always report no components. Otherwise the components JSON
   * is parsed once and then cleared, and later calls return the same list.
   */
  public List<Component> getItems() {
    if (!hasDiscount() && !isCollection()) {
      if (dictionaries == null) {
        dictionaries = Component.fromJson(this, componentsJson);
        componentsJson = null;
      }
      return dictionaries;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * A locked product defaults to its demo dictionary, an unlocked one to its full dictionary.
   */
  public Component getDefaultItem() {
    return getDictionary(isLocked());
  }

  public JSONObject getDictionaryJson() {
    return genericData;
  }

  public JSONObject getGenericVars() {
    return genericVars;
  }

  /**
   * Available locally when PurchaseType recognizes the product or it contains only games.
   */
  public boolean isAvailableLocally() {
    return PurchaseType.typeOf(this) != PurchaseType.UNKNOWN || hasOnlyGames();
  }

  /**
   * Licensed through SubscriptionManager yet not local; isUnlocked accepts either.
   */
  public boolean isStoreOnly() {
    return getLicensing().hasAccess(this) && !isAvailableLocally();
  }

  public SubscriptionManager getLicensing() {
    return SubscriptionManager.getInstance();
  }

  public boolean isUnlocked() {
    return isAvailableLocally() || getLicensing().hasAccess(this);
  }

  public boolean isLocked() {
    return !isUnlocked();
  }

  public int getPosition() {
    return position;
  }

  /**
   * True if any SOUND component is not yet DOWNLOADED.
   */
  public boolean hasPendingSound() {
    for (Component dict : getItems()) {
      if (dict.getType() == Component.ComponentType.SOUND
          && BaseDownloadManager.getInstance().getStatus(this, dict) != BaseDownloadManager.DownloadState.DOWNLOADED) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any non-demo SOUND or DICT component is DOWNLOADED; games and demo content do not
   * count.
   */
  public boolean hasDownloadedContent() {
    for (Component dict : getItems()) {
      if (!dict.isDemo()
          && BaseDownloadManager.getInstance().getStatus(this, dict) == BaseDownloadManager.DownloadState.DOWNLOADED
          && (dict.getType() == Component.ComponentType.SOUND || dict.getType() == Component.ComponentType.DICT)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return code;
  }

  public LocalizedText getToolbarTitle() {
    return toolbarTitle;
  }

  public boolean shouldShowPrivacyPolicy() {
    return isAvailableLocally() && OnStartPrivacyPolicyActivity.shouldShowPolicy();
  }

  /**
   * No components gives false, and any non-GAME component gives false. An exception while
   * iterating is swallowed and the result is true.
   */
  public boolean hasOnlyGames() {
    if (getItems().isEmpty()) return false;
    try {
      for (Component item : getItems()) {
        if (item.getType() != Component.ComponentType.GAME) return false;
      }
    } catch (Exception ignored) {}
    return true;
  }

  /**
   * Marker subclass; isPlaceholder tests for it.
   */
  static class PlaceholderProduct extends Product2 {
    PlaceholderProduct(String code, String langFrom, String langTo) {
      super(code, langFrom, langTo);
    }
  }

}
