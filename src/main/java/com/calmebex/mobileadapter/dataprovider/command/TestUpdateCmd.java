/*
 * Runs an install synchronously from a local package file. The file at "path" is copied to the
 * update file of an UpdateConfig for the given app id. Then an Install is created with version
 * 1.1.1 and the "clean" flag.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.updater.Install;
import com.calmebex.mobileadapter.dataprovider.updater.UpdateConfig;
import com.calmebex.mobileadapter.dataprovider.updater.Version;
import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

public class TestUpdateCmd extends BaseCommand {
    public TestUpdateCmd() {
        super("testUpdate");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();
        boolean clean = args.get("clean").asBoolean();
        String appId = args.get("app").asText();
        String fname = args.get("path").asText();

        UpdateConfig cfg = new UpdateConfig();
        cfg.appid = appId;
        Helper.copyFile(new File(fname), cfg.updateFile());

        Install inst = new Install(cfg, new Version("1.1.1"), clean);
        // Polls every 100 ms until the install reports done, so the command's thread stays blocked
        // for the whole install. dispose runs only after completion.
        while (!inst.done())
            Thread.sleep(100);
        inst.dispose();

        return boolResult(true);
    }
}
