/*
 * Callback with a single no-argument method, onLoadMore.
 */
package com.pellezo.hamrohospital.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
