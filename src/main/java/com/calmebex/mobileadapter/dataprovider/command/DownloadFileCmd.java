/*
 * Command "downloadFile": clears periodic events, then starts the download and replies with the
 * integer it returns.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.FileDownloader;

public class DownloadFileCmd extends BaseCommand {
    public DownloadFileCmd() {
        super("downloadFile");
    }

    @Override
    protected String run() throws Exception {
        subsystem().cleanPeriodicalEvents();
        return intResult(FileDownloader.instance().downloadFile(jsonNodeArgs()));
    }
}
