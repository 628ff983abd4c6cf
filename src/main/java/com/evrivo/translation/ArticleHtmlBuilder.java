/*
 * Assembles the complete HTML page of one dictionary article from translation blocks.
 * startBuilding resets state and opens a fresh text buffer, consumeBlock collects blocks together
 * with the style indices, CSS classes, event handlers and flash-card links they use, and
 * endBuilding writes the page in order: head, CSS for the used styles only, scripts, optional
 * running heads, body through a renderer, and the closing tags. getResult then post-processes the
 * buffer into the final string. prepareWord must run before endBuilding, because it sets the
 * current word and its running-head neighbours, and the header, title and renderer steps all read
 * them. The nested ArticleLink class serializes navigation targets to a URI string and back, and
 * DotlessIStyles produces CSS that places accents over a dotless i.
 */
package com.evrivo.translation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.StreamUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.TranslateArgs;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.translation.block.ArticleEventBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.TableCellBlock;
import com.evrivo.translation.html.BaseRenderer;
import com.evrivo.translation.html.HtmlMarkupRenderer;
import com.evrivo.translation.session.TranslationSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the HTML page of a dictionary article from translation blocks.
 */
public class ArticleHtmlBuilder extends TranslationSession {

    /**
     * Holds the link model used to move between articles; the only state is inside the nested
     * ArticleLink.
     */
    public static class ArticleLinks {
        public static enum LinkType {
            ARTICLE, PATH, SCROLL, SMART_NAVIGATE_ARTICLE, ARTICLE_FROM_CROSS_REF
        }

        /**
         * An immutable navigation target (kind, list id, entry id, label) that round-trips through
         * a query-string URI so it can travel inside a Bundle.
         */
        public static class ArticleLink {
            public final LinkType kind;
            public final int listId;
            public final int entryId;
            public final String label;

            /**
             * Set only by the WordItem constructors; links rebuilt from a URI or from the
             * four-argument constructor keep it null.
             */
            public WordItem sourceItem = null;

            public ArticleLink(WordItem item) {
                this(item, LinkType.ARTICLE);
            }

            /**
             * Takes the real list id, the global id and the transcription from the item, so the
             * label is the transcription rather than the headword.
             */
            public ArticleLink(WordItem item, LinkType kind) {
                this.kind = kind;
                listId = item.getRealListId();
                entryId = item.getGlobalId();
                label = item.getTranscription();
                sourceItem = item;
            }

            public ArticleLink(LinkType kind, int listId, int entryId, String label) {
                this.kind = kind;
                this.listId = listId;
                this.entryId = entryId;
                this.label = label;
            }

            /**
             * Creates a Bundle when none is passed and stores the link under the
             * KEY_BUNDLE_URI_LINK key as its toUri string; fromBundle reads that same key back.
             */
            public static Bundle putIntoBundle(Bundle bundle, ArticleLink link) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("KEY_BUNDLE_URI_LINK", link.toUri());
                return bundle;
            }

            /**
             * Any missing parameter or unknown type name yields null rather than an exception:
             * parseInt(null) throws NumberFormatException, which is an IllegalArgumentException,
             * and so does valueOf with an unknown name, while valueOf(null) throws
             * NullPointerException.
             */
            public static ArticleLink parseUri(Uri uri) {
                String kind = uri.getQueryParameter("type");
                String listId = uri.getQueryParameter("listId");
                String entryId = uri.getQueryParameter("entryId");
                String label = uri.getQueryParameter("label");

                try {
                    return new ArticleLink(LinkType.valueOf(kind),
                            Integer.parseInt(listId), Integer.parseInt(entryId), label);
                } catch (IllegalArgumentException|NullPointerException e) {
                    return null;
                }
            }

            /**
             * Returns null on any failure, including a null bundle or a missing key, so callers
             * only need to check for null.
             */
            public static ArticleLink fromBundle(Bundle xs) {
                try {
                    final String s = xs.getString("KEY_BUNDLE_URI_LINK");
                    final Uri uri = Uri.parse(s);
                    final ArticleLink unsafe = ArticleLink.parseUri(uri);
                    return unsafe;
                } catch (Exception e) {
                    return null;
                }
            }

            public String toUri() {
                return String.format("additional-list-hierarchy://state/link?%s",
                        toString());
            }

