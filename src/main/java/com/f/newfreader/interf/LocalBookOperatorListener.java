/*
 * Callback contract for a local-book operation reporting start, per-item progress and completion.
 */
package com.f.newfreader.interf;

public interface LocalBookOperatorListener {
    public void onOperateBegin();
    public void onOperating(final int position, final int totalSize);
    public void onOperateComplete();
}
