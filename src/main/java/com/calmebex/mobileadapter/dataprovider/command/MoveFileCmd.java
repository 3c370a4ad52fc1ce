/*
 * Moves a file in two steps: it copies the file, then deletes the source. The source is deleted
 * only when the size the copy returns equals the source's size on disk.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;

public class MoveFileCmd extends BaseCommand {
    public MoveFileCmd() {
        super("moveFile");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();

        File fileSrc = new File(args.get("from").asText());
        File fileDst = new File(args.get("to").asText());

        // A missing source stops the command before any copy is attempted.
        if (!fileSrc.exists())
            throw new CommandError("Source file not exists");

        long src_size = Files.size(fileSrc.toPath());
        long dst_size = Helper.copyFile(fileSrc, fileDst);

        // On a size mismatch the destination copy is deleted and the source is kept, so the
        // original still exists after the failure.
        if (dst_size != src_size) {
            fileDst.delete();
            throw new CommandError("Wrong size of moved file: " + String.valueOf(dst_size));
        }

        fileSrc.delete();

        return boolResult(true);
    }
}
