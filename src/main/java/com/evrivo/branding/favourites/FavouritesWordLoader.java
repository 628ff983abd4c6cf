/*
 * Variant of the favourites plist parser that treats a dict as an article when it has Text and
 * SpeechPart, with no Sortkey needed. It resolves each article by those fields plus an optional
 * Numeration, and does not attach FavouriteExtras titles to the words it finds.
 */
package com.evrivo.branding.favourites;

import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class FavouritesWordLoader extends FavouritesXmlParser {
    /**
     * Created by this loader's addNode so that the relaxed isArticle test applies both when
     * counting and when emitting.
     */
    protected class FavouritesArticleNode extends FavouritesNode {
        public FavouritesArticleNode(FavouritesNode parent) {
            super(parent);
        }

        @Override
        public boolean isArticle() {
            return values.containsKey(keyText) && values.containsKey(keySpeechPart);
        }
    }

    public FavouritesWordLoader(BrandCallbacks listener, Dictionary d) {
        super(listener, d);
    }

    /**
     * Searches the list chosen for the node's Language by Text and SpeechPart; when Numeration is
     * present it becomes a third search value. No match gives an empty list, so the article is
     * skipped. A match whose WordItem is null is a parse error.
     */
    @Override
    protected List<WordItem> loadWords(FavouritesNode node) throws SAXException {
        List<WordItem> result = new ArrayList<>(1);
        dictionary.selectList(languageIndexes.get(node.values.get(keyLanguage)));

        int uvars[] = new int[]{0, 3};
        String values[] = new String[]{
                node.values.get(keyText),
                node.values.get(keySpeechPart),
        };

        if (null != node.values.get(keyNumeration)) {
            uvars = new int[]{0, 3, 11};
            values = new String[]{
                    node.values.get(keyText),
                    node.values.get(keySpeechPart),
                    node.values.get(keyNumeration),
            };
        }

        int index = dictionary.findByVariants(uvars, values, true);
        if (index >= 0) {
            WordItem article = dictionary.getWordItem(null, index, false, false);
            if (null != article) {
                result.add(article);
            }
            else {
                throw createParseError();
            }
        }
        return result;
    }

    /**
     * Places nodes the same way as the base addNode: depth 2 (plist, array) starts a root, and
     * deeper dicts join the current node's most recently opened list. The only difference is that
     * it creates FavouritesArticleNode instances.
     */
    @Override
    protected void addNode() {
        final int l = elementStack.size();
        if (l == 2) {
            //new root
            FavouritesNode root = new FavouritesArticleNode(null);
            roots.add(root);
            setCurrent(root);
        }
        else if (l > 2) {
            FavouritesNode child = new FavouritesArticleNode(getCurrent());
            getCurrent().lastChild().add(child);
            setCurrent(child);
        }
    }
}
