/*
 * Shows a registration dialog that offers a choice through radio buttons spread across table rows:
 * buy the current product, buy a collection product, or submit a serial typed into an input-masked
 * field. The neutral button starts a QR scanner. createContentView hands one RegisterClickListener
 * to every radio, label, the serial field and the restore button. That listener keeps a single
 * radio checked across rows and records its id in selectedId. The positive button calls
 * submitSerial. For the two buy choices it first restores purchases with this dialog as listener,
 * and the restore callbacks then decide whether to start a purchase. For any other choice it
 * validates the typed serial. Between onShow and onDismiss the dialog is registered with
 * PurchaseCheckManager, whose onChanged callback refreshes the price labels.
 */
package com.evrivo.branding.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.PurchaseCheckManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.QRCodeScanner;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.filter.GroupRegistry;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.PictureDictionaryBranding;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CodeInputMask;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class RegisterDialog extends CommonDialogFragment implements PurchaseCheckManager.PurchaseListener, RestoreManager.RestoreListener{
    /**
     * These are format patterns loaded in onCreate and stay empty until then. The with-price
     * patterns take the price and then the product name, and the no-price patterns take only the
     * name.
     */
    private String singleNoPriceText = "";
    private String singleText = "";
    private String allNoPriceText = "";
    private String allText = "";
    /**
     * These ids are resolved in each onCreate and stored in statics, so they are shared by every
     * instance and compared against selectedId.
     */
    private static int radioOneId;
    private static int radioTwoId;
    /**
     * This holds the id of the most recently checked radio, written only in onCheckedChanged. It
     * stays 0 until a radio is checked, and submitSerial treats 0 as the serial branch.
     */
    private int selectedId;

    /**
     * Set in submitSerial for the buy choices and read later by the restore callbacks.
     */
    private Product2 selectedProduct;
    private WeakReference<EditText> serialField;

    private void setupButtons(LinearLayout dialog)
    {
        TextView subheader = (TextView) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_subheader"));
        // The key from RegisterArgs becomes the subheader text, and a null key hides the subheader
        // entirely.
        if(getState().key!=null)
        {
            subheader.setText(getState().key);
        } else
        {
            subheader.setVisibility(View.GONE);
        }
    }

    private void bindRadioButtons(LinearLayout dialog, RegisterClickListener clickListener)
    {
        final RadioButton radioOne = (RadioButton) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_rb1"));
        final RadioButton radioTwo = (RadioButton) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_rb2"));
        final RadioButton radioThree = (RadioButton) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_rb3"));

        radioOne.setOnCheckedChangeListener(clickListener);
        radioTwo.setOnCheckedChangeListener(clickListener);
        radioThree.setOnCheckedChangeListener(clickListener);

        // The initial radio is checked 50 ms after posting, based on the state's type: 0, 1 and 2
        // map to rb1, rb2 and rb3, and any other value checks none.
        dialog.postDelayed(new Runnable() {
            public void run() {
                switch(getState().type)
                {
                    case 0:
                        radioOne.setChecked(true);
                        break;
                    case 1:
                        radioTwo.setChecked(true);
                        break;
                    case 2:
                        radioThree.setChecked(true);
                        break;
                }
            }}, 50);
    }

    private void scrollToTopOnLayout(final ScrollView scroll)
    {
        // Only for type 0, the scroll view jumps to the top after layout. The listener removes
        // itself so it runs once, using the removal method named for the device's API level.
        if(getState().type == 0)
        {
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        scroll.smoothScrollTo(0, 0);
                        if(Build.VERSION.SDK_INT >= 16)
                            scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            );
        }
    }

    /**
     * Does nothing when either the view or the product is null. The with-price pattern is used
     * unless the price equals Price.EMPTY, and it is filled with the display price and then the
     * localized name.
     */
    private void setPriceText(TextView text, Product2 action, String textWithPrice, String textWithNoPrices) {
        if( text != null && action != null) {
            final String noPrices = String.format(textWithNoPrices, action.getLocalizedText(" "));
            final PurchaseType.PriceDiscount pd = PurchaseType.getPrices(action);
            final String description = pd.price != PurchaseType.Price.EMPTY ?
                                    String.format(textWithPrice, pd.price.display,  action.getLocalizedText(" ")) :
                                    noPrices;
            text.setText(description);
        }
    }

    private RegisterArgs getState()
    {
        // The dialog must have been created with a RegisterArgs instance, or this cast throws.
        return (RegisterArgs)args;
    }

    private void submitSerial()
    {

        // For the buy choices, nothing happens when the resolved product is null or already
        // available locally, and the dialog stays open.
        if (selectedId == radioOneId || selectedId == radioTwoId) {
        selectedProduct = getActionName(selectedId);
        if (selectedProduct != null && !selectedProduct.isAvailableLocally()) {
                // Passing this as the listener means onRestoreFinished or
                // onRestoreFinishedWithProducts decides whether a purchase follows the restore.
                AppUtils.restorePurchases((ActionBarActivity) getActivity(), true, this);
            }
        } else {
            // The dialog is dismissed only when validateSerial accepts the text and returns true.
            String serial = serialField.get().getText().toString();
            boolean if_good_serial = DialogFactory.validateSerial((ActionBarActivity) getActivity(), getDialog(), serial);
            if (if_good_serial) {
                dismiss();
            }
        }
    }

    private void bindSingleProduct(LinearLayout dialog, RegisterClickListener clickListener)
    {
        final Product2 product = BrandSpecs.getInstance().getCurrentProduct();

        // Don't offer to buy locally installed
        if (!product.isAvailableLocally()) {
            final TextView text = (TextView) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_single_product_text"));
            text.setOnClickListener(clickListener);
            final PurchaseType.PriceDiscount pd = PurchaseType.getPrices(product);

            final String summary;
            // The price is compared as the string "0.0". A match picks the no-price text, for
            // example "buy_and_reg_buy_one_no_price" with only the product name. onChanged later
            // rewrites this text using the Price.EMPTY test instead.
            if (pd.price.display.equals("0.0")) {
                summary = ResourceUtils.getFormattedStringByName("buy_and_reg_buy_one_no_price", new Object[]{product.getLocalizedText("")});
            } else {
                summary = ResourceUtils.getFormattedStringByName("buy_and_reg_buy_one", new Object[]{pd.price.display, product.getLocalizedText("")});
            }
            text.setText(summary);
        } else {

            // the product is already available, so hide the single-product row
            final View row = dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_table_row1"));
            row.setVisibility(View.GONE);
        }
    }

    private void bindAllProducts(LinearLayout dialog, RegisterClickListener clickListener)
    {
        final TextView text = (TextView) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_all_products_text"));
        text.setOnClickListener(clickListener);
        ProductCatalog productCatalog = ProductCatalog.getInstance();
        GroupRegistry shelf = productCatalog.getShelf();
        // The first missing item of the shelf supplies the price and name, and only when an
        // unowned group exists. Otherwise the label keeps its layout text.
        if (shelf.hasUnownedGroup()) {
            Product2 action = (Product2) shelf.getMissingItems().get(0);
            PurchaseType.PriceDiscount priceDiscount = PurchaseType.getPrices(action);

            String summary;
            if (priceDiscount.price.display.equals("0.0")) {
                summary = ResourceUtils.getFormattedStringByName("buy_and_reg_buy_all_no_price", new Object[]{action.getLocalizedText("")});
            } else {
                summary = ResourceUtils.getFormattedStringByName("buy_and_reg_buy_all", new Object[]{priceDiscount.price.display,action.getLocalizedText("")});
            }
           text.setText(summary);
        }
    }

    private void bindSerialField(LinearLayout dialog, RegisterClickListener clickListener)
    {
        final EditText serial = (EditText) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_enter_serial_edit_text"));
        // Returning false from onCreateActionMode stops the text-selection action mode, so no copy
        // or paste bar appears on the serial field.
        serial.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            @Override
            public void onDestroyActionMode(ActionMode mode) { }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        });
        // Focusing the serial field goes through onFocusChange to onClick, which checks the radio
        // in the field's own row.
        serial.setOnFocusChangeListener(clickListener);
        // apply the input mask to the serial field
        WeakReference<CodeInputMask> codeMaskWR = new WeakReference<CodeInputMask>(new CodeInputMask());
        CodeInputMask codeMask = codeMaskWR.get();
        codeMask.apply(serial);
    }

    /** returns the product to buy for the given radio button id.
     */
    private Product2 getActionName(int layoutId)
    {
        // For radioTwoId the method returns the first catalog product with isCollection true, or
        // null if there is none. Every other id resolves to the current product.
        final Product2 result;
        final int buyrAll = radioTwoId;
        if (layoutId == buyrAll)
        {
            result = null;
            ProductCatalog productCatalog = ProductCatalog.getInstance();
            for (Product2 product2 : productCatalog.getProducts2()) {
                if (product2.isCollection()) {
                    return product2;
                }
            }
        }
        else
        {
            result = PictureDictionaryBranding.findCurrentProduct();
        }
       return result;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView =  super.onCreateView(inflater, container, savedInstanceState);
        if(rootView != null)
        {
            TextView scanButton = (TextView) rootView.findViewById(com.langenscheidt.german.phrasebooks.R.id.common_dialog_btn_neutral);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scanButton.setLayoutParams(params);
            // The scan button is shown only when the device has at least one camera and
            // QRCodeScanner reports that it is available.
            if(Camera.getNumberOfCameras() == 0 || !QRCodeScanner.isAvailable())
            {
                scanButton.setVisibility(View.GONE);
            }
            else
            {
                scanButton.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }
    @Override
    public void onRestoreFinished() {
        // Starts the purchase whenever a product was selected, without consulting the owned set.
        if (selectedProduct != null) {
            AppUtils.startPurchase((ActionBarActivity) getActivity(), selectedProduct);
        }
    }

    private class RegisterClickListener implements View.OnClickListener, View.OnFocusChangeListener, RadioButton.OnCheckedChangeListener
    {
        /**
         * The radios sit in separate TableRows, so no group keeps them exclusive. This method
         * unchecks every radio in each row other than the given one.
         */
        private void clearOtherRadios(TableRow row, TableLayout layout)
        {
            for(int i = 0; i < layout.getChildCount(); i++)
            {
                View child = layout.getChildAt(i);
                if(!(child instanceof TableRow))
                {
                    continue;
                }
                if(child != row)
                {
                    TableRow other = (TableRow)child;
                    for(int j = 0; j < other.getChildCount(); j++)
                    {
                        View button = other.getChildAt(j);
                        if(button instanceof RadioButton)
                            ((RadioButton)button).setChecked(false);
                    }
                }
            }
        }
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked)
            {
                // Only check events update the state. The unchecks that clearOtherRadios triggers
                // fall through and are ignored.
                selectedId = buttonView.getId();
                TableRow parent = (TableRow) buttonView.getParent();
                TableLayout grandParent = (TableLayout) parent.getParent();
                
                // Focus moves to an EditText in the same row and shows the keyboard, or to the
                // table and hides the keyboard when the row has no EditText.
                View focus = null;
                for(int i = 0; i < parent.getChildCount(); i++)
                {
                    View temp = parent.getChildAt(i);
                    if(temp instanceof EditText)
                    {
                        focus = temp;
                        break;
                    }
                }
                if(focus == null)
                {
                    focus = grandParent;
                }
                focus.requestFocus();
                if(focus instanceof EditText)
                {
                    AppUtils.showKeyboard(focus);
                } else
                {
                    AppUtils.hideKeyboard(focus);
                }
                
                clearOtherRadios(parent, grandParent);
            }
        }

        public void onClick(View v)
        {
            // EditText is a TextView, so a focused serial field also takes this path. A tap on any
            // label checks the first radio in its row.
            if(v instanceof TextView && v.getParent() instanceof TableRow)
            {
                RadioButton select;
                TableRow parent = (TableRow) v.getParent();
                for(int i = 0; i < parent.getChildCount(); i++)
                {
                    View temp = parent.getChildAt(i);
                    if(temp instanceof  RadioButton)
                    {
                        select = (RadioButton)temp;
                        if(!select.isChecked())
                            select.setChecked(true);
                        break;
                    }
                }
            } else if(v.getId() == ResourceUtils.getIdResourceId("reg_dlg_restore_purch_button") && getActivity() != null)   {
                // The restore requested from the dedicated button runs only while the fragment is
                // attached to an activity, and it passes no listener.
                AppUtils.restorePurchases((ActionBarActivity) getActivity(), false, (RestoreManager.RestoreListener) null);
            }
        }

        public void onFocusChange(View view, boolean hasFocus)
        {
            if(view instanceof EditText && hasFocus)
            {
                onClick(view);
            }
        }
    }

    @Override
    protected int getThemeResId()
    {
        return 0;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The serial field is captured before binding, because submitSerial later reads it through
        // this weak reference.
        ScrollView scroll = (ScrollView)inflater.inflate(ResourceUtils.getLayoutId("register_dlg_layout"), container, false);
        serialField = new WeakReference<EditText>((EditText) scroll.findViewById(ResourceUtils.getIdResourceId("reg_dlg_enter_serial_edit_text")));
        final LinearLayout dialog = (LinearLayout) scroll.findViewById(ResourceUtils.getIdResourceId("reg_dlg"));
        final RegisterClickListener clickListener = new RegisterClickListener();

        setupButtons(dialog);
        bindRadioButtons(dialog, clickListener);
        bindSingleProduct(dialog, clickListener);
        bindAllProducts(dialog, clickListener);
        bindSerialField(dialog, clickListener);

        final Button restore_btn  = (Button) dialog.findViewById(ResourceUtils.getIdResourceId("reg_dlg_restore_purch_button"));
        restore_btn.setOnClickListener(clickListener);

        scrollToTopOnLayout(scroll);
        return scroll;
    }

    @Override
    public void onRestoreFinishedWithProducts(HashSet<Product2> boughtProducts) {
        //see if we need to start purchase action
        if (selectedProduct != null) {
            // For the collection choice a purchase starts when fewer products are owned than the
            // catalog holds. Example: 4 of 10 owned starts a purchase, while 10 of 10 does
            // nothing.
            final int buyrAll = radioTwoId;
            if (selectedId == buyrAll) {
                //if not all products are owned -> need to buy
                if (boughtProducts.size() < ProductCatalog.getInstance().getProducts2().size()) {
                    AppUtils.startPurchase((ActionBarActivity) getActivity(), selectedProduct);
                }
            }
            else if (selectedId == radioOneId) {
                //if selected product is not in the set -> need to buy it
                if (!boughtProducts.contains(selectedProduct)) {
                    // For the single choice a purchase starts only when the selected product is
                    // not in the restored set.
                    AppUtils.startPurchase((ActionBarActivity) getActivity(), selectedProduct);
                }
            }
        }
    }

    /**
     * Called by PurchaseCheckManager while the dialog is registered, and once directly from
     * onShow. It rewrites both price labels from the current prices.
     */
    @Override
    public void onChanged() {
        // update the price text of purchase buttons
        setPriceText((TextView) getDialog().findViewById(ResourceUtils.getIdResourceId("reg_dlg_single_product_text")),
                getActionName(radioOneId), singleText, singleNoPriceText);
        setPriceText((TextView) getDialog().findViewById(ResourceUtils.getIdResourceId("reg_dlg_all_products_text")),
                getActionName(radioTwoId), allText, allNoPriceText);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Patterns and radio ids are resolved before super.onCreate, so they are ready before any
        // base-class setup.
        singleNoPriceText = ResourceUtils.getStringByName("buy_and_reg_buy_one_no_price");
        allNoPriceText = ResourceUtils.getStringByName("buy_and_reg_buy_all_no_price");
        singleText = ResourceUtils.getStringByName("buy_and_reg_buy_one");
        allText = ResourceUtils.getStringByName("buy_and_reg_buy_all");
        radioOneId = ResourceUtils.getIdResourceId("reg_dlg_rb1");
        radioTwoId = ResourceUtils.getIdResourceId("reg_dlg_rb2");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view)
    {
        final int id = view.getId();
        switch (id) {
            case com.langenscheidt.german.phrasebooks.R.id.common_dialog_btn_negative:
                dismiss();
                break;
            case com.langenscheidt.german.phrasebooks.R.id.common_dialog_btn_neutral:
                // The scan is started on the host activity, so its result is delivered to the
                // activity's onActivityResult and not to this fragment.
                getActivity().startActivityForResult(new Intent(view.getContext(), QRCodeScanner.class), 5567);
                break;
            case com.langenscheidt.german.phrasebooks.R.id.common_dialog_btn_positive:
                submitSerial();
                break;
        }
        // super.onClick runs for every id, including after dismiss.
        super.onClick(view);
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Removing the listener here pairs with the addListener in onShow, so no price callbacks
        // reach a dismissed dialog.
        PurchaseCheckManager.getInstance().removeListener(this);
        super.onDismiss(dialog);
    }
    @Override
    public void onShow(DialogInterface dialog)
    {
        // rb1 is looked up through the activity's view hierarchy, and the instanceof test also
        // covers a null lookup result.
        View radioButton = getActivity().findViewById(ResourceUtils.getIdResourceId("reg_dlg_rb1"));
        if (radioButton instanceof RadioButton) {
            ((RadioButton)radioButton).setChecked(true);
        }
        PurchaseCheckManager.getInstance().addListener(this);

        // sync prices if needed
        FragmentActivity activity =  getActivity();
        if (activity != null) {
            // A price check starts only when prices need syncing and no check is already running.
            // The onChanged call below fills the labels at once from whatever prices are known.
            if (PurchaseType.needsPriceSync(activity)
                    && !PurchaseCheckManager.getInstance().isChecking()) {
                PurchaseCheckManager.getInstance().startCheck(activity);
            }
        }
        onChanged();
        super.onShow(dialog);
    }
    /**
     * type selects the initially checked radio (0–2) and controls the scroll-to-top behaviour, and
     * setId writes to it. key fills the subheader.
     */
    public static class RegisterArgs extends CommonDialogFragment.Args
    {
        private int type = 0;
        private String key = null;

        public void setId(int id)
        {
            type = id;
        }

        public void setKey(String key)
        {
            this.key = key;
        }
    }
}
