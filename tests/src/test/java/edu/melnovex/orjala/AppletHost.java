package edu.melnovex.orjala;

import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import edu.melnovex.orjala.stubs.AppletServer;

/**
 * Plays the applet host's part for the tests, as IcedTea-Web's javaws does: it hands the applet
 * its parameters, document base and context, and calls init() and start() on the event thread.
 * The page's server is the stand-in from stubs/, on a free port over the given folder.
 */
public class AppletHost implements AppletStub, AppletContext, AutoCloseable {

	public final Map<String, String> params = new HashMap<String, String>();
	public final List<URL> shownDocuments = new CopyOnWriteArrayList<URL>();
	private final HttpServer server;

	public AppletHost(Path folder) throws Exception {
		server = AppletServer.start(folder, Paths.get("."), "localhost", 0);
	}

	public <A extends Applet> A start(A applet) throws Exception {
		applet.setStub(this);
		act(() -> {
			applet.init();
			applet.start();
		});
		return applet;
	}

	public void close() {
		server.stop(0);
	}

	/** Runs the call on the event thread, as the user's hands do. */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Runs the action on the event thread and waits for it. */
	public static void act(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (onEdt(condition))
				return;
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}

	/** All components of a type below a container, in layout order. */
	public static <T extends Component> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	public static JButton button(Container parent, String text) {
		return find(parent, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Waits for a showing dialog that holds a component of the type. */
	public static <T extends Component> T dialogWith(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor("a dialog with " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows())
				if (window.isShowing() && !find(window, type).isEmpty())
					found.set(find(window, type).get(0));
			return found.get() != null;
		});
		return found.get();
	}

	/** Presses OK in the message dialog that shows and gives its message. */
	public static String answerMessage() throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		return onEdt(() -> {
			pane.setValue(JOptionPane.OK_OPTION);
			return String.valueOf(pane.getMessage());
		});
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new URL("http://localhost:" + server.getAddress().getPort() + AppletServer.PAGE);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		shownDocuments.add(url);
	}

	public void showDocument(URL url, String target) {
		shownDocuments.add(url);
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
