/*
 * Converts a semicolon-delimited CSV bibliography export into BibTeX entries. main turns
 * command-line flags into the importer's properties and then calls process. process reads rows
 * into RawEntry objects with readBibRecords, maps each one through makeBibTeXEntry into an
 * InProceedings, Article or Misc, and prints the results or writes them with saveBibliography. The
 * field extractors split the free-text columns on ', ', ' : ' and ' - ' and apply regular
 * expressions. citationKeysUsed is shared state that extractKey fills while entries are built, so
 * keys stay unique within a run and can be listed after the output.
 */
package net.sf.evvovia.groovy.isbibtex

import java.nio.charset.Charset
import java.text.Normalizer
import java.util.regex.Matcher

import com.csvreader.CsvReader

class BibTeXImporter {

    
    def reportStatistics = false
    def reportKeys = false
    def suppressOutput = false
    /**
     * Charset name that readBibRecords passes to Charset.forName, so an unknown name given with -e
     * throws there.
     */
    def inputEncoding = Charset.defaultCharset().name()
    def inputFile = null
    def outputFile = null

    /**
     * Keys handed out by extractKey, in creation order. extractKey checks this list for
     * collisions, and it only grows, so one instance never reissues a key.
     */
    def citationKeysUsed = []

    /**
     * The 'where' column picks the type: a leading 'In ' gives InProceedings, any other non-empty
     * value gives Article, and an empty one gives Misc. Each branch calls extractKey once, which
     * records the key as a side effect.
     */
    def makeBibTeXEntry = {
        if (isInProceedings (it)) {
            return new InProceedings(
                citationKey:extractKey(it.'author', it.'other'),
                author:extractAuthor(it.'author'),
                title:extractTitle  (it.'title'),
                year:extractYear(it.'other'),
                booktitle:extractProceedingsTitle(it.'where'),
                editor:it.'editors',
                isbn:extractISBN(it.'isbn'),
                pageFrom:extractPageFrom(it.'other'),
                pageTo:extractPageTo(it.'other'),
                address:extractInProceedingsAddress(it.'other'),
                publisher:extractInProceedingsPublisher(it.'other')
            )
        } else if (isArticle(it)) {
            // Every Article field is parsed from 'where', shaped like "J, Addr : Note, 12, 3, s.
            // 5-9. ISSN 1234-5678.". For that value this yields journal "J", note "Note, Addr",
            // volume "12", number "3", pages 5 to 9 and ISSN "1234-5678".
            return new Article(
                citationKey:extractKey(it.'author', it.'other'),
                author:extractAuthor(it.'author'),
                title:extractTitle(it.'title'),
                year:extractYear(it.'other'),
                note:extractJournalNote(it.'where'),
                issn:extractISSN(it.'where'),
                journal:extractJournal(it.'where'),
                volume:extractJournalVolume(it.'where'),
                number:extractJournalNumber(it.'where'),
                pageFrom:extractJournalPageFrom(it.'where'),
                pageTo:extractJournalPageTo(it.'where')
                )
                
        } else {
            return new Misc(
                citationKey:extractKey(it.'author', it.'other'),
                author:extractAuthor(it.'author'),
                title:extractTitle(it.'title'),
                year:extractYear(it.'other'))
        }
    }

    
    
    /**
     * Stops with usage when no input file is set. Keys are reported last because they exist only
     * after makeBibTeXEntry has run over every record.
     */
    def process = {
        
        if (!inputFile) {
            println ("Input file must be specified")
            usage()
            return
        }
        
        if (reportStatistics) {
            header()
            if (inputEncoding)
                println ("%% \tinput encoding: " + inputEncoding)
            if (inputFile)
                println ("%% \tinput file: " + inputFile)
            if (outputFile)
                println ("%% \toutput file: " + outputFile)
            if (reportKeys)
                println("%% \tcitation keys will be listed to standard output")
            if (suppressOutput)
                println ("%% \tbibtex output is supressed")
            println("%%\n")
        }
        
        def entries = readBibRecords(inputFile)
        def bibEntries = entries.collect(makeBibTeXEntry)
        
        if (reportStatistics)
            println ("%% Total BibTeX Records processed: " + bibEntries.size())
        
        if (!suppressOutput) {
            // Only the file path gets saveBibliography's comment header; standard output receives
            // the bare entries.
            if (outputFile)
                saveBibliography(new File(outputFile), bibEntries)
            else
                bibEntries.each {println it}
        }
        
        if (reportKeys)
            citationKeysUsed.each {
                // One LaTeX cite line per generated key, in the order the entries were converted.
                println ("\\cite{$it}")
        }

    }
    
