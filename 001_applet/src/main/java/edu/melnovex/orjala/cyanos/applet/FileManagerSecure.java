/*
 * Applet that lets a user browse server folders and see the files in the selected one. It links or
 * unlinks those files to an object with a description and data type, uploads new files and, when
 * asked, previews an image of the selected row. All server traffic goes through myURL:
 * form-encoded POSTs fetch folder names, type lists and an XML file listing, or send per-file
 * updates, while uploads are PUT to a URL built from the selected folder. The get… methods build
 * the Swing components lazily on the event thread; file listing, updates, uploads and previews run
 * on Worker threads that hand progress and results back through invokeAndWait. The shared
 * dataFiles list backs the table: table edits mark DataFile entries dirty, and Update sends only
 * those before reloading.
 */
package edu.melnovex.orjala.cyanos.applet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileManagerSecure extends JApplet implements ActionListener, TreeWillExpandListener, TreeSelectionListener, ListSelectionListener {
	
	private static final long serialVersionUID = 4251751733956568887L;
	/**
	 * Server endpoint for every request; createGUI resolves the urlPath applet parameter against
	 * the page's document base, so a relative value works. Upload and preview URLs are resolved
	 * against it as well.
	 */
	protected URL myURL = null;
	private static final String URL_PARAM = "urlPath";
	
	/**
	 * Names of applet parameters read in createGUI; the request keys sent to the server are
	 * separate literals such as getfiles and objectClass.
	 */
	private static final String OBJECT_TYPE = "objclass";
	private static final String OBJECT_ID = "objID";
	private static final String DATA_TYPE = "datatype";
	private static final String PREVIEW_TYPE = "preview";
	
	/**
	 * Tag of each element in the XML listing that FileLoader turns into a DataFile.
	 */
	private static final String FILE_ELEMENT = "file";
	
	private static final String UPLOAD_ACTION = "upload";
	private static final String CANCEL_ACTION = "cancel";
	private static final String UPDATE_ACTION = "update";
	
	private JPanel contentPane = null;

	private JSplitPane mainPane = null;
	
	private JTree dirTree = null;
	private JLabel aLabel = null;
	private JScrollPane tablePane = null;
	private JScrollPane treePane = null;
	private JTable fileTable = null;
	private JButton uploadButton = null;
	private JPanel buttonPanel = null;
	private JButton cancelButton = null;
	private JButton updateButton = null;
	private JPanel topPanel = null;
	private JProgressBar progressBar = null;
	
	private JSplitPane fullPane = null;
	
	/**
	 * Each worker is a one-shot Thread; the code that starts work ends the current one and
	 * replaces it with a fresh instance, because a Thread cannot be started twice.
	 */
	private FileLoader fileLoader = new FileLoader();
	private PreviewLoader previewLoader = new PreviewLoader();
	private FileUpdater fileUpdater = new FileUpdater();
	private FileUploader fileUploader = new FileUploader();
	private DataFileTableModel myTableModel = null;
	
	/**
	 * Root of the folder tree, labelled "/"; its first-level children are fetched in getDirTree
	 * and deeper ones on expansion.
	 */
	private DefaultMutableTreeNode drive = new DefaultMutableTreeNode("/");
	/**
	 * Rows of the table, shared by the model, the preview loader and the updater; loadFiles
	 * replaces its contents on the event thread.
	 */
	private List<DataFile> dataFiles = new ArrayList<DataFile>();
	private String objectType = null;
	/**
	 * A missing objID parameter leaves this null and sets allObjects; requests then carry a bare
	 * objectID key with no value.
	 */
	private String objectID = null;
	/**
	 * When no datatype parameter is given, showType turns on: the table gets a Data Type column
	 * and each file carries its own type; otherwise every file is sent with this one type.
	 */
	private String dataType = null;
	/**
	 * Non-null adds the preview area below the table and the selection listener that drives
	 * PreviewLoader.
	 */
	private String previewType = null;
	private JLabel previewField = null;
	private boolean showType = false;
	private boolean allObjects = false;

	/**
	 * Inverse maps between server type codes and their descriptions, filled by getTypeCombo; the
	 * table shows descriptions and setValueAt maps a chosen description back to its code.
	 */
	private Map<String,String> type2Desc = new HashMap<String,String>();
	private Map<String,String> desc2Type = new HashMap<String,String>();
	/**
	 * Same pairing for object IDs, filled only by getObjectCombo.
	 */
	private Map<String,String> id2Desc = null;
	private Map<String,String> desc2ID = null;
	
	/**
	 * Row last handed to PreviewLoader, or -1 when nothing is selected, so selecting the same
	 * lowest row again does not reload the image.
	 */
	private int currentIndex = -1;
	
	public void init() {
		
		try {
		    // Swing components are built on the event thread, and init waits until that is done. A
		    // host that calls init on the event thread (IcedTea-Web's javaws) gets them at once.
		    if (SwingUtilities.isEventDispatchThread())
		        createGUI();
		    else SwingUtilities.invokeAndWait(new Runnable() {
		        public void run() {
		            createGUI();
		        }
		    });
		} catch (Exception e) { 
		    e.printStackTrace();
		}
	}
	
	/**
	 * Shows the exception message in a modal dialog and prints the trace; before contentPane
	 * exists the parent is null and the dialog is placed on its own.
	 */
	private void handleError(Exception e) {
		JOptionPane.showMessageDialog(this.contentPane, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
	}

	private void createGUI() {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			// myURL and all parameters must be set before the content pane is built, because
			// building the tree and table already sends requests and picks columns from showType
			// and previewType. If the URL is malformed the content pane is never set.
			myURL = new URL(this.getDocumentBase(),getParameter(URL_PARAM));
			this.objectType = getParameter(OBJECT_TYPE);
			this.objectID = getParameter(OBJECT_ID);
			this.allObjects = (this.objectID == null);
			this.dataType = getParameter(DATA_TYPE);
			this.showType = (this.dataType == null);
			previewType = getParameter(PREVIEW_TYPE);

			this.setContentPane(getMainContentPane());
		} catch (MalformedURLException e1) {
			handleError(e1);
		} catch (ClassNotFoundException e) {
			handleError(e);
		} catch (InstantiationException e) {
			handleError(e);
		} catch (IllegalAccessException e) {
			handleError(e);
		} catch (UnsupportedLookAndFeelException e) {
			handleError(e);
		}
	}
	
	private JPanel getMainContentPane() {
		if (contentPane == null) {
			contentPane = new JPanel();
			contentPane.setLayout(new BorderLayout());
			// The button panel is built first because building the centre pane creates the table,
			// whose first load disables updateButton and cancelButton, so both must already exist.
			contentPane.add(getButtonPanel(), BorderLayout.SOUTH);
			contentPane.add(getTopPanel(), BorderLayout.NORTH);
			contentPane.add(getMainPane(), BorderLayout.CENTER);
		}
		return contentPane ;
	}
	
	private JSplitPane getMainPane() {
		if (this.mainPane == null) {
			this.mainPane = new JSplitPane();
			this.mainPane.setLeftComponent(getTreePane());
			// With a preview type the right side is the table over a preview label; otherwise it
			// is the table alone.
			if (this.previewType != null)
				this.mainPane.setRightComponent(getFullPane());
			else
				this.mainPane.setRightComponent(getTablePane());
		}
		return this.mainPane;
	}
	
	private JSplitPane getFullPane() {
		if (this.fullPane == null) {
			JPanel previewPane = new JPanel();
			previewPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			previewField = new JLabel();
			previewPane.add(previewField);
			previewField.setText("");
			previewField.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			previewField.setAlignmentY(JLabel.CENTER_ALIGNMENT);

			this.fullPane = new JSplitPane();
			this.fullPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			this.fullPane.setTopComponent(getTablePane());
			// Only the preview layout listens to row selection, so
			// valueChanged(ListSelectionEvent) never fires without a preview pane.
			ListSelectionModel lsm = fileTable.getSelectionModel();
			lsm.addListSelectionListener(this);
			fileTable.setSelectionModel(lsm);
			// In a vertical split the right component is the bottom one, so the preview sits under
			// the table.
			this.fullPane.setRightComponent(previewPane);
			this.fullPane.setDividerLocation(0.75);
		}
		return this.fullPane;
	}

	private JButton getUploadButton() {
		if (this.uploadButton == null) {
			uploadButton = new JButton();
			uploadButton.setText("Upload a new file");
			uploadButton.setActionCommand(UPLOAD_ACTION);
			uploadButton.addActionListener(this);
			uploadButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		}
		return uploadButton;
	}
	
	private JTree getDirTree() {
		if (dirTree == null) {
			// Top-level folders are fetched once, synchronously, while the tree is built; deeper
			// levels come from treeWillExpand.
			List<String> dirs = getDirsForPath("/");
			ListIterator<String> anIter = dirs.listIterator();
			while (anIter.hasNext()) {
				DefaultMutableTreeNode akid = new DefaultMutableTreeNode(anIter.next());
				akid.setAllowsChildren(true);
				drive.add(akid);
			}
			
			// The true flag makes the model decide leaves by allowsChildren, so a folder node with
			// no loaded children still shows an expand handle and can trigger treeWillExpand.
			dirTree = new JTree(new DefaultTreeModel(drive, true));
			dirTree.addTreeWillExpandListener(this);
			dirTree.addTreeSelectionListener(this);
		}
		return dirTree;
	}
	
	private JLabel getLabelTitle() {
		if (aLabel == null) {
			aLabel = new JLabel();
			aLabel.setText("Cyanos File Manager");
			aLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		}
		return aLabel;
	}

	private JScrollPane getTablePane() {
		if (tablePane == null) {
			tablePane = new JScrollPane();
			tablePane.setViewportView(getFileTable());
		}
		return tablePane;
	}
	
	private JScrollPane getTreePane() {
		if (treePane == null) {
			treePane = new JScrollPane();
			treePane.setViewportView(getDirTree());
		}
		return treePane;
	}
	
	private JTable getFileTable() {
		if (fileTable == null) {
			myTableModel = new DataFileTableModel();
			fileTable = new JTable(myTableModel);
			fileTable.setRowHeight(25);
			TableColumnModel colMod = fileTable.getColumnModel();
			// Column indices follow the model: 0 is the icon and 2 the size; with showType, 4 is
			// Data Type and 5 Linked, otherwise 4 is Linked.
			colMod.getColumn(0).setMaxWidth(50);
			colMod.getColumn(2).setMaxWidth(75);
			if (this.showType) {
				// getTypeCombo fetches the type list now and fills type2Desc and desc2Type, which
				// getValueAt needs to show type descriptions.
				colMod.getColumn(4).setCellEditor(new DefaultCellEditor(this.getTypeCombo()));
				colMod.getColumn(5).setMaxWidth(50);
			} else
				colMod.getColumn(4).setMaxWidth(50);
			fileTable.setShowVerticalLines(false);
			// Starts the first background listing for the root; it returns at once and the rows
			// arrive later through loadFiles.
			getDataFiles("/");
		}
		return fileTable;
	}
	
	private JComboBox getTypeCombo() {
		JComboBox comboBox = new JComboBox();
		try {
		
			// Posts getTypes=1&objectClass=… and reads one type per response line.
			HttpURLConnection aConn = (HttpURLConnection)myURL.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
		
			DataOutputStream httpPost = new DataOutputStream(aConn.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getTypes", "1"));
			formValues.append(encodeValue("&objectClass", this.objectType));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();
			this.type2Desc = new HashMap<String,String>();
			this.desc2Type = new HashMap<String,String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(aConn.getInputStream()));
			String aLine = null;
			while ((aLine = reader.readLine()) != null) {
				// Each line is split at its first colon into code and description, so "img:Image:
				// raw" gives code "img" and description "Image: raw"; a repeated code or
				// description overwrites the earlier map entry.
				String[] bits = aLine.split(":", 2);
				this.type2Desc.put(bits[0], bits[1]);
				this.desc2Type.put(bits[1], bits[0]);
				comboBox.addItem(bits[1]);
			}			
			return comboBox;
		} catch (IOException e) {
			handleError(e);
		}
		// On an I/O error the combo comes back empty or holding the items read so far.
		return comboBox;
	}
	
	/**
	 * Same exchange as getTypeCombo but with getIDs=1, filling id2Desc and desc2ID instead.
	 */
	private JComboBox getObjectCombo() {
		JComboBox comboBox = new JComboBox();
		try {
		
			HttpURLConnection aConn = (HttpURLConnection)myURL.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
		
			DataOutputStream httpPost = new DataOutputStream(aConn.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getIDs", "1"));
			formValues.append(encodeValue("&objectClass", this.objectType));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();
			this.id2Desc = new HashMap<String,String>();
			this.desc2ID = new HashMap<String,String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(aConn.getInputStream()));
			String aLine = null;
			while ((aLine = reader.readLine()) != null) {
				String[] bits = aLine.split(":", 2);
				this.id2Desc.put(bits[0], bits[1]);
				this.desc2ID.put(bits[1], bits[0]);
				comboBox.addItem(bits[1]);
			}			
			return comboBox;
		} catch (IOException e) {
			handleError(e);
		}
		return comboBox;
	}
	
	/**
	 * Posts getdirs=1 with the path and returns each response line as one folder name. On an I/O
	 * error the message is shown and an empty list is returned, which treeWillExpand treats as no
	 * subfolders.
	 */
	private List<String> getDirsForPath(String aPath) {
		try {
			HttpURLConnection aConn = (HttpURLConnection)myURL.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
		
			DataOutputStream httpPost = new DataOutputStream(aConn.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getdirs", "1"));
			formValues.append(encodeValue("&path", aPath));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(aConn.getInputStream()));
			String aLine = null;
			List<String> dirs = new ArrayList<String>();
			while ((aLine = reader.readLine()) != null) {
				dirs.add(aLine);
			}			
			reader.close();
			return dirs;
		} catch (IOException e) {
			handleError(e);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Builds one form field; callers put "&" inside the key for every field after the first, so
	 * the results concatenate into a body. The value is URL-encoded as UTF-8, so ("&path", "a b/")
	 * gives "&path=a+b%2F"; a null value leaves only the key, such as "&objectID".
	 */
	private static String encodeValue(String key, String value) throws UnsupportedEncodingException {
		if (value != null)
			return new StringBuilder(key).append("=")
				.append(URLEncoder.encode(value, "UTF-8")).toString();
		else
			return key;
	}
	
	private List<String> getDirsForPath(TreePath aPath) {
		return getDirsForPath(this.stringForPath(aPath));
	}
	
	/**
	 * Joins every node label with a trailing slash, root included, so the path root "/" then
	 * "data" becomes "//data/"; a null path, as with no selection, gives "/".
	 */
	private String stringForPath(TreePath aPath) {
		StringBuffer output = new StringBuffer();
		if (aPath == null)
			return "/";
		Object[] elements = aPath.getPath();
		for (int i = 0; i < elements.length; i++) {
			output.append(elements[i].toString());
			output.append("/");
		}
		return output.toString();
	}
	
	/**
	 * Collapsing keeps the loaded children; they are replaced on the next expansion.
	 */
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	}
	
	/**
	 * Refreshes the children on every expansion by removing the old nodes and adding the server's
	 * current list. An empty list, including one caused by a failed request, vetoes the expansion
	 * so the node stays closed.
	 */
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		TreePath myPath = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)myPath.getLastPathComponent();
		if (node != null) {
			List<String> dirs = getDirsForPath(myPath);
			if (dirs.size() > 0) {
				node.removeAllChildren();
				ListIterator<String> anIter = dirs.listIterator();
				while (anIter.hasNext()) {
					DefaultMutableTreeNode akid = new DefaultMutableTreeNode(anIter.next());
					node.add(akid);
				}
			} else
				throw new ExpandVetoException(event);
		}
	}
	
	/**
	 * Selecting a folder starts a new background listing for it, ending any listing still running.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		TreePath myPath = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)myPath.getLastPathComponent();
		if (node != null)
			getDataFiles(myPath);
	}
	
	private void getDataFiles(TreePath aPath) {
		this.getDataFiles(this.stringForPath(aPath));
	}
	
	/**
	 * Ending the running loader clears its running flag, so it stops adding rows and skips
	 * loadFiles, though its request may still finish. Both edit buttons are disabled since the
	 * reloaded rows carry no pending edits.
	 */
	private void getDataFiles(String aPath) {
		if (fileLoader.isAlive())
			fileLoader.end();
		fileLoader = new FileLoader();
		fileLoader.setPath(aPath);
		this.updateButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		fileLoader.start();
	}
	
	/**
	 * Sends the table's pending edits on a fresh FileUpdater; the buttons stay disabled until the
	 * next edit, and the updater reloads the listing when done.
	 */
	protected void updateFiles() {
		this.updateButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		if (fileUpdater.isAlive())
			fileUpdater.end();
		fileUpdater = new FileUpdater();
		fileUpdater.start();
	}

	/**
	 * Upload opens a file chooser and, on approval, locks the table and tree and starts a
	 * FileUploader; Update sends edits; Reset discards them by reloading the selected folder.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if (UPLOAD_ACTION.equals(actionCommand)) {
			JFileChooser fc = new JFileChooser();
			int retval = fc.showOpenDialog(contentPane);
			if (retval == JFileChooser.APPROVE_OPTION) {
				this.fileTable.setEnabled(false);
				this.dirTree.setEnabled(false);
				File aFile = fc.getSelectedFile();
				if (fileUploader.isAlive())
					fileUploader.end();
				fileUploader = new FileUploader();
				fileUploader.setFile(aFile);
				fileUploader.start();
			}
		} else if (UPDATE_ACTION.equals(actionCommand)) {
			this.updateFiles();
		} else if (CANCEL_ACTION.equals(actionCommand)) {
			this.reloadFiles();
		}
	}

	/**
	 * Re-fetches the rows for the selected folder, replacing any edited DataFile objects with
	 * fresh ones.
	 */
	protected void reloadFiles() {
		TreePath aPath = this.dirTree.getSelectionPath();
		this.getDataFiles(aPath);
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			buttonPanel = new JPanel();
			buttonPanel.setLayout(flowLayout);
			buttonPanel.add(getUploadButton(), null);
			buttonPanel.add(getUpdateButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Reset");
			cancelButton.setActionCommand(CANCEL_ACTION);
			cancelButton.addActionListener(this);
			// Both edit buttons start disabled; setValueAt enables them after an edit and each
			// reload disables them again.
			cancelButton.setEnabled(false);
		}
		return cancelButton;
	}
	
	/**
	 * This method initializes updateButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getUpdateButton() {
		if (updateButton == null) {
			updateButton = new JButton();
			updateButton.setText("Update");
			updateButton.setActionCommand(UPDATE_ACTION);
			updateButton.addActionListener(this);
			updateButton.setEnabled(false);
		}
		return updateButton;
	}

	/**
	 * This method initializes topPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new JPanel();
			// topPanel is assigned just above, so this nested getTopPanel call returns it instead
			// of building again.
			BoxLayout myLayout = new BoxLayout(getTopPanel(), BoxLayout.X_AXIS);
			topPanel.setLayout(myLayout);
			topPanel.add(getLabelTitle());
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(getProgressBar());
		}
		return topPanel;
	}

	/**
	 * This method initializes progressBar	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setMaximumSize(new Dimension(50,10));
		}
		return progressBar;
	}

	/**
	 * A preview loads only when the lowest selected row changes; clearing the selection clears the
	 * image and forgets that row.
	 */
	public void valueChanged(ListSelectionEvent ev) {
		if (previewType != null) {
			ListSelectionModel lsm = (ListSelectionModel)ev.getSource();
			int myIndex = lsm.getMinSelectionIndex();
			if (myIndex > -1) {
				if (myIndex != this.currentIndex) {
					currentIndex = myIndex;
					if (previewLoader.isAlive())
						previewLoader.end();
					// The new loader reads currentIndex only when it runs, so it shows whichever
					// row was chosen last.
					previewLoader = new PreviewLoader();
					previewLoader.start();
				}
			} else {
				currentIndex = -1;
				previewField.setIcon(null);
			}
		}
	}
	
	/**
	 * Runs on the event thread: replaces the shared rows, redraws the table and unlocks it for
	 * editing.
	 */
	protected void loadFiles(List<DataFile> fileList) {
		this.dataFiles.clear();
		this.dataFiles.addAll(fileList);
		myTableModel.fireTableDataChanged();
		this.fileTable.setEnabled(true);
	}
	
	/**
	 * Base for the background tasks; running is set when a task starts and cleared by end(), and
	 * the loops and publish steps check it to stop early.
	 */
	class Worker extends Thread {
		
		protected boolean running = false;
		
		public Worker() {}
		
		/**
		 * Runs the UI step on the event thread and waits for it, so progress and dialogs appear in
		 * order with the worker's own steps; interruptions and exceptions from the step are
		 * dropped.
		 */
		protected void doTask(Runnable runner) {
			try {
			    SwingUtilities.invokeAndWait(runner);
			} catch (Exception e) {}

		}
		
		/**
		 * The value is copied into a final local so the anonymous Runnable can use it.
		 */
		protected void setBarValue(int aValue) {
			final int nValue = aValue;
			doTask(new Runnable() {
                public void run() {
		            progressBar.setValue(nValue);
                }
            });			
		}

		/**
		 * Switches the shared bar to determinate mode with range 0 to maxValue, starting at zero.
		 */
		protected void resetProgress(int maxValue) {
			final int length = maxValue;
			doTask(new Runnable() {
                public void run() {
					progressBar.setIndeterminate(false);
					progressBar.setValue(0);
					progressBar.setMaximum(length);
                }
            });
		}
		
		public void end() {
			this.running = false;
		}
		
	}
	
	/**
	 * Uploads one local file with HTTP PUT into the selected server folder, showing byte progress
	 * and then the server's answer.
	 */
	class FileUploader extends Worker {
		private File myFile = null;
		
		FileUploader() {
			super();
		}
		
		protected void setFile(File aFile) {
			this.myFile = aFile;
		}
		
		public void run() {
			// Does nothing if the task is already running or no file was set.
			if ((!this.running) && (myFile != null)) {
				doTask(new Runnable() {
                    public void run() {
                    	fileTable.setEnabled(false);
                    	dirTree.setEnabled(false);
						progressBar.setIndeterminate(true);
						uploadButton.setEnabled(false);
                    }
                });
				this.running = true;
				String aPath = stringForPath(dirTree.getSelectionPath());
				try {
					// The target is relative to myURL's folder and ends with the selected folder
					// path and the local file name. Rebuilding it through the multi-argument URI
					// constructor percent-encodes characters such as spaces, and toASCIIString
					// encodes non-ASCII ones.
					URL fileURL = new URL(myURL, String.format("./%s/%s", aPath, myFile.getName()));
					URI aURI = new URI(fileURL.getProtocol(), fileURL.getAuthority(), fileURL.getPath(), "", "");
					fileURL = new URL(aURI.toASCIIString());
					HttpURLConnection aConn = (HttpURLConnection)fileURL.openConnection();
					aConn.setDoOutput(true);
					aConn.setDoInput(true);
					aConn.setRequestMethod("PUT");
					// Chunked streaming with the default chunk size sends the body as it is
					// written instead of buffering the whole file to learn its length.
					aConn.setChunkedStreamingMode(0);
					BufferedOutputStream output = new BufferedOutputStream(aConn.getOutputStream());
					FileInputStream input = new FileInputStream(myFile);
					int c;
					int count = 0;
					long fileLen = myFile.length();
					resetProgress(100);
					int prevPercent = 0;
					while ((c = input.read()) != -1) {
						output.write(c);
						count++;
						// Percent sent, recomputed per byte: for a 200-byte file, byte 3 gives
						// 300/200 = 1. The bar is touched only when the percent rises, so there
						// are at most 100 event-thread round trips. An empty file never enters the
						// loop, so a zero length is never divided by.
						int percentUp = (int) ((count * 100L) / fileLen);
						if (prevPercent < percentUp) {
							setBarValue(percentUp);
							prevPercent = percentUp;
						}
					}
					output.flush();
					output.close();
					input.close();
					// An error answer's body comes on the error stream.
					BufferedReader reader = new BufferedReader(new InputStreamReader(aConn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
							? aConn.getInputStream() : aConn.getErrorStream()));
					StringBuffer result = new StringBuffer();
					String aLine = null;
					while ((aLine = reader.readLine()) != null) {
						result.append(aLine);
					}
					// 200 means the server already had the file and 201 that it was created; any
					// other code shows the collected response body as an error.
					int response = aConn.getResponseCode();
					switch(response) {
						case HttpURLConnection.HTTP_OK:
							doTask(new Runnable() {
			                    public void run() {
									JOptionPane.showMessageDialog(contentPane, "File already exists.", "Upload result", JOptionPane.INFORMATION_MESSAGE);
			                    }
			                });
							break;
						case HttpURLConnection.HTTP_CREATED:
							doTask(new Runnable() {
			                    public void run() {
									JOptionPane.showMessageDialog(contentPane, "File uploaded.", "Upload result", JOptionPane.INFORMATION_MESSAGE);
			                    }
			                });
							break;
						default:
							final String message = result.toString();
							doTask(new Runnable() {
			                    public void run() {
									JOptionPane.showMessageDialog(contentPane, message, "Upload result", JOptionPane.ERROR_MESSAGE);
			                    }
			                });
					}
				} catch (IOException e) {
					handleError(e);
				} catch (URISyntaxException e) {
					handleError(e);
				}
				// Runs after success and after errors alike: the bar is reset, the controls
				// unlocked and the folder reloaded so the new file appears.
				resetProgress(1);
				doTask(new Runnable() {
                    public void run() {
	                	fileTable.setEnabled(true);
	                	dirTree.setEnabled(true);
						uploadButton.setEnabled(true);
						reloadFiles();
                    }
                });
			}
		}
	}
	
	/**
	 * Sends each edited DataFile of the current listing as its own POST and reloads afterwards.
	 */
	class FileUpdater extends Worker {
		
		FileUpdater() {
			super();
		}
		
		public void run() {
			if (!this.running) {
				doTask(new Runnable() {
                    public void run() {
						progressBar.setIndeterminate(true);
                    }
                });
				this.running = true;
				String currPath = stringForPath(dirTree.getSelectionPath());
				// A copy, since selecting another folder replaces dataFiles while this runs.
				ListIterator<DataFile> anIter = new ArrayList<DataFile>(dataFiles).listIterator();
				resetProgress(dataFiles.size());
				// n counts rows visited, so the bar also advances for unchanged rows.
				int n = 1, successCount = 0, failedCount = 0;
				// end() stops the loop before the next file; requests already sent are not undone.
				while (this.running && anIter.hasNext()) {
					DataFile aFile = anIter.next();
					
					if (aFile.isUpdated()) {
						try {
							HttpURLConnection aConn = (HttpURLConnection)myURL.openConnection();
							aConn.setDoOutput(true);
							aConn.setDoInput(true);
							aConn.setRequestMethod("POST");
					
							DataOutputStream httpPost = new DataOutputStream(aConn.getOutputStream());
							StringBuffer formValues = new StringBuffer();
							formValues.append(encodeValue("updateFile", "1"));
							// The path is the folder string plus the file name, so "//data/" and
							// "a.txt" give "//data//a.txt".
							formValues.append(encodeValue("&path", String.format("%s/%s", currPath, aFile.getFileName())));
							formValues.append(encodeValue("&objectClass", objectType));
							formValues.append(encodeValue("&objectID", objectID));
							// A linked file sends its description and type, taking its own type
							// with showType and the applet-wide one otherwise; an unlinked one is
							// sent with delete=1.
							if (aFile.isLinked()) {
								formValues.append(encodeValue("&desc", aFile.getDescription()));
								if (showType) {
									formValues.append(encodeValue("&dataType", aFile.getDataType()));
								} else {
									formValues.append(encodeValue("&dataType", dataType));	
								}
							} else {
								formValues.append(encodeValue("&delete", "1"));
							}
							httpPost.writeBytes(formValues.toString());
							httpPost.flush();
							httpPost.close();
							BufferedReader reader = new BufferedReader(new InputStreamReader(aConn.getInputStream()));
							StringBuffer result = new StringBuffer();
							String aLine = null;
							while ((aLine = reader.readLine()) != null) {
								result.append(aLine);
							}
							reader.close();
							// Only 200 counts as success; for error codes getInputStream above
							// throws, which lands in the catch and counts as a failure.
							if (aConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								successCount++;
							} else
								failedCount++;
						} catch (IOException e) {
							failedCount++;
							handleError(e);
						}
					}
					setBarValue(n);
					n++;
				}
				// A summary appears only when no edit failed and at least one succeeded.
				if ((failedCount == 0) && (successCount > 0)) {
					final String message = String.format("Updated %d files.", successCount);
					doTask(new Runnable() {
	                    public void run() {
							JOptionPane.showMessageDialog(contentPane, message, "Update result", JOptionPane.INFORMATION_MESSAGE);
						}
                    });
				}
				// Reloading replaces the rows, so the files are shown again as the server now
				// holds them.
				doTask(new Runnable() {
                    public void run() {
						reloadFiles();
						progressBar.setIndeterminate(false);
						progressBar.setValue(0);
                    }
                });
				this.running = false;
			}
		}
	}

	/**
	 * Fetches the XML listing for one folder and hands the parsed rows to the table.
	 */
	class FileLoader extends Worker {
		
		private String myPath = null;
		private List<DataFile> myFileList = new ArrayList<DataFile>();
		
		FileLoader() {
			super();
		}
		
		public void setPath(String aPath) {
			this.myPath = aPath;
		}
		
		public void run() {
			if (!this.running) {
				doTask(new Runnable() {
                    public void run() {
						progressBar.setIndeterminate(true);
                    }
                });
				this.running = true;
				try {
					HttpURLConnection aConn = (HttpURLConnection)myURL.openConnection();
					aConn.setDoOutput(true);
					aConn.setDoInput(true);
					aConn.setRequestMethod("POST");
			
					DataOutputStream httpPost = new DataOutputStream(aConn.getOutputStream());
					StringBuffer formValues = new StringBuffer();
					formValues.append(encodeValue("getfiles", "1"));
					formValues.append(encodeValue("&path", this.myPath));
					formValues.append(encodeValue("&objectClass", objectType));
					formValues.append(encodeValue("&objectID", objectID));
					// The type filter is sent only when a datatype parameter was given.
					if (dataType != null)
						formValues.append(encodeValue("&dataType", dataType));
					httpPost.writeBytes(formValues.toString());
					httpPost.flush();
					httpPost.close();
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities in the server response
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setExpandEntityReferences(false);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document dom = db.parse(aConn.getInputStream());
					myFileList.clear();
					fileTable.setEnabled(false);
					Element docElem = dom.getDocumentElement();
					// getElementsByTagName finds file elements at any depth below the root, in
					// document order.
					NodeList nl = docElem.getElementsByTagName(FILE_ELEMENT);
					if ((nl != null) && (nl.getLength() > 0)) {
						resetProgress(nl.getLength());
						// The loop also stops when end() is called, leaving a partial list that is
						// then not published.
						for (int i = 0 ; i < nl.getLength() && this.running; i++) {
							this.setBarValue(i);
					        DataFile aFile = new DataFile((Element)nl.item(i));
							myFileList.add(aFile);
				    	}
				    	setBarValue(nl.getLength());
				    }
				    doTask(new Runnable() {
	                    public void run() {
							progressBar.setIndeterminate(false);
							progressBar.setValue(0);
	                    }
	                });
				    if (this.running) {
				    	// A copy goes to the event thread because myFileList is cleared right
				    	// after.
				    	final List<DataFile> myList = new ArrayList<DataFile>(myFileList);
				    	doTask(new Runnable() {
		                    public void run() {
						    	loadFiles(myList);
		                    }
		                });

				    }
				    myFileList.clear();
				} catch (IOException e) {
					handleError(e);
				} catch (ParserConfigurationException e) {
					handleError(e);
				} catch (SAXException e) {
					handleError(e);
				}
			}
		}
	}

	/**
	 * Loads the image named by the selected row's url attribute and puts it in the preview label.
	 */
	class PreviewLoader extends Worker {
		PreviewLoader() {
			super();
		}
		
		public void run() {
			if (!this.running) {
				this.running = true;
				doTask(new Runnable() {
	                public void run() {
						progressBar.setIndeterminate(true);
	                }
	            });
				// The row is read from currentIndex when the thread runs, not when it was started.
				final DataFile aFile = dataFiles.get(currentIndex);
				progressBar.setIndeterminate(true);
				try {
					URL fileURL = new URL(myURL, aFile.getURL());
					// Null query and fragment keep only protocol, authority and path; the
					// constructor percent-encodes characters the path may not hold.
					URI aURI = new URI(fileURL.getProtocol(), fileURL.getAuthority(), fileURL.getPath(), null, null);
					fileURL = new URL(aURI.toASCIIString());
					// ImageIcon fetches the image here, on this worker thread, before the label is
					// updated.
					final ImageIcon anImg = new ImageIcon(fileURL,aFile.getDescription());
					// An ended loader does not publish, so an older image never replaces a newer one.
					doTask(new Runnable() {
	                    public void run() {
	                    	if (running)
	                    		previewField.setIcon(anImg);
	                    }
	                });
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
					doTask(new Runnable() {
	                    public void run() {
							progressBar.setIndeterminate(false);
	                    }
	                });
				this.running = false;
			}
		}
	}
	
	/**
	 * One row of the listing: a server file with its size, icon, optional description and type,
	 * and flags telling whether it is linked and whether it has unsent edits.
	 */
	class DataFile {
		private static final String FILENAME_ATTR = "filename";
		private static final String SIZE_ATTR = "size";
		private static final String DESC_ATTR = "description";
		private static final String ICON_ATTR = "icon";
		private static final String TYPE_ATTR = "type";
		private static final String URL_ATTR = "url";
		
		private String fileName = null;
		private String description = null;
		private String size = null;
		private String iconPath = null;
		private ImageIcon myIcon = null;
		private String fileType = "";
		private String previewURL = null;
		/**
		 * Linked means the listing gave the file a description attribute, or the user edited its
		 * description, type or Linked box.
		 */
		private boolean isLinked = false;
		private boolean shouldUpdate = false;
		
		DataFile(String aName, String aSize) {
			this.fileName = aName;
			this.size = aSize;
		}
		
		/**
		 * Built from one file element. DOM reads absent attributes as empty strings, and a file
		 * whose description attribute is present but empty still counts as linked. The icon path
		 * is resolved against myURL and its image is fetched while parsing.
		 */
		DataFile(Element anElement) throws MalformedURLException {
			this.fileName = anElement.getAttribute(FILENAME_ATTR);
			this.size = anElement.getAttribute(SIZE_ATTR);
			this.iconPath = anElement.getAttribute(ICON_ATTR);
			this.isLinked = anElement.hasAttribute(DESC_ATTR);
			this.previewURL = anElement.getAttribute(URL_ATTR);
			if (this.isLinked) {
				this.description = anElement.getAttribute(DESC_ATTR);
				this.myIcon = new ImageIcon(new URL(myURL,iconPath), description);
				this.fileType = anElement.getAttribute(TYPE_ATTR);
			} else {
				this.myIcon = new ImageIcon(new URL(myURL, iconPath), "");
			}
		}
		
		DataFile(String aName, String aSize, String aDescription) {
			this.fileName = aName;
			this.size = aSize;
			this.description = aDescription;
		}
		
		protected String getFileName() {
			return this.fileName;
		}
		
		/**
		 * Last part of the stored file name, so "a/b/c.png" gives "c.png".
		 */
		protected String getName() {
			File aFile = new File(fileName);
			return aFile.getName();
		}
		
		protected String getIconPath() {
			return this.iconPath;
		}
		
		protected ImageIcon getImageIcon() {
			return this.myIcon;
		}
		
		protected String getSize() {
			return this.size;
		}
		
		/**
		 * Boxed so the table model can return it as the Boolean value of the Linked column.
		 */
		protected Boolean isLinked() {
			return this.isLinked;
		}
		
		protected String getDescription() {
			return this.description;
		}
		
		/**
		 * Editing a description also links the file and marks it for the next update.
		 */
		protected void updateDescription(String aDesc) {
			this.description = aDesc;
			this.isLinked = true;
			this.shouldUpdate = true;
		}
		
		/**
		 * Marks the row dirty even when the value did not change; unchecking makes the updater
		 * send delete=1.
		 */
		protected void setLink(boolean aBool) {
			this.isLinked = aBool;
			this.shouldUpdate = true;
		}
		
		protected boolean isUpdated() {
			return this.shouldUpdate;
		}
		
		/**
		 * Without showType every file reports the applet-wide type instead of its own.
		 */
		protected String getDataType() {
			if (showType)
				return this.fileType;
			else
				return dataType;
		}
		
		/**
		 * Ignored without showType, since then all files share dataType; setting a type also links
		 * the file.
		 */
		protected void setDataType(String aType) {
			if (showType) {
				this.fileType = aType;
				this.shouldUpdate = true;
				this.isLinked = true;
			}
		}
		
		protected String getURL() {
			return this.previewURL;
		}
	}
	
	/**
	 * Table view of dataFiles whose columns depend on showType: icon, name, size and description
	 * always, then Data Type and Linked, or Linked alone.
	 */
	class DataFileTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = -5827309349602352885L;
		private final String[] COLUMNS = {"", "Filename", "Size", "Description", "Linked"};
		private final Class[] COLUMN_CLASS = { ImageIcon.class, String.class, String.class, String.class, Boolean.class };
		private final String[] COLUMNS_TYPE = {"", "Filename", "Size", "Description", "Data Type", "Linked"};
		private final Class[] COLUMN_TYPE_CLASS = { ImageIcon.class, String.class, String.class, String.class, String.class, Boolean.class };

		public String getColumnName(int col) {
			if (showType)
				return COLUMNS_TYPE[col];
			else
				return COLUMNS[col];
		}
		
		public int getColumnCount() {
			if (showType)
				return COLUMNS_TYPE.length;
			else
				return COLUMNS.length;
		}
		
		public int getRowCount() {
			return dataFiles.size();
		}
		
		/**
		 * Column 3 (description) and column 4 are always editable; column 4 is Data Type with
		 * showType and Linked without, and column 5 is Linked when it exists.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == 4)
				return true;
			if (col == 3)
				return true;
			if (showType && (col == 5))
				return true;
			return false;
		}

		public Object getValueAt(int row, int col) {
		    DataFile aFile = dataFiles.get(row);
		    switch (col) {
		    	case 0:
		    		return aFile.getImageIcon();
		    	case 1:
		    		return aFile.getName();
		    	case 2:
			    	return aFile.getSize();
		    	case 3:
		    		return aFile.getDescription();
		    	case 4:
		    		// The stored type code is shown as its description; an unknown or empty code
		    		// shows as an empty cell.
		    		if (showType) {
		    			String desc = type2Desc.get(aFile.getDataType());
		    			if (desc != null)
		    				return desc;
		    			else
		    				return "";
		    		} else
		    			return aFile.isLinked();
		    	case 5:
		    		return aFile.isLinked();
		    }
			return null;
		}
		
		/**
		 * The Boolean and ImageIcon classes make JTable use its check box and icon renderers;
		 * indices past the arrays fall back to Object.
		 */
		public Class<?> getColumnClass(int col) {
			if (showType) {
				if (col < COLUMN_TYPE_CLASS.length)
					return COLUMN_TYPE_CLASS[col];
			} else {
				if (col < COLUMN_CLASS.length)
					return COLUMN_CLASS[col];
			}
			return super.getColumnClass(col);
		}
		
		/**
		 * Every accepted edit marks the row dirty and enables Update and Reset. With showType,
		 * column 4 receives a description chosen in the combo, which desc2Type maps back to a code
		 * before it is stored.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			DataFile aFile = dataFiles.get(rowIndex);
			if (columnIndex == 5) {
				aFile.setLink((Boolean) aValue);
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
				this.fireTableDataChanged();
			} else if (columnIndex == 4) {
				if (showType) {
					String aType = desc2Type.get(aValue);
					aFile.setDataType(aType);
				} else
					aFile.setLink((Boolean) aValue);
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
				this.fireTableDataChanged();
			} else if (columnIndex == 3) {
				aFile.updateDescription((String)aValue);
				this.fireTableDataChanged();
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		}
		
		/**
		 * Row lookup by model index; the index must lie within dataFiles.
		 */
		public DataFile getFile(int index) {
			return dataFiles.get(index);
		}

		
		protected void clearFiles() {
			dataFiles.clear();
		}
	}
}
