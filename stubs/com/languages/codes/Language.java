/*
 * Stand-in for com.languages.codes.Language (an in-house language list no registry serves): the
 * languages java.util.Locale knows, each with its three-letter ISO 639 code (as
 * Locale.getISO3Language gives it; toString returns it) and its English name, plus "undefined".
 */
package com.languages.codes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public final class Language {

    public static final Language undefined = new Language("und", null, "Undefined");

    private static final Language[] VALUES;

    static {
        Map<String, Language> byCode = new LinkedHashMap<>();
        byCode.put(undefined.code, undefined);
        for (String alpha2 : Locale.getISOLanguages()) {
            Locale locale = new Locale(alpha2);
            String alpha3;
            try {
                alpha3 = locale.getISO3Language();
            } catch (MissingResourceException e) {
                continue;
            }
            if (!alpha3.isEmpty() && !byCode.containsKey(alpha3)) {
                byCode.put(alpha3, new Language(alpha3, alpha2,
                        locale.getDisplayLanguage(Locale.ENGLISH)));
            }
        }
        VALUES = byCode.values().toArray(new Language[0]);
    }

    private final String code;
    private final String alpha2;
    private final String name;

    private Language(String code, String alpha2, String name) {
        this.code = code;
        this.alpha2 = alpha2;
        this.name = name;
    }

    /** Every language, undefined included; a new array on each call. */
    public static Language[] values() {
        return VALUES.clone();
    }

    /**
     * The language with this three- or two-letter code, or null when there is none. Letter case
     * must match only when caseSensitive is set.
     */
    public static Language fromCode(String code, boolean caseSensitive) {
        if (code == null) {
            return null;
        }
        String wanted = code.trim();
        for (Language language : VALUES) {
            if (matches(language.code, wanted, caseSensitive)
                    || matches(language.alpha2, wanted, caseSensitive)) {
                return language;
            }
        }
        return null;
    }

    private static boolean matches(String own, String wanted, boolean caseSensitive) {
        return own != null && (caseSensitive ? own.equals(wanted) : own.equalsIgnoreCase(wanted));
    }

    /** The English name, e.g. "French". */
    public String getName() {
        return name;
    }

    /** The three-letter code, e.g. "fra". */
    @Override
    public String toString() {
        return code;
    }
}
