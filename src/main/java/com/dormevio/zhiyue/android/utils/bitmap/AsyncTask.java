/*
 * Subclasses android.os.AsyncTask unchanged, adding no behavior.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
