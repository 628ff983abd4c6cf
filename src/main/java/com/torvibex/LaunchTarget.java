/*
 * Pairs a product's edition mode with a file path for its default component, and openSource hands
 * that pair to the application's saved selection. The path is the component's file name when the
 * download manager reports the component as bundled in assets; otherwise it is the component's
 * storage location path.
 */
package com.torvibex;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

public class LaunchTarget {

  public final LaunchApplication.EditionMode target;
  public final String name;

  private LaunchTarget(final LaunchApplication.EditionMode target, final String name) {
    this.target = target;
    this.name = name;
  }

  public static LaunchTarget create(final Product2 product) {
    final LaunchApplication.EditionMode mode = LaunchApplication.EditionMode.modeOf(product);
    return new LaunchTarget(mode, resolveName(product));
  }

  public static void openSource(final Product2 product, final boolean single) {
    LaunchApplication.getInstance().saveSelection(product, LaunchTarget.create(product), single);
  }

  /**
   * Returns null when a component that is not in assets has no known storage location.
   */
  private static String resolveName(final Product2 product) {
    final Component component = product.getDefaultItem();
    final BaseDownloadManager manager = BaseDownloadManager.getInstance();
      String path;

    final BaseDownloadManager.DownloadState status = manager.getStatus(product, component);
    if (status == BaseDownloadManager.DownloadState.ASSETS) {
      path = component.getSdcFileName();

    } else {

      // probably downloaded
      final BaseDownloadManager.StorageInfo.StorageLocation loc = manager.getLocation(component);

      if (loc == null) {
        path = null;

        } else {
        path = loc.path;
      }
    }

    return path;
  }
}
