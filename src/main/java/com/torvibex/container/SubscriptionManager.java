/*
 * Decides access to catalog products from a promotional period read from the catalog's promo JSON,
 * falling back to the trial state from TrialManager. The singleton parses the promo once, on the
 * first getInstance call; with no promo the period stays null and the access and expiry queries
 * use TrialManager alone. Period parses the shared items and duration, then its subclass derives
 * the start and end dates; only the by_start_date type is accepted.
 */
package com.torvibex.container;

import android.app.Activity;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.DateUtils;
import com.torvibex.security.trial.TrialManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {

    /**
     * Null when the catalog has no promo.
     */
    private Period period;
    private static SubscriptionManager instance;
    private HashSet<TrialListener> listeners = new HashSet<TrialListener>(2);
    private ActivityTask task;

    private SubscriptionManager() {
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
            try {
                // JSON errors are wrapped in IllegalStateException; an unknown promo type throws
                // IllegalArgumentException out of getInstance. In both cases instance stays set
                // with a null period.
                instance.loadPeriod(ProductCatalog.getInstance().getPromo());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private void loadPeriod(JSONObject promo) throws JSONException {
        if (promo != null) {
            String type = promo.getString("type");
            if (SubscriptionManager.StartDatePeriod.TYPE.equals(type)) {
                this.period = new SubscriptionManager.StartDatePeriod(promo);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onActivityPause(Activity activity) {
        cancelTask();
        if (task != null) {
            task.execute();
        }
    }

    public void addListener(TrialListener listener) {
        listeners.add(listener);
    }

    public boolean hasAccess(Product2 product) {
        // Evaluates as (period set, product code listed and period active) or trial active, so an
        // active trial grants access to every product.
        return period != null && period.items.contains(product.code) && isActive() || TrialManager.getInstance().isTrialActual();
    }

    /**
     * Marks the task cancelled, lets it finish and drops the reference.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancelled = true;
            task.finish();
            task = null;
        }
    }

    public void removeListener(TrialListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive() {
        if (period == null) {
            return TrialManager.getInstance().isTrialActual();
        }
        Date now = new Date();
        // Both bounds are exclusive; with duration 0, start and end coincide and this is never
        // true.
        return now.after(this.period.start.getTime()) && now.before(this.period.end.getTime());
    }

    public Calendar getExpiryDate() {
        return period == null ? TrialManager.getInstance().getTrialEndCalendar() : period.end;
    }

    /**
     * Passes the remaining milliseconds to DateUtils.toDays; the difference is negative once the
     * end has passed.
     */
    public int getDaysLeft() {
        return period == null ? DateUtils.toDays(TrialManager.getInstance().getTrialEndDate() - System.currentTimeMillis()) :
                DateUtils.toDays(period.end.getTime().getTime() - System.currentTimeMillis());
    }

    private static class StartDatePeriod extends Period {

        private static final String TYPE = "by_start_date";
        private static final String START_DATE = "start_date";

        private StartDatePeriod(JSONObject promo) throws JSONException {
            super(promo);
        }

        @Override
        protected void parse(JSONObject promo) throws JSONException {
            // start_date is read in yyyy.MM.dd form, and end is start plus duration days; for
            // example, a duration of 30 puts end 30 days after start at the same time of day.
            start = DateUtils.parseDate("yyyy.MM.dd", promo.getString(START_DATE));
            end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_YEAR, duration);
        }
    }

    private static abstract class Period {
        protected Calendar start;
        protected Calendar end;
        protected Set<String> items;
        protected int duration;

        /**
         * Item sets: 0 items give an immutable empty set, 1 an immutable singleton and more a
         * HashSet. duration defaults to 0 and must be assigned before parse, because the subclass
         * adds it to start.
         */
        protected Period(JSONObject promo) throws JSONException {
            JSONArray array = promo.optJSONArray("items");
            switch (array.length()) {
                case 0:
                    items = Collections.emptySet();
                    break;
                case 1:
                    items = Collections.singleton(array.getString(0));
                    break;
                default:
                    this.items = new HashSet<String>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        items.add(array.getString(i));
                    }
            }
            this.duration = promo.optInt("duration", 0);
            parse(promo);
        }

        protected abstract void parse(JSONObject promo) throws JSONException;
    }

    public interface TrialListener {

    }

    abstract static class ActivityTask {
        boolean cancelled;

        protected abstract void execute();

        protected abstract void finish();

        protected enum TaskStatus {
            SUCCESS, ERROR, BAD
        }
    }
}
