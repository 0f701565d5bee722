/*
 * Reports a photo operation's outcome as a file path or an error message.
 */
package com.f.newfreader.interf;

public interface PhotoCallBack {
    public void Success(final String path);
    public void Failed(final String errorMessage);
}
