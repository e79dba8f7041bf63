/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread.
 */
package com.mivorio.dev531981.app560581;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag =
            new ThreadLocal<Boolean>();
}
