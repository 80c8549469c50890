/*
 * Tests the plotting window by starting the program once through main and then driving it the way
 * a user would, with button clicks, checkbox and slider changes and synthetic mouse and wheel
 * events sent to the chart panel. The window and Exray_Plot_Powder's static fields are shared by
 * every test, so each test first clicks reset. Test data is written as text scans and 16-bit grey
 * PNGs into a per-test temporary folder and loaded through loadFiles. Modal message boxes are
 * closed by a polling thread that also captures their text, and results are read straight from the
 * program's static fields and chart state.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.data.xy.XYDataset;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each use the README lists, driven through the window's own buttons, listeners and
 * mouse events. Every step runs on the event dispatch thread, as it does in the program.
 */
public class Exray_Plot_PowderTest {
	/**
	 * Set once in start and reused by every test, so any state a test leaves behind carries over
	 * unless reset clears it.
	 */
	static Exray_Plot_Powder gui;

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so file names can
	 * repeat across tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Like Runnable, but the body may throw checked exceptions, so file writing and nested edt
	 * calls fit in a lambda.
	 */
	interface Step {
		void run() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the whole class; the window it builds is then read back from the program's
		// static gui field.
		Exray_Plot_Powder.main(new String[0]);
		gui = Exray_Plot_Powder.gui;
	}

	@Before
	public void reset() throws Exception {
		// Clearing curves, strip, sliders, combo boxes and the Log axis here keeps one test's
		// curves from shifting the dataset slots another test checks.
		edt(() -> button(gui, "リセット").doClick());
	}

	// ---------- helpers ----------

	static void edt(Step step) throws Exception {
		// A one-element array, because a lambda can only capture effectively final locals yet must
		// hand the exception back.
		Exception[] failure = {null};
		// invokeAndWait blocks until the step has run and throws an Error if called on the event
		// thread itself, so edt must never be nested inside another edt step.
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		// Rethrown on the test thread so the test fails with the step's own exception.
		if (failure[0] != null) throw failure[0];
	}

