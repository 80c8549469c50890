/*
 * Plots two-column text data as curves against a 2θ axis in a Swing window built on JFreeChart. Up
 * to Allow_Num curves share one XYPlot, and each curve sits in its own dataset slot. Dropped files
 * go through loadFiles, which calls readFile, dataLoad, init and rePaint_Chart in that order for
 * each file; the rows pass between them through the static Row, tth and count fields, and the slot
 * passes through data_index. Per-curve settings live in static arrays indexed by slot, and the
 * legend's series key (the Data_File entry) is how clicks and drags find a slot again. Clicking a
 * legend item opens a style window, dragging it off the chart removes the curve, and dragging it
 * within the chart shows a same-named PNG as a strip under the plot, with contrast set by two
 * sliders. Each chart redraw refreshes a readout that converts the crosshair's 2θ into a d spacing
 * or into 2θ at another wavelength.
 */
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Align;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.ShapeUtilities;

/**
 * The single frame instance also listens for button, slider, mouse, wheel and chart events, and
 * the handlers share state through static fields.
 */
public class Exray_Plot_Powder extends JFrame implements ActionListener, MouseListener, MouseMotionListener, MouseWheelListener, ChangeListener, ChartProgressListener,ChartMouseListener{
	/**
	 * Built while the class loads. The constructor touches no other static field, so the fields
	 * declared below can still be uninitialised at that point without harm.
	 */
	static Exray_Plot_Powder gui = new Exray_Plot_Powder("Exray Plot Powder (v1.72)");
	/**
	 * Caps the number of curves; every per-slot array below is sized by it.
	 */
	static int Allow_Num = 100;
	static XYPlot plot, img_area;
	static CombinedDomainXYPlot combined;
	static ChartPanel cp;
	static NumberAxis xAxis, yAxis;
	static XYLineAndShapeRenderer[] Renderer = new XYLineAndShapeRenderer[Allow_Num];
	static LegendTitle title;				//legend設定
	static double xLower, xUpper, yLower, yUpper;
	static JFrame fr_prop = new JFrame("Plot Style");//Plot属性
	static JCheckBox chb = new JCheckBox("Legend");//checkbox

	/**
	 * Count of slots handed out so far and also the next free slot. Removing a curve does not
	 * lower it; Clear sets it back to 0.
	 */
	static int Num = 0;//測定数を指定
	/**
	 * Line count of the file read last. readFile sets it and dataLoad reads it, so the two must
	 * run back to back.
	 */
	static int Row = 0;//データ数を把握
	static int Row_[] = new int[Allow_Num];//データ数を把握
	/**
	 * Slot that createDataset, rePaint_Chart and the style window act on; callers set it before
	 * calling them.
	 */
	static int data_index = 0;
	/**
	 * 1 while a slot's curve is on the chart. Normalization only touches slots marked 1.
	 */
	static int[] used_index = new int[Allow_Num];

	/**
	 * Scratch buffers filled by readFile and copied out by dataLoad; they are replaced on every
	 * file.
	 */
	static Double tth[], count[];
	static String Legend;//凡例名
	/**
	 * Set to 1 by chartMouseMoved while the pointer is over a legend item.
	 */
	static int Legend_Flag = 0;
	/**
	 * Set to 1 when the pointer leaves the chart panel. mouseReleased uses it to tell a drag off
	 * the chart from a drag within it.
	 */
	static int Exit_Flag = 0;
	/**
	 * 1 while the style window is open, which blocks removal by drag.
	 */
	static int PS_Flag = 0;

	static double PLOT_Hor[][] = new double[Allow_Num][];   //データ
	static double PLOT_Cnt[][] = new double[Allow_Num][];   //データ
	/**
	 * Counts Log presses: an odd count means a logarithmic y axis.
	 */
	static int Sw_Log = 0;     //Log表示ファンクションSwitch
	/**
	 * Counts normalization presses: an odd count means curves are scaled, an even count means
	 * scale 1.
	 */
	static int Sw_Nom = 0;     //規格化ファンクションSwitch
	/**
	 * Per-slot maximum count, taken by dataLoad from the twelfth row on.
	 */
	static double[] Max = new double[Allow_Num];
	static String[] Data_File = new String[Allow_Num];
	static String[] Dir = new String[Allow_Num];

	/**
	 * Plotted y is scale*count+offset. For example, count 500 with scale 2 and offset 100 plots at
	 * 1100.
	 */
	static double[] scale = new double[Allow_Num];
	static double[] offset = new double[Allow_Num];
	/**
	 * Line style per slot: 0 thin line, 1 line with markers, 2 thick line. 2 also marks the curve
	 * whose image strip is shown.
	 */
	static int[] Rend = new int[Allow_Num];
	/**
	 * Palette index 0 to 9 last given to Set_Color, read back by the style window.
	 */
	static int[] Color_Sel = new int[Allow_Num];

	/**
	 * 1 while the image strip is part of the combined plot.
	 */
	static int Sw_Img = 0;
	/**
	 * Weight of the image strip in the combined plot, against the main plot's weight of 25.
	 */
	static int H_Img = 2;
	/**
	 * Wavelength in Å, used by chartProgress for the d readout.
	 */
	static double Wavelength=1.0;
	static int Drag_Flag = 0;
	static double Deg;

	static JTextField wl_s, d_s, val_s;
	static JComboBox<?> cb1, cb2;								//波長指定のCombo

	static BufferedImage bf_canvas, bf_ip, bf_roi;
	static Graphics2D g;
	static ImageProcessor IP;
	static JSlider sl1, sl2;
	/**
	 * Largest pixel value of the loaded image. changeImage splits it into hundredths to set the
	 * display range.
	 */
	static double Max_value;
	static int Set_Min;//表示Image最小値
	static int Set_Max;//表示Image最大値

