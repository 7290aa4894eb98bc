/*
 * Browses a server-side directory tree in an applet and lets the user link files to a record,
 * describe them and set their data type. Listing, lookup and update requests are form-encoded
 * POSTs to one endpoint built from the urlPath parameter, each marked by a flag field such as
 * getdirs, getfiles or updateFile. Expanding a folder fetches its subfolders on the event thread.
 * Selecting a folder starts a FileLoader thread that parses the XML file list and hands a copy to
 * loadFiles, which replaces the shared dataFiles list that DataFileTableModel reads. Table edits
 * mark rows, and Update starts a FileUpdater that posts each marked row and then reloads the
 * folder. Worker threads reach Swing through invokeAndWait, and starting a new worker of a kind
 * ends the running one by clearing its flag.
 */
package edu.melnovex.orjala.cyanos.applet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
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

public class FileManager extends JApplet implements ActionListener, TreeWillExpandListener, TreeSelectionListener, ListSelectionListener {

	private static final long serialVersionUID = 4251751733956568887L;
	/**
	 * Endpoint for every form request and the base against which icon and preview paths are
	 * resolved; it is set in createGUI before any component that talks to the server is built.
	 */
	protected URL myURL = null;
	private static final String URL_PARAM = "urlPath";
	private static final String OBJECT_TYPE = "objclass";
	private static final String OBJECT_ID = "objID";
	private static final String DATA_TYPE = "datatype";
	private static final String PREVIEW_TYPE = "preview";
	private static final String FILE_ELEMENT = "file";
	private static final String CANCEL_ACTION = "cancel";
	private static final String UPDATE_ACTION = "update";
	private JPanel contentPane = null;
	private JSplitPane mainPane = null;
	private JTree dirTree = null;
	private JLabel aLabel = null;
	private JScrollPane tablePane = null;
	private JScrollPane treePane = null;
	private JTable fileTable = null;
	private JPanel buttonPanel = null;
	private JButton cancelButton = null;
	private JButton updateButton = null;
	private JPanel topPanel = null;
	private JProgressBar progressBar = null;
	private JSplitPane fullPane = null;
	private FileLoader fileLoader = new FileLoader();
	private PreviewLoader previewLoader = new PreviewLoader();
	private FileUpdater fileUpdater = new FileUpdater();
	private DataFileTableModel myTableModel = null;
	/**
	 * Root of the folder tree; its user object "/" becomes the first segment of every path that
	 * stringForPath builds.
	 */
	private DefaultMutableTreeNode drive = new DefaultMutableTreeNode("/");
	/**
	 * Rows currently shown in the table. It is replaced only on the event thread by loadFiles, and
	 * FileUpdater iterates a copy of it.
	 */
	private List<DataFile> dataFiles = new ArrayList<DataFile>();
	private String objectType = null;
	private String objectID = null;
	private String dataType = null;
	private String previewType = null;
	private JLabel previewField = null;
	/**
	 * True when no datatype parameter was given, in which case the table gains an editable Data
	 * Type column and each row carries its own type.
	 */
	private boolean showType = false;
	private boolean allObjects = false;
	/**
	 * Two-way maps between type codes and their descriptions, filled by getTypeCombo; the table
	 * shows descriptions and stores codes.
	 */
	private Map<String,String> type2Desc = new HashMap<String, String>();
	private Map<String,String> desc2Type = new HashMap<String, String>();
	private Map<String,String> id2Desc = null;
	private Map<String,String> desc2ID = null;
	/**
	 * Row index whose preview is shown or loading; -1 means no row is selected.
	 */
	private int currentIndex = -1;

