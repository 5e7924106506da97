/*
 * Base class for content providers that keeps a per-thread transaction flag.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
