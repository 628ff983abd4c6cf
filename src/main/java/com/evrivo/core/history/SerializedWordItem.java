/*
 * Holds a word entry's fields as older versions saved them, so a renamed serialized stream can be
 * read into this class; readers use only the hierarchy flag, word, direction, path and global
 * index. Reading depends on serialVersionUID and on the non-transient field names and types
 * matching the stream. The transient fields sealed, typeList and direction are not read from the
 * stream and keep their default values.
 */
package com.evrivo.core.history;

import com.evrivo.core.DictionaryKey;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializedWordItem implements Serializable {
    public SerializedWordItem() {
    }

    /**
     * Must equal the value recorded in the stream, or deserialization fails with
     * InvalidClassException.
     */
    static final long serialVersionUID = -667419604217021821L;

    static {
        new SerializedWordItem(new SerializedWordItem());
    }

    private transient boolean sealed;
    private int id = -1;
    private int pictureId;
    private int soundId;
    private String word;
    private String wordSecondary;
    private boolean hasHierarhy;
    private boolean hasDemoHeader;
    private boolean additionalInfo = false;
    private String labelTag = null;
    private ArrayList<Integer> path;
    private transient WordListType typeList;
    private int indexList;
    private transient DictionaryKey direction;
    private int globalIndex;
    private WordListType realTypeList;
    private int realIndexList;
    private boolean isSearchItem;
    private boolean merged;
    private int wordId;
    private boolean supportLink = true;
    private boolean isLocked = false;

    /**
     * Copies fields one at a time. The path list is shared by reference, not cloned. The sealed
     * field is not copied.
     */
    public SerializedWordItem(SerializedWordItem w) {
        this.id = w.id;
        this.pictureId = w.pictureId;
        this.word = w.word;
        this.hasHierarhy = w.hasHierarhy;
        this.soundId = w.soundId;
        this.wordId = w.wordId;
        this.typeList = w.typeList;
        this.indexList = w.indexList;
        this.additionalInfo = w.additionalInfo;
        this.labelTag = w.labelTag;
        this.direction = w.direction;
        this.path = w.path;
        this.realTypeList = w.realTypeList;
        this.realIndexList = w.realIndexList;
        this.isSearchItem = w.isSearchItem;
        this.merged = w.merged;
        this.supportLink = w.supportLink;
        this.globalIndex = w.globalIndex;
        this.realIndexList = w.realIndexList;
        this.isLocked = w.isLocked;
        this.hasDemoHeader = w.hasDemoHeader;
        this.wordSecondary = w.wordSecondary;

    }

    public boolean hasHierarchy() {
        return hasHierarhy;
    }

    public String getWord() {
        return word;
    }

    public DictionaryKey getDirection() {
        return direction;
    }

    public ArrayList<Integer> getPath() {
        return path;
    }

    public int getGlobalIndex() {
        return globalIndex;
    }

    /**
     * The list index used for each side depends on its type: realIndexList for RegularSearch,
     * indexList otherwise. For example, a search hit with realIndexList 4 equals a plain entry
     * with indexList 4. After that, globalIndex, soundId, direction and word must all match; id
     * and pictureId are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SerializedWordItem other = (SerializedWordItem) obj;


        if (realTypeList == WordListType.eWordListType_RegularSearch) {
            if (other.realTypeList == WordListType.eWordListType_RegularSearch) {
                if (realIndexList != other.realIndexList) {
                    return false;
                }
            } else {
                if (realIndexList != other.indexList) {
                    return false;
                }
            }
        } else {
            if (other.realTypeList == WordListType.eWordListType_RegularSearch) {
                if (indexList != other.realIndexList) {
                    return false;
                }
            } else {
                if (indexList != other.indexList) {
                    return false;
                }
            }
        }
        if (globalIndex != other.globalIndex)
            return false;
        if (soundId != other.soundId)
            return false;

        if (direction == null) {
            if (other.direction != null) {
                return false;
            }
        } else if (!direction.equals(other.direction)) {
            return false;
        }


        if (word == null) {
            if (other.word != null) {
                return false;
            }
        } else if (!word.equals(other.word))
            return false;

        return true;
    }

    /**
     * Combines pictureId, word, soundId, globalIndex and the direction's string form with the
     * multiply-by-31 scheme. A null word counts as 0 and a null direction as an empty string.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pictureId;
        result = prime * result + ((word == null) ? 0 : word.hashCode());
        result = prime * result + soundId;
        result = prime * result + globalIndex;
        String directionStr = direction == null ? "" : direction.toString();
        result = prime * result + directionStr.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return super.toString();
    }


}
