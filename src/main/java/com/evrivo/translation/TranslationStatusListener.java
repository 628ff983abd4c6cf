/*
 * Relays engine translation callbacks to a TranslationSession. Status codes start or end the
 * session's building of output, and each content block is handed to the session. getResult exposes
 * what the session built and never returns null.
 */
package com.evrivo.translation;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.session.TranslationSession;

public class TranslationStatusListener implements TranslationCallback {

    /**
     * Cleared on every status notification.
     */
    private boolean                           pending    = false;
    private Context                           context;
    private TranslationSession                translator;

    public TranslationStatusListener(Context context,
                                     TranslationSession translator) {
        this.context = context;
        this.translator = translator;
    }

    /**
     * Falls back to an empty builder when the session has no spannable yet, so callers need no
     * null check.
     */
    public SpannableStringBuilder getResult() {
        SpannableStringBuilder result = translator.getSpannable();
        if (result == null) {
            result = new SpannableStringBuilder("");
        }
        return result;
    }

    @Override
    public void notifyIndex(int index) {
        Log.d("EvriVo", "Call onChangeStatus ");
        pending = false;

        // Only three codes act: 0 begins building, 65535 ends it, and 65534 is only logged. Any
        // other code is ignored.
        switch (index) {
            case 0: {
                Log.d(getClass().getName().toString(), "startTranslation"); //$NON-NLS-1$
                translator.startBuilding();
                break;
            }
            case 65535: {
                Log.d(getClass().getName().toString(), "endTranslation");
                translator.endBuilding();
                break;
            }
            case 65534: {
                Log.d(getClass().getName().toString(), "continueTranslation");
                break;
            }
            default:
                break;
        }

    }

    @Override
    public boolean accept(BaseBlock baseBlock) {
        return translator.consumeBlock(baseBlock);
    }
}
