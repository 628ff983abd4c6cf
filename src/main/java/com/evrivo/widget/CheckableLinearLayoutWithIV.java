/*
 * Row layout that acts as a Checkable item by keeping a checked flag and showing it as a radio-on
 * or radio-off image on its child iv_lang_dialog; toggle goes through setChecked, and the icon is
 * looked up once inflation finishes.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;

public class CheckableLinearLayoutWithIV extends LinearLayout implements Checkable{
    private boolean checked = false;
    private ImageView icon;

    public CheckableLinearLayoutWithIV(Context context) {
        super(context);

    }

    public CheckableLinearLayoutWithIV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate(){

        super.onFinishInflate();
        // The icon is found only here, so setChecked called before inflation finishes would meet a
        // null icon.
        icon = (ImageView) findViewById(R.id.iv_lang_dialog);
    }

    @Override
    public void setChecked(boolean checked1) {
        checked = checked1;
        // While the icon is not VISIBLE only the flag changes; the image is updated by the next
        // setChecked made while it is visible.
        if(icon.getVisibility()== VISIBLE){
            if(checked){
                icon.setImageResource(R.drawable.evrivo_radio_on_default);
            } else{
                icon.setImageResource(R.drawable.evrivo_radio_off_default);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
