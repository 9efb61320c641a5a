/*
 * Sends mail over SMTP. The constructor connects, reads greeting lines until one begins "220 ",
 * and sends HELO. Each sendMessage then runs MAIL FROM, RCPT TO and DATA, writes a short header,
 * the body and the closing ".", and may be called repeatedly on the same connection before quit.
 * Only the RCPT and DATA replies are checked; other replies are just logged.
 */
package CalraFen;

import java.io.IOException;
import java.net.UnknownHostException;

public class SMTPClient extends Client {

    public SMTPClient(
        String hostname
    ) throws UnknownHostException, IOException {
        super(hostname, PORT);

        String s;

        for (;;) {
            s = readLine();
            Log.log(s, Log.DEBUG);
            // A multi-line greeting uses "220-" on every line but the last, which uses "220 ".
            if (s.startsWith("220 ")) break;
        }

        send("HELO x");
        s = readLine();
        Log.log(s, Log.DEBUG);
    }

    public void sendMessage(
        String from,
        String recipient,
        String subject,
        String body
    ) throws IOException {
        String s;

        send("MAIL FROM:<m@a>");
        s = readLine();
        Log.log(s, Log.DEBUG);

        send("RCPT TO:<" + recipient + ">");
        s = readLine();
        Log.log(s, Log.DEBUG);
        // Accepts both 250 and 251 replies.
        if (!s.startsWith("25")) {
            throw new IOException(s);
        }

        send("DATA");
        s = readLine();
        Log.log(s, Log.DEBUG);
        if (!s.startsWith("354")) {
            throw new IOException(s);
        }

        send("From: " + from);

        if (subject != null && subject.length() > 0) {
            send("Subject: " + subject);
        }

        // The empty line separates the header from the body.
        send("");

        // A leading dot is doubled, so the server does not take the line for the end of DATA.
        send(body.startsWith(".") ? "." + body : body);

        send(".");
        s = readLine();
        Log.log(s, Log.DEBUG);
    }

    public void sendMessage(
        MailMessage mess,
        String recipient
    ) throws IOException {
        String s;

        send("MAIL FROM:<m@a>");
        s = readLine();
        Log.log(s, Log.DEBUG);

        send("RCPT TO:<" + recipient + ">");
        s = readLine();
        Log.log(s, Log.DEBUG);
        if (!s.startsWith("25")) {
            throw new IOException(s);
        }

        send("DATA");
        s = readLine();
        Log.log(s, Log.DEBUG);
        if (!s.startsWith("354")) {
            throw new IOException(s);
        }

        send("From: " + mess.getSender());
        // Unlike the other overload, the Subject line is sent even when it is empty.
        send("Subject: " + mess.getSubject());
        send("");

        // The file body goes straight onto the connection's inherited writer, with CRLF endings
        // and leading dots doubled.
        mess.sendBody(out_);

        send(".");
        s = readLine();
        Log.log(s, Log.DEBUG);
    }

    /**
     * Ends the session and closes the connection; no further sends are possible afterwards.
     */
    public void quit() throws IOException {
        String s;

        send("QUIT");
        s = readLine();
        Log.log(s, Log.DEBUG);

        disconnect();
    }

    private static final int PORT = 25;
}
