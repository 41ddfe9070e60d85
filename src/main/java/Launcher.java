// Stands in for the applet host (a browser's plug-in or appletviewer), which can't be had:
// it does the host's part for Somacube3d and no more.
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Launcher does the host's part for the applet: open runs the applet's lifecycle in a frame and
 * hands that frame back to the caller.
 */
public class Launcher {
  public static void main (String[] args) {
    // main swaps open's DISPOSE_ON_CLOSE for EXIT_ON_CLOSE, so closing the window ends the
    // program. Tests call open directly, keep DISPOSE_ON_CLOSE, and the JVM survives. JFrame runs
    // window listeners before its default close operation, so stop and removeLocales still happen
    // first.
    open (new Somacube3d ()).setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
  }
  //-------------------------------------------------------------------------
  // init(), show the applet in a frame, then start(); on close, stop() and removeLocales().
  static JFrame open (Somacube3d applet) {
    applet.init ();
    JFrame frame= new JFrame ("Somacube3d");
    frame.getContentPane ().add (applet);
    frame.setSize (700,500);
    frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener (new WindowAdapter () {
      public void windowClosing (WindowEvent e) {
        applet.stop (); applet.removeLocales ();
      }
    });
    // start comes last, only after the applet has been through init and sits in a visible frame.
    frame.setVisible (true);
    applet.start ();
    return frame;
  }
}
