/*
 * Holds a journal article's fields and renders them as a BibTeX @article record.
 */
package net.sf.evvovia.groovy.isbibtex

/**
 *
 * BibTeX <tt>Article</tt> entry.
 */
class Article extends BibTeXEntry {

	String author
	String title
	String journal

	int year = 0
	String volume
	String number
	/**
	 * Pages print only when pageFrom is positive and pageTo exceeds it: 5 and 12 give "5 - 12",
	 * while 5 and 5 give nothing.
	 */
	int pageFrom = 0
	int pageTo = 0
	String month
	String note
	String key
	String issn
	
	/**
	 * Null or empty optional strings are skipped, and journal comes last, without a trailing
	 * comma.
	 */
	String toString() {
		(
			"@article{"+this.citationKey+",\n" +
			"\tauthor = {${this.author}},\n" +
			"\ttitle = \"{${this.title}}\",\n" +
			(this.year <= 0? '' : "\tyear = {${this.year}},\n")+
			(!this.month? '' : "\tmonth = {${this.month}},\n")+
			(this.pageFrom <= 0 || this.pageTo <= this.pageFrom? '' : "\tpages = {${this.pageFrom} - ${this.pageTo}},\n")+
			(this.issn?"\tissn = {${this.issn}},\n":"")+
			(this.note?"\tnote = {${this.note}},\n":"")+
			(this.volume?"\tvolume = {${this.volume}},\n":"")+
			(this.number?"\tnumber = {${this.number}},\n":"")+
			"\tjournal = {${this.journal}}\n}\n"
		)
	}
	
}
