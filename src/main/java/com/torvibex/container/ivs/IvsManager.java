/*
 * Keeps the app's product entitlements in step with the serials the IVS activation service holds
 * for the stored login, and queues server requests that must outlive the app process. The sync
 * path runs fetchProducts in a background task. It maps each active serial to a catalog product
 * through mapSerialsToProducts and findBestSerial, then passes the map to the inherited
 * syncProducts, whose added and revoked lists go to listeners. The request path stores pending
 * delete and purchase-register entries in the "IVS" SharedPreferences and sends them through
 * RequestTask subclasses with delayed retries. When offline, it waits for a connectivity broadcast
 * instead. onAppStart resumes stored entries, and at most one SyncTask is tracked, in syncTask.
 */
package com.torvibex.container.ivs;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.dialog.LogoutDialog;
import com.torvibex.container.account.dialog.UnavailableProductsDialog;
import com.torvibex.container.catalog.IvsIdKey;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient.PurchaseInfo;
import com.evrivo.analytics.ProductInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import shdd.android.components.activation.SerialService;
import shdd.android.components.activation.http.ResultCode;
import shdd.android.components.activation.http.SaltHasher.HashException;
import shdd.android.components.activation.model.ActivatedSerial;
import shdd.android.components.activation.model.ActivationResult;
import shdd.android.components.activation.model.Credentials;
import shdd.android.components.activation.model.PlatformEntry.Platform;
import shdd.android.components.activation.model.PurchaseRecord;
import shdd.android.components.activation.model.SerialProduct;

public class IvsManager extends AccountManager2 {

  /**
   * The sync in flight, or null. startSync replaces it, onSessionEnd cancels and clears it, and
   * clearSyncTask clears it only if the finishing task is still this one.
   */
  private SyncTask syncTask;

  /**
   * Wraps one background fetch of the stored serials. The cancelled flag lets a superseded sync
   * finish its network call but drop its result.
   */
  private class SyncTask {

    /**
     * Set by onSessionEnd before cancel(), and checked in applyResult as a second guard alongside
     * AsyncTask's own cancellation.
     */
    boolean cancelled;

    private final Context context;

    SyncTask(Context context) {
      this.context = context;
    }

    private AsyncTask<Void, Void, Map<Product2, Object>> task;

    public void start() {
      task = new AsyncTask<Void, Void, Map<Product2, Object>>() {

        protected Map<Product2, Object> runSync(Void... voids) {
          // Waits about 789 ms on the AsyncTask's own monitor. The wait ends on timeout or on the
          // interrupt from cancel(true), and in both cases the fetch below still runs.
          synchronized (this) {
            try {
              wait(789);
            } catch (InterruptedException e) {
              // wake-up
            }
          }

          // init is true here, so a 401 reply also clears the stored credentials and revokes
          // products. Any exception becomes a null result, which applyResult ignores.
          try {
            return fetchProducts(context, true);
          } catch (Exception e) {
            e.printStackTrace();
            return null;
          }
        }

        protected void applyResult(Map<Product2, Object> states) {
          // Cleared first, so isSyncRunning turns false even when the result is discarded below.
          clearSyncTask(SyncTask.this);

          if (cancelled || states == null) {
            return;
          }

          LinkedList<Product2> added = new LinkedList<Product2>();
          LinkedList<Product2> revoked = new LinkedList<Product2>();

          // collectChanges fills added and revoked and returns whether anything differs; listeners
          // are called only in that case.
          boolean hasChanges = collectChanges(states, added, revoked);

          if (hasChanges) {
            getListeners().notifyProductsChanged(added, revoked);
          }
        }

        @Override
        protected Map<Product2, Object> doInBackground(Void... voids) {
          return runSync(voids);
        }

        @Override
        protected void onPostExecute(Map<Product2, Object> params) {
          applyResult(params);
        }
      };

      AppUtils.executeParallel(task);
    }

    /**
     * Interrupts the background thread only while the task has not finished; a finished task is
     * left alone.
     */
    protected void cancel() {
      if (task.getStatus() != AsyncTask.Status.FINISHED) {
        task.cancel(true);
      }
    }
  }

