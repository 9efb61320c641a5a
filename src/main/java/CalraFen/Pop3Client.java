/*
 * Runs a complete POP3 session inside the constructor. It reads the greeting, logs in with APOP or
 * USER/PASS, and LISTs the messages to learn their sizes. It then RETRieves each one into
 * "new/<n>.txt", optionally DELEtes it, and sends QUIT. A login or LIST reply not starting with
 * "+OK" closes the connection and raises an IOException carrying the server's line. Afterwards the
 * object holds one MailMessage per listed message, with its size and path set but its header not
 * yet parsed.
 */
package CalraFen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Pop3Client extends Client {

    public Pop3Client(
        String hostname,
        String user,
        String password,
        boolean keepOnServer,
        boolean apop
    ) throws UnknownHostException, IOException {
        super(hostname, PORT);

        String s = readLine();
        Log.log(s, Log.DEBUG);

        if (apop) {
            // The APOP digest is the hex MD5 of the greeting's bracketed timestamp followed by the
            // password. A greeting without such a timestamp cannot be used, so the session is
            // abandoned.
            String timestamp = getTimestamp(s);
            if (timestamp.equals("")) {
                disconnect();
                throw new IOException("Server does not support APOP");
            }
            Log.log(timestamp, Log.DEBUG);
            MD5 md5 = new MD5();
            md5.Update(timestamp);
            md5.Update(password);

            send("APOP " + user + " " + md5.asHex());
            s = readLine();
            if (!s.startsWith(OK)) {
                disconnect();
                throw new IOException(s);
            }
            Log.log(s, Log.DEBUG);
        } else {
            send("USER " + user);
            s = readLine();
            if (!s.startsWith(OK)) {
                disconnect();
                throw new IOException(s);
            }
            Log.log(s, Log.DEBUG);

            send("PASS " + password);
            s = readLine();
            if (!s.startsWith(OK)) {
                disconnect();
                throw new IOException(s);
            }
            Log.log(s, Log.DEBUG);
        }

        // send LIST
        send("LIST");
        s = readLine();
        if (!s.startsWith(OK)) {
            disconnect();
            throw new IOException(s);
        }

        Log.log(s, Log.DEBUG);

        // Read message list with sizes.

        while (true) {
            s = readLine();
            if (s.equals(".")) break;
            Log.log(s, Log.DEBUG);

            // Each LIST line is "number size", for example "3 1204", and the second field becomes
            // the message size.
            Vector fields = parseFields(s);

            MailMessage message = new MailMessage();
            nMessages_ ++;
            message.setSize(Integer.parseInt((String)fields.elementAt(1)));
            messages_.addElement(message);
        }

        // Download messages.

        Log.log("Downloading " + nMessages_ + " message(s)", Log.EVENT);

        // Messages are retrieved by their position in the LIST output, so the message number i is
        // also the file name and the index into messages_.
        for (int i = 1; i <= nMessages_; i ++) {
            // set message path
            MailMessage message = (MailMessage)
                messages_.elementAt(i - 1);
            // A relative "new" directory under the working directory. An existing file of the same
            // name is overwritten.
            message.setPath("new", i + ".txt");

            PrintWriter out = new PrintWriter(
                new FileOutputStream(message.getPath())
            );

            try {
                send("RETR " + i);
                // The RETR status line is read and discarded; the message text follows it.
                s = readLine();

                while (true) {
                    s = readLine();
                    if (s.equals(".")) break;
                    // undo the server's doubling of a leading dot
                    if (s.startsWith(".")) s = s.substring(1);
                    out.println(s);
                }
            } finally {
                out.close();
            }

            // delete
            if (!keepOnServer) {
                Log.log("Deleting message " + i, Log.EVENT);
                send("DELE " + i);
                s = readLine();
                Log.log(s, Log.DEBUG);
            }
        }

        send("QUIT");
        s = readLine();
        Log.log(s, Log.DEBUG);

        disconnect();
    }

    // 1 => first message
    public MailMessage getMessage(int i) {
        try {
            return (MailMessage)messages_.elementAt(i - 1);
        } catch (ArrayIndexOutOfBoundsException e) {}
        return null;
    }

    public int getMessageCount() {
        return nMessages_;
    }

    protected static final String OK = "+OK";
    protected static final String ERROR = "-ERR";

    private static final int PORT = 110;

    private Vector messages_ = new Vector();
    private int nMessages_;

    /**
     * Splits on whitespace, so "3 1204" gives ["3", "1204"].
     */
    protected Vector parseFields(String s) {
        StringTokenizer tokens = new StringTokenizer(s);
        Vector fields = new Vector();
        while (tokens.hasMoreTokens()) {
            fields.addElement(tokens.nextToken());
        }
        return fields;
    }

    /**
     * Returns the first '<' through the next '>', brackets included: "+OK ready <1.2@h>" gives
     * "<1.2@h>", and no complete bracket pair gives "".
     */
    protected String getTimestamp(String s) {
        int n0 = s.indexOf('<');
        if (n0 < 0) return "";
        int n1 = s.indexOf('>', n0);
        if (n1 < 0) return "";
        return s.substring(n0, n1 + 1);
    }

}
