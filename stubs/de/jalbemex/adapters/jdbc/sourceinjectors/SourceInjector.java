/*
 * Stand-in for the host query engine's API, which is not rebuilt here: puts the tables of a data source on a connection;
 * the JDBC driver picks an injector by the sub-protocol of the URL.
 */
package de.jalbemex.adapters.jdbc.sourceinjectors;

import de.jalbemex.push.system.connection.LocalIntraConnection;

public interface SourceInjector {

    void inject(LocalIntraConnection injectionConnection, String restOfUrl);

    void unInject(LocalIntraConnection injectionConnection);

    String getSubProtocol();
}
