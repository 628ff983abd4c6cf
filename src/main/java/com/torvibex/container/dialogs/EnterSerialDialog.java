/*
 * Dialog that collects a serial in four fields of 6, 5, 5 and 5 characters and hands the joined,
 * uppercased key to DialogFactory.validateSerial. setupContent inflates the frame and wires the
 * title, Cancel, OK and QR-scanner buttons, then builds the fields from a brand-specific layout.
 * Text watchers move focus forward when a field reaches its length and enable OK only while all
 * four are full. The dialog registers as a configuration listener on the activity; on each change
 * it snapshots text, focus and OK state into a RotationState before rebuilding the content from
 * it. Dismissal is reported back through onDialogHidden.
 */
package com.torvibex.container.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.QRCodeScanner;
import com.torvibex.container.DialogFactory;
import com.evrivo.branding.BrandSpecs;

import java.util.Arrays;
import java.util.Locale;

public class EnterSerialDialog extends Dialog implements DialogInterface.OnDismissListener, TextWatcher, ActionBarActivity.ConfigurationListener {

    private final ActionBarActivity activity;

    private EditText partOne;
    private EditText partTwo;
    private EditText partThree;
    private EditText partFour;

    private TextView okButton;

    /**
     * Back cancels but touches outside do not. Content is built with no saved state, so OK is
     * wired only once the dialog is shown.
     */
    public EnterSerialDialog(ActionBarActivity activity) {
        super(activity, R.style.ContainerDialogTheme);
        this.activity = activity;
        this.activity.addConfigurationListener(this);
        this.activity.onDialogHidden(this);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
        setupContent(null);
    }

    /**
     * Re-evaluated by this dialog's afterTextChanged on each edit to any of the four fields, and
     * when the dialog is first shown.
     */
    private void updateOkButton() {
        if(okButton != null) {
            okButton.setEnabled(allPartsFilled());
        }
    }

    /**
     * Keeps the entered serial parts, the focused field and the OK button state
     * so the content can be rebuilt after a configuration change.
     */
    private class RotationState {
        private final boolean okEnabled;
        /**
         * Integer.MIN_VALUE matches no index, so if no field had focus, restoreTexts focuses none.
         */
        private int focusedIndex = Integer.MIN_VALUE;
        private Parcelable[] textValues;

        public RotationState(TextView okButton, EditText... parts) {
            okEnabled = okButton.isEnabled();
            // With no parts textValues stays null, which makes restoreTexts throw.
            if(parts != null && parts.length > 0) {
                textValues = new Parcelable[parts.length];
                int i = 0;
                for(EditText item : parts) {
                    if(item.isFocused()) {
                        focusedIndex = i;
                    }
                    textValues[i] = item.onSaveInstanceState();
                    i++;
                }
            }
        }

        public void applyOkEnabled(TextView okButton) {
            okButton.setEnabled(okEnabled);
        }

        public void restoreTexts(EditText... parts) {
            // Restores only into the same number of fields that were saved, matched by position;
            // any mismatch or empty side is an IllegalStateException rather than a partial
            // restore.
            if(textValues !=null && textValues.length > 0 && parts != null && parts.length > 0 && textValues.length == parts.length) {
                int i = 0;
                for(EditText item : parts) {
                    item.onRestoreInstanceState(textValues[i]);
                    if(focusedIndex == i) {
                        item.requestFocus();
                    }
                    i++;
                }
            } else {
                throw new IllegalStateException("Cant restore state for edit texts");
            }
        }

        @Override
        public String toString() {
            return "RotationState{" +
                    "isOkEnabled=" + okEnabled +
                    ", focusedIndex=" + focusedIndex +
                    ", texts=" + Arrays.toString(textValues) +
                    '}';
        }
    }

    private void setupButtons(final View root, RotationState state) {
        final TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.shdd_register);

        okButton = (TextView) root.findViewById(R.id.ok);

