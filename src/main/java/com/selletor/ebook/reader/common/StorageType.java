/*
 * Storage locations StorageManager maps to folders; DEFAULT is the only one.
 */
package com.selletor.ebook.reader.common;

public enum StorageType {
  /** default */
  DEFAULT
}
