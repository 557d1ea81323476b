/*
 * Plain data holder extending BibTeXEntry, where Groovy generates a getter and setter for each
 * declared field.
 */
package net.sf.evvovia.groovy.isbibtex

class InBook extends BibTeXEntry {
    String title
    String author
    String editor
    String chapter
    /**
     * Zero stands in for "not given" here and for year, since an int property cannot hold null.
     */
    int pageFrom = 0
    int pageTo = 0
    String publisher
    int year = 0
    String volume
    String series
    String address
    String edition
    String month
    String note
    String key
	String isbn
}
