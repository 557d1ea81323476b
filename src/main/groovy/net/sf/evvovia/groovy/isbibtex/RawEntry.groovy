/*
 * Holds one entry's raw fields as plain string properties, each null until set.
 */
package net.sf.evvovia.groovy.isbibtex

class RawEntry {

  String author
  String title
  String editors
  String where
  String other
  String isbn

}
