/*
 * Turns the engine's callbacks into typed block objects and forwards each one through
 * dispatchBlock to an optional CoreController sink and an optional TranslationCallback delegate.
 * The engine describes a translated article as a stream of opening and closing tag events. A call
 * to setCssData tags the next dispatched block with a CSS entry; the CSS id stays in place until
 * it is set again. Several fields carry state across calls: open links and popups, the hide
 * nesting level, and the hide-control counter. Later text and popup-image blocks use this state to
 * decide whether they may carry links. flagTranslation(0) resets suppressOutput, hideControlOpen,
 * hideControl, hideLevel and hideControlCount, and buildSoundData sends raw audio to the sink's
 * handler without building a block.
 */
package com.evrivo.jni;

import android.text.TextUtils;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.core.CoreController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.jni.engine.EngineProxy;
import com.evrivo.jni.engine.ServiceAvailability;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.AboutBlock;
import com.evrivo.translation.block.AnchorBlock;
import com.evrivo.translation.block.ArticleEventBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.DivBlock;
import com.evrivo.translation.block.ExpandableBlock;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.IdentifiedBlock;
import com.evrivo.translation.block.ImageBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.LinkBlock;
import com.evrivo.translation.block.ListBlock;
import com.evrivo.translation.block.ManagedSwitchBlock;
import com.evrivo.translation.block.MediaBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.NoBreakBlock;
import com.evrivo.translation.block.OffsetBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.block.PopupBlock;
import com.evrivo.translation.block.SeparatorBlock;
import com.evrivo.translation.block.StyledBlock;
import com.evrivo.translation.block.SwitchBlock;
import com.evrivo.translation.block.SwitchControlBlock;
import com.evrivo.translation.block.SwitchStateBlock;
import com.evrivo.translation.block.TableBlock;
import com.evrivo.translation.block.TableCellBlock;
import com.evrivo.translation.block.TestInputBlock;
import com.evrivo.translation.block.TestTokenBlock;
import com.evrivo.translation.block.ToggleBlock;
import com.evrivo.translation.block.ValueBlock;

public class BlockReceiver implements EngineProxy {
    /**
     * True between the opening and closing events of a URL anchor, popup article or link, because
     * each of those sets it to the inverse of its closing flag. buildText and addPopupImage read
     * it to decide allowLink.
     */
    private boolean suppressOutput;
    /**
     * Counts opening hide blocks. Closing blocks don't decrement it, so after two opens and one
     * close it is still 2; only flagTranslation(0) sets it back to 0.
     */
    private int hideLevel;
    /**
     * Control id of the most recently opened hide block. The next opening hide control copies it
     * into its infoText.
     */
    private String hideControl;
    private CoreController contentSink;
    private TranslationCallback delegate;
    /**
     * Consulted only by doUpdateSearch; when null, searches are reported as available.
     */
    public ServiceAvailability engine;
    /**
     * CSS id from setCssData; it is stamped on every dispatched block until setCssData is called
     * again.
     */
    private int pendingLevel;
    /**
     * CSS entry from setCssData; dispatchBlock clears it, so it reaches exactly one block.
     */
    private String pendingName;
    /**
     * True between an opening and a closing hide control; text built meanwhile is marked
     * inHideControl and gets no links.
     */
    private boolean hideControlOpen;
    /**
     * Running number of opened hide controls, used as infoType on both the opening and closing
     * block of a control so the pair shares one value.
     */
    private int hideControlCount;
    /**
     * True between the opening and closing popup-image events; it blocks links on text in between.
     */
    private boolean popupImageOpen;

    // Attaches the pending CSS data to the block and hands it to both the sink and the delegate.
    private boolean dispatchBlock(BaseBlock block) {
        // pendingLevel is copied but kept, so consecutive blocks share it; pendingName is cleared
        // right after, so a second block without a new setCssData call gets a null entry.
        block.cssId = pendingLevel;
        block.cssEntry = pendingName;
        pendingName = null;

        // Both receivers are always offered the block, even if the sink already handled it; the
        // result is true if either accepted it and false when neither is set.
        boolean sinkHandled = false;
        if (getSink() != null) {
            sinkHandled = getSink().dispatchBlock(block);
        }

        boolean delegateHandled = false;
        if (getDelegate() != null) {
            delegateHandled = getDelegate().accept(block);
        }

        return sinkHandled || delegateHandled;
    }