            @Override
            public String toString() {
                // The label is inserted exactly as given; the parameter names must match the ones
                // parseUri queries.
                return String.format("type=%s&listId=%d&entryId=%d&label=%s", kind.toString(),
                        listId, entryId, label);
            }
        }
    }

    /**
     * isWordChar returns true for each of these characters before it consults the dictionary.
     */
    private static final char[] wordBreakChars = new char[]{
            '-', '\n',
            0x60C, // arabic comma
            0x61B, // arabic semicolon
            0x61E, // arabic triple dot punctuation
            0x61F  // arabic question mark
    };

    public static class DotlessIStyles {
        /**
         * Maps an accent character to a pair of forms, one for short lower-case base letters and
         * one for tall ones; in each form, first is what lookupDotlessGlyph returns and second is
         * stylesheet text that buildDotlessCss emits on older SDKs.
         */
        private static HashMap<Character, DotlessIPair> dotlessGlyphs = BrandSpecs.getInstance().getAccentStyles();
        /**
         * Lower-case letters that reach cap height, so an accent over them takes the upper-case
         * form.
         */
        private static Set<Character> ascenderLetters = new TreeSet<Character>();
        /**
         * Maps a combining accent to the precomposed i carrying that accent, which the generated
         * :before rule draws over a dotless i.
         */
        private static Map<Character, Character> accentReplacements = new TreeMap<Character, Character>();

        public static class DotlessIPair {
            public final Pair<String, String> lowerForm;
            public final Pair<String, String> upperForm;

            public DotlessIPair(Pair<String, String> lowerForm, Pair<String, String> upperForm) {
                this.lowerForm = lowerForm;
                this.upperForm = upperForm;
            }
        }

        static {
            ascenderLetters.add('d');
            ascenderLetters.add('f');
            ascenderLetters.add('h');
            ascenderLetters.add('k');
            ascenderLetters.add('l');
            ascenderLetters.add('t');

            accentReplacements.put('\u0300', '\u00EC'); //combining grave accent
            accentReplacements.put('\u0301', '\u00ED'); //combining acute accent
            accentReplacements.put('\u0302', '\u00EE'); //combining circumflex accent
            accentReplacements.put('\u0304', '\u012B'); //combining macron
            accentReplacements.put('\u0308', '\u00EF'); //combining diaeresis
            accentReplacements.put('\u030c', '\u01d0'); //combining caron
        }

        /**
         * Emits the brand's raw CSS for both forms only when the SDK level is at or below the
         * brand limit, and then always emits one absolutely positioned :before rule per accent
         * replacement. For example, U+0301 produces .dotlessI_301:before with its mapped character
         * as content, offset from the top by the brand's dotless offset.
         */
        static String buildDotlessCss() {
            StringBuilder sb = new StringBuilder();
            //only for older APIs
            if (Build.VERSION.SDK_INT <= BrandSpecs.getInstance().getSdkLimit()) {
                for (DotlessIPair pair : dotlessGlyphs.values()) {
                    sb.append(pair.lowerForm.second).append('\n');
                    sb.append(pair.upperForm.second).append('\n');
                }
            }
            for (Map.Entry<Character, Character> entry : accentReplacements.entrySet()) {
                sb.append(".dotlessI_").append(Integer.toHexString(entry.getKey()));
                sb.append(":before {content:'").append((char)entry.getValue().charValue());
                sb.append("';position:absolute;text-indent:0;left:0;right:0;"
                          + "top:").append(BrandSpecs.getInstance().getDotlessOffset())
                  .append(";text-align:center;}\n");
            }
            return sb.toString();
        }

        /**
         * Produces the class name without a leading dot; for U+0301 it gives dotlessI_301,
         * matching the selector written by buildDotlessCss.
         */
        public static String dotlessName(char c) {
            return "dotlessI_" + Integer.toHexString(c);
        }

        /**
         * @param accent
         * @param baseLetter
         * @return the CSS class name for the accent placed over the given base letter
         */
        public static String lookupDotlessGlyph(Character accent, Character baseLetter) {
            // Upper-case letters and the listed ascender letters both select the upper form; for
            // example, 'k' and 'K' use upperForm, while 'a' uses lowerForm.
            boolean upperCase;
            if (Character.isUpperCase(baseLetter)) {
                //upper-case letter
                upperCase = true;
            } else if (ascenderLetters.contains(baseLetter)) {
                //lower-case letter that has ascender
                upperCase = true;
            } else {
                //lower-case letter that does not have ascender
                upperCase = false;
            }

            // The accent must be a key of dotlessGlyphs (see hasDotless); otherwise get returns
            // null and the field access fails.
            return !upperCase
                    ? dotlessGlyphs.get(accent).lowerForm.first
                    : dotlessGlyphs.get(accent).upperForm.first;
        }

        /**
         * Checks the brand glyph map, which is a different map from the one isDotlessAccent
         * checks.
         */
        public static boolean hasDotless(Character character) {
            return dotlessGlyphs.containsKey(character);
        }

        public static boolean isDotlessAccent(Character item) {
            return accentReplacements.containsKey(item);
        }
    }

    /**
     * Width of the previous/next arrow in the running head, in density-independent pixels.
     */
    private static final int arrowWidth;
    /**
     * Height of the previous/next arrow in the running head, in density-independent pixels.
     */
    private static final int arrowHeight;

    static {
        // Converts the arrow bitmap's intrinsic pixel size into density-independent pixels; for
        // example, 48 px at density 2.0 gives 24. The next arrow is assumed to share the previous
        // arrow's size.
        final BitmapDrawable drawable = (BitmapDrawable) LaunchApplication.getAppResources()
                .getDrawable(R.drawable.running_heads_arrow_previous);
        final float density = LaunchApplication.getAppResources().getDisplayMetrics().density;

        arrowWidth  = Math.round(drawable.getIntrinsicWidth() / density);
        arrowHeight = Math.round(drawable.getIntrinsicHeight() / density);
    }

    /**
     * Opened only temporarily, in prepareWord, for words that come from favourites.
     */
    private final FavoritesStore storage;
    /**
     * Used for running heads, flashcards and background and foreground colors settings
     */
    private CoreController appState;
	private Context context;
    /**
     * Previous and next neighbours of the current word; prepareWord sets it, and endBuilding reads
     * it for the running heads.
     */
    private Pair<WordItem, WordItem> runningHeadItems;
    private boolean building;
    /**
     * Set once from the first dictionary seen and never refreshed, so later words keep the first
     * value; an absent name becomes an empty string, which disables the dictionary script and
     * event handlers in writeHeader.
     */
    private String dictionaryScript = null;
    /**
     * Snapshot taken in startBuilding; isWordChar depends on it, so it is null until the first
     * build starts.
     */
    private Dictionary dictionary;
    /**
     * When set, takes precedence over the application's default dictionary in getDictionary;
     * setDictionary never resets it to null.
     */
    private Dictionary overrideDictionary;

    /**
     * Indexed by style position: styleRules holds the CSS for every style, and usedStyles marks
     * the indices that blocks actually used, so endBuilding writes only those rules.
     */
    private SparseArray<String> styleRules = new SparseArray<String>();
    /**
     * Maps a block's cssId to its CSS body; the first entry for an id wins.
     */
    private SparseArray<String> classRules = new SparseArray<String>();
    private SparseBooleanArray usedStyles = new SparseBooleanArray();
    private TextSink htmlConsumer;
    private List<SldStyleInfo> styleInfos;
    /**
     * Blocks kept in arrival order for the renderer; mergeDotlessI appends to its tail.
     */
    private NodeChain outputBlocks;
    private BaseRenderer renderer;
    private BaseRenderer externalRenderer;
    private AdditionalHtmlInfo blockBuilder;
    /**
     * Text added through appendRaw; at the end of endBuilding it is placed between the
     * generated-styles markers.
     */
    private StringBuilder extraOutput = new StringBuilder();
    /**
     * Keyed by event index; toString renders key 1 as onload and key 2 as onresize and drops other
     * keys. TreeMap keeps the output in key order, so {1:"f()"} becomes  onload="f()" on the BODY
     * tag.
     */
    private Map<Integer, String> eventHandlers = new TreeMap<Integer, String>() {
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, String> entry : entrySet()) {
                String name = null;
                switch (entry.getKey()) {
                    case 1: name = "onload";  break;
                    case 2: name = "onresize"; break;
                }

                if (name != null) {
                    sb.append(' ').append(name).append("=\"").append(entry.getValue()).append('"');
                }
            }
            return sb.toString();
        }
    };

    private WordItem currentItem;

    /**
     * Takes the shared controller session when constructed, so later changes to the dictionaries
     * or current translation are read through it.
     */
    public ArticleHtmlBuilder(Context context) {
		this.context = context;
        appState = LaunchApplication.getInstance().getOrCreateSession();
        storage = new FavoritesStore(context);
    }

    /**
     * Returns the number of table cells written, not a width. Each side column writes two cells,
     * either arrow plus word or two placeholders, and a third column adds one centred empty cell,
     * so the result is 4 for two columns and 5 for three.
     */
    private int runningHeadsWidth(Pair<WordItem, WordItem> heads) {
        final int columns = BrandSpecs.getInstance().getRunningHeadColumns();
        if (columns < 2 || columns > 3) {
            throw new IllegalStateException("Running heads column count unsupported.");
        }
        // Percent widths: 50 per column for two columns and 33 for three; a filled side cell gives
        // 1% to its arrow and the rest to the word.
        final int baseWidth = (columns == 2) ? 50 : 33;
        int width = 0;
        int cellsWritten = 0;
        cellsWritten += buildHeadColumn(BrandSpecs.getInstance().isSoundEnabled() && heads != null
                ? heads.first : null, true, baseWidth);
        if (columns > 2) cellsWritten += buildHeadCell(null, null, baseWidth);
        width += cellsWritten;
        cellsWritten = 0;
        cellsWritten += buildHeadColumn(BrandSpecs.getInstance().isSoundEnabled() && heads != null
                ? heads.second : null, false, baseWidth);
        width += cellsWritten;

        return width;
    }

    /**
     * Writes an arrow cell before the word for the previous item, or after it for the next item,
     * and returns 1 or 2. A null item or null direction yields one centred cell with no link or
     * arrow.
     */
    private int buildHeadCell(WordItem item, Boolean isPrev, int width) {
        int cellsCreated = 0;
        final String link;
        final String arrowImageSrc;
        final String cssAlign;

        // Both link and image source stay null here; the later branches test the same condition,
        // so neither value is used when it is null.
        if (item == null || isPrev == null) {
            link = arrowImageSrc = null;
            cssAlign = "center";
        } else {
            final int listId = item.getRealListId();
            link = new Uri.Builder().scheme("link").appendPath(String.valueOf(listId))
                    .appendQueryParameter("swipe", isPrev ? "backward" : "forward")
                    .build().toString();
            // get resource image and insert it into cell
            final int res = isPrev ? R.drawable.running_heads_arrow_previous
                    : R.drawable.running_heads_arrow_next;
            final Bitmap imageBmp = BitmapFactory.decodeResource(context.getResources(), res);
            arrowImageSrc = "data:image/png;base64," + TranslationUtils.encodeBitmap(imageBmp);
            cssAlign = isPrev ? "left" : "right";
            // The arrow cell takes 1%, so the word cell gets the rest; for example, 50 becomes 49.
            width--;
        }

        // Previous arrow
        if (item != null && isPrev != null && isPrev) {
            // Navigation goes through the shdd-onclick attribute rather than href; only the word
            // cell uses a plain href.
            append("<td width='1%'>\n" +
                    "<a shdd-onclick=\"window.location='").append(link).append("'\">\n" +
                    "<img src='").append(arrowImageSrc).append("' border='0' " +
                    "style='-webkit-user-select:none;align:right;float:right;' " +
                    "width='").appendInt(arrowWidth).append("' height='").appendInt(arrowHeight).append("'/>\n" +
                    "</a>\n" +
                    "</td>");
            cellsCreated++;
        }

        // Here goes a word
        append("<td align='").append(cssAlign)
                .append("' width='").appendInt(width).append("%'>\n");
        if (item != null && isPrev != null) {
            append("<a href ='").append(link).append("'>");
        }

        // Called even for the empty middle cell, with null item and direction, so the brand
        // decides what an empty cell shows.
        append(BrandSpecs.getInstance().getRunningHeadHtml(this.currentItem, item, isPrev, cssAlign));

        if (item != null && isPrev != null) {
            append("</a>");
        }
        append("</td>");

        cellsCreated++;

        // Next arrow
        if (item != null && isPrev != null && !isPrev) {
            append("<td width='1%'>\n")
                    .append("<a shdd-onclick=\"window.location='").append(link).append("'\">\n")
                    .append("<img src='").append(arrowImageSrc)
                    .append("' border='0' style='-webkit-user-select:none;align:right;float:right;' " +
                            "width='").appendInt(arrowWidth).append("' height='").appendInt(arrowHeight).append("'/>\n")
                    .append("</a>\n")
                    .append("</td>");
            cellsCreated++;
        }

        return cellsCreated;
    }

    /**
     * A neighbour with no pages is treated as absent and gets placeholder cells instead.
     */
    private int buildHeadColumn(WordItem item, boolean isPrev, int baseWidth) {
        if (item != null && item.getPageCount() <= 0) {
            item = null;
        }
        return item != null
                ? buildHeadCell(item, isPrev, baseWidth)
                : writeEmptyCells(baseWidth);
    }

    /**
     * Filled lazily once per process and shared by all builders.
     */
    private static String cachedJs = null;

    /**
     * A read failure is rethrown as ExceptionInInitializerError, so a missing functions resource
     * fails loudly rather than producing a page without scripts.
     */
    public static String loadFunctionsScript() {
        if (cachedJs != null) {
            return cachedJs;
        }
        try {
            final Resources res = LaunchApplication.getInstance().getResources();
            cachedJs = StreamUtils.readLines(true,
                    res.openRawResource(R.raw.functions));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        return cachedJs;
    }

	/**
     * Get the dictionary label for the UI language
     */
    private String describeDictionary(Dictionary dictionary, Context context) {
        // Uses the header label in the language of the device context; buildRunningHeadsHtml uses
        // it as the title for reversed words.
        return dictionary.getHeader().getLabel(Language.fromContext(context), 3);
    }

    /**
     * Passes the generated-styles marker pair and the collected text to findSegment;
     * clearRunningHeads uses the same call with an empty string for its own markers.
     */
    private void insertGeneratedStyles(StringBuilder sb) {
        htmlConsumer.findSegment("<!-- BEGIN_GEN_STYLES -->",
                "<!-- END_GEN_STYLES -->",
                sb.toString());
    }

    /**
     * Returns true if running head was added, false otherwise
     */
    private boolean buildRunningHeadsRow(WordItem item, Pair<WordItem, WordItem> heads) {
        // Shows the heads when there is no dictionary set at all or when the brand allows them;
        // otherwise nothing is written and the result is false.
        boolean renderedHead = false;
        if (appState.getDictionaries() == null || BrandSpecs.getInstance().shouldShowRunningHeads(item, heads, appState)) {
            String backgroundColor = BrandSpecs.getInstance().getBackgroundColorHex();
            // The markers let clearRunningHeads remove this whole block later when no cells were
            // produced or the word asks for it.
            append("<!-- BEGIN_RUNNING_HEADS -->");

            append("<table");
            if (BrandSpecs.getInstance().isFloatingRunningHeads()) {
                append(" id='running_heads_floating_cntnr'");
            }
            append(" width='100%'");
            append(" style='");
            append(" background-color: ").append(backgroundColor).append(";");
            if (BrandSpecs.getInstance().isFloatingRunningHeads()) {
                append(" z-index: 100;");
                append(" position: fixed;");
                // Floating heads are pinned to the top or bottom edge and drawn above the content
                // at z-index 100.
                append(BrandSpecs.getInstance().isRunningHeadsAtBottom()
                        ? "bottom" : "top").append(": 0;");
                append(" left: 0;");
                append(" width: 100%;");
            }
            append("'");
            append(">\n");

            append("<tr>");
            int detectedColumnCount = addRunningHeads(item, heads);
            append("</tr>");

            final String subtitle = BrandSpecs.getInstance().getWordListName(item);
            // Translation direction
            if (subtitle != null) {
                // The subtitle row spans every cell written above, so it stays centred whether 4
                // or 5 cells were produced.
                append("<tr><td align='center' colspan='")
                        .append(Integer.toString(detectedColumnCount)).append("'>");
                writeHeadText(subtitle);
                append("</td></tr>");
            }
            append("</table>");

            // When the floating heads sit at the top, an invisible copy of the subtitle reserves
            // the same height, so the fixed table does not cover the start of the article.
            if (!BrandSpecs.getInstance().isRunningHeadsAtBottom()) {
                append("<br style='line-height: 105%; font-size: 16pt;'/>");
                if (BrandSpecs.getInstance().isFloatingRunningHeads() && subtitle != null) {
                    append("<center style='visibility: hidden;'>");
                    writeHeadText(subtitle);
                    append("</center>");
                }
            }
            append("<!-- END_RUNNING_HEADS -->");
            if (detectedColumnCount <= 0) {
                clearRunningHeads();
            }
            renderedHead = detectedColumnCount > 0;
        }
        return renderedHead;
    }

    private int addRunningHeads(WordItem item, Pair<WordItem, WordItem> heads) {
        // When swiping is not allowed, null heads are passed, so both sides get placeholder cells
        // and no links.
        final int headCells = runningHeadsWidth(item.getTranslateArgs().isSwipeAllow() ? heads : null);
        if (headCells > 0) {
            TranslateArgs args = item.getTranslateArgs();
            // Favourites get a query that also carries the favourite folders, so neighbours come
            // from those folders rather than from the dictionary list.
            WordPairQuery query = !args.isFromFavourites()
                    ? new WordPairQuery(heads)
                    :new WordPairQuery(heads, args.getFavouriteFolder());
            blockBuilder.setRunningHead(query);
        }
        return headCells;
    }

    /**
     * Only visible flash-card link blocks are collected; the list is read, extended and then
     * stored back.
     */
    private void collectFlashCardLink(BaseBlock block) {
        if (block.type == BaseBlock.BlockType.EBlockTypeFlashCardLink){
            if (((FlashCardLinkBlock)block).hidden == false) {
                List<FlashCardLinkBlock> blocksList = blockBuilder.getFlashCardLinks();
                blocksList.add((FlashCardLinkBlock) block);
                blockBuilder.setFlashCardLinks(blocksList);
            }
        }
    }

    public int getStyleHeight(int styleIdx) {
        return styleInfos.get(styleIdx).getStyleUsage();
    }

    public ArticleHtmlBuilder setTextScale(float scale) {
        htmlConsumer.appendFloat(scale);
        return this;
    }

    public ArticleHtmlBuilder appendText(CharSequence text, int start, int end) {
        htmlConsumer.appendRange(text, start, end);
        return this;
    }

    public ArticleHtmlBuilder addTagPair(String tag, String htmlFontTag) {
        htmlConsumer.appendEntry(tag, htmlFontTag);
        return this;
    }

    public void setDictionary(Dictionary dictionary) {
        if (dictionary != null) {
            overrideDictionary = dictionary;
        }
    }

    /**
     * Must run before endBuilding, because it fixes the current word and computes its neighbours
     * for the running heads.
     */
    public void prepareWord(Dictionary dictionary, WordItem currentItem) {
        this.currentItem = currentItem;
        if (dictionaryScript == null) {
            dictionaryScript = dictionary.getDictionaryName();
            if (dictionaryScript == null) {
                dictionaryScript = "";
            }
        }
        // Dictionary words take neighbours from the dictionary, while editable words get an empty
        // pair and so never show neighbour links.
        if (!this.currentItem.getTranslateArgs().isFromFavourites()) {
            if (!this.currentItem.isEditable()) {
                runningHeadItems = dictionary.getRunningHeadPair(this.currentItem);
            } else {
                runningHeadItems = new Pair<WordItem, WordItem>(null, null);
            }
        } else {
            // Opens the favourites store only when it was closed and releases it only in that
            // case, so a store that the caller already opened stays open.
            final boolean opened = !storage.isOpen();
            if (opened) storage.open();
            try {
                List<String> folders = this.currentItem.getTranslateArgs().getFavouriteFolder();
                runningHeadItems = SortedWordAdapter.findNeighbors(
                        dictionary, storage, folders, this.currentItem);
            } catch (Exception e) {
                // Any failure while searching favourites leaves an empty pair rather than
                // propagating.
                runningHeadItems = new Pair<WordItem, WordItem>(null, null);
            }
            if (opened) storage.release();
        }
    }

    /**
     * Prepares the word against whichever dictionary getDictionary currently returns.
     */
    public void buildHeadHtml(WordItem currentItem) {
        prepareWord(getDictionary(), currentItem);
    }

    public void setRenderer(BaseRenderer externalRenderer) {
        this.externalRenderer = externalRenderer;
    }

    /**
     * Text added here is not written immediately; endBuilding inserts it between the
     * generated-styles markers.
     */
    public void appendRaw(String s) {
        extraOutput.append(s);
    }

    public void setStyles(List<SldStyleInfo> styles) {
        setStylesWith(styles, getAppState().getDictionaries());
    }

    /**
     * Rebuilds all style rules from scratch and applies the brand highlight CSS to each style
     * first. Locale.ENGLISH keeps the index in ASCII digits, so style 2 always yields a rule
     * beginning .S2.
     */
    public void setStylesWith(List<SldStyleInfo> styles, DictionarySet dictionarySet) {
        this.styleInfos = styles;

        int styleCount = this.styleInfos.size();

        String highlightStyle = BrandSpecs.getInstance().getHighlightStyle(dictionarySet);
        styleRules.clear();
        for (int i = 0; i < styleCount; i++) {
            SldStyleInfo curStyle = styleInfos.get(i);
            curStyle.setExtraCss(highlightStyle);
            String styleRule = String.format(Locale.ENGLISH,
                    ".S%d %s\n", i, curStyle.toString());
            styleRules.put(i, styleRule);
        }
    }
    public void addTagWithAttributes(Map<String, String> map, String htmlName) {
        this.htmlConsumer.appendMap(map, htmlName);
    }

    /**
     * Listed break characters return true without a dictionary lookup; every other character is
     * decided by the dictionary captured in startBuilding.
     */
    public boolean isWordChar(char c) {
        for (char wordBreakChar : wordBreakChars) {
            if (wordBreakChar == c) return true;
        }

        return this.dictionary.isWordCharacter(c);
    }

    /**
     * Styles count as the same when their levels are equal, even when their other attributes
     * differ.
     */
    public boolean sameStyle(int curIndex, int lastIndex) {
        return styleInfos.get(curIndex).getLevel() == styleInfos.get(lastIndex).getLevel();
    }

    /**
     * True for a linkable textual block of a bookmarked word.
     */
    public boolean isVisibleBlock(BaseBlock block) {
        // Requires a textual block of the plain text type, a bookmarked current word and a block
        // that allows links.
        final boolean isTextVisible = (block.isTextual && block.type == BaseBlock.BlockType.BlockTypeText && currentItem.isBookmarked());
        return isTextVisible && block.allowLink;
    }

    /**
     * Returns the style's language value with its bytes swapped; consumeBlock stores it in
     * block.language.
     */
    public int getStyleSize(int styleIndex) {
        return DictionaryUtils.swapBytes(styleInfos.get(styleIndex).getLanguage());
    }

    public NodeChain getBlocks() {
        return outputBlocks;
    }

    public ArticleHtmlBuilder appendChar(char c) {
        htmlConsumer.appendChar(c);
        return this;
    }

    public ArticleHtmlBuilder append(String text) {
        htmlConsumer.appendText(text);
        return this;
    }

    /**
     * Writes the rest of the stylesheet, closes the STYLE element, emits the scripts unless the
     * word is recent, and opens BODY. endBuilding relies on it to close the style block that it
     * opened.
     */
    public void writeHeader(WordItem item) {
        // Dictionary script and event attributes are emitted only for non-recent words that have
        // both a non-empty script and at least one collected handler.
        boolean eventsSupported = !item.isRecent && !TextUtils.isEmpty(dictionaryScript)
                && !eventHandlers.isEmpty();

        append("SPAN.fs{font-size: 0px;}\n");
        // Set a background color for word to highlight
        if (item.isBookmarked()) {
            // For bookmarked words, the highlight colours the descendants of highlighted elements;
            // otherwise it colours the highlighted element itself.
            append("*[shdd-hl] * {")
                    .append("background-color:").append(BrandSpecs.getInstance().getHighlightColorHex()).append(";}\n");
        } else {
            append("*[shdd-hl] {")
                    .append("background-color:").append(BrandSpecs.getInstance().getHighlightColorHex()).append(";}\n");
        }
        // Borders for inner table cells
        append("#table_in td {\n")
                .append("\tborder:#000 thin solid;\n")
                .append("}\n");

        append("html{-webkit-text-size-adjust: none;}\n");

        append("br { font-size: " + SldStyleInfo.formatSize(
                SldStyleInfo.resolveSize(null, 0, true)) + "; }\n");

        append("div.line {\n   " +
                "display: inline;\n   " +
                "border-width: 6px 6px 6px 6px;\n" +
                "  position: relative;\n" +
                "  max-width: 100%\n" +
                "}\n\n");

        if (BrandSpecs.getInstance().getListStyle().equals(BrandSpecs.ListStyle.AsHtmlTable)) {
            append("table.list {border: 0; border-spacing: 0;}\n");
            append("td.bullet {text-align: left; vertical-align: baseline; "
                    + "padding: 0 0.5em 0 0; margin: 0; border: 0;}\n");
            append("td.listitem {text-align: left; vertical-align: baseline; "
                    + "padding: 0; margin: 0; border: 0;}\n");
        }

        append("span.small_space {font-size:2pt;}\n\n");
        append(".pr {position:relative;}\n");
        append("a {text-decoration:none;}\n");

        append(DotlessIStyles.buildDotlessCss());
        append("</style>\n"); //finishes style definition

        // Recent words get no scripts at all, so they neither scroll, navigate nor receive event
        // handlers.
        if (!item.isRecent) {
            append("<script language='javascript'>\n");
            if (item.hasHighlight()) {
                append("  window.onload = function(e) {\n")
                        .append("    Android.scrollToFirstHighLight(").append(String.valueOf(item.getDictionaryId()))
                        .append(",").append(String.valueOf(item.getGlobalId()))
                        .append(");\n")
                        .append(" }\n");
            } else {
                append("  window.scrollTo(0,0);\n");
            }

            // Defines g for cross-reference navigation; for dictionary id 7, g('Haus','de') opens
            // dict:/7?lang=de#Haus.
            append("  function g(w,l){window.location='dict:/' + ").appendInt(item.getDictionaryId()).
                    append(" + '?lang=' + l + '#' + w;}\n");
            append("  ").append(BrandSpecs.getInstance().getFooterText()).append("\n");
            append("</script>\n");
            append("<script language='javascript'>\n");
            String scripts = loadFunctionsScript();
            if (eventsSupported) {
                // Exact capacity for the marker, a newline, the script and another newline; the
                // replacement keeps the marker and inserts the dictionary script after it.
                final int requiredLength = "///// JS FROM SDC /////".length() + 1 +
                        dictionaryScript.length() + 1;

                StringBuilder sb = new StringBuilder(requiredLength);
                sb.append("///// JS FROM SDC /////");
                sb.append('\n').append(dictionaryScript).append('\n');
                scripts = scripts.replace("///// JS FROM SDC /////", sb.toString());
            }
            append(scripts);
            append("</script>\n");
        }

        // The HEAD element opened in endBuilding is closed here, so this method must run between
        // the style output and the body.
        append("</HEAD>\n<BODY");
        if (eventsSupported) {
            append(eventHandlers.toString());
        }

        if (!TextUtils.isEmpty(item.getTranscription())) {
            // The transcription is URL-encoded so that quotes and spaces cannot break the
            // attribute.
            append(" shdd-entry_label=\"" + URLEncoder.encode(item.getTranscription()) + "\"");
        }
        append(" style=\'background-color: transparent;\'>\n\n");
    }

    /**
     * Collects state from every block and then filters: interactive blocks and merged dotless
     * accents are not added to the output, while every other block gets decoded text, a language
     * and a style mark before it is queued. Always returns true.
     */
    @Override
	public boolean consumeBlock(BaseBlock block) {
		super.consumeBlock(block);

        collectFlashCardLink(block);

        // Only event blocks whose enabled flag is false are recorded; a later block with the same
        // index replaces the earlier label.
        if (block.type == BaseBlock.BlockType.EBlockTypeArticleEventHandler) {
            final ArticleEventBlock eventBlock = (ArticleEventBlock)block;
            if (!eventBlock.enabled) {
                eventHandlers.put(eventBlock.index, eventBlock.label);
            }
        }

		// Interactive blocks are not written into the HTML
		if(block.isInteractive()) return true;
		
		// merges a lone dotless-I accent into the previous block
		if (mergeDotlessI(block)) return true;

        //html characters process
        block.text = decodeHexEscapes(block.text);
        // Sets the block language from its style, so the style list must already be set before
        // blocks arrive.
        block.language = getStyleSize(block.styleIndex);
        usedStyles.put(block.styleIndex, true);
        // List blocks also mark their rowspan value as a used style index.
        if(block.type == BaseBlock.BlockType.EBlockList)
            usedStyles.put(((TableCellBlock)block).rowspan,true);
        //cache used styles
        if(block.isVisibleCss()) {
            // Records the CSS class only once per id, so the first block with a given cssId
            // defines its rule.
            if(classRules.get(block.cssId) == null)
                classRules.put(block.cssId,block.cssEntry);
        }

		outputBlocks.add(block);
		return true;
	}
	
	/**
	 * A block that is a single character with a brand dotless glyph is appended to the previous
	 * block's text instead of standing alone; this expects at least one earlier block.
	 */
	private boolean mergeDotlessI(BaseBlock block) {
		if (block.text != null
				&& block.text.length() == 1 
				&& DotlessIStyles.hasDotless(block.text.charAt(0))) {
            final BaseBlock tail = outputBlocks.getTail();
			tail.text += block.text;
			return true;
		} else {
			return false;
		}
	}

    public CoreController getAppState() {
        return appState;
    }

	public ArticleHtmlBuilder appendInt(int value) {
		htmlConsumer.appendInt(value);
		return this;
	}
	
	public AdditionalHtmlInfo getBlockBuilder() {
		return blockBuilder;
	}

	/**
	 * The colour is packed as RGBA with alpha in the low byte. 0x336699FF writes #336699, alpha 0
	 * writes transparent, and 0x33669980 writes rgba(51,102,153,) with 128/255 passed to
	 * setTextScale between the last comma and the closing parenthesis.
	 */
	public ArticleHtmlBuilder appendColor(int hexColor) {
        final int alpha = hexColor & 0xff;
		return alpha == 0? append("transparent")
                : alpha == 255? appendChar('#').append(String.format("%06X", (hexColor >> 8) & 0xFFFFFF))
                : append("rgba(").appendInt((hexColor >> 24) & 0xff).appendChar(',')
        .appendInt((hexColor >> 16) & 0xff).appendChar(',').appendInt((hexColor >> 8) & 0xff).appendChar(',')
                .setTextScale((hexColor & 0xff)/255f).appendChar(')');
	}
	
	public DictionarySet getSettings() {
		return appState.getDictionaries();
	}

	public String cssClassName(int id) {
		return "C" + Integer.toString(id);
	}
	
	public Pair<WordItem, WordItem> getRunningHeadItems() {
		return runningHeadItems;
	}

	public ArticleHtmlBuilder removeLast(int spacing) {
		htmlConsumer.setPosition(spacing);
		return this;
	}

    public Context getContext() {
		return context;
	}

    /**
     * Copies the dictionary's styles and rebuilds the rules against the application's dictionary
     * set.
     */
    public void loadStylesFromDictionary() {
        List<SldStyleInfo> styleList = new ArrayList<SldStyleInfo>(getDictionary().getStyles());
        setStyles(styleList);
    }

    /**
     * Order matters: reset sets the buffer to null, so the new buffer must be created after it.
     * The dictionary snapshot and all per-page collections are renewed here, but the style rules,
     * current word and dictionary script are kept.
     */
    @Override
	public TranslationSession startBuilding() {
        building = true;
        reset();
        usedStyles.clear();
        classRules.clear();
		htmlConsumer = new StringTextBuffer();
        this.outputBlocks = new NodeChain();
        this.dictionary = getDictionary();
        blockBuilder = new AdditionalHtmlInfo();
        extraOutput = new StringBuilder();
        eventHandlers.clear();
		return this;
	}

    /**
     * Writes the whole page into the buffer in one pass. Because it appends on each call, a second
     * call without startBuilding adds a second page to the same buffer.
     */
    @Override
    public TranslationSession endBuilding() {

		// Without startBuilding there is no buffer; this only logs, and getResult then returns
		// null.
		if (htmlConsumer == null) {
            Log.e("shdd", this.hashCode() + "|\tHTMLBuilder.endBuilding; Illegal state: htmlConsumer == null");
		} else {
            append("<HTML>\n<HEAD>\n");
            append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>\n");

            // With reflow on, pinch zoom may range from 0.1 to 3.0; otherwise the scale is locked
            // at 1.0.
            boolean reflow = BrandSpecs.getInstance().getReflowMode() != BrandSpecs.ReflowMode.OFF;
            String scale = reflow ? "3.0" : "1.0";
            String minScale = reflow ? "0.1" : "1.0";

            append(String.format("<meta name='viewport' content='initial-scale=1.0, maximum-scale=%s, minimum-scale=%s'>", scale, minScale) + '\n');
            append("<STYLE type=\"text/css\" media=\"screen\">\n");
            append(FontHelper.hasStyle(FontHelper.TextStyle.ARTICLE_BODY)
                    ? FontHelper.getStyleCss(FontHelper.TextStyle.ARTICLE_BODY)
                    : FontManager.buildFontFaceStyles(SldStyleInfo.FontName.values()));
            if (FontHelper.hasStyle(FontHelper.TextStyle.ARTICLE_BODY)) {
                append("\n").append(FontHelper.getStyleValue(FontHelper.TextStyle.ARTICLE_BODY)).append("\n");
            }
            append("\nbody{font-size:" + BrandSpecs.getInstance().getBodyFontSize() + "px;}\n");
            append("\n");

            // Emits only the rules for style indices that consumeBlock marked, in ascending index
            // order.
            for (int i = 0; i < usedStyles.size(); i++) {
                append(styleRules.get(usedStyles.keyAt(i)));
            }
            for (int i = 0; i < classRules.size(); i++) {
                append("." + cssClassName(classRules.keyAt(i)) + " {" + classRules.valueAt(i) + "}\n");
            }
            append("\n");
            append(".INPUT {\r\n" +
                    " color: green;\r\n" +
                    " background-color: #ff0000;        \r\n" +
                    "}");
            //generated styles insert point (usually empty at preliminary stage)
            append("<!-- BEGIN_GEN_STYLES -->");
            append("<!-- END_GEN_STYLES -->");
            // Closes the STYLE element opened above, emits the scripts and opens BODY, so
            // everything after this line is body content.
            writeHeader(currentItem);
            // end STYLES

            // Running heads on the top
            if (BrandSpecs.getInstance().isRunningHeadsEnabled() && !BrandSpecs.getInstance().isRunningHeadsAtBottom()) {
                // Top heads go right after BODY opens and before any article text.
                boolean rhRendered = buildRunningHeadsRow(currentItem, runningHeadItems);
                Log.w("shdd", "running heads added: "+rhRendered);
            }
            // Reversed words get the dictionary label as a bold title, but only when at least one
            // style was used.
            if ( currentItem.isReversed() && usedStyles.size() > 0 ) {
                writeTitleTable(buildRunningHeadsHtml());
            }
            // Without an external renderer, the HTML renderer writes the collected blocks back
            // into this builder; flash cards are rendered for editable words that have them, and
            // an empty list for locked favourites.
            if (this.externalRenderer == null) {
                // Engine renders the HTML body itself
                renderer = new HtmlMarkupRenderer(this, outputBlocks);
                renderer.start();
                if (currentItem.isEditable() && currentItem.getFlashCardItems() != null) {
                    renderer.renderFlashCards(new ArrayList<>(currentItem.getFlashCardItems()));
                } else if (currentItem.getTranslateArgs().isFromFavourites() && !TextUtils.isEmpty(currentItem.getLockStatus())) {
                    renderer.renderFlashCards(new ArrayList<>());
                }
                renderer.finish();
            } else {
                externalRenderer.setTranslation(outputBlocks);
                externalRenderer.start();
                externalRenderer.finish();
            }

            // Running heads on the bottom
            if (BrandSpecs.getInstance().isRunningHeadsEnabled() && BrandSpecs.getInstance().isRunningHeadsAtBottom()) {
                // Bottom floating heads get a spacer div the height of the text size, so the last
                // line is not hidden behind the fixed row.
                boolean rhRendered = buildRunningHeadsRow(currentItem, runningHeadItems);
                if (rhRendered && BrandSpecs.getInstance().isFloatingRunningHeads()) {
                    append("<br/><div style='-webkit-user-select:none; height:"
                            + BrandSpecs.getInstance().getTextSizeSpec()
                            + ";'></div>");
                }
            }
            // Clear running heads
            if (currentItem.shouldClearRunningHeads()) {
                // Removes the running-heads block between its markers, even when it was just
                // written.
                clearRunningHeads();
            }
            if (currentItem.isSwipeable()) {
                append(BrandSpecs.getInstance().getWordSubtitle(currentItem));
            }

            // Extra output is placed between the generated-styles markers written in the head, not
            // at this point of the page.
            if (extraOutput.length() > 0) {
                insertGeneratedStyles(extraOutput);
            }
            append("</BODY>\n" +
                    "</HTML>");
            building = false;
        }
        return this;
    }

    /**
     * Finishes the page and returns the processed text in one call.
     */
    public String getHtml() {
        return ((ArticleHtmlBuilder)endBuilding()).getResult();
    }

    /**
     * Marks stress signs first and then lets the brand post-process the HTML; returns null when no
     * buffer exists.
     */
    @Override
    public String getResult() {
        return htmlConsumer != null
                ? BrandSpecs.getInstance().postProcessHtml(TextFormatter.wrapStressMarks(htmlConsumer.getText().toString(), true))
                : null;
    }

    public WordItem getCurrentWord() {
        return currentItem;
    }

    /**
     * The override set through setDictionary wins; otherwise the controller's default dictionary
     * is used.
     */
    public Dictionary getDictionary() {
        return overrideDictionary == null ? appState.getDefaultDictionary() : overrideDictionary;
    }

    public TranslationView getConfig () { return appState.getCurrentTranslation(); }

    /**
     * True when there is no current translation or when it is interactive.
     */
    public boolean isDisabled () {
        return getConfig() == null || getConfig().interactive;
    }

    public String getHeadword() {
        return getCurrentWord().getHeadword();
    }

    @Override
    public SpannableStringBuilder getSpannable() {
        return null;
    }

    /**
     * Finishes any active renderer and drops the buffer, so after this getResult returns null
     * until startBuilding creates a new one.
     */
    @Override
    public void reset() {
        super.reset();
        if (renderer != null) {
            renderer.finish();
            renderer = null;
        }
        if (htmlConsumer != null) {
            htmlConsumer = new StringTextBuffer();
            htmlConsumer = null;
        }
    }

    /**
     * Always writes two cells matching a filled column: a spacer 2 px wider than the arrow, then
     * the remaining width; for a base of 50 that is 1% and 49%.
     */
    private int writeEmptyCells(int cellWidth) {
        append("<td width='1%'><span style='display: inline-block; width: ")
                .appendInt(arrowWidth + 2).append("px;'>&nbsp;</span></td>");
        append("<td width='").appendInt(cellWidth - 1).append("%'>&nbsp;</td>");

        return 2;
    }

    /**
     * Writes the subtitle in the brand's translation colour at a fixed 16pt, with text size
     * adjustment pinned to 100%.
     */
    private void writeHeadText(String subtitle) {
        append("<span style='")
                .append("color:")
                .append(BrandSpecs.getInstance().getTranslationColor(false))
                .append("; font-style:normal; line-height: 105%; font-size: 16pt; -webkit-text-size-adjust : 100%;' align='center' valign='center' >");

        append(subtitle);
        append("</span>");
    }

    /**
     * Writes a full-width single-cell table with the bold centred title, followed by a small
     * spacer line.
     */
    private void writeTitleTable(String title) {
        append("<table style='float:center; text-align:center; padding:6px;' width='100%' cellpadding='0' cellspacing='0'>\n");
        append("<tr>\n");
        append("<td>\n");
        append("<div align='center' style='font-weight:bold;'>");
        append(title);
        append("</div>\n");
        append("</td>\n");
        append("</tr>\n");
        append("</table>\n");

        append("<span class=\"small_space\"><BR></span>\n"); // extra space line
    }

    /**
     * Passes an empty string for the running-heads marker pair, removing the heads from the page.
     */
    private void clearRunningHeads() {
        htmlConsumer.findSegment("<!-- BEGIN_RUNNING_HEADS -->", "<!-- END_RUNNING_HEADS -->", "");
    }

    /**
     * Despite its name, returns only the dictionary's label in the UI language, used as the title
     * for reversed words.
     */
    private String buildRunningHeadsHtml() {
        return describeDictionary(getDictionary(), getContext());
    }
}
