package edu.melnovex.orjala.progressbar;

import static edu.melnovex.orjala.AppletHost.act;
import static edu.melnovex.orjala.AppletHost.button;
import static edu.melnovex.orjala.AppletHost.find;
import static edu.melnovex.orjala.AppletHost.onEdt;
import static edu.melnovex.orjala.AppletHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.melnovex.orjala.AppletHost;

class ProgressBarTest {

	@TempDir
	Path folder;
	AppletHost host;

	@BeforeEach
	void startServer() throws Exception {
		host = new AppletHost(folder);
		// The status file is named relative to the page, so the server reads it from the folder
		// through GET under /app/.
		host.params.put("status", "status.txt");
	}

	@AfterEach
	void stopServer() {
		host.close();
	}

	/** Writes the status file whole, as the server's job would, so no poll reads it half written. */
	private void writeStatus(String status) throws Exception {
		// ATOMIC_MOVE replaces status.txt in one step; the temporary file sits in the same folder,
		// as an atomic move needs one file store.
		Path next = Files.writeString(folder.resolve("status.tmp"), status + "\n");
		Files.move(next, folder.resolve("status.txt"), StandardCopyOption.ATOMIC_MOVE);
	}

	private ProgressBar startBar() throws Exception {
		return host.start(new ProgressBar());
	}

	@Test
	void followsTheStatusFileUntilDone() throws Exception {
		// Written before the applet starts, so its first poll can already read 42.
		writeStatus("42");
		ProgressBar bar = startBar();
		JProgressBar progress = find(bar, JProgressBar.class).get(0);
		JButton results = button(bar, "Show Results");
		waitFor("42%", () -> "42%".equals(progress.getString()) && progress.getValue() == 42);
		// Show Results stays disabled while the run is still in progress.
		assertEquals(false, onEdt(results::isEnabled));
		writeStatus("DONE");
		waitFor("Upload Complete", () -> "Upload Complete".equals(progress.getString()) && results.isEnabled());
	}

	@Test
	void showResultsOpensThePageWithShowResults() throws Exception {
		writeStatus("DONE");
		ProgressBar bar = startBar();
		JButton results = button(bar, "Show Results");
		waitFor("Show Results enabled", results::isEnabled);
		act(() -> results.doClick());
		// AppletHost records the URL passed to showDocument rather than opening it, so exactly one
		// page with showResults=1 must have been asked for.
		assertEquals(List.of(new URL(host.getDocumentBase() + "?showResults=1")), host.shownDocuments);
	}

	@Test
	void endsOnStopAndOnAReadError() throws Exception {
		// No status.txt exists yet, so the server answers 404 and the poll ends with an error.
		ProgressBar missing = startBar();
		JLabel label = find(missing, JLabel.class).get(0);
		waitFor("the read error", () -> label.getText().startsWith("ERROR: ")
				&& button(missing, "Show Results").isEnabled());

		// STOP ends the run as DONE does, but shows Stopped.
		writeStatus("STOP");
		ProgressBar stopped = startBar();
		JProgressBar progress = find(stopped, JProgressBar.class).get(0);
		waitFor("Stopped", () -> "Stopped".equals(progress.getString())
				&& button(stopped, "Show Results").isEnabled());

		// An empty status file has no number to show: that ends the polling too.
		Files.writeString(folder.resolve("status.txt"), "");
		ProgressBar empty = startBar();
		JLabel emptyLabel = find(empty, JLabel.class).get(0);
		waitFor("the error for an empty file", () -> emptyLabel.getText().startsWith("ERROR: ")
				&& button(empty, "Show Results").isEnabled());
	}
}
