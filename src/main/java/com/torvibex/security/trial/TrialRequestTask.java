/*
 * Runs a trial request off the main thread. It collects the device's Google account emails, the
 * product code and the trial length, then asks TrialManager either for a new trial (POST, when
 * started with a trial dialog) or for the current status (GET, when started without arguments). On
 * the main thread it reports only a POST: it dismisses the dialog and either opens the product
 * screen with a toast showing the end date or shows a failure toast.
 */
package com.torvibex.security.trial;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.Calendar;

public class TrialRequestTask extends AsyncTask<DialogFactory.TrialDialog, Integer, Void>
{
  protected ActionBarActivity activity;
  private String requestMethod;
  protected boolean trialGranted;
  protected DialogFactory.TrialDialog product;
  /**
   * Set in the background step and read in showResult, so no result is shown when the device has
   * no Google account.
   */
  private boolean noAccounts = false;

  private String[] getAccountEmails(Account[] accounts)
  {
    String[] resultEmails = new String[accounts.length];
    for (int i = 0 ; i < accounts.length; i++)
    {
      resultEmails[i] = accounts[i].name;
    }
    return resultEmails;
  }

  @Override
  protected Void doInBackground(DialogFactory.TrialDialog... params)
  {
    return requestTrial(params);
  }

  /**
   * Returns early, without contacting TrialManager, when there is no account or no trial length;
   * requestMethod then stays null and showResult does nothing.
   */
  protected Void requestTrial(DialogFactory.TrialDialog... params)
  {
    Context appContext = LaunchApplication.getInstance().getApplicationContext();
    AppUtils.AccountsInfo accountsInfo = AppUtils.getGoogleAccounts(appContext);
    Log.d("shdd", "accounts: " + accountsInfo.accounts.length);
    if (accountsInfo.accounts.length == 0)
    {
      noAccounts = true;
      return null;
    }

    String[] customerEmail = getAccountEmails(accountsInfo.accounts);
    Log.d("shdd", "customerEmails[0]: " + customerEmail[0]);

    Product2 p = BrandSpecs.getInstance().getFirstActiveProduct();
    // The product code must be a decimal integer, because it is sent as the device id and parseInt
    // throws on anything else.
    int pdaId = Integer.parseInt(p.code);
    String trialDuration = FeatureFlag.getTrialValue(p);
    if(trialDuration == null) {
      return null;
    }
    int accessDuration = Integer.parseInt(trialDuration);
    // Only a POST stores the dialog and activity, and showResult reads them only for a POST.
    if(params.length > 0)
    {
      product = params[0];
      activity = product.activity;
      requestMethod = "POST";
    }
    else
    {
      requestMethod = "GET";
    }
    // setParams blocks until the request finishes, so trialGranted holds the outcome of this
    // request.
    trialGranted = TrialManager.getInstance().setParams(customerEmail, pdaId, accessDuration, requestMethod);
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid)
  {
    showResult(aVoid);
  }

  /**
   * Runs on the main thread after the background step; a GET only refreshes TrialManager's state
   * and needs no UI.
   */
  protected void showResult(Void aVoid)
  {
    super.onPostExecute(aVoid);
    if(!noAccounts && requestMethod != null)
    {
      switch (requestMethod)
      {
        case "GET":
          break;

        case "POST":
          // Результат не показывается, если активность уже закрывается
          if(!activity.isFinishing())
          {
            if (trialGranted)
            {
              product.dismiss();
              DrawerActions.navigate(null, this.activity, DrawerMenuItem.MY_DICTIONARIES_PRODUCT, LaunchApplication.getCurrentProduct());
              Calendar end = TrialManager.getInstance().getTrialEndCalendar();
              Resources res = activity.getResources();
              // Calendar.MONTH is zero-based (January is 0), so it indexes the month-name array
              // directly.
              Toast.makeText(activity, activity.getString(R.string.trial_is_get, end.get(Calendar.DAY_OF_MONTH), res.getStringArray(R.array.month)[end.get(Calendar.MONTH)], end.get(Calendar.YEAR)), Toast.LENGTH_LONG).show();
              Log.d("shdd", activity.getString(R.string.trial_is_get, end.get(Calendar.DAY_OF_MONTH), res.getStringArray(R.array.month)[end.get(Calendar.MONTH)], end.get(Calendar.YEAR)));
            }
            else
            {
              product.dismiss();
              Toast.makeText(activity, activity.getString(R.string.fail_to_get_trial), Toast.LENGTH_LONG).show();
            }
          }
          break;
      }
    }
  }
}
