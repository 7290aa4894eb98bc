package edu.melnovex.orjala.progressbar;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Applet that polls a server status file and shows upload progress, then lets the user open the
 * results page.
 */
public class ProgressBar extends JApplet implements ActionListener {
	
	private static final long serialVersionUID = 7843137295448209704L;

	private JProgressBar myProgress = null;
	private URL myURL = null;
	private JPanel jContentPane = null;
    private JLabel label = null;
    private static final String URL_PARAM = "status";
    private static final String CANCEL_ACTION = "cancel";
    private static final String CLOSE_ACTION = "close";
	protected JButton resultsButton = null;
	
	// Status Checker
	
	private volatile StatusChecker statusThread = null;

	/**
	 * Initialize Progress Bar Applet
	 * Change the L&F
	 * 
	 */
	
	@Override
	public void init() {
		
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		}
		catch (ClassNotFoundException e) {
			label.setText("ERROR: " + e.getMessage());
		}
		catch (InstantiationException e) {
			label.setText("ERROR: " + e.getMessage());			
		}
		catch (IllegalAccessException e) {
			label.setText("ERROR: " + e.getMessage());
		}
		catch (UnsupportedLookAndFeelException e) {
			label.setText("ERROR: " + e.getMessage());
		}
		
		this.setContentPane(getJContentPane());
		
	}
	
	@Override
	public void start() {		
		try {
			// The status URL comes from the "status" applet parameter, resolved relative to the
			// page that holds the applet.
			myURL = new URL(this.getDocumentBase(),this.getParameter(URL_PARAM));
		}
		catch (MalformedURLException e) {
			label.setText("ERROR: " + e.getMessage());
			// Without a status URL there is nothing to poll.
			resultsButton.setEnabled(true);
			return;
		}		
		// Each call to start launches a new polling thread; stop ends it.
		statusThread = new StatusChecker();
		statusThread.start();		
	}
	
	@Override
	public void stop() {
		statusThread = null;
	}
	
	private JPanel getJContentPane() {
		if (jContentPane==null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BoxLayout(jContentPane,BoxLayout.PAGE_AXIS));
			jContentPane.setSize(200, 75);
			jContentPane.setBackground(Color.WHITE);
			jContentPane.add(getALabel());
			jContentPane.add(Box.createVerticalStrut(5));
			jContentPane.add(getMyProgress());
			jContentPane.add(Box.createVerticalStrut(5));
			jContentPane.add(getResultsButton());
		}
		return jContentPane;
	}
	
	/**
	 *  Get the Label that shows the current status message
	 */
	
	private JLabel getALabel() {
		if (label == null) {
			label = new JLabel();
			label.setText("Upload Progress");
			label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		}
		return label;
	}
	
	/**
	 * Get the Progress Bar
	 */
	
	private JProgressBar getMyProgress() {
		if (myProgress==null) {
			myProgress = new JProgressBar(0,100);
			myProgress.setValue(0);
			myProgress.setStringPainted(true);
			myProgress.setAlignmentX(JProgressBar.CENTER_ALIGNMENT);
		}
		return myProgress;
	}
	
	private JButton getResultsButton() {
		if (resultsButton == null) {
			resultsButton = new JButton();
			resultsButton.setText("Show Results");
			// The button sends the close command, so a click opens the results page rather than
			// sending stopParse.
			resultsButton.setActionCommand(CLOSE_ACTION);
			resultsButton.addActionListener(this);
			resultsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
			// Stays disabled until the status thread finishes polling.
			resultsButton.setEnabled(false);
		}
		return resultsButton;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if (CANCEL_ACTION.equals(ev.getActionCommand()))
			sendParameter("stopParse","1");
		else if (CLOSE_ACTION.equals(ev.getActionCommand())) {
			try {
				// Reloads the same page with showResults=1 appended to the full document URL.
				URL url = new URL(this.getDocumentBase().toExternalForm()+"?showResults=1");
				AppletContext context = this.getAppletContext();
				context.showDocument(url);			
			}
			catch (MalformedURLException e) {
				label.setText("ERROR: " + e.getMessage());
			}			
		}	
	}
	
	/**
	 * Send a quick request with a parameter to the server
	 * 
	 * @param key 
	 *******************************************/
	private void sendParameter(String key, String value) {
		URL url;
		URLConnection conn;		
		try {
			url = this.getDocumentBase();
			conn = url.openConnection();
			// The key/value pair travels as a request header, not as a query parameter.
			conn.addRequestProperty(key, value);
			conn.connect();	
		} catch (MalformedURLException e) {
			label.setText("ERROR: " + e.getMessage());
		} catch (IOException e) {
			label.setText("ERROR: " + e.getMessage());
		}

	}
	
	/**
	 * Class to check the status of the file upload/parsing on the server side.
	 * Polls the status file on the server and updates the progress bar with the progress
	 * information
	 * 
	 * Stops when the status file contains DONE
	 *
	 */
	
	public class StatusChecker extends Thread {
						
		@Override
		public void run() {
			boolean working = true;
			
			// The status file is reopened and its first line reread on every pass until a terminal
			// value, a line that is no number, an I/O error or stop() ends it.
			while (working && statusThread == this) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(myURL.openStream()))) {
					String valueS = reader.readLine();
					
					// On completion the bar is reset to 0 and only the text reports success.
					if ("DONE".equals(valueS)) {
						working = false;
						myProgress.setValue(0);
						myProgress.setString("Upload Complete");
					}
					else if ("STOP".equals(valueS) || "ERROR".equals(valueS)) {
						working = false;
						myProgress.setString("Stopped");
					}
					else {					
						// Any other first line is read as a percentage within the bar's 0 to 100
						// range, e.g. "42" sets the bar to 42 and shows "42%".
						int valueI = Integer.parseInt(valueS);					
						myProgress.setValue(valueI);
						myProgress.setString(valueS + "%");
					}
				}
				catch (MalformedURLException e) {
					working = false;
					label.setText("ERROR: " + e.getMessage());
				}
				catch (IOException | NumberFormatException e) {
					working = false;
					label.setText("ERROR: " + e.getMessage());
				}
			}
			// Runs however the loop ends (DONE, STOP, ERROR or a failure), so the user can
			// always move on to the results.
			resultsButton.setEnabled(true);
		}
	}

}