	/**
	 * buildContent must run before pack. setSize after pack replaces the packed size, and the drop
	 * target is set on the frame once it is shown.
	 */
	public static void main(String[] args) {
		gui.buildContent();
		gui.pack();
		gui.setLocationRelativeTo(null);
		gui.setSize(new Dimension(800, 500));
		gui.setVisible(true);
		gui.setDropTarget(dt);
	}
	public Exray_Plot_Powder(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ImageIcon icon = new ImageIcon("circle_orange.png");
		setIconImage(icon.getImage());
	}

	/**
	 * Accepts only file-list drops; other drops are ignored. An exception from any file is printed
	 * and ends the loop, so later files in the same drop are not loaded.
	 */
	static DropTarget dt = new DropTarget() {
		@Override
		public void drop(DropTargetDropEvent de) {
			try {
				// ファイルのドロップ
				Transferable trans = de.getTransferable();
				if(trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
					de.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					List<File> fileList = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);

					loadFiles(fileList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//ファイル読み込み
	public static void loadFiles(List<File> fileList) {
		for (int i = 0; i < fileList.size(); i++){
			File Path = fileList.get(i);  //取得ファイルのパスを格納

			if(Num>=Allow_Num){
				JOptionPane.showMessageDialog(gui,Allow_Num+" 個以上読み込めません.");
				return;
			}
			// The folder is kept so that mouseReleased can find an image beside the data file.
			Dir[Num] = Path.getParent();
				readFile(Path);
				// dataLoad, init and rePaint_Chart all act on data_index, so it must point at the
				// new slot first.
				data_index = Num;
				dataLoad();
				init(data_index);
				rePaint_Chart();
				// The slot counter moves on only after the slot is fully set up.
				Num += 1;
		}
	}

	//テキストファイル読み込み
	public static void readFile(File Path) {
		Row = 0;
		boolean tab_delimited = true;

		try{
			FileReader fr = new FileReader(Path);
			BufferedReader br = new BufferedReader(fr);
			String line_Check;

			while((line_Check = br.readLine()) != null){
				// Only the first line decides the delimiter: no tab there means whitespace
				// splitting for every line.
				if(Row==0){
					if (line_Check.indexOf("\t")==-1) {
						tab_delimited = false;
					}
			    }
				Row += 1;
			}
			br.close();
		}catch(IOException e){}
		Row_[Num]=Row;
		// Arrays get one spare element beyond the line count.
		tth = new Double[Row+1];
		count = new Double[Row+1];
		Data_File[Num] = Path.getName();

		// Try-with-resources closes the reader even when parsing throws.
		try (FileReader inFile = new FileReader(Path)) {
			BufferedReader inBuffer = new BufferedReader(inFile);
			int n = 0;  //カウント用
			String line, Dat[] = null;
			while ((line = inBuffer.readLine()) != null){
				if (tab_delimited) {
					Dat = line.split("\t");		//１行読み込み
				}
				else {
					// Trimming first keeps leading spaces from making an empty first field; "
					// 10.0   523" splits into "10.0" and "523".
					Dat = line.trim().split("[\\s]+");		//１行読み込み
				}
				// Every line, header included, must start with two numbers. Otherwise
				// NumberFormatException leaves here after the file is closed, only the drop handler
				// catches it, and the rest of the dropped files are skipped.
				tth[n] = Double.valueOf(Dat[0]);
				count[n] = Double.valueOf(Dat[1]);
				n += 1;
			}
			inBuffer.close();
		}
		catch (IOException ex){}
	}

	//テキストファイルのデータをDoubleに変換
	public static void dataLoad(){
		double max = 0;
		PLOT_Hor[data_index] = new double[Row];
		PLOT_Cnt[data_index] = new double[Row];
		for (int i=0;i<Row;i++) {
			PLOT_Hor[data_index][i] = tth[i];
			PLOT_Cnt[data_index][i] = count[i];
			if(i>10){
				max = Math.max(max, count[i]);
			}
		}
		Max[data_index] = max;
	}

	//プロット作成
	public static XYDataset createDataset() {
		XYSeriesCollection collection = new XYSeriesCollection();
		XYSeries series_data = new XYSeries(Data_File[data_index] + "");
		for(int i=0;i<Row_[data_index];i++) {
			series_data.add(PLOT_Hor[data_index][i], scale[data_index]*PLOT_Cnt[data_index][i]+offset[data_index]);
		}
		collection.addSeries(series_data);
		return collection;
	}

	//------------------------------------------
	//画面レイアウト
	//------------------------------------------
	public void buildContent() {
		Container ctain = getContentPane();
		ctain.setLayout(new BorderLayout());
		ctain.add(createCenterPanel(), BorderLayout.CENTER);
		ctain.add(createNorthPanel(), BorderLayout.NORTH);
		ctain.add(createSouthPanel(), BorderLayout.SOUTH);
		ctain.setVisible(true);
	}

//  プロット設定
	static JPanel createCenterPanel() {
		JPanel p = new JPanel();
	//軸設定
		xAxis = new NumberAxis("2θ(degree)");
		yAxis = new NumberAxis("Intensity");
	//Plot領域設定
		combined = new CombinedDomainXYPlot(xAxis);


    //Plot描画
		Renderer[0] = new XYLineAndShapeRenderer();
		// At startup Row_[0] is 0, so dataset 0 is an empty series whose key is the text "null"; the
		// first loaded file replaces it.
		XYDataset data = createDataset();
		plot = new XYPlot(data,xAxis,yAxis,Renderer[0]);

// Chart CombinedDomainXYPlot使用版
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, combined, true);
		// Makes chartProgress run on every redraw, which keeps the readout in step with the
		// crosshair.
		chart.addProgressListener(gui);//グラフの描画状態をリスニングのチェック

		combined.setDomainPannable(true);

		// Weight 25 against the strip's H_Img gives the main plot most of the height; with H_Img 2
		// the split is 25 to 2.
		combined.add(plot,25);
// Legend
		title = chart.getLegend();
		title.setPosition(RectangleEdge.RIGHT);//凡例位置
		// Hidden at start although the checkbox is ticked; the first rePaint_Chart shows it.
		title.setVisible(false);

//Chart Panel
		cp = new ChartPanel(chart);
		cp.addMouseMotionListener(gui);
		cp.addMouseListener(gui);
//		mouse Input 軸位置検出用
		cp.addChartMouseListener(gui);
//		mouse Wheel 軸位置検出用
		cp.addMouseWheelListener(gui);
// Chart Panel (mouse ZoomIn/Out)
			cp.setZoomAroundAnchor(true);
//			ズームイン
			cp.setZoomInFactor(0.9);
			cp.setZoomOutFactor(1.1);
//			右クリックでメニュ非表示
			cp.setPopupMenu(null);

		// Container.add returns the component it was given, so the ChartPanel itself becomes the
		// center component.
		return (JPanel) p.add(cp);
	}

//上部のボタン類を配置
	static JPanel createNorthPanel() {
		JPanel p = new JPanel();

		Border border = BorderFactory.createEmptyBorder(0, 0, 7, 0);
		p.setBorder(border);
		p.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		JButton jb_log = new JButton("Log");
			jb_log.addActionListener(gui);
			jb_log.setActionCommand("log");
		JButton b2 = new JButton("規格化");
			b2.addActionListener(gui);
			b2.setActionCommand("normalization");
		JButton b3 = new JButton("画像 Load");
			b3.addActionListener(gui);
			b3.setActionCommand("Image");
		JButton b4 = new JButton("リセット");
			b4.addActionListener(gui);
			b4.setActionCommand("Clear");

		chb.addActionListener(gui);
		chb.setSelected(true);
		sl1 = new JSlider(0, 100, 0);
		sl1.addChangeListener(gui);
		sl2 = new JSlider(0, 100, 100);
		sl2.addChangeListener(gui);

//north1段目
		gbc.gridx = 0;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=2;gbc.insets = new Insets(5, 5, 0, 5);
		p.add(jb_log, gbc);
		gbc.gridx = 1;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=2;gbc.insets = new Insets(5, 5, 0, 5);
		p.add(b2, gbc);
		gbc.gridx = 2;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=1; gbc.insets = new Insets(5, 30, 0, 5);
		p.add(sl1, gbc);
		gbc.gridx = 2;gbc.gridy=1;gbc.gridwidth=1;gbc.gridheight=1;gbc.insets = new Insets(0, 30, 0, 5);
		p.add(sl2, gbc);
		gbc.gridx = 3;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=2;gbc.insets = new Insets(5, 30, 0, 5);
		p.add(b4, gbc);
		gbc.gridx = 4;gbc.gridy=0;gbc.gridwidth=1;gbc.gridheight=2;gbc.insets = new Insets(5, 10, 0, 0);
		p.add(chb, gbc);

		// リスナ用の匿名クラス
		chb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (chb.isSelected()) {
					title.setVisible(true);
				} else {
					title.setVisible(false);
				}
			}
		});

		return p;
	}

// Southの指示パネル
	static JPanel createSouthPanel() {
		JPanel p = new JPanel();
		Border border = BorderFactory.createEmptyBorder(3, 30, 6, 80);
		p.setBorder(border);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

		//表示ラベル
		JLabel la1 = new JLabel("波長 ");
		JLabel la2 = new JLabel("十字線座標　");
		JLabel la4 = new JLabel("Intensity ");

		//入力
		wl_s = new JTextField(String.valueOf(Wavelength));
		wl_s.setPreferredSize(new Dimension(60, 25));
		wl_s.setHorizontalAlignment(JTextField.RIGHT);
		wl_s.setForeground(new Color(220, 20, 60));
		wl_s.setFont(new Font("ＭＳ ゴシック", Font.BOLD, 15));

		//出力
		d_s = new JTextField("");
			d_s.setEnabled(false);
			d_s.setDisabledTextColor(Color.RED);
		d_s.setPreferredSize(new Dimension(100, 25));
		d_s.setHorizontalAlignment(JTextField.RIGHT);
		d_s.setForeground(new Color(220, 20, 60));
		d_s.setFont(new Font("ＭＳ ゴシック", Font.BOLD, 15));

		//出力
		val_s = new JTextField("");
			val_s.setEnabled(false);
			val_s.setDisabledTextColor(Color.RED);
		val_s.setPreferredSize(new Dimension(80, 25));
		val_s.setHorizontalAlignment(JTextField.RIGHT);
		val_s.setForeground(new Color(220, 20, 60));
		val_s.setFont(new Font("ＭＳ ゴシック", Font.BOLD, 15));

		//コンボボックス

		String[] en = { "Å", "KeV" };
		cb1 = new JComboBox<Object>(en);
		String[] cv = { "2θ (deg) 表示", "d (Å) 値 表示", "CuKα 換算2θ 表示","MoKα 換算2θ 表示"};
		cb2 = new JComboBox<Object>(cv);

		{
			Dimension sp1 = new Dimension(20, 1);
			Dimension sp2 = new Dimension(3, 1);
			p.add(la1);
			p.add(wl_s);
			p.add(Box.createRigidArea(sp2));
			p.add(cb1);
			p.add(Box.createRigidArea(sp1));
			p.add(la2);
			p.add(cb2);
			p.add(Box.createRigidArea(sp1));
			p.add(d_s);
			p.add(Box.createRigidArea(sp1));
			p.add(la4);
			p.add(val_s);
		}
		return p;
	}

//------------プロット処理--------
	public static void rePaint_Chart(){
		used_index[data_index]=1;
		plot.setDataset(data_index, createDataset());
		plot.setRenderer(data_index, Renderer[data_index]);
		setShape(data_index);
		if (chb.isSelected()) {
			title.setVisible(true);
		} else {
			title.setVisible(false);
		}
	}