    @Override
    public boolean addUrl(String text, int linkIndex, String url, int isClosingTag) {
        // The text argument is not used; the anchor carries only the link index, the closing flag
        // and the URL.
        AnchorBlock anchorBlock = new AnchorBlock(linkIndex, null, BaseBlock.BlockType.EBlockUrl);
        anchorBlock.anchored = isClosingTag == 1;
        anchorBlock.anchorName = url;
        // While the anchor is open (closing flag not 1), suppressOutput makes following text
        // non-linkable; the closing event turns it off again.
        suppressOutput = !anchorBlock.anchored;
        return dispatchBlock(anchorBlock);
    }

    @Override
    public boolean buildParagraph(String text, int blockIndex, int isClosingTag, String identifier, String previousIdentifier, String align, String shape, int wrapFlag, int reflow) {
        StyledBlock paragraphBlock = new StyledBlock(blockIndex, null, BaseBlock.BlockType.EBlockTypeParagraph);
        paragraphBlock.closeFlag = isClosingTag == 1;
        // Identifier and previous identifier go into first and second, align and shape into
        // styleName and styleValue, and wrapFlag into lineHeight.
        paragraphBlock.first = identifier;
        paragraphBlock.second = previousIdentifier;
        paragraphBlock.lineHeight = wrapFlag;
        // The reflow integer is mapped to a text direction through TextDirection.fromIndex.
        paragraphBlock.styleType = SldStyleInfo.TextDirection.fromIndex(reflow);
        paragraphBlock.styleName = align;
        paragraphBlock.styleValue = shape;
        return dispatchBlock(paragraphBlock);
    }

    @Override
    public boolean buildTable(String text, int tableIndex, int isClosingTag, String width, String border, String style) {
        NoBreakBlock tableBlock = new NoBreakBlock(tableIndex, null, BaseBlock.BlockType.EBlockTypeTable);
        tableBlock.closeFlag = isClosingTag == 1;
        // Width, border and style are stored unparsed as lead, tail and sourceText.
        tableBlock.lead = width;
        tableBlock.tail = border;
        tableBlock.sourceText = style;
        return dispatchBlock(tableBlock);
    }

    @Override
    public boolean buildLabel(String text, int labelIndex, int isClosingTag, String label, int labelType) {
        LinkBlock labelBlock = new LinkBlock(labelIndex, null, BaseBlock.BlockType.EBlockTypeLabel);
        labelBlock.closeFlag = isClosingTag == 1;
        labelBlock.url = label;
        labelBlock.linkType = labelType;
        return dispatchBlock(labelBlock);
    }

    @Override
    public boolean addMediaContainer(String text, int containerIndex, int isClosingTag, Object mediaData) {
        MediaContainerBlock containerBlock = new MediaContainerBlock(containerIndex, text, BaseBlock.BlockType.EBlockMediaContainer);
        containerBlock.closeFlag = isClosingTag == 1;
        // Every container property is read by key from the mediaData dictionary through
        // DictionaryUtils. Sizes, margins, paddings and border size are read as strings; the other
        // properties are read as integers.
        containerBlock.containerType = DictionaryUtils.getIntValue(mediaData, "Type");
        containerBlock.backgroundColor = DictionaryUtils.getIntValue(mediaData, "Colour");
        containerBlock.backgroundImage = DictionaryUtils.getIntValue(mediaData, "Background");
        containerBlock.repeatType = DictionaryUtils.getIntValue(mediaData, "Tiling");
        containerBlock.flowType = DictionaryUtils.getIntValue(mediaData, "Flow");
        containerBlock.widthValue = DictionaryUtils.getStringValue(mediaData, "Width");
        containerBlock.heightValue = DictionaryUtils.getStringValue(mediaData, "Height");
        containerBlock.widthType = DictionaryUtils.getIntValue(mediaData, "Expansion");
        containerBlock.zoomToFull = DictionaryUtils.getIntValue(mediaData, "ZoomToFull");
        containerBlock.interactivity = DictionaryUtils.getIntValue(mediaData, "Interactivity");
        containerBlock.verticalAlign = DictionaryUtils.getIntValue(mediaData, "AlignVertical");
        containerBlock.align = DictionaryUtils.getIntValue(mediaData, "AlignHorizont");
        containerBlock.marginTop = DictionaryUtils.getStringValue(mediaData, "MarginTop");
        containerBlock.marginRight = DictionaryUtils.getStringValue(mediaData, "MarginRight");
        containerBlock.marginBottom = DictionaryUtils.getStringValue(mediaData, "MarginBottom");
        containerBlock.marginLeft = DictionaryUtils.getStringValue(mediaData, "MarginLeft");
        containerBlock.paddingTop = DictionaryUtils.getStringValue(mediaData, "PaddingTop");
        containerBlock.paddingRight = DictionaryUtils.getStringValue(mediaData, "PaddingRight");
        containerBlock.paddingBottom = DictionaryUtils.getStringValue(mediaData, "PaddingBottom");
        containerBlock.paddingLeft = DictionaryUtils.getStringValue(mediaData, "PaddingLeft");
        containerBlock.gradientStart = DictionaryUtils.getIntValue(mediaData, "ColourBegin");
        containerBlock.gradientEnd = DictionaryUtils.getIntValue(mediaData, "ColourEnd");
        containerBlock.gradientType = DictionaryUtils.getIntValue(mediaData, "Gradient");
        containerBlock.shadow = DictionaryUtils.getIntValue(mediaData, "Shadow");
        containerBlock.overlaySrc = DictionaryUtils.getIntValue(mediaData, "OverlaySrc");
        containerBlock.overlayPos = DictionaryUtils.getIntValue(mediaData, "OverlayPos");
        containerBlock.baseline = DictionaryUtils.getIntValue(mediaData, "Baseline");
        containerBlock.borderStyle = DictionaryUtils.getIntValue(mediaData, "BorderStyle");
        containerBlock.borderSize = DictionaryUtils.getStringValue(mediaData, "BorderSize");
        containerBlock.borderColor = DictionaryUtils.getIntValue(mediaData, "BorderColor");
        containerBlock.displayType = DictionaryUtils.getIntValue(mediaData, "Display");
        containerBlock.floatType = DictionaryUtils.getIntValue(mediaData, "Float");
        containerBlock.clearType = DictionaryUtils.getIntValue(mediaData, "ClearType");
        return dispatchBlock(containerBlock);
    }

