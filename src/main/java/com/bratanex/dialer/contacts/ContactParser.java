package com.bratanex.dialer.contacts;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads contacts one record per call from vCard, CSV and XML backup text. Each call returns the
 * next VCard, or null when the reader has no further record. Group names are resolved against
 * (and added to) groups, as VCard.parseCategories does.
 */
public class ContactParser {

    /** Next vCard (BEGIN:VCARD ... END:VCARD), with folded, quoted-printable and base64 values. */
    static VCard parseFrom(BufferedReader reader, List<ContactGroup> groups) throws IOException {
        String line;
        // skip to the next record
        while ((line = reader.readLine()) != null && !line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
        }
        if (line == null) {
            return null;
        }
        VCard vc = new VCard();
        String pending = null;
        while ((line = reader.readLine()) != null) {
            if (pending != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                pending += line.substring(1);   // folded line
                continue;
            }
            if (pending != null && pending.endsWith("=") && isQuotedPrintable(pending)) {
                pending = pending.substring(0, pending.length() - 1) + line;  // soft line break
                continue;
            }
            if (pending != null) {
                addProperty(vc, pending, groups);
            }
            if (line.trim().equalsIgnoreCase("END:VCARD")) {
                pending = null;
                break;
            }
            pending = line;
        }
        if (pending != null) {
            addProperty(vc, pending, groups);
        }
        finish(vc);
        return vc;
    }

    /**
     * Next CSV row, mapped by the header names (Outlook/Google style English or Chinese headers).
     * A quoted field may hold commas, doubled quotes and line breaks.
     */
    static VCard parseFromCsv(BufferedReader reader, String[] header, List<ContactGroup> groups)
            throws IOException {
        if (header == null) {
            return null;
        }
        List<String> fields = null;
        String line;
        while ((line = reader.readLine()) != null) {
            StringBuilder row = new StringBuilder(line);
            while (quoteCount(row) % 2 != 0) {
                String next = reader.readLine();
                if (next == null) {
                    break;
                }
                row.append('\n').append(next);
            }
            if (row.toString().trim().length() > 0) {
                fields = splitCsv(row.toString());
                break;
            }
        }
        if (fields == null) {
            return null;
        }

        VCard vc = new VCard();
        String first = null, middle = null, last = null, full = null, street = null, city = null,
                region = null, postCode = null, country = null;
        String org = null, title = null;
        for (int i = 0; i < header.length && i < fields.size(); ++i) {
            String key = unquote(header[i]).trim().toLowerCase(Locale.US);
            String value = fields.get(i).trim();
            if (value.length() == 0 || key.length() == 0) {
                continue;
            }
            if (key.equals("first name") || key.equals("given name") || key.equals("名")) {
                first = value;
            } else if (key.equals("middle name") || key.equals("additional name")) {
                middle = value;
            } else if (key.equals("last name") || key.equals("family name") || key.equals("姓")) {
                last = value;
            } else if (key.equals("name") || key.equals("display name") || key.equals("姓名")
                    || key.equals("名称")) {
                full = value;
            } else if (key.contains("fax") || key.contains("传真")) {
                vc.parsePhone((key.contains("home") || key.contains("住宅") ? "TEL;FAX;HOME:" : "TEL;FAX;WORK:") + value);
            } else if (key.contains("phone") || key.contains("mobile") || key.contains("电话")
                    || key.contains("手机")) {
                for (String number : value.split(":::")) {
                    vc.parsePhone(phoneType(key) + number);
                }
            } else if (key.contains("e-mail") && !key.contains("type") && !key.contains("display")
                    || key.contains("email") || key.contains("邮件") || key.contains("邮箱")) {
                for (String mail : value.split(":::")) {
                    vc.addEmail(mail.trim(), key.contains("business") || key.contains("work") ? 2 : 1, null, -1);
                }
            } else if (key.equals("company") || key.contains("organization") && key.contains("name")
                    || key.equals("公司") || key.equals("单位")) {
                org = value;
            } else if (key.equals("job title") || key.contains("organization") && key.contains("title")
                    || key.equals("职位") || key.equals("职务")) {
                title = value;
            } else if (key.contains("street") || key.equals("地址") || key.equals("address")) {
                street = value;
            } else if (key.contains("city") || key.equals("城市")) {
                city = value;
            } else if (key.contains("state") || key.contains("region") || key.equals("省份")) {
                region = value;
            } else if (key.contains("postal") || key.contains("zip") || key.equals("邮编")) {
                postCode = value;
            } else if (key.contains("country") || key.equals("国家")) {
                country = value;
            } else if (key.equals("notes") || key.equals("note") || key.equals("备注")) {
                vc.note = value;
            } else if (key.equals("birthday") || key.equals("生日")) {
                vc.birthday = value;
            } else if (key.contains("web") || key.equals("网址")) {
                vc.parseUrl("URL:" + value);
            } else if (key.equals("categories") || key.contains("group membership") || key.equals("分组")) {
                vc.parseCategories("CATEGORIES:" + value.replace(" ::: ", ",").replace(";", ","), groups);
            }
        }

        if (org != null || title != null) {
            vc.addOrganization(1, org, null, title, null, -1);
        }
        if (street != null || city != null || region != null || postCode != null || country != null) {
            vc.parseAddress("ADR;WORK:;;" + nz(street) + ";" + nz(city) + ";" + nz(region) + ";"
                    + nz(postCode) + ";" + nz(country));
        }
        if (last != null || first != null || middle != null) {
            vc.parseName("N:" + nz(last) + ";" + nz(first) + ";" + nz(middle));
        }
        if (full != null) {
            setDisplayName(vc, full);
        }
        finish(vc);
        return vc;
    }

