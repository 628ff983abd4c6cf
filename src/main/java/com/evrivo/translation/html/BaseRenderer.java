package com.evrivo.translation.html;

import com.evrivo.translation.NodeChain;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderers walk a NodeChain from its head. render() runs the flush pass before a subclass emits
 * anything.
 */
public abstract class BaseRenderer
{

    protected NodeChain translation;

    public BaseRenderer(NodeChain chain)
    {
        this.translation = chain;
    }

    public void setTranslation(NodeChain translation)
    {
        this.translation = translation;
    }

    /**
     * Call on the beginning of rendering.
     */
    public abstract void begin(List<String> usedWords);

    /**
     * Apply optimization flushing pass.
     */
    protected abstract void flush();
    
    /**
     * Main rendering function. It runs the flush optimization pass.
     */
    public void render()
    {
    	flush();
    }

    /**
     * Call on the end of rendering.
     */
    public abstract void end();

    /**
     * Renders the chain: the beginning pass, with no words to highlight, then the main pass.
     */
    public void start()
    {
        begin(new ArrayList<String>());
        render();
    }

    /**
     * Called after start() with the flash cards of an article; renderers that show them override it.
     */
    public void renderFlashCards(List<?> items)
    {
    }

    public void finish()
    {
        // Clears the shared chain, so the same chain cannot be rendered again afterwards.
        if (translation != null) {
            translation.clear();
        }
    }
}
