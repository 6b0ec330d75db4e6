package au.com.welberel.readtext2me.utils;

import au.com.welberel.readtext2me.entities.KeyValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe helpers for the lists passed between the settings, the reader and the voice prompts.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * A new list with each word lowercased; null stays null.
     */
    public static List<String> lowercase(List<String> words) {
        if (words == null) {
            return null;
        }
        List<String> lowercased = new ArrayList<>(words.size());
        for (String word : words) {
            lowercased.add(word == null ? null : word.toLowerCase(Locale.getDefault()));
        }
        return lowercased;
    }

    /**
     * Keeps only the auto responses whose key is one of the spoken words, ignoring case and
     * surrounding spaces.
     */
    public static void retainAll(List<KeyValuePair> autoResponses, List<String> spokenWords) {
        if (autoResponses == null) {
            return;
        }
        Iterator<KeyValuePair> iterator = autoResponses.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            boolean spoken = false;
            if (key != null && spokenWords != null) {
                for (String word : spokenWords) {
                    if (word != null && key.trim().equalsIgnoreCase(word.trim())) {
                        spoken = true;
                        break;
                    }
                }
            }
            if (!spoken) {
                iterator.remove();
            }
        }
    }
}
