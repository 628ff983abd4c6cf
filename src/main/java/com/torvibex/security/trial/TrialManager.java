/*
 * Keeps the trial state of the first active product: whether the trial is current, its end time in
 * epoch milliseconds, and the offset between the device and server clocks. One instance is built
 * in a static block and filled from cached preferences. setParams then refreshes it by sending a
 * GET or POST to the trial server, or by building a local test reply, and the JSON reply is parsed
 * into the volatile fields and written back to preferences. isTrialActual compares the
 * server-adjusted time with the end date and, on expiry, notifies listeners and raises one-shot
 * flags that callers read through the consume methods. When no product is active, a no-op subclass
 * answers false to the flag and state queries.
 */
package com.torvibex.security.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.activation.http.SaltHasher;

public class TrialManager
{
  private final static TrialManager instance;

  /**
   * Runs at class load, so BrandSpecs and LaunchApplication must already be set up, because the
   * constructor and the context field initializer both read them.
   */
  static
  {
    Product2 p = BrandSpecs.getInstance().getFirstActiveProduct();
    instance = p == null ? new NoOpTrialManager(): new TrialManager(p);
  }

  private Product2 licenseInfo;
  private SharedPreferences prefs;
  private String customerEmail;
  private int deviceId;
  private int accessDuration;
  /**
   * Written on the request path under setParams, which TrialRequestTask calls from a background
   * thread, and read by UI-side callers, hence volatile.
   */
  private volatile boolean trialActual = false;
  /**
   * Epoch milliseconds in server time; 0 means no end date is known, and isTrialActual then skips
   * the expiry check.
   */
  private volatile long trialEndDate = 0;
  /**
   * Raised when the server answers with a null endDate, which means no trial exists yet for this
   * account and device; cleared by consumeFirstLaunch.
   */
  private volatile boolean firstLaunchPending = false;
  /**
   * trialExpired and expiryPending are both raised at the moment of expiry but are consumed
   * separately, so two different callers can each react once.
   */
  private boolean trialExpired = false;
  /**
   * Device time minus server time in milliseconds, taken from the Date header of the last
   * successful response.
   */
  private volatile Long timeShift = 0L;
  private boolean expiryPending = false;

  /**
   * Field initializers run before the constructor body, so context is already set when the
   * constructor calls loadFromSharedPreferences.
   */
  private Context context = LaunchApplication.getInstance().getApplicationContext();

  public interface TrialListener
  {
    public void onTrialExpired();
  }

  /**
   * A HashSet for the real manager; the no-arg constructor used by the no-op subclass stores an
   * immutable empty set instead.
   */
  private Set<TrialListener> listeners;

  /**
   * Used when no product is active; it overrides every method that would touch licenseInfo or the
   * listener set, because in this instance both are unusable.
   */
  private static final class NoOpTrialManager extends TrialManager
  {
    @Override
    public void addListener(TrialListener l)
    {
    }

    @Override
    public boolean consumeExpiryPending(boolean clean)
    {
      return false;
    }

    @Override
    public void removeListener(TrialListener l)
    {
    }

    @Override
    public boolean isTrialActual()
    {
      return false;
    }

    @Override
    public boolean markFirstLaunch()
    {
      return false;
    }

    @Override
    public boolean consumeExpiredFlag()
    {
      return false;
    }

    @Override
    public boolean consumeFirstLaunch()
    {
      return false;
    }
  }

  /**
   * Static, so it always notifies the listeners of the shared instance, whichever object triggered
   * the expiry.
   */
  public static void notifyListeners()
  {
    for(TrialListener l : getInstance().listeners)
      l.onTrialExpired();
  }

