/*
 * Runs the real sketch in a live window and checks its wheel, palette, count buttons, tempo bars,
 * playback and photo mode against asserted pixels, fields and played pitches. The test thread
 * never touches the sketch mid-frame: it queues work with onFrame, and the draw hook registered in
 * start runs that work on the animation thread after each frame. Events are posted to the sketch's
 * own queue, and the test waits a few frames for them to be handled. Played notes are captured by
 * swapping the sketch's SoundCipher for one that records pitches instead of sounding them.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arb.soundcipher.SoundCipher;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch in a window, as main does (under Xvfb where there is no screen), and
 * drives it through its own event queue at the coordinates of the layout.
 */
public class ChromaLoopsTest {

	/**
	 * Colours are full-alpha ARGB ints, the form sketch.get and the fields arrays hold.
	 */
	static final int RED = 0xFFFF0000;
	static final int BLUE = 0xFF0000FF;
	static final int BLACK = 0xFF000000;
	static final int UNCOLOURED = 0xFF141414;
	static final int OUTLINE = 0xFF323232;
	/** Just inside the corners of the 225 x 150 photo area at (780, 40). */
	static final int[][] PHOTO_CORNERS = { { 781, 41 }, { 1004, 41 }, { 781, 189 }, { 1004, 189 } };

	/**
	 * Created afresh for each test in start, so no state carries over between tests.
	 */
	chroma_loops_smaller sketch;
	/**
	 * Shared between the test thread, which adds tasks, and the animation thread, which polls
	 * them, hence a concurrent queue.
	 */
	final ConcurrentLinkedQueue<Runnable> atFrameEnd = new ConcurrentLinkedQueue<>();
	@TempDir
	Path folder;

	@BeforeEach
	void start() throws Exception {
		sketch = new chroma_loops_smaller();
		// Makes Processing call this object's draw() after each sketch draw(), which is what lets
		// onFrame tasks run at frame end.
		sketch.registerMethod("draw", this);
		PApplet.runSketch(new String[] { "chroma_loops_smaller" }, sketch);
		// Blocks until two frame ends have passed, so setup has finished and the window is up
		// before any test acts.
		frames(2);
	}

	@AfterEach
	void stop() {
		sketch.dispose();
		sketch.getSurface().setVisible(false);
	}

	/** Called by the sketch after each draw() and its events: runs what the test had queued. */
	public void draw() {
		// Only the tasks present at the start of the loop are run; a task queued while these run
		// waits for the next frame, so one frames(1) call always spans one frame end.
		for (int queued = atFrameEnd.size(); queued > 0; queued--) {
			atFrameEnd.poll().run();
		}
	}

	<T> T onFrame(Callable<T> read) throws Exception {
		FutureTask<T> task = new FutureTask<>(read);
		atFrameEnd.add(task);
		// Blocks the test thread until the task has run on the animation thread; after ten seconds
		// without a frame it throws TimeoutException instead of hanging.
		return task.get(10, TimeUnit.SECONDS);
	}