    @Override
    public boolean buildTestToken(String text, int tokenIndex, int isClosingTag, int order, String group, String tokenText) {
        TestTokenBlock tokenBlock = new TestTokenBlock(tokenIndex, text, BaseBlock.BlockType.EBlockTypeTestToken);
        tokenBlock.closeFlag = isClosingTag == 1;
        tokenBlock.order = order;
        tokenBlock.group = group;
        tokenBlock.tokenText = tokenText;
        return dispatchBlock(tokenBlock);
    }

    @Override
    public boolean buildTestInput(String text, int inputIndex, int isClosingTag, int inputType, String group, Object answerData, String initValue) {
        TestInputBlock inputBlock = new TestInputBlock(inputIndex, text, BaseBlock.BlockType.EBlockTypeTestInput);
        inputBlock.closeFlag = isClosingTag == 1;
        inputBlock.inputType = inputType;
        inputBlock.group = group;
        // A non-null answerData must be a String array, or the cast throws ClassCastException;
        // null leaves answerList as the block created it.
        if (answerData != null) {
            String[] answerArray = (String[]) answerData;
            inputBlock.answerList = answerArray;
        }
        inputBlock.initValue = initValue;
        return dispatchBlock(inputBlock);
    }

    @Override
    public boolean addPopupArticle(String text, int articleIndex, int isClosingTag, int index, int count, String articleName, String mediaUrl) {
        MediaBlock articleBlock = new MediaBlock(articleIndex, null, BaseBlock.BlockType.EBlockPopupArticle);
        // Like addUrl, the opening event switches suppressOutput on and the closing event switches
        // it off; the closing flag itself is stored as bordered.
        suppressOutput = !(isClosingTag == 1);
        articleBlock.bordered = isClosingTag == 1;
        articleBlock.rows = index;
        articleBlock.columns = count;
        articleBlock.mediaUrl = mediaUrl;
        articleBlock.caption = articleName;
        return dispatchBlock(articleBlock);
    }

    @Override
    public boolean buildArticleEventHandler(String text, int handlerIndex, int eventType, int handlerId, String handlerText) {
        // Any non-zero eventType becomes true in the block.
        ArticleEventBlock eventBlock = new ArticleEventBlock(handlerIndex, text, eventType != 0, handlerId, handlerText);
        return dispatchBlock(eventBlock);
    }

