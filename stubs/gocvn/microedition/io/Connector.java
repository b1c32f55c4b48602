/*
 * Stand-in for the SMS billing SDK's Connector (not served): no message is ever sent from
 * here, so opening a connection always fails.
 */
package gocvn.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Connector {

    private Connector() {
    }

    public static Connection open(String url) throws IOException {
        throw new IOException("no SMS service: " + url);
    }
}