    /**
     * Options that take a value read the next argument through args[++i], so such an option given
     * last throws. An unknown argument prints usage but parsing goes on, while -h returns before
     * process runs. For example, "-i refs.csv -s" sets inputFile and reportStatistics.
     */
    static public void main (String ... args) {
        def importer = new BibTeXImporter()
        if (args.length > 0)
            for (int i=0; i<args.length; i++)
                if (args [i] == '-h' || args [i] == '--help') {
                    BibTeXImporter.usage()
                    return
                } else if (args [i] == '-i' || args [i] == '--input-file') {
                    importer.inputFile = args[++i]
                } else if (args [i] == '-o' || args [i] == '--output-file') {
                    importer.outputFile = args[++i]
                } else if (args [i] == '-e' || args [i] == '--input-encoding') {
                    importer.inputEncoding = args[++i]
                } else if (args [i] == '-s' || args [i] == '--statistics') {
                    importer.reportStatistics = true
                } else if (args [i] == '-n' || args [i] == '--no-output') {
                    importer.suppressOutput = true
                } else if (args [i] == '-k' || args [i] == '--keys') {
                    importer.reportKeys = true
                } else {
                    BibTeXImporter.invalidCommand(args[i])
                }
        importer.process()
    }
    
    static public void usage () {
        header()
        println("Usage: java -jar bti.jar [commands]")
        println("Where commands may include:")
        println("-h --help \tprints this usage info")
        println("-k --keys \treports a \\cite{key} list of bib. keys generated")
        println("-e --input-encoding <inputencname> \tusing <inputencname>")
        println("\t\twhen reading the input. Default is '"+Charset.defaultCharset().name() + "'")
        println("-i --input-file <inputfile> \treads the input from <inputfile>")
        println("-o --output-file <outputfile> \twrites the BibTeX bibliography to <outputfile>")
        println("\t\t(instead of the standard output)")
        println("-s --statistics\tprints statistics (e.g. #entries processed)")
        println("-n --no-output \tsuppress bibtex output")
    }
    
    static public void invalidCommand(o) {
        println ("Invalid command " + o)
        usage()
    }
    
    static public void header () {
        println("%% ----------------------")
        println("%%     BibTeXImporter")
        println("%%    IS MU -> BibTeX")
        println("%% bibliography converter")
        println("%% (C) 2008 Alex Example")
        println("%% ----------------------")
        println("%%")
    }
    
    public boolean isInProceedings (RawEntry entry) {
        return entry.where.startsWith('In ')
    }
    
    public boolean isArticle(RawEntry entry) {
        // Relies on Groovy truth, so an empty 'where' string is false and the entry becomes Misc.
        return (!isInProceedings(entry)) && entry.where
    }
    
    /**
     * Takes the second comma field after ' : ' and keeps its leading digits. The split limit of 3
     * leaves the rest of the string in the third slot. A field that doesn't start with digits is
     * returned whole.
     */
    public String extractJournalVolume (String where) {
        def pub = extractJournalPublisher(where)
        String [] publisherYearNumberOthers = pub.split(', ',3)
        if (publisherYearNumberOthers.length > 1) {
            def volume = publisherYearNumberOthers[1]
            def m = volume =~ /(\d+).*/
            if (m.matches()) {
                return m[0][1]
            } else {
                return volume
            }
        }
        return null
    }
    
    /**
     * Tries digits directly followed by "s." first, then the leading word characters. A value that
     * starts with a non-word character is returned unchanged.
     */
    public String extractJournalNumber (String where) {
        def pub = extractJournalPublisher(where)
        String [] publisherYearNumberOthers = pub.split(', ',3)
        if (publisherYearNumberOthers.length > 2) {
            def number = publisherYearNumberOthers[2]
            def m = number =~ /(\d+)s\..*/
            if (m.matches()) {
                return m[0][1]
            }
            
            def m2 = number =~ /(\w+).*/
            if (m2.matches()) {
                return m2[0][1]
            }
            return number
        }
        return null
    }
    