	/**
	 * Resets a slot to scale 1, offset 0 and a thin line with a new renderer. The colour comes
	 * from the slot's last decimal digit, so slots 3, 13 and 23 share a colour.
	 */
	public static void init(int index){
		Renderer[index] = new XYLineAndShapeRenderer();
		scale[index] = 1.0;
		offset[index] = 0;
		Rend[index] = 0;
		String index_str = Integer.toString(index);
		if(index_str.endsWith("0")){
			Set_Color(index,0);	//青
		}
		else if(index_str.endsWith("1")){
			Set_Color(index,1);	//赤
		}
		else if(index_str.endsWith("2")){
			Set_Color(index,2);	//緑
		}
		else if(index_str.endsWith("3")){
			Set_Color(index,3);	//紫
		}
		else if(index_str.endsWith("4")){
			Set_Color(index,4);	//オレンジ
		}
		else if(index_str.endsWith("5")){
			Set_Color(index,5);	//紺
		}
		else if(index_str.endsWith("6")){
			Set_Color(index,6);	//薄緑
		}
		else if(index_str.endsWith("7")){
			Set_Color(index,7);	//茶
		}
		else if(index_str.endsWith("8")){
			Set_Color(index,8);	//シアン
		}
		else if(index_str.endsWith("9")){
			Set_Color(index,9);	//グレイ
		}
	}


