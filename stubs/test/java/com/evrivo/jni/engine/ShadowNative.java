// Stand-in for the native dictionary engine (libnative_engine.so): a Robolectric shadow of Native over a plain data file.
package com.evrivo.jni.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data file ("sdc" in this build) is UTF-8 text, one item a line, words separated by one space:
 * <pre>
 * SDC1                        magic, first line
 * id DEEN                     dictionary id, 4 ASCII chars
 * style germ b                a style (numbered from 0 in order): FourCC language, b bold, i italic, n normal
 * list 1 germ engl Name       a word list: type in hex (1 dictionary), FourCC from, FourCC to, name
 * w Guten Tag                 an entry of the last list (entries of a dictionary list sorted ignoring case)
 * v der                       the entry's next field (variant 1, 2, ...); "v" alone is an empty field
 * s 0                         the entry's sound number
 * p 1                         the entry's picture number
 * {                           the entries up to the matching "}" are the children of the last entry (a catalog)
 * t 1 Good afternoon          an article paragraph: style number, text
 * l 1 Hallo                   an article paragraph linking to that headword of the same list
 * pcm 0 8000 1280             sound 0 at 8000 Hz: the next 1280 bytes are 16-bit little-endian mono PCM, then a newline
 * png 1 90                    picture 1: the next 90 bytes are a PNG image, then a newline
 * end                         the end of the data: what follows is not read (files opened with length 0 run to the end)
 * </pre>
 * A FourCC shorter than 4 chars is padded with spaces. The article of a dictionary list (type 1) starts with its
 * headword in style 0. Global indexes number the entries of all lists in file order, children after their parent.
 * A wildcard search (* any text, ? one char; the query matches the start of any word of a headword) adds a list
 * of the entries found after the file's lists; its links lead into the list searched.
 */
@Implements(Native.class)
public class ShadowNative {

    private static class Entry {
        String word;
        List<String> fields = new ArrayList<String>();
        int sound = -1;
        int picture = -1;
        int global;
        LinkedList<Integer> path = new LinkedList<Integer>();
        List<Entry> children = new ArrayList<Entry>();
        List<String[]> lines = new ArrayList<String[]>();
    }

    private static class WordList {
        int type;
        String from;
        String to;
        String name;
        int offset;
        int source;
        List<Entry> entries = new ArrayList<Entry>();
        List<Entry> all = new ArrayList<Entry>();
    }

    @RealObject
    private Native real;

    private String id;
    private List<WordList> lists;
    private List<TreeMap> styles;
    private Map<Integer, byte[]> sounds;
    private Map<Integer, Integer> rates;
    private Map<Integer, byte[]> pictures;
    private int list;
    private Entry catalog;
    private int current;
    private int globals;

    @Implementation
    protected int open(String path, int handle, long offset, long length) {
        try {
            return parse(read(path, offset, length)) ? 0 : 2;
        } catch (IOException e) {
            return 1;
        }
    }

    /** The bytes of a component inside its file: from offset, length bytes or (0) up to the end. */
    public static byte[] read(String path, long offset, long length) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] data = new byte[(int) (length > 0 ? length : file.length() - offset)];
            file.seek(offset);
            file.readFully(data);
            return data;
        } finally {
            file.close();
        }
    }

    private boolean parse(byte[] data) {
        lists = new ArrayList<WordList>();
        styles = new ArrayList<TreeMap>();
        sounds = new HashMap<Integer, byte[]>();
        rates = new HashMap<Integer, Integer>();
        pictures = new HashMap<Integer, byte[]>();
        list = 0;
        catalog = null;
        current = -1;
        WordList wordList = null;
        Entry entry = null;
        LinkedList<Entry> parents = new LinkedList<Entry>();
        int pos = 0;
        int total = 0;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') end++;
            String line = new String(data, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
            String[] f = line.split(" ", 2);
            String rest = f.length > 1 ? f[1] : "";
            if (total++ == 0) {
                if (!line.equals("SDC1")) return false;
            } else if (f[0].equals("id")) {
                id = rest;
            } else if (f[0].equals("style")) {
                String[] s = rest.split(" ");
                TreeMap<String, Object> style = new TreeMap<String, Object>();
                style.put("setLanguage", Integer.reverseBytes(pack(s[0])));
                style.put("setBold", s[1].contains("b") ? 1 : 0);
                style.put("setItalic", s[1].contains("i") ? 1 : 0);
                style.put("setColorAlpha", 255);
                style.put("setVisible", 1);
                styles.add(style);
            } else if (f[0].equals("list")) {
                String[] s = rest.split(" ", 4);
                wordList = new WordList();
                wordList.type = Integer.parseInt(s[0], 16);
                wordList.from = s[1];
                wordList.to = s[2];
                wordList.name = s.length > 3 ? s[3] : "";
                wordList.source = lists.size();
                lists.add(wordList);
                parents.clear();
            } else if (f[0].equals("w")) {
                List<Entry> level = parents.isEmpty() ? wordList.entries : parents.getLast().children;
                entry = new Entry();
                entry.word = rest;
                if (!parents.isEmpty()) entry.path.addAll(parents.getLast().path);
                entry.path.add(level.size());
                level.add(entry);
                wordList.all.add(entry);
            } else if (f[0].equals("v")) {
                entry.fields.add(rest);
            } else if (f[0].equals("{")) {
                parents.add(entry);
            } else if (f[0].equals("}")) {
                parents.removeLast();
            } else if (f[0].equals("s")) {
                entry.sound = Integer.parseInt(rest);
            } else if (f[0].equals("p")) {
                entry.picture = Integer.parseInt(rest);
            } else if (f[0].equals("t") || f[0].equals("l")) {
                String[] s = rest.split(" ", 2);
                entry.lines.add(new String[]{f[0], s[0], s[1]});
            } else if (f[0].equals("pcm")) {
                String[] s = rest.split(" ");
                int size = Integer.parseInt(s[2]);
                byte[] pcm = new byte[size];
                System.arraycopy(data, pos, pcm, 0, size);
                pos += size + 1;
                sounds.put(Integer.parseInt(s[0]), pcm);
                rates.put(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
            } else if (f[0].equals("png")) {
                String[] s = rest.split(" ");
                int size = Integer.parseInt(s[1]);
                byte[] png = new byte[size];
                System.arraycopy(data, pos, png, 0, size);
                pos += size + 1;
                pictures.put(Integer.parseInt(s[0]), png);
            } else if (f[0].equals("end")) {
                break;
            }
        }
        globals = 0;
        for (WordList l : lists) {
            l.offset = globals;
            for (Entry e : l.all) {
                e.global = globals++;
            }
        }
        return id != null;
    }

    static int pack(String fourCc) {
        int code = 0;
        for (int i = 0; i < 4; i++) {
            code = code << 8 | (i < fourCc.length() ? fourCc.charAt(i) & 0xff : ' ');
        }
        return code;
    }

    private List<Entry> words() {
        if (lists == null || list >= lists.size()) return new ArrayList<Entry>();
        return catalog == null ? lists.get(list).entries : catalog.children;
    }

    private LinkedList<Integer> path(WordList l, int global) {
        int i = global - l.offset;
        return i >= 0 && i < l.all.size() ? new LinkedList<Integer>(l.all.get(i).path) : new LinkedList<Integer>();
    }

    private int findExact(String text, boolean caseSensitive) {
        List<Entry> words = words();
        for (int i = 0; text != null && i < words.size(); i++) {
            if (caseSensitive ? words.get(i).word.equals(text) : words.get(i).word.equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }

    private int moveTo(int index) {
        if (index >= 0 && index < words().size()) {
            current = index;
        }
        return index;
    }

    /**
     * Only the lists are dropped here; the other fields keep their values until the next open.
     */
    @Implementation
    protected void close(int handle) {
        lists = null;
    }

    @Implementation
    protected int getNumberOfList(int handle) {
        return lists == null ? 0 : lists.size();
    }

    @Implementation
    protected int setCurrentWordlist(int handle, int index) {
        if (lists == null || index < 0 || index >= lists.size()) return -1;
        list = index;
        catalog = null;
        current = -1;
        return 0;
    }

    @Implementation
    protected int getCurrentWordList(int handle) {
        return list;
    }

    @Implementation
    protected int getListHeaderInt(int handle, int index, int field) {
        WordList l = lists.get(index);
        switch (field) {
            case 10:
                return pack(l.from);
            case 11:
                return pack(l.to);
            case 12:
                return l.type;
            default:
                return 0;
        }
    }

    /**
     * flag and source are ignored here: every call gives the list's name.
     */
    @Implementation
    protected String getListHeaderString(int handle, int index, int flag, int source) {
        return lists.get(index).name;
    }

    /**
     * Every list reports sorted here, whatever order the file holds.
     */
    @Implementation
    protected boolean isListSorted(int handle, int index) {
        return true;
    }

    @Implementation
    protected int getNumberOfWords(int handle) {
        return words().size();
    }

    @Implementation
    protected int getDictionaryID(int handle) {
        return Integer.reverseBytes(pack(id));
    }

    @Implementation
    protected int getLanguageFrom(int handle) {
        return Integer.reverseBytes(pack(lists.get(list).from));
    }

    @Implementation
    protected int getLanguageTo(int handle) {
        return Integer.reverseBytes(pack(lists.get(list).to));
    }

    @Implementation
    protected int getRealNumberOfVariants(int handle) {
        int count = 1;
        for (Entry entry : lists.get(list).all) {
            count = Math.max(count, 1 + entry.fields.size());
        }
        return count;
    }

    /**
     * Only type 0 maps here, to variant 0; any other type gives -1.
     */
    @Implementation
    protected int getRealVariantIndexByTypeVariant(int handle, int type) {
        return type == 0 ? 0 : -1;
    }

    @Implementation
    protected String getWordByIndex(int handle, int index, int variant) {
        if (index < 0 || index >= words().size()) return null;
        moveTo(index);
        return getCurrentWord(handle, variant);
    }

    @Implementation
    protected String getCurrentWord(int handle, int variant) {
        if (current < 0) return null;
        Entry entry = words().get(current);
        return variant == 0 ? entry.word : variant <= entry.fields.size() ? entry.fields.get(variant - 1) : "";
    }

    @Implementation
    protected int getCurrentIndex(int handle) {
        return current;
    }

    @Implementation
    protected int getCurrentGlobalIndex(int handle) {
        return current < 0 ? -1 : words().get(current).global;
    }

    @Implementation
    protected int localIndex2GlobalIndex(int handle, int index) {
        return index >= 0 && index < words().size() ? words().get(index).global : -1;
    }

    @Implementation
    protected int setCatalog(int handle, int index) {
        if (index >= 0 && !hasHierarchy(handle, index)) return -1;
        catalog = index < 0 ? null : words().get(index);
        current = -1;
        return 0;
    }

    @Implementation
    protected boolean hasHierarchy(int handle, int index) {
        return index >= 0 && index < words().size() && !words().get(index).children.isEmpty();
    }

    @Implementation
    protected byte[] getHistoryElementRaw(int handle, int global) {
        return (id + " " + global).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected int checkHistoryElementRaw(int handle, byte[] raw) {
        String key = new String(raw, StandardCharsets.UTF_8);
        if (!key.startsWith(id + " ")) return -1;
        int global = Integer.parseInt(key.substring(id.length() + 1));
        return global >= 0 && global < globals ? global : -1;
    }

    @Implementation
    protected int getCurrentWordSoundIndex(int handle) {
        return current < 0 ? -1 : words().get(current).sound;
    }

    @Implementation
    protected int getCurrentWordPictureIndex(int handle) {
        return current < 0 ? -1 : words().get(current).picture;
    }

    /**
     * flag is ignored here; an unknown picture number gives null.
     */
    @Implementation
    protected byte[] getWordPicture(int handle, int index, int flag) {
        return pictures.get(index);
    }

    @Implementation
    protected int[] getRealIndexes(int handle, int index, int word) {
        // The arguments come back unchanged here.
        return new int[]{index, word};
    }

    @Implementation
    protected LinkedList<Integer> getPathsByGlobalIndex(int handle, int global) {
        return path(lists.get(list), global);
    }

    @Implementation
    protected int getWordByText(int handle, String text) {
        return moveTo(findExact(text, false));
    }

    @Implementation
    protected int getWordByVariants(int handle, int[] fields, Object[] values, boolean sort) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == 0) return moveTo(findExact((String) values[i], false));
        }
        return -1;
    }

    @Implementation
    protected int getMostSimilarWordByText(int handle, String text) {
        List<Entry> words = words();
        int i = 0;
        while (i < words.size() - 1 && strICmp(words.get(i).word, text, handle) < 0) i++;
        return moveTo(words.isEmpty() ? -1 : i);
    }

    @Implementation
    protected int getScrollIndex(int handle, int index, String text) {
        List<Entry> words = words();
        String prefix = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).word.toLowerCase(Locale.ROOT).startsWith(prefix)) return i;
        }
        return -1;
    }

    @Implementation
    protected int prepareQueryAndDoWildCardSearch(int handle, int index, String query, int max, boolean filter, Object stop) {
        WordList source = lists.get(index);
        WordList found = new WordList();
        found.type = source.type;
        found.from = source.from;
        found.to = source.to;
        found.name = source.name;
        found.offset = source.offset;
        found.source = source.source;
        StringBuilder regex = new StringBuilder("(?iu)(.*\\W)?");
        for (char c : query.trim().toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex.append(".*").toString());
        for (Entry entry : source.all) {
            if (found.entries.size() < max && pattern.matcher(entry.word).matches()) found.entries.add(entry);
        }
        found.all = found.entries;
        lists.add(found);
        return lists.size() - 1;
    }

    @Implementation
    protected int strICmp(String text, String text2, int handle) {
        return Integer.signum(text.compareToIgnoreCase(text2));
    }

    @Implementation
    protected int strCmpA(String text, String text2) {
        return Integer.signum(text.compareTo(text2));
    }

    @Implementation
    protected boolean hasTranslation(int handle, int index) {
        return index >= 0 && index < words().size();
    }

    @Implementation
    protected ArrayList<TreeMap> getStyleInfo(int handle) {
        return new ArrayList<TreeMap>(styles);
    }

    @Implementation
    protected int translateWord(int handle, int index) {
        if (index < 0 || index >= words().size()) return -1;
        Entry entry = words().get(moveTo(index));
        real.flagTranslation(0);
        if (lists.get(list).type == 1) paragraph(0, entry.word, -1);
        int saved = list;
        list = lists.get(list).source;
        for (String[] line : entry.lines) {
            paragraph(Integer.parseInt(line[1]), line[2], line[0].equals("l") ? findExact(line[2], false) : -1);
        }
        list = saved;
        if (entry.sound >= 0) {
            real.buildSound(0, entry.sound, 0, "", entry.word, 0, entry.word);
            real.buildSound(0, entry.sound, 1, "", entry.word, 0, entry.word);
        }
        real.flagTranslation(65535);
        return 0;
    }

    private void paragraph(int style, String text, int link) {
        real.buildParagraph("", style, 0, "", "", "", "", 0, 0);
        if (link >= 0) real.buildLink("", style, 0, list, link, id, 0, text, -1);
        real.buildText(text, 0, style);
        if (link >= 0) real.buildLink("", style, 1, list, link, id, 0, text, -1);
        real.buildParagraph("", style, 1, "", "", "", "", 0, 0);
    }

    @Implementation
    protected int getSoundIndexByText(int handle, String text) {
        int index = findExact(text, false);
        return index < 0 ? -1 : words().get(index).sound;
    }

    @Implementation
    protected boolean IsWordHasSound(int handle, String text) {
        return sounds.containsKey(getSoundIndexByText(handle, text));
    }

    @Implementation
    protected boolean PlaySoundByText(int handle, String text) {
        return playSoundByIndex(handle, getSoundIndexByText(handle, text), 1, -1, 0) >= 0;
    }

    @Implementation
    protected int playSoundByIndex(int handle, int index, int count, int start, int mode) {
        byte[] pcm = sounds.get(index);
        if (pcm == null) return -1;
        real.buildSound(pcm, rates.get(index), 2);
        return index;
    }
}
