/*
 * Runs each job through BibTeXImporter.main on the shipped example CSV, then checks the parsing
 * rules that the conversion rests on.
 */
package net.sf.evvovia.groovy.isbibtex

import org.junit.Test

import static org.junit.Assert.*

class BibTeXImporterTest {

    static final String EXAMPLE = 'example/publications.csv'

    /** Standard output of one run of main with these arguments. */
    static String run(String ... args) {
        // Swaps System.out for a UTF-8 stream over a buffer so that everything main prints can be
        // returned as text; the finally block puts the old stream back even if main throws, so
        // later tests do not write into a dead buffer.
        def saved = System.out
        def buffer = new ByteArrayOutputStream()
        System.out = new PrintStream(buffer, true, 'UTF-8')
        try {
            BibTeXImporter.main(args)
        } finally {
            System.out = saved
        }
        return buffer.toString('UTF-8')
    }

    @Test
    void convertsToStandardOutput() {
        // Without -s or -o, entries go to standard output with no %% header lines; the third
        // record reuses the first key with an added 'a' because it has the same authors and year.
        def out = run('-i', EXAMPLE, '-e', 'UTF-8')
        assertTrue(out.contains('@inproceedings{DvorakStastna2005,'))
        assertTrue(out.contains('booktitle = {Sborník konference Datakon 2005}'))
        assertTrue(out.contains('@article{Cerny2006,'))
        assertTrue(out.contains('journal = {Informační systémy}'))
        assertTrue(out.contains('@misc{DvorakStastna2005a,'))
        assertFalse(out.contains('%%'))

        // A minimal semicolon-separated file whose where column has no commas, checking that the
        // whole column still becomes the journal.
        def plain = File.createTempFile('bti', '.csv')
        plain.deleteOnExit()
        plain.setText('id;author;title;editors;where;other;isbn\n1;Novák, Jan.;T.;;Journal X;2007.;\n', 'UTF-8')
        assertTrue(run('-i', plain.path, '-e', 'UTF-8').contains('journal = {Journal X}'))
    }

    @Test
    void rendersOnlySetFields() {
        // Unset properties are left out of the rendered entry, so no year line appears unless a
        // year was given.
        assertFalse(new Article(citationKey:'k', journal:'J').toString().contains('year'))
        assertFalse(new InProceedings(citationKey:'k', booktitle:'B').toString().contains('year'))
        def entry = new InProceedings(citationKey:'k', booktitle:'B', month:'May', note:'N', organization:'O')
        assertTrue(entry.toString().contains('month = {May}'))
        assertTrue(entry.toString().contains('note = {N}'))
        assertTrue(entry.toString().contains('organization = {O}'))
    }

    @Test
    void writesOutputFile() {
        def f = File.createTempFile('bti', '.bib')
        f.deleteOnExit()
        // With -o, nothing reaches standard output; the file gets the %% header with the canonical
        // output path and the count of three entries.
        assertEquals('', run('-i', EXAMPLE, '-e', 'UTF-8', '-o', f.path))
        def text = f.getText('UTF-8')
        assertTrue(text.contains('%% Output file: ' + f.canonicalPath))
        assertTrue(text.contains('%% Total BibTeX Entries: 3'))
        assertTrue(text.contains('@article{Cerny2006,'))
    }

    @Test
    void readsNamedEncoding() {
        def f = File.createTempFile('bti', '.csv')
        f.deleteOnExit()
        // The example is rewritten in windows-1250, so output can only match the UTF-8 run if -e
        // is applied when the input is read.
        f.setText(new File(EXAMPLE).getText('UTF-8'), 'windows-1250')
        assertEquals(run('-i', EXAMPLE, '-e', 'UTF-8'), run('-i', f.path, '-e', 'windows-1250'))
    }

    @Test
    void reportsStatistics() {
        def out = run('-i', EXAMPLE, '-e', 'UTF-8', '-s')
        assertTrue(out.contains('%%     BibTeXImporter'))
        assertTrue(out.contains('%% \tinput file: ' + EXAMPLE))
        assertTrue(out.contains('%% Total BibTeX Records processed: 3'))
        assertTrue(out.contains('@misc{'))
    }

    @Test
    void listsCitationKeys() {
        def out = run('-i', EXAMPLE, '-e', 'UTF-8', '-k', '-n')
        // -k prints one \cite line per key in input order, and -n suppresses the entries
        // themselves; normalize turns CRLF into LF so the comparison does not depend on the
        // platform line separator.
        assertEquals('\\cite{DvorakStastna2005}\n\\cite{Cerny2006}\n\\cite{DvorakStastna2005a}\n',
            out.normalize())
    }

