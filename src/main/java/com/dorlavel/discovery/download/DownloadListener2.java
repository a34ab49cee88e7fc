package com.dorlavel.discovery.download;

/**
 * The same callbacks as DownloadListener, under the name MyMagListActivity uses.
 */
public interface DownloadListener2 extends DownloadListener {
}
