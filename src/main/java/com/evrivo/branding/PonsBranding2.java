/*
 * Extends another branding with its own drawer menu, a list navigator that falls back to catalog
 * lists, an unfiltered games list, a shop title and button, a registration layout looked up by
 * name, product visibility tied to the current filter, and a one-entry catalog JSON.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.drawer.ExtendedDrawerMenu;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PonsBranding2 extends PonsBranding {

   /**
    * Always starts at the first item, whatever the list holds.
    */
   @Override
   public int getLastIndex(ArrayList<WissenwertesActivity.WissenwertesItem> items) {
      return 0;
   }

   @Override
   public NavDrawerController createDrawerController(MainNavDrawerActivity MainNavDrawerActivity, View _container) {
      return new ExtendedDrawerMenu(MainNavDrawerActivity, _container);
   }

   @Override
   public ListNavigator createListNavigator(ActionBarActivity activity, DictionarySet dics) {
      return new FallbackLoader(dics);
   }

   /**
    * Takes the dictionary's own lists, or the catalog lists when those are null or empty.
    */
   private static class FallbackLoader extends ListNavigator {

      FallbackLoader(DictionarySet forDics) {
         super(forDics);
      }

      @Override
      protected void loadListIds() {
         listIds = owner.getDictionaryLists();
         if (listIds == null || listIds.isEmpty()) {
            listIds = owner.getCatalogLists();
         }
      }
   }

   /**
    * Returns the given list itself, with nothing removed.
    */
   @Override
   public List<GameType> filterGames(Activity activity, List<GameType> sources) {
      return sources;
   }

   @Override
   public String getFindDictionaryTitle() {
      return ResourceUtils.getStringByName("shop");
   }

   /**
    * Hidden on tablets, shown on all other devices.
    */
   public boolean showShopButton() {
      return !DeviceUtils2.isTablet();
   }

   /**
    * Resolves the layout by name at runtime; Resources.getIdentifier returns 0 when no such layout
    * exists in the app package.
    */
   @Override
   public int getEnterSerialLayout() {
      return LaunchApplication.getAppResources().getIdentifier("register_dialog_pons_school", "layout", LaunchApplication.getInstance().getPackageName());
   }

   /**
    * The bought-or-downloaded filter takes its list from the filter manager; any other filter uses
    * the catalog's products ordered for that filter.
    */
   @Override
   public List<Product2> getVisibleProducts() {
      return (FilterManager.getInstance().getFilter() == FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) ? FilterManager.getInstance().getFilteredItems() :
         ProductCatalog.getInstance().getOrderedProducts(FilterManager.getInstance().getFilter());
   }

   /**
    * Maps the German language code to a fixed page name. If put fails, the stack trace is printed
    * and an empty object is returned.
    */
   @Override
   public JSONObject getCatalogJson() {
      JSONObject res = new JSONObject();
      try {
         res.put(Language.German.code, "PONS.container.german.html");
      } catch (JSONException je) {
         je.printStackTrace();
      }
      return res;
   }

}
