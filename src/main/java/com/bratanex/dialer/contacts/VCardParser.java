package com.bratanex.dialer.contacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

/**
 * Turns the text of a scanned contact code into a VCard: a vCard (BEGIN:VCARD), or the
 * "KEY:value;" forms MECARD:, CARD: and MAXCARD: (N, TEL, EMAIL, ORG, TITLE, ADR, URL, NOTE, BDAY).
 */
class VCardParser {

    static VCard parse(String text, List<ContactGroup> groups) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("BEGIN:VCARD")) {
            try {
                return ContactParser.parseFrom(new BufferedReader(new StringReader(text)), groups);
            } catch (IOException e) {
                return null;
            }
        }

        VCard vc = new VCard();
        String org = null, title = null;
        // Fields follow the "MECARD:" type tag and end at an unescaped ';'.
        int start = text.indexOf(':') + 1;
        StringBuilder field = new StringBuilder();
        for (int i = start; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (c == '\\' && i + 1 < text.length()) {
                field.append(text.charAt(++i));
                continue;
            }
            if (c != ';') {
                field.append(c);
                continue;
            }
            String item = field.toString();
            field.setLength(0);
            int colon = item.indexOf(':');
            if (colon < 1) {
                continue;
            }
            String key = item.substring(0, colon).trim().toUpperCase(Locale.US);
            String value = item.substring(colon + 1).trim();
            if (value.length() == 0) {
                continue;
            }
            if (key.equals("N") || key.equals("NAME")) {
                // MECARD gives "family,given"
                String[] parts = value.split(",");
                String name = parts.length > 1 ? parts[0] + (isAscii(value) ? " " : "") + parts[1] : value;
                ContactParser.setDisplayName(vc, name);
                if (parts.length > 1) {
                    vc.structuredName.family = parts[0];
                    vc.structuredName.given = parts[1];
                }
            } else if (key.startsWith("TEL") || key.equals("MOBILE") || key.equals("PHONE")) {
                vc.parsePhone((key.equals("TEL") || key.equals("MOBILE") ? "TEL:" : "TEL;WORK:") + value);
            } else if (key.equals("EMAIL")) {
                vc.parseEmail("EMAIL:" + value);
            } else if (key.equals("ORG") || key.equals("COMPANY")) {
                org = value;
            } else if (key.equals("TITLE") || key.equals("TIL")) {
                title = value;
            } else if (key.equals("ADR") || key.equals("ADDR")) {
                vc.addresses.add(VCard.Address.parseFreeform(value));
            } else if (key.equals("URL")) {
                vc.parseUrl("URL:" + value);
            } else if (key.equals("NOTE") || key.equals("MEMO")) {
                vc.note = value;
            } else if (key.equals("BDAY")) {
                vc.birthday = value;
            }
        }
        if (org != null || title != null) {
            vc.addOrganization(1, org, null, title, null, -1);
        }
        if (vc.revision == null && vc.phones.size() > 0) {
            ContactParser.setDisplayName(vc, vc.phones.get(0).number);
        }
        return vc;
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }
}
