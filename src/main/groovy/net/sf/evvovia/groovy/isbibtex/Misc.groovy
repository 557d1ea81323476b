/*
 * Renders a BibTeX misc entry as text, skipping optional fields that are null or empty.
 */
package net.sf.evvovia.groovy.isbibtex

class Misc extends BibTeXEntry{

    String author
    String title
    int year = 0
    String month
    String note
    String key
    String howpublished

    String toString() {
        // Title and author are always written; the year is written only when positive, so the
        // default 0 is left out.
        return "@misc{$citationKey,\n\t" +
                "title=\"{$title}\",\n\t" +
                ((year <= 0) ? "" : "year = {$year},\n\t") +
                (month ? "month = {$month},\n\t" : "") +
                (note? "note = {$note},\n\t" : "") +
                (howpublished? "howpublished = {$howpublished},\n\t" : "") +
                "author={$author}\n}\n"
    }
}
