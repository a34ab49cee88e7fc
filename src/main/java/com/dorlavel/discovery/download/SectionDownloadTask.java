package com.dorlavel.discovery.download;

import java.io.File;

/**
 * Downloads section sectionId of a magazine into internalPath/mag<magId>/S<n>/S<n>.zip, the same
 * way InstallDownloadTask downloads install.zip.
 */
public class SectionDownloadTask extends InstallDownloadTask {

    public SectionDownloadTask(String magId, String sectionId, String token, DownloadListener listener,
                               String internalPath, String productId) {
        // The server zip is /mag<id>/S<n>.zip, but locally it goes into S<n>/. A failed download
        // therefore removes at most that folder, and only if it is empty.
        super("/mag" + magId + "/S" + sectionId + ".zip",
                new File(internalPath + "/mag" + magId + "/S" + sectionId + "/S" + sectionId + ".zip"),
                token, productId, listener);
    }
}
