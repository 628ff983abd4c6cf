/*
 * Runs serial-number activation for a list of products, one activation at a time. Each start
 * cancels any earlier task, shows a cancelable progress dialog and checks the serial with the
 * license checker on a background task, using the device id. The response becomes a success or an
 * error result. A success records the serial on each product and notifies the listeners. Either
 * way the outcome is shown as a dialog in the current activity or posted back to the activity as a
 * pending result. The permission holder restarts activation after the phone-state permission
 * request, whatever its outcome.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.permissions.PermissionHolder;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.activation.LicenseChecker;
import com.evrivo.activation.LicenseResult;
import com.evrivo.activation.SerialProvider;
import com.evrivo.activation.SerialResponseV4;
import com.evrivo.activation.SerialResponseV5;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class SerialActivationManager {
    private static SerialActivationManager instance;
    /**
     * A set, so a listener added twice is notified once per change.
     */
    private HashSet<ActivationListener> listeners = new HashSet<ActivationListener>(2);
    /**
     * The only running task; it is replaced on each start and cleared when it delivers or is
     * cancelled.
     */
    private ActivationTaskBase currentTask;

    private SerialActivationManager() {
    }

    public static SerialActivationManager getInstance() {
        if (instance == null) {
            instance = new SerialActivationManager();
        }
        return instance;
    }

    /**
     * Clears the field only if the finishing task is still the current one, so an older task
     * cannot drop a newer one.
     */
    private void clearTask(ActivationTaskBase task) {
        if (currentTask == task) {
            currentTask = null;
        }
    }

    private void notifyListeners(LinkedList<Product2> products) {
        for (ActivationListener l : listeners) {
            l.onProductsChanged(products);
        }
    }

    /**
     * Any running activation is cancelled first, so its late result is dropped.
     */
    public void startActivation(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial) {
        cancelActivation();
        currentTask = new SerialActivationTask(activity, dialog, products, serial);
        currentTask.startTask();
    }

    public void addListener(ActivationListener listener) {
        listeners.add(listener);
    }

    public void cancelActivation() {
        if (currentTask != null) {
            // The task is marked finished before it is cancelled, so a result that still arrives
            // is not delivered.
            currentTask.finished = true;
            currentTask.cancelTask();
            currentTask = null;
        }
    }

    public void removeListener(ActivationListener listener) {
        listeners.remove(listener);
    }

    public static class SerialPermissionCheck extends PermissionHolder {
        public final Dialog dialog;
        public final LinkedList<Product2> products;
        public final String serial;

        public SerialPermissionCheck(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial) {
            // Phone-state permission is requested before activation; the result callback below
            // restarts the flow with the same dialog, products and serial.
            super(activity, "android.permission.READ_PHONE_STATE");
            this.dialog = dialog;
            this.products = products;
            this.serial = serial;
        }

        @Override
        public PermissionHolder.BehaviourType getBehaviour() {
            return PermissionHolder.BehaviourType.SERIAL;
        }

        @Override
        public void notifyResult(PermissionHolder.GrantResult result) {
            // Activation starts for every grant result, whether granted or not.
            SerialActivationManager.getInstance().startActivation(getActivity(), dialog, products, serial);
        }
    }

    private static abstract class ActivationTaskBase {
        final ActionBarActivity activity;
        final Dialog dialog;
        final LinkedList<Product2> products;
        final String serial;
        /**
         * Set by cancelActivation; once it is true, deliverResult drops the result.
         */
        boolean finished;

        private ActivationTaskBase(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial) {
            this.activity = activity;
            this.dialog = dialog;
            this.products = products;
            this.serial = serial;
        }

        // 5555 delivers an error result, 6666 a successful activation with the product ids
        private void sendResult(int requestCode, Pair<ResultType, String[]> result, LinkedList<Product2> products) {
            // The timestamp makes each action unique, so a fresh pending intent carrying these
            // extras is created instead of an earlier matching one being reused.
            Intent data = new Intent("PENDING_SERIAL_" + System.currentTimeMillis());
            Bundle b = new Bundle();
            switch (requestCode) {
                case 5555:
                    b.putSerializable("RESULT_SERIAL", result.second);
                    break;
                case 6666:
                    // Only the product codes are passed back, as a list, alongside the message
                    // strings.
                    ArrayList<String> productIds = new ArrayList<String>();
                    for (Product2 p : products) {
                        productIds.add(p.code);
                    }
                    b.putSerializable("RESULT_SERIAL", result.second);
                    b.putSerializable("PRODUCT_IDS", productIds);
                    break;
            }
            data.putExtras(b);
            // The pending result carries the request code, which lets the activity tell success
            // from error.
            PendingIntent pendingIntent = activity.createPendingResult(
                    requestCode, data, 0);
            // A send failure is ignored, so in that case the result is lost.
            try {
                pendingIntent.send();
            } catch (Exception e) {
            }
        }

        protected abstract void startTask();

        protected abstract void cancelTask();

        protected final void deliverResult(Pair<ResultType, String[]> result) {
            // Clearing happens before the finished check, so even a dropped result releases the
            // task.
            SerialActivationManager.getInstance().clearTask(this);
            if (!finished) {
                switch (result.first) {
                    case SUCCESS:
                        for (Product2 p : products) {
                            // A third element holds the raw expiry string from the response;
                            // two-element results record no expiry.
                            PurchaseType.recordSerial(p, serial, result.second.length == 3 ? result.second[2] : null);
                        }
                        SerialActivationManager.getInstance().notifyListeners(products);
                        // A current activity shows the outcome directly; otherwise the outcome
                        // goes back to the activity as a pending result.
                        if (activity.isCurrent()) {
                            com.torvibex.container.DialogFactory.showPurchasedItems(activity, result.second[0], result.second[1], products.toArray(new Product2[products.size()]));
                        } else {
                            sendResult(6666, result, products);
                        }
                        // The entry dialog is dismissed only on success, so it stays open after an
                        // error.
                        dialog.dismiss();
                        break;

                    case ERROR:
                        if (activity.isCurrent()) {
                            DialogFactory.showDialog(activity, result.second[0]);
                        } else {
                            sendResult(5555, result, products);
                        }
                        break;

                    default:
                        // This class never produces CANCELED here, so that value is rejected.
                        throw new IllegalArgumentException();
                }
            }
        }
    }

    public interface ActivationListener {
        void onProductsChanged(LinkedList<Product2> products);
    }

    private static class SerialActivationTask extends ActivationTaskBase {
        private ProgressDialog progressDialog;
        private AsyncTask<Void, Void, Object> serialTask;

        private SerialActivationTask(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial) {
            super(activity, dialog, products, serial);
        }

        /**
         * Supplies the device id to the license checker through the provider interface.
         */
        private SerialProvider buildSerialProvider(final Context context) {
            return new SerialProvider() {
                @Override
                public String getSerial() {
                    return AppUtils.getDeviceUuid(context);
                }
            };
        }

        @Override
        protected void startTask() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.enter_serial_progress_text));
            // Cancelling with back goes through the manager, which marks the task finished and
            // stops the background check.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    SerialActivationManager.getInstance().cancelActivation();
                }
            });
            // The dialog is shown before the task runs and is dismissed either in onPostExecute or
            // by cancelTask.
            progressDialog.show();
            serialTask = new AsyncTask<Void, Void, Object>() {
                // Returns the V5 response only for a successful license result; anything else,
                // including an exception, gives null.
                private SerialResponseV5 extractKey(Object result) {
                    SerialResponseV5 resp = null;
                    if (result != null && result instanceof LicenseResult) {
                        LicenseResult licenseResult = (LicenseResult) result;

                        if (licenseResult.getErrorCode() == LicenseResult.ErrorCode.NO_ERROR) {
                            Object response = licenseResult.getResponse();
                            if (response instanceof SerialResponseV5) {
                                resp = (SerialResponseV5) response;
                            }
                        }
                    }
                    return resp;
                }

                // Parses the yyyy-MM-dd date in the US locale; if parsing fails, the calendar
                // keeps the current time.
                private Calendar parseExpiry(SerialResponseV5 resp) {
                    Calendar expiry = Calendar.getInstance();
                    try {
                        expiry.setTimeInMillis(new SimpleDateFormat("yyyy-MM-dd",
                                Locale.US).parse(resp.getValidUntil()).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return expiry;
                }

                protected Object checkInBackground(Void... params) {
                    Object result;
                    try {
                        // short pause before the license check
                        synchronized (this) {
                            // Because the wait sits inside the try, an interruption from
                            // cancel(true) becomes the result instead of escaping the task.
                            wait(789);
                        }
                        SerialProvider serialProvider = buildSerialProvider(activity);
                        LicenseChecker checker = new LicenseChecker(serialProvider);
                        // Exceptions from the check are returned as the result, which
                        // onPostExecute then reports as a server error.
                        result = checker.checkLicense(serial);
                    } catch (Exception e) {
                        result = e;
                    }
                    return result;
                }

                @Override
                protected Object doInBackground(Void... params) {
                    return checkInBackground(params);
                }

                @Override
                protected void onPostExecute(Object obj) {
                    super.onPostExecute(obj);
                    progressDialog.dismiss();
                    SerialResponseV5 resp = extractKey(obj);
                    // A loaded response is reported as a server error. An accepted one is a
                    // success with two or three strings. Any other status gets error strings built
                    // by the brand.
                    if (resp != null) {
                        if (resp.isLoaded()) {
                            deliverResult(new Pair<ResultType, String[]>(ResultType.ERROR, new String[]{activity.getString(R.string.enter_serial_server_error)}));
                        } else if (resp.getStatus() == SerialResponseV4.Status.ACCEPTED) {
                            // no expiry date
                            if (resp.getValidUntil() == null) {
                                deliverResult(new Pair<ResultType, String[]>(ResultType.SUCCESS,
                                        new String[]{activity.getString(R.string.congratulations), BrandSpecs.getInstance().getSerialAcceptedMessage(activity, null, products)}));
                            } else {
                                // A response with a validity date yields the congratulations text,
                                // the accepted message built with the parsed date, and the raw
                                // date string: the three-element form that deliverResult checks
                                // for.
                                deliverResult(new Pair<ResultType, String[]>(ResultType.SUCCESS,
                                        new String[]{activity.getString(R.string.congratulations), BrandSpecs.getInstance().getSerialAcceptedMessage(activity, parseExpiry(resp), products), resp.getValidUntil()}));
                            }
                        } else {
                            deliverResult(new Pair<ResultType, String[]>(ResultType.ERROR, BrandSpecs.getInstance().buildErrorMessage(activity, resp)));
                        }
                    } else {
                        // IO errors are reported as a missing network connection
                        if (obj != null && obj instanceof LicenseResult &&
                                ((LicenseResult) obj).getErrorCode() == LicenseResult.ErrorCode.IO_ERROR) {
                            deliverResult(new Pair<ResultType, String[]>(ResultType.ERROR, new String[]{activity.getString(R.string.enter_serial_no_network_connection)}));
                        } else {
                            deliverResult(new Pair<ResultType, String[]>(ResultType.ERROR, new String[]{activity.getString(R.string.enter_serial_server_error)}));
                        }
                    }
                }
            };
            AppUtils.executeParallel(serialTask);
        }

        @Override
        protected void cancelTask() {
            // Relies on startTask having run, because both the task and the dialog are created
            // there.
            if (serialTask.getStatus() != AsyncTask.Status.FINISHED) {
                serialTask.cancel(true);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
