/*
 * Checks the numeric rules directly on applet methods, with no window. Energy must be conserved
 * over many steps, walls must push atoms inward, the Jacobi solver must return true eigenpairs,
 * cayley must give a proper rotation, and HsvColor must agree with java.awt. simulation() builds
 * the state as start does: setDefaults, a Random seeded with 7, then initSimulation. This makes
 * every run start identically. The other tests call single methods on a bare applet.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Random;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

// The rules the jobs rest on, on an applet whose simulation is built as start() builds it.
class SimulationRulesTest {
  static Somacube3d simulation () {
    Somacube3d s= new Somacube3d ();
    // random is replaced before initSimulation, so anything it draws comes from the seeded
    // generator.
    s.setDefaults (); s.random= new Random (7); s.initSimulation ();
    return s;
  }

  @Test void energyIsConservedWithoutAttract () {
    Somacube3d s= simulation ();
    // The baseline is read after one step, and the tolerance is one percent of the current kinetic
    // energy.
    s.step (); double start= s.totalEnergy;
    for (int i=0; i<4000; ++i) {
      s.step ();
      assertEquals (start,s.totalEnergy,0.01*s.kinetic);
    }
  }

  @Test void wallsPushAnAtomBackIntoTheBox () {
    Somacube3d s= simulation ();
    for (int axis=0; axis<3; ++axis) for (int sign=-1; sign<=1; sign+=2) {
      // Forces are zeroed first, so only applyWalls' contribution is measured.
      for (Vector3d f : s.atomForces) f.set (0,0,0);
      // Atom 0 sits exactly on the wall at +halfSize or -halfSize along one axis, and atom 1 sits
      // at the centre. The force on atom 0 must point back inward, and atom 1 must feel nothing.
      double[] p= new double[3]; p[axis]= sign*s.halfSize;
      s.positions[0].set (p); s.positions[1].set (0,0,0);
      s.applyWalls ();
      double[] f= new double[3]; s.atomForces[0].get (f);
      assertTrue (f[axis]*sign<0);
      assertEquals (0,s.atomForces[1].length ());
    }
  }

  @Test void jacobiReturnsOrthonormalEigenpairs () {
    Somacube3d s= new Somacube3d ();
    Random random= new Random (3);
    int n= 4;
    double[] a= new double[n*n], work= new double[n*n], w= new double[n], v= new double[n*n];
    // This builds a random symmetric 4x4 matrix with entries in [-0.5, 0.5). jacobi gets the copy,
    // so a stays intact for checking.
    for (int i=0; i<n; ++i) for (int j=i; j<n; ++j) a[n*i+j]= a[n*j+i]= random.nextDouble ()-0.5;
    System.arraycopy (a,0,work,0,n*n);
    s.jacobi (work,n,w,v);
    // Eigenvector k is column k of row-major v, read as v[n*j+k]. Each A·v_k must equal w_k·v_k,
    // and the columns must be orthonormal.
    for (int k=0; k<n; ++k) for (int i=0; i<n; ++i) {
      double av= 0;
      for (int j=0; j<n; ++j) av+= a[n*i+j]*v[n*j+k];
      assertEquals (w[k]*v[n*i+k],av,1e-12);
      double dot= 0;
      for (int j=0; j<n; ++j) dot+= v[n*j+k]*v[n*j+i];
      assertEquals (i==k ? 1 : 0,dot,1e-12);
    }
  }

  @Test void cayleyIsAnExactRotationByTwiceOmega () {
    Somacube3d s= new Somacube3d ();
    Vector3d omega= new Vector3d (0.3,-0.2,0.5), small= new Vector3d (omega);
    Matrix3d r= s.cayley (omega), product= new Matrix3d (), identity= new Matrix3d ();
    product.mulTransposeRight (r,r); identity.setIdentity ();
    assertTrue (product.epsilonEquals (identity,1e-14));
    assertEquals (1,r.determinant (),1e-14);
    // To first order, v turns into v+2*omega x v.
    small.scale (1e-4);
    Vector3d v= new Vector3d (1,2,3), turned= new Vector3d (), expected= new Vector3d ();
    s.cayley (small).transform (v,turned);
    expected.cross (small,v); expected.scaleAdd (2,v);
    assertTrue (turned.epsilonEquals (expected,1e-7));
  }

  @Test void hsvColorMatchesEachHueSector () {
    Somacube3d s= new Somacube3d ();
    // There is one hue in each sixth of the circle, plus 1 at the wrap point. HSBtoRGB rounds to 8
    // bits, and the 0.003 tolerance covers half of 1/255.
    for (float hue : new float[] {0.05f,0.2f,0.4f,0.55f,0.7f,0.9f,1f}) {
      Color3f rgb= s.new HsvColor (hue,0.7f,0.8f).toRgb ();
      Color expected= new Color (Color.HSBtoRGB (hue,0.7f,0.8f));
      assertEquals (expected.getRed ()/255f,rgb.x,0.003f,"hue "+hue);
      assertEquals (expected.getGreen ()/255f,rgb.y,0.003f,"hue "+hue);
      assertEquals (expected.getBlue ()/255f,rgb.z,0.003f,"hue "+hue);
    }
  }
}