  /**
   * The offset is stored under a key without the product suffix, so one value is shared by all
   * products in these preferences.
   */
  private void saveTimeShift(Long timeShift)
  {
    prefs = context.getSharedPreferences("trial_shared", Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("timeShift", timeShift);
    editor.commit();
  }

  private TrialManager()
  {
    // emptySet cannot be modified, which is why NoOpTrialManager overrides addListener and
    // removeListener with empty bodies.
    listeners = Collections.emptySet();
  }

  private TrialManager(Product2 productCode)
  {
    listeners = new HashSet<>();
    licenseInfo = productCode;
    // Restores cached state at once, so callers get the last known trial status before any network
    // request finishes.
    loadFromSharedPreferences();
  }

  private void evaluateData(String requestMethod)
  {
    Log.d("shdd", "сработал evaluateData");
    // When offline nothing is requested, so setParams returns the cached trialActual unchanged.
    if (AppUtils.isNetworkConnected(context))
      dispatchRequest(requestMethod, false);
  }

  /**
   * The reply is used only if it has both "endDate" and "actual"; otherwise, or on malformed JSON,
   * all fields keep their previous values.
   */
  private void parseResponse(String response, String requestMethod)
  {
    Log.d("shdd", "сработал parseResponse");
    Log.d("shdd", "response: " + response);
    JSONObject trialResponse = null;
    try
    {
      trialResponse = new JSONObject(response);
      if(trialResponse.has("endDate") && trialResponse.has("actual"))
      {
        // A null endDate leaves trialActual and trialEndDate untouched and only marks a first
        // launch as pending.
        if (trialResponse.isNull("endDate"))
        {
          firstLaunchPending = true;
          Log.d("shdd", "c сервера пришло: " + firstLaunchPending);
        }
        else
        {
          trialActual = trialResponse.getBoolean("actual");
          trialEndDate = trialResponse.getLong("endDate");
          // Only this branch persists the result; the first-launch branch keeps its flag in memory
          // only.
          saveToPreferences();
          Log.e("shdd", "trialIsActual1111: " + trialActual);
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  private void dispatchRequest(String requestMethod, boolean testTrial) // true - локальные тестовые данные, false - запрос к серверу
  {
    if(testTrial)
    {
      loadTestTrial(requestMethod);
    }
    else
    {
      requestTrialFromServer(requestMethod);
    }
  }

  public static TrialManager getInstance()
  {
    return instance;
  }

  /**
   * Builds a reply in the same JSON shape as the server's from a separate preferences file, then
   * feeds it through parseResponse as a real reply would be.
   */
  private void loadTestTrial(String requestMethod)
  {
    Log.d("shdd", "сработал getTestTrialData");
    SharedPreferences sharedPrefs = context.getSharedPreferences("test|_trial_shared", Context.MODE_MULTI_PROCESS);
    String response = "";
    switch (requestMethod)
    {
      case "GET":
        if (sharedPrefs.contains(withPrefix("actual")))
        {
          boolean actual = sharedPrefs.getBoolean(withPrefix("actual"), false);
          // A stored test trial whose end time has passed is reported as not actual, even though
          // the stored flag stays true.
          if (System.currentTimeMillis() > sharedPrefs.getLong(withPrefix("endDate"), 0))
          {
            actual = false;
          }
          long endDate = sharedPrefs.getLong(withPrefix("endDate"), 0);
          response = "{\"actual\":" + actual + ",\"endDate\":" + endDate + "}";
          Log.d("shdd", "responseM: " + response);
        }
        else
        {
          // Concatenating null writes the JSON literal null, which parseResponse reads as a
          // missing trial and turns into a pending first launch.
          response = "{\"actual\":" + false + ",\"endDate\":" + null + "}";
        }
        break;

      case "POST":
        // accessDuration задан в днях
        long end = System.currentTimeMillis() + accessDuration*24L*60*60*1000;
        boolean actual = true;
        // A test trial that already exists is reported as it is, so a second POST does not extend
        // it.
        if (sharedPrefs.contains(withPrefix("actual")))
        {
          actual = sharedPrefs.getBoolean(withPrefix("actual"), false);
          end = sharedPrefs.getLong(withPrefix("endDate"), 0);
          if (System.currentTimeMillis() > end)
          {
            actual = false;
          }
        }
        else
        {
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putBoolean(withPrefix("actual"), true);
          editor.putLong(withPrefix("endDate"), end);
          editor.commit();
        }
        response = "{\"actual\":" + actual + ",\"endDate\":" + end + "}";
        break;
    }
    parseResponse(response, requestMethod);
  }

  /**
   * Performs blocking network I/O and must run off the main thread; setParams is reached from
   * TrialRequestTask.doInBackground.
   */
  private void requestTrialFromServer(String requestMethod)
  {
    Log.d("shdd", "сработал getTrialData");
    try
    {
      // The base address can be overridden by the "trial.server.url" system property.
      URL url = new URL(System.getProperty("trial.server.url", "HTTPS://trial.example") + "/application/product/release/email/activation");
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setReadTimeout(15000 /* milliseconds */);
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setRequestMethod(requestMethod);
      // The header carries the salted hash of email plus device id, so the server can check the
      // request against the identity sent in the body or headers.
      conn.setRequestProperty("security-key", getSecurityKey());
      Log.d("shdd", "secutity-key: ***");

      switch (requestMethod)
      {
        case "POST":
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.setRequestProperty("Content-Type", "application/json");
          conn.connect();

          OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
          wr.write(buildRequestBody().toString());
          wr.flush();
          wr.close();
          break;
        case "GET":
          // GET passes the identity as request headers, while POST sends it as a JSON body.
          conn.setRequestProperty("customerEmail", customerEmail);
          conn.setRequestProperty("pdahpcId", String.valueOf(deviceId));
          conn.connect();
          break;
      }

      String responseResult = "";
      int responseCode = conn.getResponseCode();
      // Any status other than 200 logs the code and leaves the cached state and the offset
      // unchanged.
      if (responseCode == 200)
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        while ((line = br.readLine()) != null)
        {
          responseResult += line;
        }
        // Разница между локальным временем и временем сервера
        timeShift = System.currentTimeMillis() - conn.getDate();
        saveTimeShift(timeShift);
        Log.d("shdd", "responseCode: " + responseCode);
        parseResponse(responseResult, requestMethod);
      }
      else
      {
        Log.d("shdd", "responseCode: " + responseCode);
        Log.d("shdd", "дело дрянь...");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Appends the active product's code to a key, so each product keeps its own entries; "actual"
   * with code 42 becomes "actual42".
   */
  private String withPrefix(String action)
  {
    return action + BrandSpecs.getInstance().getFirstActiveProduct().code;
  }

  /**
   * Writes only the trial flag and end date; the clock offset is stored separately by
   * saveTimeShift.
   */
  private void saveToPreferences()
  {
    Log.d("shdd", "сработал saveToSharedPreferences");
    prefs = context.getSharedPreferences("trial_shared", Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(withPrefix("actual"), trialActual);
    editor.putLong(withPrefix("endDate"), trialEndDate);
    editor.commit();
  }

  /**
   * Returns null if any put fails.
   */
  private JSONObject buildRequestBody()
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("customerEmail", customerEmail);
      object.put("pdahpcId", deviceId);
      object.put("accessDuration", accessDuration);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      object = null;
    }
    return object;
  }

  private String getSecurityKey()
  {
    String securityKey = null;
    try
    {
      securityKey = shdd.android.components.activation.http.SaltHasher.hashWithSalt(customerEmail + deviceId, "SALT_PLACEHOLDER");
    }
    catch (SaltHasher.HashException e)
    {
      e.printStackTrace();
    }
    return securityKey;
  }

  public void addListener(TrialListener l)
  {
    listeners.add(l);
  }

  /**
   * With clean false it only peeks, so the flag stays raised for a later call that passes true.
   */
  public boolean consumeExpiryPending(boolean clean)
  {
    if(expiryPending)
    {
      if(clean)
        expiryPending = false;

      return true;
    }

    return false;
  }

  /**
   * Only the first email of the array is used. The request runs on the caller's thread, so the
   * returned flag already reflects the reply, or the cached value if offline or the request
   * failed.
   */
  boolean setParams(String[] email, int pdaID, int accessDuration, String requestMethod)
  {
    Log.d("shdd", "сработал setParam");
    customerEmail = email[0];
    deviceId = pdaID;
    this.accessDuration = accessDuration;
    evaluateData(requestMethod);
    return trialActual; //Вернет текущий trialIsActual, который изменится в самом методе методом evaluateData();
  }

  public void removeListener(TrialListener l)
  {
    listeners.remove(l);
  }

  /**
   * A product already available locally never counts as on trial, so this returns false for it.
   */
  public boolean isTrialActual()
  {
    if(!licenseInfo.isAvailableLocally())
    {
      // The expiry branch runs at most once per expiry, because it clears trialActual, which is
      // one of its own conditions.
      if(trialActual && trialEndDate != 0 && System.currentTimeMillis() - timeShift >= trialEndDate)
      {
        trialActual = false;
        trialExpired = true;
        expiryPending = true;

        notifyListeners();

        saveToPreferences();
      }

      return trialActual;
    }

    return false;
  }

  /**
   * Returns true only on the first call that finds an active trial for this product, because it
   * writes the isFirstLaunch marker it checks; it also stores the end date again.
   */
  public boolean markFirstLaunch()
  {
    prefs = context.getSharedPreferences("trial_shared", Context.MODE_MULTI_PROCESS);
    if(trialActual && !licenseInfo.isAvailableLocally() && !prefs.contains(withPrefix("isFirstLaunch")))
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(withPrefix("isFirstLaunch"), false);
      editor.putLong(withPrefix("endDate"), trialEndDate);
      editor.commit();

      return true;
    }

    return false;
  }

  /**
   * One-shot: returns true once after an expiry, then false until the next expiry.
   */
  public boolean consumeExpiredFlag()
  {
    if(trialExpired)
    {
      trialExpired = false;
      return true;
    }

    return false;
  }

  /*
    * Loads the cached trial information.
    */
  protected void loadFromSharedPreferences()
  {
    Log.d("shdd", "сработал loadFromSharedPreferences");
    prefs = context.getSharedPreferences("trial_shared", Context.MODE_MULTI_PROCESS);
    Log.d("shdd", "Spref contains Actual: " + prefs.contains(withPrefix("actual")));
    // The offset is restored only when a cached trial flag exists; otherwise every field keeps its
    // initial default.
    if(prefs.contains(withPrefix("actual")))
    {
      trialActual = prefs.getBoolean(withPrefix("actual"), false);
      trialEndDate = prefs.getLong(withPrefix("endDate"), 0);
      timeShift = prefs.getLong("timeShift", 0);
    }
  }

  /**
   * Needs the network as well as the pending flag, so while offline the flag stays set for a later
   * call.
   */
  public boolean consumeFirstLaunch()
  {
    Log.d("shdd", "сработал firstLaunch");
    if(!licenseInfo.isAvailableLocally() && AppUtils.isNetworkConnected(context) && firstLaunchPending)
    {
      firstLaunchPending = false;
      return true;
    }
    return false;
  }

  /**
   * With an unknown end date of 0, this gives the epoch start in the default time zone.
   */
  public Calendar getTrialEndCalendar()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(trialEndDate);
    return calendar;
  }

  public long getTrialEndDate()
  {
    return trialEndDate;
  }
}
