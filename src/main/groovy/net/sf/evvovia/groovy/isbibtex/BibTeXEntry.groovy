/*
 * Holds one citation key string as a mutable Groovy bean property.
 */
package net.sf.evvovia.groovy.isbibtex

public class BibTeXEntry {
    /**
     * Groovy generates its getter and setter; it is null until assigned.
     */
    String citationKey
}
