/*
 * Product code "9113" is treated as a grammar product. For it this class reports grammar support,
 * disables dictionary features, reports the GRAMMATIK product type and offers only voice and
 * pen-reader inputs. Every other product falls through to BrandSpecs. Most checks read the current
 * launch product, while getProductType tests the product it is given.
 */
package com.evrivo.branding;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.core.CoreController;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInput;
import com.evrivo.input.handler.VoiceInput;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GrammarBranding extends BrandSpecs {

    @Override
    public boolean hasGrammar() {
        // Short-circuits: the superclass is consulted only when the current product is not "9113".
        return LaunchApplication.getCurrentProduct().code.equals("9113") || super.hasGrammar();
    }

    @Override
    public Collection<? extends InputHandler> getWordListItems(WordsActivity activity,
    		 CoreController controller, PanelCallback callback) {
        if (LaunchApplication.getCurrentProduct().code.equals("9113")) {
            List<InputHandler> handlers = new LinkedList<InputHandler>();
            // Handlers are returned in order: voice input first, then pen reader; the list is
            // newly created on each call.
            handlers.add(new VoiceInput(activity, controller));
            handlers.add(new PenReaderInput(callback, activity, controller));
            
            return handlers;
        } else {
            return super.getWordListItems(activity, controller, callback);
        }
    }

    @Override
    public boolean hasDictionaryFeatures() {
        // "9113" always reports no dictionary features, whatever the superclass says.
        return !LaunchApplication.getCurrentProduct().code.equals("9113") && super.hasDictionaryFeatures();
    }

    @Override
    public CoreController.ProductType getProductType(Product2 p) {
        // Tests the product passed in, not LaunchApplication's current product as the other
        // methods do.
        return p.code.equals("9113") ? CoreController.ProductType.GRAMMATIK : super.getProductType(p);
    }
}
