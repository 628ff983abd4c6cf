/*
 * Renders the inflection tables of the current word as a standalone HTML page. buildMorphoHtml
 * gathers the distinct detail tags of the word's entry forms and asks the brand dictionary slot's
 * morphology cache for the forms of each tag. It then raises columnCount to the widest table, and
 * buildHtml writes a head with generated styles plus one table in which each tag gets a title row,
 * optional form-name rows and one row per item. hasInflections is a static check that the same
 * cache has forms for at least one tag; it also stores the looked-up entry on the word.
 */
package com.evrivo.translation;

import android.util.Pair;

import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.LookupManager;
import com.evrivo.core.SearchResult;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.MorphoForm;
import com.evrivo.morphology.BaseForm;
import com.evrivo.wrappers.morpho.MorphoWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public class MorphoHtmlBuilder {

    /**
     * Width of the widest table, 2 or 3, used for every full-width colspan; it starts at 0 and
     * buildMorphoHtml only ever raises it, so a reused instance keeps the largest count from
     * earlier calls.
     */
    private int columnCount;

    /**
     * Writes one block per tag in list order, with a separator row between blocks but not after
     * the last; for three tags, separators follow blocks 0 and 1.
     */
    private String buildHtml(String headword, LinkedList<Pair<String, ArrayList<MorphoForm>>> morphoForms) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        appendStyles(sb);
        sb.append("<body>");
        sb.append("<table border='0' cellpadding='0' cellspacing='0' style='width:100%;'>");

        int c = morphoForms.size();
        for (int i = 0; i < c; i++) {
            Pair<String, ArrayList<MorphoForm>> pair = morphoForms.get(i);
            String variant = pair.first;
            ArrayList<MorphoForm> forms = pair.second;
            appendFormBlock(sb, headword, variant, forms);
            if (i < (c - 1)) {
                appendSeparatorRow(sb);
            }
        }

        sb.append("</table>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    private void appendSeparatorRow(StringBuilder sb) {
        // Full-width spacer row whose height comes from the .sep rule in appendStyles.
        sb.append("<tr><td colspan='" + columnCount + "'>");
        sb.append("<div class='sep'></div>");
        sb.append("</td></tr>");
    }

    /**
     * Newlines become <br/>, the two characters rejected by isAllowedChar are dropped, and
     * printable ASCII from 32 to 125 is copied except '<', '=' and '>'. Every other character is
     * written as '&#' plus its decimal code, so '<' becomes &#60 and a tab becomes &#9.
     */
    private void appendEscapedText(StringBuilder sb, String str) {
        for (char c : str.toCharArray()) {
            if (c == '\n') {
                sb.append("<br/>");
            } else if (isAllowedChar(c)) {
                if ((c >= 32 && c < 60) || (c > 62 && c <= 125)) {
                    sb.append(c);
                } else {
                    sb.append("&#" + ((int) c));
                }
            }
        }
    }

    /**
     * Each kept character of both the stress-wrapped headword and the tag name is written as a
     * numeric reference, so neither is copied literally into the markup.
     */
    private void appendHeadwordRow(StringBuilder sb, String headword, String variant) {
        sb.append("<tr><td colspan='" + columnCount + "'>");
        sb.append("<div class='title'>");
        sb.append("<span class='headword'>");
        for (char c : TextFormatter.wrapStressMarks(headword, false).toCharArray()) {
            if (isAllowedChar(c)) {
                sb.append("&#" + (int) c);
            }
        }
        sb.append("</span>");
        sb.append("<br/>");
        sb.append("<span class='headword part'>");
        for (char c : variant.toCharArray()) {
            if (isAllowedChar(c)) {
                sb.append("&#" + (int) c);
            }
        }
        sb.append("</span>");
        sb.append("</div>");
        sb.append("</td></tr>");
    }

    /**
     * Writes one tag's title row, then for each form an optional name row and one row per
     * non-blank item.
     */
    private void appendFormBlock(StringBuilder sb, String headword, String variant, ArrayList<MorphoForm> forms) {
        appendHeadwordRow(sb, headword, variant);

        for (MorphoForm form : forms) {
            ArrayList<MorphoForm.MorphoFormItem> items = form.items;
            // Local count that shadows the field: 3 when the first item has a non-empty q, else 2,
            // also for an empty item list; comparing it with the field decides whether the first
            // cell must widen.
            int columnCount = items.isEmpty() ? 2
                    : items.get(0).q.length() != 0 ? 3
                    : 2;

            // Forms with an empty name get no name row.
            if (form.name.length() > 0) {
                sb.append("<tr bgcolor='#e8e8e8'>");
                sb.append("<td colspan='" + this.columnCount + "'>");
                sb.append("<div class='text part form'>");
                for (char c : form.name.toCharArray()) {
                    if (isAllowedChar(c)) {
                        sb.append("&#" + (int) c);
                    }
                }
                sb.append("</div>");
                sb.append("</td>");
                sb.append("</tr>");
            }

            int c = items.size();
            for (int i = 0; i < c; i++) {
                MorphoForm.MorphoFormItem item = items.get(i);
                boolean empty1 = item.q.trim().length() == 0;
                boolean empty2 = item.w.trim().length() == 0;
                // Rows appear only when q or w has non-blank text; text in s alone does not
                // produce a row.
                if (!empty1 || !empty2) {
                    sb.append("<tr valign='middle' bgcolor='#f8f8f8'>");
                    String textAlign = BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT_AND_RIGHT ? "justify" : "left";
                    // When this form has fewer columns than the widest table, the s cell spans
                    // columnCount - 1 so the row stays full width; a field of 3 and a local count
                    // of 2 give colspan='2' followed by one w cell.
                    sb.append("<td " + (columnCount < this.columnCount ? ("colspan='" + (this.columnCount - 1) + "' ") : "") + "align='" + textAlign + "'>");
                    sb.append("<span class='column1'>");
                    appendEscapedText(sb, item.s);
                    sb.append("</span>");
                    sb.append("</td>");

                    // The q cell exists only in three-column forms.
                    if (columnCount > 2) {
                        sb.append("<td align='" + textAlign + "'>");
                        sb.append("<span class='column2'>");
                        appendEscapedText(sb, item.q);
                        sb.append("</span>");
                        sb.append("</td>");
                    }

                    sb.append("<td align='" + textAlign + "'>");
                    // Items flagged same also get the red class.
                    sb.append("<span class='column3" + (item.same ? " red" : "") + "'>");
                    appendEscapedText(sb, item.w);
                    sb.append("</span>");
                    sb.append("</td>");

                    sb.append("</tr>");

                    // A thin divider follows each shown row unless it is the form's last item.
                    if (i < (c - 1)) {
                        sb.append("<tr><td colspan='" + this.columnCount + "'><div class='part_sep'></div></td></tr>");
                    }
                }
            }
        }
    }

    private boolean isAllowedChar(char ch) {
        // Rejects exactly two code points; every other char passes.
        return '\u032d' != ch && '\u032c' != ch;
    }

    /**
     * Checks whether the morphology base holds inflection tables for the current word.
     */
    public static boolean hasInflections(Dictionary dictionary, WordItem currentWord) {
        // Nothing is reported unless the slot for the brand dictionary key exists and the headword
        // has an entry.
        LookupManager.LookupSlot slot = dictionary.getSlot(BrandSpecs.getInstance().getDictionaryKey());
        if (slot != null && dictionary.findEntry(currentWord.getHeadword(), false, false) != null) {
            // Replaces the word's entry with the lookup restricted to the brand dictionary key;
            // the tag scan below reads that entry, which may be null.
            currentWord.setEntry(dictionary.findEntry(currentWord.getHeadword(), BrandSpecs.getInstance().getDictionaryKey(), false));
            MorphoWrapper cache = slot.getCache();
            Language language = slot.getCache().getSource();
            switch (language) {
                // German, Italian and Dutch sources always report no inflections.
                case German:
                case Italian:
                case Dutch:
                    return false;
                default:
                    // Tags from all forms are merged into a set so each is queried once, and the
                    // first tag with a non-empty form list returns true.
                    HashSet<String> contractTags = new HashSet<String>();
                    SearchResult entry = currentWord.getEntry();
                    if (entry != null) {
                        BaseForm[] morphoForms = entry.forms;
                        for (BaseForm morphoVariants : morphoForms) {
                            Collections.addAll(contractTags, morphoVariants.details);
                        }
                        for (String contractTag : contractTags) {
                            if (!cache.getMorphoForms(TextFormatter.wrapStressMarks(currentWord.getHeadword(), false), contractTag).isEmpty()) {
                                return true;
                            }
                        }
                    }
            }
        }
        return false;
    }

    private void appendStyles(StringBuilder html) {
        // Writes the encoding and fixed-scale viewport meta tags, the font-face rules from
        // FontManager, then the classes used by the table.
        html.append("<head>");
        html.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
        html.append("<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0'>");
        html.append("<style type='text/css'>");
        html.append(FontManager.buildFontFaceStyles(null));
        FontManager.FontInfo fontInfo = BrandSpecs.getInstance().getFontInfo(null, false, false, true);
        String bodyStyle = "body { margin:0; padding:0; background-color:transparent; font-size:12pt; ttf}";
        String fontFamily = fontInfo != null ? fontInfo.familyName : null;
        // The ttf placeholder becomes a font-family declaration when the brand font has a family
        // name and is removed otherwise.
        html.append(bodyStyle.replace("ttf", fontFamily == null ? "" :
                "font-family:'" + fontFamily + "';"));

        html.append(".title {");
        html.append("  border-top: 1px solid #e8e8e8; border-bottom: 1px solid #e8e8e8; ");
        html.append("  max-width: 100%;");
        html.append("  padding: " + 6 + "px " + 10 + "px " + 6 + "px " + 10 + "px;");
        html.append("  font: bold 12pt Droid, sanserif, sans;");
        html.append("  text-align: center;");
        html.append("  clear: both;");
        html.append("  background: #f2f2f2;");
        html.append("}");

        // Font sizes are percentages of SearchSettings.getBlockSize(), rounded up; for a block
        // size of 15, the 0.85 factor gives 12.75, written as 13%.
        int textSizeHeadword = (int) Math.ceil(SearchSettings.getBlockSize() * 0.8);
        int textSizeForm = (int) Math.ceil(SearchSettings.getBlockSize() * 0.85);
        int textSizeHeadwordPart = (int) Math.ceil(SearchSettings.getBlockSize() * 0.9);
        int textSizeReduced = (int) Math.ceil(SearchSettings.getBlockSize() * 0.95);
        int textSizeCurrent = SearchSettings.getBlockSize();
        int textSizeEnlarged = (int) Math.ceil(SearchSettings.getBlockSize() * 1.05);
        int textSizeHeader = (int) Math.ceil(SearchSettings.getBlockSize() * 1.2);

        html.append(".headword {");
        html.append(" font-weight: bold; font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeHeader).append("%;");
        html.append(" color: #3d3d3d;");
        html.append("}");

        html.append(".headword.part {");
        html.append(" font-weight: bold; font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeHeadwordPart).append("%;");
        html.append(" padding-top:6px;");
        html.append(" color:#5b5b5b;");
        html.append("}");

        html.append(".text.part.form {");
        html.append(" padding:4px 10px 4px 10px;");
        String textAlign = BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT_AND_RIGHT ? "justify" : "left";
        html.append("\ttext-align: ").append(textAlign).append(";");
        html.append(" font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeForm).append("%;");
        html.append(" color: #7b7b7b;");
        html.append("}");

        html.append(".column1 {");
        html.append(" display:inline-block;");
        html.append(" font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeHeadword).append("%;");
        html.append(" padding-top:3px; padding-bottom:3px;");
        html.append(" padding-left:4px; padding-right:2px;");
        html.append(" margin-left:6px;");
        html.append(" word-wrap:break-word;");
        html.append(" color: #4f4f4f;");
        html.append("}");

        html.append(".column2 {");
        html.append(" display:inline-block;");
        html.append(" font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeForm).append("%;");
        html.append(" padding-top:3px; padding-bottom:3px;");
        html.append(" padding-left:3px; padding-right:2px;");
        html.append(" word-wrap:break-word;");
        html.append(" color: #070707;");
        html.append("}");

        html.append(".column3 {");
        html.append(" display:inline-block;");
        html.append(" font-weight: bold; font-family: 'DejaVu Sans';");
        html.append(" font-size: ").append(textSizeForm).append("%;");
        html.append(" padding-top:3px; padding-bottom:3px;");
        html.append(" padding-left:3px; padding-right:4px;");
        html.append(" margin-right:3px;");
        html.append(" word-wrap:break-word;");
        html.append(" color: #3f3f3f;");
        html.append("}");

        html.append(".red { color:red; }");

        // Separator height is a tenth of the block size in pixels, truncated, so a block size of
        // 15 gives 1px.
        html.append(".sep { height:" + ((int) (textSizeCurrent * 0.1)) + "px; }");
        html.append(".part_sep { background:#dfdfdf; height:1px; }");

        html.append("</style>");
        html.append("</head>");

    }

    /**
     * Expects the word's entry to be set with at least one form, since forms[0] is read without a
     * check.
     */
    public String buildMorphoHtml(WordItem currentWord, Dictionary dictionary) {
        String headword;
        {
            // The title uses the entry's form when there is exactly one and it differs from the
            // headword ignoring case; with more forms the headword is kept, and the lookups below
            // always use getHeadword.
            String headword1 = currentWord.getEntry().forms.length <= 1
                    && !currentWord.getHeadword().equalsIgnoreCase(currentWord.getEntry().forms[0].form) ?
                    currentWord.getEntry().forms[0].form : currentWord.getHeadword();
            headword = headword1;
        }
        LinkedList<String> forms = new LinkedList<String>();
        // Collects detail tags in first-seen order without duplicates, so each table appears once.
        for (BaseForm entryForm : currentWord.getEntry().forms) {
            for (String variant : entryForm.details) {
                if (forms.contains(variant)) {
                    continue;
                }
                forms.add(variant);
            }
        }
        LinkedList<Pair<String, ArrayList<MorphoForm>>> morphoForms = new LinkedList<Pair<String, ArrayList<MorphoForm>>>();
        for (String form : forms) {
            MorphoWrapper cache = dictionary.getSlot(BrandSpecs.getInstance().getDictionaryKey()).getCache();
            // Each tag's forms come from the brand slot's morphology cache, keyed by the
            // stress-wrapped headword.
            ArrayList<MorphoForm> filteredForms = cache.getMorphoForms(TextFormatter.wrapStressMarks(currentWord.getHeadword(), false), form);
            morphoForms.add(new Pair<String, ArrayList<MorphoForm>>(form, filteredForms));
        }

        int itemCount = morphoForms.size();
        // Raises columnCount to the widest form of any tag so all colspans written by buildHtml
        // agree.
        for (int i = 0; i < itemCount; i++) {
            Pair<String, ArrayList<MorphoForm>> pair = morphoForms.get(i);
            ArrayList<MorphoForm> forms1 = pair.second;
            for (MorphoForm morphoForm : forms1) {
                ArrayList<MorphoForm.MorphoFormItem> items = morphoForm.items;
                int columnCount1 = items.isEmpty() ? 2
                        : items.get(0).q.length() != 0 ? 3
                        : 2;
                this.columnCount = Math.max(this.columnCount, columnCount1);
            }
        }
        return buildHtml(headword, morphoForms);
    }

}