	@Override
	public void init() {
		// Builds the GUI on the event thread and waits for it to finish. Failures are only
		// printed. A host that calls init on the event thread (IcedTea-Web's javaws) gets it built
		// at once, since invokeAndWait cannot be called there.
		try {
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

	private void handleError(Exception e) {
		JOptionPane.showMessageDialog(this.contentPane, e.getLocalizedMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
	}

	private void createGUI() {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			// The urlPath parameter is resolved relative to the page that holds the applet, so a
			// relative value points next to that page.
			myURL = new URL(getDocumentBase(), getParameter(URL_PARAM));
			objectType = getParameter(OBJECT_TYPE);
			objectID = getParameter(OBJECT_ID);
			// A missing objID parameter leaves objectID null, and encodeValue then sends the bare
			// key "&objectID" with no value.
			this.allObjects = (objectID == null);
			dataType = getParameter(DATA_TYPE);
			showType = (dataType == null);
			previewType = getParameter(PREVIEW_TYPE);
			// Building the content pane runs the first server requests (folders and the root file
			// list), so myURL and the parameters must be read before this line.
			this.setContentPane(this.getMainContentPane());
		} catch (MalformedURLException e) {
			handleError(e);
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
			// The button panel is built before the main pane on purpose: getFileTable calls
			// getDataFiles, which disables both buttons, so they must already exist. The top panel
			// likewise creates the progress bar that FileLoader uses.
			contentPane.add(getButtonPanel(), BorderLayout.SOUTH);
			contentPane.add(getTopPanel(), BorderLayout.NORTH);
			contentPane.add(getMainPane(), BorderLayout.CENTER);
		}
		return contentPane;
	}

	private JSplitPane getMainPane() {
		if (mainPane == null) {
			mainPane = new JSplitPane();
			mainPane.setLeftComponent(getTreePane());
			// With a preview parameter the right side becomes a further split of table and preview
			// label; otherwise it holds the table alone.
			if (previewType != null) {
				mainPane.setRightComponent(getFullPane());
			} else {
				mainPane.setRightComponent(getTablePane());
			}
			mainPane.setDividerLocation(0.3);
		}
		return mainPane;
	}

	private JSplitPane getFullPane() {
		if (fullPane == null) {
			JPanel previewPane = new JPanel();
			previewPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			previewField = new JLabel();
			previewPane.add(previewField);
			previewField.setText("");
			previewField.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			previewField.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			fullPane = new JSplitPane();
			fullPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			// getTablePane builds fileTable here, so the selection model read on the next line
			// already exists.
			fullPane.setTopComponent(getTablePane());
			ListSelectionModel lsm = this.fileTable.getSelectionModel();
			// Row selection drives the preview loader through valueChanged(ListSelectionEvent);
			// this listener is attached only in preview mode.
			lsm.addListSelectionListener(this);
			this.fileTable.setSelectionModel(lsm);
			fullPane.setRightComponent(previewPane);
			fullPane.setDividerLocation(0.75);
		}
		return fullPane;
	}

	private JTree getDirTree() {
		if (dirTree == null) {
			// The top-level folders are fetched synchronously while the GUI is being built.
			List<String> dirs = getDirsForPath("/");
			ListIterator<String> anIter = dirs.listIterator();
			while (anIter.hasNext()) {
				DefaultMutableTreeNode akid = new DefaultMutableTreeNode(anIter
						.next());
				// With asksAllowsChildren set in the model below, nodes that allow children show
				// an expand handle before their subfolders are fetched, so treeWillExpand can load
				// them lazily.
				akid.setAllowsChildren(true);
				drive.add(akid);
			}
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
			// Column 0 holds the icon and column 2 the size, both kept narrow. Column 4 is the
			// Data Type combo when showType is set and the Linked checkbox otherwise.
			colMod.getColumn(0).setMaxWidth(50);
			colMod.getColumn(2).setMaxWidth(75);
			if (showType) {
				colMod.getColumn(4).setCellEditor(
						new DefaultCellEditor(getTypeCombo()));
				colMod.getColumn(5).setMaxWidth(50);
			} else {
				colMod.getColumn(4).setMaxWidth(50);
			}
			fileTable.setShowVerticalLines(false);
			// Loads the root folder's files in the background as soon as the table exists.
			getDataFiles("/");
		}
		return fileTable;
	}

	/**
	 * Posts getTypes with the object class and fills the combo with the description half of each
	 * "code:description" line. Splitting with a limit of 2 keeps later colons in the description,
	 * so "IMG:Photo: raw" maps IMG to "Photo: raw". On an IOException the error is shown and an
	 * empty combo is returned.
	 */
	private JComboBox getTypeCombo() {
		JComboBox comboBox = new JComboBox();
		try {
			HttpURLConnection aConn = (HttpURLConnection) myURL
					.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
			DataOutputStream httpPost = new DataOutputStream(aConn
					.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getTypes", "1"));
			formValues.append(encodeValue("&objectClass", objectType));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();

			// Fresh maps replace the old ones, so type codes no longer returned by the server stop
			// resolving in the table.
			this.type2Desc = new HashMap<String, String>();
			this.desc2Type = new HashMap<String, String>();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					aConn.getInputStream()));
			String aLine = null;
			while ((aLine = reader.readLine()) != null) {
				String[] bits = aLine.split(":", 2);
				type2Desc.put(bits[0], bits[1]);
				desc2Type.put(bits[1], bits[0]);
				comboBox.addItem(bits[1]);
			}
			return comboBox;
		} catch (IOException e) {
			handleError(e);
		}
		return comboBox;
	}
	
	/**
	 * Same exchange as getTypeCombo, but posts getIDs and fills the id and description maps.
	 */
	private JComboBox getObjectCombo() {
		JComboBox comboBox = new JComboBox();
		try {
			HttpURLConnection aConn = (HttpURLConnection) myURL
					.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
			DataOutputStream httpPost = new DataOutputStream(aConn
					.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getIDs", "1"));
			formValues.append(encodeValue("&objectClass", objectType));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();

			this.id2Desc = new HashMap<String, String>();
			this.desc2ID = new HashMap<String, String>();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					aConn.getInputStream()));
			String aLine = null;
			while ((aLine = reader.readLine()) != null) {
				String[] bits = aLine.split(":", 2);
				id2Desc.put(bits[0], bits[1]);
				desc2ID.put(bits[1], bits[0]);
				comboBox.addItem(bits[1]);
			}
			return comboBox;
		} catch (IOException e) {
			handleError(e);
		}
		return comboBox;
	}

