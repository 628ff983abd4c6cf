/*
 * Base for sessions that receive blocks one at a time through consumeBlock and link structural
 * blocks to their context as they arrive. Lists get a counter stack that numbers their items,
 * media containers are paired with their parents, switch states are attached to the innermost open
 * switch, and switch labels are resolved by name even when the control arrives later. The stacks
 * and maps carry over between calls until reset() clears them. Static helpers build list markers
 * and decode hex escapes for subclasses.
 */
package com.evrivo.translation.session;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BaseBlock.BlockType;
import com.evrivo.translation.block.ListBlock;
import com.evrivo.translation.block.ManagedSwitchBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.SwitchBaseBlock;
import com.evrivo.translation.block.SwitchBlock;
import com.evrivo.translation.block.SwitchControlBlock;
import com.evrivo.translation.block.SwitchStateBlock;
import com.evrivo.translation.block.TableCellBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public abstract class TranslationSession
{
    /**
     * One counter per open list, innermost on top; its size gives the nesting depth of list items.
     */
    private Stack<ListCounter> listStack = new Stack<ListCounter>();
    private Stack<MediaContainerBlock> mediaStack = new Stack<MediaContainerBlock>();
    private Stack<SwitchBaseBlock> switchStack = new Stack<SwitchBaseBlock>();
    
    /**
     * Maps a managed control value to its control's label once that control has been seen.
     */
    private Map<String, String> switchNames = new TreeMap<String, String>();
    /**
     * Switches whose name had no label yet, keyed by name, waiting for a matching control value.
     */
    private Map<String, List<SwitchBlock>> pendingSwitches = new TreeMap<String, List<SwitchBlock>>();
    
    /**
     * The block consumed just before the current one; the media container check reads it.
     */
    private BaseBlock currentBlock;
    private int blockIndex;

    /**
     * Prepares a new translation.
     *
     * @return Returns this.
     */
    public abstract TranslationSession startBuilding();

    /**
     * Call to end processing.
     *
     * @return <code>this</code>
     */
    public abstract TranslationSession endBuilding();

    /**
     * Returns the header of the document.
     *
     * @return The header, null if no header is needed.
     */
    public abstract String getResult();

    /**
     * Resets the object in preparation for another use.
     */
    public void reset()
    {
        listStack.clear();
        mediaStack.clear();
        switchStack.clear();
        switchNames.clear();
        pendingSwitches.clear();
        currentBlock = null;
        blockIndex = 0;
    }

	/**
	 * @return spanned text article
	 */
	public abstract SpannableStringBuilder getSpannable();

    /**
     * Returns the marker for a list
     * 
     * @param cell
     * @param index
     * @param nestingLevel
     * 
     * @return This method returns the marker string of a block
     */
    public static String formatItemLabel(TableCellBlock cell, int index, int nestingLevel)
    {
        // A colspan of 0 selects bullet markers; any other value selects numbered markers.
        String result = null;

        if ( cell.colspan == 0 )
        {
            if ( !TextUtils.isEmpty( cell.content ) )
            {
                // Bullet names separated by '|' cycle by index: content "disc|square" with index 3
                // picks parts[1], "square".
                String[] parts = cell.content.split( "\\|" );
                result = parts[index % parts.length];
            }
            else
            {
                // With no content the bullet depends on depth: 0 gives disc, 1 circle, and 2 or
                // more square.
                if ( nestingLevel == 0 )
                    result = "disc";
                else if ( nestingLevel == 1 )
                    result = "circle";
                else
                    result = "square";
            }

            // Known names become bullet characters and "none" becomes empty; any other name is
            // returned unchanged.
            if ( result.equals( "disc" ))
                result = "\u25CF";
            else if ( result.equals( "circle" ))
                result = "\u25CB";
            else if ( result.equals( "square" ))
                result = "\u25A0";
            else if (result.equals( "none"))
                result = "";
        }
        else
        {
            // A positive align moves the numbering. With colspan 1 it counts up from align: align
            // 5, index 0 gives 4, shown as "5.". With colspan 2 it counts down: align 3, index 1
            // gives 1, shown as "2.".
            if ( cell.align > 0 )
            {
                if ( cell.colspan == 1 )
                    index = index + cell.align - 1;
                else if (cell.colspan == 2)
                    index = cell.align - index - 1;
            }
            if ( !TextUtils.isEmpty( cell.content ) )
            {
                // Letter styles add index to the code point of the alphabet's first letter, so
                // "lower-latin" with index 2 gives 'c'; nothing limits index to the alphabet's
                // length.
                if ( cell.content.equals( "lower-cyrillic" ))
                    result = Character.toString((char) (1072 + index));
                else if ( cell.content.equals( "lower-latin" ))
                    result = Character.toString((char) (97 + index));
                else if ( cell.content.equals( "lower-greek" ))
                    result = Character.toString((char) (945 + index));
                else if ( cell.content.equals( "lower-roman" ))
                    result = toRoman( index + 1 ).toLowerCase();
                else if ( cell.content.equals( "upper-cyrillic" ))
                    result = Character.toString((char) (1040 + index));
                else if ( cell.content.equals( "upper-latin" ))
                    result = Character.toString((char) (65 + index));
                else if ( cell.content.equals( "upper-roman" ))
                    result = toRoman( index + 1).toUpperCase();
                else if (cell.content.equals( "none" ))
                	result = "";
            }
            // Unknown or empty style names fall back to decimal index + 1.
            if ( result == null )
                result = Integer.toString( index + 1);
            
            // Any non-empty marker gets a trailing period, while "none" stays empty.
            if (result.length() > 0)
            	result = result + ".";
        }
        
        return (result == null)?"":result;
    }

    // Numbers the items of one open list
    private class ListCounter
    {
        private TableCellBlock listBlock;
        private int counter;

        public ListCounter( TableCellBlock block )
        {
            listBlock = block;
            counter = 0;
        }

        /**
         * startIndex takes the counter before any increment; items with ordered set leave the
         * counter unchanged.
         */
        public void assignListItem( ListBlock listItem, int nestingLevel )
        {
            listItem.item = listBlock;
            listItem.startIndex = counter;
            listItem.depth = nestingLevel;
            if ( !listItem.ordered )
                counter++;
        }
    }

    /**
     * Processes a block and builds the translation.
     *
     * @param block The block that we're processing.
     *
     * @return Returns true.
     */
    public boolean consumeBlock( BaseBlock block )
    {
        if ( block.type == BlockType.EBlockList )
        {
            TableCellBlock li = (TableCellBlock)block;
            // A block without the header flag opens a list; one with it closes the innermost list
            // and copies that list's colspan, so both ends use the same marker kind. A close with
            // no open list is ignored.
            if (li.header == false)
            {
                listStack.push( new ListCounter( li ) );
            }
            else if ( listStack.size() > 0 )
            {
                ListCounter lc = listStack.pop();
                li.colspan = lc.listBlock.colspan;
            }
        }
        else if ( block.type == BlockType.EBlockLi && listStack.size() > 0 )
        {
            ListBlock listItem = (ListBlock)block;
            // depth is zero-based: an item in a list nested in another gets 1. Items outside any
            // list are left alone.
            listStack.peek().assignListItem( listItem, listStack.size() - 1 );
        }

        /* Assign correct nesting for media containers. */
        else if ( block.type == BlockType.EBlockMediaContainer )
        {
            MediaContainerBlock media = (MediaContainerBlock)block;

            if ( media.closeFlag == false )
            {
                mediaStack.push( media );

                // A container that opens just after a closing container gets that closed container
                // as its parent.
                if ( currentBlock != null && currentBlock.type == BlockType.EBlockMediaContainer )
                {
                    MediaContainerBlock parent = (MediaContainerBlock)currentBlock;
                    if ( parent.closeFlag == true )
                        media.parent = parent;
                }
            }
            else if ( mediaStack.size() > 0 )
                media.parent = mediaStack.pop();
        }
        else if ( block.type == BlockType.EBlockTypeSwitch ||
                  block.type == BlockType.EBlockTypeSwitchControl )
        {
            SwitchBaseBlock switchBlock = (SwitchBaseBlock) block;
            // Switches and controls are numbered by arrival, counting only these two kinds.
            switchBlock.order = blockIndex++;
            // Non-bordered blocks open a switch scope and bordered ones close the innermost scope.
            if ( !switchBlock.bordered )
                switchStack.push( switchBlock );
            else if (switchStack.size() > 0)
                switchStack.pop();

            if (switchBlock.type == BlockType.EBlockTypeSwitch &&
                !switchBlock.bordered )
            {
                SwitchBlock state = (SwitchBlock) switchBlock;
                if (state.managedType == 0)
                {
                    String name = state.name;
                    // A switch takes its label right away if a control with this value was already
                    // seen; otherwise it waits in pendingSwitches.
                    if (switchNames.containsKey(name))
                    {
                        state.label = switchNames.get(name);
                    }
                    else
                    {
                        List<SwitchBlock> blocks = pendingSwitches.get(name);
                        if (blocks == null)
                        {
                            blocks = new ArrayList<SwitchBlock>();
                            pendingSwitches.put(name, blocks);
                        }
                        blocks.add(state);
                    }
                }
            }
        }
        else if ( block.type == BlockType.EBlockTypeSwitchState )
        {
            if ( switchStack.size() > 0 )
            {
                SwitchStateBlock state = (SwitchStateBlock) block;
                // A state with no open switch keeps its switchBlock unchanged.
                state.switchBlock = switchStack.peek();
            }
        }
        else if ( block.type == BlockType.EBlockTypeManagedSwitch )
        {
            if ( switchStack.size() > 0 )
            {
                ManagedSwitchBlock switcher = (ManagedSwitchBlock) block;
                SwitchBaseBlock parent = switchStack.peek();
                
                String value = switcher.getText();
                // Only non-initial, non-empty values under a switch control are recorded.
                if (!switcher.initialState &&
                    !TextUtils.isEmpty(value) && 
                    parent.type == BlockType.EBlockTypeSwitchControl)
                {
                    SwitchControlBlock control = (SwitchControlBlock) parent;
                    control.controlValues.add(value);
                    
                    String label = control.label;
                    // With a label, the value is stored and every switch waiting for it gets the
                    // label, after which the waiting list is dropped.
                    if (label != null)
                    {
                        switchNames.put(value, label);
                        List<SwitchBlock> blocks = pendingSwitches.get(value);
                        if (blocks != null)
                        {
                            for (SwitchBlock sb : blocks)
                            {
                                sb.label = label;
                            }
                            pendingSwitches.remove(value);
                        }
                   }
                }
            }
        }
        
        // Stored for every block type, so the media check only sees a container when it came
        // directly before.
        currentBlock = block;
        return true;
    }

    /**
     * Converts a given integer value to a string (uppercase) roman value.<p>
     * Acceptable input values: 1 to 3999, both inclusive.<br>
     * For invalid inputs, method will return error message.
     *
     * @param intValue The value that we'll be converting to the string (roman) equivalent.
     *
     * @return The roman value (uppercase string) equivalent of the original integer value. In case of
     * an invalid integer value input, an error message is returned.
     */
    public static String toRoman(int intValue)
    {
        String returnRomanValue = "";

        String romanLetters[] =
        {
            "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"
        };
        int arabicValues[] =
        {
            1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1
        };

        if (intValue >= 1 && intValue <= 3999)
        {
            int counter = 0;
            while (intValue > 0)
            {
                // Subtracts the largest value that fits at each step: 1994 gives M, CM, XC, IV,
                // which is "MCMXCIV".
                while (intValue >= arabicValues[counter])
                {
                    returnRomanValue += romanLetters[counter];
                    intValue -= arabicValues[counter];
                }
                counter++;
            }
        }
        else
        {
            // Out-of-range input returns this message text instead of a numeral, and
            // formatItemLabel would show it with a period.
            returnRomanValue = "Invalid Roman Number Value";
        }
        return returnRomanValue;
    }

    // Converts all escape sequences of the form "\%HH" to characters
    protected static String decodeHexEscapes(String s)
    {
        String result = s;
        if (!TextUtils.isEmpty(s))
        {
            StringBuilder sb = new StringBuilder(s);
            // Each backslash-percent marker plus the next two hex digits becomes one character:
            // "a\%41b" gives "aAb". A marker with fewer than two characters after it throws
            // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
            int i = sb.indexOf("\\%");
            while (i != -1)
            {
                String hexStr = sb.substring(i + 2, i + 4);
                char c = (char)Integer.parseInt(hexStr, 16);
                sb.replace(i, i+4, Character.toString(c));
                // The search resumes after the decoded character, so that character never starts a
                // new marker.
                i = sb.indexOf("\\%", i+1);
            }
            result = sb.toString();    
        }
        return result;
    }


}