    /**
     * Next &lt;Contact&gt; element of a &lt;Contacts&gt; document. Child elements (case ignored): Name,
     * FirstName, LastName, Phone/Mobile/Tel (attribute type), Email, Company, Title, Address,
     * Note, Birthday, Url, Group.
     */
    static VCard parseFromXml(BufferedReader reader, List<ContactGroup> groups) throws IOException {
        StringBuilder xml = new StringBuilder();
        String line;
        boolean inContact = false;
        while ((line = reader.readLine()) != null) {
            if (!inContact) {
                int start = indexOfTag(line, "contact");
                if (start < 0) {
                    continue;
                }
                inContact = true;
                line = line.substring(start);
            }
            int end = line.toLowerCase(Locale.US).indexOf("</contact>");
            if (end >= 0) {
                xml.append(line, 0, end);
                break;
            }
            xml.append(line).append('\n');
        }
        if (!inContact) {
            return null;
        }

        VCard vc = new VCard();
        String first = null, last = null, org = null, title = null;
        String text = xml.toString();
        int pos = text.indexOf('>') + 1;
        while (pos > 0 && pos < text.length()) {
            int open = text.indexOf('<', pos);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('>', open);
            if (close < 0) {
                break;
            }
            String tag = text.substring(open + 1, close).trim();
            if (tag.startsWith("/") || tag.startsWith("?") || tag.startsWith("!") || tag.endsWith("/")) {
                pos = close + 1;
                continue;
            }
            String name = tag.split("\\s+")[0];
            int endTag = text.indexOf("</" + name, close);
            if (endTag < 0) {
                pos = close + 1;
                continue;
            }
            String value = xmlText(text.substring(close + 1, endTag)).trim();
            String type = attribute(tag, "type");
            String key = name.toLowerCase(Locale.US);
            pos = text.indexOf('>', endTag) + 1;
            if (value.length() == 0) {
                continue;
            }
            if (key.equals("name") || key.equals("displayname") || key.equals("fullname")) {
                setDisplayName(vc, value);
            } else if (key.equals("firstname") || key.equals("givenname")) {
                first = value;
            } else if (key.equals("lastname") || key.equals("familyname")) {
                last = value;
            } else if (key.equals("phone") || key.equals("mobile") || key.equals("tel") || key.equals("telephone")) {
                String t = type != null ? type : key.equals("mobile") ? "CELL" : "";
                vc.parsePhone("TEL" + (t.length() > 0 ? ";TYPE=" + t.toUpperCase(Locale.US) : "") + ":" + value);
            } else if (key.equals("email")) {
                vc.parseEmail("EMAIL" + (type != null ? ";TYPE=" + type.toUpperCase(Locale.US) : "") + ":" + value);
            } else if (key.equals("company") || key.equals("organization") || key.equals("org")) {
                org = value;
            } else if (key.equals("title") || key.equals("jobtitle")) {
                title = value;
            } else if (key.equals("address")) {
                vc.addresses.add(VCard.Address.parseFreeform(value));
            } else if (key.equals("note") || key.equals("notes")) {
                vc.note = value;
            } else if (key.equals("birthday")) {
                vc.birthday = value;
            } else if (key.equals("url") || key.equals("website")) {
                vc.parseUrl("URL:" + value);
            } else if (key.equals("group") || key.equals("category") || key.equals("categories")) {
                vc.parseCategories("CATEGORIES:" + value, groups);
            }
        }
        if (org != null || title != null) {
            vc.addOrganization(1, org, null, title, null, -1);
        }
        if ((first != null || last != null) && vc.structuredName == null) {
            vc.parseName("N:" + nz(last) + ";" + nz(first));
        }
        finish(vc);
        return vc;
    }

    // ---- vCard properties ----

    private static boolean isQuotedPrintable(String line) {
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
    }

