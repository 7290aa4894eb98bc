package edu.melnovex.orjala.cyanos.applet;

import static edu.melnovex.orjala.AppletHost.act;
import static edu.melnovex.orjala.AppletHost.answerMessage;
import static edu.melnovex.orjala.AppletHost.button;
import static edu.melnovex.orjala.AppletHost.dialogWith;
import static edu.melnovex.orjala.AppletHost.find;
import static edu.melnovex.orjala.AppletHost.onEdt;
import static edu.melnovex.orjala.AppletHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import edu.melnovex.orjala.AppletHost;

/**
 * The file managers' jobs. FileManager and FileManagerSecure share F1 to F5 and F7, so those
 * tests run for both classes.
 */
class FileManagerTest {

	/**
	 * JUnit gives each test a new empty directory, which the host's server serves under /app/.
	 */
	@TempDir
	Path folder;
	AppletHost host;
	/**
	 * Set by open; until then the helpers below have nothing to work on.
	 */
	JTable table;
	JTree tree;

	@BeforeEach
	void startServer() throws Exception {
		// Root holds folders alpha and beta and files cover.png and notes.txt, and alpha holds
		// sub1 and red.png. While nothing is expanded, tree row 0 is the root, 1 is alpha and 2 is
		// beta, and the root listing has 2 rows.
		Files.createDirectories(folder.resolve("alpha/sub1"));
		Files.createDirectories(folder.resolve("beta"));
		// cover.png is 7 pixels wide, which the preview test checks; red.png at 9 pixels tells the
		// two images apart.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("cover.png").toFile());
		ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("alpha/red.png").toFile());
		Files.writeString(folder.resolve("notes.txt"), "notes");
		host = new AppletHost(folder);
		// Tests that need preview or datatype add them to params before calling open.
		host.params.put("urlPath", "manager");
		host.params.put("objclass", "strain");
		host.params.put("objID", "7");
	}

	@AfterEach
	void stopServer() throws Exception {
		// A job still talking to the server would show its error in the next test.
		waitFor("the background jobs", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof FileManager.Worker || t instanceof FileManagerSecure.Worker));
		// The server stops only after no Worker thread remains; waitFor gives up after 200 polls
		// of 50 ms, about ten seconds.
		host.close();
	}

	/** Starts the applet and waits for the root listing. */
	private <A extends JApplet> A open(Class<A> type) throws Exception {
		// host.start runs init and start on the event thread and returns after them, so the first
		// JTable and JTree already exist for find.
		A manager = host.start(type.getDeclaredConstructor().newInstance());
		table = find(manager, JTable.class).get(0);
		tree = find(manager, JTree.class).get(0);
		waitFor("the root listing", () -> table.getRowCount() == 2);
		return manager;
	}

	/**
	 * Columns are icon, name, size, description, data type and linked; with a fixed datatype the
	 * type column is absent and linked is column 4.
	 */
	private List<Object> row(int index) throws Exception {
		return onEdt(() -> {
			List<Object> values = new ArrayList<Object>();
			for (int col = 0; col < table.getColumnCount(); col++)
				values.add(table.getValueAt(index, col));
			return values;
		});
	}

	/**
	 * Always edits row 0, which is the first file of the current listing (cover.png at the root).
	 */
	private void edit(Object value, int col) throws Exception {
		act(() -> table.setValueAt(value, 0, col));
	}

	/**
	 * button throws NoSuchElementException if no button's text matches exactly.
	 */
	private void click(JApplet manager, String text) throws Exception {
		act(() -> button(manager, text).doClick());
	}

	/** Each listing builds new rows, so a new icon object in the first row marks the reload. */
	private void waitForReload(Object oldIcon) throws Exception {
		waitFor("the reloaded listing", () -> table.getRowCount() > 0 && table.getValueAt(0, 0) != oldIcon);
	}

	private void selectFolder(int treeRow, int files) throws Exception {
		act(() -> tree.setSelectionRow(treeRow));
		waitFor("the folder's listing", () -> table.getRowCount() == files);
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void opensOnTheTopFoldersAndTheRootFiles(Class<? extends JApplet> type) throws Exception {
		open(type);
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		assertEquals("[alpha, beta]", Collections.list(root.children()).toString());
		assertEquals("Data Type", table.getColumnName(4));
		assertEquals(Arrays.asList("cover.png", String.valueOf(Files.size(folder.resolve("cover.png"))), null, "", false),
				row(0).subList(1, 6));
		// The server gives every file the blank 16x16 /icon.png, so width 16 shows the row's icon
		// came from it.
		assertEquals(16, ((ImageIcon) row(0).get(0)).getIconWidth());
		assertEquals("notes.txt", row(1).get(1));
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void expandsFoldersWithSubfoldersAndListsTheSelectedOne(Class<? extends JApplet> type) throws Exception {
		open(type);
		// Paths are captured before any expansion, since expanding alpha would move beta to a
		// later row.
		TreePath alpha = tree.getPathForRow(1);
		TreePath beta = tree.getPathForRow(2);
		act(() -> {
			tree.expandPath(beta);
			tree.expandPath(alpha);
		});
		// beta has no subfolders, so it does not stay expanded, while alpha has sub1.
		assertEquals(false, tree.isExpanded(beta));
		assertEquals(true, tree.isExpanded(alpha));
		assertEquals("sub1", ((TreeNode) alpha.getLastPathComponent()).getChildAt(0).toString());
		act(() -> {
			tree.collapsePath(alpha);
			tree.expandPath(alpha);
		});
		// Collapsing and expanding again must not add sub1 a second time.
		assertEquals(1, ((TreeNode) alpha.getLastPathComponent()).getChildCount());
		selectFolder(1, 1);
		assertEquals("red.png", row(0).get(1));

		// A folder gone from the server: its listing fails, the error shows and it stays closed.
		Files.delete(folder.resolve("beta"));
		// The expansion is queued with invokeLater rather than act, so this thread is free to
		// answer the error message; expand.get then waits for the expansion call to finish and
		// rethrows anything it threw.
		FutureTask<Void> expand = new FutureTask<Void>(() -> tree.expandPath(beta), null);
		SwingUtilities.invokeLater(expand);
		answerMessage();
		expand.get();
		assertEquals(false, tree.isExpanded(beta));
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void updateStoresEditsAndUnlinks(Class<? extends JApplet> type) throws Exception {
		JApplet manager = open(type);
		edit("Cover shot", 3);
		edit("Micrograph", 4);
		Object icon = row(0).get(0);
		click(manager, "Update");
		assertEquals("Updated 1 files.", answerMessage());
		waitForReload(icon);
		// The reloaded row shows the description and type the server stored through updateFile and
		// returned through getfiles, with linked true.
		assertEquals(Arrays.asList("Cover shot", "Micrograph", true), row(0).subList(3, 6));

		// Unticking linked and updating removes the server's link, so the row comes back with no
		// description, an empty type and false.
		edit(false, 5);
		icon = row(0).get(0);
		click(manager, "Update");
		assertEquals("Updated 1 files.", answerMessage());
		waitForReload(icon);
		assertEquals(Arrays.asList(null, "", false), row(0).subList(3, 6));
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void updateSendsItsEditsWhileAnotherFolderLoads(Class<? extends JApplet> type) throws Exception {
		// 100 files in beta keep the update running long enough to pick another folder while it
		// sends; a progress value above 0 marks it under way.
		for (int i = 0; i < 100; i++)
			Files.writeString(folder.resolve("beta/file" + i + ".txt"), "data");
		JApplet manager = open(type);
		selectFolder(2, 100);
		act(() -> {
			for (int i = 0; i < 100; i++)
				table.setValueAt("Batch", i, 3);
		});
		JProgressBar progress = find(manager, JProgressBar.class).get(0);
		click(manager, "Update");
		// Another folder is picked while the update still sends the edits.
		waitFor("the update under way", () -> progress.getValue() > 0);
		act(() -> tree.setSelectionRow(1));
		// Even after alpha's listing replaces the table, the message must still count all 100
		// edited files.
		assertEquals("Updated 100 files.", answerMessage());
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void resetDropsUnsentEdits(Class<? extends JApplet> type) throws Exception {
		JApplet manager = open(type);
		edit("Draft", 3);
		Object icon = row(0).get(0);
		click(manager, "Reset");
		waitForReload(icon);
		assertEquals(Arrays.asList(null, "", false), row(0).subList(3, 6));
		// Reset reloads without sending, so the edit is gone and Update ends disabled.
		assertEquals(false, button(manager, "Update").isEnabled());
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void previewShowsTheSelectedImageAlsoAfterAReload(Class<? extends JApplet> type) throws Exception {
		host.params.put("preview", "1");
		JApplet manager = open(type);
		// The preview is the JLabel with empty text; the first in layout order is taken.
		JLabel preview = find(manager, JLabel.class).stream().filter(l -> l.getText().isEmpty()).findFirst().get();
		// Width 7 only matches cover.png, the first row at the root.
		Callable<Boolean> shown = () -> preview.getIcon() != null && preview.getIcon().getIconWidth() == 7;
		selectFirstFile();
		waitFor("the preview", shown);
		// Picking the folder again reloads the listing, which clears the selection.
		selectFolder(0, 2);
		waitFor("the cleared preview", () -> preview.getIcon() == null);
		selectFirstFile();
		waitFor("the preview after the reload", shown);
	}

	private void selectFirstFile() throws Exception {
		act(() -> table.setRowSelectionInterval(0, 0));
	}

	@ParameterizedTest
	@ValueSource(classes = { FileManager.class, FileManagerSecure.class })
	void fixedDataTypeHidesTheTypeAndSendsIt(Class<? extends JApplet> type) throws Exception {
		host.params.put("datatype", "photo");
		JApplet manager = open(type);
		// With datatype fixed the data type column is gone, leaving five columns.
		assertEquals(5, table.getColumnCount());
		assertEquals("Linked", table.getColumnName(4));
		edit("Cover shot", 3);
		Object icon = row(0).get(0);
		click(manager, "Update");
		assertEquals("Updated 1 files.", answerMessage());
		// The listing asks for type photo, so the row only comes back linked if photo was sent.
		waitForReload(icon);
		assertEquals(Arrays.asList("Cover shot", true), row(0).subList(3, 5));
	}

	@Test
	void pageScriptReadsTheFolderAndRefreshesIt() throws Exception {
		FileManager manager = open(FileManager.class);
		selectFolder(1, 1);
		// The current path comes in the applet's own form with doubled slashes, which the server's
		// resolve drops.
		assertEquals("//alpha/", onEdt(manager::getCurrentPath));
		Files.writeString(folder.resolve("alpha/new.txt"), "new");
		// refreshFileList is what the page script calls; the listing must gain new.txt beside
		// red.png without reselecting the folder.
		act(() -> manager.refreshFileList());
		waitFor("the refreshed listing", () -> table.getRowCount() == 2);
	}

	/** Presses "Upload a new file" and answers the file chooser: a file is approved, null cancels. */
	private void chooseUpload(JApplet manager, Path file) throws Exception {
		// Queued with invokeLater so this thread can answer the chooser while the click handler
		// waits on it.
		SwingUtilities.invokeLater(() -> button(manager, "Upload a new file").doClick());
		JFileChooser chooser = dialogWith(JFileChooser.class);
		act(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file.toFile());
				chooser.approveSelection();
			}
		});
	}

	@Test
	void uploadSendsTheChosenFileIntoTheSelectedFolder(@TempDir Path local) throws Exception {
		FileManagerSecure manager = open(FileManagerSecure.class);
		selectFolder(1, 1);
		Path file = Files.writeString(local.resolve("upload.txt"), "uploaded");
		// The upload goes by PUT into the selected folder alpha; the server writes the file only
		// if it does not exist, answering 201, and otherwise answers 200 without writing.
		chooseUpload(manager, file);
		assertEquals("File uploaded.", answerMessage());
		// Waiting for both table and tree to be enabled as well as for 2 rows marks the listing
		// reloaded after the upload.
		waitFor("the upload in the listing", () -> table.isEnabled() && tree.isEnabled() && table.getRowCount() == 2);
		assertEquals("upload.txt", row(1).get(1));
		assertEquals("uploaded", Files.readString(folder.resolve("alpha/upload.txt")));
		chooseUpload(manager, file);
		// The same file again meets an existing target, and the applet reports that.
		assertEquals("File already exists.", answerMessage());
	}

	@Test
	void cancellingTheUploadLeavesTheManagerUsable() throws Exception {
		FileManagerSecure manager = open(FileManagerSecure.class);
		chooseUpload(manager, null);
		// After a cancel, table and tree must be enabled straight away, with no message to answer.
		assertEquals(true, onEdt(() -> table.isEnabled() && tree.isEnabled()));
	}
}
