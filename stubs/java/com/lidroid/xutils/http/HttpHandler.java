// Stand-in for xUtils' HttpHandler (not the library): state and cancelling of one request of HttpUtils.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.function.Consumer;

public class HttpHandler<T> {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;

	public HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public State getState() {
		return state;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Stops the request; an unfinished one reports onCancelled and nothing after it. */
	public void cancel() {
		if (cancelled) {
			return;
		}
		cancelled = true;
		if (state == State.SUCCESS || state == State.FAILURE) {
			return;
		}
		state = State.CANCELLED;
		if (callBack != null) {
			MAIN.post(callBack::onCancelled);
		}
	}

	/** Moves to the state and calls the callback on the main looper, unless cancelled by then. */
	public void post(final State newState, final Consumer<RequestCallBack<T>> event) {
		MAIN.post(() -> {
			if (cancelled) {
				return;
			}
			state = newState;
			if (callBack != null) {
				event.accept(callBack);
			}
		});
	}
}
