/*
 * Lazily built singleton that reads the raw catalog and about JSON resources. It answers product
 * lists, about and help texts, and flags taken from the catalog's extra and generic_data sections.
 * The constructor parses only top-level fields. The products section is parsed on first use of any
 * product getter: it splits entries into collections, discount entries and regular products, links
 * each discount to regular products, then moves entries named in the order array to the front and
 * sets their positions. Sorting, visibility filtering and the shelf of grouped packs all work on
 * the regular list, and each localized text is resolved against the catalog's locale setting.
 */
package com.torvibex.container.catalog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.filter.GroupRegistry;
import com.torvibex.container.filter.ItemGroup;
import com.torvibex.container.util.StreamUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.Analytics;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.IrrVerbsBranding;
import com.evrivo.core.Language;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {

    private String id;
    private String brand;
    private String fingerprint;

    private LocaleSetting locale;

    private boolean irrVerbs;

    private GroupRegistry shelf;
    private RankComparator sorter;
    private List<GameType> games;

    /**
     * Regular products. loadProducts fills this list together with specialProducts and
     * extraProducts, so null here means none of the three has been built.
     */
    private ArrayList<Product2> products;
    /**
     * Entries whose isCollection is true.
     */
    private LinkedList<Product2> specialProducts;
    /**
     * Entries that have a discount; linking also attaches each one to a regular product as a
     * backend.
     */
    private LinkedList<Product2> extraProducts;

    private JSONObject catalogJson;
    private JSONObject genericData;
    private AboutSection aboutSection;
    private JSONObject aboutJson;
    private HelpUrls info;
    private List<String> productOrder;

    /**
     * Static map from getProductKey value to product, built on the first non-empty getProductById
     * call and never rebuilt.
     */
    private static HashMap<String, Product2> nameIndex;
    private static ProductCatalog instance;
    /**
     * Cached result of hasSingleProduct; null means it has not been computed yet.
     */
    private static Boolean singleProduct = null;
    /**
     * Language codes whose products are hidden on API level 16 and below unless owned; see
     * isHidden.
     */
    private static Set<String> complexScriptLocales = new TreeSet<>();
    private Map<String, LocalizedText> descriptions;

    static {
        complexScriptLocales.add(Language.Arabic.code);
        complexScriptLocales.add(Language.Hebrew.code);
        complexScriptLocales.add(Language.Hindi.code);
        complexScriptLocales.add(Language.Urdu.code);
    }

    private ProductCatalog() {
        try {
            load();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the catalog on the first call and returns the same object afterwards; the null check
     * has no locking.
     */
    public static ProductCatalog getInstance() {
        return instance == null ? instance = new ProductCatalog() : instance;
    }

    /**
     * Returns true as soon as one regular product reports isAvailableLocally; collection and
     * discount entries are not checked.
     */
    public static boolean hasOwnedProduct() {
        for (Product2 p : getInstance().getProducts2()) {
            if (p.isAvailableLocally()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs two passes. The first records the URLs of downloaded components of locally available
     * products. The second collects downloaded components of products not available locally,
     * leaving out demo, pen-reader and game components and any URL already seen. Each URL
     * therefore appears in at most one pair.
     */
    public static HashSet<Pair<Product2, Component>> getDownloadableProducts() {
        HashSet<String> itemSet = new HashSet<>();
        HashSet<Pair<Product2, Component>> result = new HashSet<>();
        for (Product2 p : getInstance().getProducts2()) {
            if (p.isAvailableLocally()) {
                for (Component item : p.getItems()) {
                    if (isDownloaded(p, item)) {
                        itemSet.add(item.getUrl());
                    }
                }
            }
        }
        for (Product2 p : getInstance().getProducts2()) {
            if (!p.isAvailableLocally()) {
                for (Component item : p.getItems()) {
                    if (!item.isDemo() &&
                            !EnumSet.of(Component.ComponentType.PENREADER, Component.ComponentType.GAME).contains(item.getType()) &&
                            isDownloaded(p, item) &&
                            !itemSet.contains(item.getUrl())) {
                        itemSet.add(item.getUrl());
                        result.add(new Pair<>(p, item));
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when every regular product is IN_APP or FULLPACK; an empty list also gives true.
     */
    public static boolean allInAppOrFullPack() {
        List<PurchaseType> forbidden = Arrays.asList(PurchaseType.IN_APP, PurchaseType.FULLPACK);
        for (Product2 p : getInstance().getProducts2()) {
            if (!forbidden.contains(PurchaseType.typeOf(p))) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSerialProduct() {
        for (Product2 p : getInstance().getProducts2()) {
            if (PurchaseType.typeOf(p) == PurchaseType.SERIAL) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasIvsSerialProduct() {
        for (Product2 p : getInstance().getProducts2()) {
            if (PurchaseType.typeOf(p) == PurchaseType.IVS_SERIAL) {
                return true;
            }
        }
        return false;
    }

    private Context getContext() {
        return LaunchApplication.getInstance();
    }

    /**
     * count is fixed from the regular product count at the first call, and it sets the rank bands
     * in RankComparator.
     */
    private RankComparator getSorter() {
        if (sorter == null) {
            sorter = new RankComparator(getProducts().size());
        }
        return sorter;
    }

    /**
     * Parses the collection products twice, once with the flag true and once with it false, and
     * passes both group lists to GroupRegistry.
     */
    private GroupRegistry buildShelf() {
        ArrayList<ItemGroup> shopList = FeatureFlag.parsePackPurchases(getSpecialProductList(), true, this);
        ArrayList<ItemGroup> disabledPacks = FeatureFlag.parsePackPurchases(getSpecialProductList(), false, this);
        return new GroupRegistry(shopList, disabledPacks);
    }

    private AboutSection getAboutSection() {
        if (aboutSection == null) {
            JSONObject about = catalogJson.optJSONObject("about");
            aboutSection = new AboutSection(about, aboutJson);
        }
        return aboutSection;
    }

    private HelpUrls getHelpUrls() {
        if (info == null) {
            info = new HelpUrls(catalogJson.optJSONObject("info"));
        }
        return info;
    }

    /**
     * Reads both raw resources in full before parsing. id, brand and locale are required, and
     * getString or getJSONObject throws if any is missing. generic_data becomes null and
     * fingerprint an empty string when absent.
     */
    private void load() throws JSONException, IOException {
        Resources res = getContext().getResources();
        InputStream input = res.openRawResource(R.raw.catalog);

        catalogJson = new JSONObject(StreamUtils.readText(input));
        input = res.openRawResource(R.raw.about);
        aboutJson = new JSONObject(StreamUtils.readText(input));

        id = catalogJson.getString("id");
        brand = catalogJson.getString("brand");
        genericData = catalogJson.optJSONObject("generic_data");
        locale = new LocaleSetting(catalogJson.getJSONObject("locale"));

        fingerprint = catalogJson.optString("fingerprint");

        // Only the value on, in any letter case, sets the flag; a missing key leaves it false.
        irrVerbs = catalogJson.has("irr_verbs") && "on".equalsIgnoreCase(catalogJson.getString("irr_verbs"));
   }

    private List<String> getOrder() {
        if (productOrder == null) {
            JSONArray orderArray = catalogJson.optJSONArray("order");
            productOrder = JsonUtils.toStringList(orderArray);
        }
        return productOrder;
    }

    /**
     * Walks the order array from last to first, moving each named product to the front of its list
     * and setting its position to its index. With order [b, a], a moves to the front with position
     * 1, then b with position 0, which gives b, a, then the rest in their old order. Collections
     * are checked before regular products, and codes found in neither list are skipped.
     */
    private void applyOrder() throws JSONException {
        List<String> order = getOrder();
        if (order != null) {
            List<Product2> specialProducts = getSpecialProducts();
            List<Product2> allProducts = getProducts();

            for (int i = order.size() - 1; i >= 0; --i) {
                String s = order.get(i);
                // A probe product built from the code only, matched through contains and indexOf.
                Product2 p = Product2.create(s, null, null);
                if (specialProducts.contains(p)) {
                    int from = specialProducts.indexOf(p);
                    specialProducts.add(0, specialProducts.remove(from).setPosition(i));
                } else if (allProducts.contains(p)) {
                    int from = allProducts.indexOf(p);
                    allProducts.add(0, allProducts.remove(from).setPosition(i));
                }
            }
        }
    }

    /**
     * Each entry goes into exactly one list: collection first, else discount, else regular.
     * Discounts are linked before the order is applied. Any JSON error becomes
     * IllegalStateException.
     */
    private void loadProducts() {
        try {
            JSONObject productsJson = catalogJson.getJSONObject("products");
            products = new ArrayList<>(productsJson.length());
            specialProducts = new LinkedList<>();
            extraProducts = new LinkedList<>();
            for (Iterator<String> i = productsJson.keys(); i.hasNext();) {
                String s = i.next();
                Product2 product = new Product2(s, productsJson.getJSONObject(s));
                if (product.isCollection()) {
                    specialProducts.add(product);
                } else if (product.hasDiscount()) {
                    extraProducts.add(product);
                } else {
                    products.add(product);
                }
            }
            insertDiscountProducts(products, extraProducts);
            applyOrder();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * All three getters call the same loadProducts, which fills all three lists at once.
     */
    private ArrayList<Product2> getProducts() {
        if (products == null) {
            this.loadProducts();
        }
        return products;
    }

    private LinkedList<Product2> getSpecialProducts() {
        if (specialProducts == null) {
            this.loadProducts();
        }
        return specialProducts;
    }

    private LinkedList<Product2> getExtraProducts() {
        if (extraProducts == null) {
            this.loadProducts();
        }
        return extraProducts;
    }

    private static ArrayList<Product2> filterVisible(List<Product2> products) {
        ArrayList<Product2> filteredProducts = new ArrayList<>(products.size());
        for (Product2 p : products) {
            if (isVisible(p)) {
                filteredProducts.add(p);
            }
        }
        return filteredProducts;
    }

    /**
     * With no types given, returns the visible products that are available locally. With types
     * given, returns the visible products of those types whether owned or not. Both keep the order
     * of getSortedProducts.
     */
    public static LinkedList<Product2> getProductsByType(PurchaseType... requestedTypesArray) {

        LinkedList<Product2> list = new LinkedList<>();
        Set<PurchaseType> requestedTypes = null;
        if (requestedTypesArray != null && requestedTypesArray.length != 0) {
            requestedTypes = new HashSet<>(Arrays.asList(requestedTypesArray));
        }

        for (Product2 product : getInstance().getSortedProducts()) {
            if (requestedTypes == null) {
                if (product.isAvailableLocally()) {
                    list.add(product);
                }
            } else {
                PurchaseType purchaseType = PurchaseType.typeOf(product);
                if (requestedTypes.contains(purchaseType)) {
                    list.add(product);
                }
            }
        }

        return list;
    }

    /**
     * Finds all products with discounts and links them with "from" products
     * @param products all regular products without discount
     * @param discountProducts list of discount products not linked to "from" products
     */
    private void insertDiscountProducts(ArrayList<Product2> products, LinkedList<Product2> discountProducts) {
        for (Product2 source : discountProducts) {
            ProductDiscount.linkDiscount(products, source);
        }
    }

    /**
     * After the first call the answer stays cached in a static field for the life of the process.
     */
    public static boolean isSingleProduct() {
        if (singleProduct == null) {
            singleProduct = getInstance().hasSingleProduct();
        }
        return singleProduct;
    }

    public static boolean isDownloaded(Product2 p, Component a) {
        BaseDownloadManager mgr = BaseDownloadManager.getInstance();
        return mgr.getStatus(p, a) == BaseDownloadManager.DownloadState.DOWNLOADED;
    }

    /**
     * Reads extra[k] as a string and checks whether it is in any. A missing extra object or key
     * gives false, and a JSONException is swallowed as false.
     */
    private boolean extraContains(String k, List<String> any) {
        boolean ret = false;
        try {
            JSONObject extra = catalogJson.optJSONObject("extra");
            if (extra != null && extra.has(k)) {
                String v = extra.getString(k);
                ret = any.contains(v);
            }
        } catch (JSONException ignore) {
        }
        return ret;
    }

    /**
     * Any failure yields an empty array, including a missing extra object (the null dereference is
     * caught) or a missing key.
     */
    private JSONArray getExtraArray(String k) {
        JSONArray jsonArray;
        try {
            JSONObject extra = catalogJson.optJSONObject("extra");
            jsonArray = extra.getJSONArray(k);
        } catch (Exception ignore) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * An owned product is always visible, even when isHidden is true.
     */
    static boolean isVisible(Product2 p) {
        return !isHidden(p) || p.isAvailableLocally();
    }

    /**
     * && binds tighter than ||, so the API-level check applies only to the complex-script
     * condition, and removedFromSale hides a product on any API level.
     */
    private static boolean isHidden(Product2 p) {
        return (p.removedFromSale || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN &&
                (complexScriptLocales.contains(p.langFrom) || complexScriptLocales.contains(p.langTo)));
    }

    public String getId() {
        return id;
    }

    public boolean hasAccount() {
        return extraContains("has_account", Collections.singletonList("true"));
    }

    /**
     * text or textQr requests text entry, and qr or textQr requests QR entry; both are off when
     * every product is in-app or full pack.
     */
    public boolean needsTextSerial() {
        return extraContains("enterSerial", Arrays.asList("text", "textQr")) && !allInAppOrFullPack();
    }

    public boolean needsQrSerial() {
        return extraContains("enterSerial", Arrays.asList("qr", "textQr")) && !allInAppOrFullPack();
    }

    public boolean isPremium() {
        return extraContains("is_premium", Collections.singletonList("true"));
    }

    /**
     * Passes the first entry of extra's analyticType array, or an empty string when there is none,
     * to AnalyticsType.parse along with a default.
     */
    public Analytics.AnalyticsType getAnalyticType() {
        JSONArray typeJson = getExtraArray("analyticType");
        return Analytics.AnalyticsType.parse(typeJson.optString(0),
                Analytics.AnalyticsType.GA);
    }

    /**
     * Returns the array's second entry only when the analytics type matches the one checked below
     * and the array has at least two entries; otherwise returns an empty string.
     */
    public String getAppsFlyerId() {
        if (Analytics.AnalyticsType.APPSFLYER.equals(getAnalyticType())) {
            JSONArray typeJson = getExtraArray("analyticType");
            if (typeJson.length() > 1) {
                return typeJson.optString(1);
            }
        }
        return "";
    }

    /**
     * Searches regular, then collection, then discount products and returns the first code match,
     * or null.
     */
    public Product2 getProduct(String shortcut) {
        for (Product2 p : getProducts()) {
            if (p.code.equals(shortcut)) {
                return p;
            }
        }
        for (Product2 p : getSpecialProducts()) {
            if (p.code.equals(shortcut)) {
                return p;
            }
        }
        for (Product2 p : getExtraProducts()) {
            if (p.code.equals(shortcut)) {
                return p;
            }
        }
        return null;
    }

    public String getText(LocalizedText text) {
        return getText(text, true);
    }

    /**
     * true resolves through the context with getLocalized; false uses only getForLocale with the
     * catalog locale.
     */
    public String getText(LocalizedText text, boolean textMustBeLocalized) {
        return textMustBeLocalized ? text.getLocalized(getContext(), locale) : text.getForLocale(locale);
    }

    public String getAboutText(Product2 forProduct) {
        return getAboutSection().getProductAbout(forProduct.code).getLocalized(getContext(), locale);
    }

    public enum Placement {
        BY_ORDER, ON_THE_TOP, AT_THE_BOTTOM
    }

    /**
     * Placement comes from the brand settings for the filter mode. BY_ORDER mixes the shelf's
     * missing items into the sort, while the other two sort the visible products first and then
     * add the missing items unsorted at the front or the end. sources is a fresh list from
     * filterVisible, so adding to it leaves the stored products unchanged.
     */
    public ArrayList<Product2> getOrderedProducts(FilterManager.FilterKind mode) {
        ArrayList<Product2> sources = getVisibleProducts();
        ArrayList<Product2> productList;
        Placement pos = BrandSpecs.getInstance().getPlacementFor(mode);

        switch (pos) {
            case BY_ORDER:
                sources.addAll(getShelf().getMissingItems());
                productList = getSorter().sortProducts(sources, true);
                break;
            case ON_THE_TOP:
                productList = getSorter().sortProducts(sources, true);
                productList.addAll(0, getShelf().getMissingItems());
                break;
            case AT_THE_BOTTOM:
                productList = getSorter().sortProducts(sources, true);
                productList.addAll(getShelf().getMissingItems());
                break;
            default:
                throw new IllegalStateException("Not implemented");
        }

        return productList;
    }

    /**
     * An empty id returns null without building the index. The index covers regular products only
     * and leaves out empty keys; with duplicate keys the later product wins.
     */
    public Product2 getProductById(String id) {
        Product2 result = null;
        if (!TextUtils.isEmpty(id)) {
            List<Product2> products = getProducts();
            if (nameIndex == null) {
                nameIndex = new HashMap<>(products.size());
                for (Product2 product : products) {
                    String name = getProductKey(product);
                    if (!TextUtils.isEmpty(name)) {
                        nameIndex.put(name, product);
                    }
                }
            }
            result = nameIndex.get(id);
        }
        return result;
    }

    public String getProductKey(Product2 product) {
        return FeatureFlag.getStandalonePackageName(product);
    }

    public ArrayList<Product2> getProducts2() {
        return getProducts();
    }

    /**
     * Descriptions load from their own raw resource on the first call and are keyed by product
     * code; a read or parse failure is rethrown unchecked.
     */
    String getDescription(Product2 product) {
        if (descriptions == null) {
            descriptions = new HashMap<>();
            Resources res = getContext().getResources();
            try {
                JSONObject json = new JSONObject(StreamUtils.readText(res.openRawResource(R.raw.descriptions)));
                JsonUtils.forEachKey(json, new JsonUtils.KeyVisitor() {
                    @Override
                    public void visit(final String key, final JSONObject object) {
                        LocalizedText text = new LocalizedText(object.optJSONObject(key));
                        descriptions.put(key, text);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        LocalizedText text = descriptions.get(product.code);
        return text.getLocalized(getContext(), locale);
    }

    public LinkedList<Product2> getSpecialProductList() {
        return getSpecialProducts();
    }

    /**
     * Skips game-only products, and matches when lang equals the default item's id or the value of
     * FeatureFlag.getPrcId.
     */
    public LinkedList<Product2> getProductsByLanguage(String lang) {
        LinkedList<Product2> list = new LinkedList<>();
        for (Product2 product : getProducts()) {
            if (product.hasOnlyGames()) {
                continue;
            }
            String defaultLanguage = product.getDefaultItem().getId();
            if (lang.equals(defaultLanguage) || lang.equals(FeatureFlag.getPrcId(product))) {
                list.add(product);
            }
        }
        return list;
    }

    public LinkedList<Product2> getExtraProductList() {
        return getExtraProducts();
    }

    /**
     * Counts regular products only, visible or not.
     */
    public boolean hasSingleProduct() {
        return getProducts().size() == 1;
    }

    public ArrayList<Product2> getVisibleProducts() {
        return filterVisible(getProducts());
    }

    /**
     * filterVisible copies, so each call sorts and returns a new list.
     */
    public ArrayList<Product2> getSortedProducts() {
        return getSorter().sortProducts(getVisibleProducts(), true);
    }

    public GroupRegistry getShelf() {
        if (shelf == null) {
            shelf = buildShelf();
        }
        return shelf;
    }

    public String getBrand() {
        return brand;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getAppAboutText() {
        return getAboutSection().getAppAbout().getLocalized(getContext(), locale);
    }

    public String getAppName() {
        return TextFormatter.toTypographicApostrophes(getAboutSection().name.getLocalized(getContext(), locale));
    }

    /**
     * web and support are trimmed; developerWeb is also turned into an empty string when null.
     */
    public String getWebsite() {
        return getAboutSection().web.getLocalized(getContext(), locale).trim();
    }

    public String getDeveloperWeb() {
        String developerWeb = getAboutSection().developerWeb.getLocalized(getContext(), locale);
        return developerWeb == null ? "" : developerWeb.trim();
    }

    public String getSupport() {
        return getAboutSection().support.getLocalized(getContext(), locale).trim();
    }

    public String getCopyright() {
        return TextFormatter.toTypographicApostrophes(getAboutSection().copyright.getLocalized(getContext(), locale));
    }

    public String getFaq() {
        return getAboutSection().faq.getLocalized(getContext(), locale);
    }

    public String getProvidedBy() {
        return TextFormatter.toTypographicApostrophes(getAboutSection().provided.getLocalized(getContext(), locale));
    }

    public String getLocaleCode() {
        return locale.defaultName;
    }

    /**
     * Orders products by descending rank. When reversed, owned products score count*2 - position,
     * store-only ones count - position and the rest -position. So owned products come first, then
     * store-only ones, then the others, each band in ascending position while positions stay below
     * count. With count 5, owned at position 1 scores 9, store-only at position 4 scores 1, and
     * another at position 0 scores 0.
     */
    private static class RankComparator implements Comparator<Product2> {

        private boolean reversed;
        private final int count;

        RankComparator(int count) {
            this.count = count;
        }

        private int rankValue(Product2 p) {
            if (reversed) {
                if (p.isAvailableLocally()) {
                    return count * 2 - p.getPosition();
                } else if (p.isStoreOnly()) {
                    return count - p.getPosition();
                }
            }
            return 0 - p.getPosition();
        }

        @Override
        public int compare(Product2 p1, Product2 p2) {
            // Subtracting p1's rank from p2's puts the higher rank first.
            return rankValue(p2) - rankValue(p1);
        }

        /**
         * Sorts sources in place and returns it. If Collections.sort throws
         * IllegalArgumentException it retries, and gives up after the fourth failure, leaving the
         * list as the last attempt left it.
         */
        public ArrayList<Product2> sortProducts(ArrayList<Product2> sources, boolean reversed) {
            int triesCount = 0;
            this.reversed = reversed;
            do {
                try {
                    Collections.sort(sources, this);
                    break;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    if (triesCount++ >= 3) {
                        break;
                    }
                }
            } while (true);
            return sources;
        }
    }

    /**
     * True when any regular product has a non-empty getProductKey; the descriptions resource is
     * not read.
     */
    public boolean hasDescriptions() {
        for (Product2 product2 : getProducts()) {
            if (!TextUtils.isEmpty(getProductKey(product2))) {
                return true;
            }
        }
        return false;
    }

    public String getHelpText() {
        return getHelpUrls().help.getLocalized(getContext(), locale);
    }

    public String getHelpUrl() {
        return getHelpUrls().url.getLocalized(getContext(), locale);
    }

    /**
     * Prefers the promo in generic_data, otherwise the catalog's top-level promo, and returns null
     * when neither exists.
     */
    public JSONObject getPromo() {
        boolean hasPromo = genericData.has("promo");
        JSONObject source = hasPromo ? genericData : catalogJson;
        return source.optJSONObject("promo");
    }

    /**
     * Parsed once from generic_data's games string, which is null when absent.
     */
    public List<GameType> getGames() {
        if (games == null) {
            String string = getGenericData().optString("games", null);
            games = GameType.parseList(string);
        }
        return games;
    }

    /**
     * Needs both the irr_verbs flag and brand specs of the IrrVerbsBranding type.
     */
    public boolean hasIrrVerbsBranding() {
        return irrVerbs && BrandSpecs.getInstance() instanceof IrrVerbsBranding;
    }

    public JSONObject getGenericData() {
        return genericData;
    }
}
