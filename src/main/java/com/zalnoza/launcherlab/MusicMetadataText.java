package com.zalnoza.launcherlab;

/**
 * Normalizes media metadata text for display: control characters become spaces, length is capped
 * and placeholder values are dropped.
 */
final class MusicMetadataText {
    private static final int MAX_CHARS = 256;

    /**
     * Null gives "". Output is capped at 256 chars. The whitespace-collapsed form is used only to
     * match placeholders, so "Not   Provided" gives "". Other text is returned trimmed, with inner
     * spacing kept.
     */
    static String clean(String value) {
        if(value == null) return "";
        int limit = Math.min(value.length(), MAX_CHARS);
        StringBuilder out = new StringBuilder(limit);
        for(int i = 0; i < value.length() && out.length() < MAX_CHARS; i++) {
            char c = value.charAt(i);
            if(Character.isISOControl(c) || c == '\u00A0') c = ' ';
            out.append(c);
        }
        String trimmed = out.toString().trim();
        String text = trimmed.replaceAll("\\s+", " ");
        return text.equalsIgnoreCase("No Provided") || text.equalsIgnoreCase("Not Provided") ? "" : trimmed;
    }
}
