/*
 * SAX handler that reads favourites stored as a property-list style XML (plist > array > dict,
 * with key/string pairs and nested arrays) into a tree of FavouritesNode. The tree is replayed to
 * the BrandCallbacks listener at endDocument. startElement and endElement keep elementStack
 * matched to the open elements and check nesting against allowedChildren. characters collects key
 * and string text, and each string's value is stored under the key before it in the current node.
 * Folders are reported with their path, and articles are resolved to WordItem entries in the
 * dictionary list for their language.
 */
package com.evrivo.branding.favourites;

import android.util.Log;
import android.util.Pair;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavouritesXmlParser extends DefaultHandler {
    protected final BrandCallbacks listener;
    protected final Dictionary dictionary;

    final String keyPlist = "plist";
    final String keyArray = "array";
    final String keyDict = "dict";
    final String keyKey = "key";
    final String keyString = "string";

    //DICT ELEMENTS KEYS
    final String keyName = "Name";
    final String keyLanguage = "Language";
    final String keyElements = "Elements";
    final String keySortkey = "Sortkey";
    final String keyText = "Text";
    final String keySpeechPart = "SpeechPart";
    final String keyNumeration = "Numeration";
    final String keyPhrase = "phrase";

    final String keyLabel = "Label";

    final String keyLabelSize = "LabelSize";

    final String keyHighlightLabels = "HighlightLabels";
    final String keyLabelOpen = "LabelOpen";
    final String keyLabelClose = "LabelClose";

    /**
     * Names of the open elements, outermost first; its size is the depth that addNode relies on.
     */
    List<String> elementStack = new ArrayList<>(6);
    String text;

    /**
     * Maps a parent element to the elements allowed directly inside it. The empty name stands for
     * the document level, so only plist may be outermost; key and string get empty sets and cannot
     * contain elements.
     */
    final Map<String, Set<String>> allowedChildren = new TreeMap<>();

    {
        allowedChildren.put("", new TreeSet<String>());
        allowedChildren.put(keyPlist, new TreeSet<String>());
        allowedChildren.put(keyArray, new TreeSet<String>());
        allowedChildren.put(keyDict, new TreeSet<String>());
        allowedChildren.put(keyKey, new TreeSet<String>());
        allowedChildren.put(keyString, new TreeSet<String>());


        allowedChildren.get("").add(keyPlist);
        allowedChildren.get(keyPlist).add(keyArray);
        allowedChildren.get(keyArray).add(keyDict);
        allowedChildren.get(keyDict).add(keyKey);
        allowedChildren.get(keyDict).add(keyString);
        allowedChildren.get(keyDict).add(keyArray);
    }

    /**
     * Text of the last key element. It names the value of a following string, or the child list of
     * a following array.
     */
    String pendingKey = null;
    /**
     * Top-level dicts. Created when the first array opens, so it stays null until then.
     */
    protected List<FavouritesNode> roots;
    private FavouritesNode current;
    Map<String, Integer> languageIndexes = new TreeMap<>();

    public FavouritesXmlParser(BrandCallbacks listener, Dictionary d) {
        this.listener = listener;
        this.dictionary = d;
    }

    private void putValue(String key, String value) {
        getCurrent().values.put(key, value);
    }

    /**
     * Resolves the node's Language to a list index once per name. It scans every list for a
     * DICTIONARY list whose byte-swapped default header int equals the language id, and throws a
     * parse error if none matches. loadWords can then rely on languageIndexes holding the name.
     */
    private List<WordItem> prepareLanguage(FavouritesNode node) throws Exception {

        String lName = node.values.get(keyLanguage);
        if (!languageIndexes.containsKey(lName)) {
            Language language = Language.fromName(lName);
            int listCount = dictionary.getListCount();
            int index;
            for (index = 0; index < listCount; ++index) {
                WordListHeader header = dictionary.getWordListHeader(index);
                int code = DictionaryUtils.swapBytes(header.getDefaultHeaderInt());

                if (header.getListType() == JNIEngine.eWordListType.DICTIONARY &&
                        code == language.getId()) {
                    break;
                }
            }

            if (index < listCount) {
                languageIndexes.put(lName, index);
            } else {
                throw createParseError();
            }
        }
        return loadWords(node);
    }

    /**
     * The version is fixed at 0 so that toJson accepts it. Highlight pairs are read only when
     * LabelSize parses to a positive number. A missing or non-numeric LabelSize, or a missing
     * HighlightLabels list, is only printed, and the extras keep just the label.
     */
    private FavouriteExtras buildExtras(FavouritesNode node) {
        FavouriteExtras extras = new FavouriteExtras();


        final int version = 0;
        extras.setVersion(version);

        extras.setLabel(node.values.get(keyLabel));

        try {
            String labelSizeS = node.values.get(keyLabelSize);
            int lSize = Integer.parseInt(labelSizeS);
            if (lSize > 0) {
                List<FavouritesNode> labels = node.children.get(keyHighlightLabels);
                for (FavouritesNode label : labels) {
                    extras.getHighlightLabels().add(new Pair<>(label.values.get(keyLabelOpen), label.values.get(keyLabelClose)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return extras;
    }

    /**
     * The first array becomes the roots list. Every later array is registered on the current node
     * under the key before it, such as Elements or HighlightLabels, and addNode then fills it.
     */
    private void startList() {
        if (null == roots) {
            roots = new ArrayList<>();
        } else {
            getCurrent().addChildren(pendingKey, new ArrayList<FavouritesNode>());
        }
    }

    /**
     * Searches the selected list by Text, Sortkey and SpeechPart. A hit gets its title replaced by
     * the JSON from buildExtras. No hit returns an empty list, so the article is left out, while a
     * hit without a WordItem throws a parse error.
     */
    protected List<WordItem> loadWords(FavouritesNode node) throws SAXException {
        List<WordItem> result = new ArrayList<>(1);
        dictionary.selectList(languageIndexes.get(node.values.get(keyLanguage)));
        final int uvars[] = new int[]{0, 2, 3};
        final String values[] = new String[]{
                node.values.get(keyText),
                node.values.get(keySortkey),
                node.values.get(keySpeechPart),
        };
        int index = dictionary.findByVariants(uvars, values, true);
        if (index >= 0) {
            WordItem sample = dictionary.getWordItem(null, index, false, false);

            if (null != sample) {
                FavouriteExtras extras = buildExtras(node);
                if (null != extras) {
                    sample.setTitle(extras.toJson().toString());
                }
                result.add(sample);
            } else {
                throw createParseError();
            }
        }
        return result;
    }

    /**
     * At depth 2 the stack holds plist and array, so the dict is a top-level entry. At greater
     * depth it is appended to the list the current node opened last and becomes current;
     * endElement moves back to the parent.
     */
    protected void addNode() {
        final int l = elementStack.size();
        if (l == 2) {
            //new root
            FavouritesNode root = new FavouritesNode(null);
            roots.add(root);
            setCurrent(root);
        } else if (l > 2) {
            FavouritesNode child = new FavouritesNode(getCurrent());
            getCurrent().lastChild().add(child);
            setCurrent(child);
        }
    }

    public SAXException createParseError() {
        return new SAXException("favourites xml parse error");
    }

    public void setCurrent(FavouritesNode newcurrent) {
        this.current = newcurrent;
    }

    public FavouritesNode getCurrent() {
        return current;
    }

    /**
     * SAX may split one element's text across several calls, so key and string text is appended
     * rather than replaced. Chunks are kept untrimmed; only whitespace-only chunks are dropped.
     * String text with no preceding key, or non-blank text inside any other element or outside all
     * elements, is a parse error.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        final String str = new String(ch, start, length);
        final String trimmed = str.trim();
        if (trimmed.length() == 0) {
            return;
        }

        final int l = elementStack.size();
        if (l == 0) {
            throw createParseError();
        } else {
            String prev = elementStack.get(l - 1);
            if (prev.equals(keyKey)) {
                if (pendingKey == null) {
                    pendingKey = str;
                } else {
                    pendingKey = pendingKey + str;
                }
            } else if (prev.equals(keyString)) {
                if (pendingKey == null) {
                    throw createParseError();
                }
                if (text == null) {
                    text = str;
                } else {
                    text = text + str;
                }
            } else if (trimmed.length() > 0) {
                throw createParseError();
            }
        }
    }

    /**
     * Counting runs before emitting so the listener gets the total of folders plus articles in
     * advance; for example, one folder holding two articles gives 3. Each root is emitted on its
     * own: CallbackException propagates, while any other failure is printed and skips only that
     * root.
     */
    @Override
    public void endDocument() throws SAXException {
        int folders = 0, articles = 0;
        for (FavouritesNode root : roots) {
            Pair<Integer, Integer> counters = root.countItems();
            folders += counters.first;
            articles += counters.second;
        }

        Log.d("shdd", hashCode() + "|\tXmlFavouritesLoader.endDocument; folders counter : '" + (folders) + "'; articles counter : '" + articles + "'");

        int ri = articles + folders;
        listener.setTotal(ri);

        for (FavouritesNode root : roots) {
            try {
                root.emit(new LinkedList<String>());
            } catch (BrandCallbacks.CallbackException ce) {
                throw ce;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing a dict moves current back to its parent, and closing a string stores the collected
     * text under pendingKey in the current node. The pop comes after these steps; popping an empty
     * stack is a parse error.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(keyDict)) {
            setCurrent(getCurrent().parent);
        } else if (qName.equals(keyString)) {
            putValue(this.pendingKey, this.text);
        }


        if (elementStack.size() > 0) {
            elementStack.remove(elementStack.size() - 1);
        } else {
            throw createParseError();
        }
    }

    /**
     * Element-specific handling runs before the nesting check and push. A dict clears pendingKey
     * after addNode has used it, so the first key inside starts fresh.
     */
    @Override
    public void startElement(String uri, String localName, String
            qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equals(keyArray)) {
            startList();
        } else if (qName.equals(keyDict)) {
            addNode();
            pendingKey = null;
        } else if (qName.equals(keyKey)) {
            pendingKey = null;
        } else if (qName.equals(keyString)) {
            text = null;
        }

        String prev = "";
        if (elementStack.size() > 0) {
            prev = elementStack.get(elementStack.size() - 1);
        }

        if (allowedChildren.get(prev).contains(qName)) {
            elementStack.add(qName);
        } else {
            throw createParseError();
        }
    }

    /**
     * One dict of the document: values holds its key/string pairs and children its named arrays of
     * nested dicts. childOrder records the order the lists were added, so lastChild returns the
     * one opened most recently.
     */
    protected class FavouritesNode {
        protected FavouritesNode parent;
        protected Map<String, String> values = new HashMap<>();
        private Map<String, List<FavouritesNode>> children = new HashMap<>();
        private LinkedList<String> childOrder = new LinkedList<>();

        public FavouritesNode(FavouritesNode parent) {
            this.parent = parent;
        }

        /**
         * Each array key may appear only once per dict; a repeat throws IllegalStateException.
         */
        public void addChildren(String key, ArrayList<FavouritesNode> value) {
            if (children.put(key, value) != null) {
                throw new IllegalStateException("Duplicates keys for Dict");
            }
            childOrder.add(key);
        }

        /**
         * The folder test comes first, so a node passing both tests is handled as a folder. A
         * folder reports itself with its ancestors' names as the path, then passes that path plus
         * its own name to every child. Key groups are visited in HashMap order, while each list
         * keeps document order. An article reports every found word under the path it was given. A
         * node that is neither emits nothing, including its children.
         */
        public void emit(LinkedList<String> path) throws Exception {
            if (isFolder()) {
                String name = values.get(keyName);
                listener.addFolder(name, path);
                LinkedList<String> nextPath = new LinkedList<>(path);
                nextPath.add(name);
                for (String key : children.keySet()) {
                    List<FavouritesNode> cs = children.get(key);
                    for (FavouritesNode c : cs) {
                        c.emit(nextPath);
                    }
                }
            } else if (isArticle()) {
                for (WordItem item : prepareLanguage(this)) {
                    listener.addWord(item, path);
                }
            }
        }

        public boolean isArticle() {
            return values.containsKey(keySortkey) && values.containsKey(keyText) && values.containsKey(keySpeechPart);
        }

        public boolean isFolder() {
            return values.containsKey(keyName) && values.containsKey(keyLanguage) && children.containsKey(keyElements);
        }

        /**
         * Recurses through every node, unlike emit. A node passing both tests counts once in each
         * column; for example, a folder with two article children returns (1, 2).
         */
        public Pair<Integer, Integer> countItems() {
            int folders = 0;
            int articles = 0;

            if (isArticle()) {
                articles = 1;
            }

            if (isFolder()) {
                folders = 1;
            }

            for (String key : children.keySet()) {
                List<FavouritesNode> cs = children.get(key);
                for (FavouritesNode c : cs) {
                    Pair<Integer, Integer> tmp = c.countItems();
                    folders = folders + tmp.first;
                    articles = articles + tmp.second;
                }
            }

            return new Pair<>(folders, articles);
        }

        /**
         * addNode calls this only inside an array, which startList has already registered on the
         * current node.
         */
        public List<FavouritesNode> lastChild() {
            return children.get(childOrder.getLast());
        }
    }
}
