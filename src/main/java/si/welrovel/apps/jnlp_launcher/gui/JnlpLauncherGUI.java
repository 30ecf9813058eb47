/*
 * Builds a launcher window that holds only a read-only, scrollable text console. Where a system
 * tray exists, minimizing or closing the window hides it in the tray instead of exiting. The
 * constructor sets up all the tray behaviour: a popup menu to restore or exit, a left-click
 * restore, a window-state listener that moves the window into the tray when it is iconified, and a
 * start that is minimized and hidden. Separately, showDialog opens an undecorated splash dialog.
 * setDialogStatusText changes its label until disposeDialog closes it, and both calls do nothing
 * before showDialog has run.
 */
package si.welrovel.apps.jnlp_launcher.gui;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JnlpLauncherGUI extends JFrame {
	private static final long serialVersionUID = 1L;

    /**
     * Both stay null when the system tray is unsupported, so the public tray methods below test
     * them for null before use.
     */
    private TrayIcon 		icon = null;
    private SystemTray		tray = null;
    private JPanel			contentPane = new JPanel();
    private JTextArea 		console     = new JTextArea();
    
    private JDialog 	openingDialog;
    private JLabel 		statusLabel;
    
    private final String	title;
    
    public JnlpLauncherGUI(String title) {
    	this.title = title;
    	
		setSize(400, 400);
		setResizable(true);

		contentPane.setOpaque(true);
		// A 1x1 grid makes the single scroll pane fill the whole frame as it is resized.
		contentPane.setLayout(new GridLayout(1, 1));
		setContentPane(contentPane);
		
		// Console
		console.setEditable(false);
		console.setBorder(BorderFactory.createCompoundBorder(console.getBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		JScrollPane sp = new JScrollPane(console, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		contentPane.add(sp);
		
        // The same image serves as the frame icon and, below, as the tray icon image.
        Image img = new ImageIcon(getClass().getResource("/images/console_icon.png")).getImage();
        setIconImage(img);

		if (SystemTray.isSupported()) {
			// setting some SystemTray stuff
	        tray = SystemTray.getSystemTray();
	            
	        // defining popup menu for when in tray
	        final PopupMenu 	popup    = new PopupMenu();
	        // Removes the tray icon before the JVM exits, so the icon is taken out first.
	        ActionListener   	exitListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.out.println("Exiting....");
	                    tray.remove(icon);
	                    System.exit(0);
					}
				};

	        MenuItem defaultItem = new MenuItem("Pove\u010daj");
	        defaultItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(true);
					setExtendedState(JFrame.NORMAL);
				}
			});
	        popup.add(defaultItem);
	        
	        defaultItem = new MenuItem("Izhod");
	        defaultItem.addActionListener(exitListener);
	        popup.add(defaultItem);
	        
	        setTitle(title);
	        
	        // creating trayicon
	        icon = new TrayIcon(img, title, popup);
	        // A left click restores the window but, unlike openFromTray, leaves the icon in the
	        // tray.
	        icon.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent ev) {
	                if (ev.getButton() == MouseEvent.BUTTON1) {
	                	setVisible(true);
	                	setExtendedState(JFrame.NORMAL);
	                }
	            }
	        });
	        icon.setImageAutoSize(true);
	        
	        // hiding console to tray if minimized
	        addWindowStateListener(new WindowStateListener() {
	            public void windowStateChanged(WindowEvent e) {
	                switch (e.getNewState()) {
	                    case ICONIFIED:
	                    	setExtendedState(JFrame.ICONIFIED);
	                    	setVisible(false);
	                        try {
	                            tray.add(icon);
	                        } catch (AWTException e1) {
	                        }
	                        break;
	                    case NORMAL:
	                    case MAXIMIZED_BOTH:
	                    	setVisible(true);
	                        break;
	                    default:
	                        setVisible(false);
	                        break;
	                }
	            }
	          });
	        // Closing is turned into iconifying, so the state listener above sends the window to
	        // the tray. HIDE_ON_CLOSE then hides the frame instead of disposing it.
	        addWindowListener(new WindowAdapter() {
	            public void windowClosing(WindowEvent windowEvent) {
	            	setExtendedState(JFrame.ICONIFIED);
	            }
	          });
	      	setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	        // Starts minimized, and the frame is hidden explicitly only when the tray icon was
	        // added without an AWTException.
	        setExtendedState(JFrame.ICONIFIED);
	        
	        // adding trayicon
	        try {
	            tray.add(icon);
	            setVisible(false);
	        } catch (AWTException e1) {
	            System.out.println("unable to add to system tray");
	        }
		} else {
			// Without a tray there is nowhere to hide, so closing the window ends the program.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}
    
    public void showDialog() {
    	// A null owner and modal=false give a free-standing splash that does not block the caller.
    	openingDialog = new JDialog((Frame) null, title, false);
    	statusLabel = new JLabel();
    	
    	final ImageIcon backgroundImage = new ImageIcon(getClass().getResource("/images/jnlp_splash_600.png"));
    	
    	// With a null layout the label is placed by absolute bounds. The panel paints the splash
    	// image stretched to its current size and prefers at least the image's own dimensions.
    	JPanel panel = new JPanel(null) {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(backgroundImage.getImage(), 0, 0, getWidth(), getHeight(),
						this);
			}
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				size.width = Math.max(backgroundImage.getIconWidth(), size.width);
				size.height = Math.max(backgroundImage.getIconHeight(), size.height);
				return size;
			}
		};
		
		Font f = statusLabel.getFont();
		statusLabel.setFont(new Font(f.getName(), Font.BOLD, 16));
		
		// Absolute pixels inside the splash image: a 350x50 box whose top-left corner is at x=175,
		// y=50.
		statusLabel.setBounds(175, 50, 350, 50);
		panel.add(statusLabel);
    	
    	openingDialog.setSize(backgroundImage.getIconWidth(), backgroundImage.getIconHeight());
    	openingDialog.setContentPane(panel);
    	// Must come before setVisible, because decorations cannot be changed once the dialog is
    	// displayable. Passing null to setLocationRelativeTo then centres the dialog on screen.
    	openingDialog.setUndecorated(true);
    	openingDialog.setLocationRelativeTo(null);
    	openingDialog.setVisible(true);
    }
    
    public void setDialogStatusText(String text)
    {
    	if (statusLabel != null)
    		statusLabel.setText(text);
    }
    
    public void disposeDialog()
    {
    	// Disposes only a visible dialog, so a second call, or a call before showDialog, has no
    	// effect.
    	if (openingDialog != null && openingDialog.isVisible())
    		openingDialog.dispose();
    }
    
    /**
     * Takes the icon out of the tray and then shows the window, the reverse of the iconify
     * handler.
     */
    public void openFromTray() {
		if (tray != null)
			tray.remove(icon);
		setExtendedState(JFrame.NORMAL);
		setVisible(true);
	}
	
	public void removeFromTray() {
		if (tray != null)
			tray.remove(icon);
    }
    
	public void writeLine(String msg) {
		console.append(msg + "\n");
	}
	
	public String getText() {
		return console.getText();
	}
    
    /**
     * Updates only the tray tooltip, leaving the frame title from the constructor unchanged.
     * Without a tray it does nothing.
     */
    public void setApplicationTitle(String title) {
        if (icon != null)
        	icon.setToolTip(title);
    }
}
