package com.bratanex.util;

/**
 * A small string-scanning XML reader. It positions on one tag found by a slash path like
 * "/root/item", then reads that tag's text or attributes. Text is returned raw, with no entity
 * decoding.
 */
public class XmlTagParser {

    private String xml;
    private int tagStart;
    private String tagPath;
    private String currentTag;
    private String xmlVersion;
    private String xmlEncoding;

    /**
     * Enter full XML to play with ;)
     */
    public XmlTagParser(String xmlText) {
        xml = xmlText;
        // A tagStart of -1 means there is no current tag, so getText and getAttribute return null
        // until findPath succeeds.
        tagStart = -1;
    }

    /**
     * Returns the index of the first non-whitespace character at or after idx, or the string
     * length when only whitespace follows.
     */
    private int skipWhitespace(int idx) {
        while (idx < xml.length() && (xml.charAt(idx) == ' ' || xml.charAt(idx) == '\t'
                || xml.charAt(idx) == '\r' || xml.charAt(idx) == '\n')) {
            idx++;
        }
        return idx;
    }

    /**
     * Returns the index just past the current element, or -1. For "<a>x</a>" on path "/a" it looks
     * for "</a", skips spaces, needs '>', and returns 8. The first "</a" after the tag counts, so
     * a nested tag with the same name ends the search early.
     */
    private int findTagEnd() {
        int index = -1;
        if (tagStart >= 0) {
            index = xml.indexOf('>', tagStart);
            if (xml.charAt(index - 1) == '/') { // Single slash like <BR/>
                index++;
            } else { // Separate closing tag like <TITLE>Text</TITLE>
                int lastSlash = tagPath.lastIndexOf('/');
                String str = "<" + tagPath.substring(lastSlash);
                int cloPos = xml.indexOf(str, tagStart);
                if (cloPos == -1) {
                    index = -1;
                } else {
                    index = cloPos + str.length();
                    while (index < xml.length() && xml.charAt(index) == ' ')
                        index++;
                    if (index >= xml.length() || xml.charAt(index) != '>')
                        index = -1;
                    else
                        index++;
                }
            }
        }
        return index;
    }

    // Move to the next sibling tag with the same name
    public boolean seekCurrentTag() {
        if (tagStart < 0)
            return false;
        int lastSlash = tagPath.lastIndexOf('/');
        String str = "<" + tagPath.substring(lastSlash + 1);
        int index = findTagEnd();
        if (index < 0)
            return false;
        index = skipWhitespace(index);

        if (!xml.startsWith(str, index))
            return false;

        tagStart = index;
        index += str.length();
        if (xml.charAt(index) == ' ' || xml.charAt(index) == '>') {
            int endRight = xml.indexOf('>', index);
            if (endRight == -1)
                return false;
            currentTag = xml.substring(tagStart, endRight + 1);
            return true;
        }

        return false;
    }

