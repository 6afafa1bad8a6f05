/*
 * Feeds CardParser text joined with newlines, as OCR output would arrive, and checks how toEntry
 * spreads the recognised lines over Entry's main number, labelled numbers, addresses, link, name,
 * people and details.
 */
package app.alvitro;

import static org.junit.Assert.*;

import org.junit.Test;

/** CardParser's rules: which recognised line becomes which entry field. */
public class CardParserTest {

    private static Entry entry(String... lines) {
        // Lines are joined with "\n", so each argument reaches the parser as its own line.
        return CardParser.parse(String.join("\n", lines)).toEntry();
    }

    @Test public void specksAndBlankLinesAreNoText() {
        // Lines of only spaces, bars, dashes, dots or a form feed count as no text.
        assertTrue(CardParser.parse(" \n|\n— \n.\n\f").lines.isEmpty());
        // The surrounding bars and the double space are removed. The same line repeated after
        // cleaning is kept once, and a lone tilde is dropped.
        assertEquals("[Anna Berg]", CardParser.parse("| Anna  Berg |\nAnna Berg\n~").lines.toString());
    }

    @Test public void numbersTakeTheTextBeforeThemAsLabelAndFaxIsNotTheMainOne() {
        Entry e = entry("Fax 08-555 12 00", "Tel 08-555 12 34 Mob. 070-123 45 67",
                "0701234567 (home)", "+46 8 555 12 34 direct");
        // The Tel number becomes the main one, although the fax comes first.
        assertEquals("08-555 12 34", e.number);
        // the same number in another form is dropped; a lone number's trailing text labels it
        assertEquals("Fax: 08-555 12 00\nMob: 070-123 45 67", Tools.itemsText(e.numbers));
        assertEquals("", e.details);

        // With only a fax on the card, the fax becomes the main number.
        assertEquals("08-555 12 00", entry("Fax: 08-555 12 00").number);
        // text that couldn't read back as a label ("Room 12") stays off the number
        assertEquals("031-22 33 44", Tools.itemsText(entry("070-1234567", "Room 12, 031-22 33 44").numbers));
    }

    @Test public void addressLinesJoinAndKeepTheirLabelLinksAndMailsAreSeparate() {
        Entry e = entry("Visit: Storgatan 1", "111 22 Stockholm", "anna@bergbygg.se",
                "Box 7", "https://bergbygg.se/kontakt.", "www.other.se");
        // The postal-code line joins the line before it with ", " and keeps that line's label.
        // "Box 7" stays a separate address.
        assertEquals("Visit: Storgatan 1, 111 22 Stockholm\nBox 7", Tools.itemsText(e.addresses));
        // The trailing dot is removed from the first web address. A second web address and the
        // mail go to details.
        assertEquals("https://bergbygg.se/kontakt", e.url);
        assertEquals("anna@bergbygg.se\nwww.other.se", e.details);
    }

    @Test public void aCompanyIsTheNameAndItsPersonThePeopleElseThePersonOrFirstNameLine() {
        // A company line becomes the name, the person under it goes to people, and the title goes
        // to details.
        Entry e = entry("Berg Bygg AB", "Anna Berg", "Sales Director");
        assertEquals("Berg Bygg AB|Anna Berg|Sales Director",
                e.name + "|" + e.people + "|" + e.details.replace('\n', '|'));
        e = entry("Anna Berg", "Carpenter");
        assertEquals("Anna Berg||Carpenter", e.name + "|" + e.people + "|" + e.details);
        // With no person or company line, the first remaining line is the name and the web address
        // and other lines go to details.
        e = entry("bergbygg.se", "carpentry and more", "Berg bygg");
        assertEquals("carpentry and more|bergbygg.se\nBerg bygg", e.name + "|" + e.details);
        // A card with only a number gets no name.
        assertEquals("", entry("070-1234567").name);
    }
}
