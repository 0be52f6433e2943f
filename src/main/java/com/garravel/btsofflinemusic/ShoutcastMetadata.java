package com.garravel.btsofflinemusic;

import java.util.Locale;

/**
 * The stats a Shoutcast-style stream server reports on its /7.html page: listeners now, unique
 * listeners, peak, maximum, bitrate in kbit/s, whether a source is connected, and the title
 * playing.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /**
     * 1 when a source is connected to the server, 0 otherwise.
     */
    public int status;
    public int currentListeners;
    /**
     * Unique listeners.
     */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    ShoutcastMetadata() {
    }

    /**
     * The shared instance that stands for no stats. Callers compare against it by identity.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when nothing is playing.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a 7.html page. Its body text is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * for example "3,1,10,100,2,128,Artist - Song". The title may itself contain commas. Returns
     * null for anything else, such as an audio stream or an ordinary web page.
     */
    public static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return null;
        }

        String lower = html.toLowerCase(Locale.ROOT);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag < 0) {
            return null;
        }
        int start = lower.indexOf('>', bodyTag);
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end <= start) {
            return null;
        }

        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }

        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException exception) {
                return null;
            }
            if (numbers[i] < 0) {
                return null;
            }
        }

        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.currentListeners = numbers[0];
        metadata.status = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.totalListeners = numbers[4];
        metadata.bitrate = numbers[5];
        metadata.streamTitle = decodeEntities(fields[6].trim());
        return metadata;
    }

    /**
     * Servers escape the title as HTML: named entities for &amp;, &lt;, &gt;, &quot; and &apos;,
     * and numeric ones such as &#39; or &#x27;. Anything unknown is kept as it is.
     */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }

        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semicolon = (c == '&') ? text.indexOf(';', i) : -1;
            if (semicolon > i + 1 && semicolon - i <= 10) {
                String decoded = decodeEntity(text.substring(i + 1, semicolon));
                if (decoded != null) {
                    result.append(decoded);
                    i = semicolon + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static String decodeEntity(String name) {
        if (name.equals("amp")) {
            return "&";
        } else if (name.equals("lt")) {
            return "<";
        } else if (name.equals("gt")) {
            return ">";
        } else if (name.equals("quot")) {
            return "\"";
        } else if (name.equals("apos")) {
            return "'";
        } else if (name.startsWith("#")) {
            try {
                int codePoint = (name.startsWith("#x") || name.startsWith("#X"))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException exception) {
                // not a number: kept as text
            }
        }
        return null;
    }
}
