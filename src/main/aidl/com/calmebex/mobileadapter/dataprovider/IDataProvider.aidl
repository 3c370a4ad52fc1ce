package com.calmebex.mobileadapter.dataprovider;

import com.calmebex.mobileadapter.dataprovider.Result;

// Legacy interface ("provider"): commands with string arguments and results, big ones in parts
interface IDataProvider {
    int getVersion();
    Result runCommand(String name, String args);
    Result splitMessage(String command, String data, int sessionid, int part, int full);
    Result getSplitResult(String command, int part);
}