    @Override
    public boolean buildSound(int blockIndex, int soundIndex, int isClosingTag, String source, String label, int mode, String soundText) {
        ParagraphBlock audioBlock = new ParagraphBlock(blockIndex, null, BaseBlock.BlockType.EBlockTypeSound);
        audioBlock.closeFlag = isClosingTag == 1;
        // Sound data is packed into paragraph fields: soundIndex as indent, source as style, label
        // as alt and mode as spacing.
        audioBlock.indent = soundIndex;
        audioBlock.style = source;
        audioBlock.alt = label;
        audioBlock.spacing = mode;
        audioBlock.paragraphText = soundText;
        return dispatchBlock(audioBlock);
    }

    @Override
    public boolean buildImage(int blockIndex, int imageIndex, int fullImageIndex, int isClosingTag, int showWidthPx, String showWidthStr, int showHeightPx, String showHeightStr, int width, int height, TMetadataExtKey mainImage, TMetadataExtKey fullImage) {
        ImageBlock imageBlock = new ImageBlock(blockIndex, null, BaseBlock.BlockType.EBlockTypeImage);
        imageBlock.closeFlag = isClosingTag == 1;
        imageBlock.imageIndex = imageIndex;
        imageBlock.fullImageIndex = fullImageIndex;
        imageBlock.showWidthPx = showWidthPx;
        imageBlock.showWidthStr = showWidthStr;
        imageBlock.showHeightPx = showHeightPx;
        imageBlock.showHeightStr = showHeightStr;
        imageBlock.extKey = mainImage;
        imageBlock.fullExtKey = fullImage;
        return dispatchBlock(imageBlock);
    }

    @Override
    public boolean buildHideControl(String text, int blockIndex, int isClosingTag) {
        InfoBlock controlBlock = new InfoBlock(blockIndex, null, BaseBlock.BlockType.EBlockTypeHideControl);
        controlBlock.closeFlag = isClosingTag == 1;
        // The level is read from the hide nesting counter, which only buildHideBlock changes.
        controlBlock.level = hideLevel;
        // Opening increments the counter before it is stamped, and closing leaves it alone. For
        // example, the first control opens with 1 and closes with 1, and the next opens with 2;
        // only opening blocks carry the control id.
        if (!controlBlock.closeFlag) {
            hideControlOpen = true;
            hideControlCount++;
            controlBlock.infoText = hideControl;
        } else {
            hideControlOpen = false;
        }
        controlBlock.infoType = hideControlCount;
        return dispatchBlock(controlBlock);
    }

    @Override
    public boolean buildHideBlock(String text, int blockIndex, int isClosingTag, String controlId, int controllable) {
        HideBlock hideBlock = new HideBlock(blockIndex, null, BaseBlock.BlockType.EBlockTypeHide);
        hideBlock.hidden = isClosingTag == 1;
        // Only an opening hide block records its control id and updates hideControl; a closing
        // block leaves both as they were.
        if (!hideBlock.hidden) {
            hideBlock.controlId = controlId;
            hideControl = hideBlock.controlId;
        }
        hideBlock.controllable = controllable == 1;
        // Incremented after the opening check, so the first opening block carries level 1 and a
        // closing block carries the current count.
        if (!hideBlock.hidden) {
            hideLevel++;
        }
        hideBlock.hideLevel = hideLevel;
        return dispatchBlock(hideBlock);
    }

    @Override
    public boolean buildLink(String text, int linkIndex, int isClosingTag, int listIndex, int entryIndex, String dictionaryId, int linkType, String label, int targetIndex) {
        // An opening link suppresses link output for the text inside it; the closing event
        // restores it.
        suppressOutput = (isClosingTag == 1) ? false : true;
        TableBlock linkBlock = new TableBlock(linkIndex, null, BaseBlock.BlockType.EBlockTypeLink);
        linkBlock.bordered = isClosingTag == 1;
        linkBlock.rows = listIndex;
        linkBlock.columns = entryIndex;
        linkBlock.cellSpacing = linkType;
        linkBlock.summary = dictionaryId;
        // The label is kept only on the opening block; list index, entry index, link type and
        // target go into rows, columns, cellSpacing and width.
        if (!linkBlock.bordered) {
            linkBlock.caption = label;
        }
        linkBlock.width = targetIndex;
        return dispatchBlock(linkBlock);
    }

    @Override
    public boolean buildText(String text, int mode, int blockIndex) {
        boolean result = true;
        // Null or empty text builds no block and returns true, so the caller treats it as handled.
        if (!TextUtils.isEmpty(text)) {
            OffsetBlock textBlock = new OffsetBlock(blockIndex, text, BaseBlock.BlockType.BlockTypeText, mode);
            // Text inside links, hide controls or popup images is not linkable.
            textBlock.allowLink = !suppressOutput && !hideControlOpen && !popupImageOpen;
            // Recorded separately from allowLink so receivers can tell text inside a hide control
            // from text inside a link or popup image.
            textBlock.inHideControl = hideControlOpen;
            result = dispatchBlock(textBlock);
        }
        return result;
    }

