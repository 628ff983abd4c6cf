/*
 * Runs one IVS login with the given credentials and turns the reply into UI. On OK it saves the
 * returned credentials, applies the matched products, and then shows a result dialog or a toast,
 * or nothing if listeners have something pending. Other statuses show an error dialog.
 * onPreExecute shows a cancellable progress dialog, doInBackground fetches serials after a short
 * delay, and onPostExecute passes the result to handleLoginResult on the UI thread. Subclasses
 * supply retryLogin, which runs after a cancel, a rejected login or password, or an unexpected
 * status; the device-limit reply does not call it.
 */
package com.torvibex.container.ivs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.BuildMode;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.dialog.DialogCloseListener;
import com.torvibex.container.account.dialog.ResultDialog;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.evrivo.branding.BrandSpecs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import shdd.android.components.activation.SerialService;
import shdd.android.components.activation.model.ActivatedSerial;
import shdd.android.components.activation.model.ActivationResult;
import shdd.android.components.activation.model.Credentials;
import shdd.android.components.activation.model.PlatformEntry.Platform;

public abstract class LoginTask extends AsyncTask<Void, Void, ActivationResult> {

  private final ActionBarActivity activity;
  /**
   * Built in onPreExecute from the application context, so it is null until the task executes.
   */
  private IvsSettings context;
  private DialogFactory.ProgressDialog2 progressDialog;

  /**
   * The credentials sent to the server; the ones saved on success come from the result.
   */
  private final Credentials serial;

  public LoginTask(ActionBarActivity activity, Credentials serial) {
    this.activity = activity;
    this.serial = serial;
  }

  /**
   * Returns null if the 200 ms delay is interrupted by cancel(true) from the progress dialog;
   * AsyncTask then calls onCancelled instead of onPostExecute.
   */
  protected ActivationResult performLogin(Void... voids) {

    try {
      Thread.sleep(200);
    } catch (InterruptedException ignored) {
      return null;
    }

    SerialService service = new SerialService(context);
    ActivationResult result = service.fetchSerials(serial);
    return result;
  }

  protected abstract void retryLogin();

  protected void handleLoginResult(ActivationResult result) {

    // Ensures a cancelled login shows no dialog and leaves the progress dialog alone.
    if (isCancelled()) {
      return;
    }

    progressDialog.dismiss();

    switch (result.getStatus()) {
      case OK:
        AccountManager2.getInstance().saveLastAccountCheck();

        List<ActivatedSerial> availableSerials =
          SerialService.filterByPlatform(result.getActivatedSerials(), Platform.ANDROID, Platform.ANY);

        HashMap<Product2, Object> map = IvsManager.mapSerialsToProducts(availableSerials);

        // True when no serial is for ANDROID or ANY, or when none of them matches a catalog
        // product.
        boolean nothingFound = availableSerials.isEmpty() || map.isEmpty();

        // Saved before applyProductStates and onAppInit, so anything those calls load from
        // IvsSettings sees this login.
        result.getCredentials().save(context);
        AccountManager2.getInstance().applyProductStates(map);
        AccountManager2.getInstance().onAppInit(activity.getApplication());

        // When listeners have something pending, no dialog, toast or navigation happens here.
        if (AccountManager2.getInstance().getListeners().hasAnyPending()) {
          // nothing to show here
        } else if (nothingFound) {
          // %ivs_my% becomes the brand text and %linebreaks% becomes two HTML breaks before
          // Html.fromHtml renders the message.
          String serialNotFoundText = activity.getString(BuildMode.getInstance().
              selectByMode(R.string.ivs_bought_product_not_found, R.string.ivs_bought_product_not_found_standalone)).
            replaceAll("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity))
            .replaceAll("%linebreaks%", "<br/><br/>");

          ResultDialog dialog = (ResultDialog) AccountManager2.getInstance().createResultDialog(activity,
            Html.fromHtml(serialNotFoundText));

          dialog.setDismissListener(new DialogCloseListener() {
            @Override
            public void onDialogClosed(Dialog dialog, boolean succeded) {
              // Closing the not-found dialog notifies listeners with two empty lists, naming no
              // added or revoked product.
              AccountManager2.getInstance().getListeners().notifyProductsChanged(new LinkedList<Product2>(), new LinkedList<Product2>());
            }
          }).show();

        } else {
          if (BrandSpecs.getInstance().isLoggedInDialogEnabled()) {

            String successText = activity.getString(BuildMode.getInstance().
              selectByMode(R.string.ivs_logged_in_dialog, R.string.ivs_logged_in_dialog_standalone))
              .replaceAll("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity))
              .replaceAll("%linebreaks%", "<br/><br/>");

            ResultDialog dialog = (ResultDialog) AccountManager2.getInstance().createResultDialog(activity,
              Html.fromHtml(successText));

            dialog.setDismissListener(new DialogCloseListener() {
              @Override
              public void onDialogClosed(Dialog dialog, boolean success) {
                DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
              }
            }).show();
          } else {
            // The login is wrapped in bold tags and rendered as HTML for the toast. Navigation
            // follows at once, without waiting for the toast.
            Toast.makeText(activity, Html.fromHtml(activity.getString(R.string.ivs_logged_in_toast)
              .replaceAll("%username%", "<b>" + result.getCredentials().getLogin() + "</b>")), Toast.LENGTH_LONG).show();

            DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
          }
        }

        break;

      // The device limit shows only a message; retryLogin is not called.
      case HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT:
        AccountManager2.getInstance().createResultDialog(activity,
          activity.getString(R.string.ivs_error_max_devices_limit_exceeded).
            replaceAll("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity)))
          .show();
        break;

      case HTTP_CODE_401_UNAUTHORIZED_LOGIN:
      // A wrong login or password shows a message, and closing it runs retryLogin.
      case HTTP_CODE_401_UNAUTHORIZED_PASSWORD:
        ((ResultDialog) AccountManager2.getInstance().
          createResultDialog(activity, activity.getString(R.string.ivs_error_bad_username_or_password)))
          .setDismissListener(new DialogCloseListener() {
            @Override
            public void onDialogClosed(Dialog dialog, boolean success) {
              retryLogin();
            }
          })
          .show();

        break;
      // Any other status, including a plain 401, lands here. The dialog tag is the HTTP status
      // code as text when the response carries one, otherwise null.
      default:
        // something went wrong
        ((ResultDialog) AccountManager2.getInstance().createResultDialogWithTag(activity,
          activity.getText(R.string.ivs_error),
          (result.getResponse() != null && result.getResponse().getStatusCode() != null) ? String.valueOf(result.getResponse().getStatusCode()) : null,
          null))
          .setDismissListener(new DialogCloseListener() {
            @Override
            public void onDialogClosed(Dialog dialog, boolean success) {
              retryLogin();
            }
          })
          .show();
    }

  }

  @Override
  protected ActivationResult doInBackground(Void... voids) {
    return performLogin(voids);
  }

  @Override
  protected void onPostExecute(ActivationResult result) {
    handleLoginResult(result);
  }

  @Override
  protected void onPreExecute() {

    // Runs on the UI thread before the background work, so context is set by the time performLogin
    // uses it.
    context = new IvsSettings(activity.getApplicationContext());

    progressDialog = new DialogFactory.ProgressDialog2(activity, activity.getString(R.string.ivs_loginning));
    progressDialog.setCancelable(true);
    // Cancelling the progress dialog cancels the task with interrupt, dismisses the dialog and
    // starts retryLogin at once.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        LoginTask.this.cancel(true);
        dialog.dismiss();
        retryLogin();
      }
    });

    progressDialog.show();
  }
}
