/*
 * Shows every storage volume as a row with a used-space bar and the downloaded components found on
 * it, where a component can be deleted or, with at least two volumes and one downloaded component,
 * long-pressed and dragged onto another volume's row to move it. Deleting and moving are done by
 * the DeleteHandler and MoveHandler; the dialog only rearranges views, refreshes space bars and
 * shows toasts. The constructor runs populate, which builds contentView; showDialog sets it as the
 * dialog content, while createInlineView returns it for embedding. createDestinationDialog is a
 * separate single-choice picker of volumes with room for a component.
 */
package com.torvibex.container.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.component.http_downloader.StorageStats;
import com.torvibex.container.util.AppUtils.Converter;
import com.torvibex.container.BaseDownloadManager.DownloadState;
import com.torvibex.container.BaseDownloadManager.StorageInfo;
import com.torvibex.container.BuildMode;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.StorageVolumes.StorageVolume;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Component.ComponentType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.search.SearchManager;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import static com.torvibex.container.BaseDownloadManager.baseFile;
import static com.torvibex.container.BaseDownloadManager.downloadedText;
import static com.torvibex.container.BaseDownloadManager.downloadedTextNoStrike;
import static com.torvibex.container.BaseDownloadManager.getInstance;
import static com.torvibex.container.StorageVolumes.isPrimaryStorage;
import static com.torvibex.container.dialogs.DialogFactory.showOptionDialog;

/**
 * Displays and manages downloaded bases.
 */
public class ManageBasesDialog extends Dialog
{
	/**
	 * Called from the drop handler: a non-null return is taken as the final result at once, while
	 * null means the callback will first get null (move the row) and later true or false.
	 */
	public interface MoveHandler
	{
		/**
		 * Attempts to move the given component to the given storage volume.
		 *
		 * @param parent parent dialog
		 * @param product product
		 * @param ignore source storage volumes
		 * @param dst destination storage volume
		 * @param component component
		 * @param callback called with null to move the row, then with true/false to report the result
		 * @return true/false for immediate success/failure or null for asynchronous operation
		 */
		Boolean move(ManageBasesDialog parent, Product2 product, StorageVolume[] ignore, StorageVolume dst,
				Component component, Converter<Boolean, Void> callback);
	}

	/**
	 * Called only after the user confirms; a true result removes the row, refreshes the space bars
	 * and may close the dialog.
	 */
	public interface DeleteHandler
	{
		/**
		 * Attempts to delete the given component from the given storage volume.
		 *
		 * @param parent parent dialog
		 * @param product product
		 * @param ignore source storage volumes
		 * @param component component
		 * @return true if successful
		 */
		Boolean delete(ManageBasesDialog parent, Product2 product, StorageVolume[] ignore, Component component);
	}