	private List<String> getDirsForPath(String aPath) {
		// The server returns one directory name per line. After an IOException is reported, this
		// returns an empty list.
		try {
			HttpURLConnection aConn = (HttpURLConnection) myURL
					.openConnection();
			aConn.setDoOutput(true);
			aConn.setDoInput(true);
			aConn.setRequestMethod("POST");
			DataOutputStream httpPost = new DataOutputStream(aConn
					.getOutputStream());
			StringBuffer formValues = new StringBuffer();
			formValues.append(encodeValue("getdirs", "1"));
			// encodeValue URL-encodes the value, so the path "/a b/" is sent as "&path=%2Fa+b%2F".
			formValues.append(encodeValue("&path", aPath));
			httpPost.writeBytes(formValues.toString());
			httpPost.flush();
			httpPost.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					aConn.getInputStream()));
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
	 * Builds one "key=value" form pair with the value UTF-8 URL-encoded. The key is not encoded,
	 * so callers put the "&" separator in the key of every pair after the first. A null value
	 * yields the bare key.
	 */
	private static String encodeValue(String key, String value)
			throws UnsupportedEncodingException {
		if (value != null) {
			return new StringBuilder(key).append("=").append(
					URLEncoder.encode(value, "UTF-8")).toString();
		}
		return key;
	}

	private List<String> getDirsForPath(TreePath aPath) {
		return getDirsForPath(stringForPath(aPath));
	}