	/**
	 * Runs the step on this thread, closes the message dialog it shows, and returns that dialog's
	 * message. The step goes to the event dispatch thread itself, through edt or the helpers.
	 */
	static String dialog(Step step) throws Exception {
		String[] message = {null};
		AtomicBoolean done = new AtomicBoolean();
		// A modal dialog keeps the step that opened it from returning until it closes, so it has
		// to be closed from a separate thread; this one polls every 50 ms.
		Thread closer = new Thread(() -> {
			while (!done.get()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						// Reads the first JOptionPane found in the dialog; if several dialogs
						// appear, the last one read wins.
						message[0] = String.valueOf(all((Container) w, JOptionPane.class).get(0).getMessage());
						w.dispose();
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		try {
			// done is set in finally so the closer also stops when the step throws.
			step.run();
		} finally {
			done.set(true);
		}
		// join ensures the closer has finished, so its write to message[0] is visible here; the
		// result stays null when no dialog was seen.
		closer.join();
		return message[0];
	}

	/**
	 * Depth-first, with each component listed before its children; tests pick text fields and
	 * radio buttons by position in this order.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof Container) found.addAll(all((Container) k, type));
		}
		return found;
	}

	/**
	 * Returns the first match in that order and fails the test if none exists.
	 */
	static JButton button(Container c, String text) {
		for (JButton b : all(c, JButton.class)) {
			if (text.equals(b.getText())) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/** A scan of n rows from x0 in steps of dx at intensity 50, with peaks given as row, height pairs. */
	File scan(String name, String sep, double x0, double dx, int n, int... peaks) throws Exception {
		double[] y = new double[n];
		Arrays.fill(y, 50);
		// peaks are row, height pairs; for 832, 12050 with x0 10 and dx 0.02, row 832 sits at
		// 26.64 with height 12050.
		for (int p = 0; p < peaks.length; p += 2) y[peaks[p]] = peaks[p + 1];
		File f = new File(dir.getRoot(), name);
		try (PrintWriter w = new PrintWriter(f)) {
			// Locale.ROOT keeps a decimal point whatever the machine's locale; a row reads like
			// "5.01   50" with two decimals for x and none for y.
			for (int i = 0; i < n; i++) w.println(String.format(Locale.ROOT, "%.2f%s%.0f", x0 + i * dx, sep, y[i]));
		}
		return f;
	}

	/** The PNG beside a data file: 16-bit grey, 101 rows, column c at value c % 1001. */
	void png(String base, int width) throws Exception {
		BufferedImage img = new BufferedImage(width, 101, BufferedImage.TYPE_USHORT_GRAY);
		for (int c = 0; c < width; c++) {
			// Each column holds one grey level down all 101 rows; at width 2500, columns 0, 1001
			// and 2002 are 0 and the last column is 497.
			for (int r = 0; r < 101; r++) img.getRaster().setSample(c, r, 0, c % 1001);
		}
		// Named after the data file's base name, so s.txt finds s.png, as the missing-image
		// message for none.txt shows.
		ImageIO.write(img, "png", new File(dir.getRoot(), base + ".png"));
	}

	static void load(File... files) throws Exception {
		// Runs on the event thread like a real drop, taking the same list form that a drop
		// supplies.
		edt(() -> Exray_Plot_Powder.loadFiles(Arrays.asList(files)));
	}

	static int rows(int slot) {
		// Each loaded file has its own dataset slot with one series; an empty slot gives a
		// NullPointerException here.
		return Exray_Plot_Powder.plot.getDataset(slot).getItemCount(0);
	}

	/** Paints the chart now, so its rendering info holds the current entities and areas. */
	static void paint() throws Exception {
		// paintImmediately paints synchronously, so the entity collection and plot areas read next
		// match the current chart rather than a stale or empty earlier paint.
		edt(() -> Exray_Plot_Powder.cp.paintImmediately(0, 0, Exray_Plot_Powder.cp.getWidth(), Exray_Plot_Powder.cp.getHeight()));
	}

	static Point legend(String name) throws Exception {
		paint();
		for (Object o : Exray_Plot_Powder.cp.getChartRenderingInfo().getEntityCollection().getEntities()) {
			// Legend entries are keyed by file name; the centre of the entry's area, truncated to
			// whole pixels, is where the mouse events land.
			if (o instanceof LegendItemEntity && name.equals(((LegendItemEntity) o).getSeriesKey())) {
				Rectangle2D r = ((ChartEntity) o).getArea().getBounds2D();
				return new Point((int) r.getCenterX(), (int) r.getCenterY());
			}
		}
		throw new AssertionError("no legend entry " + name);
	}

	/** The centre of subplot 0 (the curves) or 1 (the image strip). */
	static Point plotArea(int subplot) throws Exception {
		paint();
		// Index 1 exists only while the image strip is one of the combined plot's subplots.
		Rectangle2D r = Exray_Plot_Powder.cp.getChartRenderingInfo().getPlotInfo().getSubplotInfo(subplot).getDataArea();
		return new Point((int) r.getCenterX(), (int) r.getCenterY());
	}

	static void mouse(int id, Point p, int clicks, int modifiers) throws Exception {
		// dispatchEvent delivers the event to the panel's listeners immediately, on the event
		// thread.
		edt(() -> Exray_Plot_Powder.cp.dispatchEvent(new MouseEvent(Exray_Plot_Powder.cp, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false)));
	}

	/** Presses on a legend entry and drags it; the release lands outside the chart when out is true. */
	static void dragLegend(String name, boolean out) throws Exception {
		Point p = legend(name);
		// Move, press and drag all use the entry's centre; "out" is signalled only by the exit
		// event at x = -5, and the release is still sent at the entry itself.
		mouse(MouseEvent.MOUSE_MOVED, p, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, p, 1, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, p, 0, InputEvent.BUTTON1_DOWN_MASK);
		if (out) mouse(MouseEvent.MOUSE_EXITED, new Point(-5, p.y), 0, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, p, 1, 0);
	}

	static void wheel(Point p, int rotation) throws Exception {
		// Unit scroll of amount 1; a negative rotation is a wheel turn away from the user.
		edt(() -> Exray_Plot_Powder.cp.dispatchEvent(new MouseWheelEvent(Exray_Plot_Powder.cp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	static boolean stripShown() {
		// The strip counts as shown only while img_area is one of the combined plot's subplots.
		return Exray_Plot_Powder.combined.getSubplots().contains(Exray_Plot_Powder.img_area);
	}

	/** A scan from 10 to 20 deg with its PNG, shown in the image strip. */
	void showStrip() throws Exception {
		// 101 rows in 0.1 steps span 10.0 to 20.0, matched by a 2500-column PNG.
		load(scan("s.txt", "\t", 10, 0.1, 101));
		png("s", 2500);
		// Releasing the legend entry inside the chart is what brings up the strip for that curve.
		dragLegend("s.txt", false);
		assertTrue(stripShown());
	}

	// ---------- uses ----------

	@Test
	public void startOpensTheWindow() throws Exception {
		assertEquals("Exray Plot Powder (v1.72)", gui.getTitle());
		assertEquals(800, gui.getWidth());
		assertEquals(500, gui.getHeight());
		assertEquals(16, gui.getIconImage().getWidth(null));
		assertSame(Exray_Plot_Powder.dt, gui.getDropTarget());
		// button throws when a label is missing, so this loop checks that all three buttons exist.
		for (String b : new String[] {"Log", "規格化", "リセット"}) button(gui, b);
		assertEquals("Legend", all(gui.getContentPane(), JCheckBox.class).get(0).getText());
		assertEquals("2θ(degree)", Exray_Plot_Powder.plot.getDomainAxis().getLabel());
		assertEquals("Intensity", Exray_Plot_Powder.plot.getRangeAxis().getLabel());
	}

	@Test
	public void droppedFilesBecomeCurves() throws Exception {
		// Tab and triple-space separators both parse; 8501 rows from 5 in 0.01 steps reach 90.00.
		load(scan("a.txt", "\t", 10, 0.02, 30), scan("b.xy", "   ", 5, 0.01, 8501));
		assertEquals("a.txt", Exray_Plot_Powder.plot.getDataset(0).getSeriesKey(0));
		assertEquals("b.xy", Exray_Plot_Powder.plot.getDataset(1).getSeriesKey(0));
		assertEquals(30, rows(0));
		assertEquals(8501, rows(1));
		// Row 1 of b.xy is 5.00 + 0.01.
		assertEquals(5.01, Exray_Plot_Powder.plot.getDataset(1).getXValue(0, 1), 1e-9);
		assertEquals(new Color(220, 20, 60), Exray_Plot_Powder.plot.getRenderer(1).getSeriesPaint(0));
		assertTrue(Exray_Plot_Powder.title.isVisible());

		// past 100 curves the rest of the drop is skipped after a message
		File[] many = new File[100];
		// Two curves are already loaded, so slots 2 to 99 take m0 to m97, the limit of 100 is
		// reached, and m98 and m99 are dropped.
		for (int i = 0; i < many.length; i++) many[i] = scan("m" + i + ".txt", "\t", 10, 1, 3);
		// load runs on this thread inside the step, so the closer can dismiss the message while
		// loadFiles waits.
		assertEquals("100 個以上読み込めません.", dialog(() -> load(many)));
		assertEquals(100, Exray_Plot_Powder.Num);
		assertEquals("m97.txt", Exray_Plot_Powder.plot.getDataset(99).getSeriesKey(0));
	}

	@Test
	public void logButtonTogglesTheIntensityAxis() throws Exception {
		edt(() -> button(gui, "Log").doClick());
		assertTrue(Exray_Plot_Powder.plot.getRangeAxis() instanceof LogarithmicAxis);
		edt(() -> button(gui, "Log").doClick());
		assertFalse(Exray_Plot_Powder.plot.getRangeAxis() instanceof LogarithmicAxis);
	}

	@Test
	public void normaliseScalesEachCurveToItsPeakOnScreen() throws Exception {
		// 10..60 in 0.02 steps, peak 12050 at 26.64; 5..80 in 0.01 steps, 9050 at 43.36 and 5050 at 25.58
		load(scan("quartz.txt", "\t", 10, 0.02, 2501, 832, 12050), scan("corundum.xy", " ", 5, 0.01, 7501, 3836, 9050, 2058, 5050));
		// The button toggles: the first click scales, the next restores scale 1 and the raw
		// values.
		edt(() -> button(gui, "規格化").doClick());
		// Peaks scale to 100000, with the factor at three decimals: 100000 / 12050 gives 8.299 and
		// 100000 / 9050 gives 11.05; 12050 × 8.299 is about 100003, within the 50 allowed below.
		assertEquals(8.299, Exray_Plot_Powder.scale[0], 0);
		assertEquals(11.05, Exray_Plot_Powder.scale[1], 0);
		assertEquals(100000, Exray_Plot_Powder.plot.getDataset(0).getYValue(0, 832), 50);
		edt(() -> button(gui, "規格化").doClick());
		assertEquals(1, Exray_Plot_Powder.scale[0], 0);
		assertEquals(12050, Exray_Plot_Powder.plot.getDataset(0).getYValue(0, 832), 0);

		edt(() -> {
			// Only points inside the visible 20–30 range count; corundum's highest there is 5050
			// at 25.58, so 100000 / 5050 gives 19.802, while quartz's 12050 at 26.64 keeps 8.299.
			Exray_Plot_Powder.plot.getDomainAxis().setRange(20, 30);
			button(gui, "規格化").doClick();
		});
		assertEquals(8.299, Exray_Plot_Powder.scale[0], 0);
		assertEquals(19.802, Exray_Plot_Powder.scale[1], 0);
		edt(() -> button(gui, "規格化").doClick());
		assertEquals(1, Exray_Plot_Powder.scale[1], 0);

		// past the end of quartz its scale stays and corundum is still scaled
		edt(() -> {
			Exray_Plot_Powder.plot.getDomainAxis().setRange(65, 80);
			button(gui, "規格化").doClick();
		});
		assertEquals(1, Exray_Plot_Powder.scale[0], 0);
		// Corundum shows only baseline rows between 65 and 80, so 100000 / 50 gives 2000.
		assertEquals(2000, Exray_Plot_Powder.scale[1], 0);
	}

	@Test
	public void resetRemovesCurvesAndStrip() throws Exception {
		showStrip();
		load(scan("t.txt", "\t", 10, 0.1, 20));
		// All changes and the reset run in one event-thread step, so nothing is redrawn between
		// them.
		edt(() -> {
			Exray_Plot_Powder.sl1.setValue(30);
			Exray_Plot_Powder.cb1.setSelectedIndex(1);
			Exray_Plot_Powder.cb2.setSelectedIndex(2);
			button(gui, "Log").doClick();
			button(gui, "リセット").doClick();
		});
		assertNull(Exray_Plot_Powder.plot.getDataset(0));
		assertNull(Exray_Plot_Powder.plot.getDataset(1));
		assertFalse(stripShown());
		assertEquals(0, Exray_Plot_Powder.sl1.getValue());
		assertEquals(0, Exray_Plot_Powder.cb1.getSelectedIndex());
		assertEquals(0, Exray_Plot_Powder.cb2.getSelectedIndex());
		assertFalse(Exray_Plot_Powder.plot.getRangeAxis() instanceof LogarithmicAxis);
		// After reset a new file lands in slot 0 again, so slot numbering starts over.
		load(scan("u.txt", "\t", 10, 0.1, 7));
		assertEquals("u.txt", Exray_Plot_Powder.plot.getDataset(0).getSeriesKey(0));
	}

	@Test
	public void legendCheckboxShowsAndHidesTheLegend() throws Exception {
		load(scan("a.txt", "\t", 10, 0.1, 5));
		edt(() -> Exray_Plot_Powder.chb.doClick());
		assertFalse(Exray_Plot_Powder.title.isVisible());
		edt(() -> Exray_Plot_Powder.chb.doClick());
		assertTrue(Exray_Plot_Powder.title.isVisible());
	}

	@Test
	public void crosshairReadout() throws Exception {
		Point p = plotArea(0);
		// A shift-press leaves the crosshair off; the plain press after it locks the domain
		// crosshair to data and shows the range crosshair.
		mouse(MouseEvent.MOUSE_PRESSED, p, 1, InputEvent.SHIFT_DOWN_MASK);
		assertFalse(Exray_Plot_Powder.plot.isDomainCrosshairLockedOnData());
		assertFalse(Exray_Plot_Powder.plot.isRangeCrosshairVisible());
		mouse(MouseEvent.MOUSE_PRESSED, p, 1, 0);
		assertTrue(Exray_Plot_Powder.plot.isDomainCrosshairLockedOnData());
		assertTrue(Exray_Plot_Powder.plot.isRangeCrosshairVisible());

		String[] shown = new String[5];
		edt(() -> {
			Exray_Plot_Powder.plot.setDomainCrosshairValue(30.0);
			Exray_Plot_Powder.plot.setRangeCrosshairValue(1234.7);
			// Passing a finished-drawing event to chartProgress directly updates the readout
			// without painting.
			ChartProgressEvent e = new ChartProgressEvent(gui, Exray_Plot_Powder.cp.getChart(), ChartProgressEvent.DRAWING_FINISHED, 100);
			Exray_Plot_Powder.wl_s.setText("1.5418");
			// Each index of cb2 is read once with a wavelength of 1.5418; for index 1, d = 1.5418
			// / (2 sin 15°) = 2.979.
			for (int mode = 0; mode < 4; mode++) {
				Exray_Plot_Powder.cb2.setSelectedIndex(mode);
				gui.chartProgress(e);
				shown[mode] = Exray_Plot_Powder.d_s.getText();
			}
			// 8.04 keV is 1.542 Å
			Exray_Plot_Powder.wl_s.setText("8.04");
			// cb1 index 1 makes the box read as energy, giving the same d as 1.5418.
			Exray_Plot_Powder.cb1.setSelectedIndex(1);
			Exray_Plot_Powder.cb2.setSelectedIndex(1);
			gui.chartProgress(e);
			shown[4] = Exray_Plot_Powder.d_s.getText();
		});
		assertEquals("30.0 deg", shown[0]);
		assertEquals("2.979 Å", shown[1]);
		assertEquals("30.0 deg", shown[2]);
		assertEquals("13.7 deg", shown[3]);
		assertEquals("2.979 Å", shown[4]);
		// 1234.7 is shown as 1234, so the intensity is truncated rather than rounded.
		assertEquals("1234", Exray_Plot_Powder.val_s.getText());
	}

	@Test
	public void plotStyleRedrawsTheCurveWithItsOwnRows() throws Exception {
		File quartz = scan("quartz.txt", "\t", 10, 0.02, 2501);
		File corundum = scan("corundum.xy", " ", 5, 0.01, 7501);
		// Both load orders are run, so the restyled curve must keep its own rows and not take the
		// other slot's.
		for (File[] order : new File[][] {{quartz, corundum}, {corundum, quartz}}) {
			edt(() -> button(gui, "リセット").doClick());
			load(order);
			boolean q = order[0] == quartz;
			// A single click on a legend entry opens the Plot Style window for that curve.
			mouse(MouseEvent.MOUSE_CLICKED, legend(order[0].getName()), 1, 0);
			assertTrue(Exray_Plot_Powder.fr_prop.isVisible());
			List<JTextField> boxes = all(Exray_Plot_Powder.fr_prop.getContentPane(), JTextField.class);
			edt(() -> {
				// Putting -1000 in the third box moves the first row from 50 to -950; the row
				// count and the last x, 60 for quartz and 80 for corundum, must stay the same.
				boxes.get(2).setText("-1000");
				button(Exray_Plot_Powder.fr_prop, "OK").doClick();
			});
			assertFalse(Exray_Plot_Powder.fr_prop.isVisible());
			XYDataset shifted = Exray_Plot_Powder.plot.getDataset(0);
			assertEquals(q ? 2501 : 7501, shifted.getItemCount(0));
			assertEquals(q ? 60 : 80, shifted.getXValue(0, shifted.getItemCount(0) - 1), 1e-9);
			assertEquals(-950, shifted.getYValue(0, 0), 0);
			// The other curve's slot keeps its own row count.
			assertEquals(q ? 7501 : 2501, rows(1));
		}

		// an empty box keeps the window open with a message; Cancel closes it
		mouse(MouseEvent.MOUSE_CLICKED, legend("corundum.xy"), 1, 0);
		List<JTextField> boxes = all(Exray_Plot_Powder.fr_prop.getContentPane(), JTextField.class);
		edt(() -> boxes.get(1).setText(""));
		// The click runs through edt inside the dialog step, so the closer can dismiss the message
		// while OK waits.
		assertEquals("テキストボックスが空です。", dialog(() -> edt(() -> button(Exray_Plot_Powder.fr_prop, "OK").doClick())));
		assertTrue(Exray_Plot_Powder.fr_prop.isVisible());
		edt(() -> button(Exray_Plot_Powder.fr_prop, "Cancel").doClick());
		assertFalse(Exray_Plot_Powder.fr_prop.isVisible());
		// The flag is back at 0 once Cancel closes the window.
		assertEquals(0, Exray_Plot_Powder.PS_Flag);
	}

	@Test
	public void draggingALegendEntryOutDeletesTheCurve() throws Exception {
		showStrip();
		load(scan("b.txt", "\t", 10, 0.1, 8));

		// not while Plot Style is open
		mouse(MouseEvent.MOUSE_CLICKED, legend("b.txt"), 1, 0);
		// While Plot Style is open, dragging out leaves the curve in place.
		dragLegend("b.txt", true);
		assertNotNull(Exray_Plot_Powder.plot.getDataset(1));
		edt(() -> button(Exray_Plot_Powder.fr_prop, "Cancel").doClick());

		dragLegend("b.txt", true);
		assertNull(Exray_Plot_Powder.plot.getDataset(1));
		// Removing a curve that is not in the strip leaves the strip; removing s.txt below also
		// removes the strip.
		assertTrue(stripShown());
		dragLegend("s.txt", true);
		assertNull(Exray_Plot_Powder.plot.getDataset(0));
		assertFalse(stripShown());
	}

	@Test
	public void releasingALegendEntryInsideShowsItsImage() throws Exception {
		showStrip();
		assertEquals(2, Exray_Plot_Powder.Rend[0]);
		// Narrowing the axis and then releasing over the curves rebuilds the strip image for 12 to
		// 18 degrees, 600 pixels wide.
		edt(() -> Exray_Plot_Powder.xAxis.setRange(12, 18));
		mouse(MouseEvent.MOUSE_RELEASED, plotArea(0), 1, 0);
		assertEquals(600, Exray_Plot_Powder.img_area.getBackgroundImage().getWidth(null));

		load(scan("none.txt", "\t", 10, 0.1, 8));
		String message = dialog(() -> dragLegend("none.txt", false));
		// The message names the PNG path formed from the data file's folder and base name.
		assertEquals("画像データがありません。\n" + new File(dir.getRoot(), "none.png").getPath(), message);
	}

	@Test
	public void slidersSetTheImageContrast() throws Exception {
		showStrip();
		edt(() -> {
			// sl2 is set before sl1, and the bounds are read after both have changed.
			Exray_Plot_Powder.sl2.setValue(80);
			Exray_Plot_Powder.sl1.setValue(30);
		});
		assertEquals(200, Exray_Plot_Powder.IP.getMin(), 0);
		assertEquals(700, Exray_Plot_Powder.IP.getMax(), 0);
	}

	@Test
	public void wheelZoomsTheRangeOrResizesTheStrip() throws Exception {
		showStrip();
		double upper = Exray_Plot_Powder.plot.getRangeAxis().getUpperBound();
		wheel(plotArea(0), -1);
		// Over the curves the wheel zooms the intensity axis and leaves the strip height alone.
		assertTrue(Exray_Plot_Powder.plot.getRangeAxis().getUpperBound() < upper);
		assertEquals(2, Exray_Plot_Powder.H_Img);

		upper = Exray_Plot_Powder.plot.getRangeAxis().getUpperBound();
		wheel(plotArea(1), -1);
		assertEquals(3, Exray_Plot_Powder.H_Img);
		wheel(plotArea(1), 1);
		wheel(plotArea(1), 1);
		wheel(plotArea(1), 1);
		// Over the strip, one step up raises the height from 2 to 3; three steps down stop at 1,
		// and the intensity axis keeps its bound.
		assertEquals(1, Exray_Plot_Powder.H_Img);
		assertEquals(upper, Exray_Plot_Powder.plot.getRangeAxis().getUpperBound(), 0);
	}

	@Test
	public void doubleClickRemovesTheStripAndThickLines() throws Exception {
		// before any strip was made, it still returns a dotted curve to a thin line
		edt(() -> Exray_Plot_Powder.img_area = null);
		load(scan("d.txt", "\t", 10, 0.1, 8));
		mouse(MouseEvent.MOUSE_CLICKED, legend("d.txt"), 1, 0);
		edt(() -> {
			// The second radio button gives Rend 1, which the double-click returns to 0.
			all(Exray_Plot_Powder.fr_prop.getContentPane(), JRadioButton.class).get(1).setSelected(true);
			button(Exray_Plot_Powder.fr_prop, "OK").doClick();
		});
		assertEquals(1, Exray_Plot_Powder.Rend[0]);
		mouse(MouseEvent.MOUSE_CLICKED, plotArea(0), 2, 0);
		assertEquals(0, Exray_Plot_Powder.Rend[0]);

		edt(() -> button(gui, "リセット").doClick());
		showStrip();
		// Contrast is moved away from 100 so the check below shows that removing the strip
		// restores it.
		edt(() -> Exray_Plot_Powder.sl2.setValue(50));
		mouse(MouseEvent.MOUSE_CLICKED, plotArea(1), 2, 0);
		assertFalse(stripShown());
		assertEquals(100, Exray_Plot_Powder.sl2.getValue());
		assertEquals(0, Exray_Plot_Powder.Rend[0]);
	}
}
