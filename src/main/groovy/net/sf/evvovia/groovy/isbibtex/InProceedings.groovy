/*
 * Models a BibTeX inproceedings record whose toString renders its fields as an @inproceedings
 * entry, keyed by the inherited citationKey and closed by booktitle.
 */
package net.sf.evvovia.groovy.isbibtex

class InProceedings extends BibTeXEntry {
      String author, title, booktitle
      int year = 0
      String editor
      /**
       * Pages are written only when pageFrom is positive and pageTo exceeds it, so 12 and 19 give
       * "pages = {12 - 19}", while the default zeros leave the field out.
       */
      int pageFrom = 0, pageTo = 0
      String organization, publisher
      String address, month
      String note, key
      String isbn

      // optional fields are left out entirely when unset
      public String toString() {
          "@inproceedings{${citationKey},\n\t" +
          "author = {$author},\n\t" +
          "title = \"{$title}\",\n\t" +
          (year<=0 ? '' : "year = {$year},\n\t") +
          (month ? "month = {$month},\n\t" : "") +
          (editor ? "editor = {$editor},\n\t" : "") +
          (pageFrom>0 && pageTo>pageFrom ? "pages = {$pageFrom - $pageTo},\n\t" : "") +
          (isbn ? "isbn = {$isbn},\n\t" : "") +
          (address ? "address = {$address},\n\t" : "") +
          (publisher ? "publisher = {$publisher},\n\t" : "") +
          (organization ? "organization = {$organization},\n\t" : "") +
          (note ? "note = {$note},\n\t" : "") +
          "booktitle = {$booktitle}\n}\n"
      }
}