    @Test
    void suppressesOutput() {
        assertEquals('', run('-i', EXAMPLE, '-e', 'UTF-8', '-n'))
    }

    @Test
    void printsHelp() {
        // -h prints the usage text and converts nothing, even though an input file is named.
        def out = run('-h', '-i', EXAMPLE)
        assertTrue(out.contains('Usage: java -jar bti.jar [commands]'))
        assertFalse(out.contains('@'))
    }

    @Test
    void reportsInvalidCommand() {
        def out = run('-x', '-i', EXAMPLE, '-e', 'UTF-8')
        assertTrue(out.startsWith('Invalid command -x'))
        assertTrue(out.contains('Usage: java -jar bti.jar [commands]'))
    }

    @Test
    void reportsMissingInputFile() {
        // -s alone gives no -i, so the missing-input message comes first, followed by the usage
        // text.
        def out = run('-s')
        assertTrue(out.startsWith('Input file must be specified'))
        assertTrue(out.contains('Usage: java -jar bti.jar [commands]'))
    }

    @Test
    void reversesAuthorNames() {
        def importer = new BibTeXImporter()
        // Names are split on ' - ', each 'Surname, Given' is turned around, and the results are
        // joined with ' and '; the trailing period is dropped, and a name without a comma is
        // returned as given.
        assertEquals('Jiří Dvořák and Eva Šťastná', importer.extractAuthor('Dvořák, Jiří - Šťastná, Eva.'))
        assertEquals('Konsorcium ABC', importer.extractAuthor('Konsorcium ABC'))
    }

    @Test
    void makesUniquePlainKeys() {
        // One importer remembers the keys it has issued, so repeating the same authors and year
        // yields the suffixes a and then b; a fresh instance keeps this test independent.
        def importer = new BibTeXImporter()
        assertEquals('DvorakStastna2005', importer.extractKey('Dvořák, J. - Šťastná, E.', '2005.'))
        assertEquals('DvorakStastna2005a', importer.extractKey('Dvořák, J. - Šťastná, E.', '2005.'))
        assertEquals('DvorakStastna2005b', importer.extractKey('Dvořák, J. - Šťastná, E.', '2005.'))
        assertEquals('Cerny', importer.extractKey('Černý, T.', 'bez roku'))
    }

    @Test
    void takesFieldsFromFreeText() {
        def importer = new BibTeXImporter()
        // The free-text column gives the address before ' : ', the publisher up to the next comma,
        // the year, and the page range after 's.'; a missing range gives -1 and a missing colon
        // gives a null publisher, and an ISBN is found only after its prefix.
        def other = '2. vyd. Brno : Masarykova univerzita, 2005. s. 12-19.'
        assertEquals('Brno', importer.extractInProceedingsAddress(other))
        assertEquals('Masarykova univerzita', importer.extractInProceedingsPublisher(other))
        assertEquals(2005, importer.extractYear(other))
        assertEquals(12, importer.extractPageFrom(other))
        assertEquals(19, importer.extractPageTo(other))
        assertEquals(-1, importer.extractPageFrom('Brno, 2005.'))
        assertEquals('Brno', importer.extractInProceedingsAddress('Brno, 2005.'))
        assertNull(importer.extractInProceedingsPublisher('Brno, 2005.'))
        assertEquals('80-210-3813-5', importer.extractISBN('ISBN 80-210-3813-5.'))
        assertNull(importer.extractISBN('80-210-3813-5'))

        // In the where column the journal is the text before the first comma, the note joins the
        // text after the colon with the place, the next two comma fields are the volume and
        // number, and an ISSN is read only when its prefix is present.
        def where = 'J, Praha : Ročník, 12, 3, s. 5-9. ISSN 1234-5678.'
        assertEquals('J', importer.extractJournal(where))
        assertEquals('Ročník, Praha', importer.extractJournalNote(where))
        assertEquals('12', importer.extractJournalVolume(where))
        assertEquals('3', importer.extractJournalNumber(where))
        assertEquals(5, importer.extractJournalPageFrom(where))
        assertEquals(9, importer.extractJournalPageTo(where))
        assertEquals('1234-5678', importer.extractISSN(where))
        assertNull(importer.extractISSN('J, Praha : Ročník, 12.'))
    }
}
