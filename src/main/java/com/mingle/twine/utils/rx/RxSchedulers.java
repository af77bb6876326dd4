package com.mingle.twine.utils.rx;

import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs a Single's work off the main thread and hands its result back on the main thread.
 */
public class RxSchedulers {
    public static <T> SingleTransformer<T, T> io() {
        return single -> single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> computation() {
        return single -> single.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }
}