    @Override
    public boolean buildPhonetic(String text, int phoneticIndex) {
        // Phonetic text always uses mode 1 and is dispatched even when empty, unlike buildText.
        return dispatchBlock(new OffsetBlock(phoneticIndex, text, BaseBlock.BlockType.BlockTypePhonetic, 1));
    }

    @Override
    public boolean buildTableCol(String text, int index, int isClosingTag, int startOffset, int endOffset, int width, int height, String url, int level, String prefix, int expandCount, int collapseCount, String suffix, String caption, String description, String note) {
        // Every column parameter is copied one to one into the expandable block, including the
        // expand and collapse counts.
        ExpandableBlock tableColumnBlock = new ExpandableBlock(index, null, BaseBlock.BlockType.EBlockTypeTableColumn);
        tableColumnBlock.closeFlag = isClosingTag == 1;
        tableColumnBlock.startOffset = startOffset;
        tableColumnBlock.endOffset = endOffset;
        tableColumnBlock.width = width;
        tableColumnBlock.height = height;
        tableColumnBlock.url = url;
        tableColumnBlock.suffix = suffix;
        tableColumnBlock.caption = caption;
        tableColumnBlock.description = description;
        tableColumnBlock.note = note;
        tableColumnBlock.level = level;
        tableColumnBlock.expandCount = expandCount;
        tableColumnBlock.collapseCount = collapseCount;
        tableColumnBlock.prefix = prefix;
        return dispatchBlock(tableColumnBlock);
    }

    @Override
    public boolean addList(String text, int blockIndex, int isClosingTag, int style, int level, String marker, int number) {
        TableCellBlock listBlock = new TableCellBlock(blockIndex, text, BaseBlock.BlockType.EBlockList);
        // The closing flag goes into header; level, style, marker and number go into rowspan,
        // colspan, content and align.
        listBlock.header = isClosingTag == 1;
        listBlock.rowspan = level;
        listBlock.colspan = style;
        listBlock.content = marker;
        listBlock.align = number;
        return dispatchBlock(listBlock);
    }

    @Override
    public boolean addSwitch(String text, int blockIndex, int widthValue, int heightValue, int extraValue, String label, int width, int height) {
        return dispatchBlock(new SwitchBlock(blockIndex, widthValue, heightValue, extraValue, label, width, height));
    }

    @Override
    public boolean addUiElement(String text, int elementIndex, String label, int isClosingTag) {
        IdentifiedBlock elementBlock = new IdentifiedBlock(elementIndex, null, BaseBlock.BlockType.EUiElement);
        elementBlock.pinned = isClosingTag == 1;
        elementBlock.label = label;
        return dispatchBlock(elementBlock);
    }

    @Override
    public boolean addSwitchControl(String text, int controlIndex, int offsetValue, int lengthValue, int controlType) {
        // The switch icon is looked up from the BrandSpecs singleton by lengthValue when the block
        // is created.
        return dispatchBlock(new SwitchControlBlock(controlIndex, offsetValue, lengthValue, controlType, BrandSpecs.getInstance().getSwitchIcon(lengthValue)));
    }

    @Override
    public boolean addSwitchState(String text, int stateIndex, int controlCount) {
        return dispatchBlock(new SwitchStateBlock(stateIndex, controlCount));
    }

    @Override
    public boolean addNoBr(String text, int blockIndex, int isClosingTag) {
        PopupBlock noBreakBlock = new PopupBlock(blockIndex, null, BaseBlock.BlockType.EBlockNoBr);
        noBreakBlock.closeFlag = isClosingTag == 1;
        return dispatchBlock(noBreakBlock);
    }

    @Override
    public boolean addLi(String text, int itemIndex, int isClosingTag) {
        ListBlock itemBlock = new ListBlock(itemIndex, text, BaseBlock.BlockType.EBlockLi);
        // For list items the closing flag is stored as ordered.
        itemBlock.ordered = isClosingTag == 1;
        return dispatchBlock(itemBlock);
    }

