package com.valrotra.ahmednufays;

import android.os.AsyncTask;

/**
 * A background fetch for one track that the screen can cancel.
 */
abstract class ItemRunnable<P, R> extends AsyncTask<P, Void, R> {
}
