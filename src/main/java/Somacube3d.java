import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.util.Random;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.LinearFog;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleFanArray;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

//---------------------------------------------------------------------------
// Somacube model in 3D
// --------------------
// The seven Somacube pieces are simulated as rigid bodies built from atoms.
// Atoms of different pieces interact via a truncated Lennard-Jones
// potential, and the atoms are kept in a box by repulsive walls.  With
// "Attract" checked, atoms that touch in the assembled cube attract each
// other, so that the pieces tend to come back together.
//
// The pieces are shown as spheres joined by bonds, or as cubes when
// "Blocks" is checked.  The rotational motion of each piece is integrated
// with a leapfrog scheme, its orientation being updated by a product of
// Cayley rotations about the three axes.
//
// The 3D display is drawn in immediate mode with Java3D; a trackball
// orients the view.
//---------------------------------------------------------------------------
public class Somacube3d
  extends JApplet implements Runnable,ActionListener,ChangeListener,ItemListener {
  //-------------------------------------------------------------------------
  // class variables:
  int[] blockMap=                          // block index of each atom of the cube
    {0,0,0,
     1,2,2,
     1,1,2,
     0,3,3,
     3,3,4,
     1,5,2,
     6,4,4,
     6,6,4,
     5,5,5};
  // graphical display objects:
  Canvas3D canvas;
  GraphicsContext3D gc;
  SimpleUniverse universe;
  Trackball trackball;         

  JButton buttons[];
  JSlider sliders[];
  JLabel labels[];
  JCheckBox checkBoxes[];
  Color background;                      // border and frame color
  Random random;
  Sphere spheres[];
  // rigid-body state:
  Matrix3d orientations[];
  Matrix3d principalAxes[];
  Vector3d centers[];
  Vector3d velocities[];
  Vector3d forces[];
  Vector3d positions[];
  Vector3d localPositions[];
  Vector3d atomForces[];
  Vector3d inertia[];                    // principal moments of inertia
  Vector3d angularVelocities[];
  Vector3d torques[];
  Vector3d boxSize;
  Vector3d viewOffset;
  Point3i cellGrid;
  double masses[];
  double dt;                             // time step, 0.005
  double halfSize;                       // box size will be 2*halfSize
  double temperature;                    // temperature estimate
  double cellSize;                       // neighbour cell size and cutoff, 2.2
  double rMin;                           // pow (2,1./6.)
  double kinetic;                        // instantaneous kinetic energy
  double potential;                      // instantaneous potential energy
  double totalEnergy;
  double energyAccum;                    // sum of potential energies
  double wellRadius;                     // used in energy lowering, 2.1
  int[] bondA;
  int[] bondB;
  int[] contactA;
  int[] contactB;
  int[] cellList;
  int[] blockSize;
  int[] blockOf;
  int maxPairs;
  int atomCount;
  int side;                              // side length of cubic collection of atoms
  int blockCount;                        // number of blocks
  int bondCount;                         // number of bonds
  int contactCount;                      // number of contacts between blocks
  int stepCount;                         // number of calls to step()
  int updateInterval;

  // internal state variables:
  boolean attract;                       // true if contact pairs attract
  boolean showBlocks;                    // true if blocks are shown
  boolean init;                          // true if reset at least once
  //-------------------------------------------------------------------------
  // The controls consist of four buttons, two check boxes,
  // a slider, and three labels:
  //
  //  [Reset]   [Start]
  //  Temperature
  //  [<< T]    [T >>]
  //  [ ] Attract
  //  [ ] Blocks
  //  Update (slider)
  //  Etot, Ekin                      <- setText() method
  //
  public void init () {               
    setDefaults ();
    random= new Random ();
    background= new Color (204,255,255);

    // Remaining components will be put into the content pane:
    Container content= getContentPane ();

    // (1) The control panel is created by method createControls():
    content.add (createControls (), "East");

    // (2) A Canvas3D component is created:
    canvas= new Canvas3D (SimpleUniverse.getPreferredConfiguration ());
    // With the renderer stopped, a frame appears only when drawFrame() calls swap().
    canvas.stopRenderer ();
    // (Frames are drawn explicitly in immediate mode.)
    content.add (canvas, "Center");

    // (3) The canvas is embedded in a SimpleUniverse:
    universe= new SimpleUniverse (canvas);
    universe.getViewingPlatform ().setNominalViewingTransform ();
    // (Specifies the camera location.)
    gc= null;                         // no graphics context at present

    // (4) A trackball is attached to events on the canvas:
    trackball= new Trackball (this);
    canvas.addMouseListener (trackball);
    canvas.addMouseMotionListener (trackball);

    // (5) Other state cleanup:
    thread= null; init= false;
  }

  //-------------------------------------------------------------------------
  JPanel createControls () {
    JPanel panel= new JPanel ();
    panel.setLayout (new BoxLayout (panel,BoxLayout.Y_AXIS));
    panel.setBorder (BorderFactory.createCompoundBorder 
      ( BorderFactory.createRaisedBevelBorder ()
      , BorderFactory.createEmptyBorder (15,15,15,15)));
    // The earlier bevel border is wrapped inside a matte strip on the left edge in the frame
    // colour.
    panel.setBorder (BorderFactory.createCompoundBorder 
      ( BorderFactory.createMatteBorder (0,2,0,0,background)
      , panel.getBorder ()));

    buttons= new JButton[4]; labels= new JLabel[3];  // 4 buttons, 3 text labels

    // (1)
    JPanel hPanel= new JPanel (); 
    hPanel.setLayout (new BoxLayout (hPanel,BoxLayout.X_AXIS));
    createButton (0,hPanel,"Reset");
    addSpacer (hPanel,10,0);
    createButton (1,hPanel,"Start");
    panel.add (hPanel);
    addSpacer (panel,0,20);           // vertical spacing
    // (2)
    createLabel (0,panel,"Temperature");
    addSpacer (panel,0,5);
    // (3)
    hPanel= new JPanel ();
    hPanel.setLayout (new BoxLayout (hPanel,BoxLayout.X_AXIS));
    createButton (2,hPanel,"<< T");
    addSpacer (hPanel,10,0);
    createButton (3,hPanel,"T >>");
    panel.add (hPanel);
    addSpacer (panel,0,20);
    // (4)
    checkBoxes= new JCheckBox[2];
    createCheckBox (0,panel,"Attract");
    addSpacer (panel,0,5);
    createCheckBox (1,panel,"Blocks");
    addSpacer (panel,0,20);
    // (5)
    sliders= new JSlider[1];
    createSlider (0,panel,updateInterval,1,200,"Update");
    addSpacer (panel,0,40);
    // (6)
    createLabel (1,panel,"     ");    // text set during rendering
    addSpacer (panel,0,10);
    createLabel (2,panel,"     ");

    return panel;
  }

  //-------------------------------------------------------------------------
  void createButton (int b, JPanel panel, String name) {
    buttons[b]= new JButton (name);
    // Fixing the preferred size keeps the button from resizing when its text changes between Start
    // and Stop.
    buttons[b].setPreferredSize (buttons[b].getPreferredSize ());
    buttons[b].addActionListener (this);
    panel.add (buttons[b]);
  }
  //-------------------------------------------------------------------------
  void createCheckBox (int b, JPanel panel, String name) {
    checkBoxes[b]= new JCheckBox (name);
    checkBoxes[b].addItemListener (this);
    checkBoxes[b].setAlignmentX (0.5f);
    panel.add (checkBoxes[b]);
  }
  //-------------------------------------------------------------------------
  void createLabel (int b, JPanel panel, String name) {
    labels[b]= new JLabel (name,JLabel.CENTER);
    labels[b].setAlignmentX (0.5f);
    panel.add (labels[b]);
  }
  //-------------------------------------------------------------------------
  // Create a labeled slider on panel with range min-max and initial
  // value v.
  void createSlider (int b, JPanel panel, int v, int min, int max, String name) {
    JLabel label= new JLabel (name,JLabel.CENTER);
    label.setAlignmentX (0.5f);
    panel.add (label); addSpacer (panel,0,3);

    sliders[b]= new JSlider (min,max,v);
    sliders[b].setAlignmentX (0.5f);
    Dimension size= sliders[b].getPreferredSize (); size.width= 100; 
    sliders[b].setPreferredSize (size);
    // The major spacing equal to the range puts labels only at the two ends. For 1 to 200, the
    // minor ticks are 39 apart.
    sliders[b].setMajorTickSpacing (max-min);
    if (max-min>10) sliders[b].setMinorTickSpacing ((max-min)/5);
    else sliders[b].setMinorTickSpacing (1);
    sliders[b].setPaintLabels (true); sliders[b].setPaintTicks (true); 
    sliders[b].addChangeListener (this);
    panel.add (sliders[b]);
    addSpacer (panel,0,5);          // vertical spacing
  }

  //---------------------------------------------------------------------------
  void addSpacer (JPanel panel, int x, int y) {
    panel.add (Box.createRigidArea (new Dimension (x,y)));
  }

  //---------------------------------------------------------------------------
  public void stateChanged (ChangeEvent e) {
    JSlider source= (JSlider) e.getSource ();
    // The value is taken only when the drag ends.
    if (!source.getValueIsAdjusting ()) {
      if (source==sliders[0]) updateInterval= source.getValue ();
    }
  }

  //-------------------------------------------------------------------------
  public void actionPerformed (ActionEvent e) {
    // The "<< T" button passes 2, which lowers the velocities. "T >>" passes 1, which raises them.
    Object source= e.getSource ();
    if (source==buttons[0]) reset ();
    else if (source==buttons[1]) {
      running= !running; 
      buttons[1].setText (running ? "Stop" : "Start");
    }
    else if (source==buttons[2] || source==buttons[3]) 
      rescale (source==buttons[2] ? 2 : 1);
  }

  //-------------------------------------------------------------------------
  public void itemStateChanged (ItemEvent e) {
    ItemSelectable checkBox= e.getItemSelectable ();
    // Both flags are read by the simulation thread on its next force evaluation or frame.
    if (checkBox==checkBoxes[0]) 
      attract= e.getStateChange ()==ItemEvent.SELECTED;
    else if (checkBox==checkBoxes[1]) 
      showBlocks= e.getStateChange ()==ItemEvent.SELECTED;
  }
  
  //=========================================================================
  // VISUAL INTERFACE
  //=========================================================================
  Thread thread;
  boolean running;                      // false if simulation paused

  //-------------------------------------------------------------------------
  public void start () {
    if (thread==null) {
      thread= new Thread (this); thread.setPriority (Thread.MIN_PRIORITY); 
      thread.start ();
    }
    // The graphics context and lights are set up only on the first start. Every start rebuilds the
    // simulation and leaves it paused.
    if (gc==null) {                   // once only
      gc= canvas.getGraphicsContext3D ();
      // The J3DGraphics2D must exist before the first immediate-mode call makes the renderer
      // create the canvas's context, or the renderer never initialises it and the 2D box is never
      // drawn.
      canvas.getGraphics2D ();
      setupView ();
    }
    // Trackball sensitivity follows the smaller canvas dimension as sized at start.
    trackball.setSize (Math.min (canvas.getSize ().width,canvas.getSize ().height));
    initSimulation ();
  }
  //-------------------------------------------------------------------------
  public void stop () {
    Thread stopping= thread; thread= null;
    // The frame under way is finished before stop() returns: once the locales or the canvas are
    // removed, its Java 3D calls would wait for good.
    if (stopping!=null) try { stopping.join (); } catch (InterruptedException e) { }
  }
  //-------------------------------------------------------------------------
  public void removeLocales () {
    universe.removeAllLocales ();
  }
  //-------------------------------------------------------------------------
  // This handles all simulation and graphics:
  public void run () {
    // The loop ends when stop() clears thread or when a sleep is interrupted.
    // step() and render() hold the applet's lock, as reset(), rescale() and initSimulation() do,
    // so neither the controls nor start() rebuild the state in the middle of a step or a frame.
    while (Thread.currentThread ()==thread) {
      if (running) {
        step ();
        // Frames are drawn only every updateInterval steps. The slider minimum of 1 keeps the
        // modulus from being zero.
        if (stepCount%updateInterval!=0) continue;
        render ();
        if (!pause (10)) return; 
      }
      else {
        // While paused, the frame is still redrawn so that trackball drags are shown. init keeps
        // this from running before initSimulation() has allocated the arrays.
        if (gc!=null && init) render ();
        if (!pause (100)) return;     // greater delay when not running
      }
    }
  }
  //-------------------------------------------------------------------------
  boolean pause (long ms) {
    try { Thread.sleep (ms); return true; } 
    catch (InterruptedException e) { return false; }
  }

  //=========================================================================
  // CALCULATION
  //=========================================================================
  //-------------------------------------------------------------------------
  void setupView () {
    gc.addLight (new AmbientLight ());
    DirectionalLight light= new DirectionalLight ();
    light.setDirection (new Vector3f (-1,-1,-1));
    gc.addLight (light);
    trackball.set (0,0,0); 
    // The box centre is 13.6 from the eye, inside these clip distances.
    canvas.getView ().setFrontClipDistance (1.);
    canvas.getView ().setBackClipDistance (100.);
  }
  //-------------------------------------------------------------------------
  void setDefaults () {
    side= 3; blockCount= 7; dt= 0.005; updateInterval= 20;
    wellRadius= 2.1; attract= false; showBlocks= false;
  }

  //=========================================================================
  synchronized void initSimulation () {
    // For side 3, there are 27 atoms and room for 216 bonds and 216 contacts.
    atomCount= side*side*side; maxPairs= 8*atomCount;

    // The atoms are confined to a box of side 2*halfSize centered on the
    // origin.
    halfSize= 4; boxSize= new Vector3d (2*halfSize,2*halfSize,2*halfSize);

    cellSize= 2.2; rMin= Math.pow (2,1./6.); 
    // With a box of 8 and cells of 2.2, each axis has 3 cells, so cellList has 27 atom entries
    // followed by 27 cell heads. allocate() reads cellGrid, so this assignment must come first.
    cellGrid= new Point3i ((int)(boxSize.x/cellSize),(int)(boxSize.y/cellSize)
                          ,(int)(boxSize.z/cellSize));
    allocate ();
    reset ();
    // The view sits 1.7 box lengths back, 13.6 units for a box of 8.
    viewOffset= new Vector3d (0,0,-1.7*boxSize.z); 
    running= false; init= true;
  }
  //-------------------------------------------------------------------------
  void allocate () {
    centers= new Vector3d[blockCount]; velocities= new Vector3d[blockCount];
    forces= new Vector3d[blockCount]; angularVelocities= new Vector3d[blockCount];
    torques= new Vector3d[blockCount]; inertia= new Vector3d[blockCount];
    orientations= new Matrix3d[blockCount]; principalAxes= new Matrix3d[blockCount];
    for (int n=0; n<blockCount; ++n) {
      centers[n]= new Vector3d (); velocities[n]= new Vector3d (); 
      forces[n]= new Vector3d (); angularVelocities[n]= new Vector3d ();
      torques[n]= new Vector3d (); inertia[n]= new Vector3d ();
      orientations[n]= new Matrix3d (); principalAxes[n]= new Matrix3d ();
    }
    positions= new Vector3d[atomCount]; localPositions= new Vector3d[atomCount]; 
    atomForces= new Vector3d[atomCount]; spheres= new Sphere[atomCount];
    for (int n=0; n<atomCount; ++n) {
      positions[n]= new Vector3d (); localPositions[n]= new Vector3d ();    
      atomForces[n]= new Vector3d ();
      spheres[n]= new Sphere (0.45,16);
    }
    masses= new double[blockCount];
    cellList= new int[atomCount+cellGrid.x*cellGrid.y*cellGrid.z];
    blockSize= new int[blockCount]; blockOf= new int[atomCount];
    bondA= new int[maxPairs]; bondB= new int[maxPairs];
    contactA= new int[maxPairs]; contactB= new int[maxPairs];
  }

  //=========================================================================
  // Advance the simulation by one leapfrog time step.
  synchronized void step () {
    // The order matters. The first half kick and the drift come first, then the atom positions are
    // rebuilt, then the forces and torques are computed at the new positions, and the second half
    // kick uses those forces.
    ++stepCount;

    integrate (1);
    updatePositions ();

    computeForces ();
    applyWalls ();

    computeTorques ();
    integrate (2);
    computeEnergy ();
  }
  //-------------------------------------------------------------------------
  void updatePositions () {
    Vector3d diff= new Vector3d ();
    for (int b=0, n=0; b<blockCount; ++b)
      for (int c=0; c<blockSize[b]; ++c) {
        // This relies on the atoms being stored contiguously by block, in the same order that
        // reset() gave localPositions.
        orientations[b].transform (localPositions[n],diff);
        positions[n].add (centers[b],diff);
        ++n;
      }
  }
  
  //-------------------------------------------------------------------------
  // Compute forces among the atoms of different blocks.
  void computeForces () {
    final int[][] offset= 
      {{0,0,0}, {1,0,0}, {1,1,0}, {0,1,0}, {-1,1,0}
      ,         {0,0,1}, {1,0,1}, {1,1,1}, {0,1,1}, {-1,1,1}
      ,                                     {-1,0,1}, {-1,-1,1}, {0,-1,1}, {1,-1,1}};

    double r2M, r2Max, rm2, rm6, shift, r2, rr2, rSix, f, energy, eps;
    int a, b, i, j, k, m, mb, p, type, n;

    // The cutoff is cellSize, so every interacting pair lies in the same or an adjacent cell. With
    // cutoff 2.2, r^-6 at the cutoff is 0.00882 and the Lennard-Jones energy there is -0.0350. The
    // shift computed below is +0.0350 to cancel it.
    r2Max= cellSize*cellSize; r2M= rMin*rMin;

    Vector3d boxScaled= new Vector3d (cellGrid.x/boxSize.x,cellGrid.y/boxSize.y,cellGrid.z/boxSize.z);

    // Construct the neighbour list.
    //   The box is divided into a grid of cells.  Entry atomCount+m of
    //   cellList holds the first atom in cell m, and entry n holds the
    //   next atom in the same cell as atom n (-1 ends a list).
    // Initially indicate that all cells are empty:
    for (n= atomCount; n<atomCount+cellGrid.x*cellGrid.y*cellGrid.z; ++n) cellList[n]= -1;
    Vector3d rm= new Vector3d ();
    for (n=0; n<atomCount; ++n) {
      rm.scaleAdd (0.5,boxSize,positions[n]);
      // The shift by half the box maps each coordinate into 0..8, and the multiply by cells per
      // length maps that into 0..2 per axis. For example, x=-4 falls in column 0 and x=3.9 in
      // column 2 (7.9*3/8=2.96). The index is z-major, like the loop below, and is offset by
      // atomCount into the head section of cellList.
      m= ((int)(rm.z*boxScaled.z)*cellGrid.y+(int)(rm.y*boxScaled.y))*cellGrid.x+(int)(rm.x*boxScaled.x)+atomCount;
      cellList[n]= cellList[m]; cellList[m]= n;
    }

    // Compute pair forces by going through the neighbour cells.
    // The shift makes the truncated potential zero at the cutoff:
    rm2= 1/r2Max; rm6= rm2*rm2*rm2; shift= -4*rm6*(rm6-1);
    for (n=0; n<atomCount; ++n) atomForces[n].set (0,0,0);
    Vector3d diff= new Vector3d ();
    energyAccum= 0;
    for (k=0; k<cellGrid.z; ++k) for (j=0; j<cellGrid.y; ++j) for (i=0; i<cellGrid.x; ++i) {
      m= ((k*cellGrid.y + j)*cellGrid.x + i)+atomCount;
      // Only 14 of the 27 neighbouring cells are visited: the cell itself and a half shell. Each
      // pair of distinct cells is then met exactly once, so every atom pair gets its force exactly
      // once.
      for (mb=0; mb<offset.length; ++mb) {
        int i1= i+offset[mb][0], j1= j+offset[mb][1], k1= k+offset[mb][2];
        // There is no wrap-around at the box faces. No offset has a negative z step, so k1 is
        // never below zero and needs no test.
        if (i1<0 || i1>=cellGrid.x || j1<0 || j1>=cellGrid.y || k1>=cellGrid.z) continue;
        p= (k1*cellGrid.y+j1)*cellGrid.x+i1 + atomCount;
        a= cellList[m];                   // atoms of cell m
        while (a>=0) {
          b= cellList[p];                 // atoms of cell p
          while (b>=0) {                    // LJ potential, with cutoff:
            // Within one cell, b<a counts each pair once. Atoms of the same block never interact,
            // because their relative positions are held fixed by the rigid body.
            if ((m!=p || b<a) && blockOf[a]!=blockOf[b]) {
              diff.sub (positions[a],positions[b]); r2= diff.lengthSquared ();
              if (r2>r2Max) {b= cellList[b]; continue;}
              // See if atoms a and b are in contact in the assembled cube;
              // such pairs attract (1), others only repel (0):
              type= 0;
              // Contacts were stored with the lower index first, so the pair is normalized the
              // same way before the linear search.
              if (attract) {
                int lo= a<b ? a : b, hi= a+b-lo, c;
                for (c=0; c<contactCount; ++c) 
                  if (lo==contactA[c] && hi==contactB[c]) break;
                if (c<contactCount) type= 1;
              }
              energy= 0;
              switch (type) {
                // A non-contact pair is only repelled, and only inside rMin. The +1 raises the
                // energy so that it is zero at rMin (4*(1/4-1/2)+1=0). Beyond rMin, type stays 0
                // and the pair contributes nothing.
                case 0: if (r2<r2M) {type= 1; energy= 1;} break; // repulsive core
                // A contact pair feels the full Lennard-Jones well out to the cutoff, plus the
                // shift that zeroes the energy there.
                case 1: energy= shift; break;                   // truncated LJ
                case 2: if (r2>r2M) type= -2; else energy= 1; break;
              }
              if (type>0) {
                rr2= 1/r2; rSix= rr2*rr2*rr2; 
                // f is the force divided by r, so multiplying by the separation vector diff gives
                // the force on a. Newton's third law gives the negative of the same to b.
                f= 48*rSix*(rSix-0.5)*rr2; 
                energy+= 4*rSix*(rSix-1.);
                atomForces[a].scaleAdd (f,diff,atomForces[a]);
                atomForces[b].scaleAdd (-f,diff,atomForces[b]);
                energyAccum+= energy;
              }
              if (Math.abs (type)==2) {
                // Repulsive core shifted outward by wellRadius:
                eps= 1.-wellRadius/Math.sqrt (r2);
                if (r2*eps*eps<r2M) {
                  rr2= 1/(r2*eps*eps); rSix= rr2*rr2*rr2; f= eps*48*rSix*(rSix-0.5)*rr2;
                  energy= 4*rSix*(rSix-1.)+1;
                  atomForces[a].scaleAdd (f,diff,atomForces[a]);
                  atomForces[b].scaleAdd (-f,diff,atomForces[b]);
                  energyAccum+= energy;
                }
              }
            } // if m!=p
            b= cellList[b];
          }
          a= cellList[a];
        }
      } // mb
    }
  }

  //-------------------------------------------------------------------------
  void applyWalls () {
    double x, y, z, r2, rSix;
    int n;

    for (n=0; n<atomCount; ++n) {
      x= (positions[n].x>=0) ? positions[n].x : -positions[n].x;
      // Each wall is a plane at ±(halfSize+rMin/2)=±4.56 that repels like the core above. It acts
      // only within rMin of the plane, which means for |x| above about 3.44. x becomes the
      // negative distance to the nearer wall, and its sign is flipped for the lower wall so the
      // force points inward.
      x-= 0.5*(boxSize.x+rMin);
      if (x>-rMin) {
        if (positions[n].x<0) x= -x; 
        r2= 1./(x*x); rSix= r2*r2*r2;
        atomForces[n].x+= 48*rSix*(rSix-0.5)*r2*x;
        // The +1 makes the wall energy zero where the wall force starts, at distance rMin.
        energyAccum+= 4*rSix*(rSix-1.)+1;
      }
      y= (positions[n].y>=0) ? positions[n].y : -positions[n].y;
      y-= 0.5*(boxSize.y+rMin);
      if (y>-rMin) {
        if (positions[n].y<0) y= -y; 
        r2= 1./(y*y); rSix= r2*r2*r2;
        atomForces[n].y+= 48*rSix*(rSix-0.5)*r2*y;
        energyAccum+= 4*rSix*(rSix-1.)+1;
      }
      z= (positions[n].z>=0) ? positions[n].z : -positions[n].z;
      z-= 0.5*(boxSize.z+rMin);
      if (z>-rMin) {
        if (positions[n].z<0) z= -z; 
        r2= 1./(z*z); rSix= r2*r2*r2;
        atomForces[n].z+= 48*rSix*(rSix-0.5)*r2*z;
        energyAccum+= 4*rSix*(rSix-1.)+1;
      }
    }
  }

  //=========================================================================
  // Find the forces and torques acting on the blocks, given the
  // atom-atom forces.
  void computeTorques () {
    Matrix3d orientT= new Matrix3d ();
    Vector3d diff= new Vector3d (), torque= new Vector3d (), cross= new Vector3d (),
             omegaBody= new Vector3d ();

    for (int b=0, n=0; b<blockCount; ++b) {
      forces[b].set (0,0,0);          // initialize
      torque.set (0,0,0);
      // Calculate total force and torque acting on a block:
      for (int c=0; c<blockSize[b]; ++c) {
        forces[b].add (atomForces[n]);
        diff.sub (positions[n],centers[b]);
        cross.cross (diff,atomForces[n]);
        torque.add (cross); 
        ++n;
      }
      // After this division, forces[b] holds an acceleration, by which integrate() advances
      // velocities[b].
      forces[b].scale (1/masses[b]);

      // Transform total torque into block's body frame:
      orientT.transpose (orientations[b]);
      // The space-frame torque is rotated into the body frame, divided by the principal moments,
      // and rotated back. torques[b] thus holds an angular acceleration in the space frame, and
      // angularVelocities[b] is advanced by it.
      orientT.transform (torque,omegaBody);
      omegaBody.x/= inertia[b].x; omegaBody.y/= inertia[b].y; omegaBody.z/= inertia[b].z;
      // Transform back to space frame:
      orientations[b].transform (omegaBody,torques[b]);
    }
  }

  //-------------------------------------------------------------------------
  // Leapfrog half steps.  Flag 1 updates the velocities, centers and
  // orientations of the blocks; otherwise only the velocities are
  // updated.
  void integrate (int flag) {
    // The first half step uses the forces left from the previous step, or the zeros set by reset()
    // on the first step. The forces must therefore persist between calls to step().
    if (flag==1) {                      // 1st half step
      for (int b=0; b<blockCount; ++b) {  // translational motion
        angularVelocities[b].scaleAdd (0.5*dt,torques[b],angularVelocities[b]);
        velocities[b].scaleAdd (0.5*dt,forces[b],velocities[b]);
        centers[b].scaleAdd (dt,velocities[b],centers[b]);
      }
      Vector3d omega= new Vector3d ();
      for (int b=0; b<blockCount; ++b) {  // orientational motion
        omega.scale (0.5*dt,angularVelocities[b]);
        // The rotation multiplies from the left because the angular velocity is given in the space
        // frame.
        orientations[b].mul (cayley (omega),orientations[b]);
      }
    } else {                            // 2nd half step
      for (int b=0; b<blockCount; ++b) {
        angularVelocities[b].scaleAdd (0.5*dt,torques[b],angularVelocities[b]);
        velocities[b].scaleAdd (0.5*dt,forces[b],velocities[b]);
      }
    }
  }
  
  //-------------------------------------------------------------------------
  Matrix3d cayley (Vector3d omega) {
    double[] c= new double[3], s= new double[3];
    double h;

    // With h=w*w/4, c=(1-h)/(1+h) and s=w/(1+h) satisfy c*c+s*s=1 exactly. They are the cosine and
    // sine of 2*atan(w/2), so each factor is an exact rotation and the orientation needs no
    // re-orthogonalization. For example, w=0.2 gives h=0.01, c=0.9802 and s=0.198, an angle of
    // about 0.1997 rad.
    h= 0.25*omega.x*omega.x; c[0]= (1-h)/(1+h); s[0]= omega.x/(1+h);
    h= 0.25*omega.y*omega.y; c[1]= (1-h)/(1+h); s[1]= omega.y/(1+h);
    h= 0.25*omega.z*omega.z; c[2]= (1-h)/(1+h); s[2]= omega.z/(1+h);
    Matrix3d a1= new Matrix3d (), a2= new Matrix3d (), a= new Matrix3d ();
    a1.setElement (0,0,c[1]*c[2]);
    a1.setElement (0,1,-c[1]*s[2]);
    a1.setElement (0,2,s[1]);
    a1.setElement (1,0,s[0]*s[1]*c[2]+c[0]*s[2]);
    a1.setElement (1,1,-s[0]*s[1]*s[2]+c[0]*c[2]);
    a1.setElement (1,2,-s[0]*c[1]);
    a1.setElement (2,0,-c[0]*s[1]*c[2]+s[0]*s[2]);
    a1.setElement (2,1,c[0]*s[1]*s[2]+s[0]*c[2]);
    a1.setElement (2,2,c[0]*c[1]);
    a2.setElement (0,0,c[1]*c[2]);
    a2.setElement (1,0,c[1]*s[2]);
    a2.setElement (2,0,-s[1]);
    a2.setElement (0,1,s[0]*s[1]*c[2]-c[0]*s[2]);
    a2.setElement (1,1,s[0]*s[1]*s[2]+c[0]*c[2]);
    a2.setElement (2,1,s[0]*c[1]);
    a2.setElement (0,2,c[0]*s[1]*c[2]+s[0]*s[2]);
    a2.setElement (1,2,c[0]*s[1]*s[2]-s[0]*c[2]);
    a2.setElement (2,2,c[0]*c[1]);
    // a1 is the product of the x, y and z rotations in that order, and a2 is the product in the
    // reverse order. Each uses half the step, so the product is symmetric and the splitting error
    // cancels to first order.
    a.mul (a1,a2);
    return a;
  }

  //-------------------------------------------------------------------------
  // Compute the total energies.
  void computeEnergy () {
    Matrix3d orientT= new Matrix3d ();
    Vector3d omegaB= new Vector3d ();
    double energy;

    energy= 0;
    for (int b=0; b<blockCount; ++b) {
      // Mass times the square of velocities[b] is twice the translational energy. The
      // rotational term converts angular velocity into the body frame, where the inertia is
      // diagonal.
      energy+= masses[b]*velocities[b].lengthSquared ();
      orientT.transpose (orientations[b]);
      orientT.transform (angularVelocities[b],omegaB);
      energy+= inertia[b].x*omegaB.x*omegaB.x+inertia[b].y*omegaB.y*omegaB.y+inertia[b].z*omegaB.z*omegaB.z;
    }
    // Both energies are reported per block.
    kinetic= 0.5*energy/blockCount;
    potential= energyAccum/blockCount;
    totalEnergy= kinetic+potential;
  }

  //=========================================================================
  // If dir is 1, scale all velocities up by 2 percent, otherwise
  // scale them down by 2 percent.
  synchronized void rescale (int dir) {
    double fac;

    // Each press changes both linear and angular velocities by 2 percent, so the kinetic energy
    // changes by about 4 percent.
    if (dir==1) fac= 1.02; else fac= 0.98;
    Matrix3d orientT= new Matrix3d ();
    Vector3d omegaB= new Vector3d ();
    double sum= 0;
    for (int b=0; b<blockCount; ++b) {
      velocities[b].scale (fac); sum+= masses[b]*velocities[b].lengthSquared ();
      angularVelocities[b].scale (fac);
      orientT.transpose (orientations[b]);
      orientT.transform (angularVelocities[b],omegaB);
      sum+= inertia[b].x*omegaB.x*omegaB.x+inertia[b].y*omegaB.y*omegaB.y+inertia[b].z*omegaB.z*omegaB.z;
    }
    // There are six degrees of freedom per block, so this is twice the kinetic energy per degree
    // of freedom. After reset(), with no rotation, it equals 3*7/(6*7)=0.5 before the mean is
    // removed.
    temperature= sum/(6*blockCount);
  }

  //-------------------------------------------------------------------------
  // Build the assembled cube, find the mass, moment of inertia and
  // orientation of each block, give the blocks random velocities, and
  // find the bonds and contacts between adjacent atoms.
  synchronized void reset () {
    // Place the atoms on a cubic grid:
    final double CRIT= 1e-5;
    // The grid positions are -1, 0 and +1 times rMin along each axis, so adjacent atoms sit at the
    // minimum of the Lennard-Jones potential. Index n=9i+3j+k is the index used by blockMap.
    for (int n=0, i=0; i<side; ++i) for (int j=0; j<side; ++j) for (int k=0; k<side; ++k, ++n) 
      positions[n].set ((i-side/2)*rMin,(j-side/2)*rMin,(k-side/2)*rMin);
    // Calculate centers of mass and moments of inertia:
    double[] A= new double[9];
    double[] eVal= new double[9], eVec= new double[9];
    double[] inerTensor= new double[6];
    int n= 0;
    for (int b=0; b<blockCount; ++b) {      // step down list of blocks
      for (int i=0; i<6; ++i) inerTensor[i]= 0;
      centers[b].set (0,0,0); blockSize[b]= 0;
      n= 0;
      for (int i=0; i<side; ++i)        // step down atoms in box
        for (int j=0; j<side; ++j)
          for (int k=0; k<side; ++k,++n)
            if (blockMap[n]==b) {
              ++blockSize[b]; 
              centers[b].add (positions[n]);
              inerTensor[0]+= positions[n].x*positions[n].x;
              inerTensor[1]+= positions[n].y*positions[n].y;
              inerTensor[2]+= positions[n].z*positions[n].z;
              inerTensor[3]+= positions[n].x*positions[n].y;
              inerTensor[4]+= positions[n].x*positions[n].z;
              inerTensor[5]+= positions[n].y*positions[n].z;
            }
      // Every atom has unit mass, so the mass is the atom count: four for blocks 0 to 5 and three
      // for block 6. The sums are divided by the mass, so the tensor and the moments in inertia[]
      // are per unit mass.
      masses[b]= blockSize[b];
      centers[b].scale (1/masses[b]); 
      for (int i=0; i<6; ++i) inerTensor[i]/= masses[b];
      inerTensor[0]-= centers[b].x*centers[b].x;
      inerTensor[1]-= centers[b].y*centers[b].y;
      inerTensor[2]-= centers[b].z*centers[b].z;
      inerTensor[3]-= centers[b].x*centers[b].y;
      inerTensor[4]-= centers[b].x*centers[b].z;
      inerTensor[5]-= centers[b].y*centers[b].z;
      // Determine the principal moments of inertia and the orientation.
      // (Method jacobi diagonalizes the real symmetric matrix A[]
      // and puts the eigenvectors in the columns of eVec[], with
      // eigenvalues in eVal[].)
      double sum= inerTensor[0]+inerTensor[1]+inerTensor[2];
      // This turns the second moments about the centre into the inertia tensor: the trace minus
      // each diagonal entry, with the products negated.
      for (int i=0; i<3; ++i) inerTensor[i]= sum - inerTensor[i];
      for (int i=3; i<6; ++i) inerTensor[i]= -inerTensor[i];
      A[0]= inerTensor[0]; A[4]= inerTensor[1]; A[8]= inerTensor[2];
      A[1]= A[3]= inerTensor[3]; A[2]= A[6]= inerTensor[4];
      A[5]= A[7]= inerTensor[5];
      // jacobi overwrites A, and its eigenvalues come out in no sorted order. inertia[] and the
      // eigenvector columns stay paired by index.
      jacobi (A,3,eVal,eVec);
      inertia[b].set (eVal[0],eVal[1],eVal[2]);
      principalAxes[b].set (eVec); principalAxes[b].transpose ();
      // principalAxes[b] holds the principal axes as rows, and orientations[b], its transpose, as
      // columns. The local coordinates below are measured along the principal axes, and
      // orientations maps them back to space.
      orientations[b].transpose (principalAxes[b]);
    }
    // Give the blocks random velocities with zero mean;
    // the angular velocities start at zero.
    temperature= 1; double scale= Math.sqrt (3*temperature); 
    Vector3d totalVelocity=  new Vector3d (0,0,0);
    for (int b=0; b<blockCount; ++b) {
      velocities[b]= randomUnitVector ();
      // Each block's m*v*v is 3*temperature=3 before the mean is taken off. The random direction is
      // uniform on the sphere.
      velocities[b].scale (scale/Math.sqrt (masses[b]));
      totalVelocity.add (velocities[b]);
    }
    for (int b=0; b<blockCount; ++b) {
      // The same mean vector is subtracted from every block's velocity.
      velocities[b].scaleAdd (-1./blockCount,totalVelocity,velocities[b]);
    }
    for (int b=0; b<blockCount; ++b) {
      angularVelocities[b].set (0,0,0); forces[b].set (0,0,0); torques[b].set (0,0,0);
    }
    // Define local coordinates of atoms on each block
    // (c.o.m. and orientation mapping).
    Matrix3d orientT= new Matrix3d ();
    for (int b=0, i=0; b<blockCount; ++b) {
      for (int counter=0, l=0; l<side; ++l) for (int j=0; j<side; ++j) for (int k=0; k<side; ++k, ++counter) 
        if (blockMap[counter]==b) {
          // This overwrites the grid positions. updatePositions() then refills positions[] in
          // block order, and blockOf, the bonds and the contacts all use that order.
          positions[counter].sub (centers[b]);
          orientT.transpose (orientations[b]);
          orientT.transform (positions[counter],localPositions[i]);
          blockOf[i]= b; ++i;
        }
    }
    // Recompute the atom positions from the block coordinates:
    updatePositions ();
    Vector3d diff= new Vector3d ();

    bondCount= 0; contactCount= 0;
    // Pairs are found once, with a<b. Atoms within rMin plus a small tolerance are neighbours on
    // the grid, and they become bonds if in the same block and contacts otherwise. Both counts
    // must stay within maxPairs=8*atomCount.
    for (int a=0; a<atomCount-1; ++a) for (int b=a+1; b<atomCount; ++b) {
      diff.sub (positions[a],positions[b]);
      if (diff.length ()<rMin+CRIT) {
        if (blockOf[b]==blockOf[a]) {
          bondA[bondCount]= a; bondB[bondCount]= b; ++bondCount;
        } else {
          contactA[contactCount]= a; contactB[contactCount]= b; ++contactCount;
        }
      } 
    } 
    // Reset cumulative variables:
    stepCount= 0; energyAccum= 0; computeEnergy ();
  }

  //-------------------------------------------------------------------------
  // Return a three-component unit vector randomly chosen from a
  // distribution with constant probability on the unit sphere.
  Vector3d randomUnitVector () {
    double r, s= 2; 
    double x= 0, y= 0;
    while (s>1) {
      x= 2*random.nextDouble ()-1; 
      y= 2*random.nextDouble ()-1; s= x*x+y*y;
    }
    r= 2*Math.sqrt (1-s);
    return new Vector3d (r*x,r*y,1-2*s);
  }

  //-------------------------------------------------------------------------
  // Find the eigenvalues and normalized eigenvectors of the real
  // symmetric N by N matrix A.
  void jacobi (double[] A, int n, double[] w, double[] v) {
    // The scratch arrays limit n to 20. A, w and v must hold n*n, n and n*n entries, and v is
    // row-major with eigenvectors in its columns.
    double[] z= new double[20];           // maximum N
    double[] b= new double[20];           // maximum N
    double sum, t, c, s, tau, theta, h, thresh, g;
    int nRot, p, q, i;

    for (p=0; p<n*n; ++p) v[p]= 0;        // clear eigenvector matrix
    for (p=0; p<n; ++p) {                 // initialize eigenvector matrix
      v[(n+1)*p]= 1;                      // diagonal elements
      b[p]= w[p]= A[(n+1)*p];
      z[p]= 0;                            // z[p] accumulates the changes of w[p]
    }
    nRot= 0;
    // Sweep until the off-diagonal elements vanish (at most 50 sweeps):
    for (i=0; i<50; ++i) {
      sum= 0;
      for (p=0; p<n-1; ++p) for (q=p+1; q<n; ++q) sum+= Math.abs (A[n*p+q]);
      if (sum==0) return;             // all nondiagonal A[] elements are zero
      // During the first four sweeps, only elements above a fifth of the mean off-diagonal size
      // are rotated. After that, every nonzero element is rotated.
      thresh= i<4 ? (0.2*sum)/(n*n) : 0;
      for (p=0; p<n-1; ++p) for (q=p+1; q<n; ++q) {
        g= 100*Math.abs (A[n*p+q]);
        // After four sweeps, an element too small to change either diagonal entry in floating
        // point is simply zeroed.
        if (i>=4 && Math.abs (w[p])+g==Math.abs (w[p]) && Math.abs (w[q])+g==Math.abs (w[q])) {
          A[n*p+q]= 0;
        } else if (Math.abs (A[n*p+q])>thresh) {
          h= w[q]-w[p];
          // When h dwarfs the element, t is taken as element/h to avoid overflow in theta*theta.
          if (Math.abs (h)+g==Math.abs (h)) t= A[n*p+q]/h; else {
            theta= 0.5*h/A[n*p+q]; t= 1/(Math.abs (theta)+Math.sqrt (1+theta*theta));
            if (theta<0) t= -t;
          }
          c= 1/Math.sqrt (1+t*t); s= t*c; tau= s/(1+c); h= t*A[n*p+q];
          z[p]= z[p]-h; z[q]= z[q]+h; w[p]= w[p]-h; w[q]= w[q]+h;
          A[n*p+q]= 0;                    // three-case rotations
          for (int j=0; j<=p-1; ++j) jacobiRotate (A,j,p,j,q,tau,n,s);
          for (int j=p+1; j<=q-1; ++j) jacobiRotate (A,p,j,j,q,tau,n,s);
          for (int j=q+1; j<n; ++j) jacobiRotate (A,p,j,q,j,tau,n,s);
          for (int j=0; j<n; ++j) jacobiRotate (v,j,p,j,q,tau,n,s);
          ++nRot;
        }
      }
      // The diagonal is rebuilt from b plus the changes accumulated in z once per sweep, which
      // limits rounding. After 50 sweeps, the method returns without a further test.
      for (p=0; p<n; ++p) { b[p]+= z[p]; w[p]= b[p]; z[p]= 0; }
   }
  }

  //-------------------------------------------------------------------------
  void jacobiRotate (double[] A, int i1, int j1, int i2, int j2, 
                     double tau, int n, double s) {
    // This applies the rotation to one pair of elements, using tau=s/(1+c) to reduce rounding.
    double g= A[n*i1+j1], h= A[n*i2+j2];
    A[n*i1+j1]= g-s*(h+g*tau); A[n*i2+j2]= h+s*(g-h*tau);
  }

  //=========================================================================
  // VISUAL
  //=========================================================================
  //-------------------------------------------------------------------------
  synchronized void render () {
    // There is one hue per block, so blockCount must not exceed 7.
    double[] hue= {0.1,0.3,0.5,0.6,0.7,0.9,1};
    Vector3d diff;
    Transform3D transl, transR, transV, transM, transA;

    // Update the world positions of the atoms:
    updatePositions ();
    Transform3D trans= setupScene ();
    // Define appearance for each block and the atoms within it:
    Appearance appet;
    Color3f black, col2;
    black= new Color3f (0,0,0);
    // Corner coordinates are half the argument times ±1, so this cube has side 0.95*rMin and
    // leaves a small gap between neighbouring cubes.
    Cube cube= new Cube ((float)(0.95*rMin));
    // The fog starts at the box centre, 13.6 from the eye, and reaches black 20 units further.
    LinearFog haze= new LinearFog (black,-viewOffset.z,-viewOffset.z+5*halfSize);
    gc.setFog (haze);
    // All bonds have nearly the same length, so one cylinder built from bond 0 serves for every
    // bond. This needs at least one bond.
    diff= new Vector3d (); diff.sub (positions[bondB[0]],positions[bondA[0]]);
    Cylinder bar= new Cylinder (showBlocks ? 0.4 : 0.25,diff.length (),0,16);
    transl= new Transform3D (); transR= new Transform3D ();
    transM= new Transform3D (); transV= new Transform3D (); 
    transA= new Transform3D ();
    Vector3d axis= new Vector3d (), z= new Vector3d ();
    
    for (int b=0, n=0; b<blockCount; ++b) {
      appet= new Appearance ();
      col2= new HsvColor ((float)hue[b],0.7f,0.6f).toRgb ();
      appet.setMaterial (new Material (col2,black,col2,new HsvColor ((float)hue[b],0.7f,0.8f).toRgb (),60));

      // Show atoms as spheres, or as cubes if chosen:
      transl.setTranslation (centers[b]); transM.mul (trans,transl);
      transR.set (orientations[b]); transM.mul (transM,transR);
      for (int c=0; c<blockSize[b]; ++c, ++n) {
        transl.setTranslation (localPositions[n]);
        transA.mul (transM,transl);
        if (showBlocks) {
          // Since orientations[b] is the transpose of principalAxes[b], this product cancels the
          // principal-axis rotation. The cube faces then follow the block's original grid
          // directions as it turns.
          transV.set (principalAxes[b]); transA.mul (transA,transV);
          gc.setModelTransform (transA); cube.draw (gc,appet);
        } else {
          gc.setModelTransform (transA); spheres[c].draw (gc,appet);
        }
      }
      // Show bonds between atoms of this block:
      for (int m=0; m<bondCount; ++m) if (blockOf[bondA[m]]==b) {
        transl.setTranslation (localPositions[bondA[m]]); transA.mul (transM,transl);
        diff.sub (localPositions[bondB[m]],localPositions[bondA[m]]);
        double d= diff.length ();
        // The cylinder lies along z. It is turned onto the bond by the rotation about z×diff
        // through the angle between them, and no rotation is applied when the cross product is
        // zero.
        z.set (0,0,1); axis.cross (z,diff);
        if (axis.length ()!=0) {
          axis.normalize (); transR.set (new AxisAngle4d (axis,Math.acos (z.dot (diff)/d)));
          transA.mul (transA,transR);
        }
        // The cylinder is centred on its origin, so it is moved half a bond length along its axis
        // to span from atom A to atom B.
        transl.setTranslation (new Vector3d (0,0,0.5*d));
        transA.mul (transA,transl);
        gc.setModelTransform (transA); bar.draw (gc,appet);
      }
    }

    // Show simulation cell surfaces:
    VisibleCube wall= new VisibleCube (2*halfSize);
    appet= new Appearance ();
    col2= new HsvColor (0.5f,0.2f,0.5f).toRgb ();
    appet.setMaterial (new Material (col2,black,col2,black,0));
    // The faces kept depend on the view at construction, so the wall is rebuilt on every frame.
    gc.setModelTransform (trans); wall.draw (gc,appet); 
    // Label text is set from the simulation thread on each drawn frame.
    labels[1].setText ("Etot: "+format (totalEnergy,2));
    labels[2].setText ("Ekin: "+format (kinetic,2));
    drawFrame ();
  }

  //-------------------------------------------------------------------------
  Transform3D setupScene () {
    // Create scene and background:
    HsvColor col= new HsvColor (0.6f,1,0.2f);
    gc.setBackground (new Background (col.toRgb ()));
    gc.clear ();
    Transform3D trans= new Transform3D ();
    trans.set (trackball.get ());
    Transform3D transT= new Transform3D ();
    transT.setTranslation (viewOffset); trans.mul (transT,trans);
    gc.setModelTransform (trans); return trans;
  }
  //-------------------------------------------------------------------------
  void drawFrame () {
    // Draw the enclosing 2D box:
    J3DGraphics2D g2D= canvas.getGraphics2D ();
    g2D.setColor (background);
    g2D.draw3DRect (0,0,canvas.getSize ().width-1,canvas.getSize ().height-1,true);
    // Before the canvas's first paint, Java 3D drops the frame's clear and makes no context, and
    // flush(true) would then wait for one for good. flush(false) returns; swap() still waits for
    // the frame to be drawn.
    g2D.flush (false); canvas.swap ();
  }

  //=========================================================================
  // UTILITY
  //=========================================================================
  String format (double d, int n) {
    NumberFormat nf= NumberFormat.getNumberInstance ();
    nf.setMinimumFractionDigits (n); nf.setMaximumFractionDigits (n);
    return nf.format (d); 
  }

//=========================================================================
// 3D SHAPES
// =========

//-------------------------------------------------------------------------
//   Sphere
//   ------
//   Render a sphere centered on the origin.
//-------------------------------------------------------------------------
public class Sphere {
  //-------------------------------------------------------------------------
  private QuadArray quads;
  //-------------------------------------------------------------------------
  // The default sphere is a unit sphere tessellated with 32 x 32 quads.
  public Sphere () { this (1.); }
  public Sphere (double r) { this (r,32); }
  public Sphere (double r, int s) { this ((float)r,s); }
  public Sphere (float r, int s) {
    // Generate 4 points for each quadrilateral facet in a temporary "ring"
    // array before storing them into the QuadArray variable "quads":
    Point3f ring[]= new Point3f[4]; Vector3f norm[]= new Vector3f[4];
    for (int n=0; n<4; ++n) { ring[n]= new Point3f (); norm[n]= new Vector3f ();}
    // s bands of latitude times s steps of longitude, with four vertices each. Sphere(0.45,16)
    // therefore has 1024 vertices.
    quads= new QuadArray (4*s*s,QuadArray.COORDINATES|QuadArray.NORMALS);
    // Phi goes from -pi/2 to pi/2, and theta goes from 0 to 2pi:
    float theta, phi;
    float cosTheta, sinTheta, cosPhi, sinPhi;
    // The first band starts at the south pole, phi=-pi/2.
    cosPhi= 0; sinPhi= -1;
    for (int n=0, p=0; p<s; ++p) {      // step down latitude
      float cosLastPhi= cosPhi, sinLastPhi= sinPhi;
      phi= (float)(Math.PI*(p+1)/s-Math.PI/2); 
      cosPhi= (float)Math.cos (phi); 
      sinPhi= (float)Math.sin (phi);
      cosTheta= 1; sinTheta= 0;
      for (int t=0; t<s; ++t) {         // step around the longitude
        float cosLastTheta= cosTheta, sinLastTheta= sinTheta;
        theta= (float)(2*Math.PI*(t+1)/s); cosTheta= (float)Math.cos (theta); 
        sinTheta= (float)Math.sin (theta);
        norm[0].set (cosLastTheta*cosPhi,sinLastTheta*cosPhi,sinPhi);
        norm[1].set (cosLastTheta*cosLastPhi,sinLastTheta*cosLastPhi,sinLastPhi);
        norm[2].set (cosTheta*cosLastPhi,sinTheta*cosLastPhi,sinLastPhi);
        norm[3].set (cosTheta*cosPhi,sinTheta*cosPhi,sinPhi);
        // On a sphere, the unit normal is also the direction to the vertex, so scaling it by r
        // gives the position.
        for (int i=0; i<4; ++i) ring[i].scale (r,norm[i]);
        quads.setCoordinates (n,ring); quads.setNormals (n,norm); n+= 4;
      }
    }
  }
  //-------------------------------------------------------------------------
  public void draw (GraphicsContext3D gc, Appearance appet) {
    gc.draw (new Shape3D (quads,appet));
  }
}

//=========================================================================
// CLASS HSVCOLOR
// ==============
// A color given by HSV components, converted to RGB on demand.
public class HsvColor {
  //-------------------------------------------------------------------------
  float hsv[];
  //-------------------------------------------------------------------------
  public HsvColor () { this (1f,1f,1f); }
  public HsvColor (float f[]) { this (f[0],f[1],f[2]); }
  public HsvColor (float h, float s, float v) { hsv= new float[3]; hsv[0]= h; hsv[1]= s; hsv[2]= v; }
  //-------------------------------------------------------------------------
  Color3f toRgb () {
    int i;
    float f;
    float rgb[]= new float[3], pqv[]= new float[3];
    // The factor 5.9999 keeps hue 1 in sector 5 rather than 6, with f=1. For example, hue 0.1
    // gives sector 0 and f=0.6.
    i= (int)(hsv[0]*5.9999f); f= 6*hsv[0]-i;
    pqv[0]= hsv[2]*(1-hsv[1]);
    pqv[1]= hsv[2]*(1-f*hsv[1]);
    pqv[2]= hsv[2]*(1-(1-f)*hsv[1]);
    switch (i) {
      case 0: rgb[0]= hsv[2]; rgb[1]= pqv[2]; rgb[2]= pqv[0]; break;
      case 1: rgb[0]= pqv[1]; rgb[1]= hsv[2]; rgb[2]= pqv[0]; break;
      case 2: rgb[0]= pqv[0]; rgb[1]= hsv[2]; rgb[2]= pqv[2]; break;
      case 3: rgb[0]= pqv[0]; rgb[1]= pqv[1]; rgb[2]= hsv[2]; break;
      case 4: rgb[0]= pqv[2]; rgb[1]= pqv[0]; rgb[2]= hsv[2]; break;
      case 5: rgb[0]= hsv[2]; rgb[1]= pqv[0]; rgb[2]= pqv[1]; break;
    }
    return new Color3f (rgb[0],rgb[1],rgb[2]);
  }
}

//=========================================================================
//   Cube
//   ----
//   Render an axis-aligned box centered on the origin, with side lengths
//   given by the components of the vector.  (This routine always draws
//   a complete box, with outward-pointing surface normals.)
//-------------------------------------------------------------------------
public class Cube {
  //-------------------------------------------------------------------------
  private QuadArray quads;
  //-------------------------------------------------------------------------
  // The default cube is a unit cube:
  public Cube () { this (1f); }
  public Cube (float r) { this (new Vector3f (r,r,r)); }
  public Cube (Vector3f half) {
     // Bit 2 of each corner number selects x, bit 1 selects y and bit 0 selects z. Each group of
     // four gives one face's corners in drawing order.
     int cube[]=
       {0,1,3,2, 4,6,7,5, 0,4,5,1, 2,3,7,6, 0,2,6,4, 1,5,7,3};
     quads= new QuadArray (24,QuadArray.COORDINATES|QuadArray.NORMALS);
     Point3f corner= new Point3f (0,0,0); Vector3f norm= new Vector3f (0,0,0);
     for (int i=0; i<6; ++i) {
       norm.set (0,0,0);
       // Faces come in pairs per axis: i>>1 picks the axis, and an even i gives the negative face.
       switch (i>>1) {
         case 0: norm.x= 2*(i&1)-1; break;
         case 1: norm.y= 2*(i&1)-1; break;
         case 2: norm.z= 2*(i&1)-1; break;
       }
       for (int j=0; j<4; ++j) {
         quads.setNormal (4*i+j,norm);
         corner.set (half.x*(float)(((cube[4*i+j]>>2)&1)-0.5)
                    ,half.y*(float)(((cube[4*i+j]>>1)&1)-0.5)
                    ,half.z*(float)(((cube[4*i+j])&1)-0.5));
         quads.setCoordinate (4*i+j,corner);
      }
    }
  }
  //-------------------------------------------------------------------------
  public void draw (GraphicsContext3D gc, Appearance appet) {
    gc.draw (new Shape3D (quads,appet));
  }
}

//=========================================================================
//   VisibleCube
//   -----------
//   Render an axis-aligned box centered on the origin, with side lengths
//   given by the components of the vector.  Only the faces selected by
//   isFacing() for the current view are drawn, with inward normals.
//-------------------------------------------------------------------------
public class VisibleCube {
  //-------------------------------------------------------------------------
  private QuadArray quads;
  //-------------------------------------------------------------------------
  // The default cube is a unit cube:
  public VisibleCube () { this (1.); }
  public VisibleCube (double r) { this (new Vector3f ((float)r,(float)r,(float)r)); }
  public VisibleCube (Vector3f half) {
     int cube[]=
       {0,2,3,1, 4,5,7,6, 0,1,5,4, 2,6,7,3, 0,4,6,2, 1,3,7,5};
     quads= new QuadArray (24,QuadArray.COORDINATES|QuadArray.NORMALS);
     Point3f face[]= new Point3f[4];
     Vector3f norm= new Vector3f (); 
     for (int i=0; i<4; ++i) face[i]= new Point3f ();
     for (int n=0, i=0; i<6; ++i) {       // step through faces
       for (int j=0; j<4; ++j) {        // step through face corners
         face[j].set (half.x*(float)(((cube[4*i+j]>>2)&1)-0.5) // ijk= 100
                     ,half.y*(float)(((cube[4*i+j]>>1)&1)-0.5) // ijk= 010
                     ,half.z*(float)(((cube[4*i+j])&1)-0.5));  // ijk= 001
       }
       // Only faces passing the winding test are stored. The remaining vertices of the 24 are left
       // unset.
       if (isFacing (face)) {
         norm.set (0,0,0);
         switch (i>>1) {
           // The normals point inward, opposite to those of Cube, so the inside of the box is lit.
           case 0: norm.x= 1-2*(i&1); break;
           case 1: norm.y= 1-2*(i&1); break;
           case 2: norm.z= 1-2*(i&1); break;
         }
         for (int j=0; j<4; ++j) {      // step over face index
           quads.setCoordinate (n+j,face[j]); 
           quads.setNormal (n+j,norm);
         }
         n+= 4;
       }
     }
  }
  //-------------------------------------------------------------------------
  // Return true if the face is to be drawn, judged by the winding of
  // its first three corners on screen.
  // (Called only by the constructor.)
  private boolean isFacing (Point3f face[]) {
    // Retrieve the view transform:
    Transform3D objTrans= new Transform3D (), trans= new Transform3D ();
    // This repeats the model transform of setupScene(), so the test matches what is drawn.
    objTrans.set (trackball.get ());
    Transform3D transT= new Transform3D ();
    transT.setTranslation (viewOffset);
    objTrans.mul (transT,objTrans);
    Transform3D vworldToImagePlate= new Transform3D ();
    canvas.getVworldToImagePlate (vworldToImagePlate);
    trans.mul (vworldToImagePlate,objTrans);
    Point3d p= new Point3d (), p1= new Point3d (); 
    Point2d pix[]= new Point2d[3];
    for (int i=0; i<3; ++i) {         // step over face corners
      p.set (face[i]); trans.transform (p,p1);
      pix[i]= new Point2d (); canvas.getPixelLocationFromImagePlate (p1,pix[i]);
    }
    // This is the sign of the cross product of the screen edges from corner 1, which gives the
    // on-screen winding of the face.
    return (pix[2].x-pix[1].x)*(pix[0].y-pix[1].y)
          -(pix[2].y-pix[1].y)*(pix[0].x-pix[1].x)<0;
  }
  //-------------------------------------------------------------------------
  public void draw (GraphicsContext3D gc, Appearance appet) {
    gc.draw (new Shape3D (quads,appet));
  }
}

//=========================================================================
//   Cylinder
//   --------
//   Render a cylinder of radius r and height h, symmetric about the
//   z-axis and centered on the origin, with n facets.  End caps are
//   added if c is 1.
//-------------------------------------------------------------------------
public class Cylinder {
  //-------------------------------------------------------------------------
  private QuadArray sides;
  private TriangleFanArray caps;
  //-------------------------------------------------------------------------
  // The default cylinder is a unit-height cylinder of radius 1, 
  // tessellated over 32 facets:
  public Cylinder () { this (1.,1.,0); }
  public Cylinder (double r, double h, int c) { this (r,h,c,32); }
  public Cylinder (double r, double h, int c, int n) { this ((float)r,(float)h,c,n); }
  public Cylinder (float r, float h, int c, int n) {
    Point3f ring[]= new Point3f[4]; Vector3f norm[]= new Vector3f[4];
    for (int j=0; j<4; ++j) { ring[j]= new Point3f (); norm[j]= new Vector3f (); }
    sides= new QuadArray (4*n,QuadArray.COORDINATES|QuadArray.NORMALS);
    float theta;
    float cosLastTheta, sinLastTheta, cosTheta= 1, sinTheta= 0;
    for (int m=0, n1=0; n1<n; ++n1) {     // step around the lateral surface
      cosLastTheta= cosTheta; sinLastTheta= sinTheta;
      theta= (float)(2*Math.PI*(n1+1)/n); cosTheta= (float)Math.cos (theta); 
      sinTheta= (float)Math.sin (theta);
      norm[0].set (cosLastTheta,sinLastTheta,0); norm[1].set (cosLastTheta,sinLastTheta,0);
      norm[2].set (cosTheta,sinTheta,0); norm[3].set (cosTheta,sinTheta,0);
      for (int j=0; j<4; ++j) ring[j].scale (r,norm[j]);
      // Vertices 0 and 3 are on the top rim and 1 and 2 on the bottom, so each side quad spans the
      // full height.
      ring[0].z= 0.5f*h; ring[1].z= -0.5f*h; ring[2].z= -0.5f*h; ring[3].z= 0.5f*h;
      sides.setCoordinates (m,ring); sides.setNormals (m,norm); m+= 4;
    }
    if (c==1) {
      int[] stripCount= new int[2];
      // Each cap fan has the centre plus n+1 rim points, the last repeating the first so the fan
      // closes.
      stripCount[0]= n+2; stripCount[1]= n+2;
      caps= new TriangleFanArray (2*(n+2),TriangleFanArray.COORDINATES|TriangleFanArray.NORMALS,stripCount);
      for (int j=0, i=0; j<2; ++j) {
        float y, z;
        y= (j==0) ? -1 : 1; norm[0].set (0,0,y);
        z= (j==0) ? -0.5f*h : 0.5f*h;
        ring[0].set (0,0,z); caps.setCoordinate (i,ring[0]);
        caps.setNormal (i,norm[0]); ++i;
        for (int m= 0; m<n+1; ++i, ++m) {
          // The bottom cap runs the angle backwards, so both caps wind to face outward.
          float x, T= (j==0) ? -1f : 1f;
          theta= (float)(2*Math.PI*m*T/n);
          x= (float)Math.cos (theta); y= (float)Math.sin (theta);
          ring[0].set (r*x,r*y,z);
          caps.setCoordinate (i,ring[0]); caps.setNormal (i,norm[0]);
        }
      }
    }
  }
  //-------------------------------------------------------------------------
  public void draw (GraphicsContext3D gc, Appearance appet) {
    gc.draw (new Shape3D (sides,appet));
    if (caps!=null) gc.draw (new Shape3D (caps,appet));
  }
}

//=========================================================================
// CLASS TRACKBALL
// ===============
// A trackball for orienting the view of the canvas with the mouse.
public static class Trackball extends MouseAdapter implements MouseMotionListener {
  //-------------------------------------------------------------------------
  private int size, lastX, lastY;
  private Quaternion q;
  private final Somacube3d outer;
  //-------------------------------------------------------------------------
  public Trackball (Somacube3d a) {
    outer= a;
    q= new Quaternion (); size= 256;
  }
  //-------------------------------------------------------------------------
  // Quaternion definition:
  class Quaternion {
    double x, y, z, w;
  }
  //-------------------------------------------------------------------------
  // Listeners for button push-and-release on the mouse:
  public void mousePressed (MouseEvent e) { handleDrag (e.getX(),e.getY(),1); }
  public void mouseDragged (MouseEvent e) { handleDrag (e.getX(),e.getY(),0); }
  public void mouseReleased (MouseEvent e) { handleDrag (e.getX(),e.getY(),-1); }
  public void mouseMoved (MouseEvent e) { }
  //-------------------------------------------------------------------------
  // Rotate on mouse drags, starting from the point of the last press.
  private void handleDrag (int x, int y, int kind) {
    int[] here= new int[2], there= new int[2];

    // A release (kind -1) and any other value are ignored.
    switch (kind) {
      case 0:                           // intermediate motion
        there[0]= lastX; there[1]= lastY; here[0]= x; here[1]= y;
        if (dragRotate (there,here)) { 
          lastX= x; lastY= y;
        } 
        break;
      case 1:                           // button press
        lastX= x; lastY= y;
        break;
    }
  }
  //-------------------------------------------------------------------------
  // Calculate a rotation quaternion based on mouse input.
  private boolean dragRotate (int[] x1, int[] x2) {
    double h, scale; double[] a1= new double[3], a2= new double[3];
    Quaternion delta1, delta;

    delta1= new Quaternion ();
    delta= new Quaternion ();
    // A pixel maps onto a virtual sphere of radius 0.8*size centred on the square of side size,
    // with y flipped to point up. With size 256, pixel (128,128) maps to (0,0,1).
    scale= 0.8*size;
    a1[0]= (x1[0]-size/2)/scale; a1[1]= (size/2-x1[1])/scale; 
    h= a1[0]*a1[0]+a1[1]*a1[1];
    // If the pointer falls off the sphere, there is no rotation. The caller keeps the old anchor,
    // so the next drag is measured from the last point on the sphere.
    if (h>1.) return false;
    a1[2]= Math.sqrt (1.-h);
    a2[0]= (x2[0]-size/2)/scale; a2[1]= (size/2-x2[1])/scale;
    h= a2[0]*a2[0]+a2[1]*a2[1];
    if (h>1.) return false;
    a2[2]= Math.sqrt (1.-h);
    // Both points are unit vectors, so their cross and dot products form a unit quaternion. It
    // rotates by twice the angle between the points.
    setQuat (delta1,a1[1]*a2[2]-a1[2]*a2[1],a1[2]*a2[0]-a1[0]*a2[2]
                   ,a1[0]*a2[1]-a1[1]*a2[0],a1[0]*a2[0]+a1[1]*a2[1]+a1[2]*a2[2]);
    // The new drag rotation is composed ahead of the accumulated one.
    multiplyQuat (delta,delta1,q);
    copyQuat (q,delta);
    return true;
  }
  //-------------------------------------------------------------------------
  // Some simple quaternion utility methods.
  private void setQuat (Quaternion q, double x, double y, double z, double w) {
    q.x= x; q.y= y; q.z= z; q.w= w;
  }
  private void copyQuat (Quaternion delta, Quaternion q) {
    delta.x= q.x; delta.y= q.y; delta.z= q.z; delta.w= q.w;
  }
  private void multiplyQuat (Quaternion delta, Quaternion q1, Quaternion q2) {
    delta.x= q1.w*q2.x-q1.z*q2.y+q1.y*q2.z+q1.x*q2.w;
    delta.y= q1.z*q2.x+q1.w*q2.y-q1.x*q2.z+q1.y*q2.w;
    delta.z= -q1.y*q2.x+q1.x*q2.y+q1.w*q2.z+q1.z*q2.w;
    delta.w= -q1.x*q2.x-q1.y*q2.y-q1.z*q2.z+q1.w*q2.w;
  }
  //-------------------------------------------------------------------------
  // Set the effective size of the trackball, which controls its
  // sensitivity.
  public void setSize (int n) {
    size= n;
  }
  //-------------------------------------------------------------------------
  // Set the trackball orientation from three angles (in degrees) without
  // any mouse motion.
  public void set (double angle1, double angle2, double angle3) {
    double a1, a2, a3;

    // Multiplying degrees by pi/360 gives half angles in radians, as a quaternion needs.
    // set(0,0,0) gives scalar 1 and the identity.
    a1= (Math.PI/360)*angle2;
    a2= (Math.PI/360)*(angle1-angle3);
    a3= (Math.PI/360)*(angle1+angle3);
    double s1= Math.sin (a1), c1= Math.cos (a1);
    double s2= Math.sin (a2), c2= Math.cos (a2);
    double s3= Math.sin (a3), c3= Math.cos (a3);
    setQuat (q,s1*c2,s1*s2,c1*s3,c1*c3);
  }
  //-------------------------------------------------------------------------
  // Return the rotation matrix of the current quaternion.
  public Matrix3d get () {
    int m, i, j;
    double[] d= new double[10], a= new double[4];

    // The product d[m] pairs are taken over a[0..3], with a[3] the scalar part. For example, the
    // identity quaternion gives d[9]=2 and 1 on each diagonal entry.
    a[0]= q.x; a[1]= q.y; a[2]= q.z; a[3]= q.w;
    m= 0;
    for (i=0; i<4; ++i)
      for (j=i; j<4; ++j) d[m++]= 2*a[j]*a[i];
    Matrix3d mat= new Matrix3d ();
    mat.setElement (0,0,d[0]+d[9]-1); mat.setElement (1,0,d[1]+d[8]); mat.setElement (2,0,d[2]-d[6]);
    mat.setElement (0,1,d[1]-d[8]); mat.setElement (1,1,d[4]+d[9]-1); mat.setElement (2,1,d[5]+d[3]);
    mat.setElement (0,2,d[2]+d[6]); mat.setElement (1,2,d[5]-d[3]); mat.setElement (2,2,d[7]+d[9]-1);
    return mat;
  }
}
//-------------------------------------------------------------------------
}