    @Override
    public boolean addFlashCardsLink(int startIndex, int endIndex, int lineIndex, int columnIndex, int flashCardsIndex, int isClosingTag) {
        FlashCardLinkBlock flashCardsBlock = new FlashCardLinkBlock(flashCardsIndex, null, BaseBlock.BlockType.EBlockTypeFlashCardLink);
        flashCardsBlock.hidden = isClosingTag == 1;
        flashCardsBlock.startIndex = startIndex;
        flashCardsBlock.endIndex = endIndex;
        flashCardsBlock.lineIndex = lineIndex;
        flashCardsBlock.columnIndex = columnIndex;
        return dispatchBlock(flashCardsBlock);
    }

    @Override
    public boolean buildTableRow(String text, int rowIndex, int isClosingTag) {
        ToggleBlock rowBlock = new ToggleBlock(rowIndex, null, BaseBlock.BlockType.EBlockTypeTableRow);
        rowBlock.closeFlag = isClosingTag == 1;
        return dispatchBlock(rowBlock);
    }

    @Override
    public boolean buildTest(String text, int testIndex, int isClosingTag, int value) {
        ValueBlock testBlock = new ValueBlock(testIndex, text, BaseBlock.BlockType.EBlockTypeTest);
        testBlock.value = value;
        // For tests the closing flag is stored as enabled, next to the engine's value.
        testBlock.enabled = isClosingTag == 1;
        return dispatchBlock(testBlock);
    }

    @Override
    public boolean addInfoBlock(String text, int blockIndex, String infoText, int isClosingTag) {
        AboutBlock aboutBlock = new AboutBlock(blockIndex, null, BaseBlock.BlockType.EInfoBlock);
        aboutBlock.hidden = isClosingTag == 1;
        aboutBlock.aboutText = infoText;
        return dispatchBlock(aboutBlock);
    }

    @Override
    public boolean addPopupImage(String text, int imageIndex, int isClosingTag, int size) {
        SeparatorBlock imageBlock = new SeparatorBlock(imageIndex, null, BaseBlock.BlockType.EBlockPopupImage);
        // Set on every popup-image event and cleared right away on a closing one, so it stays true
        // only from an opening event to its closing event.
        popupImageOpen = true;
        imageBlock.closeFlag = isClosingTag == 1;
        if (imageBlock.closeFlag) {
            popupImageOpen = false;
        }
        imageBlock.size = size;
        // Unlike buildText, a popup image's allowLink depends only on suppressOutput, not on hide
        // controls.
        imageBlock.allowLink = !suppressOutput;
        return dispatchBlock(imageBlock);
    }

    @Override
    public boolean addManagedSwitch(String text, int switchIndex, int isEnabled) {
        return dispatchBlock(new ManagedSwitchBlock(switchIndex, text, isEnabled));
    }

    @Override
    public boolean buildDiv(String text, int divIndex, int isClosingTag) {
        // Any non-zero flag counts as closing here, whereas most other builders require exactly 1.
        return dispatchBlock(new DivBlock(divIndex, text, isClosingTag != 0));
    }

    public TranslationCallback getDelegate() {
        return delegate;
    }

    /**
     * Replaces any previous sink; null stops sink dispatch, but buildSoundData still needs a sink.
     */
    public void setSink(CoreController sink) {
        contentSink = sink;
    }

    public void setTranslationCallback(TranslationCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setCssData(int i, String s) {
        // Held until the next dispatched block; see dispatchBlock for how each value is consumed.
        pendingLevel = i;
        pendingName = s;
    }

    public CoreController getSink() {
        return contentSink;
    }

    public void setServiceAvailability(ServiceAvailability service) {
        engine = service;
    }

    @Override
    public boolean doUpdateSearch(int suggestionMode) {
        // With no availability service set, every suggestion mode is reported as available.
        return engine != null ? engine.isAvailable(suggestionMode) : true;
    }

    @Override
    public void flagTranslation(int action) {
        // Action 0 clears the link and hide-tracking state before a new pass; any other action
        // leaves it alone.
        if (action == 0) {
            suppressOutput = false;
            hideControlOpen = false;
            hideControl = null;
            hideLevel = 0;
            hideControlCount = 0;
        }

        // The action is forwarded to the sink and the delegate whatever its value.
        if (getSink() != null) {
            getSink().handleAction(action);
        }

        if (getDelegate() != null) {
            getDelegate().notifyIndex(action);
        }
    }

    @Override
    public void buildSoundData(byte[] data, int freq, int mode) {
        // Needs a sink: getSink() is used without a null check, and the audio bytes, frequency and
        // mode go straight to its handler's queue.
        getSink().getHandler().enqueueAudio(data, freq, mode);
    }
}