	/**
	 * Maps palette index 0 to 9 to the series paint and records the choice. Any other value
	 * changes neither the paint nor Color_Sel.
	 */
	public static void Set_Color(int index, int col){
		if(col==0){
			Renderer[index].setSeriesPaint(0, new Color(65, 105, 255));	//青
			Color_Sel[index] = 0;
		}
		else if(col==1){
			Renderer[index].setSeriesPaint(0, new Color(220, 20, 60));	//赤
			Color_Sel[index] = 1;
		}
		else if(col==2){
			Renderer[index].setSeriesPaint(0, new Color(0, 128, 0));	//緑
			Color_Sel[index] = 2;
		}
		else if(col==3){
			Renderer[index].setSeriesPaint(0, Color.MAGENTA );	//紫
			Color_Sel[index] = 3;
		}
		else if(col==4){
			Renderer[index].setSeriesPaint(0, new Color(255, 165, 0));		//オレンジ
			Color_Sel[index] = 4;
		}
		else if(col==5){
			Renderer[index].setSeriesPaint(0, new Color(0, 0, 128));		//紺
			Color_Sel[index] = 5;
		}
		else if(col==6){
			Renderer[index].setSeriesPaint(0, Color.GREEN );		//薄緑
			Color_Sel[index] = 6;
		}
		else if(col==7){
			Renderer[index].setSeriesPaint(0, new Color(160, 82, 45));		//茶
			Color_Sel[index] = 7;
		}
		else if(col==8){
			Renderer[index].setSeriesPaint(0, new Color(0, 206, 209));		//シアン
			Color_Sel[index] = 8;
		}
		else if(col==9){
			Renderer[index].setSeriesPaint(0, Color.GRAY );	//グレイ
			Color_Sel[index] = 9;
		}

	}

	/**
	 * Rend sets stroke width and marker visibility. The marker shape comes from the last digit of
	 * the slot and cycles through five shapes, so slots 0 and 5 both get circles.
	 */
	public static void setShape(int index){
		if (Rend[index] == 0){
			Renderer[index].setSeriesStroke(0, new BasicStroke(1));
			Renderer[index].setSeriesLinesVisible(0, true);
			Renderer[index].setSeriesShapesVisible(0, false);
		}else if (Rend[index] == 1) {
			Renderer[index].setSeriesStroke(0, new BasicStroke(1));
			Renderer[index].setSeriesLinesVisible(0, true);
			Renderer[index].setSeriesShapesVisible(0, true);
		}else if (Rend[index] == 2) {
			Renderer[index].setSeriesStroke(0, new BasicStroke(3));
			Renderer[index].setSeriesLinesVisible(0, true);
			Renderer[index].setSeriesShapesVisible(0, false);
		}

		float size = 2;
		// With size 2, square and circle are 4 by 4 and centered on the data point.
		Shape square = new Rectangle2D.Double(-size, -size, size * 2, size * 2);//正方形
		Shape circle = new Ellipse2D.Double(-size, -size, size * 2, size * 2);//丸
		Shape trigona = ShapeUtilities.createUpTriangle(size);//三角
		Shape rhombus = ShapeUtilities.createDiamond(size);//菱形
		Shape cross = ShapeUtilities.createRegularCross(1.5f * size, 0.1f * size);//十字

		String index_str = Integer.toString(index);
		if(index_str.endsWith("0")){
			Renderer[index].setSeriesShape(0, circle);
		}
		else if(index_str.endsWith("1")){
			Renderer[index].setSeriesShape(0, trigona);
		}
		else if(index_str.endsWith("2")){
			Renderer[index].setSeriesShape(0, square);
		}
		else if(index_str.endsWith("3")){
			Renderer[index].setSeriesShape(0, rhombus);
		}
		else if(index_str.endsWith("4")){
			Renderer[index].setSeriesShape(0, cross);
		}
		else if(index_str.endsWith("5")){
			Renderer[index].setSeriesShape(0, circle);
		}
		else if(index_str.endsWith("6")){
			Renderer[index].setSeriesShape(0, trigona);
		}
		else if(index_str.endsWith("7")){
			Renderer[index].setSeriesShape(0, square);
		}
		else if(index_str.endsWith("8")){
			Renderer[index].setSeriesShape(0, rhombus);
		}
		else if(index_str.endsWith("9")){
			Renderer[index].setSeriesShape(0, cross);
		}

	}