	void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			onFrame(() -> null);
		}
	}

	void mouse(int action, int x, int y) throws Exception {
		// The native event is null and the button is LEFT with a click count of 1.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
		// The event is handled at the end of a frame at the latest one frame on; the next draw() follows.
		frames(3);
	}

	void click(int x, int y) throws Exception {
		mouse(MouseEvent.PRESS, x, y);
	}

	/** Clicks the wheel in the middle of a segment, with 12 segments. */
	void clickSegment(int segment) throws Exception {
		// Aims at the segment's middle angle on a circle of radius 250 around (390, 390). For
		// segment 0, 15 degrees gives (631, 454); for segment 11, 345 degrees gives (631, 325).
		double angle = Math.toRadians(segment * 30 + 15);
		click((int) (390 + 250 * Math.cos(angle)), (int) (390 + 250 * Math.sin(angle)));
	}

	/** Reads a pixel after a whole frame has been drawn since the call. */
	int pixel(int x, int y) throws Exception {
		// Ensures a full frame has been drawn after any event already handled, so the pixel read
		// is not from a half-drawn frame.
		frames(1);
		return onFrame(() -> sketch.get(x, y));
	}

	File image(String name, int width, int height, IntBinaryOperator colourAt) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colourAt.applyAsInt(x, y));
			}
		}
		File file = folder.resolve(name).toFile();
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Replaces the sketch's SoundCipher with one that records the pitches it is given. */
	List<Double> recordNotes() {
		// Synchronized because playNote is called from the animation thread while the test thread
		// reads the size.
		List<Double> pitches = Collections.synchronizedList(new ArrayList<>());
		sketch.sc = new SoundCipher(sketch) {
			@Override
			public void playNote(double pitch, double dynamic, double duration) {
				pitches.add(pitch);
			}
		};
		return pitches;
	}

	List<Double> awaitNotes(List<Double> pitches, int count) throws Exception {
		// At most about ten seconds of frames, so a loop that never plays fails instead of hanging.
		for (int frame = 0; frame < 600 && pitches.size() < count; frame++) {
			frames(1);
		}
		assertTrue(pitches.size() >= count, "notes played: " + pitches);
		// Returns a copy of the first count pitches, so notes added later cannot change what the
		// test asserts on.
		return new ArrayList<>(pitches.subList(0, count));
	}

	int cursor() {
		// The cast assumes the surface's native object is an AWT Component, as with the default
		// renderer.
		return ((Component) sketch.getSurface().getNative()).getCursor().getType();
	}

	/** Waits up to the given time for a file chooser to show, and closes it. */
	String closeChooser(int millis) throws Exception {
		// Polls every 100 ms. It returns the title of the first visible FileDialog it hides, or
		// null if none showed in time.
		for (int waited = 0; waited < millis; waited += 100) {
			for (Window window : Window.getWindows()) {
				if (window instanceof FileDialog && window.isVisible()) {
					window.setVisible(false);
					return ((FileDialog) window).getTitle();
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void startShowsTwelveUncolouredSegmentsAndThePalettePaused() throws Exception {
		assertEquals(1045, sketch.width);
		assertEquals(830, sketch.height);
		assertEquals(12, sketch.num);
		for (int x = 0; x < 12; x++) {
			assertEquals(UNCOLOURED, sketch.fields[x]);
			assertEquals(OUTLINE, sketch.fieldso[x]);
		}
		assertEquals(UNCOLOURED, pixel(640, 430));
		assertEquals(0, sketch.whatmarker);
		assertEquals(RED, pixel(790, 45));
		assertEquals(5, sketch.tempocount);
		// An odd play value means playback is paused.
		assertEquals(1, sketch.play % 2);
	}

	@Test
	void wheelClickSelectsTheSegmentForTheNextPickThenPicksMoveOnAndWrap() throws Exception {
		// Picks red into segment 0, so segment 0 differs from the uncoloured segments before the
		// wheel is clicked.
		click(790, 45);
		clickSegment(0);
		assertEquals(RED, sketch.fields[0]);

		clickSegment(11);
		assertEquals(11, sketch.what);
		// Read on the animation thread, after the frame has run.
		assertEquals(11, onFrame(() -> sketch.whatmarker));
		assertEquals(UNCOLOURED, sketch.fields[11]);
		assertEquals(OUTLINE, sketch.fieldso[11]);

		// Captured before the click, so the pick is compared with the palette colour that was
		// drawn there.
		int second = pixel(790, 200);
		click(790, 200);
		assertEquals(second, sketch.fields[11]);
		assertEquals(RED, sketch.fields[0]);

		int third = pixel(790, 400);
		click(790, 400);
		assertEquals(third, sketch.fields[0]);
		assertEquals(second, sketch.fields[11]);
	}

	@Test
	void paletteClicksColourSegmentsInTurn() throws Exception {
		int first = pixel(800, 50);
		int second = pixel(960, 500);
		assertNotEquals(first, second);
		click(800, 50);
		click(960, 500);
		assertArrayEquals(new int[] { first, second, UNCOLOURED }, new int[] { sketch.fields[0], sketch.fields[1], sketch.fields[2] });
		assertEquals(second, sketch.fieldso[1]);
		// Point (640, 550) lies at about 33 degrees from the wheel centre, inside segment 1.
		assertEquals(second, pixel(640, 550));
	}

	@Test
	void restColoursTheSegmentPureBlack() throws Exception {
		click(990, 575);
		assertEquals(BLACK, sketch.fields[0]);
		assertEquals(BLACK, sketch.fieldso[0]);
	}

	@Test
	void plusAndMinusStepTheCountResetTheWheelAndHoldAtBothEnds() throws Exception {
		click(790, 45);
		// One plus click takes the count from 12 to 15 and resets every segment and the selection.
		click(850, 725);
		assertEquals(15, sketch.num);
		assertEquals(15, sketch.fields.length);
		assertEquals(UNCOLOURED, sketch.fields[0]);
		assertEquals(-1, sketch.what);
		assertEquals(0, sketch.countnum);

		// Six minus clicks go past the floor, so num is expected to hold at 2.
		for (int i = 0; i < 6; i++) {
			click(790, 725);
		}
		assertEquals(2, sketch.num);
		for (int i = 0; i < 13; i++) {
			click(850, 725);
		}
		assertEquals(45, sketch.num);
	}

	@Test
	void playSoundsEachSegmentsRedGreenAndBlueUntilPaused() throws Exception {
		List<Double> pitches = recordNotes();
		click(790, 45);
		click(990, 725);
		assertEquals(0, sketch.play % 2);
		assertEquals(0xFF5A5A5A, pixel(990, 725));
		List<Double> notes = awaitNotes(pitches, 6);
		// Segment 0 is red, giving 108 for its full red channel and 21 for its empty green and
		// blue. The fourth note is the first channel of the uncoloured segment 1.
		assertEquals(List.of(108.0, 21.0, 21.0), notes.subList(0, 3));
		assertEquals(27.8, notes.get(3), 0.1);

		click(990, 725);
		int played = pitches.size();
		// Forty frames give a loop time to play again after pausing.
		frames(40);
		assertEquals(played, pitches.size());
	}

	@Test
	void blackPlaysPitchZeroUncolouredIsLowAndTheLoopStartsAgain() throws Exception {
		List<Double> pitches = recordNotes();
		// Four minus clicks from 12 leave two segments. The seventh note, 0 again, shows the loop
		// has come back to segment 0.
		for (int i = 0; i < 4; i++) {
			click(790, 725);
		}
		click(990, 575);
		// Sets a quicker tempo so the seven notes arrive well within awaitNotes' limit.
		click(950, 725);
		click(990, 725);
		List<Double> notes = awaitNotes(pitches, 7);
		assertEquals(List.of(0.0, 0.0, 0.0), notes.subList(0, 3));
		for (double pitch : notes.subList(3, 6)) {
			assertEquals(27.8, pitch, 0.1);
		}
		assertEquals(0.0, notes.get(6));
	}

	@Test
	void tempoBarsSetTheFramesBetweenNotes() throws Exception {
		click(950, 725);
		assertEquals(7, sketch.tempocount);
		assertEquals(5, sketch.tempo);
		click(890, 725);
		assertEquals(1, sketch.tempocount);
		assertEquals(17, sketch.tempo);
	}

	@Test
	void footerSwitchesModeAndEachModeHasItsOwnCrosshairAreas() throws Exception {
		mouse(MouseEvent.MOVE, 790, 45);
		assertEquals(Cursor.CROSSHAIR_CURSOR, cursor());
		mouse(MouseEvent.MOVE, 390, 390);
		assertEquals(Cursor.DEFAULT_CURSOR, cursor());

		click(950, 805);
		assertTrue(sketch.photoon);
		assertFalse(sketch.swatcheson);
		assertEquals(BLACK, pixel(790, 45));
		assertEquals(0xFF464646, pixel(880, 805));
		// Calls the chooser's callback directly with a made-up PNG, so no dialog is needed.
		sketch.folderSelected(image("photo.png", 300, 200, (x, y) -> RED));
		mouse(MouseEvent.MOVE, 790, 300);
		assertEquals(Cursor.CROSSHAIR_CURSOR, cursor());

		click(990, 805);
		assertTrue(sketch.swatcheson);
		assertEquals(RED, pixel(790, 45));
		assertEquals(0xFF1E1E1E, pixel(880, 805));
	}

	@Test
	void loadOpensAChooserAndTheChosenPhotoIsDrawnWithBlockCopies() throws Exception {
		click(880, 805);
		// One second with no dialog is taken as proof that the load button is off.
		assertNull(closeChooser(1000), "the load button is off in swatches mode");
		click(950, 805);
		sketch.folderSelected(image("photo.png", 300, 200, (x, y) -> x < 150 ? RED : BLUE));
		assertEquals(RED, pixel(781, 41));
		assertEquals(BLUE, pixel(1004, 189));
		assertEquals(RED, pixel(790, 300));
		assertEquals(BLUE, pixel(1000, 530));

		File notAnImage = folder.resolve("notes.txt").toFile();
		Files.writeString(notAnImage.toPath(), "no image");
		// A file that cannot be read as an image leaves the photo area black.
		sketch.folderSelected(notAnImage);
		assertEquals(BLACK, pixel(781, 41));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output to check the message printed when the chooser is cancelled.
		System.setOut(new PrintStream(printed, true));
		try {
			sketch.folderSelected(null);
		} finally {
			System.setOut(out);
		}
		assertEquals("Window was closed or Load Image was cancelled.", printed.toString().trim());

		click(880, 805);
		assertEquals("Select an image ", closeChooser(10000));
		// The 'l' key opens the same chooser as the load button.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, 'l', 'L', false));
		assertEquals("Select an image ", closeChooser(10000));
	}

	@Test
	void photosTallerOrWiderThanThreeToTwoAreCoverFittedAndCentred() throws Exception {
		click(950, 805);
		// The 150 x 600 image is scaled to 225 wide, which makes it 900 tall. The 150 centre rows
		// shown cover source rows 250 to 350, all inside the red band from 150 to 450, so every
		// corner is red.
		sketch.folderSelected(image("tall.png", 150, 600, (x, y) -> Math.abs(y - 300) < 150 ? RED : BLUE));
		for (int[] at : PHOTO_CORNERS) {
			assertEquals(RED, pixel(at[0], at[1]));
		}
		// Just above and below the photo area, nothing of the image may show.
		assertEquals(BLACK, pixel(800, 30));
		assertEquals(BLACK, pixel(800, 200));

		// The 600 x 150 image is already 150 tall, so it is not scaled. Its centred 225 columns
		// run from about 187 to 412, inside the red band from 150 to 450.
		sketch.folderSelected(image("wide.png", 600, 150, (x, y) -> Math.abs(x - 300) < 150 ? RED : BLUE));
		for (int[] at : PHOTO_CORNERS) {
			assertEquals(RED, pixel(at[0], at[1]));
		}
		assertEquals(BLACK, pixel(775, 100));
		assertEquals(BLACK, pixel(1010, 100));
	}

	@Test
	void photoModeClicksOnThePhotoAndItsBlockCopiesColourSegmentsInTurn() throws Exception {
		click(950, 805);
		sketch.folderSelected(image("photo.png", 300, 200, (x, y) -> x < 150 ? RED : BLUE));
		// Lets the loaded photo be drawn before it is clicked.
		frames(2);
		click(790, 100);
		// This point falls on a block copy of the photo's right half, so it picks blue.
		click(1000, 300);
		click(790, 450);
		assertArrayEquals(new int[] { RED, BLUE, RED }, new int[] { sketch.fields[0], sketch.fields[1], sketch.fields[2] });
	}
}
