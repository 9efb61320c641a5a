/*
 * Represents one mail message stored as a file, located by a directory and a file name that
 * together give its path. parseHeader reads the From, Subject and Reply-To values from the header,
 * which ends at the first empty line. The getters for those values return null until it has run.
 * The other methods either work on the file itself (size, move, delete) or read past the header to
 * compare, summarise or stream the body. move, delete and setPath change the path that every later
 * file access uses.
 */
package CalraFen;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class MailMessage {

    /**
     * The path stays empty, so getSize returns 0 unless setSize has stored a value.
     */
    public MailMessage() {
    }

    public MailMessage(String dir, String file) {
        dir_ = dir;
        file_ = file;
    }

    /**
     * Reads until the first empty line or end of file and matches field names by case-insensitive
     * prefix, so "From:" and "FROM:" both set the sender. A field that appears twice keeps its
     * last value. All three fields are reset to "" first, so a header without them yields empty
     * strings rather than null.
     */
    public void parseHeader() throws IOException {
        String path = dir_ + "/" + file_;

        BufferedReader reader = new BufferedReader(new FileReader(path));

        replyTo_ = "";
        sender_ = "";
        subject_ = "";

        String s;

        while (true) {
            try {
                s = reader.readLine();
            } catch (EOFException e) {
                break;
            } catch (IOException e) {
                reader.close();
                throw e;
            }

            // line can be null at eof
            if (s == null || s.length() == 0) break;

            // The lower-case copy is used only for matching; values are taken from the original
            // line, so their case is kept.
            String l = s.toLowerCase();

            if      (l.startsWith("from"        )) sender_ = getValue(s);
            else if (l.startsWith("subject"     )) subject_ = getValue(s);
            else if (l.startsWith("reply-to"    )) replyTo_ = getValue(s);
        }

        reader.close();
    }

    public void setSize(int size) {
        size_ = size;
    }

    /**
     * A size of 0 means not yet known. It is then read from the file length once and cached.
     * File.length gives 0 for a missing file, so a later call tries again.
     */
    public int getSize() {
        if (size_ == 0) {
            if (file_.equals("")) {
                return 0;
            }

            File file = new File(dir_, file_);
            size_ = (int)file.length();
        }

        return size_;
    }

    /**
     * Compares only the bodies of two files and does not use this object's own path. A file that
     * cannot be opened, or whose header has no ending empty line, gives false. Equal bodies need
     * the same lines in the same order and the same line count.
     */
    public boolean sameMessage(String path1, String path2) {
        Log.log("Comparing " + path1 + " and " + path2, Log.DEBUG);

        BufferedReader reader1;
        BufferedReader reader2;

        try {
            reader1 = new BufferedReader(new FileReader(path1));
        } catch (IOException e) {
            Log.log("unable to open " + path1, Log.DEBUG);
            return false;
        }

        try {
            reader2 = new BufferedReader(new FileReader(path2));
        } catch (IOException e) {
            Log.log("unable to open " + path2, Log.DEBUG);
            try { reader1.close(); } catch (IOException ie) {}
            return false;
        }

        Log.log("Comparing line by line", Log.DEBUG);

        try {
            skipHeader(reader1);
        } catch (IOException e) {
            try { reader1.close(); } catch (IOException ie) {}
            try { reader2.close(); } catch (IOException ie) {}
            return false;
        }
        try {
            skipHeader(reader2);
        } catch (IOException e) {
            try { reader1.close(); } catch (IOException ie) {}
            try { reader2.close(); } catch (IOException ie) {}
            return false;
        }

        try {
            while (true) {
                String s1 = reader1.readLine();
                // When the first body ends, the two match only if the second ends at the same
                // point.
                if (s1 == null) return reader2.readLine() == null;
                String s2 = reader2.readLine();
                if (s2 == null) return false;
                if (!s1.equals(s2)) return false;
            }
        } catch (IOException e) {
            return true;
        } finally {
            try { reader1.close(); } catch (IOException e) {}
            try { reader2.close(); } catch (IOException e) {}
        }
    }

    public void move(String dir, String file) {
        File f1 = new File(dir_, file_);
        File f2 = new File(dir, file);
        // Removing an existing destination first stops it from blocking the rename.
        f2.delete();

        // If the rename fails, the old path is kept, so this object still refers to the file where
        // it actually is.
        if (!f1.renameTo(f2)) {
            Log.log(
                "Unable to rename " + dir_ + "/" + file_ +
                " to " + dir + "/" + file, Log.EVENT
            );
            return;
        }

        dir_ = dir;
        file_ = file;
    }

    public void delete() {
        File file = new File(dir_, file_);

        // On failure the path and size stay as they were.
        if (!file.delete()) {
            Log.log("Unable to delete " + dir_ + "/" + file_, Log.EVENT);
            return;
        }

        // Clearing the size and path means getSize returns 0 from then on.
        size_ = 0;
        dir_ = file_ = "";
    }

    /**
     * Skips the header, then joins the non-empty trimmed body lines with single spaces. Lines
     * starting with '>' and lines with no letter or digit are left out. For example, with maxChars
     * 10 and body lines "Hello" and "world", the text grows to "Hello world " (12 chars), the loop
     * stops, and "Hello worl" is returned.
     */
    public String getShortBody(int maxChars) throws IOException {
        String path = dir_ + "/" + file_;
        BufferedReader reader = new BufferedReader(new FileReader(path));

        String s;

        // skip header
        while (true) {
            try {
                s = reader.readLine();
            } catch (IOException e) {
                reader.close();
                throw e;
            }
            if (s == null || s.length() == 0) break;
        }

        // read first n chars of body
        String shortBody = "";
        while (true) {
            try {
                s = reader.readLine();
            } catch (IOException e) {
                // A read error in the body ends the summary with whatever was gathered so far.
                break;
            }

            if (s == null) break;

            s = s.trim();
            if (s.length() == 0) continue;

            // skip quoted lines
            if (s.charAt(0) == '>') continue;

            if (lineIsAllPunctuation(s)) continue;

            shortBody += s + " ";

            if (shortBody.length() > maxChars) break;
        }

        reader.close();

        if (shortBody.length() > maxChars) {
            return shortBody.substring(0, maxChars);
        }

        return shortBody;
    }

    public String getSubject() {
        return subject_;
    }

    public String getSender() {
        return sender_;
    }

    public String getReplyTo() {
        return replyTo_;
    }

    public String getDir() {
        return dir_;
    }

    public String getFile() {
        return file_;
    }

    public String getPath() {
        return dir_ + "/" + file_;
    }

    /**
     * Only repoints the object and leaves the file alone. A cached size is not reset.
     */
    public void setPath(String dir, String file) {
        dir_ = dir; file_ = file;
    }

    /**
     * Writes only the body, line by line with CRLF endings. The caller sends the header lines
     * before it and the closing "." after it. A read error inside the body ends the output
     * quietly, while a write error is raised.
     */
    public void sendBody(PrintWriter out) throws IOException {
        String path = dir_ + "/" + file_;
        BufferedReader reader = new BufferedReader(new FileReader(path));

        String s;

        // skip header
        while (true) {
            try {
                s = reader.readLine();
            } catch (IOException e) {
                reader.close();
                throw e;
            }
            if (s == null || s.length() == 0) break;
        }

        // read body
        while (true) {
            try {
                s = reader.readLine();
            } catch (IOException e) {
                break;
            }

            if (s == null) break;

            // A leading dot is doubled, as SMTP's DATA requires.
            out.print((s.startsWith(".") ? "." : "") + s + "\r\n");

            // PrintWriter does not throw on write failures; checkError flushes and reports whether
            // one occurred.
            if (out.checkError()) {
                reader.close();
                throw new IOException("sendBody");
            }
        }

        reader.close();

    }

    private String dir_ = "";
    private String file_ = "";

    /**
     * Returns the text after the first space, trimmed: "Subject: Hi there" gives "Hi there", while
     * "Subject:Hi" has no space and gives "".
     */
    protected String getValue(String s) {
        int n = s.indexOf(' ');
        if (n < 0) return "";
        return s.substring(n).trim();
    }

    /**
     * Unlike the loops in getShortBody and sendBody, reaching end of file before an empty line is
     * an error here.
     */
    protected void skipHeader(
        BufferedReader reader
    ) throws IOException {
        while (true) {
            String s = reader.readLine();
            if (s == null) throw new IOException("Header too short");
            if (s.length() == 0) break;
        }
    }

    /**
     * True for lines such as "----" or "* * *", and also for an empty line. Letters and digits are
     * judged by Unicode rules through Character.isLetterOrDigit.
     */
    protected boolean lineIsAllPunctuation(String line) {
        for (int i = 0; i < line.length(); i ++) {
            if (Character.isLetterOrDigit(line.charAt(i))) return false;
        }
        return true;
    }

    protected String subject_;
    protected String sender_;
    protected String replyTo_;

    /**
     * Zero means the size is unknown, and getSize then works it out from the file.
     */
    private int size_;
}