    public boolean findPath(String path) {
        boolean found = false;
        int length;
        int index;

        if (xml == null || xml.length() == 0 || xml.charAt(0) != '<'
                || path == null)
            return false;

        // Already positioned on this path, so the scan is skipped. This keeps the place reached by
        // seekCurrentTag.
        if (tagStart > -1 && tagPath.equals(path))
            return true;
        // Set up some parser variables
        index = 0;
        length = xml.length();

        if (xml.startsWith("<?xml ")) {
            // A value below 2 catches a missing "?>" (-1). The declaration briefly becomes the
            // current tag so getAttribute can read version and encoding from it.
            index = xml.indexOf("?>");
            if (index < 2)
                return found;

            index += 2;
            tagStart = 0;
            currentTag = xml.substring(0, index);

            xmlVersion = getAttribute("version");
            xmlEncoding = getAttribute("encoding");
        }

        tagPath = "";
        String closingTag, lastOpenTag;

        lastOpenTag = "";
        while (index < length) {
            index = xml.indexOf('<', index);
            if (index == -1)
                break;

            int endRight;

            if (index + 1 < length && xml.charAt(index + 1) == '/') {
                // Okay.. the next one is a slash. Let's put it together to see
                // if we have a valid closing tag.
                closingTag = "</" + lastOpenTag;
                endRight = xml.indexOf('>', index);
                if (endRight == -1)
                    break;
                // A closing tag that does not match the last open tag falls through to the break
                // below and ends the search with false.
                if (closingTag.equals(xml.substring(index, endRight))) {
                    // Pops the last segment. For tagPath "/a/b" and lastOpenTag "b" this gives
                    // "/a", and lastOpenTag becomes "a". tagStart is used here as an offset into
                    // tagPath, not into xml.
                    tagPath = tagPath.substring(0, tagPath.length()
                            - lastOpenTag.length() - 1);
                    tagStart = tagPath.lastIndexOf('/');
                    tagStart++;
                    lastOpenTag = tagPath.substring(tagStart);
                    index = endRight + 1;
                    continue;
                }
            } else {
                // Grab tag name; ignore it if it's invalid
                String tagName;
                int tagEnd = index + 1;
                // The tag name ends only at a space, '/' or '>'. A tab or newline after the name
                // stays part of it.
                while (tagEnd < length && xml.charAt(tagEnd) != ' '
                        && xml.charAt(tagEnd) != '/' && xml.charAt(tagEnd) != '>')
                    tagEnd++;

                tagName = xml.substring(index + 1, tagEnd);
                endRight = xml.indexOf('>', index);
                if (endRight == -1)
                    break;

                boolean isSingleTag = xml.charAt(endRight - 1) == '/';
                // A self-closing tag is entered only when it is the target. Otherwise it would be
                // pushed onto tagPath with no closing tag to pop it.
                if (isSingleTag) {

                    if (!path.equals(tagPath + "/" + tagName)) {
                        index = endRight + 1; /* skip this single tag */
                        continue;
                    }
                }
                tagStart = index;
                tagPath = tagPath + "/" + tagName;
                currentTag = xml.substring(index, endRight + 1);
                if (path.equals(tagPath))
                    return true;

                lastOpenTag = tagName;
                index = endRight + 1;
                continue;
            }
            break;
        } // While
        // Not found, so no tag is current afterwards.
        tagStart = -1;
        return false;
    }

    /**
     * Returns the trimmed content up to the first closing tag with the same name, including any
     * inner markup. Returns "" for a self-closing tag. Returns null when there is no current tag
     * or no closing tag.
     */
    public String getText() {
        int start, end;
        String text;
        if (tagStart < 0)
            return null;
        start = xml.indexOf('>', tagStart);
        if (xml.charAt(start - 1) == '/') { // Single slash like <BR/>
            return "";
        }
        // Find the matching closing tag
        end = tagPath.lastIndexOf('/');
        String str = "<" + tagPath.substring(end);
        end = xml.indexOf(str, start);
        if (end == -1)
            return null;
        int closeEnd = end + str.length();
        // Spaces are allowed before the closing '>'
        while (closeEnd < xml.length() && xml.charAt(closeEnd) == ' ')
            closeEnd++;
        if (closeEnd >= xml.length() || xml.charAt(closeEnd) != '>')
            return null;
        text = xml.substring(start + 1, end).trim();

        return text;
    }

    public String getAttribute(String name) {
        if (name == null || tagStart == -1)
            return null;
        String key;
        int keyPos;

        // Matches only name="value" with a single space before the name and double quotes. The +3
        // skips the space, '=' and '"'. In <a id="7"> the match is at 2, the value starts at 7 and
        // it yields "7".
        keyPos = currentTag.indexOf(" " + name + "=\"");
        if (keyPos == -1)
            return null;
        keyPos += name.length() + 3;
        int valueEnd = currentTag.indexOf('"', keyPos);

        key = currentTag.substring(keyPos, valueEnd);
        return key;
    }

    @Override
    public String toString() {
        return xml;
    }
}