	/**
	 * Joins every node on the path with a trailing "/". Because the root's own name is "/", root
	 * then docs gives "//docs/". A null path, meaning no selection, gives "/".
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

	public String getCurrentPath() {
		return stringForPath(dirTree.getSelectionPath());
	}

	public void refreshFileList() {
		reloadFiles();
	}

	/**
	 * Collapsing is never vetoed.
	 */
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
		return;
	}

	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
		// Runs on the event thread before the node opens, so the subfolder request blocks the UI
		// until it returns.
		TreePath myPath = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) myPath
				.getLastPathComponent();
		if (node != null) {
			List<String> dirs = getDirsForPath(myPath);
			if (dirs.size() > 0) {
				// Old children are dropped only when the server returned folders, so every
				// expansion shows the current list.
				node.removeAllChildren();
				ListIterator<String> anIter = dirs.listIterator();
				while (anIter.hasNext()) {
					DefaultMutableTreeNode akid = new DefaultMutableTreeNode(
							anIter.next());
					node.add(akid);
				}
				return;
			} else {
				// An empty result, including one after a reported IOException, vetoes the
				// expansion and leaves the node closed with whatever children it had.
				throw new ExpandVetoException(event);
			}
		}
	}

	public void valueChanged(TreeSelectionEvent event) {
		TreePath myPath = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) myPath
				.getLastPathComponent();
		if (node != null) {
			// Selecting a folder reloads the table for it, which discards any unsaved edits to the
			// rows shown before.
			getDataFiles(myPath);
		}
	}

	private void getDataFiles(TreePath aPath) {
		getDataFiles(stringForPath(aPath));
	}

	private void getDataFiles(String aPath) {
		// Ending the old loader makes it stop its parse loop and skip publishing, so a slow answer
		// for an earlier folder cannot replace the newer list.
		if (fileLoader.isAlive()) {
			fileLoader.end();
		}
		fileLoader = new FileLoader();
		fileLoader.setPath(aPath);
		// Both buttons stay disabled until the next edit, since the reload discards pending
		// changes.
		this.updateButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		fileLoader.start();
	}
	
	/**
	 * Disables the buttons at once so a second click cannot start an overlapping update; a running
	 * updater is ended and a fresh thread started, because a Thread can be started only once.
	 */
	protected void updateFiles() {
		this.updateButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
		if (this.fileUpdater.isAlive())
			this.fileUpdater.end();
		this.fileUpdater = new FileUpdater();
		this.fileUpdater.start();
	}

	/**
	 * Base for the background threads. The running flag is set while a thread works and cleared by
	 * end(), which the run loops poll to stop early.
	 */
	class Worker extends Thread {
		
		protected boolean running = false;
		
		/**
		 * Runs the task on the event thread and blocks until it has finished. Any exception,
		 * including an interrupt, is dropped.
		 */
		protected void doTask(Runnable runner)
		{
			try {
				SwingUtilities.invokeAndWait(runner);		
			} catch (Exception e) {}
		}
		
		protected void setBarValue(int aValue)
		{
			// Copied into a final local so the anonymous Runnable can capture it.
			final int current = aValue;
			doTask(new Runnable() {
				public void run() {
					progressBar.setValue(current);
				}
			});
		}
		
		protected void resetProgress(int maxValue)
		{
			final int length = maxValue;
			doTask(new Runnable() {
				public void run() { 
					// Leaves indeterminate mode so the bar shows counted progress from 0 up to
					// maxValue.
					progressBar.setIndeterminate(false);
					progressBar.setValue(0);
					progressBar.setMaximum(length);
				}
			});
		}
		
		public void end() {
			running = false;
		}
	}

	class FileUpdater extends Worker {

		FileUpdater() {
			super();
		}

		public void run() {
			// The guard keeps a thread from running its body twice.
			if (!running) {
				doTask(new Runnable() {
					public void run() {
						progressBar.setIndeterminate(true);
					}
				});
				running = true;
				final String currPath = stringForPath(dirTree.getSelectionPath());
				// A copy, since selecting another folder replaces dataFiles while this runs.
				ListIterator<DataFile> anIter = new ArrayList<DataFile>(dataFiles).listIterator();
				// The bar counts every row, changed or not, so with 5 rows it steps 1 to 5 even if
				// only two rows are posted.
				resetProgress(dataFiles.size());
				int n = 1;
				int successCount = 0;
				int failedCount = 0;
				while (running && anIter.hasNext()) {
					DataFile aFile = anIter.next();
					// Only rows touched by an edit are sent; the rest only advance the bar.
					if (aFile.isUpdated()) {
						try {
							HttpURLConnection aConn = (HttpURLConnection) myURL
									.openConnection();
							aConn.setDoOutput(true);
							aConn.setDoInput(true);
							aConn.setRequestMethod("POST");
							DataOutputStream httpPost = new DataOutputStream(
									aConn.getOutputStream());
							StringBuffer formValues = new StringBuffer();
							formValues.append(encodeValue("updateFile", "1"));
							// currPath already ends with "/", so a file in root/docs is posted as
							// "//docs//name".
							formValues.append(encodeValue("&path", String
									.format("%s/%s", currPath, aFile
											.getFileName())));
							formValues.append(encodeValue("&objectClass",
									objectType));
							formValues
									.append(encodeValue("&objectID", objectID));
							// A linked row sends its description and data type, taken from the row
							// when showType is set and from the applet parameter otherwise; an
							// unlinked row asks the server to delete the link.
							if (aFile.isLinked()) {
								formValues.append(encodeValue("&desc", aFile
										.getDescription()));
								if (showType) {
									formValues.append(encodeValue("&dataType",
											aFile.getDataType()));
								} else {
									formValues.append(encodeValue("&dataType",
											dataType));									
								}
							} else {
								formValues.append(encodeValue("&delete", "1"));
							}
							httpPost.writeBytes(formValues.toString());
							httpPost.flush();
							httpPost.close();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(aConn
											.getInputStream()));
							StringBuffer result = new StringBuffer();
							String aLine = null;
							// The response body is read and discarded; only the status code
							// counts.
							while ((aLine = reader.readLine()) != null) {
								result.append(aLine);
							}
							reader.close();
							// HttpURLConnection throws from getInputStream for status 400 and
							// above, so those cases land in the catch below; this branch separates
							// other non-200 answers.
							if (aConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								successCount++;
							} else {
								failedCount++;
							}
						} catch (IOException e) {
							failedCount++;
							handleError(e);
						}
					}
					setBarValue(n);
					n++;
				}
				// A summary appears only when nothing failed and at least one row was sent.
				// Failures were already reported one by one through handleError.
				if ((failedCount == 0) && (successCount > 0)) {
					final String message = String.format("Updated %d files.", successCount);
					doTask(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(contentPane,
									message, "Update result",
									JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
				doTask(new Runnable() {
					public void run() { 
						// The reload replaces every row with fresh server data, which clears all
						// update marks.
						reloadFiles();
						progressBar.setIndeterminate(false);
						progressBar.setValue(0);
					}
				});
				running = false;
			}
		}
	}

	class FileLoader extends Worker {
		private String myPath = null;
		/**
		 * Parsed rows collect here and are copied before being handed to the event thread, because
		 * the list is cleared afterwards.
		 */
		private List<DataFile> myFileList = new ArrayList<DataFile>();

		FileLoader() {
			super();
		}

		public void setPath(String aPath) {
			myPath = aPath;
		}

		public void run() {
			if (!running) {
				doTask(new Runnable() {
					public void run() {
						progressBar.setIndeterminate(true);
					}
				});
				running = true;
				try {
					HttpURLConnection aConn = (HttpURLConnection) myURL
							.openConnection();
					aConn.setDoOutput(true);
					aConn.setDoInput(true);
					aConn.setRequestMethod("POST");
					DataOutputStream httpPost = new DataOutputStream(aConn
							.getOutputStream());
					StringBuffer formValues = new StringBuffer();
					formValues.append(encodeValue("getfiles", "1"));
					// Beside the path, the server gets the object class, the object id (bare key
					// when absent) and, only when set, the fixed data type.
					formValues.append(encodeValue("&path", myPath));
					formValues
							.append(encodeValue("&objectClass", objectType));
					formValues.append(encodeValue("&objectID", objectID));
					if (dataType != null) {
						formValues
								.append(encodeValue("&dataType", dataType));
					}
					httpPost.writeBytes(formValues.toString());
					httpPost.flush();
					httpPost.close();
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Do not resolve external entities in the server response
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document dom = db.parse(aConn.getInputStream());
					myFileList.clear();
					fileTable.setEnabled(false);
					Element docElem = dom.getDocumentElement();
					// Every "file" element anywhere under the root becomes one row, in document
					// order.
					NodeList nl = docElem.getElementsByTagName(FILE_ELEMENT);
					if (nl != null && nl.getLength() > 0) {
						resetProgress(nl.getLength());
						for (int i = 0; i < nl.getLength() && running; i++) {
							// The bar is set before each row, so with 4 elements it shows 0, 1, 2,
							// 3 and then 4 after the loop.
							setBarValue(i);
							DataFile aFile = new DataFile((Element) nl.item(i));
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
					// An ended loader parses on but stops at the next check and publishes nothing,
					// so only the newest folder's rows reach the table.
					if (running) {
						final List<DataFile> myList = new ArrayList<DataFile>(
								myFileList);
						doTask(new Runnable() {
							public void run() {
								loadFiles(myList);
							}
						});
					}
					myFileList.clear();
				} catch (IOException e) {
					// After an error the table is not reloaded, and if the parse had already begun
					// it stays disabled until a later load succeeds.
					handleError(e);
				} catch (ParserConfigurationException e) {
					handleError(e);
				} catch (SAXException e) {
					handleError(e);
				}
			}
		}
	}

	class PreviewLoader extends Worker {

		PreviewLoader() {
			super();
		}
		
		public void run() {
			if (!running) {
				running = true;
				
				doTask(new Runnable() {
					public void run() {
						progressBar.setIndeterminate(true);
					}
				});
				// The row index is read when the thread runs, not when it was started.
				final DataFile aFile = dataFiles.get(currentIndex);
				progressBar.setIndeterminate(true);
				try {
					// The row's url attribute is resolved against the endpoint, then rebuilt
					// through the multi-argument URI constructor so characters such as spaces in
					// the path are percent-encoded; query and fragment are dropped.
					URL fileURL = new URL(myURL, aFile.getURL());
					URI aURI = new URI(fileURL.getProtocol(), fileURL.getAuthority(), 
							fileURL.getPath(), null, null);
					fileURL = new URL(aURI.toASCIIString());
					// ImageIcon loads the image before returning, so the network wait happens here
					// on the worker thread.
					final ImageIcon anImg = new ImageIcon(fileURL, aFile.getDescription());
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
				running = false;
			}
		}
	}

	/**
	 * Reloads whatever folder is selected, or root when none is, discarding pending edits.
	 */
	protected void reloadFiles() {
		TreePath aPath = dirTree.getSelectionPath();
		getDataFiles(aPath);
	}

	/**
	 * Must run on the event thread: it swaps the list the table model reads and then tells the
	 * table to redraw every row.
	 */
	protected void loadFiles(List<DataFile> fileList)
	{
		dataFiles.clear();
		dataFiles.addAll(fileList);
		myTableModel.fireTableDataChanged();
		fileTable.setEnabled(true);
	}
	
	/**
	 * One table row, built from a "file" element or from plain values. shouldUpdate marks rows
	 * that FileUpdater must post, and isLinked decides between posting details and asking for
	 * deletion.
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
		private boolean isLinked = false;
		private boolean shouldUpdate = false;

		DataFile(String aName, String aSize) {
			fileName = aName;
			size = aSize;
		}
		
		DataFile(Element anElement) throws MalformedURLException {
			fileName = anElement.getAttribute(FILENAME_ATTR);
			size = anElement.getAttribute(SIZE_ATTR);
			iconPath = anElement.getAttribute(ICON_ATTR);
			// A row counts as linked exactly when the server sent a description attribute, even an
			// empty one.
			isLinked = anElement.hasAttribute(DESC_ATTR);
			this.previewURL = anElement.getAttribute(URL_ATTR);
			if (isLinked) {
				this.description = anElement.getAttribute(DESC_ATTR);
				// Icon paths are resolved against the endpoint URL.
				this.myIcon = new ImageIcon(new URL(myURL, iconPath),
						description);
				this.fileType = anElement.getAttribute(TYPE_ATTR);
			} else {
				this.myIcon = new ImageIcon(new URL(myURL, iconPath), "");
			}
		}

		DataFile(String aName, String aSize, String aDescription) {
			fileName = aName;
			size = aSize;
			description = aDescription;
		}

		protected String getFileName() {
			return fileName;
		}

		/**
		 * Shows only the last path segment, so "docs/2019/a.txt" is listed as "a.txt".
		 */
		protected String getName() {
			File aFile = new File(fileName);
			return aFile.getName();
		}

		protected String getIconPath() {
			return iconPath;
		}

		protected ImageIcon getImageIcon() {
			return myIcon;
		}

		protected String getSize() {
			return size;
		}
		
		protected Boolean isLinked() {
			return isLinked;
		}
		
		protected String getDescription() {
			return description;
		}
		
		/**
		 * Giving a description also links the row, since the update posts a description only for
		 * linked rows.
		 */
		protected void updateDescription(String aDesc) {
			description = aDesc;
			isLinked = true;
			shouldUpdate = true;
		}
		
		protected void setLink(boolean aBool) 
		{
			isLinked = aBool;
			shouldUpdate = true;
		}
		
		protected boolean isUpdated() 
		{
			return shouldUpdate;
		}
		
		protected String getDataType()
		{
			// Without a Data Type column every row uses the type fixed by the applet parameter.
			if (showType)
				return this.fileType;
			else
				return dataType;
		}
		
		protected void setDataType(String aType)
		{
			// Ignored when the column is hidden; otherwise choosing a type also links the row.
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

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			buttonPanel = new JPanel();
			buttonPanel.setLayout(flowLayout);
			buttonPanel.add(getUpdateButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Reset");
			cancelButton.setActionCommand(CANCEL_ACTION);
			cancelButton.addActionListener(this);
			cancelButton.setEnabled(false);
		}
		return cancelButton;
	}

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

	class DataFileTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -5827309349602352885L;
		/**
		 * Without the Data Type column the table has five columns and Linked is column 4; with it
		 * there are six and Linked moves to column 5.
		 */
		private final String[] COLUMNS = { "", "Filename", "Size",
				"Description", "Linked" };
		/**
		 * Boolean columns get JTable's checkbox renderer and editor, and ImageIcon columns get its
		 * icon renderer.
		 */
		private final Class[] COLUMN_CLASS = { ImageIcon.class, String.class,
				String.class, String.class, Boolean.class };
		private final String[] COLUMNS_TYPE = { "", "Filename", "Size",
				"Description", "Data Type", "Linked" };
		private final Class[] COLUMN_TYPE_CLASS = { ImageIcon.class,
				String.class, String.class, String.class, String.class,
				Boolean.class };

		public String getColumnName(int col) {
			if (showType)
				return COLUMNS_TYPE[col];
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

		public boolean isCellEditable(int row, int col) {
			// Column 4 is editable in both layouts: as the type combo when showType is set,
			// otherwise as the Linked checkbox.
			if (col == 4)
				return true;
			else if (col == 3)
				return true;
			else if (showType && col == 5)
				return true;
			else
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
				if (showType) {
					// Rows store type codes, so the code is mapped to its description for display;
					// an unknown code shows as blank.
					String desc = type2Desc.get(aFile.getDataType());
					if (desc != null)
						return desc;
					else
						return "";
				} else 
					return aFile.isLinked();
			case 5:
				return aFile.isLinked();
			default:
				return null;
			}
		}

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

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			DataFile aFile = dataFiles.get(rowIndex);
			if (columnIndex == 5) {
				aFile.setLink((Boolean) aValue);
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
				fireTableDataChanged();
			} else if (columnIndex == 4) {
				if (showType) {
					// The combo hands back a description, which is mapped back to its code; a
					// description not in the map gives null.
					String aType = desc2Type.get(aValue);
					aFile.setDataType(aType);					
				} else {
					aFile.setLink((Boolean) aValue);
				}
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
				fireTableDataChanged();
			} else if (columnIndex == 3) {
				// Every edit also enables Update and Reset, since the row now holds an unsaved
				// change.
				aFile.updateDescription((String) aValue);
				this.fireTableDataChanged();
				updateButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		}
		
		public DataFile getFile(int index) {
			return dataFiles.get(index);
		}

		protected void clearFiles() {
			dataFiles.clear();
		}
	}

	private JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new JPanel();
			// The inner getTopPanel call returns the panel just assigned above, so BoxLayout gets
			// its own target.
			topPanel.setLayout(new BoxLayout(this.getTopPanel(),
					BoxLayout.X_AXIS));
			topPanel.add(getLabelTitle());
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(getProgressBar());
		}
		return topPanel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			// BoxLayout honours maximum size, so the bar stays small while the glue pushes it to
			// the right.
			progressBar.setMaximumSize(new Dimension(50, 10));
		}
		return progressBar;
	}

	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if (UPDATE_ACTION.equals(actionCommand)) {
			updateFiles();
		} else if (CANCEL_ACTION.equals(actionCommand)) {
			// Reset reloads the selected folder from the server, which drops every unsaved edit.
			reloadFiles();
		}
	}

	/**
	 * Previews are loaded only when a preview parameter was given. Selecting the row already shown
	 * does nothing, and clearing the selection removes the icon and forgets that row.
	 */
	public void valueChanged(ListSelectionEvent ev) {
		if (previewType != null) {
			ListSelectionModel lsm = 
				  (ListSelectionModel)ev.getSource();
			// The lowest selected row decides the preview; -1 means the selection is empty.
			int myIndex = lsm.getMinSelectionIndex();
			if (myIndex >-1) {
				if (myIndex != this.currentIndex) {
					this.currentIndex = myIndex;
					// The previous loader is ended so its image, if it arrives later, is not
					// shown.
					if (previewLoader.isAlive()) {
						previewLoader.end();
					}
					previewLoader = new PreviewLoader();
					previewLoader.start();
				}
			} else {
				this.currentIndex = -1;
				previewField.setIcon(null);
			}
		}
	}
}
