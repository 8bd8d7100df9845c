/*
 * Detects CJK ideographs by scanning a string's characters against one fixed code range.
 */
package com.talrobex.dualspacepro.util;

public class TextUtil {

    /**
     * True when the text holds a CJK ideograph; each counts far wider than a Latin letter, so the
     * comment editor allows fewer characters for such text.
     */
    public static boolean isRestrictedText(String text) {
        // The text must not be null; an empty string gives false.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The inclusive range U+4E00 to U+9FA5, and the first match returns at once.
            if (c >= '\u4e00' && c <= '\u9fa5') {
                return true;
            }
        }
        return false;
    }
}