        TextView cancel = (TextView) root
                .findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // On first build the dialog is not yet showing, so the OK click handler and enabled state
        // are set in the show callback. After a configuration change it is already showing, so
        // both are applied at once, with the enabled flag copied from the snapshot.
        if(state == null) {
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitSerial();
                        }
                    });
                    updateOkButton();
                }
            });
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitSerial();
                }
            });
            state.applyOkEnabled(okButton);
        }

        final ImageButton qrButton = (ImageButton) root.findViewById(R.id.qr_code);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onQrScannerRequested(new QRCodeScanner.QRCodeClickListener(activity, qrButton));
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the row keeps its
        // shape on devices without a camera or scanner.
        if(Camera.getNumberOfCameras() == 0 || !QRCodeScanner.isAvailable())
            qrButton.setVisibility(View.INVISIBLE);
    }

    private void setupContent(RotationState state) {
        final View layout = LayoutInflater.from(activity).inflate(R.layout.dlg_enter_serial_frame, null);
        setupButtons(layout, state);

        final View fields = createEditFields(state);

        final ViewGroup scroll = (ViewGroup)layout.findViewById(R.id.scroll);
        scroll.removeAllViews();
        scroll.addView(fields);

        // Each call inflates a whole new frame and replaces the content view, so okButton and the
        // four part fields always point at the latest views.
        setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View createEditFields(final RotationState state) {
        final LayoutInflater factory = LayoutInflater.from(activity);
        // The field layout comes from BrandSpecs and must provide the ids part1 to part4;
        // otherwise findViewById yields null and the setup calls below fail.
        final View root = factory.inflate(BrandSpecs.getInstance().getEnterSerialLayout(), null);

        partOne = (EditText) root.findViewById(R.id.part1);
        partOne.setNextFocusDownId(R.id.part2);
        partOne.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Part one takes letters as upper case; the other three are numeric.
        partOne.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        partOne.setText("");

        partTwo = (EditText) root.findViewById(R.id.part2);
        partTwo.setNextFocusDownId(R.id.part3);
        partTwo.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        partTwo.setInputType(InputType.TYPE_CLASS_NUMBER);

        partThree = (EditText) root.findViewById(R.id.part3);
        partThree.setNextFocusDownId(R.id.part4);
        partThree.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        partThree.setInputType(InputType.TYPE_CLASS_NUMBER);

        partFour = (EditText) root.findViewById(R.id.part4);
        partFour.setImeOptions(EditorInfo.IME_ACTION_DONE);
        partFour.setInputType(InputType.TYPE_CLASS_NUMBER);
        partFour.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any action other than Done falls through to default handling. Done is always
                // consumed, but it submits only when all four parts are full.
                if (EditorInfo.IME_ACTION_DONE != i) {
                    return false;
                }
                if (allPartsFilled()) {
                    submitSerial();
                }
                return true;
            }
        });
        partFour.addTextChangedListener(this);


        // The restore runs before the auto-advance watchers on parts one to three are attached, so
        // restoring a full part cannot pull focus away from the field restoreTexts focused.
        if(state != null) {
            state.restoreTexts(partOne, partTwo, partThree, partFour);
        }

        partOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 6 matches the length allPartsFilled requires for part one; reaching it moves
                // focus to part two.
                if(editable.length() == 6) {
                    partTwo.requestFocus();
                }
            }
        });
        partOne.addTextChangedListener(this);

        partTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Parts two and three advance at 5 characters, the same lengths allPartsFilled
                // checks.
                if(editable.length() == 5) {
                    partThree.requestFocus();
                }
            }
        });
        partTwo.addTextChangedListener(this);

        partThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() == 5) {
                    partFour.requestFocus();
                }
            }
        });
        partThree.addTextChangedListener(this);


        return root;
    }

    /**
     * An exact-length check, so a longer part counts as unfilled just like a shorter one.
     */
    private boolean allPartsFilled() {
        return partOne.length() == 6 && partTwo.length() == 5 && partThree.length() == 5 && partFour.length() == 5;
    }

    /**
     * Called from OK without a length check, relying on OK being enabled only when allPartsFilled
     * holds. Example: "ab12cd", "12345", "67890", "11111" becomes "AB12CD-12345-67890-11111";
     * Locale.ENGLISH keeps the upper-casing independent of the device locale.
     */
    private void submitSerial() {
        StringBuilder serialKey = new StringBuilder();
        serialKey.append(partOne.getText());
        serialKey.append("-");
        serialKey.append(partTwo.getText());
        serialKey.append("-");
        serialKey.append(partThree.getText());
        serialKey.append("-");
        serialKey.append(partFour.getText());
        registerSerial(serialKey.toString().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The snapshot must be taken from the current views before setupContent replaces them and
        // reassigns okButton and the part fields.
        final RotationState state = new RotationState(okButton, partOne, partTwo, partThree, partFour);
        setupContent(state);
    }

    public void registerSerial(final String serial) {
        DialogFactory.validateSerial(activity, this, serial);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Attached to all four fields, so any edit re-checks whether OK may be enabled.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        updateOkButton();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Reports the dismissal to the activity, whether it came from Cancel, Back or elsewhere.
        activity.onDialogHidden(this);
    }
}
