/*
 * Base dialog fragment that builds a title, a content area from createContentView, and up to three
 * buttons from serializable Args, and reports its events as local broadcasts. showWithType gives
 * each shown instance a fresh id from a shared counter, stores the args in the fragment arguments
 * and registers the caller's receiver for an action derived from that id. onCreate then reads the
 * args back from the arguments. Every event intent carries that same action, names the event under
 * LISTENER_TYPE_KEY and includes the sender's arguments. onDismiss unregisters the receivers added
 * through this instance.
 */
package com.torvibex.container.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommonDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener {

    /**
     * Each constant starts with the class's toString form, so receivers must compare against these
     * fields rather than written-out names.
     */
    public static final String ARGS_KEY = CommonDialogFragment.class + ".dialog_args";
    public static final String LISTENER_TYPE_KEY = CommonDialogFragment.class + ".listener_type";
    public static final String ON_CANCEL_ACTION = CommonDialogFragment.class + ".oncancel";
    public static final String ON_SHOW_ACTION = CommonDialogFragment.class + ".onshow";
    public static final String ON_DISMISS_ACTION = CommonDialogFragment.class + ".ondismiss";
    public static final String BUTTONS_KEY = CommonDialogFragment.class + ".buttons";
    public static final String SENDER_ARGS_KEY = CommonDialogFragment.class + ".sender_args";
    public static final String BUTTON_TYPE_KEY = CommonDialogFragment.class + ".button_type";
    public static final String CLASS_NAME = CommonDialogFragment.class.getName();
    /**
     * Shared across all instances and incremented once per showWithType, so each shown dialog gets
     * its own broadcast action.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();
    protected Args args;
    /**
     * Receivers registered through this instance, kept so onDismiss can unregister them; the weak
     * keys do not keep a receiver alive.
     */
    private Set<BroadcastReceiver> receivers = Collections.newSetFromMap(new WeakHashMap<BroadcastReceiver, Boolean>());
    private Context appContext;

    /**
     * UNKNOWN dialogs are tagged by args hash rather than by type name, so they cannot be looked
     * up and the method returns null.
     */
    public static CommonDialogFragment findDialog(FragmentActivity activity, DialogTag listenerType) {

        return (listenerType == DialogTag.UNKNOWN)
               ? null
               : (CommonDialogFragment) activity
                       .getSupportFragmentManager()
                       .findFragmentByTag(listenerType.toString());
    }

    /**
     * Example: an UNKNOWN dialog whose args hash to 42 gets the tag "42", which getDialogTag maps
     * back to UNKNOWN; any other type uses its enum name. Two UNKNOWN dialogs whose args hash
     * alike get the same tag.
     */
    private String buildTag(Args args, DialogTag listenerType) {
        return (DialogTag.UNKNOWN.equals(listenerType))
               ? String.valueOf(args.computeHash())
               : listenerType.toString();
    }

    /**
     * Each configured button is matched to its view by DialogInterface id and then removed from
     * the lookup. The views left over are the unused kinds, and the loop below hides them.
     */
    private void setupButtons(LinearLayout btnsLnrLt) {
        if (args.buttons.size() == 0) {
            btnsLnrLt.setVisibility(View.GONE);
        } else {
            btnsLnrLt.setVisibility(View.VISIBLE);
            SparseArray<TextView> btns = findButtonViews(btnsLnrLt);
            for (DialogButton button : args.buttons) {
                final TextView btn = btns.get(button.buttonId);
                // A non-zero resource id takes precedence over the literal text.
                if (button.textResId != 0) {
                    btn.setText(button.textResId);
                } else {
                    btn.setText(button.text);
                }
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);

                // A maxLines below 2 gives a single line; 2 or more sets the button to exactly
                // that many lines.
                if (args.maxLines < 2) {
                    btn.setSingleLine();
                } else {
                    btn.setLines(args.maxLines);
                }
                // a single positive button takes the whole row
                if ((args.buttons.size() == 1) && (button.buttonId == DialogInterface.BUTTON_POSITIVE)) {
                    ((LinearLayout.LayoutParams) btn.getLayoutParams()).weight = 1;
                }
                btns.remove(button.buttonId);
            }

            for (int i = 0; i < btns.size(); i++) {
                final TextView view = btns.valueAt(i);
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The resource id wins when both are set, although the Args setters clear the other field
     * anyway. With neither set, the title view is hidden.
     */
    protected void setupTitle(TextView titleView) {
        if ((args.message != null) || (args.messageResId != 0)) {
            if (args.messageResId != 0) {
                titleView.setText(args.messageResId);
            } else {
                titleView.setText(args.message);
            }
            titleView.setVisibility(View.VISIBLE);

            BrandSpecs.getInstance().styleDialogTitle(titleView);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Requires args.id to be set already, because toBundle throws otherwise.
     */
    private void setArgs(Args args) {
        this.args = args;
        setArguments(this.args.toBundle());
    }

    /**
     * Attaches a receiver to a dialog of the given type that is already in the fragment manager.
     * Returns false for UNKNOWN or when no such dialog is found.
     */
    public static boolean attachReceiverIfShown(FragmentActivity activity,
                                                DialogTag listenerType,
                                                BroadcastReceiver receiver) {

        CommonDialogFragment dialog = findDialog(activity, listenerType);
        boolean ret = (dialog != null);
        if (ret) {
            dialog.registerReceiver(activity, receiver);
        }
        return ret;
    }

    private SparseArray<TextView> findButtonViews(LinearLayout btnsLnrLt) {
        SparseArray<TextView> ret = new SparseArray<>(3);
        ret.put(
                DialogInterface.BUTTON_POSITIVE,
                (TextView) btnsLnrLt.findViewById(R.id.common_dialog_btn_positive));
        ret.put(
                DialogInterface.BUTTON_NEGATIVE,
                (TextView) btnsLnrLt.findViewById(R.id.common_dialog_btn_negative));
        ret.put(
                DialogInterface.BUTTON_NEUTRAL,
                (TextView) btnsLnrLt.findViewById(R.id.common_dialog_btn_neutral));
        return ret;
    }

    /**
     * Returns the event name that createIntent stored, such as ON_SHOW_ACTION or BUTTONS_KEY, not
     * a DialogTag.
     */
    public static String getListenerType(Intent intent) {
        return intent.getStringExtra(LISTENER_TYPE_KEY);
    }

    /**
     * Runs before a new dialog is shown, so the new one replaces an older one of the same type; it
     * does nothing for UNKNOWN.
     */
    private void dismissIfShown(FragmentActivity activity, DialogTag tag) {
        final CommonDialogFragment dialog = findDialog(activity, tag);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // broadcast action shared by all events of one dialog instance
    private static String getActionName(int id) {
        // Example: id 7 gives "com.torvibex.container.dialogs.CommonDialogFragment7"; the id comes
        // from idGenerator and separates instances.
        return CLASS_NAME + id;
    }

    /**
     * Notifies in a fixed order: first the subclass hook onResult, then the activity if it
     * implements ButtonListener, then a broadcast tagged BUTTONS_KEY that carries the button id.
     */
    private void notifyButton(int buttonId) {

        onResult(buttonId);

        if (getActivity() instanceof ButtonListener) {
            ((ButtonListener) getActivity()).onButtonPressed(getDialogTag(),
                                                   buttonId,
                                                   getArguments());
        }
        sendBroadcast(createIntent(BUTTONS_KEY).putExtra(BUTTON_TYPE_KEY, buttonId));
    }

    /**
     * Builds the shared frame of buttons, title and content area, and lets the subclass supply the
     * content; a null content view leaves the area empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.common_dialog_fragment, parent, false);
        setupButtons((LinearLayout) ret.findViewById(R.id.cmn_dlg_btns_lnr_lt));
        setupTitle((TextView) ret.findViewById(R.id.common_dialog_title));
        final FrameLayout frameLayout = (FrameLayout) ret.findViewById(R.id.content_frame);
        final View contentView = createContentView(inflater, frameLayout, savedInstanceState);
        if (contentView != null) {
            frameLayout.addView(contentView);
        }
        return ret;
    }

    public <T extends CommonDialogFragment> T show(FragmentActivity activity,
                                                    Args args,
                                                    BroadcastReceiver receiver) {
        return (T) showWithType(activity, args, DialogTag.UNKNOWN, receiver);
    }

    /**
     * The order matters. Any old dialog of this type is dismissed first. The id must be assigned
     * before setArgs because toBundle rejects a missing id, and registerReceiver needs that id to
     * build its action. super.show is called directly because this class overrides
     * show(FragmentManager, String) to throw.
     */
    public <T extends CommonDialogFragment> T showWithType(FragmentActivity activity,
                                                           Args args,
                                                           DialogTag listenerType,
                                                           BroadcastReceiver receiver) {
        dismissIfShown(activity, listenerType);
        args.setId(idGenerator.incrementAndGet());

        setArgs(args);
        registerReceiver(activity, receiver);
        super.show(activity.getSupportFragmentManager(), buildTag(args, listenerType));
        return (T) this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Args are read from the arguments bundle rather than the field, so this also works when
        // the framework recreates the fragment and only the bundle carries over.
        args = (Args) getArguments().getSerializable(ARGS_KEY);
        appContext = getActivity().getApplicationContext();
        setCancelable(args.cancelable);
        // No system title is used, because the layout has its own title view.
        setStyle(STYLE_NO_TITLE, getThemeResId());
    }

    /**
     * The application context is kept for later broadcasts and unregistering; a null receiver only
     * updates that context.
     */
    public void registerReceiver(FragmentActivity activity, BroadcastReceiver receiver) {
        appContext = activity.getApplicationContext();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity)
                       .registerReceiver(
                               receiver,
                               new IntentFilter(getActionName(args.id)));
            receivers.add(receiver);
        }
    }

    /**
     * Blocked so that every show goes through showWithType, which sets the id, args and receiver
     * first.
     */
    @Override
    @Deprecated
    public void show(FragmentManager manager, String tag) {
        throw new UnsupportedOperationException("show(FragmentManager, String) is not supported in CommonDialogFragment");
    }

    protected int getThemeResId() {
        return R.style.ContainerDialogTheme;
    }

    /**
     * When the args turned dismissOnButton off, the dialog stays open after a button or row tap.
     */
    protected void dismissOnAction() {
        if (args.dismissOnButton) {
            dismiss();
        }
    }

    /**
     * Reverses buildTag: a tag that is not an enum name, such as a hash string, gives UNKNOWN.
     */
    public DialogTag getDialogTag() {
        DialogTag ret;
        try {

            ret = DialogTag.valueOf(
                    getTag());
        } catch (IllegalArgumentException e) {
            ret = DialogTag.UNKNOWN;
        }
        return ret;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    /**
     * The parameter carries an event name, not a DialogTag. All intents of one instance share the
     * id-based action and differ only in this extra.
     */
    protected Intent createIntent(String listenerType) {
        return new Intent()
                .setAction(getActionName(args.id))
                        .putExtra(LISTENER_TYPE_KEY, listenerType)
                        .putExtra(SENDER_ARGS_KEY, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog ret = super.onCreateDialog(savedInstanceState);
        // Touches outside never cancel the dialog; whether back cancels it depends on
        // args.cancelable, applied in onCreate.
        ret.setCanceledOnTouchOutside(false);
        ret.setOnShowListener(this);
        return ret;
    }

    /**
     * Uses the stored application context, so it depends on onCreate or registerReceiver having
     * set it.
     */
    protected void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(appContext)
                   .sendBroadcast(intent);
    }

    /**
     * Hook for subclasses, called on a button press before the activity listener and the
     * broadcast.
     */
    protected void onResult(int button) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendBroadcast(createIntent(ON_CANCEL_ACTION));
    }

    /**
     * Dismisses before notifying. A view id other than the three buttons is dismissed without any
     * notification.
     */
    @Override
    public void onClick(View v) {
        dismissOnAction();
        switch (v.getId()) {
            case R.id.common_dialog_btn_positive: {
                notifyButton(DialogInterface.BUTTON_POSITIVE);
                break;
            }
            case R.id.common_dialog_btn_negative: {
                notifyButton(DialogInterface.BUTTON_NEGATIVE);
                break;
            }
            case R.id.common_dialog_btn_neutral: {
                notifyButton(DialogInterface.BUTTON_NEUTRAL);
                break;
            }
        }
    }

    /**
     * Only receivers registered through this instance are removed. The set starts empty in each
     * new instance and is filled only by registerReceiver.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sendBroadcast(createIntent(ON_DISMISS_ACTION));
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        sendBroadcast(createIntent(ON_SHOW_ACTION));
    }

    public boolean isShown() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Does nothing unless the fragment is added, and allows state loss, so it can run after the
     * activity has saved its state.
     */
    public void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Serializable so it can travel inside Args. Each constructor sets exactly one of text and
     * textResId.
     */
    public static class DialogButton implements Serializable {

        public static final DialogButton YES = positive(R.string.yes);
        public static final DialogButton NO = negative(R.string.no);

        public static final DialogButton OK = positive(R.string.ok);
        public static final DialogButton CANCEL = negative(R.string.cancel);

        public final int buttonId;
        public final String text;
        public final int textResId;
        private DialogButton(int buttonId, int textResId) {
            super();

            this.buttonId = buttonId;
            this.text = null;
            this.textResId = textResId;
        }

        private DialogButton(int buttonId, String text) {
            super();

            this.buttonId = buttonId;
            this.text = text;
            this.textResId = 0;
        }

        public static DialogButton positive(int textResId) {
            return new DialogButton(DialogInterface.BUTTON_POSITIVE, textResId);
        }

        public static DialogButton positive(String text) {
            return new DialogButton(DialogInterface.BUTTON_POSITIVE, text);
        }

        public static DialogButton negative(int textResId) {
            return new DialogButton(DialogInterface.BUTTON_NEGATIVE, textResId);
        }

        public static DialogButton negative(String text) {
            return new DialogButton(DialogInterface.BUTTON_NEGATIVE, text);
        }

        public static DialogButton neutral(int textResId) {
            return new DialogButton(DialogInterface.BUTTON_NEUTRAL, textResId);
        }

        public static DialogButton neutral(String text) {
            return new DialogButton(DialogInterface.BUTTON_NEUTRAL, text);
        }

        /**
         * Equality and hash use only buttonId, so in a set a second positive button counts as
         * equal to the first, whatever its text.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = (this == o);
            if (!ret) {
                if (!(o instanceof DialogButton)) {
                    ret = false;
                } else {
                    ret = (this.buttonId == ((DialogButton) o).buttonId);
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            return this.buttonId;
        }
    }

    /**
     * Serialized whole into the fragment arguments. The defaults give a cancelable dialog with no
     * buttons and single-line buttons, which closes when a button is tapped.
     */
    public static class Args implements Serializable {

        private int maxLines = 1;
        private boolean cancelable = true;
        private boolean dismissOnButton = true;
        private String message;
        private int messageResId;
        /**
         * Null until showWithType assigns it; the boxed type lets toBundle tell an unset id from
         * 0.
         */
        private Integer id;
        private Set<DialogButton> buttons = Collections.emptySet();

        private <T extends Args> T setId(int id) {
            this.id = id;
            return (T) this;
        }

        protected final int hashOf(Object a) {
            return (a != null) ? a.hashCode() : 0;
        }

        public <T extends Args> T setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return (T) this;
        }

        /**
         * Copies into an unmodifiable set, where buttons of the same kind collapse. For example,
         * setButtons(OK, positive("Go")) keeps only OK, because the HashSet keeps the first equal
         * element. Null gives no buttons.
         */
        public <T extends Args> T setButtons(DialogButton... buttons) {
            this.buttons = (buttons == null)
                           ? Collections.<DialogButton> emptySet()
                           : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(buttons)));
            return (T) this;
        }

        public <T extends Args> T setMessageResId(int messageResId) {
            this.messageResId = messageResId;
            this.message = null;
            return (T) this;
        }

        public <T extends Args> T setMessage(String title) {
            this.message = title;
            this.messageResId = 0;
            return (T) this;
        }

        public <T extends Args> T setDismissOnButton(boolean dismissOnButton) {
            this.dismissOnButton = dismissOnButton;
            return (T) this;
        }

        public <T extends Args> T setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return (T) this;
        }

        /**
         * The base hash covers only the message, and subclasses add their own fields; buildTag
         * uses the result as the tag of UNKNOWN dialogs.
         */
        protected int computeHash() {
            return hashOf(this.message);
        }

        public Bundle toBundle() {
            if (this.id == null) {
                throw new IllegalStateException("You should set Args.id");
            }

            final Bundle ret = new Bundle();
            ret.putSerializable(ARGS_KEY, this);
            return ret;
        }
    }

    /**
     * Implemented by the host activity to receive button presses directly, in addition to the
     * broadcast; senderArgs is the fragment's arguments bundle.
     */
    public interface ButtonListener {

        void onButtonPressed(DialogTag listenerType, int buttonId, Bundle senderArgs);
    }

}
