package com.valrotra.ahmednufays;

import android.content.ContentProvider;

/**
 * Android Content Provider based on SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Each thread keeps its own value. A thread that never set it reads null, not false.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