  //グラフの描画軸を参照
	public static void getAxis(){
		NumberAxis xAxis = (NumberAxis)plot.getDomainAxis();
		xLower = xAxis.getLowerBound();
		xUpper = xAxis.getUpperBound();

		NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();
		yLower = yAxis.getLowerBound();
		yUpper = yAxis.getUpperBound();
		xLower = Math.round(xLower * 100);
		xUpper = Math.round(xUpper * 100);
		xLower /=100;
		xUpper /=100;
	}

//Plot Style設定
	public static void plotStyle(){
		PS_Flag = 1;
	//フレームの設定
		fr_prop.setBounds(80,55,270,220);//起動時の位置
		Container c = fr_prop.getContentPane();
		c.removeAll();
	//レイアウトの設定
		c.setLayout(new GridLayout(5,1,0,5));
		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();
		JPanel p3 = new JPanel();
		JPanel p4 = new JPanel();
		JPanel p5 = new JPanel();
		JPanel pS = new JPanel();
		String[] color ={"青", "赤", "緑", "紫","オレンジ","紺", "薄緑", "茶", "シアン", "グレイ" };//色リスト
		JComboBox cb = new JComboBox(color);
		p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
		p2.setLayout(new BoxLayout(p2,BoxLayout.X_AXIS));
		p3.setLayout(new BoxLayout(p3,BoxLayout.X_AXIS));
		p4.setLayout(new BoxLayout(p4,BoxLayout.X_AXIS));
		p5.setLayout(new BoxLayout(p5,BoxLayout.X_AXIS));
		pS.setLayout(new FlowLayout());
	// p1
		JLabel La1 = new JLabel(" グラフ名：");
		JLabel La2 = new JLabel(" カラー：");
		JLabel La3 = new JLabel(" プロット：");
		JLabel La4 = new JLabel(" ｙ値演算：");

		JTextField tf1 = new JTextField(Legend);//データファイルの仕分け
		
		// If several slots carry the same name, the last one wins. If none matches, data_index
		// keeps its previous value.
		for(int i=0;i<Num;i++){
			if(Legend.equals(Data_File[i])) data_index = i;
		}
		cb.setSelectedIndex(Color_Sel[data_index]);

		//プロット形状設定
		JRadioButton rb[] = new JRadioButton[3];
		{
		if (Rend[data_index] == 0) {//線
			rb[0] = new JRadioButton("細", true);
			rb[1] = new JRadioButton("ドット",false);
			rb[2] = new JRadioButton("太",false);
		}
		else if (Rend[data_index] == 1) {//点付線
			rb[0] = new JRadioButton("細", false);
			rb[1] = new JRadioButton("ドット",true);
			rb[2] = new JRadioButton("太",false);
		}else if (Rend[data_index] == 2) {//線
			rb[0] = new JRadioButton("細", false);
			rb[1] = new JRadioButton("ドット",false);
			rb[2] = new JRadioButton("太",true);
		}
		}
		ButtonGroup gr = new ButtonGroup();
		gr.add(rb[0]);
		gr.add(rb[1]);
		gr.add(rb[2]);

		JTextField tf2 = new JTextField("1");
		JLabel La4a = new JLabel(" ｙ＋ ");
		JTextField tf3 = new JTextField("0");
		// Overwrites the default texts with the slot's stored scale and offset.
		tf2.setText(String.valueOf(scale[data_index]));
		tf3.setText(String.valueOf(offset[data_index]));

		// OKボタン
		JButton b1 = new JButton("OK");
		//Cancelボタン
		JButton b2 = new JButton("Cancel");

	//画面への登録
		p1.add(La1);
		p1.add(Box.createRigidArea(new Dimension(34, 10)));
		p1.add(tf1);
		p2.add(La2);
		p2.add(Box.createRigidArea(new Dimension(47, 10)));
		p2.add(cb);
		p3.add(La3);
		p3.add(Box.createRigidArea(new Dimension(30, 10)));
		p3.add(rb[0]); p3.add(rb[1]); p3.add(rb[2]);
		p4.add(La4);
		p4.add(Box.createRigidArea(new Dimension(35, 10)));
		p4.add(tf2);
		p4.add(La4a);
		p4.add(tf3);
		pS.add(b1);
		p4.add(Box.createRigidArea(new Dimension(10, 10)));
		pS.add(b2);

		c.add(p1);c.add(p2);c.add(p3);c.add(p4);c.add(pS);

		fr_prop.setVisible(true);
	//リスナー登録okボタン

	   b1.addActionListener(new ActionListener(){
		     //イベントが押下された時の動作を記入
			 public void actionPerformed(ActionEvent event){
			//選択の反映
			    String name_str = tf1.getText();
			    String a_str = tf2.getText();
			    String b_str = tf3.getText();
			    if(name_str.equals("") || a_str.equals("") || b_str.equals("") ){
			    	JOptionPane.showMessageDialog(gui,"テキストボックスが空です。");
			    }
			    else{
			    	// The new name becomes the series key through createDataset, so later legend
			    	// lookups find the slot under the new name.
			    	Data_File[data_index] = name_str;//仕分け名称再だし
			    	Set_Color(data_index,cb.getSelectedIndex());//プロット色
			    	scale[data_index] = Double.valueOf(a_str);//Y値演算
			    	offset[data_index] = Double.valueOf(b_str);//Y値演算
					if (rb[0].isSelected()) {
						Rend[data_index] = 0;
					}else if (rb[1].isSelected()) {
						Rend[data_index] = 1;
					}else if (rb[2].isSelected()) {
						Rend[data_index] = 2;
					}
					rePaint_Chart();
				    PS_Flag = 0;
					fr_prop.setVisible(false);
			    }
			 }
	   });
		// リスナ用の匿名クラス Cancelボタン
	   b2.addActionListener(new ActionListener(){
		     //イベントが押下された時の動作を記入
			 public void actionPerformed(ActionEvent event){
			    PS_Flag = 0;
				fr_prop.setVisible(false);
			 }
	   }		   );
	}

// LOGファンクション 規格化ファンクション
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if(cmd.equals("log")){
			Sw_Log += 1;
			if (Sw_Log % 2 == 0) {
				// A new axis object is installed on each toggle, so the static yAxis always refers
				// to the axis the plot uses.
				yAxis = new NumberAxis("Intensity");	//Y収縮
				plot.setRangeAxis(yAxis);
			} else {
				yAxis = new LogarithmicAxis("Intensity");
				plot.setRangeAxis(yAxis);
			}
		}