    /**
     * With no comma in the publisher part, the result starts with ", " followed by the address.
     */
    public String extractJournalNote (String where) {
        def result = ''
        def pub = extractJournalPublisher(where)
        if (pub.contains(',')) {
            String [] fragments = pub.split(', ')
            result += fragments[0]
        }
        return result + ', ' + extractJournalAddress(where)
    }
    
    public String extractJournal(String where) {
        return where.split(',')[0]
    }
    
    /**
     * Without ', ' in 'where' the address is empty, and without ' : ' after it
     * extractJournalPublisher gives an empty publisher part.
     */
    public String extractJournalAddress (String where) {
        String [] parts = where.split(', ',2)
        return parts.length > 1 ? parts[1].split(' : ')[0] : ''
    }
    
    public String extractJournalPublisher (String where) {
        String [] parts = where.split(', ', 2)
        String [] afterColon = parts.length > 1 ? parts[1].split(' : ') : []
        return afterColon.length > 1 ? afterColon[1] : ''
    }
    
    /**
     * Removes the three characters of 'In ' and the final character. For example, "In Proc X."
     * becomes "Proc X".
     */
    public String extractProceedingsTitle (String where) {
        return where[3..where.length()-2].trim()
    }
    
    public int extractJournalPageFrom(String where) {
        def pub = extractJournalPublisher(where)
        return extractPageFrom(pub)
    }
    
    public int extractJournalPageTo(String where) {
        def pub = extractJournalPublisher(where)
        return extractPageTo(pub)
    }
    
    public String extractISSN (String where) {
        def m = where =~ /.*ISSN ([0-9]{4}\-[0-9xX]{4})\./
        if (m.matches()) {
            return m[0][1]
        }
        return null
        
    }
    
    /**
     * Takes the text before ' : ' and drops a leading "<number>. vyd. " prefix, so "2. vyd. City :
     * Pub, 2005." gives "City". An empty part before the colon gives null. Without a colon, the
     * first comma field is returned.
     */
    public String extractInProceedingsAddress(String other) {
        if (other.contains(' : ')) {
            def wEdition = other.split(' : ')[0]
            if (wEdition) {
                def m = wEdition =~ /\d+\.\s+vyd\.\s+(.*)/
                if (m.matches()) {
                    return m[0][1]
                } else {
                    return wEdition
                }
            } else {
                return null
            }
        } else if (other.contains(', ')) {
            return other.split(', ')[0]
        }
        return null
    }
    
    /**
     * Takes the text between the first ' : ' and the next ', ', so "City : Pub, 2005." gives
     * "Pub".
     */
    public String extractInProceedingsPublisher (String other) {
        if (other.contains(' : ')) {
            def afterColon = other.split(' : ')[1]
            if (afterColon?.contains(', '))
                return afterColon.split(', ')[0]
            else
                return null
        }
        return null
    }
    
    /**
     * The greedy leading .* makes the last four digits followed by a period win. For example,
     * "City : Pub, 2005. s. 1-10." gives 2005. With no match the result is -1, and extractKey then
     * adds no year.
     */
    public int extractYear (String other) {
        Matcher m = other =~ /.*([0-9]{4})\..*/
        if (m.matches()){
            return m[0][1].toInteger()
        }
        return -1
    }
    
    /**
     * Expects "s. from-to". The greedy prefix picks the last such range, and -1 means none was
     * found. extractPageTo uses the same pattern for the upper bound.
     */
    public int extractPageFrom (String pub) {
        def m  = pub =~ /.*s\. ([0-9]+)\-[0-9]+.*/
        if (m.matches()){
            return m[0][1].toInteger()
        }
        return -1
    }

