/*
 * Determines how the user holds each catalog product and stores purchase, serial and price state
 * in the BuyState shared preferences. typeOf tries the constants in declaration order, returns the
 * first whose isAvailable accepts the product, and caches the answer per product code. Several
 * constants test for a preference key built from their key and the product code; activate,
 * recordPurchase, recordSerial and setMarketBought write those keys. A change reported on the
 * registered preferences calls refresh, which clears that cache. Price and PriceDiscount turn
 * stored billing prices into amounts and a whole-percent discount against a remembered earlier
 * price.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.LanguageManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.container.util.DateUtils;
import com.torvibex.component.http_downloader.StorageStats;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum PurchaseType {
	CUSTOM_BRAND_SPECIFIC("custom_brand_specific") {
		@Override
		protected boolean isAvailable(Product2 product) {
			// typeOf never caches brand-specific results, so this check runs on every lookup.
			return BrandSpecs.getInstance().isUpdateAvailable(product);
		}
	},
	FREE ("frei") {
		@Override
		protected boolean isAvailable(Product2 product) {
			return product.isFree;
		}
	},
	IN_APP ("in_app"),
	FULLPACK ("fullpack") {
		@Override
		protected boolean isAvailable(Product2 product) {
			// Only single products qualify; collections always fall through to later types.
			return !product.isCollection() && ProductCatalog.getInstance().getShelf().isGrantedFor(product);
		}
	},
    MARKET("market") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // A premium catalog makes any product reaching this check count as MARKET; otherwise
            // the market_<code> flag written by setMarketBought decides.
            return ProductCatalog.getInstance().isPremium() || super.isAvailable(product);
        }
    },
	IVS_SERIAL("ivs_serial"){
		@Override
		protected boolean isAvailable (Product2 product) {
			// Needs the ivs_serial_<code> key and counts only while the account manager reports
			// that a check is needed. The end date is read as a long from
			// ivs_serial_<code>_EndDate, and a missing date means no expiry.
			if (super.isAvailable(product)) {
				final boolean needsCheck = AccountManager2.getInstance().needsAccountCheck(LaunchApplication.getInstance()); 
				if (!needsCheck) return false;
				final Long date = readEndDate (buyStatePrefs, product);
				if (date == null || date > Calendar.getInstance().getTimeInMillis()) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public Long getEndDate(Product2 product) {
			// Returns no date when the storage key is absent, which makes isExpired treat a cached
			// entry as still valid.
			return buyStatePrefs.contains (getStorageKey(product)) ? readEndDate (buyStatePrefs, product) : null;
		}
	},
    SERIAL("serial") {
        @Override
        protected Long readEndDate(SharedPreferences prefs, Product2 product) {
            String iso8601date = prefs.getString(getEndDateKey(product), null);
            Long result = null;
            if (iso8601date != null) {
                try {
                    // Stored dates are day strings, so the end of that day is appended and the
                    // serial stays valid until 23:59:59 on it. A parse failure leaves the result
                    // null, which isAvailable treats as no limit.
                    iso8601date = String.format("%s 23:59:59", iso8601date);
                    result = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", iso8601date).getTimeInMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected boolean isAvailable(Product2 product) {
            if (super.isAvailable(product)) {
                final Long date = readEndDate(buyStatePrefs, product);
                if (date == null || date > Calendar.getInstance().getTimeInMillis()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected String getEndDateKey(Product2 product) {
            // Matches the key recordSerial writes, in place of the default <storage key>_EndDate.
            return "serial_exp_date_" + product.code;
        }

        @Override
        public Long getEndDate(Product2 product) {
            return buyStatePrefs.contains(getStorageKey(product)) ? readEndDate(buyStatePrefs, product) : null;
        }
    },
	UNKNOWN ("unknown") {
		@Override
		protected boolean isAvailable(Product2 product) {
			return true; 
		}
	};

	/**
	 * Prefix of every storage key: IN_APP with product code abc gives in_app_abc.
	 */
	public final String key;
	
	/**
	 * cache with a product's purchase type
	 * product code => purchase type
	 * Entries are re-evaluated once they have expired.
	 * */
	private static final Map <String, PurchaseType> typeCache = new HashMap <String, PurchaseType> ();
	/**
	 * Enum constants are initialized before these static fields, so IN_APP.key is already set
	 * here.
	 */
	private static final String inAppKey = IN_APP.key;
    private static final String marketKey = MARKET.key;
	private static final String serialKey = SERIAL.key;
	/**
	 * Resolved once when the enum class loads; refresh replaces it.
	 */
	private static SharedPreferences buyStatePrefs = PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.BuyState, true);
	private static final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
			refresh();
		}
	};

	static {
		// Registered once when the enum class loads; each change reported on these preferences
		// clears the type cache through refresh.
		buyStatePrefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

    public static class Price {
        public final String display;
        public final double amount;
        public final String currency;
        /**
         * Built from the text "0.0": the digits give amount 0 and there is no currency text. The
         * identity comparisons against EMPTY in savePrices rely on parse2 returning this same
         * object for missing or unreadable input.
         */
        public static final Price EMPTY = fromText("0.0");

        private Price(String display, double amount, String currency) {
            this.display = display;
            this.amount = amount;
            this.currency = currency;
        }

        private static double parseAmount(String amount, String display) {
            double parsedAmount;
            try {
                // Parses the collected digits. An empty digit string fails and falls back to the
                // locale's currency format applied to the full display text, then to 0.
                parsedAmount = Double.parseDouble(amount);
            } catch (Exception e) {
                try {
                    NumberFormat instance = NumberFormat.getCurrencyInstance();
                    parsedAmount = instance.parse(display).doubleValue();
                } catch (Exception ignored) {
                    parsedAmount = 0;
                }
            }
            return parsedAmount;
        }

        public static Price parse2(String string) {
            final Price result;
            // Null or empty text returns EMPTY, and JSON that is malformed or lacks a key also
            // returns EMPTY after logging.
            if (TextUtils.isEmpty(string)) {
                result = EMPTY;
            } else {
                try {
                    result = parseJson(string);
                } catch (JSONException e) {

                    Log.w("shdd", "price parse error: " + string);
                    return EMPTY;
                }
            }
            return result;
        }

        public static Price create(String display, double amount, String currency) {
            // The display text is parsed for amount and currency only when billing supplied
            // neither a currency nor an amount.
            if (TextUtils.isEmpty(currency) && Double.isNaN(amount)) {
                return fromText(display);
            }
            return new Price(display, amount, currency);
        }

        private static Price parseJson(String string) throws JSONException {
            final JSONObject jsonObject = new JSONObject(string);
            // Reads the same three keys toString writes, so a stored price round-trips.
            return new Price(jsonObject.getString("display"), jsonObject.getDouble("price"),
                    jsonObject.getString("currency"));
        }

        private static Price fromText(String string) {
            String currency = "";
            final int labelLength = string.length();
            String amount = "";
            // Digits are concatenated with no decimal point, so "EUR 12.99" yields amount text
            // 1299 and currency EUR after trimming. Characters in the fixed exclusion string go to
            // neither field.
            for (int i = 0; i < labelLength; i++) {
                final Character symbol = string.charAt(i);
                final boolean digit = Character.isDigit(symbol);
                if (digit) {
                    amount += symbol;
                } else if ("\u066b\u066c'\u00a0./,:\u200e\u200f \u2019".indexOf(symbol) == -1) {
                    currency += symbol;
                }
            }
            return new Price(string, parseAmount(amount, string), currency.trim());
        }

        @Override
        public String toString() {
            JSONObject object = new JSONObject();
            try {
                object.put("display", display);
                object.put("currency", currency);
                object.put("price", amount);
            } catch (JSONException e) {
                // On a JSON failure the plain display text is returned instead.
                return display;
            }
            return object.toString();
        }
    }

    public static class PriceDiscount {

        public final Price price;
        public final Price historyPrice;
        public final int discountPercent;

        public PriceDiscount(Price price, Price historyPrice) {
            this.price = price;
            this.historyPrice = historyPrice;
            discountPercent = computeDiscount(price, historyPrice);
        }

        private static int computeDiscount(Price pp, Price historyPrice) {
            final int discountPercent;
            // There is no discount when either amount is zero, when both are equal, or when the
            // current price is under 1% of the earlier one.
            if (pp.amount == historyPrice.amount || pp.amount == 0 || historyPrice.amount == 0 || pp.amount / historyPrice.amount * 100 < 1) {
                discountPercent = 0;
            } else {
                final double v = 100 - pp.amount / historyPrice.amount * 100;
                // The percentage is rounded down to a multiple of 5: a current price of 7.3
                // against 10 gives about 27, which is stored as 25.
                discountPercent = (int) (v - v % 5);
            }
            return discountPercent;
        }
    }

	PurchaseType (String key) {
		this.key = key;
	}
	
	private static String readPreference (SharedPreferences prefs, String code, String postfix) throws IOException {
		// Keys are built as in_app_<code><postfix>, the names recordPurchase writes; a missing key
		// throws so getInAppPurchases can skip the product.
		final String key = inAppKey + "_" + code + postfix;
		final String result = prefs.getString(key, null);
		if (result == null) {
			throw new IOException ("Key not found:" + key);
		}
		return result;
	}

	/**
	 * Refresh type cache and reload prefs
	 * */
	public static void refresh () {
		// Clearing forces typeOf to re-evaluate every product on its next call.
		typeCache.clear();
		buyStatePrefs = PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.BuyState, true);
	}

	public static void activate (final Context context, Product2 item) {	
		// The base of the dictionary component is deleted first, and the in-app mark is written
		// last.
		BaseDownloadManager.getInstance().deleteBase (item, item.getDictionary(true));
		final Component component = item.getDictionary (false);
		// For store-only products whose data sits in the app's assets, the asset file is copied on
		// a background thread to the first storage volume with room for the component's remaining
		// bytes; if no volume has room, nothing is copied.
		if (item.isStoreOnly() && BaseDownloadManager.getInstance().getStatus(item, component) == BaseDownloadManager.DownloadState.ASSETS) {
			// activate assets from apk, but only if there is enough space 
			for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) { // ensure we probably have space
				if (StorageStats.hasFreeSpace(new File (volume.path), component.getRemainingBytes(volume))) {
					// activate assets
					AppUtils.executeParallel (new AsyncTask <String, Integer, Boolean> () {

						@Override
						protected Boolean doInBackground(String... params) {
							return AssetUtils.copyAsset(context, component.getAssetDir()+File.separator+component.getSdcFileName(), new File (params[0], component.getLocalFileName()), true);
						}
						
					}, new String[] {volume.path});
					break;
				}
			}
		}
		// Writes the in_app_<code> key that IN_APP checks, so the product then resolves as IN_APP
		// unless an earlier type matches.
		buyStatePrefs.edit().putString(inAppKey + "_" + item.code, item.code).apply();
        LanguageManager.getInstance().clear();
	}
	
	public static void recordSerial (Product2 product, String serial, String expDate) {
		BaseDownloadManager.getInstance().deleteBase (product, product.getDictionary(true));
		SharedPreferences.Editor prefs = buyStatePrefs.edit();
		prefs.putString(serialKey+"_"+product.code, serial);
		if (expDate != null) {
			// Without an expiry date, any earlier stored date is removed, so the serial no longer
			// expires.
			prefs.putString("serial_exp_date_"+product.code, expDate);			
		} else {
			prefs.remove("serial_exp_date_"+product.code);
		}
		prefs.apply();
        LanguageManager.getInstance().clear();

        final ProductInfo info = new ProductInfo(product);
        // The analytics record carries the serial in place of the product code.
        info.code = serial;
        LaunchApplication.getInstance ().getEngine().trackSerialCode(info);
		
	}

	public static void savePrices (Context context, ArrayList<BillingClient.SkuDetail> details) {
		final SharedPreferences.Editor editor = buyStatePrefs.edit();
		// needsPriceSync compares against this version and this time.
		editor.putString("in_app_price_last_synchronize_app_version", LaunchApplication.getVersionName());
		editor.putLong("in_app_price_last_synchronize_time", System.currentTimeMillis());
		for (BillingClient.SkuDetail skuDetail : details) {
			final Price price = Price.create(skuDetail.price, skuDetail.priceAmount, skuDetail.currencyCode);
			Price oldPrice = Price.parse2 (buyStatePrefs.getString("in_app_price_"+skuDetail.productId, null));
			Price historyPrice = Price.parse2 (buyStatePrefs.getString("iaph_"+skuDetail.productId, null));
			// The history price is replaced when there is no previous price or no history, when
			// the currency differs from the previous price, or when the new amount is higher. A
			// drop from 10 to 7 therefore keeps 10 as history, and getPrices reports 30%.
			if (oldPrice == Price.EMPTY || // if the price wasn't defined - look for the better price
				historyPrice == Price.EMPTY || // if the price wasn't defined - look for the better price
				!oldPrice.currency.equals(price.currency) || // currency changed
				price.amount > historyPrice.amount) {
				editor.putString("iaph_"+skuDetail.productId, price.toString());				
			}			
			// The current price is overwritten on every sync.
			editor.putString("in_app_price_"+skuDetail.productId, price.toString());
		}
		editor.apply();
	}
	
	/**
	 * Save in-app purchase data for product, or clear it if the item is not purchased
	 * @param product
	 * @param purchaseInfo
	 */
	public static void recordPurchase (Product2 product, BillingClient.PurchaseInfo purchaseInfo) {
        BaseDownloadManager.getInstance().deleteBase(product, product.getDictionary(true));
		// Billing state "0" counts as purchased; any other state erases the stored purchase
		// through clearPurchase.
		if ("0".equals(purchaseInfo.purchaseState)) { // keep only purchased items
			buyStatePrefs.edit().
			putString(inAppKey+"_"+product.code, product.code).
			putString(inAppKey+"_"+product.code+"_package_name", purchaseInfo.packageName).
			putString(inAppKey+"_"+product.code+"_developer_payload", purchaseInfo.developerPayload).
			putString(inAppKey+"_"+product.code+"_order_id", purchaseInfo.orderId).
			putString(inAppKey+"_"+product.code+"_purchase_state", purchaseInfo.purchaseState).
			putString(inAppKey+"_"+product.code+"_purchase_time", purchaseInfo.purchaseTime).
			putString(inAppKey+"_"+product.code+"_purchase_token", purchaseInfo.purchaseToken).
            apply();
		} else {
			clearPurchase(product);
		}
        LanguageManager.getInstance().clear();
	}
	
	public static boolean needsPriceSync (Context context) {
		final String lastVersion = PreferenceGroup.getPrefs(context, PreferenceGroup.BuyState).getString("in_app_price_last_synchronize_app_version", null);
		// A sync is due after an app version change, when nothing has been recorded yet, or once
		// 86,400,000 ms (24 hours) have passed since the last one.
		return !LaunchApplication.getVersionName().equals(lastVersion) || 
				System.currentTimeMillis () - PreferenceGroup.getPrefs(context, PreferenceGroup.BuyState).getLong("in_app_price_last_synchronize_time", 0) >= 24 * 60 * 60 * 1000; 
	}	
	
	public static List <Pair <Product2, BillingClient.PurchaseInfo>> getInAppPurchases () {
		final List <Pair <Product2, BillingClient.PurchaseInfo>> result = new ArrayList <Pair <Product2, BillingClient.PurchaseInfo>> ();
		for (Product2 item : ProductCatalog.getInstance().getProducts2()) {
			if (typeOf(item) == IN_APP) {
				try {
					// Products marked only through activate have no order id or other fields, so
					// readPreference throws and they are left out of the list.
					final BillingClient.PurchaseInfo purchaseInfo = new BillingClient.PurchaseInfo(readPreference(buyStatePrefs, item.code, "_order_id"), readPreference(buyStatePrefs, item.code, "_package_name"), item.code, readPreference(buyStatePrefs, item.code, "_purchase_time"), readPreference(buyStatePrefs, item.code, "_purchase_state"),readPreference(buyStatePrefs, item.code, "_developer_payload"),readPreference(buyStatePrefs, item.code, "_purchase_token"));
					result.add (new Pair <Product2, BillingClient.PurchaseInfo> (item, purchaseInfo));
				} catch (IOException e) {
				}
			} 
		}
		return result;
	}
	
	/**
	 * Returns PurchaseType of given Product
	 * @param product
	 * @return
	 */
	public static PurchaseType typeOf (Product2 product) {
		// A cached type is reused until isExpired finds its end date in the past.
		PurchaseType cachedResult = typeCache.get(product.code);
		if (cachedResult == null || cachedResult.isExpired(product)) {
			// The first matching constant wins, so FREE outranks IN_APP, and UNKNOWN accepts any
			// product that reaches it.
			for (PurchaseType type : values()) { // order is important
				// Before falling back to UNKNOWN, a product with no discount and a backend takes
				// the type of its backend product; that answer is cached only under the backend
				// product's code.
				if (type == UNKNOWN && !product.hasDiscount() && product.getBackend() != null) {
					return typeOf(product.getBackend().getProduct());
				}
				if (type.isAvailable(product)) {
					if (type != PurchaseType.CUSTOM_BRAND_SPECIFIC) {
						// UNKNOWN is cached like the other types and, having no end date, stays
						// until refresh.
						typeCache.put(product.code, type);						
					}
					return type;
				}
			}				
			return UNKNOWN;
		}		
		return cachedResult;
	}
	
	public static void clearPurchase (Product2 product) {
		// Removes every key recordPurchase writes, including the in_app_<code> mark, so IN_APP no
		// longer matches.
		buyStatePrefs.edit().
		remove(inAppKey+"_"+product.code).
		remove(inAppKey+"_"+product.code+"_package_name").
		remove(inAppKey+"_"+product.code+"_developer_payload").
		remove(inAppKey+"_"+product.code+"_order_id").
		remove(inAppKey+"_"+product.code+"_purchase_state").
		remove(inAppKey+"_"+product.code+"_purchase_time").
		remove(inAppKey+"_"+product.code+"_purchase_token").
        apply();
        LanguageManager.getInstance().clear();
    }
	
	/**
	 * Check purchase type expiry state
	 * @param product
	 * @return
	 */
	private boolean isExpired (Product2 product) {
		final Long date = getEndDate (product);
		if (date == null) return false;
		return date < Calendar.getInstance().getTimeInMillis();
	}

    public static void setMarketBought(final Product2 item) {
        BaseDownloadManager.getInstance ().deleteBase(item, item.getDictionary(true));
        // MARKET's availability check reads this boolean under market_<code>.
        buyStatePrefs.edit().putBoolean(marketKey + "_" + item.code, true).apply();
        LanguageManager.getInstance().clear();

        final ProductInfo info = new ProductInfo(item);
        LaunchApplication.getInstance ().getEngine().trackMigration(info);
    }

    public static PriceDiscount getPrices(final Product2 product) {
        final Price price = Price.parse2(buyStatePrefs.getString("in_app_price_" + product.code, null));
        final Price historyPrice = Price.parse2 (buyStatePrefs.getString("iaph_"+product.code, null));
        return new PriceDiscount(price, historyPrice);
    }
	
	protected Long readEndDate (SharedPreferences prefs, Product2 product) {
		// By default the end date is a long stored under <storage key>_EndDate; with no such key
		// there is no end date.
		return !prefs.contains(getEndDateKey(product)) ? null :  prefs.getLong(getEndDateKey(product), Long.MAX_VALUE);
	}
	
	protected boolean isAvailable (Product2 product) {
		// Default availability: the storage key exists, whatever its value.
		return buyStatePrefs.contains(getStorageKey (product));
	}
	
	/**
	 * Storage key
	 * @param product
	 * @return
	 */
	protected String getStorageKey (Product2 product) {
		return key+"_"+product.code;
	}
	
	protected String getEndDateKey (Product2 product) {
		return getStorageKey (product)+"_EndDate";
	}

    public Long getEndDate (Product2 product) {
		// Types that keep this default report no end date, so typeOf keeps their cached entries
		// until refresh.
		return null;
	}

	
}
