/*
 * Chooses the database class from the URI scheme: dpin is incoming, dpout is outgoing, and dp or
 * dpext is external. Only the external class receives dbname. Any other scheme returns null, so
 * callers must handle a null result.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import java.net.URI;

public class DatabaseFactory {
    public static IQueryDB createDatabase(String dbname, String uri) throws Exception {

        URI url = new URI(uri);
        String scheme = url.getScheme();

        if (scheme.equals("dpin"))
            return new IncomingDatabase(url);
        else if (scheme.equals("dpout"))
            return new OutgoingDatabase(url);
        else if (scheme.equals("dp") || scheme.equals("dpext"))
            return new ExtDatabase(dbname, url);
        else
            return null;
    }
}