    public int extractPageTo (String pub) {
        def m  = pub =~ /.*s\. [0-9]+\-([0-9]+).*/
        if (m.matches()) {
            return m[0][1].toInteger()
        }
        return -1
    }
        
    
    /**
     * Authors are separated by ' - ' and each is written "Surname, Given". Each name is turned
     * around and the names are joined with ' and ' as BibTeX expects, so "A, B - C, D." becomes "B
     * A and D C".
     */
    public String extractAuthor (String author) {
        if (author.endsWith('.'))
            author = author [0..author.length()-2]
        def result = ''
        String [] authors = author.split(' - ')
        for (authorName in authors) {
            String [] names = authorName.split(', ')
            def rev = authorName
            if (names.length > 1) 
                rev = names[1] + ' ' + names[0]
            result += rev + ' and '
        }
        // drop the trailing ' and '
        result = result[0..<result.length()-5]
        return result
    }
    
    /**
     * Concatenates the surnames, appends the year when one is found, and strips accents. On a
     * collision it tries suffixes 'a', 'b' and so on, using Groovy's String next(). For example,
     * "A, B - C, D." with 2005 gives "AC2005" and then "AC2005a". The accepted key is then stored
     * in citationKeysUsed.
     */
    public String extractKey (String author, String containsYear) {
        if (author.endsWith('.'))
            author = author[0..author.length()-2]
        def result = ''
        String [] authors = author.split(' - ')
        for (authorName in authors) {
            String [] names = authorName.split(', ')
            def surname = authorName
            if (names.length > 1) 
                surname = names[0]
            result += surname
        }
        def year = extractYear(containsYear)
        result += year < 0?'':year
        // strip diacritics so the key is plain ASCII
        String decomposed = Normalizer.normalize(result, Normalizer.Form.NFD)
        result = decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
        def orig = result
        def suffix = 'a'
        while (citationKeysUsed.contains(result)) {
            result = orig + suffix
            suffix++
        }
        citationKeysUsed.add(result)
        return result
    }
    
    /**
     * Only one trailing period is dropped.
     */
    public String extractTitle (String title) {
        if (title.endsWith('.'))
            return title[0..title.length()-2]
        return title
    }
    
    public String extractEditor (String editors) {
        return editors
    }

    /**
     * The whole column must be "ISBN " followed by digits or hyphens and a final period, or the
     * result is null.
     */
    public String extractISBN(String isbn){
        def m = isbn =~ /ISBN ([0-9\-]*)\./
        if (m.matches()) 
           return m[0][1]
        return null
    }
    
    /**
     * The first row is read as headers and skipped. Columns 1 to 6 are mapped by index, and column
     * 0 is never read.
     */
    def readBibRecords (filename) {
        def entries = []
        Character delim = ';'
        
        def reader = new CsvReader(filename, delim, Charset.forName(inputEncoding))
        
        reader.readHeaders()
        
        while (reader.readRecord()){
            entries.add(
                new RawEntry(author:reader.get(1),
                    title:reader.get(2),
                    editors:reader.get(3),
                    where:reader.get(4),
                    other:reader.get(5),
                    isbn:reader.get(6)))
            }
        reader.close()
        return entries
    }
    
    /**
     * process always passes a real file. A null file would fall back to System.out. The writer is
     * closed only when this method opened it, so standard output stays open.
     */
    def saveBibliography (File f, entries) {
        def w = System.out
        if (f) {
            w = f.newPrintWriter()
        }
        w.println ('%%')
        w.println ('%%---------------------------------------------')
        w.println ('%% Bibligraphy file generated from IS MU')
        w.println ('%% (C) Alex Example, alex (at) mail.example, 2008')
        w.println ('%% on ' +new Date())
        w.println ('%%')
        
        if (inputFile)
            w.println ('%% Input file: ' + inputFile)
        else 
            w.println ('%% Using standard input')
        if (f)
            w.println ('%% Output file: ' + f.getCanonicalPath())
        else
            w.println ('%% Using standard output')
        w.println ('%%')
        w.println ('%% Total BibTeX Entries: ' + entries.size())
        w.println ('%%---------------------------------------------')
        w.println ('%%')
       
        // Each entry is written with println, which uses its string form.
        entries.each {
            w.println it
        }

        if (f)
            w.close()
        return null
    }
    
    
}
