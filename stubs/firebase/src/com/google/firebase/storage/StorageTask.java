// Stands in for Firebase Storage here: a small working replacement for the real SDK.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/** A Task whose work is the storage I/O; every Task method is answered by a TaskCompletionSource. */
public abstract class StorageTask<R> extends Task<R> {

    final TaskCompletionSource<R> source = new TaskCompletionSource<>();

    private Task<R> t() {
        return source.getTask();
    }

    StorageTask() {
    }

    @Override public Task<R> addOnSuccessListener(OnSuccessListener<? super R> l) { t().addOnSuccessListener(l); return this; }
    @Override public Task<R> addOnSuccessListener(Activity a, OnSuccessListener<? super R> l) { t().addOnSuccessListener(a, l); return this; }
    @Override public Task<R> addOnSuccessListener(Executor e, OnSuccessListener<? super R> l) { t().addOnSuccessListener(e, l); return this; }
    @Override public Task<R> addOnFailureListener(OnFailureListener l) { t().addOnFailureListener(l); return this; }
    @Override public Task<R> addOnFailureListener(Activity a, OnFailureListener l) { t().addOnFailureListener(a, l); return this; }
    @Override public Task<R> addOnFailureListener(Executor e, OnFailureListener l) { t().addOnFailureListener(e, l); return this; }
    @Override public Task<R> addOnCompleteListener(OnCompleteListener<R> l) { t().addOnCompleteListener(l); return this; }
    @Override public Task<R> addOnCompleteListener(Activity a, OnCompleteListener<R> l) { t().addOnCompleteListener(a, l); return this; }
    @Override public Task<R> addOnCompleteListener(Executor e, OnCompleteListener<R> l) { t().addOnCompleteListener(e, l); return this; }
    @Override public Task<R> addOnCanceledListener(OnCanceledListener l) { t().addOnCanceledListener(l); return this; }
    @Override public Task<R> addOnCanceledListener(Activity a, OnCanceledListener l) { t().addOnCanceledListener(a, l); return this; }
    @Override public Task<R> addOnCanceledListener(Executor e, OnCanceledListener l) { t().addOnCanceledListener(e, l); return this; }
    @Override public <C> Task<C> continueWith(Continuation<R, C> c) { return t().continueWith(c); }
    @Override public <C> Task<C> continueWith(Executor e, Continuation<R, C> c) { return t().continueWith(e, c); }
    @Override public <C> Task<C> continueWithTask(Continuation<R, Task<C>> c) { return t().continueWithTask(c); }
    @Override public <C> Task<C> continueWithTask(Executor e, Continuation<R, Task<C>> c) { return t().continueWithTask(e, c); }
    @Override public <C> Task<C> onSuccessTask(SuccessContinuation<R, C> c) { return t().onSuccessTask(c); }
    @Override public <C> Task<C> onSuccessTask(Executor e, SuccessContinuation<R, C> c) { return t().onSuccessTask(e, c); }
    @Override public Exception getException() { return t().getException(); }
    @Override public R getResult() { return t().getResult(); }
    @Override public <X extends Throwable> R getResult(Class<X> type) throws X { return t().getResult(type); }
    /**
     * Always false here, because this stub has no cancel(), pause() or resume() and never cancels
     * its source. The SDK's StorageTask can be cancelled, then reports true and runs its canceled
     * listeners.
     */
    @Override public boolean isCanceled() { return t().isCanceled(); }
    @Override public boolean isComplete() { return t().isComplete(); }
    @Override public boolean isSuccessful() { return t().isSuccessful(); }
}
