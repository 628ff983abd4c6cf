/*
 * Declares the callbacks through which Native hands content to the rest of the program. Each build
 * and add method of Native calls the method of the same name here, passing its arguments unchanged
 * and in the same positions. Most callbacks return a boolean that Native returns to its own
 * caller; only setCssData, buildSoundData and flagTranslation return nothing. Implementations
 * decide what each call produces, and the interface fixes only the argument shapes.
 */
package com.evrivo.jni.engine;

public interface EngineProxy {


    /**
     * Native.setCssData forwards its index and string here unchanged. Nothing is returned, so an
     * implementation has no way to report a rejected style.
     */
    public void setCssData(int index, String css);

    /**
     * The sound data with its sample rate and the playback mode that CoreController.SoundLoadTask reads.
     */
    public void buildSoundData(byte[] data, int freq, int mode);

    /**
     * Reached from Native.doUpdateSearch, which passes its int unchanged and returns this boolean,
     * so the whole answer comes from the implementation.
     */
    public boolean doUpdateSearch(int index);

    public boolean addFlashCardsLink(int linkId, int direction, int index, int i3, int i4, int i5);

    /**
     * Besides the plain arguments this takes two TMetadataExtKey values. Native passes the same
     * references it received, and because their fields are final an implementation can read them
     * but not change them.
     */
    public boolean buildImage(int i1, int i2, int i3, int i4, int i5, String text1,
                              int id, String text2, int direction, int size, TMetadataExtKey voc, TMetadataExtKey link);

    /**
     * Native has two buildSound overloads. The one whose first argument is an int lands here,
     * while the byte[] overload goes to buildSoundData instead.
     */
    public boolean buildSound(int i1, int i2, int i3, String text1, String text2, int direction, String text3);

    public boolean buildPhonetic(String text, int index);

    public boolean buildText(String id, int linkId, int direction);

    public boolean buildTest(String id, int tedId, int indexOne, int indexTwo);

    public boolean addSwitchControl(String id, int tedId, int direction, int indexOne, int indexTwo);

    public boolean buildTableCol(String id, int tedId, int direction, int indexOne,
                                 int dir1, int dir2, int dir3, String text1, int nsize, String text2,
                                 int d1, int d2, String text3, String text4, String text5, String text6);

    public boolean addList(String id, int nid, int wordIndex, int dir1, int dir2, String text, int size);

    public boolean addSwitch(String id, int nid, int linkId, int direction, int i1, String text,
                             int size, int lvl);

    public boolean buildLink(String id, int tedID, int dir1, int dir2, int dir3, String text1,
                             int size, String text2, int direction);

    public boolean addPopupArticle(String id, int tedId, int artId, int direction,
                                   int direction4, String text1, String text2);

    public boolean buildArticleEventHandler(String id, int direction, int letterID, int type,
                                            String text);

    /**
     * The Object parameter has no declared type, so an implementation must check or cast whatever
     * arrives in that position.
     */
    public boolean buildTestInput(String id, int eId, int dicId, int i1, String text1, Object prn,
                                  String text2);

    public boolean buildTestToken(String id, int is, int var, int validID, String text1,
                                  String text2);

    public boolean buildLabel(String id, int weight, int linkID, String text, int flag);

    /**
     * As with buildTestInput, the Object argument arrives untyped and needs a check or cast before
     * use.
     */
    public boolean addMediaContainer(String id, int id1, int id2, Object objects);

    public boolean buildParagraph(String id, int d, int i4, String text1,
                                  String text2, String text3, String text4, int flag, int flag1);

    public boolean buildTable(String id, int nodeId, int parId, String text1,
                              String css1, String css2);

    /**
     * Native's wrapper names the fourth argument direction, but it arrives here as size. Only the
     * argument position links the two, so reordering either declaration changes which value is
     * read.
     */
    public boolean addUrl(String id, int linkId, String url, int size);

    /**
     * Returns nothing, so Native.flagTranslation gets no result to hand back to its caller.
     */
    public void flagTranslation(int flag);

    public boolean buildTableRow(String id, int type, int linkId);

    public boolean addPopupImage(String id, int d1, int d2, int size);

    public boolean buildHideBlock(String id, int wordIndex, int word, String title, int state);

    public boolean addUiElement(String id, int dest, String name, int i2);

    public boolean buildHideControl(String id, int dir, int type);

    public boolean addInfoBlock(String id, int level, String text, int i);

    public boolean addNoBr(String id, int parentId, int linkId);

    public boolean addLi(String id, int d, int index);

    public boolean addSwitchState(String id, int wordIndex, int entry);

    public boolean addManagedSwitch(String id, int ted, int index);

    public boolean buildDiv(String id, int tedId, int parentId);
}
