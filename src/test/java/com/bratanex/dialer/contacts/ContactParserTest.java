package com.bratanex.dialer.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the vCard, CSV, XML and scanned-card import (ContactParser, VCardParser). */
@RunWith(RobolectricTestRunner.class)
public class ContactParserTest {

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    @Test
    public void vcardQuotedPrintableFoldedPhotoAndCategories() throws Exception {
        List<ContactGroup> groups = new ArrayList<>();
        groups.add(new ContactGroup(3, "Friends"));
        VCard source = VCardParser.parse("BEGIN:VCARD\r\nVERSION:3.0\r\nN:张;三\r\nFN:张三\r\n"
                + "TEL;TYPE=WORK:010-1234 5678\r\nEMAIL;TYPE=WORK:zs@example.com\r\nNOTE:第一行\r\nEND:VCARD\r\n", groups);
        source.addCategory(3, "Friends", -1);
        source.setPhoto(new byte[200]);
        // the app's own export: quoted-printable names folded at '=' and a folded base64 photo
        String exported = source.toVCard("20240101", groups)
                + "BEGIN:VCARD\r\nFN:Bob\r\nTEL;CELL:13800138000\r\nORG:Acme\r\nTITLE:CEO\r\nCATEGORIES:Golf\r\nEND:VCARD\r\n";
        BufferedReader in = reader(exported);

        VCard first = ContactParser.parseFrom(in, groups);
        assertEquals("张三", first.revision);
        assertEquals("张三", first.structuredName.displayName);
        assertEquals(1, first.phones.size());
        assertEquals(3, first.phones.get(0).type);
        assertEquals("zs@example.com", first.emails.get(0).address);
        assertEquals("第一行", first.note);
        assertEquals(3, first.categories.get(0).groupId);
        assertArrayEquals(new byte[200], first.photo);

        VCard second = ContactParser.parseFrom(in, groups);
        assertEquals("Bob", second.revision);
        assertEquals(2, second.phones.get(0).type);
        assertEquals("Acme", second.orgs.get(0).company);
        assertEquals("CEO", second.orgs.get(0).title);
        // an unknown category becomes a new group with the first free id
        assertEquals("Golf", groups.get(1).title);
        assertEquals(groups.get(1).id, second.categories.get(0).groupId);

        assertNull(ContactParser.parseFrom(in, groups));
    }

    @Test
    public void csvRowsMappedByHeaderWithQuotedFields() throws Exception {
        String[] header = "First Name,Last Name,Company,Job Title,Mobile Phone,Business Phone,E-mail Address,Notes".split(",");
        BufferedReader in = reader("John,Doe,\"Acme, Inc.\",Engineer,13800138000,010-88886666,john@example.com,\"two\nlines\"\n"
                + "\n,,,,13900139000,,,\n");

        VCard john = ContactParser.parseFromCsv(in, header, new ArrayList<ContactGroup>());
        assertEquals("Doe", john.structuredName.family);
        assertEquals("John", john.structuredName.given);
        assertNotNull(john.revision);
        assertEquals("Acme, Inc.", john.orgs.get(0).company);
        assertEquals("Engineer", john.orgs.get(0).title);
        assertEquals(2, john.phones.size());
        assertEquals(2, john.phones.get(0).type);
        assertEquals(3, john.phones.get(1).type);
        assertEquals("john@example.com", john.emails.get(0).address);
        assertEquals("two\nlines", john.note);

        // a row without a name is named by its number
        VCard noName = ContactParser.parseFromCsv(in, header, new ArrayList<ContactGroup>());
        assertEquals(noName.phones.get(0).number, noName.revision);
        assertNull(ContactParser.parseFromCsv(in, header, new ArrayList<ContactGroup>()));

        // a header with a byte-order mark before its quoted first name
        String[] marked = "\uFEFF\"First Name\",Mobile Phone".split(",");
        VCard ann = ContactParser.parseFromCsv(reader("Ann,13700137000\n"), marked, new ArrayList<ContactGroup>());
        assertEquals("Ann", ann.structuredName.given);
    }

    @Test
    public void xmlContactsOneElementPerCall() throws Exception {
        BufferedReader in = reader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Contacts>\n"
                + "<Contact><Name>Alice &amp; Co</Name><Phone type=\"home\">021-5555 0000</Phone>\n<Email>a@example.com</Email><Group>VIP</Group></Contact>\n"
                + "<Contact>\n<Name>Carl</Name>\n<Mobile>13700137000</Mobile>\n</Contact>\n</Contacts>\n");
        List<ContactGroup> groups = new ArrayList<>();

        VCard alice = ContactParser.parseFromXml(in, groups);
        assertEquals("Alice & Co", alice.revision);
        assertEquals(1, alice.phones.get(0).type);
        assertEquals("a@example.com", alice.emails.get(0).address);
        assertEquals("VIP", groups.get(0).title);

        VCard carl = ContactParser.parseFromXml(in, groups);
        assertEquals("Carl", carl.revision);
        assertEquals(2, carl.phones.get(0).type);
        assertNull(ContactParser.parseFromXml(in, groups));
    }

    @Test
    public void scannedMecardWithEscapes() {
        VCard card = VCardParser.parse("MECARD:N:Doe,John;TEL:13800138000;EMAIL:j\\;d@example.com;ORG:Acme;NOTE:a\\:b;;", new ArrayList<ContactGroup>());
        assertEquals("Doe", card.structuredName.family);
        assertEquals("John", card.structuredName.given);
        assertTrue(card.phones.get(0).number.contains("13800138000"));
        assertEquals("j;d@example.com", card.emails.get(0).address);
        assertEquals("Acme", card.orgs.get(0).company);
        assertEquals("a:b", card.note);
    }
}
