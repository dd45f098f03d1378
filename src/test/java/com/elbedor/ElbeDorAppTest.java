/*
 * Tests start the program through its main method with a log path, collect the Swing frames it
 * opens, and read the text pane inside the newest window. Helpers poll the pane text until enough
 * lines appear and read the foreground colour of each line's first character. The tests check a
 * watching header followed by the file's lines coloured by level, lines appended after start, a
 * rewritten shorter log, and a single red error line when no usable file is given. Each test's
 * frames are disposed afterwards.
 */
package com.elbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElbeDorAppTest {

    /**
     * Expected colour for ordinary lines, the header included.
     */
    private static final Color GREEN = Color.GREEN.darker();

    @TempDir
    Path dir;

    private final List<JFrame> frames = new ArrayList<>();

    @AfterEach
    void disposeFrames() throws Exception {
        // dispose, not close: closing would exit the JVM
        for (JFrame frame : frames) SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Starts the program as the game does and returns the text pane of the window it opens. */
    private JTextPane start(String... args) throws Exception {
        // Snapshot of existing frames, so only windows opened by this call are collected; when a
        // test starts twice, the last collected frame is the newest.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        ElbeDorApp.main(args);
        // The empty task runs only after tasks already queued on the event thread, so work posted
        // there before it has finished when frames are searched.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames()) if (!before.contains(f)) frames.add((JFrame) f);
        // The cast fails unless the first component of the content pane is a scroll pane whose
        // view is the text pane.
        JScrollPane scroll = (JScrollPane) frames.get(frames.size() - 1).getContentPane().getComponent(0);
        return (JTextPane) scroll.getViewport().getView();
    }

    /** Polls for at least count lines, for at most five seconds, and returns the shown lines. */
    private static List<String> lines(JTextPane pane, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        List<String> lines;
        do {
            String[] text = new String[1];
            // The text is read on the event thread; the one-element array lets the lambda hand
            // back a value.
            SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
            // split drops trailing empty strings, so a final newline adds no line.
            lines = Arrays.asList(text[0].split("\n"));
            if (lines.size() >= count) break;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        // After the deadline the current lines are returned anyway, so the caller's assertEquals
        // shows what was on screen.
        return lines;
    }

    private static List<Color> colours(JTextPane pane) {
        StyledDocument doc = pane.getStyledDocument();
        Element root = doc.getDefaultRootElement();
        List<Color> colours = new ArrayList<>();
        // Skips the last paragraph of the root element, which holds the text after the final
        // newline.
        for (int i = 0; i < root.getElementCount() - 1; i++) {
            int start = root.getElement(i).getStartOffset();
            colours.add(StyleConstants.getForeground(doc.getCharacterElement(start).getAttributes()));
        }
        return colours;
    }

    @Test
    void opensExistingFileInOrderColouredByLevel() throws Exception {
        Path log = dir.resolve("latest.log");
        List<String> file = List.of("[main/INFO]: Starting", "[main/WARN]: slow", "[main/ERROR]: boom",
                "[main/FATAL]: crash", "Grüße ✓", "ERROR then WARN", "an error in lowercase");
        Files.write(log, file);

        JTextPane pane = start(log.toString());

        List<String> expected = new ArrayList<>();
        expected.add("[INFO] Watching: " + log.toFile().getAbsolutePath());
        expected.addAll(file);
        assertEquals(expected, lines(pane, expected.size()));
        // Header and INFO are green, WARN orange, ERROR and FATAL red; "ERROR then WARN" is red,
        // while the plain and lowercase "error" lines stay green.
        assertEquals(List.of(GREEN, GREEN, Color.ORANGE, Color.RED, Color.RED, GREEN, Color.RED, GREEN),
                colours(pane));
    }

    @Test
    void followsLinesAppendedAfterStart() throws Exception {
        Path log = dir.resolve("latest.log");
        Files.write(log, List.of("existing"));
        JTextPane pane = start(log.toString());
        // Waits until the existing line is shown, so the appended lines arrive as new text.
        lines(pane, 2);

        Files.write(log, List.of("appended one", "appended two"), StandardOpenOption.APPEND);

        List<String> shown = lines(pane, 4);
        assertEquals(List.of("existing", "appended one", "appended two"), shown.subList(1, shown.size()));
        // The caret at the document's end shows the view follows new lines.
        assertEquals(pane.getDocument().getLength(), pane.getCaretPosition());

        // The game restarts and writes a new, shorter log.
        Files.write(log, List.of("restarted"));
        // Five lines are the header, the three earlier lines and "restarted"; the old text stays
        // and the new content is added after it.
        shown = lines(pane, 5);
        assertEquals(List.of("existing", "appended one", "appended two", "restarted"), shown.subList(1, shown.size()));
    }

    @Test
    void missingOrNonexistentFileShowsOneRedLine() throws Exception {
        // No argument and a nonexistent path give the same message.
        for (String[] args : List.of(new String[0], new String[] {dir.resolve("none.log").toString()})) {
            JTextPane pane = start(args);
            assertEquals(List.of("[ERROR] No log file passed from Minecraft"), lines(pane, 1));
            assertEquals(List.of(Color.RED), colours(pane));
        }
    }
}