  /**
   * Returns a map from product to ActivatedSerial on OK, which is empty when the account has no
   * serials, or null for every other status. init decides whether a 401 reply wipes the stored
   * login.
   */
  Map<Product2, Object> fetchProducts(Context context, boolean init) {

    Map<Product2, Object> serialsMap = null;

    IvsSettings settings = new IvsSettings(context);

    SerialService service = new SerialService(settings);

    ActivationResult result = service.fetchStoredSerials();

    ResultCode code = result.getStatus();

    if (code == ResultCode.OK) {
      // Recorded only on an OK reply, so a failed call never counts as a completed account check.
      saveLastAccountCheck();

      if (result.getActivatedSerials() != null && !result.getActivatedSerials().isEmpty()) {
        // has serials
        List<ActivatedSerial> serials =
          SerialService.filterByPlatform(result.getActivatedSerials(), Platform.ANDROID, Platform.ANY);
        // Only serials marked for ANDROID or ANY platform are mapped.
        serialsMap = mapSerialsToProducts(serials);
      } else {
        // no serials
        serialsMap = Collections.emptyMap();
      }

    } else if (init && (code == ResultCode.HTTP_CODE_401_UNAUTHORIZED
    || code == ResultCode.HTTP_CODE_401_UNAUTHORIZED_LOGIN
    || code == ResultCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD)) {

      // only when init -> credentials are invalid
      new Handler(context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Posted to the main looper because fetchProducts runs on a background thread. The
          // credentials are cleared, each purchased product is revoked, then listeners are
          // refreshed.
          Credentials.clear(new IvsSettings(context));

          for (Product2 product : getInstance().getPurchasedProducts()) {
            getInstance().revokeProduct(product);
          }
          getListeners().notifyRefresh();
        }
      });
    }

    return serialsMap;
  }

  boolean collectChanges(Map<Product2, Object> states, List<Product2> added, LinkedList<Product2> revoked) {
    // Delegates to the inherited syncProducts, which fills added and revoked from the fetched
    // states.
    return syncProducts(states, added, false, revoked);
  }

  @Override
  public boolean needsAccountCheck(Context context) {
    // An account check is needed whenever a complete login is stored.
    return !Credentials.load(new IvsSettings(context)).isIncomplete();
  }

  /**
   * Walks the catalog rather than the serials, so each catalog product appears at most once,
   * paired with its best serial, and unmatched products are left out. Example: if serial S lists
   * product ids 12 and 40, and catalog items A and B have IVS ids 12 and 40, then both A and B map
   * to S.
   */
  static HashMap<Product2, Object> mapSerialsToProducts(List<ActivatedSerial> serials) {
    HashMap<Product2, Object> serialsMap = new HashMap<Product2, Object>();

    List<Product2> productsCatalog = ProductCatalog.getInstance().getProducts2();

    for (Product2 catalogProduct : productsCatalog) {
      // A product whose IVS id is null never matches, since equals(null) is false.
      String ivsProductId = IvsIdKey.getIvsId(catalogProduct);

      ActivatedSerial serial = findBestSerial(serials, ivsProductId);

      if (serial != null) {
        serialsMap.put(catalogProduct, serial);
      }
    }

    return serialsMap;
  }

  /**
   * Collects the active serials that list ivsProductId and returns the one that expires last,
   * where a serial with no end date ranks first. Returns null when none match.
   */
  private static ActivatedSerial findBestSerial(List<ActivatedSerial> serials, String ivsProductId) {

    List<ActivatedSerial> foundProducts = new ArrayList<ActivatedSerial>();

    for (ActivatedSerial serial : serials) {

      for (SerialProduct serialProduct : serial.getProducts()) {
        // The serial's product id is compared as text against the catalog's IVS id string.
        if (serialProduct.getProductId().toString().equals(ivsProductId)
        && isSerialActive(serial)) {

          foundProducts.add(serial);
        }
      }
    }

    if (foundProducts.isEmpty()) {
      return null;
    } else {
      if (foundProducts.size() > 1) {
        Collections.sort(foundProducts, new ExpiryComparator());
      }
      return foundProducts.get(0);
    }
  }

  /**
   * Active means no end date, or an end date strictly after now in epoch milliseconds, so a serial
   * ending exactly now is inactive.
   */
  private static boolean isSerialActive(ActivatedSerial serial) {
    return serial.getEndDate() == null
      || serial.getEndDate() > Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Sorts by end date, latest first, because rhs is compared before lhs. A missing end date counts
   * as Long.MAX_VALUE. Example: end dates 100, null and 200 sort as null, 200, 100.
   */
  private static class ExpiryComparator implements Comparator<ActivatedSerial> {
    @Override
    public int compare(ActivatedSerial lhs, ActivatedSerial rhs) {
      Long rhsExp = rhs.getEndDate() == null ? Long.MAX_VALUE : rhs.getEndDate();
      Long lhsExp = lhs.getEndDate() == null ? Long.MAX_VALUE : lhs.getEndDate();
      return Long.compare(rhsExp, lhsExp);
    }
  }

  /**
   * Request task for a pending delete. Its send step calls checkCredentials with the stored
   * credentials, and success clears the three pending-delete keys.
   */
  private static class DeleteTask extends RequestTask {

    private DeleteTask(Application application, IvsSettings context, Credentials request, int attempts) {
      super(application, context, request, attempts);
    }

    @Override
    protected RequestTask retry(Application application, IvsSettings context, Credentials request, int attempts) {
      return new DeleteTask(application, context, request, attempts);
    }

    @Override
    protected ResultCode sendRequest(IvsSettings context, Credentials request) {
      SerialService service = new SerialService(context);
      ResultCode result = service.checkCredentials(request);
      return result;
    }

    @Override
    protected void onRequestSucceeded(Application application, Credentials request) {
      // Removes the keys written by savePendingDelete, so resumePendingDelete has nothing to
      // replay.
      application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
        .edit()
        .remove(PENDING_DELETE_REQUEST_USER_KEY)
        .remove(PENDING_DELETE_REQUEST_PASS_KEY)
        .remove(PENDING_DELETE_REQUEST_FB_TOKEN_KEY)
        .apply();
    }
  }

  /**
   * Reports one PurchaseRecord for a login. On success it removes only that record from the
   * login's pending set.
   */
  private static class RegisterTask extends RequestTask {

    private final PurchaseRecord purchase;

    private RegisterTask(Application application, IvsSettings context,
                         Credentials request, PurchaseRecord purchase, int attempts) {
      super(application, context, request, attempts);
      this.purchase = purchase;
    }

    @Override
    protected RequestTask retry(Application application, IvsSettings context, Credentials request, int attempts) {
      return new RegisterTask(application, context, request, purchase, attempts);
    }

    @Override
    protected ResultCode sendRequest(IvsSettings context, Credentials request) {
      SerialService service = new SerialService(context);
      ResultCode result = service.reportPurchase(request, purchase);
      return result;
    }

    @Override
    protected void onRequestSucceeded(Application application, Credentials request) {
      SharedPreferences.Editor editor = application
        .getSharedPreferences("IVS", Context.MODE_PRIVATE).edit();

      // Reloads the set from preferences rather than keeping a copy, so records added meanwhile by
      // registerPurchase survive. Removal relies on PurchaseRecord equality.
      Set<PurchaseRecord> requests = loadPendingRegisters(application, request.getLogin());
      requests.remove(purchase);

      // An emptied set removes the key instead of storing an empty array; loadPendingRegisters
      // then returns a new empty set.
      if (requests.isEmpty()) {
        editor.remove(PENDING_REGISTER_IAP_REQUEST_KEY + request.getLogin())
          .apply();
      } else {
        editor.putString(PENDING_REGISTER_IAP_REQUEST_KEY + request.getLogin(),
          PurchaseRecord.toJsonArray(requests)).apply();
      }
    }
  }

  /**
   * Base for stored server requests: it waits 5 s in the background, sends once, then on the UI
   * thread either drops the stored entry or schedules another try. The Application is held through
   * a WeakReference, so a queued task does not keep it strongly reachable.
   */
  private abstract static class RequestTask extends AsyncTask<Void, Void, ResultCode> {

    private final WeakReference<Application> appRef;
    private final IvsSettings context;
    private final Credentials request;
    /**
     * Zero for the first send; each retry adds one.
     */
    private final int attempts;

    protected RequestTask(Application application, IvsSettings context, Credentials request, int attempts) {
      this.appRef = new WeakReference<Application>(application);
      this.context = context;
      this.request = request;
      this.attempts = attempts;
    }

    /**
     * Each retry is a new task, because an AsyncTask instance can execute only once; the subclass
     * copies its own fields into it.
     */
    protected abstract RequestTask retry(Application application, IvsSettings context, Credentials request, int attempts);

    protected abstract ResultCode sendRequest(IvsSettings context, Credentials request);

    protected abstract void onRequestSucceeded(Application application, Credentials request);

    /**
     * Returns null when the 5 s delay is interrupted, so the send is skipped.
     */
    protected ResultCode performRequest(Void... params) {

      try {
        Thread.sleep(5000);
      } catch (InterruptedException ignored) {
        return null;
      }

      return sendRequest(context, request);
    }

    /**
     * Example: a request first sent with attempts 0 that keeps failing while online is sent again
     * with attempts 1 through 10. That makes 11 sends in all, after which its entry stays stored
     * in preferences.
     */
    protected void handleResult(ResultCode result) {
      Application application = appRef.get();

      // Does nothing when the task was cancelled or the Application has been collected.
      if (isCancelled() || application == null) {
        return;
      }

      switch (result) {
        case OK:
        // Treated like OK, so the stored entry is removed and the request is not sent again.
        case PRE_SEND_INVALID_USER_DATA:
          // finished: drop the pending request
          onRequestSucceeded(application, request);
          break;

        default:
          // Offline failures are passed to deleteWhenOnline. Online failures are re-sent through
          // AppUtils.executeSerial until attempts reaches 10.
          if (!AppUtils.isOnline()) {
            deleteWhenOnline(application, context, request);
          } else if (attempts < 10) {
            AppUtils.executeSerial(retry(application, context, request, attempts + 1));
          }
      }
    }

    @Override
    protected ResultCode doInBackground(Void... params) {
      return performRequest(params);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
      handleResult(result);
    }
  }

  private void clearSyncTask(SyncTask task) {
    // The identity check stops a finished, superseded task from clearing a field that startSync
    // has already pointed at a newer task.
    if (syncTask == task) {
      syncTask = null;
    }
  }

  @Override
  public CharSequence getAccountStatusText(Long endDate) {
    // Formats endDate as day.month.year in UTC with a fixed US locale and puts it in place of
    // %date% in the resource string. Example: an endDate of 86400000 gives 02.01.1970.
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    Resources res = LaunchApplication.getInstance().getResources();
    CharSequence statusMessage = res.getString(R.string.ivs_prod_available_until)
      .replaceAll("%date%", sdf.format(new Date(endDate)));

    return statusMessage;
  }

  // ---- lifecycle ---------------------------------------------------------------------------- //

  @Override
  public void onAppInit(Application context) {

    List<Pair<Product2, PurchaseInfo>> purchases = PurchaseType.getInAppPurchases();

    // Each in-app purchase goes through registerProduct, which reports it only when the catalog
    // has an account and the product has an IVS id.
    for (Pair<Product2, PurchaseInfo> pair : purchases) {
      registerProduct(context, pair.first, pair.second);
    }
  }

  @Override
  public void onAppStart(Application application) {
    // The pending delete is resumed before the pending purchase registers for the current login
    // are looked up.
    resumePendingDelete(application);
    retryPendingRequests(application);
  }

  @Override
  public void onRestoreComplete(Context context, boolean forceIfNeeded) {
    // Returns early only when the catalog has no account and the stored credentials are also
    // incomplete.
    if (!ProductCatalog.getInstance().hasAccount() &&
      Credentials.load(new IvsSettings(context)).isIncomplete()) {
      return;
    }

    // Starts a sync only if none is running, no restore is under way, the network is connected,
    // and either forceIfNeeded or the inherited isAccountCheckDue allows it.
    if (!isSyncRunning()
      && !RestoreManager.getInstance().isRestoring()
      && AppUtils.isNetworkConnected(context)
      && (forceIfNeeded || isAccountCheckDue())) {

      startSync(context);
    }
  }

  public void startSync(Context context) {
    /* aborts running sync, if any */
    onSessionEnd();

    syncTask = new SyncTask(context);
    syncTask.start();
  }

  @Override
  public void onSessionEnd() {

    if (syncTask != null) {
      syncTask.cancelled = true;
      syncTask.cancel();
      syncTask = null;
    }
  }

  /**
   * True from startSync until applyResult or onSessionEnd clears the field.
   */
  public boolean isSyncRunning() {
    return syncTask != null;
  }

  // ---- requests ----------------------------------------------------------------------------- //

  private static final String PENDING_DELETE_REQUEST_USER_KEY = "PENDING_DELETE_REQUEST_USER_KEY";

  /**
   * Only one pending delete is kept: a new savePendingDelete overwrites the previous login,
   * password hash and token.
   */
  private static final String PENDING_DELETE_REQUEST_PASS_KEY = "PENDING_DELETE_REQUEST_PASS_KEY";

  private static final String PENDING_DELETE_REQUEST_FB_TOKEN_KEY = "PENDING_DELETE_REQUEST_FB_TOKEN_KEY";

  /**
   * Suffixed with the login, so each user keeps a separate JSON array of pending PurchaseRecords.
   */
  private static final String PENDING_REGISTER_IAP_REQUEST_KEY = "PENDING_REGISTER_IAP_REQUEST_KEY_";

  /**
   * Stores the request first so it survives a restart, then sends it now if online, or after the
   * next broadcast that finds the device online. A null field, such as a missing Facebook token,
   * removes that key, because putString with null acts as remove.
   */
  public static void savePendingDelete(Application application, IvsSettings context, Credentials request) {
    application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
      .edit()
      .putString(PENDING_DELETE_REQUEST_USER_KEY, request.getLogin())
      .putString(PENDING_DELETE_REQUEST_PASS_KEY, request.getPassHash())
      .putString(PENDING_DELETE_REQUEST_FB_TOKEN_KEY, request.getFbToken())
      .apply();

    if (AppUtils.isOnline()) {
      AppUtils.executeSerial(new DeleteTask(application, context, request, 0));
    } else {
      deleteWhenOnline(application, context, request);
    }
  }

  /**
   * Replays a stored delete at app start, unless the current login equals the stored user, in
   * which case the stored entry is discarded. Nothing happens unless both the user and password
   * keys exist.
   */
  private static void resumePendingDelete(Application application) {
    SharedPreferences prefs = application.getSharedPreferences("IVS", Context.MODE_PRIVATE);

    if (prefs.contains(PENDING_DELETE_REQUEST_USER_KEY)
    && prefs.contains(PENDING_DELETE_REQUEST_PASS_KEY)) {

      IvsSettings context = new IvsSettings(application);

      String user = prefs.getString(PENDING_DELETE_REQUEST_USER_KEY, null);
      Credentials credentialsPending = null;

      Credentials credentialsCurrent = Credentials.load(context);

      if (TextUtils.equals(credentialsCurrent.getLogin(), user)) {
        /* current login matches pending -> pending delete is dropped */
        application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
          .edit()
          .remove(PENDING_DELETE_REQUEST_USER_KEY)
          .remove(PENDING_DELETE_REQUEST_PASS_KEY)
          .remove(PENDING_DELETE_REQUEST_FB_TOKEN_KEY)
          .apply();
      } else {
        /* pick pending credentials */
        try {
          if (prefs.contains(PENDING_DELETE_REQUEST_PASS_KEY)) {
            // Rebuilds credentials from the stored values; savePendingDelete then rewrites the
            // keys and sends the request.
            credentialsPending = Credentials.fromPlainPassword(context, user, prefs.getString(PENDING_DELETE_REQUEST_PASS_KEY, null));
          } else {
            credentialsPending = Credentials.forFacebook(user, prefs.getString(PENDING_DELETE_REQUEST_FB_TOKEN_KEY, null));
          }

          savePendingDelete(application, context, credentialsPending);
        } catch (HashException e) {
          // On HashException the entry stays stored, so the next onAppStart tries again.
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Adds the record to the current login's pending set and sends it. Nothing is stored without a
   * complete login, and a record already in the set by PurchaseRecord equality is logged and not
   * sent.
   */
  private static void registerPurchase(Application application, PurchaseRecord purchaseRecord) {

    IvsSettings context = new IvsSettings(application);
    Credentials request = Credentials.load(context);

    if (request.isIncomplete()) {
      /* silently drop */
      return;
    }

    Set<PurchaseRecord> pending = loadPendingRegisters(application, request.getLogin());

    if (pending.contains(purchaseRecord)) {
      Log.w("shdd", "IVS register purchase. Request duplicate: " +
        purchaseRecord.productId + " " + purchaseRecord.state);
      return;
    }

    pending.add(purchaseRecord);

    // Written before sending, so the record remains stored until RegisterTask's success handler
    // removes it.
    application.getSharedPreferences("IVS", Context.MODE_PRIVATE)
      .edit()
      .putString(PENDING_REGISTER_IAP_REQUEST_KEY + request.getLogin(), PurchaseRecord.toJsonArray(pending))
      .apply();

    if (AppUtils.isOnline()) {
      AppUtils.executeSerial(new RegisterTask(application, context, request, purchaseRecord, 0));
    } else {
      // When offline, a connectivity receiver calls registerPurchase again once the device is
      // online.
      retryRegisterWhenOnline(application, purchaseRecord);
    }
  }

  /**
   * Passes each record stored for the current login back to registerPurchase, holding the
   * Application lock that registerProduct also takes.
   */
  private static void retryPendingRequests(Application application) {
    String login = Credentials.load(new IvsSettings(application)).getLogin();

    Set<PurchaseRecord> pendings = loadPendingRegisters(application, login);

    for (PurchaseRecord record : pendings) {
      synchronized (application) {
        registerPurchase(application, record);
      }
    }
  }

  /**
   * Returns a new mutable set on each call, empty when nothing is stored; callers change it and
   * write it back themselves.
   */
  private static Set<PurchaseRecord> loadPendingRegisters(Application application, String user) {

    SharedPreferences prefs = application.getSharedPreferences("IVS", Context.MODE_PRIVATE);
    String jsonString = prefs.getString(PENDING_REGISTER_IAP_REQUEST_KEY + user, null);

    if (jsonString != null) {
      return new HashSet<PurchaseRecord>(PurchaseRecord.fromJsonArray(jsonString));
    }

    return new HashSet<PurchaseRecord>();
  }

  private static void deleteWhenOnline(final Application application, final IvsSettings context, final Credentials request) {
    runOnConnectivity(application, new Runnable() {
      @Override
      public void run() {
        savePendingDelete(application, context, request);
      }
    });
  }

  private static void retryRegisterWhenOnline(final Application application, final PurchaseRecord purchase) {

    runOnConnectivity(application, new Runnable() {
      @Override
      public void run() {
        registerPurchase(application, purchase);
      }
    });
  }

  /**
   * Registers a new receiver on each call. The first connectivity broadcast that finds
   * AppUtils.isOnline() true unregisters it and runs the action on the main thread.
   */
  private static void runOnConnectivity(final Application application, final Runnable runnable) {

    application.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        if (AppUtils.isOnline()) {
          // Unregistered before the action runs, so later broadcasts cannot run it a second time.
          application.unregisterReceiver(this);
          runnable.run();
        }
      }
    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void registerProduct(Application context, Product2 product, PurchaseInfo info) {

    // Only products with an IVS id are reported, and only once the catalog has an account.
    if (ProductCatalog.getInstance().hasAccount() && IvsIdKey.getIvsId(product) != null) {
      try {
        // purchaseTime, purchaseState and the IVS id are parsed from strings. A malformed value
        // throws NumberFormatException, which the RuntimeException catch logs, skipping that
        // purchase.
        synchronized (context) {
          registerPurchase(context, new PurchaseRecord(info.orderId, product.code, info.purchaseToken, info.productId,
            Long.parseLong(info.purchaseTime), Integer.parseInt(info.purchaseState), Integer.parseInt(IvsIdKey.getIvsId(product))));
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void revokeProduct(Product2 product) {
    // Removes the code key and all four suffixed keys that applyProductState may write for this
    // product.
    prefs.edit()
      .remove(buildPrefKey(product))
      .remove(buildPrefKey(product) + "_IvsSerialId")
      .remove(buildPrefKey(product) + "_ActivationDate")
      .remove(buildPrefKey(product) + "_StartDate")
      .remove(buildPrefKey(product) + "_EndDate")
      .apply();
  }

  @Override
  public void applyProductState(Product2 product, Object state) {
    // state must be an ActivatedSerial, as mapSerialsToProducts produces; any other type fails
    // this cast.
    ActivatedSerial serial = (ActivatedSerial)state;
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString(buildPrefKey(product), product.code)
      .putString(buildPrefKey(product) + "_IvsSerialId", serial.getId());

    // Dates are stored as epoch-millisecond longs, and only when present.
    if (serial.getActivationDate() != null) {
      editor.putLong(buildPrefKey(product) + "_ActivationDate", serial.getActivationDate());
    }

    if (serial.getStartDate() != null) {
      editor.putLong(buildPrefKey(product) + "_StartDate", serial.getStartDate());
    }

    if (serial.getEndDate() != null) {
      editor.putLong(buildPrefKey(product) + "_EndDate", serial.getEndDate());
    }

    editor.apply();

    ProductInfo info = new ProductInfo(product);
    // The tracked ProductInfo carries the serial id in its code field.
    info.code = serial.getId();
    LaunchApplication.getInstance().getEngine().trackIvs(info);
  }

  @Override
  public Map<Product2, Object> loadProductStates(Context context) {
    // init is false, so an auth failure here returns null without clearing the credentials.
    return fetchProducts(context, false);
  }

  @Override
  public Dialog createNoticeDialog(ActionBarActivity activity) {
    return new LogoutDialog(activity);
  }

  @Override
  public Dialog createMultipleUnavailableDialog(ActionBarActivity activity, List<Product2> products) {
    return new UnavailableProductsDialog(activity, products);
  }
}