	/**
	 * Shows a dialog for selecting a storage volume.
	 *
	 * @param parent parent activity
	 * @param component component that's to be stored
	 * @param volumes list of storage volumes
	 * @param callback run on select
	 */
	public static Dialog createDestinationDialog(final Activity parent, Component component,
			LinkedList<StorageVolume> volumes, final Converter<StorageVolume, Boolean> callback)
	{
		View dialogView = LayoutInflater.from(parent).inflate(R.layout.download_destination, null);
		final LinearLayout container = new LinearLayout(parent);
		container.setOrientation(LinearLayout.VERTICAL);
		((ScrollView) dialogView.findViewById(R.id.scroll)).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A volume counts as internal when it is the internal volume, emulated or not removable;
		// with e.g. two internal volumes the titles become "(1)" and "(2)", while a single one
		// gets no suffix.
		int internal = 0, external = 0;
		for (StorageVolume volume : volumes)
			if (volume == StorageVolumes.internalVolume || volume.emulated || !volume.removable)
				internal += 1;
			else
				external += 1;
		int i = 0, j = 0;
		for (StorageVolume volume : volumes)
		{
			LayoutInflater.from(parent).inflate(R.layout.download_destionation_storage, container);
			// inflate attaches the new row to container, so the last child is the row just
			// created.
			View sdcard1 = container.getChildAt(container.getChildCount() - 1);
			// The volume stored here is what the OK button hands to the callback.
			sdcard1.setTag(volume);
			((TextView) sdcard1.findViewById(R.id.title)).setText((volume == StorageVolumes.internalVolume || volume.emulated || !volume.removable
					? parent.getString(R.string.download_destination_internal) + (internal > 1? " (" + (++i) + ")" : "")
					: parent.getString(R.string.download_destination_external) + (external > 1? " (" + (++j) + ")" : "")));
			updateSpaceBar(volume, sdcard1);
			// A volume is selectable only if its free space covers the bytes the component still
			// needs there.
			final boolean enabled = StorageStats.hasFreeSpace(new File(volume.path), component.getRemainingBytes(volume));
			// The container's tag holds the currently selected row; the first volume with enough
			// space is preselected.
			if (container.getTag() == null && enabled)
			{
				sdcard1.setSelected(true);
				sdcard1.requestFocus();
				container.setTag(sdcard1);
			}
			// Disabled rows stay clickable so that tapping them shows the insufficient-space
			// toast.
			sdcard1.setFocusable(enabled);
			sdcard1.findViewById(android.support.v7.appcompat.R.id.radio).setEnabled(enabled);
			sdcard1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (!enabled)
						Toast.makeText(parent, R.string.insufficient, Toast.LENGTH_SHORT).show();
					else
					{
						// Clearing the previous row keeps exactly one selection.
						if (container.getTag() != null)
							((View) container.getTag()).setSelected(false);
						arg0.setSelected(true);
						arg0.requestFocus();
						container.setTag(arg0);
					}
				}
			});
		}

		final Dialog dialog = new Dialog(parent, R.style.ContainerDialogTheme)
		{
			@Override
			public boolean onSearchRequested()
			{
				return false;
			}
		};
		dialog.setCancelable(true);
		// Back cancels the dialog, but touches outside it do not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		View okButton = dialogView.findViewById(R.id.ok);
		// If no volume had enough space, OK stays disabled without a listener and the dialog can
		// only be cancelled.
		okButton.setEnabled(container.getTag() != null);
		if (okButton.isEnabled())
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// The callback decides whether the dialog closes; returning false keeps it
					// open.
					if (callback.apply((StorageVolume) ((View) container.getTag()).getTag()))
						dialog.dismiss();
				}
			});
		dialog.show();
		return dialog;
	}

	/**
	 * Creates an inline view displaying and managing existing bases.
	 *
	 * @param parent parent activity
	 * @param product product
	 * @param volumes list of storage volumes
	 * @param delete delete handler
	 * @param move move handler
	 */
	public static View createInlineView(Activity parent, Product2 product, LinkedList<StorageVolume> volumes,
			DeleteHandler delete, MoveHandler move)
	{
		// standalone false keeps populate from setting the content view, and the no-op onDone is
		// never needed.
		ManageBasesDialog dialog = new ManageBasesDialog(parent, product, volumes, new Runnable()
		{
			@Override
			public void run()
			{
			}
		}, delete, move, false);
		View view = dialog.contentView;
		view.findViewById(R.id.ok).setVisibility(View.GONE);
		// With its listener removed, the automatic OK click after the last deletion neither runs
		// onDone nor dismisses anything.
		view.findViewById(R.id.ok).setOnClickListener(null);
		view.findViewById(R.id.header_pencil).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Shows a dialog for displaying and managing existing bases.
	 *
	 * @param parent parent activity
	 * @param product product
	 * @param volumes list of storage volumes
	 * @param onDone run when the dialog is closed with OK
	 * @param delete delete handler
	 * @param move move handler
	 */
	public static void showDialog(Activity parent, Product2 product, LinkedList<StorageVolume> volumes,
			Runnable onDone, DeleteHandler delete, MoveHandler move)
	{
		new ManageBasesDialog(parent, product, volumes, onDone, delete, move).show();
	}

	@TargetApi(11)
	private void attachDragListener(final Activity parent, final Product2 product, final LinkedList<StorageVolume> volumes,
			final DeleteHandler delete, final MoveHandler move,
			final LinkedList<View> rows, final StorageVolume volume, final View sdcard1, final LinearLayout container)
	{
		// Each volume row reacts to drags of component rows started by makeDraggable; the drop
		// hands the move to the MoveHandler.
		sdcard1.setOnDragListener(new View.OnDragListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public boolean onDrag(View v, DragEvent event)
			{
				// Only drags started by makeDraggable carry a Pair of source volume and component
				// row as local state; anything else is ignored.
				if (!(event.getLocalState() instanceof Pair<?, ?>))
					return false;
				Pair<StorageVolume, View> data = (Pair<StorageVolume, View>) event.getLocalState();
				// The source volume's own row ignores the drag, so dropping a component back on
				// its volume does nothing.
				if (data.first == volume) return false;
				final View base = data.second;
				switch (event.getAction())
				{
				case DragEvent.ACTION_DRAG_ENDED:
					v.setSelected(false);
					// The component row hidden at drag start is shown again however the drag ends.
					base.setVisibility(View.VISIBLE);
					return true;
				case DragEvent.ACTION_DRAG_ENTERED:
					if (!v.isSelected())
					{
						v.setSelected(true);
						((ScrollView) contentView.findViewById(R.id.scroll)).requestChildRectangleOnScreen(v, new Rect(0, 0, 0, v.getHeight()), false);
					}
					return true;
				case DragEvent.ACTION_DRAG_EXITED:
					v.setSelected(false);
					return true;
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				case DragEvent.ACTION_DRAG_STARTED:
					base.setVisibility(View.INVISIBLE);
					return true;
				case DragEvent.ACTION_DROP:
					final LinearLayout parentContainer = (LinearLayout) base.getParent();
					final Component srcComponent = (Component) (base.getTag());
					// Component rows are tagged with their Component, so finding the same instance
					// here means the target already holds it.
					for (int i = 0; i < container.getChildCount(); ++i)
						if (srcComponent == container.getChildAt(i).getTag())
						{
							Toast.makeText(parent, R.string.move_base_already, Toast.LENGTH_SHORT).show();
							return false;
						}
					// The source volume is expanded by resolveTargets, so a base kept in the
					// internal copy of the primary storage is treated as coming from both.
					Boolean r = move.move(ManageBasesDialog.this, product, resolveTargets(data.first, volumes), volume, srcComponent, new Converter<Boolean, Void>()
					{
						// Remembers where the row sat in the source list so a failed move can put
						// it back there.
						private int savedIndex;

						@Override
						public Void apply(Boolean arg)
						{
							// A null argument moves the row at once, dictionaries to the top and
							// everything else to the end; true or false later refreshes the bars
							// and reports the result.
							if (arg == null)
							{
								parentContainer.removeViewAt(savedIndex = parentContainer.indexOfChild(base));
								container.addView(base, ((Component) base.getTag()).getType() == ComponentType.DICT? 0 : container.getChildCount());
							} else
							{
								refreshRows(rows);
								Toast.makeText(parent, arg? R.string.move_base_success : R.string.move_base_failed, Toast.LENGTH_SHORT).show();
								if (arg)
									bindDeleteButton(parent, product, volume, volumes, srcComponent, base, container, true, rows, delete);
								else
								{
									container.removeView(base);
									parentContainer.addView(base, savedIndex);
								}
							}
							return null;
						}
					});
					// A synchronous result only refreshes the bars; an asynchronous move reports
					// through the callback, so the drop returns false.
					if (r != null)
					{
						refreshRows(rows);
						return r;
					}
					return false;
				default:
					return false;
				}
			}
		});
	}

	final void bindDeleteButton(final Activity parent, final Product2 product, final StorageVolume volume, final LinkedList<StorageVolume> volumes, final Component component, final View view, final LinearLayout container, boolean dragable, final LinkedList<View> rows, final DeleteHandler delete)
	{
		// Each click asks for confirmation first; the Runnable runs only when the user agrees, and
		// parent must be a FragmentActivity for the cast.
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showOptionDialog(((FragmentActivity) parent), parent.getString(R.string.delete_bases_single_confirm), new Runnable()
				{
					@Override
					public void run()
					{
						if (delete.delete(ManageBasesDialog.this, product, resolveTargets(volume, volumes), component))
						{
							container.removeView(view);
							refreshRows(rows);
							// Counts the component rows left in every volume's content layout;
							// countChildren is called directly.
							if (new Callable<Integer>()
							{
								public Integer countChildren()
								{
									int ret = 0;
									for (View row : rows)
										ret += ((ViewGroup) row.findViewById(R.id.content)).getChildCount();
									return ret;
								}

								@Override
								public Integer call() throws Exception
								{
									return countChildren();
								}
							}.countChildren() == 0)
								contentView.findViewById(R.id.ok).performClick();
							// Removing a sound base closes all searches and reloads the sounds of
							// the current session, if one exists.
							if (component.getType() == ComponentType.SOUND)
								if (LaunchApplication.getInstance().getOrCreateSession() != null &&
										LaunchApplication.getInstance().getOrCreateSession().getSearchManager() != null)
								{
									LaunchApplication.getInstance().getOrCreateSession().getSearchManager().closeAll();
									LaunchApplication.getInstance().getOrCreateSession().loadSounds();
								}
							parent.invalidateOptionsMenu();
						}
					}
				});
			}
		});
		if (dragable)
			makeDraggable(volume, view);
	}

	@TargetApi(11)
	private void makeDraggable(final StorageVolume volume, final View sdcard2)
	{
		sdcard2.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// No ClipData is passed; the source volume and this row travel only as local state
				// for attachDragListener, and the long click counts as handled if the drag starts.
				return v.startDrag(null, new View.DragShadowBuilder(v), new Pair<StorageVolume, View>(volume, sdcard2), 0);
			}
		});
	}

	/**
	 * Decides whether populate sets contentView as this dialog's content.
	 */
	private final boolean standalone;

	/**
	 * Root of the inflated layout, used for the OK button, the progress view and scrolling during
	 * drags.
	 */
	View contentView;

	private ManageBasesDialog(Activity parent, Product2 product, LinkedList<StorageVolume> volumes,
			Runnable onDone, DeleteHandler delete, MoveHandler move)
	{
		super(parent, R.style.ContainerDialogTheme);
		standalone = true;
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		populate(parent, product, volumes, onDone, delete, move);
	}

	private ManageBasesDialog(Activity parent, Product2 product, LinkedList<StorageVolume> volumes,
			Runnable onDone, DeleteHandler delete, MoveHandler move, boolean standalone)
	{
		super(parent, R.style.ContainerDialogTheme);
		this.standalone = standalone;
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		populate(parent, product, volumes, onDone, delete, move);
	}

	@Override
	public boolean onSearchRequested()
	{
		return false;
	}

	/**
	 * Each row's tag is its volume, so the bars can be recomputed after sizes change.
	 */
	private void refreshRows(LinkedList<View> rows)
	{
		for (View r : rows)
			updateSpaceBar((StorageVolume) r.getTag(), r);
	}

	/**
	 * The internal volume, a removable non-emulated volume or a non-primary volume map to
	 * themselves; a primary emulated or non-removable volume maps to itself plus the internal
	 * volume, matching how populate lists bases.
	 */
	private StorageVolume[] resolveTargets(StorageVolume volume, LinkedList<StorageVolume> volumes)
	{
		return volume == StorageVolumes.internalVolume ||
				!volume.emulated && volume.removable ||
				!isPrimaryStorage(volume, volumes)? new StorageVolume[] { volume }: new StorageVolume[] { volume, StorageVolumes.internalVolume };
	}

	private void populate(final Activity parent, final Product2 product, final LinkedList<StorageVolume> volumes, final Runnable onDone, final DeleteHandler delete, final MoveHandler move)
	{
		contentView = LayoutInflater.from(parent).inflate(R.layout.manage, null);
		// An empty listener makes the progress view clickable, so it absorbs touches while shown.
		contentView.findViewById(R.id.progress).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
			}
		});
		final LinearLayout container = new LinearLayout(parent);
		container.setOrientation(LinearLayout.VERTICAL);
		((ScrollView) contentView.findViewById(R.id.scroll)).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		int internal = 0, external = 0;
		for (StorageVolume volume : volumes)
			if (volume == StorageVolumes.internalVolume || volume.emulated || !volume.removable)
				internal += 1;
			else
				external += 1;
		int i = 0, j = 0;
		// Only DICT, PICT, SOUND and GAME components that are fully downloaded are collected,
		// together with where their files are kept.
		LinkedList<Pair<Component, StorageInfo.LocationType>> components = new LinkedList<Pair<Component, StorageInfo.LocationType>>();
		for (Component component : product.getItemsOfTypes(false, ComponentType.DICT, ComponentType.PICT,
				ComponentType.SOUND, ComponentType.GAME))
			if (getInstance().getStatus(product, component) == DownloadState.DOWNLOADED)
				components.add(new Pair<Component, StorageInfo.LocationType>(component, getInstance().getLocation(component).type));
		String delMessage = parent.getString(R.string.manage_bases_message_delete);
		String dragAndDrop = parent.getString(BuildMode.getInstance().selectByMode(
				R.string.manage_bases_message_drag,
				R.string.manage_bases_message_drag_standalone)) + " " + delMessage;
		String restorePurchase = dragAndDrop;
		if (BrandSpecs.getInstance().isRestorePurchaseVisible())
			restorePurchase += " " + parent.getString(R.string.manage_bases_message_restore_purchase);
		((TextView) contentView.findViewById(R.id.message)).setText(restorePurchase);
		// Dragging needs a second volume to drop on and at least one component to move.
		final boolean dragable2 = internal + external > 1 && !components.isEmpty();
		LinkedList<View> rows = new LinkedList<View>();
		for (StorageVolume volume : volumes)
		{
			LayoutInflater.from(parent).inflate(R.layout.manage_storage, container);
			final View row = container.getChildAt(container.getChildCount() - 1);
			row.setTag(volume);
			rows.add(row);
			((TextView) row.findViewById(R.id.title)).setText((volume == StorageVolumes.internalVolume || volume.emulated || !volume.removable
					? parent.getString(R.string.download_destination_internal) + (internal > 1? " (" + (++i) + ")" : "")
					: parent.getString(R.string.download_destination_external) + (external > 1? " (" + (++j) + ")" : "")));
			updateSpaceBar(volume, row);
			final LinearLayout sdcardContainer = (LinearLayout) row.findViewById(R.id.content);
			sdcardContainer.removeAllViews();
			for (Pair<Component, StorageInfo.LocationType> pair : components)
			{
				boolean res = false;
				Component component = pair.first;
				// UPDATE-located components belong to the volume whose path prefixes their stored
				// path; others need a base file whose length equals the component size, so a file
				// of any other length is not listed.
				if (pair.second == StorageInfo.LocationType.UPDATE)
					res = getInstance().getLocation(component).path.startsWith(volume.path);
				else
					// a base in the primary storage's internal copy is also listed under the primary volume
					if (baseFile(component, volume).length() == component.getSize() ||
							volume != StorageVolumes.internalVolume &&
							(volume.emulated || !volume.removable) &&
							isPrimaryStorage(volume, volumes) &&
							baseFile(component, StorageVolumes.internalVolume).length() == component.getSize())
						res = true;
				if (!res)
					continue;
				LayoutInflater.from(parent).inflate(R.layout.manage_base, sdcardContainer);
				final View base = sdcardContainer.getChildAt(sdcardContainer.getChildCount() - 1);
				base.setTag(component);
				((TextView) base.findViewById(R.id.name)).setText(pair.second == StorageInfo.LocationType.UPDATE? downloadedText(parent, product, component, (TextView) base.findViewById(R.id.name),
						0.9F, 0.7F, new File(getInstance().getLocation(component).path).length()) :
						downloadedTextNoStrike(parent, product, component, (TextView) base.findViewById(R.id.name),
								0.9F, 0.7F));
				// UPDATE components can be deleted but never dragged.
				bindDeleteButton(parent, product, volume, volumes, component, base, sdcardContainer,
						dragable2 && pair.second != StorageInfo.LocationType.UPDATE, rows, delete);
			}
			if (dragable2)
				attachDragListener(parent, product, volumes, delete, move, rows, volume, row, sdcardContainer);
		}
		if (standalone)
			setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// onDone runs before dismiss.
				onDone.run();
				dismiss();
			}
		});
	}

	private static void updateSpaceBar(StorageVolume volume, View row)
	{
		long free = StorageStats.getAvailableBytes(new File(volume.path));
		long total = StorageStats.getTotalBytes(new File(volume.path));
		((TextView) row.findViewById(R.id.free)).setText(row.getContext().getString(R.string.download_destination_free,
				TextFormatter.formatByteSize(free), TextFormatter.formatByteSize(total)));
		// Example: 64 GB total with 16 GB free gives 75; a zero total yields NaN, which the int
		// cast turns into 0.
		int usedRatio = (int) ((double) (total - free) / total * 100);
		// A volume with 99.5 of 100 GB free would round to 0, so any nonzero usage is shown as at
		// least 3.
		if (usedRatio < 3 && free < total)
			usedRatio = 3;
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.findViewById(R.id.used).getLayoutParams();
		// The used bar and its spacer share weights summing to 100, so the bar's width is the used
		// percentage.
		p.weight = usedRatio;
		row.findViewById(R.id.used).setLayoutParams(p);
		p = (LinearLayout.LayoutParams) row.findViewById(R.id.used_spacer).getLayoutParams();
		p.weight = 100 - usedRatio;
		row.findViewById(R.id.used_spacer).setLayoutParams(p);
	}

	public void setProgressVisible(boolean visible)
	{
		// Handlers receive this dialog as parent and can toggle the progress view while they work.
		contentView.findViewById(R.id.progress).setVisibility((visible? View.VISIBLE: View.GONE));
	}
}
