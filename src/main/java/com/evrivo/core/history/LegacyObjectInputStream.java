/*
 * Deserializes old saved lists by renaming class descriptors as they are read. A class whose name
 * ends in .WordItem is read as SerializedWordItem, and one ending in $eWordListType as
 * WordListType, so streams that use the old names resolve to classes in this package.
 */
package com.evrivo.core.history;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;

class LegacyObjectInputStream extends ObjectInputStream {
    LegacyObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Sets the descriptor's private name field by reflection, trying className first and then
     * name. If neither field exists, the null field throws inside the try and the descriptor keeps
     * its old name.
     */
    @SuppressWarnings("rawtypes")
    private static void overrideClassName(ObjectStreamClass desc, Class realClass) {
        try {
            final String[] CLASS_NAME_FIELD_NAMES = {"className", "name"};
            Field nameField = null;
            for (String fieldName : CLASS_NAME_FIELD_NAMES) {
                try {
                    nameField = desc.getClass().getDeclaredField(fieldName);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            nameField.setAccessible(true);
            nameField.set(desc, realClass.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass desc = super.readClassDescriptor();
        String className = desc.getName();
        if (className.endsWith(".WordItem")) {
            // WordItem -> SerializedWordItem
            overrideClassName(desc, SerializedWordItem.class);
        } else if (className.endsWith("$eWordListType")) {
            // ...$eWordListType -> WordListType
            overrideClassName(desc, WordListType.class);
        }
        return desc;
    }
}