    private static void addProperty(VCard vc, String line, List<ContactGroup> groups) {
        int colon = line.indexOf(':');
        if (colon < 1) {
            return;
        }
        String[] params = line.substring(0, colon).split(";");
        String value = line.substring(colon + 1);
        String name = params[0].toUpperCase(Locale.US);
        int dot = name.indexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);     // item1.TEL
        }
        String charset = "UTF-8";
        boolean qp = false, b64 = false;
        StringBuilder kept = new StringBuilder(name);
        for (int i = 1; i < params.length; ++i) {
            String p = params[i].toUpperCase(Locale.US);
            if (p.startsWith("CHARSET=")) {
                charset = params[i].substring(8);
            } else if (p.equals("QUOTED-PRINTABLE") || p.equals("ENCODING=QUOTED-PRINTABLE")) {
                qp = true;
            } else if (p.equals("ENCODING=B") || p.equals("ENCODING=BASE64") || p.equals("BASE64")) {
                b64 = true;
            } else {
                kept.append(';').append(params[i]);
            }
        }
        if (name.equals("PHOTO")) {
            if (b64 || !value.startsWith("http")) {
                try {
                    vc.setPhoto(Base64.decode(value.trim(), Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    // not a base64 photo
                }
            }
            return;
        }
        if (qp) {
            value = decodeQuotedPrintable(value, charset);
        }
        String prop = kept.toString() + ":" + value;
        if (name.equals("N")) {
            vc.parseName(prop);
        } else if (name.equals("FN")) {
            setDisplayName(vc, value);
        } else if (name.equals("ORG")) {
            vc.parseOrganization(prop);
        } else if (name.equals("TITLE")) {
            if (vc.orgs.size() == 0) {
                vc.addOrganization(1, null, null, value, null, -1);
            } else {
                vc.parseOrgTitle("TITLE:" + value);
            }
        } else if (name.equals("ADR")) {
            vc.parseAddress(prop);
        } else if (name.equals("TEL")) {
            vc.parsePhone(prop);
        } else if (name.equals("EMAIL")) {
            vc.parseEmail(prop);
        } else if (name.equals("URL")) {
            vc.parseUrl(prop);
        } else if (name.startsWith("X-") && !name.startsWith("X-ANDROID")) {
            vc.parseIm(prop);
        } else if (name.equals("NOTE")) {
            vc.parseNote("NOTE:" + value);
        } else if (name.equals("BDAY")) {
            vc.parseBirthday("BDAY:" + value);
        } else if (name.equals("CATEGORIES")) {
            vc.parseCategories("CATEGORIES:" + value, groups);
        }
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 128) {
                out.write(c);
            } else {
                byte[] raw = String.valueOf(c).getBytes();
                out.write(raw, 0, raw.length);
            }
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** FN (or a single name field) sets the display name; an N line read before it is kept. */
    static void setDisplayName(VCard vc, String displayName) {
        if (vc.structuredName == null) {
            vc.structuredName = VCard.StructuredName.parse(displayName);
        }
        vc.structuredName.displayName = displayName;
        vc.revision = displayName;
    }

    /** A record without any name takes its first number as display name. */
    private static void finish(VCard vc) {
        if ((vc.revision == null || vc.revision.length() == 0) && vc.phones.size() > 0) {
            setDisplayName(vc, vc.phones.get(0).number);
        }
        if (vc.revision != null && vc.structuredName != null && vc.structuredName.displayName == null) {
            vc.structuredName.displayName = vc.revision;
        }
    }

    // ---- CSV / XML helpers ----

    private static String phoneType(String key) {
        if (key.contains("mobile") || key.contains("cell") || key.contains("手机")) {
            return "TEL;CELL:";
        } else if (key.contains("home") || key.contains("住宅") || key.contains("家庭")) {
            return "TEL;HOME:";
        } else if (key.contains("business") || key.contains("work") || key.contains("company")
                || key.contains("办公") || key.contains("单位")) {
            return "TEL;WORK:";
        }
        return "TEL:";
    }

    private static int quoteCount(CharSequence s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '"') {
                ++n;
            }
        }
        return n;
    }

    public static List<String> splitCsv(String row) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < row.length(); ++i) {
            char c = row.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < row.length() && row.charAt(i + 1) == '"') {
                    field.append('"');
                    ++i;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.startsWith("\uFEFF")) {
            s = s.substring(1);
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int indexOfTag(String line, String tag) {
        String lower = line.toLowerCase(Locale.US);
        int pos = lower.indexOf("<" + tag);
        while (pos >= 0) {
            int after = pos + tag.length() + 1;
            if (after >= lower.length() || lower.charAt(after) == '>' || Character.isWhitespace(lower.charAt(after))) {
                return pos;
            }
            pos = lower.indexOf("<" + tag, after);
        }
        return -1;
    }

    private static String attribute(String tag, String name) {
        String lower = tag.toLowerCase(Locale.US);
        int pos = lower.indexOf(name + "=");
        if (pos < 0 || pos + name.length() + 2 > tag.length()) {
            return null;
        }
        char quote = tag.charAt(pos + name.length() + 1);
        int start = pos + name.length() + 2;
        int end = tag.indexOf(quote, start);
        return end > start ? tag.substring(start, end) : null;
    }

    private static String xmlText(String s) {
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            return s.substring(9, s.length() - 3);
        }
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
