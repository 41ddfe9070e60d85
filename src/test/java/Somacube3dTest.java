/*
 * Drives the applet end to end through Launcher.open. Each test waits until labels[1] reads Etot,
 * then works the buttons, check boxes, slider and canvas on the event thread. It then reads applet
 * fields to check the effect. waitFor polls fields written by the simulation thread and fails
 * after 20 seconds. close sends WINDOW_CLOSING, which makes the launcher call stop and
 * removeLocales, so no frame or thread outlives a test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The jobs, each through the launcher and the applet's own controls. Runs under Xvfb.
class Somacube3dTest {
  Somacube3d applet;
  JFrame frame;

  @BeforeEach void open () throws Exception {
    applet= new Somacube3d ();
    frame= Launcher.open (applet);
    waitFor (() -> applet.labels[1].getText ().startsWith ("Etot"));
  }
  @AfterEach void close () throws Exception {
    // The closing test calls close itself, after which the frame is no longer displayable. The
    // guard keeps a second closing event from being sent.
    if (frame.isDisplayable ()) onEdt (() -> frame.dispatchEvent (new WindowEvent (frame,WindowEvent.WINDOW_CLOSING)));
  }

  static void waitFor (BooleanSupplier condition) throws Exception {
    // The condition is checked every 20 ms. Passing the deadline fails the assertion instead of
    // hanging the test.
    for (long end= System.currentTimeMillis ()+20000; !condition.getAsBoolean (); Thread.sleep (20))
      assertTrue (System.currentTimeMillis ()<end,"timed out");
  }
  /**
   * invokeAndWait returns only after the action has run, so the next line sees its effect.
   */
  static void onEdt (Runnable r) throws Exception { SwingUtilities.invokeAndWait (r); }

  // Start, run until the step count passes steps, and pause again.
  void run (int steps) throws Exception {
    // buttons[1] toggles between Start and Stop. stepCount may pass steps before the pause takes
    // hold.
    onEdt (() -> applet.buttons[1].doClick ());
    waitFor (() -> applet.stepCount>=steps);
    onEdt (() -> applet.buttons[1].doClick ());
    Thread.sleep (300);               // the step under way ends
  }

  @Test void startShowsTheAssembledCubePaused () throws Exception {
    assertTrue (applet.isShowing ());
    assertEquals (27,applet.atomCount); assertEquals (7,applet.blockCount);
    // Neighbours on the 3x3x3 grid are bonds within a block and contacts between blocks.
    int bonds= 0, contacts= 0;
    // d = 1, 3, 9 picks the axis. (a/d)%3 < 2 keeps only atoms that are not on the last layer, so
    // a+d is a neighbour. For example, a=1 and d=3 gives (1/3)%3 = 0, pairing atom 1 with atom 4,
    // while a=2 and d=1 gives 2, so no pair. This yields 54 pairs in all.
    for (int a=0; a<27; ++a) for (int d=1; d<=9; d*=3)
      if ((a/d)%3<2) { if (applet.blockMap[a]==applet.blockMap[a+d]) ++bonds; else ++contacts; }
    assertEquals (bonds,applet.bondCount); assertEquals (contacts,applet.contactCount);
    assertTrue (applet.labels[2].getText ().startsWith ("Ekin"));
    // After 300 ms the applet must still be paused with no steps taken, so start does not set it
    // running.
    Thread.sleep (300);
    assertFalse (applet.running); assertEquals (0,applet.stepCount);
  }

  @Test void startStopRunsAndPauses () throws Exception {
    onEdt (() -> applet.buttons[1].doClick ());
    assertEquals ("Stop",applet.buttons[1].getText ());
    waitFor (() -> applet.stepCount>100);
    onEdt (() -> applet.buttons[1].doClick ());
    assertEquals ("Start",applet.buttons[1].getText ());
    // The first wait lets the current step finish. The second confirms that no further steps
    // follow.
    Thread.sleep (300);
    int steps= applet.stepCount;
    Thread.sleep (300);
    assertEquals (steps,applet.stepCount);
  }

  @Test void resetPutsTheAtomsBackOnTheGrid () throws Exception {
    run (200);
    onEdt (() -> applet.buttons[0].doClick ());
    assertEquals (0,applet.stepCount);
    boolean[] seen= new boolean[27];
    for (Vector3d p : applet.positions) {
      // Each coordinate/rMin + 1 must be an integer 0..2, placing atoms at -rMin, 0 or rMin.
      // g0*9+g1*3+g2 marks the cell. With 27 atoms filling all 27 cells, each cell holds exactly
      // one atom.
      double[] g= {p.x/applet.rMin+1,p.y/applet.rMin+1,p.z/applet.rMin+1};
      for (double c : g) assertEquals (Math.rint (c),c,1e-9);
      seen[(int)Math.rint (g[0])*9+(int)Math.rint (g[1])*3+(int)Math.rint (g[2])]= true;
    }
    for (boolean s : seen) assertTrue (s);
    Vector3d total= new Vector3d ();
    for (Vector3d m : applet.velocities) total.add (m);
    assertEquals (0,total.length (),1e-12);
  }

  @Test void resetMeasuresLocalCoordinatesAlongPrincipalAxes () throws Exception {
    onEdt (() -> applet.buttons[0].doClick ());
    // localPositions runs through the blocks consecutively, indexed by n. For each block, the sum
    // of (|r|²δij − ri·rj)/masses[b] must be diagonal with inertia[b] on its diagonal.
    for (int b=0, n=0; b<applet.blockCount; ++b) {
      Matrix3d t= new Matrix3d ();
      for (int c=0; c<applet.blockSize[b]; ++c, ++n) {
        double[] r= new double[3]; applet.localPositions[n].get (r);
        for (int i=0; i<3; ++i) for (int j=0; j<3; ++j)
          t.setElement (i,j,t.getElement (i,j)+((i==j ? applet.localPositions[n].lengthSquared () : 0)-r[i]*r[j])/applet.masses[b]);
      }
      double[] moments= new double[3]; applet.inertia[b].get (moments);
      for (int i=0; i<3; ++i) for (int j=0; j<3; ++j)
        assertEquals (i==j ? moments[i] : 0,t.getElement (i,j),1e-9,"block "+b);
    }
  }

  @Test void temperatureButtonsScaleTheKineticEnergy () throws Exception {
    run (200);
    // Button 3 and then button 2 must scale the kinetic energy by 1.02² and 0.98², as if
    // velocities were multiplied by 1.02 and 0.98.
    for (int button : new int[] {3,2}) {
      applet.computeEnergy (); double before= applet.kinetic;
      onEdt (() -> applet.buttons[button].doClick ());
      applet.computeEnergy ();
      assertEquals (button==3 ? 1.02*1.02 : 0.98*0.98,applet.kinetic/before,1e-12);
    }
  }

  @Test void attractBindsTheContactPairs () throws Exception {
    applet.computeForces (); double loose= applet.energyAccum;
    onEdt (() -> applet.checkBoxes[0].doClick ());
    assertTrue (applet.attract);
    applet.computeForces ();
    // Switching attract on must lower energyAccum by more than 0.5 per contact pair on average.
    assertTrue (applet.energyAccum<loose-applet.contactCount/2.);
    // With 200 steps between frames, 3000 steps must leave every block centre within 2.5 of the
    // mean centre.
    onEdt (() -> applet.sliders[0].setValue (200));
    run (3000);
    Vector3d mean= new Vector3d ();
    for (Vector3d c : applet.centers) mean.scaleAdd (1./applet.blockCount,c,mean);
    for (Vector3d c : applet.centers) { c= new Vector3d (c); c.sub (mean); assertTrue (c.length ()<2.5); }
  }

  @Test void blocksSwitchesBetweenCubesAndSpheres () throws Exception {
    Rectangle area= new Rectangle (applet.canvas.getLocationOnScreen (),applet.canvas.getSize ());
    Robot robot= new Robot ();
    Thread.sleep (300);               // the first frame is on the screen
    // These pixels are the baseline with spheres. Toggling blocks on must change them, and
    // toggling off must restore them exactly.
    int[] spheres= pixels (robot,area);
    onEdt (() -> applet.checkBoxes[1].doClick ());
    assertTrue (applet.showBlocks);
    waitFor (() -> !Arrays.equals (spheres,pixels (robot,area)));
    onEdt (() -> applet.checkBoxes[1].doClick ());
    assertFalse (applet.showBlocks);
    waitFor (() -> Arrays.equals (spheres,pixels (robot,area)));
  }
  static int[] pixels (Robot robot, Rectangle area) {
    return robot.createScreenCapture (area).getRGB (0,0,area.width,area.height,null,0,area.width);
  }

  @Test void updateSliderSetsTheStepsBetweenFrames () throws Exception {
    onEdt (() -> applet.sliders[0].setValue (57));
    assertEquals (57,applet.updateInterval);
  }

  @Test void dragOnTheCanvasTurnsTheView () throws Exception {
    Matrix3d before= applet.trackball.get ();
    int x= applet.canvas.getWidth ()/2, y= applet.canvas.getHeight ()/2;
    onEdt (() -> {
      // Press, drag by (30, 15) and release at the canvas centre, dispatched on the event thread.
      // The trackball must change yet stay a rotation: orthonormal with determinant 1.
      for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED,0},{MouseEvent.MOUSE_DRAGGED,30},{MouseEvent.MOUSE_RELEASED,30}})
        applet.canvas.dispatchEvent (new MouseEvent (applet.canvas,e[0],0,MouseEvent.BUTTON1_DOWN_MASK,x+e[1],y+e[1]/2,1,false,MouseEvent.BUTTON1));
    });
    Matrix3d after= applet.trackball.get ();
    assertFalse (after.epsilonEquals (before,1e-3));
    Matrix3d product= new Matrix3d (); product.mulTransposeRight (after,after);
    Matrix3d identity= new Matrix3d (); identity.setIdentity ();
    assertTrue (product.epsilonEquals (identity,1e-12));
    assertEquals (1,after.determinant (),1e-12);
  }

  @Test void closingStopsTheThreadAndRemovesTheLocales () throws Exception {
    // The thread is captured before close, which the AfterEach then skips. join waits up to 5 s
    // for it to end.
    Thread thread= applet.thread;
    close ();
    thread.join (5000);
    assertFalse (thread.isAlive ());
    assertEquals (0,applet.universe.numLocales ());
    assertFalse (frame.isDisplayable ());
  }
}
