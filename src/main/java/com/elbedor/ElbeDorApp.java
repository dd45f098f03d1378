/*
 * A Swing window follows a log file named on the command line and shows each completed line,
 * colored by severity. main builds the frame and three named styles on the event thread, then
 * resolves the file and starts a background thread that polls it every 300 ms, reading only the
 * bytes past the last consumed offset. Each decoded line goes back to the event thread through
 * invokeLater, where appendColored picks a style by keyword and appends the line. The styles must
 * be registered before appendColored first runs, because it looks them up by name.
 */
package com.elbedor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ElbeDorApp {

    /**
     * Only the first argument is considered, and only if that path exists; a missing argument or
     * path gives null, which main reports as an error line.
     */
    private static File resolveLogFile(String[] args) {
        if (args.length > 0) {
            File passed = new File(args[0]);
            if (passed.exists()) return passed;
        }
        return null;
    }

    private static void tailLogFile(File logFile, StyledDocument doc, JTextPane pane) {
        new Thread(() -> {
            try {
                // Offset of the first byte not yet shown; it advances only past lines that ended
                // with a line terminator.
                long lastSize = 0;

                while (true) {
                    if (logFile.exists()) {
                        long size = logFile.length();

                        // A log that the game recreated or truncated is read again from its start.
                        if (size < lastSize) lastSize = 0;

                        if (size > lastSize) {
                            try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
                                raf.seek(lastSize);

                                String line;
                                // Start of the line being read, kept so the reader can rewind to
                                // it if that line turns out to be unfinished.
                                long lineStart = lastSize;
                                while ((line = raf.readLine()) != null) {

                                    // A line without its line end is still being written; it is read
                                    // whole on the next pass.
                                    raf.seek(raf.getFilePointer() - 1);
                                    // Re-reading the byte before the pointer shows how readLine
                                    // stopped: '\n' or '\r' means a line terminator, and anything
                                    // else means it hit end of file.
                                    int end = raf.read();
                                    if (end != '\n' && end != '\r') { raf.seek(lineStart); break; }
                                    lineStart = raf.getFilePointer();

                                    // readLine maps each byte to one char; rebuild the bytes and decode as UTF-8
                                    String decoded = new String(
                                            line.getBytes("ISO-8859-1"),
                                            "UTF-8"
                                    );

                                    // Document changes are made on the event thread, while this
                                    // loop runs on the tail thread.
                                    SwingUtilities.invokeLater(() ->
                                            appendColored(doc, pane, decoded)
                                    );
                                }

                                // After a rewind this equals lineStart, so if 120 bytes exist and
                                // the last 20 lack a line end, lastSize becomes 100.
                                lastSize = raf.getFilePointer();
                            } catch (IOException e) {
                                // The file may be briefly locked or replaced; the next pass tries again.
                                e.printStackTrace();
                            }
                        }
                    }

                    Thread.sleep(300);
                }

            } catch (Exception e) {
                // An interruption or any exception not caught inside the loop ends the thread, and
                // tailing stops for the rest of the run.
                e.printStackTrace();
            }
        }, "Log-Tail-Thread").start();
    }

    private static void appendColored(StyledDocument doc, JTextPane pane, String line) {
        try {
            String style;

            // Matching is by substring anywhere in the line, and ERROR or FATAL wins over WARN, so
            // "WARN: ERROR here" gets the ERROR style.
            if (line.contains("ERROR") || line.contains("FATAL")) style = "ERROR";
            else if (line.contains("WARN")) style = "WARN";
            else style = "INFO";

            doc.insertString(doc.getLength(), line + "\n", doc.getStyle(style));
            // Moving the caret to the end keeps the scroll pane showing the newest line.
            pane.setCaretPosition(doc.getLength());

        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

        SwingUtilities.invokeLater(() -> {

            JFrame frame = new JFrame("Minecraft Logs Viewer");
            frame.setSize(900, 600);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            StyledDocument doc = textPane.getStyledDocument();

            // Styles
            addStyle(doc, "INFO", Color.GREEN.darker());
            addStyle(doc, "WARN", Color.ORANGE);
            addStyle(doc, "ERROR", Color.RED);

            frame.add(new JScrollPane(textPane));
            frame.setVisible(true);

            File logFile = resolveLogFile(args);

            if (logFile == null) {
                // Called directly rather than through invokeLater because this block already runs
                // on the event thread.
                appendColored(doc, textPane, "[ERROR] No log file passed from Minecraft");
            } else {
                appendColored(doc, textPane, "[INFO] Watching: " + logFile.getAbsolutePath());
                tailLogFile(logFile, doc, textPane);
            }
        });
    }

    private static void addStyle(StyledDocument doc, String name, Color color) {
        // The style has no parent and differs from the default only in its foreground color.
        Style style = doc.addStyle(name, null);
        StyleConstants.setForeground(style, color);
    }
}