		else if(cmd.equals("Clear")){
			// Removing the dataset at each slot index takes the curves off the chart. Scale,
			// offset, style and renderer arrays are left alone because init resets each slot when
			// it is reused.
			for (int i=0;i<Num;i++) {
				plot.setDataset(i, null);
			}
			if(Sw_Img == 1){
				Max_value=0;
				combined.remove(img_area);
			}
			Num = 0;
    		Sw_Log = 0;
    		yAxis = new NumberAxis("Intensity");
    		plot.setRangeAxis(yAxis);
    		data_index = 0;
    		used_index = new int[Allow_Num];

			Sw_Img = 0;
    		Sw_Nom = 0;
    		H_Img = 2;
    		Data_File = new String[Allow_Num];
    		Dir = new String[Allow_Num];
    		PLOT_Hor = new double[Allow_Num][];
    		PLOT_Cnt = new double[Allow_Num][];
    		Max = new double[Allow_Num];
    		// The static xAxis is the combined plot's shared axis, so auto range here also
    		// rescales x for the image strip.
    		xAxis.setAutoRange(true);
    		yAxis.setAutoRange(true);

    		plot.clearDomainMarkers();
			sl1.setValue(0);
			sl2.setValue(100);
			cb1.setSelectedIndex(0);
			cb2.setSelectedIndex(0);
    	}

		else if(cmd.equals("normalization")){
			Sw_Nom += 1;

			NumberAxis xAxis = (NumberAxis)plot.getDomainAxis();
			NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();

			// Even presses put every shown curve back to scale 1; offsets stay as set in the style
			// window.
			if (Sw_Nom % 2 == 0) {
				for (int i=0;i<Num;i++){
					if(used_index[i]==1){
						scale[i] = 1;
						data_index = i;
						rePaint_Chart();
					}
				}
				yAxis.setAutoRange(true);
			} else {
				// The peak is searched only within the current x view, so the result depends on
				// how far the chart is zoomed.
				double xLower = xAxis.getLowerBound();
				double xUpper = xAxis.getUpperBound();

				for (int i=0;i<Num;i++){
					if(used_index[i]==1){
						normalize(i,xLower,xUpper);
						data_index = i;
						rePaint_Chart();
						yAxis.setAutoRange(true);
					}
				}
			}
		}
	}

	/**
	 * Clamps the view to the curve's own x range and converts it to row indices. It assumes even
	 * spacing taken from the first two points, so a curve needs at least two rows. With data
	 * starting at 10.0, step 0.02 and view 20 to 30, the search runs over rows 500 to 999; the
	 * right end is excluded.
	 */
	public static void normalize(int i,double xLower,double xUpper){
		double[] max = new double[Num];
		double left, right;
		if(xLower<=PLOT_Hor[i][0]){
			left = PLOT_Hor[i][0];
		}
		else{
			left = xLower;
		}
		if(xUpper>=PLOT_Hor[i][Row_[i]-1]){
			right = PLOT_Hor[i][Row_[i]-1];
		}
		else{
			right = xUpper;
		}
		// The step is held as a float and the divisions are truncated toward zero by the int
		// casts.
		float step =  (float)(PLOT_Hor[i][1]-PLOT_Hor[i][0]);
		int left_i=(int) ((left-PLOT_Hor[i][0])/step);
		int right_i=(int) ((right-PLOT_Hor[i][0])/step);
		for(int n=left_i;n<right_i;n++){
			if(PLOT_Cnt[i][n]>max[i]) max[i]=PLOT_Cnt[i][n];
		}
      	// The scale brings the window's peak to 100000, rounded to three decimals; a peak of 25000
      	// gives 4.0. A window with no point above 0, as one past the end of this curve, leaves its
      	// scale as it is.
      	if(max[i] == 0) return;
      	double target = 100000;
    	BigDecimal bi=new BigDecimal(target/max[i]);
    	scale[i] = bi.setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Swaps in a new strip below the main plot. The canvas is xUpper*100 pixels wide and 101 tall,
	 * so one pixel column spans 0.01 on the x axis and the image's column n is placed at x =
	 * n/100. xUpper must be current, so callers run getAxis first.
	 */
	public static void addImage(String img_path) {
		if(Sw_Img == 1) combined.remove(img_area);
		Sw_Img = 1;
		img_area = new XYPlot();

		ImagePlus imp = new ImagePlus(img_path);
		IP = imp.getProcessor();
   		Max_value = IP.getMax();

  		bf_canvas = new BufferedImage((int) (xUpper * 100), 101, BufferedImage.TYPE_INT_ARGB);//サイズ指定
		bf_ip = IP.getBufferedImage();
		g = bf_canvas.createGraphics();
		g.drawImage(bf_ip, 0, 0, null);

		img_area.setBackgroundImage(bf_canvas);
		img_area.setBackgroundImageAlpha(1.0f);
		img_area.setBackgroundImageAlignment(Align.BOTTOM_LEFT);
		img_area.setBackgroundImageAlignment(Align.FIT);

		combined.setGap(1.0);//領域間隔
		// Adding with H_Img sets the strip's share of the height.
		combined.add(img_area, H_Img);

		changeImage();
	}

	/**
	 * Sets the image's display range from the sliders, redraws the image onto a fresh canvas and
	 * crops it to the current x view. With Max_value 2000, sl1 at 10 and sl2 at 80, Step is 20,
	 * Set_Min is 20*20 = 400 and Set_Max is 2000-10*20 = 1800. So sl2 sets the lower cut and sl1
	 * the upper.
	 */
	public static void changeImage(){
	//ヒートマップadjust
	   	int min = 100-sl2.getValue();
	   	int max = 100-sl1.getValue();

	   	double Step = Max_value/100;
		Set_Min = (int)(min*Step);
		Set_Max = (int)(Max_value-(100-max)*Step);
	   	// Keeps the display range from collapsing to zero when the image maximum is below 100.
	   	if (Set_Max == 0 ) Set_Max = 1;

		getAxis();
		// Pixel columns start at 0, so a view reaching below zero is pulled back to 0 on the axis
		// as well.
		if (xLower < 0) {
			xAxis.setLowerBound(0);
			xLower = 0;
		}
		// A view of 20.00 to 40.00 gives a crop from column 2000 that is 2000 columns wide.
		int x = (int) (xLower * 100);
		int w = (int) (xUpper * 100 - xLower * 100);

		IP.setMinAndMax(Set_Min, Set_Max);
		bf_canvas = new BufferedImage((int) (xUpper * 100), 101, BufferedImage.TYPE_INT_ARGB);//サイズ指定
		bf_ip = IP.getBufferedImage();
		g = bf_canvas.createGraphics();
		g.drawImage(bf_ip, 0, 0, null);

		bf_roi = bf_canvas.getSubimage(x, 0, w, 101);
		img_area.setBackgroundImage(bf_roi);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// before_y is read before this step's zoom and yUpper after it. Equality therefore means
		// the main plot's range did not move, as when the pointer sits over the image strip. The
		// wheel then grows or shrinks the strip instead.
		getAxis();
		double before_y = yUpper;
		int rt = e.getWheelRotation();
		int px = e.getX();
		int py = e.getY();
		if(rt < 0){
			cp.zoomInRange(px, py);
			getAxis();
			if(yUpper == before_y && Sw_Img == 1){
				H_Img += 1;
				// Removing and adding again gives the strip its new weight.
				combined.remove(img_area);
				combined.add(img_area, H_Img);
			}
		}
		else{
			cp.zoomOutRange(px, py);
			getAxis();
			if(yUpper == before_y && Sw_Img == 1){
				H_Img -= 1;
				// The strip's weight never drops below 1, so it cannot shrink away.
				if(H_Img <= 1) H_Img = 1;
				combined.remove(img_area);
				combined.add(img_area, H_Img);
			}
		}

	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if(Sw_Img == 0) return;
		changeImage();
	}

	@Override
	public void chartProgress(ChartProgressEvent e) {
	    // This runs on every chart redraw, so the wavelength field and unit combo are re-read each
	    // time the crosshair readout refreshes; while the field holds no number the last value stays.
	    try{
	    // Index 1 means the field holds an energy in keV, converted as 12.398/E and rounded to
	    // three decimals; 8.04 gives 1.542.
	    if(cb1.getSelectedIndex()==1){
	    	Wavelength = 12.398 / Double.valueOf(wl_s.getText());
	    	Wavelength *= 1000;
	    	Wavelength  = Math.round(Wavelength);
	    	Wavelength /= 1000;
	    }else{
	    	Wavelength = Double.valueOf(wl_s.getText());
	    }
	    }catch(NumberFormatException ex){}
		// The crosshair 2θ is rounded to two decimals before anything is derived from it.
		Deg = plot.getDomainCrosshairValue();
		Deg *= 100;
	    Deg = Math.round(Deg);
	    Deg /= 100;
		double rad = Math.PI*Deg/180;
		// d = λ/(2 sin θ) with θ as half of Deg. With λ 1.0 and Deg 30, sin 15° is 0.2588 and d is
		// 1.932. Deg 0 gives an infinite d.
		double d = Wavelength/(2*Math.sin(rad/2));
		if(cb2.getSelectedIndex()==0){
			d_s.setText(String.valueOf(Deg) + " deg");
		}else if(cb2.getSelectedIndex()==1){
			d *= 1000;
			d = Math.round(d);
			d /= 1000;
			d_s.setText(String.valueOf(d) + " Å");
		}else if(cb2.getSelectedIndex()==2){//CuKα
			// Takes the d back to 2θ for the listed wavelength. Where that wavelength exceeds 2d,
			// asin returns NaN and the readout shows NaN.
			double th = Math.toDegrees(Math.asin(1.5418/(2*d)));
			double tth = th*2*100;
			tth = Math.round(tth);
		    tth /= 100;
			d_s.setText(String.valueOf(tth) + " deg");
		}else if(cb2.getSelectedIndex()==3){//MoKα
			double th = Math.toDegrees(Math.asin(0.71069/(2*d)));
			double tth = th*2*100;
			tth = Math.round(tth);
		    tth /= 100;
			d_s.setText(String.valueOf(tth) + " deg");
		}

		// The intensity readout drops the fraction rather than rounding.
		double val = plot.getRangeCrosshairValue();
		val_s.setText(String.valueOf((int)val));
	}

	@Override
	public void chartMouseClicked(ChartMouseEvent e) {

		String entity = e.getEntity().toString();
		int in_legend = entity.indexOf("LegendItemEntity");//レジェンドから文字を探す

		if(in_legend!=-1){
			LegendItemEntity legend_entity = (LegendItemEntity )e.getEntity();
			Legend = (String) legend_entity.getSeriesKey() ;//凡例部分を取得
	    	plotStyle();
		}else{
			int click_cnt = e.getTrigger().getClickCount();	//クリック回数の把握
			if(click_cnt == 2){
		    	String str = e.getEntity().getArea().toString();
		    	int ynum = str.indexOf("y=");
		    	String y = str.substring(ynum+2,ynum+5);
				if(!y.equals("6.0")){
				if(Sw_Img == 1) combined.remove(img_area);
				sl1.setValue(0);
				sl2.setValue(100);
				Sw_Img = 0;
				// Rend is reset for all slots, so markers or thick lines chosen in the style
				// window are lost as well.
				for (int m=0;m<Num;m++) {//他の画像表示がある時はShapeを戻す
					Rend[m] = 0;
					setShape(m);
				}
				}
			}
		}
	}

	@Override
	public void chartMouseMoved(ChartMouseEvent e) {
		String entity = e.getEntity().toString();
		if (entity.startsWith("LegendItemEntity") ) {//レジェンドから始まる文字を探す

			// Being over the legend means the pointer is inside the panel, so the exit flag is
			// cleared too.
			Legend_Flag = 1;
			Exit_Flag = 0;
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			LegendItemEntity legend_entity = (LegendItemEntity )e.getEntity() ;//LegendItemEntity の部分を取得
			Legend = (String) legend_entity.getSeriesKey() ;
		}else{
			Legend_Flag = 0;
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

// MouseListener (ドラッグ検知)
	@Override
	public void mouseDragged(MouseEvent e) {
		Drag_Flag = 0;
		if(Legend_Flag == 1) {
			Drag_Flag = 1;
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		Exit_Flag = 0;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		Exit_Flag = 1;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if(e.isShiftDown()){
			plot.setDomainCrosshairVisible(true);
		    plot.setDomainCrosshairLockedOnData(false);
		    plot.setRangeCrosshairVisible(false);
		    plot.setRangeCrosshairLockedOnData(false);
		}else{
			plot.setDomainCrosshairVisible(true);
		    plot.setDomainCrosshairLockedOnData(true);
		    plot.setRangeCrosshairVisible(true);
		    plot.setRangeCrosshairLockedOnData(true);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(Drag_Flag == 1 && Exit_Flag == 1 && PS_Flag == 0){
			int del_num = 0;
			for(int i=0;i<Num;i++){
				// Matching by name picks the last slot with that name. The slot is blanked rather
				// than freed, and Num is not lowered, so the slot is never reused.
				if(Legend.equals(Data_File[i])) del_num = i;
			}

			plot.setDataset(del_num, null);
			Data_File[del_num] = "";
			used_index[del_num] = 0;
			Max[del_num] = 0;

		    int img_num = 0;
			for (int m=0;m<Num;m++) {
				// The curve whose image is shown is the one drawn thick; its strip goes away only
				// when that curve is the one removed.
				if(Rend[m] == 2) img_num = m;
			}
		    if(Sw_Img==1 && img_num == del_num){
	    		combined.remove(img_area);
				Sw_Img = 0;
			}

			Drag_Flag = 0;
		} else if(Drag_Flag == 1 && Exit_Flag == 0){
			int img_num = 0;
			for(int i=0;i<Num;i++){
				if(Legend.equals(Data_File[i])) img_num = i;
			}
	    	// Swaps the data file's extension for ".png" in the same folder, so "sample.xy" looks
	    	// for Dir + "/sample.png". A name with no dot keeps its whole text.
	    	int p = Legend.lastIndexOf(".");
	    	if(p == -1) p = Legend.length();
	    	String head = Legend.substring(0, p);
			String img_path = Dir[img_num] + "/" + head + ".png";

			File objFile = new File(img_path);
			if(!objFile.exists()){
				JOptionPane.showMessageDialog(gui,"画像データがありません。\n"+img_path);
				Sw_Img = 0;
				Drag_Flag = 0;
				return;
			}
			// Only the chosen curve becomes thick and all others go back to thin lines, so just
			// one curve is marked as the image source.
			for (int j=0;j<Num;j++) {//他の画像表示がある時はShapeを戻す
				Rend[j] = 0;
				if(Legend.equals(Data_File[j])) Rend[j] = 2;
				setShape(j);
			}
			// addImage sizes its canvas from xUpper, so the bounds are refreshed first.
			getAxis();
			addImage(img_path);
	    	changeImage();
			Drag_Flag = 0;
		} else if(Drag_Flag == 0 && Sw_Img == 1 && Exit_Flag == 0){
	    	changeImage();
		}
	}
}
